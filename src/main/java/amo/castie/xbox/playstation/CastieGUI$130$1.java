package amo.castie.xbox.playstation;

final class CastieGUI$130$1 implements Runnable {
    final CastieGUI$130 parent;

    CastieGUI$130$1(CastieGUI$130 a) {
        super();
        parent = a;
    }

    @Override
    public final void run() {
        // Re-arms infoRunnable on pslHandler 3.5 seconds from now.
        parent.gui.pslHandler.postDelayed(parent.gui.infoRunnable, 3500L);
    }
}
