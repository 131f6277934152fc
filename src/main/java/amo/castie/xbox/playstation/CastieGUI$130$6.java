package amo.castie.xbox.playstation;

final class CastieGUI$130$6 implements Runnable {
    final CastieGUI$130 parent;

    CastieGUI$130$6(CastieGUI$130 a) {
        super();
        parent = a;
    }

    @Override
    public final void run() {
        // Only half a second here, unlike the ten-second ecRunnable waits.
        parent.gui.delayHandler.postDelayed(parent.gui.ecRunnable, 500L);
    }
}
