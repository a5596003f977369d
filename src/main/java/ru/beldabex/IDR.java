/*
 * Android-free MIDlet entry point that publishes itself and its Display in static fields, then
 * shows a new MainCanvas. The first startApp runs MainCanvas.instance on its own thread, and later
 * resumes only re-show that canvas's active screen. destroyApp and shutdown stop work by clearing
 * the running flags of the session and the canvas. vibrate starts a short-lived thread that runs
 * the one shared VibrateTask.
 */
package ru.beldabex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.ServerConnection;

public class IDR extends MIDlet {
    public static IDR instance;
    public static Display display;

    private static final VibrateTask vibrateTask = new VibrateTask();

    private boolean firstStart;

    public IDR() {
        instance = this;
        display = Display.getDisplay(this);
        firstStart = true;
        Display.getDisplay(this).setCurrent(new MainCanvas());
    }

    public final void startApp() {
        // firstStart keeps a resume after pauseApp from starting a second thread on the same
        // canvas.
        if (firstStart) {
            firstStart = false;
            (new Thread(MainCanvas.instance)).start();
        } else {
            MainCanvas.instance.setScreen(MainCanvas.instance.getActiveScreen());
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Any failure while clearing the flags is swallowed, so shutdown still reaches
        // notifyDestroyed.
        try {
            if (ServerConnection.session != null) {
                ServerConnection.session.running = false;
            }

            if (MainCanvas.instance != null) {
                MainCanvas.instance.running = false;
            }
        } catch (Throwable t) {
        }

    }

    public static void shutdown() {
        try {
            if (instance != null) {
                instance.destroyApp(true);
                instance.notifyDestroyed();
            }
        } catch (Throwable t) {
        }

    }

    public static void vibrate() {
        (new Thread(vibrateTask)).start();
    }
}
