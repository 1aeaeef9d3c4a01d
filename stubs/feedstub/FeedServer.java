// Stand-in for the programme feed (tvprogramma.km.ru), which cannot be had here: a small HTTP server on
// this machine. It serves the feed's path as the XML that SyncTask reads (gzip-compressed unless told
// otherwise), with the shows of a data file put into the current week, a line each, and the channel
// logos. The JVM's own proxy setting (http.proxyHost / http.proxyPort, see useAsProxy) sends the app's
// requests for the feed's host to it.
package feedstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The data file has a line per channel, "channel NAME | LOGO" (LOGO a file in the logo folder), each
 * followed by its shows, "DAY HH:MM TITLE": DAY 1 is the first day of the current week in the local
 * time zone, 7 its last (8 the first day of the next one). Lines starting with # are comments.
 */
public final class FeedServer implements Closeable {
    public static final String HOST = "http://tvprogramma.km.ru";
    public static final String FEED_PATH = "/root/informer/xml/all/week/wday";
    public static final String LOGO_PATH = "/logo/";

    private final Path data, logos;
    /** The feed's Content-Encoding: gzip, deflate, or null for a plain body. */
    public volatile String encoding = "gzip";
    private final HttpServer server;

    public FeedServer(Path data, Path logos) throws IOException {
        this.data = data;
        this.logos = logos;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points this JVM's plain HTTP requests (OkHttp's and java.net.URL's) at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(getPort()));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Path logo = path.startsWith(LOGO_PATH) ? logos.resolve(path.substring(LOGO_PATH.length())) : null;
        try {
            if (path.equals(FEED_PATH)) {
                String encoding = this.encoding;    // once, so that the header and the body agree
                ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                if (encoding != null)
                    ex.getResponseHeaders().set("Content-Encoding", encoding);
                send(ex, 200, encode(feed(Files.readAllLines(data, StandardCharsets.UTF_8)), encoding));
            } else if (logo != null && Files.isRegularFile(logo)) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                send(ex, 200, Files.readAllBytes(logo));
            } else {
                send(ex, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The feed's XML for the data file's lines, with show times in Unix seconds of the current week;
     * each channel and show starts a line.
     */
    static String feed(List<String> lines) {
        Calendar week = Calendar.getInstance();
        week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><week>");
        boolean open = false;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.startsWith("channel ")) {
                String[] parts = line.substring(8).split("\\|");
                xml.append(open ? "</channel>" : "").append("\n<channel name=\"").append(escape(parts[0].trim()))
                        .append("\" image=\"").append(escape(HOST + LOGO_PATH + parts[1].trim())).append("\">");
                open = true;
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            String[] hm = parts[1].split(":");
            Calendar at = (Calendar) week.clone();
            at.add(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0]) - 1);
            at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            at.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            at.set(Calendar.SECOND, 0);
            xml.append("\n  <show timestamp=\"").append(at.getTimeInMillis() / 1000).append("\">")
                    .append(escape(parts[2])).append("</show>");
        }
        return xml.append(open ? "</channel>" : "").append("</week>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] encode(String s, String encoding) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = "gzip".equals(encoding) ? new GZIPOutputStream(bytes)
                : "deflate".equals(encoding) ? new DeflaterOutputStream(bytes) : bytes) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
