/*
 * Used by PlayStateHandler on an early Finished state to run the GUI's ecRunnable ten seconds
 * later through delayHandler.
 */
package amo.castie.xbox.playstation;

final class EarlyFinishCheckRunnable implements Runnable {
    final PlayStateHandler parent;

    EarlyFinishCheckRunnable(PlayStateHandler parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.gui.delayHandler.postDelayed(parent.gui.ecRunnable, 10000L);
    }
}
