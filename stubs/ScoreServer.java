/*
 * ScoreServer: a stand-in for the game's online score host, which cannot be had here.
 *
 * It is not part of the game. It only lets the "submit online" screen be tried locally.
 * It listens on 127.0.0.1 only (port from the first argument, default 8080) and keeps the
 * submitted scores in memory until it stops.
 *
 * The game POSTs an application/x-www-form-urlencoded body
 *     userid=<descriptor userid>&alias=<5 letters>&puntuacion=<score>&bookkeeping=<12,...>
 * to the score host named in GameCanvas.updateServerScore. Run the emulator JVM with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> and that request arrives here in proxy form
 * (request line "POST http://<host>/<path> HTTP/1.1"). Any path and any Host are accepted.
 *
 * Answer to a valid submission: 200, a Content-Length, and the body the game parses,
 *     CCCCC:count;rank
 * CCCCC is a five-character code derived from userid, alias and score, ':' is the one separator
 * character the game skips, count is how many scores are held now (this one included) and rank
 * is this score's place among them (1 = best; equal scores share a place).
 * A missing or empty field, a score that is not a whole number >= 0, or a bad form gets 400; any
 * method but POST gets 405.
 *
 * Run: java stubs/ScoreServer.java [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    private static final String[] FIELDS = {"userid", "alias", "puntuacion", "bookkeeping"};
    private static final int MAX_BODY = 64 * 1024;
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final class Entry {
        final String userid;
        final String alias;
        final int score;
        final String bookkeeping;

        Entry(String userid, String alias, int score, String bookkeeping) {
            this.userid = userid;
            this.alias = alias;
            this.score = score;
            this.bookkeeping = bookkeeping;
        }
    }

    private static final List<Entry> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The root context matches every path, including the path of an absolute-form target.
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("ScoreServer (stand-in score host) listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " (Host: " + host + ")");
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                reply(ex, 405, "method not allowed: " + ex.getRequestMethod() + "\n");
                return;
            }
            byte[] raw = readBody(ex.getRequestBody());
            if (raw == null) {
                reply(ex, 400, "body too large\n");
                return;
            }
            String body = new String(raw, StandardCharsets.ISO_8859_1);
            System.out.println("  body: " + body);

            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    form.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                            URLDecoder.decode(value, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    reply(ex, 400, "bad form encoding: " + pair + "\n");
                    return;
                }
            }
            for (String field : FIELDS) {
                String value = form.get(field);
                if (value == null || value.isEmpty()) {
                    reply(ex, 400, "missing field: " + field + "\n");
                    return;
                }
            }
            // A score is a whole number from 0 up; signs, spaces and anything else are refused.
            int score;
            try {
                String text = form.get("puntuacion");
                if (!text.matches("[0-9]+")) {
                    throw new NumberFormatException();
                }
                score = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                reply(ex, 400, "puntuacion is not a whole number: " + form.get("puntuacion") + "\n");
                return;
            }

            String userid = form.get("userid");
            String alias = form.get("alias");
            int count;
            int rank = 1;
            synchronized (scores) {
                scores.add(new Entry(userid, alias, score, form.get("bookkeeping")));
                count = scores.size();
                for (Entry e : scores) {
                    if (e.score > score) {
                        rank++;
                    }
                }
            }
            String answer = code(userid + "\n" + alias + "\n" + score) + ":" + count + ";" + rank;
            reply(ex, 200, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "internal error\n");
        } finally {
            ex.close();
        }
    }

    /** Reads the whole request body, or returns null when it is larger than MAX_BODY. */
    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > MAX_BODY) {
                return null;
            }
        }
        return out.toByteArray();
    }

    /** Five characters taken from the SHA-256 of the text (letters and digits the font can show). */
    private static String code(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(5);
            for (int i = 0; i < 5; i++) {
                sb.append(CODE_CHARS.charAt((hash[i] & 0xFF) % CODE_CHARS.length()));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends an ASCII body with its exact length, so the reply always carries a Content-Length. */
    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=us-ascii");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        System.out.println("  -> " + status + " " + text.trim());
    }
}
