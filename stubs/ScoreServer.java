import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the game's score server, which is not part of this project. It listens on
 * localhost (port 8765 unless given), takes the game's upload (a POST of "name;score" lines),
 * prints each row it gets, and answers 200 to a well-formed upload and 400 to anything else.
 * Run it with: java stubs/ScoreServer.java [port]
 */
public class ScoreServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/scores", ScoreServer::upload);
        server.start();
        System.out.println("score server on http://localhost:" + port + "/scores");
    }

    private static void upload(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        boolean wellFormed = exchange.getRequestMethod().equals("POST");
        for (String row : body.split("\n")) {
            if (!row.isEmpty() && !row.matches("[^;]+;[0-9]+"))
                wellFormed = false;
        }
        if (wellFormed) {
            for (String row : body.split("\n")) {
                if (!row.isEmpty())
                    System.out.println("row " + row);
            }
        }
        System.out.flush();
        exchange.sendResponseHeaders(wellFormed ? 200 : 400, -1);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
