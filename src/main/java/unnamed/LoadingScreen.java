/*
 * Waiting screen shown while a parent screen gathers its resources; it hands control back once the
 * parent reports complete. start records the parent and can trigger its loading. tick polls for
 * completion and moves a bouncing offset, and onShow draws the background, the spinner at that
 * offset and the session's status text. Resource replies and child lookups that arrive meanwhile
 * are passed on to the parent.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LoadingScreen extends BaseScreen {
    private boolean justStarted;
    private byte progress;
    private byte progressStep;
    public Image bgImage;
    public Image spinnerImage;
    // Image drawn where one is missing or could not be decoded; none is set, so nothing is drawn.
    public Image placeholderImage;

    public LoadingScreen() {
        super(36871, -1, null);
    }

    /**
     * Must run before tick so that parent is set. When load is true, parent must be non-null
     * because its loadResources is called at once.
     */
    public final void start(BaseScreen screen, boolean load) {
        justStarted = true;
        parent = screen;
        progress = 0;
        if (load) {
            parent.loadResources();
        }
    }

    public final void tick() {
        try {
            // Each time the session raises its ready flag, the flag is cleared and a garbage
            // collection is requested once.
            if (ServerConnection.session.ready) {
                ServerConnection.session.ready = false;
                Runtime.getRuntime().gc();
            }
            if (parent != null && parent.isComplete()) {
                MainCanvas.instance.setCurrentScreen(parent);
            } else if (justStarted) {
                justStarted = false;
            }
            // bounce the spinner between 0 and 100
            if (progress == 0) {
                progressStep = 5;
            } else if (progress == 100) {
                progressStep = -5;
            }
            // Steps of 5 land exactly on 0 and 100, so the direction flips after 20 ticks each way
            // and the value fits in a byte.
            progress += progressStep;
        } catch (Exception exception) {
        }
    }

    public final boolean onPointer(int i, int j) {
        return true;
    }

    public final void onShow() {
        MainCanvas.instance.drawImage(bgImage, MainCanvas.instance.centerX, MainCanvas.instance.centerY, 3);
        // The spinner's x runs from centerX-32 at progress 0 to centerX+16 at progress 100
        // (48*100/100 = 48).
        MainCanvas.instance.drawImage(spinnerImage, (MainCanvas.instance.centerX - 32) + (48 * progress) / 100, MainCanvas.instance.centerY + 22, 6);
        if (MainCanvas.instance.textStyle != null) {
            MainCanvas.instance.textStyle.drawString(ServerConnection.session.statusText, MainCanvas.instance.centerX, MainCanvas.instance.centerY - 43, 17);
        }
    }

    public final void onCommand(int i) {
    }

    public final boolean isComplete() {
        return true;
    }

    /**
     * Replies that reach this screen while it is shown are forwarded so the parent can still
     * complete.
     */
    public final void onResourceLoaded(byte type, byte subtype, int id, byte data[]) {
        if (parent != null) {
            parent.onResourceLoaded(type, subtype, id, data);
        }
    }

    public final BaseScreen getChild(int i) {
        if (parent != null) {
            return parent.getChild(i);
        } else {
            return super.getChild(i);
        }
    }

    public final boolean isFocusable() {
        return false;
    }

    public final boolean showsHelp() {
        return false;
    }
}
