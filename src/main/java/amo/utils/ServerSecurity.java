package amo.utils;

import java.util.Date;

// A temporary share token: the local servers accept ?sec=<secId> for path while it is unexpired.
public class ServerSecurity {
    public static final long LIFETIME = 24L * 60 * 60 * 1000;
    public final String secId, path, share, host;
    public final Date created;

    public ServerSecurity(String secId, String path, String user, String pass, Date created, int uses) {
        this(secId, path, created, null, null);
    }

    // SMB share
    public ServerSecurity(String secId, String path, String user, String pass, Date created, int uses, String share) {
        this(secId, path, created, share, null);
    }

    // DLNA host and the original /dlna/ path
    public ServerSecurity(String secId, String path, String user, String pass, Date created, int uses, String host, String originalPath) {
        this(secId, path, created, null, host);
    }

    private ServerSecurity(String secId, String path, Date created, String share, String host) {
        this.secId = secId;
        this.path = path;
        this.created = created;
        this.share = share;
        this.host = host;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - created.getTime() > LIFETIME;
    }
}
