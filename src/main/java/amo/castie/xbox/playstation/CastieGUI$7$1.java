package amo.castie.xbox.playstation;

final class CastieGUI$7$1 implements Runnable {
    final CastieGUI$7 parent;

    CastieGUI$7$1(CastieGUI$7 a) {
        super();
        parent = a;
    }

    @Override
    public final void run() {
        try {
            // pslRun is set before posting so pslRunnable sees "info" when it runs a second later.
            parent.gui.pslRun = "info";
            parent.gui.pslHandler.postDelayed(parent.gui.pslRunnable, 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }
}
