package amo.castie.http;

import android.content.Context;
import android.webkit.WebView;

/** The in-app browser's WebView, built in code when the renderer process has died. */
public class MyScrape extends WebView {
    public MyScrape(Context context) { super(context); }
}
