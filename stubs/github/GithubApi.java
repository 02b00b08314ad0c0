// Stand-in for GitHub's API. Usage: java GithubApi.java DIR PORT
// On 127.0.0.1:PORT, GET /repos/OWNER/REPO/pulls/N answers {"number":N,"state":"STATE"} from DIR/pulls,
// anything else 404; prints each request's path and User-Agent.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves pull request lookups from a local table; unlike GitHub's API, it answers with only the
 * number and state fields and accepts requests that lack a User-Agent header, which GitHub
 * refuses.
 */
public class GithubApi {

    private static final Pattern PULL = Pattern.compile("/repos/([^/]+/[^/]+)/pulls/(\\d+)");

    public static void main(String[] args) throws IOException {
        Map<String, String> states = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[0], "pulls"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && !line.startsWith("#")) states.put(fields[0] + " " + fields[1], fields[2]);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(path + " User-Agent: " + exchange.getRequestHeaders().getFirst("User-Agent"));
            Matcher matcher = PULL.matcher(path);
            int number = matcher.matches() ? Integer.parseInt(matcher.group(2)) : 0;
            String state = number > 0 && exchange.getRequestMethod().equals("GET")
                    ? states.get(matcher.group(1) + " " + number) : null;
            if (state == null) {
                answer(exchange, 404, "{\"message\":\"Not Found\"}");
            } else {
                answer(exchange, 200, "{\"number\":" + number + ",\"state\":\"" + state + "\"}");
            }
        });
        server.start();
        System.out.println("GitHub API stand-in on http://127.0.0.1:" + args[1]);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
