/*
 * Posted to the UI thread by CookieCallback once the cookie header is built, and keeps a reference
 * to that callback.
 */
package amo.castie.xbox.playstation;

final class CookiesReadyRunnable implements Runnable {
    final CookieCallback parent;

    CookiesReadyRunnable(CookieCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
    }
}
