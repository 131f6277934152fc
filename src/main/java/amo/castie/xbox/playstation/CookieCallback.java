package amo.castie.xbox.playstation;

import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.cookie.Cookie;

final class CookieCallback extends AjaxCallback {
    final CastieGUI gui;

    @Override
    public void callback(String s, Object obj, AjaxStatus ajaxstatus) {
        // obj is cast to String, so a non-string result throws ClassCastException here.
        final String fPass = (String) obj;
        if (gui.isDebug)
            Log.i(CastieGUI.TAG, (new StringBuilder()).append("gsv: ").append(ajaxstatus.getMessage()).toString());
        List list = ajaxstatus.getCookies();
        new HashMap<>();
        // Cookies are processed only when a result string arrived. A null result leaves cookieHdr
        // unchanged.
        if (fPass != null) {
            // Copy the response cookies to the callback and build a cookie header
            gui.cookieHdr = "";
            Cookie cookie;
            // Each cookie appends "name=value; ", so two cookies give "a=1; b=2; " with a trailing
            // separator.
            for (Iterator iterator = list.iterator(); iterator.hasNext(); gui.cookieHdr = (new StringBuilder()).append(gui.cookieHdr).append(cookie.getName()).append("=").append(cookie.getValue()).append("; ").toString()) {
                cookie = (Cookie) iterator.next();
                if (gui.isDebug)
                    Log.i(CastieGUI.TAG, (new StringBuilder()).append("SM: ").append(cookie.getValue()).toString());
                gui.ajaxCallback.cookie(cookie.getName(), cookie.getValue());
            }

            Util.runOnUI(new CookiesReadyRunnable(this));
        }
    }

    CookieCallback(CastieGUI castiegui) {
        super();
        gui = castiegui;
    }
}
