/*
 * Used by PlayStateHandler after an EndUWP state to run the GUI's infoRunnable on pslHandler 3.5
 * seconds later.
 */
package amo.castie.xbox.playstation;

final class EndUwpInfoRunnable implements Runnable {
    final PlayStateHandler parent;

    EndUwpInfoRunnable(PlayStateHandler parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.gui.pslHandler.postDelayed(parent.gui.infoRunnable, 3500L);
    }
}
