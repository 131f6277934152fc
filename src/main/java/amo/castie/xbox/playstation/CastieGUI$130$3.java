package amo.castie.xbox.playstation;

final class CastieGUI$130$3 implements Runnable {
    final CastieGUI$130 parent;

    CastieGUI$130$3(CastieGUI$130 a) {
        super();
        parent = a;
    }

    @Override
    public final void run() {
        // Gives the finished state ten seconds before ecRunnable runs.
        parent.gui.delayHandler.postDelayed(parent.gui.ecRunnable, 10000L);
    }
}
