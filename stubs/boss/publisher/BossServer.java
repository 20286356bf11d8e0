/*
 * Stand-in for the publisher's BOSS server, which can't be had here. It serves a content folder:
 * each file is one content item, its category the number of its sub-folder, its file type its
 * extension. It hands out the download list per terminal, records the download status that each
 * terminal reports, and serves the content files (with Range for resumed downloads) and a rights
 * object per item. The test JVM resolves www.publisher.example to this machine (stubs/boss/hosts).
 */
package publisher;

import com.quatetix.ContentInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BossServer {
    private final HttpServer server;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final File contentDir;
    private final String memberAccount;
    /** terminal ID -> (DownloadItemID -> the last DownloadStatus it reported) */
    private final Map<String, Map<String, Integer>> reports = new ConcurrentHashMap<>();

    /** memberAccount may be null: then the list hands out none. */
    public BossServer(int port, File contentDir, String memberAccount) throws IOException {
        this.contentDir = contentDir;
        this.memberAccount = memberAccount;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/web/", this::handle);
        server.setExecutor(workers);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    /** What the terminal last reported for the item, or null. */
    public Integer getReport(String terminalId, String downloadItemId) {
        return reports.getOrDefault(terminalId, new HashMap<>()).get(downloadItemId);
    }

    private static class Item {
        String category, fileName, guid, itemId;
    }

    private List<Item> items() {
        List<Item> items = new ArrayList<>();
        File[] categories = contentDir.listFiles();
        for (File category : categories == null ? new File[0] : categories) {
            File[] files = category.listFiles();
            if (!category.getName().matches("\\d+") || files == null)
                continue;
            for (File f : files) {
                Item item = new Item();
                item.category = category.getName();
                item.fileName = f.getName();
                item.guid = UUID.nameUUIDFromBytes((item.category + "/" + item.fileName)
                        .getBytes(StandardCharsets.UTF_8)).toString();
                item.itemId = "DI" + item.guid.substring(0, 8);
                items.add(item);
            }
        }
        return items;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/web/".length());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/web/";
            String ro = path.startsWith("ro/") ? rights(path.substring(3)) : null;
            if (path.equals("boss/downloadList.do")) {
                send(ex, 200, "text/xml", downloadList(base, q.getOrDefault("TerminalID", "")));
            } else if (path.equals("boss/downloadTaskSts.do") && q.containsKey("DownloadStatus")) {
                reports.computeIfAbsent(q.getOrDefault("TerminalID", ""), t -> new ConcurrentHashMap<>())
                        .put(q.getOrDefault("DownloadItemID", ""), Integer.parseInt(q.get("DownloadStatus")));
                send(ex, 200, "text/plain", "OK");
            } else if (path.startsWith("co/")) {
                content(ex, path.substring(3));
            } else if (ro != null) {
                send(ex, 200, "application/octet-stream", ro);
            } else if (path.isEmpty()) {
                StringBuilder page = new StringBuilder("<html><body><h1>订阅</h1><ul>");
                for (Item item : items())
                    page.append("<li>").append(escape(item.fileName)).append("</li>");
                send(ex, 200, "text/html; charset=UTF-8", page.append("</ul></body></html>").toString());
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private String downloadList(String base, String terminalId) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XHRDBOSS>\n<DownloadList>\n");
        for (Item item : items()) {
            Integer status = getReport(terminalId, item.itemId);
            if (status != null && status == ContentInfo.PLAT_DONE)
                continue;
            int dot = item.fileName.lastIndexOf('.');
            String name = dot > 0 ? item.fileName.substring(0, dot) : item.fileName;
            xml.append("<DownloadItem>")
                    .append(element("ProductGuid", item.guid))
                    .append(element("CategoryId", item.category))
                    .append(element("ContentName", name))
                    .append(element("ProductName", name))
                    .append(element("OriginFileType", dot > 0 ? item.fileName.substring(dot + 1) : ""))
                    .append(element("CoUrl", base + "co/" + item.category + "/" + item.fileName))
                    .append(element("RoUrl", base + "ro/" + item.guid + ".ro"))
                    .append(element("DownloadItemID", item.itemId));
            if (memberAccount != null)
                xml.append(element("MemberAccount", memberAccount));
            xml.append("</DownloadItem>\n");
        }
        return xml.append("</DownloadList>\n</XHRDBOSS>\n").toString();
    }

    /** A rights object for the item whose "guid.ro" is asked for, or null. */
    private String rights(String name) {
        for (Item item : items())
            if (name.equals(item.guid + ".ro"))
                return "<Rights>" + element("ProductGuid", item.guid)
                        + element("DownloadItemID", item.itemId) + "</Rights>\n";
        return null;
    }

    /** The file's bytes; "Range: bytes=N-" gives the rest from N with 206. */
    private void content(HttpExchange ex, String name) throws IOException {
        for (Item item : items()) {
            if (!name.equals(item.category + "/" + item.fileName))
                continue;
            try (RandomAccessFile f = new RandomAccessFile(new File(contentDir, name), "r")) {
                long length = f.length(), from = 0;
                String range = ex.getRequestHeaders().getFirst("Range");
                if (range != null && range.matches("bytes=\\d+-")) {
                    from = Long.parseLong(range.substring(6, range.length() - 1));
                    if (from >= length) {
                        send(ex, 416, "text/plain", "range not satisfiable");
                        return;
                    }
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
                f.seek(from);
                OutputStream out = ex.getResponseBody();
                byte[] buffer = new byte[8192];
                for (int n; (n = f.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            return;
        }
        send(ex, 404, "text/plain", "not found");
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
