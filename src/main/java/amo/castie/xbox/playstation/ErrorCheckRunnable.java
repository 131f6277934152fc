/*
 * Used by PlayStateHandler on an ErrorRoku or ErrorUWP state to run the GUI's ecRunnable half a
 * second later.
 */
package amo.castie.xbox.playstation;

final class ErrorCheckRunnable implements Runnable {
    final PlayStateHandler parent;

    ErrorCheckRunnable(PlayStateHandler parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.gui.delayHandler.postDelayed(parent.gui.ecRunnable, 500L);
    }
}
