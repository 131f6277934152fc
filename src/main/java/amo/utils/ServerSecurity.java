package amo.utils;

import java.util.Date;

// A temporary share token: the local servers accept ?sec=<secId> for path while it is unexpired.
public class ServerSecurity {
    public static final long LIFETIME = 24L * 60 * 60 * 1000;
    public final String secId, path, user, pass, share, host, originalPath;
    public final Date created;
    public final int uses;

    public ServerSecurity(String secId, String path, String user, String pass, Date created, int uses) {
        this(secId, path, user, pass, created, uses, null, null, null);
    }

    // SMB share
    public ServerSecurity(String secId, String path, String user, String pass, Date created, int uses, String share) {
        this(secId, path, user, pass, created, uses, share, null, null);
    }

    // DLNA host and the original /dlna/ path
    public ServerSecurity(String secId, String path, String user, String pass, Date created, int uses, String host, String originalPath) {
        this(secId, path, user, pass, created, uses, null, host, originalPath);
    }

    private ServerSecurity(String secId, String path, String user, String pass, Date created, int uses, String share, String host, String originalPath) {
        this.secId = secId;
        this.path = path;
        this.user = user;
        this.pass = pass;
        this.created = created;
        this.uses = uses;
        this.share = share;
        this.host = host;
        this.originalPath = originalPath;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - created.getTime() > LIFETIME;
    }
}
