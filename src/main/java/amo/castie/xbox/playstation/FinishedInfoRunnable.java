/*
 * Holds a PlayStateHandler only to reach its gui, whose pslHandler gets infoRunnable again so the
 * info refresh goes on.
 */
package amo.castie.xbox.playstation;

final class FinishedInfoRunnable implements Runnable {
    final PlayStateHandler parent;

    FinishedInfoRunnable(PlayStateHandler parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        // Schedules infoRunnable again after 3500 ms on pslHandler.
        parent.gui.pslHandler.postDelayed(parent.gui.infoRunnable, 3500L);
    }
}
