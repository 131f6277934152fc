package amo.castie.xbox.playstation;

final class CastieGUI$66$1 implements Runnable {
    final CastieGUI$66 parent;

    CastieGUI$66$1(CastieGUI$66 a) {
        super();
        parent = a;
    }

    /**
     * Empty body, so posting it to the UI thread has no visible effect.
     */
    @Override
    public void run() {
    }
}
