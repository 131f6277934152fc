package amo.castie.xbox.playstation;

final class CookiesReadyRunnable implements Runnable {
    final CookieCallback parent;

    CookiesReadyRunnable(CookieCallback a) {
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
