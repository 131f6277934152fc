package amo.castie.xbox.playstation;

final class WebHomeRunnable implements Runnable {
    final CastieGUI gui;

    WebHomeRunnable(CastieGUI castiegui) {
        super();
        gui = castiegui;
    }

    @Override
    public final void run() {
        // A failure to clear history is ignored so the home page still loads.
        try {
            gui.mScrape.clearHistory();
        } catch (Exception e) {
        }
        gui.doLoadUrl(gui.getWebHome());
        gui.setupADs();
    }
}
