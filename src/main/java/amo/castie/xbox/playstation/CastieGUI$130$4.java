package amo.castie.xbox.playstation;

final class CastieGUI$130$4 implements Runnable {
    final CastieGUI$130 parent;

    CastieGUI$130$4(CastieGUI$130 a) {
        super();
        parent = a;
    }

    @Override
    public final void run() {
        // Waits ten seconds, then runs ecRunnable through delayHandler.
        parent.gui.delayHandler.postDelayed(parent.gui.ecRunnable, 10000L);
    }
}
