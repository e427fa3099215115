// Stand-in for the quote gateway that QuoteRepository asks (pref gateway_url): the real one can't
// be had here. Serves GET /quotes?syms=A%2CB from a prices file that the user writes, read again
// on every request, one symbol a line:  SYMBOL,NAME,LAST_PRICE,PREVIOUS_CLOSE  (# starts a comment).
// Symbols the file lacks are left out of the answer. Binds to loopback only.
// Run: java stubs/QuoteGateway.java <port, 0 for any free one> <prices file>
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QuoteGateway {
    public static void main(String[] args) throws IOException {
        Path prices = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/quotes", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String syms = "";
            for (String part : query == null ? new String[0] : query.split("&")) {
                if (part.startsWith("syms=")) syms = URLDecoder.decode(part.substring(5), StandardCharsets.UTF_8);
            }
            Map<String, String[]> table = read(prices);
            StringBuilder json = new StringBuilder("{\"quotes\":{");
            for (String sym : syms.split(",")) {
                String[] row = table.get(sym.trim());
                if (row == null) continue;
                double last = Double.parseDouble(row[2].trim());
                double prev = Double.parseDouble(row[3].trim());
                double change = last - prev;
                double percent = prev > 0 ? change / prev * 100 : 0;
                if (json.charAt(json.length() - 1) != '{') json.append(',');
                json.append(String.format(Locale.US, "%s:{\"name\":%s,\"price\":%s,\"change\":%.4f,\"percent\":%.4f}",
                        quote(row[0].trim()), quote(row[1].trim()), String.valueOf(last), change, percent));
            }
            byte[] body = json.append("}}").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("QuoteGateway on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static Map<String, String[]> read(Path prices) throws IOException {
        Map<String, String[]> table = new HashMap<>();
        for (String line : Files.readAllLines(prices, StandardCharsets.UTF_8)) {
            String[] row = line.split(",");
            if (line.isBlank() || line.trim().startsWith("#") || row.length < 4) continue;
            table.put(row[0].trim(), row);
        }
        return table;
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
