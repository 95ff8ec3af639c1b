/*
 * Stand-in for Trello's REST API (https://api.trello.com/1), which these machines cannot reach: a small
 * working server on 127.0.0.1 for trying the client. All state lives in memory and every answer is computed
 * from the requests made so far. It starts with one member, the owner of the token given at start ("me").
 *
 *   java -cp target/trello-cli.jar standin.TrelloServer PORT TOKEN
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("unchecked")
public class TrelloServer {

    /** An answer other than 200: its status and a short message. */
    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final String token;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private long sequence;
    private final Map<String, JSONObject> members = new LinkedHashMap<>();
    private final Map<String, JSONObject> boards = new LinkedHashMap<>();
    private final Map<String, JSONObject> teams = new LinkedHashMap<>();
    /** For each board or team id, its members' ids and types in the order they joined. */
    private final Map<String, Map<String, String>> memberships = new HashMap<>();
    private final JSONObject owner;

    public TrelloServer(int port, String token) throws IOException {
        this.token = token;
        // The server listens over plain HTTP on the loopback address only, whereas Trello serves
        // its REST API over HTTPS.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + getPort();
        owner = newMember("owner@example.com", "Stand-in Owner", "normal");
        owner.put("confirmed", true);
        owner.put("status", "active");
        server.createContext("/1/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 || args[1].isBlank()) {
            System.err.println("Usage: java -cp target/trello-cli.jar standin.TrelloServer PORT TOKEN");
            System.exit(2);
        }
        TrelloServer server = new TrelloServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Trello stand-in listening on " + server.baseUrl + " (client: -Dtrello.server=" + server.baseUrl + ")");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> parameters = getParameters(exchange);
            // Any non-blank key is accepted here, and only the token is compared with the one
            // given at start. Trello also checks the key itself and answers 401 for a key it does
            // not know.
            if (parameters.getOrDefault("key", "").isBlank() || !token.equals(parameters.get("token"))) {
                throw new Failure(401, "invalid key or token");
            }
            String path = exchange.getRequestURI().getPath().substring("/1/".length());
            body = route(exchange.getRequestMethod(), path.split("/"), parameters).toString();
        } catch (Failure failure) {
            status = failure.status;
            body = failure.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The query's parameters, and those of a JSON body.
     */
    private Map<String, String> getParameters(HttpExchange exchange) throws IOException, Failure {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                parameters.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.isBlank()) {
            try {
                Object json = new JSONParser().parse(body);
                if (!(json instanceof JSONObject)) {
                    throw new Failure(400, "invalid body");
                }
                for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) json).entrySet()) {
                    if (entry.getValue() != null) {
                        parameters.put(entry.getKey().toString(), entry.getValue().toString());
                    }
                }
            } catch (ParseException exception) {
                throw new Failure(400, "invalid body");
            }
        }
        return parameters;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private Object route(String method, String[] path, Map<String, String> parameters) throws Failure {
        // Only the member, board and organization routes listed below exist. Every other Trello
        // resource, such as cards, lists, labels or checklists, answers 404 here.
        String route = method + " " + path[0] + (path.length > 2 ? "/" + path[2] : "") + (path.length > 3 ? "/" : "");
        String id = path.length > 1 ? path[1] : "";
        // Query parameters that Trello uses to shape its answers, such as fields and filter, are
        // ignored. Each route returns whole objects, and only the email is removed for members
        // other than the owner.
        switch (route) {
            case "GET members":
                return shown(getMember(id));
            case "GET members/boards":
                return list(boards, getMember(id));
            case "GET members/organizations":
                return list(teams, getMember(id));
            case "POST boards":
                return addBoard(path, parameters);
            case "GET boards":
                return getBoard(id);
            case "DELETE boards":
                return remove(boards, getBoard(id));
            case "POST organizations":
                return addTeam(path, parameters);
            case "GET organizations":
                return getTeam(id);
            case "DELETE organizations":
                return remove(teams, getTeam(id));
            case "GET boards/members":
                return getMembers(getBoard(id));
            case "GET organizations/members":
                return getMembers(getTeam(id));
            case "PUT boards/members":
            case "PUT boards/members/":
                return putMember(getBoard(id), path, parameters, List.of("admin", "normal", "observer"));
            case "PUT organizations/members":
            case "PUT organizations/members/":
                return putMember(getTeam(id), path, parameters, List.of("admin", "normal"));
            case "DELETE boards/members/":
                return removeMember(getBoard(id), path);
            case "DELETE organizations/members/":
                return removeMember(getTeam(id), path);
            default:
                throw new Failure(404, "not found: " + method + " /1/" + String.join("/", path));
        }
    }

    //// members ////

    private JSONObject newMember(String email, String fullName, String memberType) {
        JSONObject member = new JSONObject();
        String username = uniqueName(email.substring(0, email.indexOf('@')), "member", members);
        member.put("id", newId());
        member.put("fullName", fullName);
        member.put("username", username);
        member.put("email", email);
        member.put("initials", initials(fullName));
        member.put("memberType", memberType);
        member.put("confirmed", false);
        member.put("status", "disconnected");
        member.put("url", baseUrl + "/" + username);
        member.put("bio", "");
        members.put((String) member.get("id"), member);
        return member;
    }

    /**
     * The member as the token's owner sees it: as in Trello, a member's email is shown only to that member.
     */
    private JSONObject shown(JSONObject member) {
        JSONObject shown = new JSONObject(member);
        if (member != owner) {
            shown.remove("email");
        }
        return shown;
    }

    private static String initials(String fullName) {
        StringBuilder initials = new StringBuilder();
        for (String word : fullName.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return initials.toString();
    }

    /**
     * The member named by value: me, an id, a username or an email.
     */
    private JSONObject getMember(String value) throws Failure {
        JSONObject member = findMember(value);
        if (member == null) {
            throw new Failure(404, "member not found");
        }
        return member;
    }

    private JSONObject findMember(String value) {
        if (value.equals("me")) {
            return owner;
        }
        for (JSONObject member : members.values()) {
            if (value.equals(member.get("id")) || value.equalsIgnoreCase((String) member.get("username"))
                    || value.equalsIgnoreCase((String) member.get("email"))) {
                return member;
            }
        }
        return null;
    }

    /**
     * The boards or teams that the member belongs to.
     */
    private JSONArray list(Map<String, JSONObject> objects, JSONObject member) {
        JSONArray array = new JSONArray();
        for (JSONObject object : objects.values()) {
            if (memberships.get(object.get("id")).containsKey(member.get("id"))) {
                array.add(object);
            }
        }
        return array;
    }

    /**
     * The members of a board or team, in the order they joined.
     */
    private JSONArray getMembers(JSONObject container) {
        JSONArray array = new JSONArray();
        for (String id : memberships.get(container.get("id")).keySet()) {
            array.add(shown(members.get(id)));
        }
        return array;
    }

    /**
     * Add the member named by path[3], or by the email parameter (made when new), or change its type.
     */
    private JSONObject putMember(JSONObject container, String[] path, Map<String, String> parameters, List<String> types)
            throws Failure {
        String type = parameters.getOrDefault("type", "normal");
        if (!types.contains(type)) {
            throw new Failure(400, "invalid value for type");
        }
        JSONObject member;
        if (path.length > 3) {
            member = getMember(path[3]);
        } else {
            String email = required(parameters, "email");
            if (!email.matches("[^@\\s]+@[^@\\s]+")) {
                throw new Failure(400, "invalid value for email");
            }
            member = findMember(email);
            if (member == null) {
                member = newMember(email, parameters.getOrDefault("fullName", email), "ghost");
            }
        }
        setMembership(container, (String) member.get("id"), type);
        JSONObject answer = new JSONObject();
        answer.put("id", container.get("id"));
        answer.put("members", getMembers(container));
        return answer;
    }

    private JSONObject removeMember(JSONObject container, String[] path) throws Failure {
        JSONObject member = findMember(path[3]);
        if (member == null || !memberships.get(container.get("id")).containsKey(member.get("id"))) {
            throw new Failure(404, "member not found");
        }
        setMembership(container, (String) member.get("id"), null);
        return new JSONObject();
    }

    /**
     * Give the member a type in the board or team, or remove it (null type), keeping at least one admin.
     */
    private void setMembership(JSONObject container, String memberId, String type) throws Failure {
        Map<String, String> membership = new LinkedHashMap<>(memberships.get(container.get("id")));
        if (type == null) {
            membership.remove(memberId);
        } else {
            membership.put(memberId, type);
        }
        if (!membership.containsValue("admin")) {
            throw new Failure(403, "Not enough admins: a board or team keeps at least one.");
        }
        memberships.put((String) container.get("id"), membership);
    }

    //// boards ////

    private JSONObject addBoard(String[] path, Map<String, String> parameters) throws Failure {
        if (path.length > 1) {
            throw new Failure(404, "not found");
        }
        String name = required(parameters, "name");
        JSONObject source = parameters.containsKey("idBoardSource") ? referenced(boards, parameters, "idBoardSource") : null;
        JSONObject team = parameters.containsKey("idOrganization") ? referenced(teams, parameters, "idOrganization") : null;
        JSONObject prefs = new JSONObject();
        if (source != null) {
            prefs.putAll((JSONObject) source.get("prefs"));
        } else {
            prefs.put("permissionLevel", "private");
            prefs.put("voting", "disabled");
            prefs.put("comments", "members");
            prefs.put("invitations", "members");
            prefs.put("selfJoin", true);
            prefs.put("background", "blue");
        }
        String level = parameters.getOrDefault("prefs_permissionLevel", (String) prefs.get("permissionLevel"));
        if (!List.of("private", "org", "public").contains(level) || level.equals("org") && team == null) {
            throw new Failure(400, "invalid value for prefs_permissionLevel");
        }
        prefs.put("permissionLevel", level);
        JSONObject board = new JSONObject();
        String id = newId();
        board.put("id", id);
        board.put("name", name);
        board.put("desc", parameters.getOrDefault("desc", source == null ? "" : (String) source.get("desc")));
        // The board's short link is eight hex digits cut from its id, while Trello gives each
        // board its own eight-character short link that is not taken from the id.
        board.put("url", baseUrl + "/b/" + id.substring(8, 16) + "/" + name.toLowerCase().replaceAll("[^a-z0-9]+", "-"));
        board.put("shortUrl", baseUrl + "/b/" + id.substring(8, 16));
        board.put("idOrganization", team == null ? null : team.get("id"));
        board.put("closed", false);
        board.put("pinned", false);
        board.put("prefs", prefs);
        return add(boards, board);
    }

    private JSONObject getBoard(String id) throws Failure {
        JSONObject board = boards.get(id);
        if (board == null) {
            throw new Failure(404, "board not found");
        }
        return board;
    }

    //// teams ////

    private JSONObject addTeam(String[] path, Map<String, String> parameters) throws Failure {
        if (path.length > 1) {
            throw new Failure(404, "not found");
        }
        String displayName = parameters.getOrDefault("displayName", "");
        if (displayName.isBlank()) {
            displayName = required(parameters, "name");
        }
        JSONObject team = new JSONObject();
        String name = uniqueName(parameters.getOrDefault("name", displayName), "team", teams);
        JSONObject prefs = new JSONObject();
        prefs.put("permissionLevel", "private");
        team.put("id", newId());
        team.put("name", name);
        team.put("displayName", displayName);
        team.put("desc", parameters.getOrDefault("desc", ""));
        team.put("website", parameters.get("website"));
        team.put("url", baseUrl + "/" + name);
        team.put("prefs", prefs);
        return add(teams, team);
    }

    /**
     * The team named by value: an id or a short name.
     */
    private JSONObject getTeam(String value) throws Failure {
        for (JSONObject team : teams.values()) {
            if (value.equals(team.get("id")) || value.equals(team.get("name"))) {
                return team;
            }
        }
        throw new Failure(404, "team not found");
    }

    //// shared ////

    /**
     * Add a board or team, with the owner as its admin.
     */
    private JSONObject add(Map<String, JSONObject> objects, JSONObject object) {
        objects.put((String) object.get("id"), object);
        memberships.put((String) object.get("id"), new LinkedHashMap<>(Map.of((String) owner.get("id"), "admin")));
        return object;
    }

    private JSONObject remove(Map<String, JSONObject> objects, JSONObject object) {
        objects.remove(object.get("id"));
        memberships.remove(object.get("id"));
        return new JSONObject();
    }

    private static String required(Map<String, String> parameters, String name) throws Failure {
        String value = parameters.getOrDefault(name, "");
        if (value.isBlank()) {
            throw new Failure(400, "invalid value for " + name);
        }
        return value;
    }

    private static JSONObject referenced(Map<String, JSONObject> objects, Map<String, String> parameters, String name) throws Failure {
        JSONObject object = objects.get(parameters.get(name));
        if (object == null) {
            throw new Failure(400, "invalid value for " + name);
        }
        return object;
    }

    /**
     * A name of lower case letters, digits and underscores that no other object in objects has as "name" or
     * "username", with a number added when taken.
     */
    private static String uniqueName(String wanted, String fallback, Map<String, JSONObject> objects) {
        String base = wanted.toLowerCase().replaceAll("[^a-z0-9_]", "");
        base = base.isEmpty() ? fallback : base;
        List<Object> taken = new ArrayList<>();
        for (JSONObject object : objects.values()) {
            taken.add(object.containsKey("username") ? object.get("username") : object.get("name"));
        }
        String name = base;
        for (int i = 1; taken.contains(name); i++) {
            name = base + i;
        }
        return name;
    }

    private String newId() {
        // Ids have the 24 hex digits of Trello's ids, laid out as 8 digits of seconds, 6 random
        // digits and a 10-digit counter. A MongoDB-style id, as Trello uses, has 8 digits of
        // seconds, 10 random digits and a 6-digit counter.
        return String.format("%08x%06x%010x", System.currentTimeMillis() / 1000, random.nextInt(1 << 24), ++sequence);
    }
}
