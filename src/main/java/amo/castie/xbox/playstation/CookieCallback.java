/*
 * Handles a string response from an AQuery request: when a body is present, it copies each
 * response cookie into the GUI's shared ajaxCallback, rebuilds the GUI's cookieHdr, and posts a
 * CookiesReadyRunnable to the UI thread.
 */
package amo.castie.xbox.playstation;

import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.Util;

import java.util.List;

import org.apache.http.cookie.Cookie;

final class CookieCallback extends AjaxCallback<String> {
    final CastieGUI gui;

    @Override
    public void callback(String url, String html, AjaxStatus status) {
        if (gui.isDebug)
            Log.i(CastieGUI.TAG, "gsv: " + status.getMessage());
        List<Cookie> cookies = status.getCookies();
        if (html != null) {
            // Copy the response cookies to the callback and build a cookie header
            gui.cookieHdr = "";
            for (Cookie cookie : cookies) {
                if (gui.isDebug)
                    Log.i(CastieGUI.TAG, "SM: " + cookie.getValue());
                gui.ajaxCallback.cookie(cookie.getName(), cookie.getValue());
                gui.cookieHdr += cookie.getName() + "=" + cookie.getValue() + "; ";
            }

            Util.runOnUI(new CookiesReadyRunnable(this));
        }
    }

    CookieCallback(CastieGUI gui) {
        this.gui = gui;
    }
}
