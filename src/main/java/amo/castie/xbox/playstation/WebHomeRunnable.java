/*
 * Clears mScrape's history, ignoring any exception, then loads the URL from getWebHome and calls
 * setupADs.
 */
package amo.castie.xbox.playstation;

final class WebHomeRunnable implements Runnable {
    final CastieGUI gui;

    WebHomeRunnable(CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void run() {
        try {
            gui.mScrape.clearHistory();
        } catch (Exception e) {
        }
        gui.doLoadUrl(gui.getWebHome());
        gui.setupADs();
    }
}
