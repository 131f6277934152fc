package amo.castie.xbox.playstation;

final class CastieGUI$130$5 implements Runnable {
    final CastieGUI$130 parent;

    CastieGUI$130$5(CastieGUI$130 a) {
        super();
        parent = a;
    }

    @Override
    public final void run() {
        // After handleFinished, the info refresh resumes in 3.5 seconds.
        parent.gui.pslHandler.postDelayed(parent.gui.infoRunnable, 3500L);
    }
}
