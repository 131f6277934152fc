package amo.castie.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Small blocking HTTP client over HttpURLConnection. GET by default; redirects are followed only
 * after setFollowRedirects(true), so a caller can read the Location header of a 3xx reply.
 */
public class HttpConnection {
    public enum Method { GET, POST }

    private final URI uri;
    private Method method = Method.GET;
    private final List<String[]> headers = new ArrayList<String[]>();
    private String entity;
    private boolean followRedirects;
    private HttpURLConnection conn;
    private int responseCode;
    private String responseString = "";

    private HttpConnection(URI uri) { this.uri = uri; }

    public static HttpConnection newInstance(URI uri) { return new HttpConnection(uri); }

    public void setMethod(Method method) { this.method = method; }

    public void addHeader(String name, String value) { headers.add(new String[]{name, value}); }

    public void setEntity(String body) { entity = body; }

    public void setFollowRedirects(boolean follow) { followRedirects = follow; }

    /** Sends the request and reads the whole reply; the body of an error reply is read too. */
    public void execute() throws IOException {
        conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setInstanceFollowRedirects(followRedirects);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod(method.name());
        for (String[] h : headers) conn.addRequestProperty(h[0], h[1]);
        if (method == Method.POST) {
            byte[] body = entity == null ? new byte[0] : entity.getBytes("UTF-8");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        }
        responseCode = conn.getResponseCode();
        InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
        responseString = in == null ? "" : readString(in);
    }

    public int getResponseCode() { return responseCode; }

    /** The reply body, "" when there was none. */
    public String getResponseString() { return responseString; }

    /** The value of a reply header, or null when it is absent. */
    public String getResponseHeader(String name) { return conn == null ? null : conn.getHeaderField(name); }

    static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        in.close();
        return buf.toString("UTF-8");
    }
}
