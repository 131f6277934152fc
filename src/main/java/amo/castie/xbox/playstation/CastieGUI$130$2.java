package amo.castie.xbox.playstation;

final class CastieGUI$130$2 implements Runnable {
    final CastieGUI$130 parent;

    CastieGUI$130$2(CastieGUI$130 a) {
        super();
        parent = a;
    }

    @Override
    public final void run() {
        // Schedules infoRunnable again after 3500 ms on pslHandler.
        parent.gui.pslHandler.postDelayed(parent.gui.infoRunnable, 3500L);
    }
}
