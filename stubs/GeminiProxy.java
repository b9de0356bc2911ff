// Stand-in for the HTTP-to-Gemini proxy that the MIDlet's proxy setting names: it answers
// GET <any path>?url=<gemini URL>[&get_image=1] from a folder of Gemini files standing in for
// Gemini space, gemini://HOST/PATH being FOLDER/HOST/PATH. Listens on 127.0.0.1 only.
// Start: java stubs/GeminiProxy.java [port] [folder]   (port 0 takes a free one; it is printed)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GeminiProxy {
    static File folder;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8965;
        folder = new File(args.length > 1 ? args[1] : "stubs/capsule");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GeminiProxy::handle);
        server.start();
        System.out.println("Proxy: http://localhost:" + server.getAddress().getPort() + "/proxy?url=");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String url = query == null || !query.startsWith("url=") ? "" : query.substring(4);
        if (url.endsWith("&get_image=1")) {
            url = url.substring(0, url.length() - "&get_image=1".length());
        }
        System.out.println("GET " + exchange.getRequestURI().getRawPath() + "?" + query);
        File file = null;
        if (url.startsWith("gemini://")) {
            if (url.indexOf('/', "gemini://".length()) < 0) url += "/";
            String path = url.substring("gemini://".length());
            file = new File(folder, path.endsWith("/") ? path + "index.gmi" : path);
        }
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", ("Not found: " + url).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String imageType = imageType(file.getName());
        if (imageType != null) {
            send(exchange, 200, imageType, Files.readAllBytes(file.toPath()));
        } else {
            String page = gemtext(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), url);
            send(exchange, 200, "text/gemini; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Link lines whose target names an image become the image block that the MIDlet reads. */
    static String gemtext(String page, String pageUrl) {
        URI base = URI.create(pageUrl);
        StringBuilder out = new StringBuilder();
        for (String line : page.split("\n", -1)) {
            String target = line.startsWith("=>") ? line.substring(2).trim().split("[ \t]", 2)[0] : "";
            String imageType = imageType(target);
            if (imageType == null) {
                out.append(line).append('\n');
            } else {
                out.append("##IMAGE_START##\n").append(base.resolve(target)).append('\n')
                        .append(imageType).append("\n##IMAGE_END##\n");
            }
        }
        return out.substring(0, out.length() - 1);
    }

    static String imageType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        return null;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
