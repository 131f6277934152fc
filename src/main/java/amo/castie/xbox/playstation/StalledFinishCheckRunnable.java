/*
 * Used by PlayStateHandler on a Finished after early buffering or an error state; it runs
 * ecRunnable ten seconds later through delayHandler.
 */
package amo.castie.xbox.playstation;

final class StalledFinishCheckRunnable implements Runnable {
    final PlayStateHandler parent;

    StalledFinishCheckRunnable(PlayStateHandler parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.gui.delayHandler.postDelayed(parent.gui.ecRunnable, 10000L);
    }
}
