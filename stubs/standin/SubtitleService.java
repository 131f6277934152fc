// Stand-in for the subtitle search service: answers searches and downloads from the files it is given, on loopback.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * GET /search?query=..&languages=eng,fre answers a JSON array of {"file_name","language","download_link"}
 * for each file whose title words (its name without ".lang.ext") all occur in the query.
 * GET /download/N.gz answers file N gzipped, /download/N.srt (any other extension) the file as is.
 * A file named Title.Words.eng.srt has language "eng"; without a 3-letter code it is "und".
 */
public class SubtitleService {
    private final List<File> files;
    private HttpServer server;

    public SubtitleService(File... files) { this.files = Arrays.asList(files); }

    /** Starts on a free loopback port; returns the base URL to put in castie.subtitles.url. */
    public String start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath(), q = ex.getRequestURI().getRawQuery();
        byte[] body;
        int code = 200;
        if (path.equals("/search")) {
            Set<String> query = words(param(q, "query"));
            Set<String> langs = new HashSet<String>(Arrays.asList(param(q, "languages").toLowerCase().split(",")));
            langs.remove("");
            StringBuilder json = new StringBuilder("[");
            for (int n = 0; n < files.size(); n++) {
                String[] parts = files.get(n).getName().split("\\.");
                boolean hasLang = parts.length > 2 && parts[parts.length - 2].matches("[A-Za-z]{3}");
                String lang = hasLang ? parts[parts.length - 2].toLowerCase() : "und";
                Set<String> title = words(String.join(" ", Arrays.copyOf(parts, parts.length - (hasLang ? 2 : 1))));
                if (!query.containsAll(title) || (!langs.isEmpty() && !langs.contains(lang))) continue;
                if (json.length() > 1) json.append(',');
                json.append("{\"file_name\":").append(quote(files.get(n).getName())).append(",\"language\":").append(quote(lang))
                    .append(",\"download_link\":").append(quote("http://127.0.0.1:" + server.getAddress().getPort() + "/download/" + n + ".gz")).append('}');
            }
            body = json.append(']').toString().getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json");
        } else if (path.matches("/download/\\d+\\.\\w+") && Integer.parseInt(path.substring(10, path.indexOf('.'))) < files.size()) {
            body = Files.readAllBytes(files.get(Integer.parseInt(path.substring(10, path.indexOf('.')))).toPath());
            if (path.endsWith(".gz")) {
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                GZIPOutputStream out = new GZIPOutputStream(gz);
                out.write(body);
                out.close();
                body = gz.toByteArray();
            }
        } else {
            code = 404;
            body = new byte[0];
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static String param(String query, String name) throws java.io.IOException {
        for (String kv : query == null ? new String[0] : query.split("&"))
            if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
        return "";
    }

    private static Set<String> words(String s) {
        Set<String> w = new HashSet<String>(Arrays.asList(s.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        w.remove("");
        return w;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
