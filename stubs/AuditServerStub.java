/*
 * Stand-in for the audit server, which is another program and not part of this project.
 * It answers the POST that AuditLogRestTemplateHelper sends to `saveUrl`, appends each audit record
 * it receives as one JSON line to a file and answers a RespObject whose resultValue is the number
 * of records stored so far.
 *
 * Start (JDK 11 or later):  java stubs/AuditServerStub.java [port] [file]
 * Defaults: port 18090 (saveUrl=http://127.0.0.1:18090/auditlog/save), file audit-records.jsonl
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class AuditServerStub {

    private static int stored;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        Path file = Paths.get(args.length > 1 ? args[1] : "audit-records.jsonl").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auditlog/save", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .replace('\n', ' ').trim();
            int count;
            synchronized (AuditServerStub.class) {
                Files.write(file, (record + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                count = ++stored;
            }
            byte[] answer = ("{\"successful\":true,\"resultHint\":\"OK\",\"resultCode\":0,\"resultValue\":" + count + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("audit server stand-in on http://127.0.0.1:" + port + "/auditlog/save, records in " + file);
    }
}
