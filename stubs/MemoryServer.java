/*
 * Stand-in for the Memory server, for trying the app's sync without one. It is not the real
 * server: it only takes uploads and keeps them in a folder.
 *
 * Start: java stubs/MemoryServer.java [port] [folder]   (defaults 8765 and memory-inbox)
 * A POST to /recordings?name=N&startedAt=S&stoppedAt=T stores its body as folder/N, prints one
 * line and answers 201; without a name it answers 400.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class MemoryServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path folder = Paths.get(args.length > 1 ? args[1] : "memory-inbox");
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/recordings", exchange -> {
            try (exchange) {
                exchange.sendResponseHeaders(store(exchange, folder), -1);
            }
        });
        server.start();
        System.out.println("Memory stand-in on http://localhost:" + port + "/recordings, saving to " + folder.toAbsolutePath());
    }

    private static int store(HttpExchange exchange, Path folder) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String name = query.get("name");
        if (name == null || name.isEmpty()) return 400;
        Path target = folder.resolve(Paths.get(name).getFileName().toString());
        long bytes;
        try (InputStream body = exchange.getRequestBody()) {
            bytes = Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println(name + " " + bytes + " bytes, startedAt " + query.get("startedAt")
                + ", stoppedAt " + query.get("stoppedAt"));
        return 201;
    }
}
