package amo.smb;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * One configured SMB server. The list is kept as JSON in the default preferences under "smbServers".
 * A file on a server is reached as smb://host/share/ + path; the local SMB server streams it as
 * /stream.smb/<name>/<path>.
 */
public class SambaServers {
    public String name, host, share, user, password;

    public SambaServers(String name, String host, String share, String user, String password) {
        this.name = name;
        this.host = host;
        this.share = share;
        this.user = user;
        this.password = password;
    }

    /** smb://host/ or smb://host/share/ */
    public String getUrl() {
        return "smb://" + host + "/" + (share.equals("") ? "" : share + "/");
    }

    /** A file or folder below getUrl(); a folder path ends with "/". */
    public SmbFile open(String path) throws MalformedURLException {
        return new SmbFile(getUrl() + path, user.equals("") ? NtlmPasswordAuthentication.ANONYMOUS
                : new NtlmPasswordAuthentication(null, user, password));
    }

    public static List<SambaServers> load(Context ctx) {
        List<SambaServers> list = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(PreferenceManager.getDefaultSharedPreferences(ctx).getString("smbServers", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                list.add(new SambaServers(o.optString("name"), o.optString("host"), o.optString("share"),
                        o.optString("user"), o.optString("password")));
            }
        } catch (Exception e) {
        }
        return list;
    }

    public static void save(Context ctx, List<SambaServers> list) {
        JSONArray a = new JSONArray();
        try {
            for (SambaServers s : list)
                a.put(new JSONObject().put("name", s.name).put("host", s.host).put("share", s.share)
                        .put("user", s.user).put("password", s.password));
        } catch (Exception e) {
        }
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("smbServers", a.toString()).apply();
    }

    /** The server with this name, or null. */
    public static SambaServers find(Context ctx, String name) {
        for (SambaServers s : load(ctx))
            if (s.name.equals(name)) return s;
        return null;
    }

    @Override
    public String toString() {
        return name + " (" + getUrl() + ")";
    }
}
