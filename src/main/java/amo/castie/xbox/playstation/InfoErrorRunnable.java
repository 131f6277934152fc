/*
 * Sets the GUI's pslRun to "infoE", the counterpart of InfoSuccessRunnable's "info", then runs
 * pslRunnable one second later; exceptions are printed, not rethrown.
 */
package amo.castie.xbox.playstation;

final class InfoErrorRunnable implements Runnable {
    final InfoListener parent;

    InfoErrorRunnable(InfoListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        try {
            parent.gui.pslRun = "infoE";
            parent.gui.pslHandler.postDelayed(parent.gui.pslRunnable, 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
