/*
 * Sets the GUI's pslRun to "info", the counterpart of InfoErrorRunnable's "infoE", then runs
 * pslRunnable one second later; exceptions are printed, not rethrown.
 */
package amo.castie.xbox.playstation;

final class InfoSuccessRunnable implements Runnable {
    final InfoListener parent;

    InfoSuccessRunnable(InfoListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        try {
            parent.gui.pslRun = "info";
            parent.gui.pslHandler.postDelayed(parent.gui.pslRunnable, 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
