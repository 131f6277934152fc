/*
 * PlayStateHandler posts this to the UI thread when a Finished on a castie.m3u8 stream is treated
 * as a transition.
 */
package amo.castie.xbox.playstation;

final class TransitionInfoRunnable implements Runnable {
    final PlayStateHandler parent;

    TransitionInfoRunnable(PlayStateHandler parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        // Re-arms infoRunnable on pslHandler 3.5 seconds from now.
        parent.gui.pslHandler.postDelayed(parent.gui.infoRunnable, 3500L);
    }
}
