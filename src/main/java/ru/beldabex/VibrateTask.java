package ru.beldabex;

import unnamed.ServerConnection;

final class VibrateTask implements Runnable {
    VibrateTask() {
    }

    /**
     * Vibrates for 800 ms only when isVibrationOn holds; a device without vibration support has its
     * exception swallowed.
     */
    public final void run() {
        if (ServerConnection.isVibrationOn()) {
            try {
                IDR.display.vibrate(800);
            } catch (Throwable t) {
            }

        }
    }
}
