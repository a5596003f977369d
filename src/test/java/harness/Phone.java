package harness;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import ru.beldabex.IDR;
import unnamed.BaseScreen;
import unnamed.MainCanvas;
import unnamed.ServerConnection;

/**
 * Test harness (not part of the client): runs the client MIDlet ru.beldabex.IDR inside the test
 * JVM on MicroEmulator's headless host, with the system class loader (so the test sees the running
 * client's statics, e.g. MainCanvas.instance) and an in-memory record store that is fresh for every
 * start() and kept by restart(). Keys and commands go through the emulator's DisplayAccess like a
 * real key or soft key; the client reacts on its own frame thread, so everything here polls.
 */
public final class Phone {
    /** Key codes of the default device's navigation keys (game actions UP, DOWN, LEFT, RIGHT, FIRE). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private final RecordStoreManager store;

    private Phone(RecordStoreManager store) {
        this.store = store;
    }

    /** Starts the client with an empty record store. */
    public static Phone start() {
        return start(new MemoryRecordStoreManager());
    }

    private static Phone start(RecordStoreManager store) {
        try {
            // Headless is used only for its Common, which is taken from a private field.
            Common emulator = (Common) get(new Headless(), "emulator");
            // initParams keeps a record store manager that is already set.
            emulator.setRecordStoreManager(store);
            // With the system class loader, the MIDlet's classes are the same ones the test sees.
            emulator.initParams(new ArrayList(Arrays.asList("--usesystemclassloader", "ru.beldabex.IDR")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            // Constructs the MIDlet and calls startApp, which starts MainCanvas's thread.
            emulator.initMIDlet(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // A failed start shows only as these statics left null.
        if (IDR.instance == null || MainCanvas.instance == null) {
            throw new IllegalStateException("the MIDlet did not start (see the emulator log)");
        }
        Phone phone = new Phone(store);
        // Before MainCanvas.run has built its screens there is no current screen.
        long end = System.currentTimeMillis() + 5000;
        // This waits up to 5 s. A phone is returned even with no screen yet, and waitFor then
        // fails.
        while (phone.screen() == null && System.currentTimeMillis() < end) {
            sleep(10);
        }
        return phone;
    }

    /** Stops this client and starts a new one on the same record store, as after a phone restart. */
    public Phone restart() {
        close();
        return start(store);
    }

    /** The screen the canvas shows now (a LoadingScreen while the next one loads). */
    public BaseScreen screen() {
        return (BaseScreen) get(MainCanvas.instance, "currentScreen");
    }

    /** Waits until the canvas shows a screen of this class; fails at once on a client error. */
    public BaseScreen waitFor(Class screenClass, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            MainCanvas mc = MainCanvas.instance;
            // A client error fails the wait at once instead of after the timeout.
            if (mc != null && mc.fatalError != null) {
                throw new AssertionError("client error while waiting for " + screenClass.getSimpleName(), mc.fatalError);
            }
            BaseScreen s = mc == null ? null : screen();
            if (screenClass.isInstance(s)) {
                return s;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + screenClass.getSimpleName() + " after " + timeoutMs + " ms; shown: "
                        + name(s) + ", active: " + (s == null ? "-" : name(mc.getActiveScreen())));
            }
            sleep(20);
        }
    }

    /** Presses and releases a key: a character for the keypad ('0'..'9', '*', '#'). */
    public void press(char key) {
        press((int) key);
    }

    /** Presses and releases a key code, then waits until the canvas's frame loop has taken it. */
    public void press(int keyCode) {
        DisplayAccess da = display();
        // Pressing and releasing back to back gives the canvas one key press.
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
        // The emulator's event thread delivers the key before keyState is polled.
        flushEvents();
        // 1 means no key is pending; a key the canvas does not get (a Form is shown) stays 1.
        long end = System.currentTimeMillis() + 1000;
        // The wait gives up after 1 s without failing.
        while (((Byte) get(MainCanvas.instance, "keyState")).byteValue() != 1 && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    /** Touches the canvas at (x, y), lifts once the frame loop has taken the touch, then waits for a key it queued. */
    public void tap(int x, int y) {
        DisplayAccess da = display();
        da.pointerPressed(x, y);
        flushEvents();
        // One 1 s deadline covers both waits below.
        long end = System.currentTimeMillis() + 1000;
        while (((Byte) get(MainCanvas.instance, "pointerState")).byteValue() != 1 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        // The release comes only after the frame loop has taken the press.
        da.pointerReleased(x, y);
        flushEvents();
        while (((Byte) get(MainCanvas.instance, "keyState")).byteValue() != 1 && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    /** Fires the Command of this type (Command.OK = 4, Command.BACK = 2) of the Form on the display. */
    public void command(int commandType) {
        long end = System.currentTimeMillis() + 5000;
        Displayable d;
        Command c;
        // The Form's commands can appear after the Form itself, so the lookup repeats.
        while ((c = findCommand(d = display().getCurrent(), commandType)) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no command of type " + commandType + " on " + name(display().getCurrent()));
            }
            sleep(20);
        }
        final Command cmd = c;
        final Displayable on = d;
        final DisplayAccess access = display();
        // commandAction runs on the display's event thread, as a soft key would, not on the test
        // thread.
        IDR.display.callSerially(new Runnable() {
            public void run() {
                access.commandAction(cmd, on);
            }
        });
        // This returns once the runnable above and everything queued before it have run.
        flushEvents();
    }

    /** The Form on the display, waiting up to 5 s for one. */
    public Form form() {
        long end = System.currentTimeMillis() + 5000;
        while (!(display().getCurrent() instanceof Form)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no Form on the display, shown: " + name(display().getCurrent()));
            }
            sleep(20);
        }
        return (Form) display().getCurrent();
    }

    /** Types text into the first empty TextField of the Form on the display. */
    public void type(String text) {
        Form f = form();
        for (int i = 0; i < f.size(); i++) {
            // A field that already holds text is skipped, so successive calls fill the fields in
            // order.
            if (f.get(i) instanceof TextField && ((TextField) f.get(i)).getString().length() == 0) {
                ((TextField) f.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no empty TextField on " + f.getTitle());
    }

    /**
     * Stops the client: ends its threads (waiting up to 3 s), closes its socket, destroys the MIDlet
     * in the emulator, drops the emulator's device and clears the client's statics, so that the
     * next start() in this JVM begins clean.
     */
    public void close() {
        IDR midlet = IDR.instance;
        Display display = IDR.display;
        // The emulator's destroyApp stops the display's event thread, and a canvas loop still in
        // flushGraphics would then wait for it forever; so the client's threads must end first.
        // Repeated, because a connection still being opened starts its reader thread later (which
        // sets running again) and sets ServerConnection.socket late. Waking the repaint waiters
        // frees a loop left waiting by an exit the client did itself (IDR.shutdown).
        long end = System.currentTimeMillis() + 3000;
        Thread stuck;
        do {
            if (midlet != null) {
                // The client's destroyApp only clears the running flags of its two loops.
                midlet.destroyApp(true);
            }
            try {
                if (ServerConnection.socket != null) {
                    ServerConnection.socket.close();
                }
            } catch (Exception e) {
            }
            if (display != null) {
                // Both fields belong to MicroEmulator's display and are reached by reflection.
                Object lock = get(get(display, "eventDispatcher"), "serviceRepaintsLock");
                // notifyAll needs the lock's monitor.
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
            sleep(20);
        } while ((stuck = clientThread()) != null && System.currentTimeMillis() < end);
        // A thread still running is only reported; the close goes on.
        if (stuck != null) {
            System.err.println("Phone.close: client thread still running: " + stuck.getName() + " "
                    + Arrays.toString(stuck.getStackTrace()));
        }
        // After the client's own exit the emulator has already destroyed the context.
        MIDletContext context = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        if (context != null) {
            try {
                // Errors from this second destroy are ignored.
                context.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
            }
        }
        // The emulator keeps the device (and so the input method of the first start) unless the
        // device is cleared; the input method has its own thread and a non-daemon timer.
        Device device = DeviceFactory.getDevice();
        if (device != null) {
            InputMethod input = device.getInputMethod();
            input.dispose();
            if (input instanceof J2SEInputMethod) {
                ((Timer) get(input, "keyReleasedDelayTimer")).cancel();
            }
            device.destroy();
            try {
                // The static device field is cleared by reflection, so the next start builds a new
                // device and input method.
                Field f = DeviceFactory.class.getDeclaredField("device");
                f.setAccessible(true);
                f.set(null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        ServerConnection.socket = null;
        ServerConnection.session = null;
        ServerConnection.active = false;
        // start() checks these statics, so they must be null for a failed later start to show as
        // one.
        MainCanvas.instance = null;
        IDR.instance = null;
        IDR.display = null;
        MIDletBridge.setCurrentMIDlet(null);
    }

    /** A field of the object, declared in its class or a superclass, whatever its access. */
    public static Object get(Object o, String name) {
        // The search goes up through the superclasses, and the first class that declares the name
        // wins.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no field " + name + " in " + o.getClass());
    }

    private static Thread clientThread() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            // The calling thread is never counted.
            if (e.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement f : e.getValue()) {
                // Any frame in the client's packages marks the thread, even one only passing
                // through client code.
                if (f.getClassName().startsWith("unnamed.") || f.getClassName().startsWith("ru.beldabex.")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(IDR.instance).getDisplayAccess();
    }

    /** Waits until the display's event thread has handled everything queued so far. */
    private static void flushEvents() {
        final CountDownLatch done = new CountDownLatch(1);
        IDR.display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            // The wait ends after 2 s at most, and a timeout is not reported.
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static Command findCommand(Displayable d, int commandType) {
        if (d == null) {
            return null;
        }
        try {
            // The emulator's Displayable keeps getCommands non-public, so it is called by
            // reflection.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            Vector commands = (Vector) m.invoke(d);
            for (int i = 0; i < commands.size(); i++) {
                // The first command of the type wins.
                if (((Command) commands.elementAt(i)).getCommandType() == commandType) {
                    return (Command) commands.elementAt(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String name(Object o) {
        return o == null ? "null" : o.getClass().getSimpleName();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
