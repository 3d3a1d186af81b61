/*
 * Stand-in for the issue endpoints of the GitHub and GitLab REST APIs, which cannot be reached from
 * here. It keeps issues in memory and answers only the calls the library makes; it is not the real
 * service. Start: IssueServer <port>, listening on localhost.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class IssueServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern GITHUB = Pattern.compile("^/repos/([^/]+/[^/]+)/issues(?:/(\\d+))?/?$");
    /**
     * The real API serves GET on a single issue, while this stub answers only PUT there and gives
     * 405 for GET.
     */
    private static final Pattern GITLAB = Pattern.compile("^/api/v4/projects/([^/]+)/issues(?:/(\\d+))?/?$");

    static class Issue {
        int number;
        String title;
        String body;
        boolean open = true;
        Set<String> labels = new LinkedHashSet<>();
        Set<Integer> assignees = new LinkedHashSet<>();
    }

    /** Issues by "github:owner/repo" or "gitlab:projectId". */
    private final Map<String, List<Issue>> issues = new HashMap<>();
    private final Map<String, Integer> githubUserIds = new HashMap<>();
    private final Map<Integer, String> githubLogins = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8000");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        IssueServer state = new IssueServer();
        server.createContext("/", state::handle);
        server.start();
        System.out.println("IssueServer listening on http://localhost:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        JsonNode reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            Matcher gh = GITHUB.matcher(path);
            Matcher gl = GITLAB.matcher(path);
            if (gh.matches()) {
                boolean write = method.equals("POST") || method.equals("PATCH");
                if (write && ex.getRequestHeaders().getFirst("Authorization") == null) {
                    status = 401; reply = error("Requires authentication");
                } else {
                    Object[] r = github(method, issues("github:" + gh.group(1)), gh.group(2), query, readBody(ex));
                    status = (Integer) r[0]; reply = (JsonNode) r[1];
                }
            } else if (gl.matches()) {
                boolean write = method.equals("POST") || method.equals("PUT");
                // Any PRIVATE-TOKEN value is accepted here. The real APIs reject an invalid token
                // with 401.
                if (write && ex.getRequestHeaders().getFirst("PRIVATE-TOKEN") == null) {
                    status = 401; reply = error("401 Unauthorized");
                } else {
                    Object[] r = gitlab(method, issues("gitlab:" + gl.group(1)), gl.group(2), query, readBody(ex));
                    status = (Integer) r[0]; reply = (JsonNode) r[1];
                }
            } else {
                status = 404; reply = error("Not Found");
            }
        } catch (IOException | RuntimeException e) {
            status = 400; reply = error("Bad request: " + e.getMessage());
        }
        byte[] bytes = MAPPER.writeValueAsBytes(reply);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    private Object[] github(String method, List<Issue> list, String number, Map<String, String> q, JsonNode body) {
        if (number == null && method.equals("POST")) {
            if (!body.hasNonNull("title")) return new Object[]{400, error("title is missing")};
            Issue issue = new Issue();
            issue.number = list.size() + 1;
            list.add(issue);
            githubUpdate(issue, body);
            return new Object[]{201, githubJson(issue)};
        }
        if (number == null && method.equals("GET")) {
            String state = q.getOrDefault("state", "open");
            List<String> labels = commaList(q.get("labels"));
            // The real API also takes "none" and "*" as assignee filters, while this stub looks
            // every value up as a login.
            String assignee = q.get("assignee");
            List<Issue> found = list.stream()
                    .filter(i -> state.equals("all") || i.open == state.equals("open"))
                    .filter(i -> i.labels.containsAll(labels))
                    .filter(i -> assignee == null || i.assignees.contains(githubUserIds.get(assignee)))
                    .collect(Collectors.toList());
            ArrayNode out = MAPPER.createArrayNode();
            page(found, q, 30).forEach(i -> out.add(githubJson(i)));
            return new Object[]{200, out};
        }
        Issue issue = find(list, number);
        if (issue == null) return new Object[]{404, error("Not Found")};
        if (method.equals("GET")) return new Object[]{200, githubJson(issue)};
        if (method.equals("PATCH")) {
            githubUpdate(issue, body);
            return new Object[]{200, githubJson(issue)};
        }
        return new Object[]{405, error("Method not allowed")};
    }

    private void githubUpdate(Issue issue, JsonNode body) {
        if (body.has("title")) issue.title = body.get("title").asText();
        if (body.has("body")) issue.body = body.get("body").isNull() ? null : body.get("body").asText();
        if (body.has("state")) issue.open = !body.get("state").asText().equals("closed");
        if (body.has("labels")) {
            issue.labels.clear();
            body.get("labels").forEach(l -> issue.labels.add(l.asText()));
        }
        if (body.has("assignees")) {
            issue.assignees.clear();
            body.get("assignees").forEach(a -> issue.assignees.add(githubUserId(a.asText())));
        }
    }

    private int githubUserId(String login) {
        Integer id = githubUserIds.get(login);
        if (id == null) {
            id = githubUserIds.size() + 1;
            githubUserIds.put(login, id);
            githubLogins.put(id, login);
        }
        return id;
    }

    private ObjectNode githubJson(Issue issue) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("number", issue.number).put("title", issue.title).put("body", issue.body)
                .put("state", issue.open ? "open" : "closed");
        ArrayNode labels = n.putArray("labels");
        issue.labels.forEach(l -> labels.addObject().put("name", l));
        ArrayNode assignees = n.putArray("assignees");
        issue.assignees.forEach(id -> assignees.addObject().put("id", id).put("login", githubLogins.get(id)));
        return n;
    }

    private Object[] gitlab(String method, List<Issue> list, String iid, Map<String, String> q, JsonNode body) {
        if (iid == null && method.equals("POST")) {
            if (!body.hasNonNull("title")) return new Object[]{400, error("title is missing")};
            Issue issue = new Issue();
            issue.number = list.size() + 1;
            list.add(issue);
            gitlabUpdate(issue, body);
            return new Object[]{201, gitlabJson(issue)};
        }
        if (iid == null && method.equals("GET")) {
            List<String> iids = commaList(q.get("iids"));
            List<String> labels = commaList(q.get("labels"));
            String state = q.get("state");
            String search = q.get("search");
            String assigneeId = q.get("assignee_id");
            String assigneeName = q.get("assignee_username");
            List<Issue> found = list.stream()
                    .filter(i -> iids.isEmpty() || iids.contains(String.valueOf(i.number)))
                    .filter(i -> i.labels.containsAll(labels))
                    .filter(i -> state == null || state.equals("all") || i.open == state.equals("opened"))
                    .filter(i -> search == null || contains(i.title, search) || contains(i.body, search))
                    .filter(i -> assigneeId == null || i.assignees.contains(Integer.valueOf(assigneeId)))
                    .filter(i -> assigneeName == null || commaList(assigneeName).stream()
                            .allMatch(u -> i.assignees.stream().anyMatch(id -> ("user" + id).equals(u))))
                    .collect(Collectors.toList());
            ArrayNode out = MAPPER.createArrayNode();
            page(found, q, 20).forEach(i -> out.add(gitlabJson(i)));
            return new Object[]{200, out};
        }
        Issue issue = find(list, iid);
        if (issue == null) return new Object[]{404, error("404 Not found")};
        if (method.equals("PUT")) {
            gitlabUpdate(issue, body);
            return new Object[]{200, gitlabJson(issue)};
        }
        return new Object[]{405, error("Method not allowed")};
    }

    private void gitlabUpdate(Issue issue, JsonNode body) {
        if (body.has("title")) issue.title = body.get("title").asText();
        if (body.has("description")) issue.body = body.get("description").isNull() ? null : body.get("description").asText();
        if (body.has("state_event")) issue.open = body.get("state_event").asText().equals("reopen");
        if (body.has("labels")) {
            issue.labels.clear();
            issue.labels.addAll(commaList(body.get("labels").asText()));
        }
        if (body.has("assignee_ids")) {
            issue.assignees.clear();
            body.get("assignee_ids").forEach(a -> issue.assignees.add(a.asInt()));
        }
    }

    private ObjectNode gitlabJson(Issue issue) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("iid", issue.number).put("title", issue.title).put("description", issue.body)
                .put("state", issue.open ? "opened" : "closed");
        ArrayNode labels = n.putArray("labels");
        issue.labels.forEach(labels::add);
        ArrayNode assignees = n.putArray("assignees");
        // The stub invents names as "User " plus the id and usernames as "user" plus the id,
        // unlike the real service, which returns the actual accounts.
        issue.assignees.forEach(id -> assignees.addObject().put("id", id).put("name", "User " + id).put("username", "user" + id));
        return n;
    }

    private List<Issue> issues(String key) {
        return issues.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static Issue find(List<Issue> list, String number) {
        int n = Integer.parseInt(number);
        return n >= 1 && n <= list.size() ? list.get(n - 1) : null;
    }

    private static List<Issue> page(List<Issue> found, Map<String, String> q, int defaultSize) {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        // There is no upper limit on per_page here, unlike both real APIs, which cap it at 100.
        int size = Math.max(1, Integer.parseInt(q.getOrDefault("per_page", String.valueOf(defaultSize))));
        int from = Math.min(found.size(), (page - 1) * size);
        return found.subList(from, Math.min(found.size(), from + size));
    }

    private static boolean contains(String text, String part) {
        return text != null && text.contains(part);
    }

    private static List<String> commaList(String value) {
        if (value == null || value.isEmpty()) return new ArrayList<>();
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static JsonNode readBody(HttpExchange ex) throws IOException {
        JsonNode body = MAPPER.readTree(ex.getRequestBody());
        return body == null || body.isMissingNode() ? MAPPER.createObjectNode() : body;
    }

    private static ObjectNode error(String message) {
        return MAPPER.createObjectNode().put("message", message);
    }
}
