/*
 * Keeps one random id per installation in the default preferences under faInstanceID, and logs
 * page views and destruction under a screen name. The id is static, so getFBInstanceID returns ""
 * until the first FAHelper is built.
 */
package amo.castie.xbox.playstation;

// Stand-in for the analytics service: page views are only logged.
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import java.util.UUID;

public class FAHelper {
    private static String fbInstanceID = "";
    private final String screenName;

    public FAHelper(String screenName, Context ctx) {
        this.screenName = screenName;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        fbInstanceID = prefs.getString("faInstanceID", "");
        // Empty means nothing was stored yet: a new UUID is made and saved with apply, whose
        // in-memory update lets later constructions read the same id.
        if (fbInstanceID.equals("")) {
            fbInstanceID = UUID.randomUUID().toString();
            prefs.edit().putString("faInstanceID", fbInstanceID).apply();
        }
    }

    public void trackPageView(String path) {
        Log.i("FAHelper", screenName + " page view: " + path);
    }

    public void destroy() {
        Log.i("FAHelper", screenName + " destroyed");
    }

    public static String getFBInstanceID() {
        return fbInstanceID;
    }
}
