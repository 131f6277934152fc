/*
 * Runs one network or file job off the main thread, chosen by the first string argument, and hands
 * a short status string to the delegate once the job ends. doInBackground dispatches on the
 * action. The Roku jobs build their address through rokuUrl, which reads the port from the device
 * given to the constructor. The playlist job reads the item list given there. Any exception or
 * unknown action becomes "false", so the delegate sees either a status word or the receiver's own
 * trimmed answer.
 */
package amo.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import amo.castie.xbox.playstation.R;

/**
 * Background jobs answered on the main thread: "createPL" writes the served /castie.m3u8 from the
 * list ("created"); "rokuInstalled", ip asks the Roku (ECP) whether the app's channel
 * (R.string.castie_cid) is there ("installed"); "rokuInstall", ip asks it to install the channel
 * ("true"); "UWPInstalled", ip probes the receiver app at http://ip:castie.uwp.port/castie (default
 * 8099), whose answer is "true", "truee" or "truef".
 */
public class CastieAsyncTask extends AsyncTask<String, Void, String> {
    private final CastieAsyncResponse delegate;
    private final Context ctx;
    private final ConnectableDevice device;
    private final List<PlaylistItem> list;

    public CastieAsyncTask(CastieAsyncResponse delegate, Context ctx, ConnectableDevice device, List<PlaylistItem> list) {
        this.delegate = delegate;
        this.ctx = ctx;
        this.device = device;
        this.list = list;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Every action except "createPL" reads the device IP from params[1]; a missing second
            // argument throws, and the catch below turns that into "false".
            switch (params[0]) {
                case "createPL":
                    return createPL();
                case "rokuInstalled": {
                    String apps = Utils.fetch("GET", rokuUrl(params[1]) + "/query/apps");
                    // Only the exact id="..." attribute text counts, so the channel id appearing
                    // elsewhere in the reply does not match.
                    return apps != null && apps.contains("id=\"" + ctx.getString(R.string.castie_cid) + "\"") ? "installed" : "false";
                }
                case "rokuInstall":
                    return Utils.fetch("POST", rokuUrl(params[1]) + "/install/" + Uri.encode(ctx.getString(R.string.castie_cid))) != null ? "true" : "false";
                case "UWPInstalled": {
                    // The port property is read on each call; a missing or non-numeric value falls
                    // back to 8099.
                    String r = Utils.fetch("GET", "http://" + params[1] + ":" + Integer.getInteger("castie.uwp.port", 8099) + "/castie");
                    // A trimmed answer beginning with "true", for example "truef\n", is passed on
                    // as "truef"; anything else, including an empty body, becomes "false".
                    return r != null && r.trim().startsWith("true") ? r.trim() : "false";
                }
            }
        } catch (Exception e) { }
        return "false";
    }

    // ECP address: the port of the device's Roku service, else 8060.
    private String rokuUrl(String ip) {
        int port = 8060;
        if (device != null)
            for (DeviceService ds : device.getServices())
                if (ds.getServiceName().equals("Roku") && ds.getServiceDescription() != null)
                    port = ds.getServiceDescription().getPort();
        return "http://" + ip + ":" + port;
    }

    private String createPL() throws Exception {
        // A null or empty list writes nothing and leaves any existing file as it was.
        if (list == null || list.isEmpty()) return "false";
        String base = "http://" + Utils.getLocalIpAddress() + ":" + Utils.getLANPort();
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (PlaylistItem pi : list) {
            String u = pi.getItemUrl();
            if (u.contains("stream.smb")) u = u + "?pin=" + Utils.getWifiPIN();
            else if (!u.startsWith("http")) u = base + Utils.doEncodeUnwise(u) + "?pin=" + Utils.getWifiPIN();
            // Each entry gets an #EXTINF line with duration -1, the M3U value for an unknown
            // length, followed by its title.
            sb.append("#EXTINF:-1,").append(pi.getTitle()).append('\n').append(u).append('\n');
        }
        // Each call replaces castie.m3u8 in the app's files directory.
        try (FileOutputStream out = new FileOutputStream(new File(Utils.getFilesDirStringAbsolute(ctx), "castie.m3u8"))) {
            out.write(sb.toString().getBytes("UTF-8"));
        }
        return "created";
    }

    @Override
    protected void onPostExecute(String result) {
        delegate.processFinish(result);
    }
}
