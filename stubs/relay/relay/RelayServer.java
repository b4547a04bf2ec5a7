// Replacement for the relay server that the mod talks to: its HTTP API and CONNECT tunnels over TLS, all state in memory.
package relay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Serves TLS with the key of javax.net.ssl.keyStore. Every state change runs under the server's
 * lock; only a tunnel's wait for its other side runs outside it.
 */
public final class RelayServer implements AutoCloseable {
  record Session(String name, String uuid, String fingerprint, long expires) {}

  static final class Room {
    final String id, title, visibility;
    final int capacity;
    final boolean approval;
    final Session owner;
    String code;
    boolean locked;
    long beat = System.currentTimeMillis();

    Room(JsonObject body, Session owner) {
      id = random(12);
      code = code();
      title = body.get("title").getAsString();
      visibility = body.get("visibility").getAsString();
      capacity = body.get("capacity").getAsInt();
      approval = body.get("approval").getAsBoolean();
      this.owner = owner;
    }
  }

  static final class Tunnel {
    final String id = random(12), hostTicket = random(32), guestTicket = random(32);
    final Room room;
    final Session guest;
    volatile boolean approved, up, closed;
    Socket host, guestSide;

    Tunnel(Room room, Session guest) { this.room = room; this.guest = guest; approved = !room.approval; }
  }

  /** An answer with an error status and a Korean message for the user. */
  static final class Refusal extends RuntimeException {
    final int status;
    Refusal(int status, String message) { super(message); this.status = status; }
  }

  private static final Gson GSON = new Gson();
  private static final SecureRandom RANDOM = new SecureRandom();
  private final Map<String, String[]> challenges = new HashMap<>();
  private final Map<String, Session> sessions = new HashMap<>();
  private final Map<String, Room> rooms = new LinkedHashMap<>();
  private final Map<String, Tunnel> tunnels = new LinkedHashMap<>();
  private final Map<String, Set<String>> blocks = new HashMap<>();
  private final Map<String, List<JsonObject>> appeals = new HashMap<>();
  private final List<JsonObject> reports = new ArrayList<>();
  private volatile ServerSocket listener;

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
    new RelayServer().start(port);
    System.out.println("중계 서버가 포트 " + port + "에서 열렸습니다.");
    Thread.currentThread().join();
  }

  /** Starts listening; a closed server may be started again and keeps its state. */
  public void start(int port) throws IOException {
    var server = (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(port);
    server.setEnabledProtocols(new String[]{"TLSv1.3"});
    listener = server;
    Thread.startVirtualThread(() -> {
      try { while (true) { var socket = server.accept(); Thread.startVirtualThread(() -> handle(socket)); } }
      catch (IOException closed) {}
    });
  }

  @Override public void close() throws IOException { listener.close(); }

  static String random(int bytes) {
    var data = new byte[bytes];
    RANDOM.nextBytes(data);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }

  static String code() {
    var code = new StringBuilder();
    for (int i = 0; i < 16; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
    return code.toString();
  }

  static JsonObject object(Object... pairs) {
    var json = new JsonObject();
    for (int i = 0; i < pairs.length; i += 2) json.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
    return json;
  }

  private void handle(Socket socket) {
    try {
      socket.setSoTimeout(30_000);
      var in = socket.getInputStream();
      var lines = readHead(in).split("\r\n");
      var request = lines[0].split(" ");
      var headers = new HashMap<String, String>();
      for (int i = 1; i < lines.length; i++)
        if (lines[i].contains(":")) headers.put(lines[i].substring(0, lines[i].indexOf(':')).trim().toLowerCase(), lines[i].substring(lines[i].indexOf(':') + 1).trim());
      Session session;
      synchronized (this) {
        session = sessions.get(headers.getOrDefault("authorization", "").replaceFirst("^Bearer ", ""));
        if (session != null && session.expires() < System.currentTimeMillis()) session = null;
      }
      if (request[0].equals("CONNECT")) { tunnel(socket, session, request[1], headers.getOrDefault("x-moa-ticket", "")); return; }
      var text = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
      var body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
      int status = 200;
      JsonObject result;
      try {
        synchronized (this) { result = route(request[0], request[1], session, body); }
      } catch (Refusal refusal) {
        status = refusal.status;
        result = object("error", refusal.getMessage());
      } catch (RuntimeException malformed) {
        status = 400;
        result = object("error", "요청 형식이 잘못됐습니다.");
      }
      System.out.println(request[0] + " " + request[1] + " → " + status);
      respond(socket, status + (status == 200 ? " OK" : " Error"), GSON.toJson(result));
      socket.close();
    } catch (Exception e) {
      try { socket.close(); } catch (IOException ignored) {}
    }
  }

  private static String readHead(InputStream in) throws IOException {
    var head = new ByteArrayOutputStream();
    while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
      int b = in.read();
      if (b < 0 || head.size() > 16384) throw new IOException("incomplete request");
      head.write(b);
    }
    return head.toString(StandardCharsets.ISO_8859_1);
  }

  private static void respond(Socket socket, String status, String body) throws IOException {
    var bytes = body.getBytes(StandardCharsets.UTF_8);
    var out = socket.getOutputStream();
    out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    out.write(bytes);
    out.flush();
  }

  private JsonObject route(String method, String target, Session session, JsonObject body) {
    var path = target.split("\\?", 2)[0];
    var query = new HashMap<String, String>();
    if (target.contains("?")) for (var pair : target.substring(target.indexOf('?') + 1).split("&"))
      query.put(pair.split("=", 2)[0], URLDecoder.decode(pair.contains("=") ? pair.split("=", 2)[1] : "", StandardCharsets.UTF_8));
    var call = method + " " + path;
    if (call.equals("POST /v1/auth/challenge")) {
      var name = body.get("name").getAsString();
      var uuid = body.get("uuid").getAsString();
      var fingerprint = body.get("fingerprint").getAsString();
      if (!name.matches("\\w{1,16}") || !uuid.matches("[0-9a-f]{32}") || !fingerprint.matches("[0-9a-f]{64}"))
        throw new Refusal(400, "계정 정보가 잘못됐습니다.");
      var challenge = random(32);
      challenges.put(challenge, new String[]{name, uuid, fingerprint});
      return object("serverId", HexFormat.of().formatHex(RANDOM.generateSeed(10)), "challenge", challenge);
    }
    if (call.equals("POST /v1/auth/finish")) {
      var account = challenges.remove(body.get("challenge").getAsString());
      if (account == null) throw new Refusal(401, "인증이 만료됐습니다. 다시 시도해 주세요.");
      var token = random(32);
      var expires = System.currentTimeMillis() + 3_600_000L;
      sessions.put(token, new Session(account[0], account[1], account[2], expires));
      return object("token", token, "expires", expires);
    }
    if (session == null) throw new Refusal(401, "로그인이 만료됐습니다. 다시 시도해 주세요.");
    var blocked = blocks.computeIfAbsent(session.uuid(), k -> new LinkedHashSet<>());
    var parts = path.split("/");
    if (call.equals("GET /v1/rooms")) {
      var q = query.getOrDefault("q", "").toLowerCase();
      var found = rooms.values().stream().filter(r -> r.visibility.equals("public") && !r.locked && !blocked.contains(r.owner.uuid())
          && System.currentTimeMillis() - r.beat < 60_000 && r.title.toLowerCase().contains(q)).toList();
      var page = new JsonArray();
      found.stream().skip(Integer.parseInt(query.getOrDefault("offset", "0"))).limit(10).forEach(r -> page.add(object("id", r.id,
          "title", r.title, "players", players(r), "capacity", r.capacity, "owner", r.owner.name(), "ownerId", r.owner.uuid())));
      var result = object("total", found.size());
      result.add("rooms", page);
      return result;
    }
    if (call.equals("POST /v1/rooms")) {
      var room = new Room(body, session);
      if (room.title.isBlank() || room.capacity < 2 || room.capacity > 100) throw new Refusal(400, "월드 이름과 인원 설정을 확인해 주세요.");
      rooms.put(room.id, room);
      return room(room);
    }
    if (parts.length >= 4 && parts[2].equals("rooms")) return owned(method, parts, session, body, blocked);
    if (call.equals("POST /v1/join")) {
      var room = body.has("code") ? rooms.values().stream().filter(r -> r.code.equals(body.get("code").getAsString())).findFirst().orElse(null)
          : rooms.get(body.get("room").getAsString());
      if (room == null || !body.has("code") && !room.visibility.equals("public"))
        throw new Refusal(404, body.has("code") ? "초대 코드가 맞지 않습니다. 방장에게 새 코드를 받아 주세요." : "월드를 찾지 못했습니다. 목록을 새로고침해 주세요.");
      if (room.locked) throw new Refusal(403, "방장이 월드를 잠갔습니다. 잠시 후 다시 시도해 주세요.");
      if (blocks.getOrDefault(room.owner.uuid(), Set.of()).contains(session.uuid())) throw new Refusal(403, "이 월드에는 참가할 수 없습니다.");
      if (1 + tunnelsOf(room).size() >= room.capacity) throw new Refusal(403, "월드 인원이 가득 찼습니다.");
      var tunnel = new Tunnel(room, session);
      tunnels.put(tunnel.id, tunnel);
      return object("id", tunnel.id, "ticket", tunnel.guestTicket, "fingerprint", room.owner.fingerprint(), "owner", room.owner.name());
    }
    if (call.equals("GET /v1/blocks")) {
      var list = new JsonArray();
      blocked.forEach(list::add);
      var result = new JsonObject();
      result.add("blocks", list);
      return result;
    }
    if (call.equals("POST /v1/blocks")) {
      var uuid = body.get("uuid").getAsString();
      if (body.has("remove") && body.get("remove").getAsBoolean()) blocked.remove(uuid); else blocked.add(uuid);
      return new JsonObject();
    }
    if (call.equals("POST /v1/reports")) {
      if (body.get("reason").getAsString().strip().length() < 5) throw new Refusal(400, "신고 사유를 5자 이상 적어 주세요.");
      reports.add(object("from", session.uuid(), "uuid", body.get("uuid").getAsString(), "room", body.get("room").getAsString(), "reason", body.get("reason").getAsString()));
      return new JsonObject();
    }
    if (call.equals("POST /v1/appeals")) {
      var reason = body.get("reason").getAsString().strip();
      if (reason.length() < 10 || reason.length() > 1000) throw new Refusal(400, "이의신청 사유는 10–1000자로 적어 주세요.");
      appeals.computeIfAbsent(session.uuid(), k -> new ArrayList<>()).addFirst(object("status", "open", "resolution", "", "reason", reason));
      return new JsonObject();
    }
    if (call.equals("GET /v1/account/status")) {
      var list = new JsonArray();
      appeals.getOrDefault(session.uuid(), List.of()).forEach(list::add);
      var result = new JsonObject();
      result.add("restriction", JsonNull.INSTANCE);
      result.add("warnings", new JsonArray());
      result.add("appeals", list);
      return result;
    }
    throw new Refusal(404, "알 수 없는 요청입니다.");
  }

  /** The calls on /v1/rooms/{id}, which only the room's owner may make. */
  private JsonObject owned(String method, String[] parts, Session session, JsonObject body, Set<String> blocked) {
    var room = rooms.get(parts[3]);
    if (room == null || !room.owner.uuid().equals(session.uuid())) throw new Refusal(404, "월드를 찾지 못했습니다.");
    var action = method + " " + (parts.length > 4 ? parts[4] : "");
    switch (action) {
      case "DELETE " -> {
        rooms.remove(room.id);
        tunnelsOf(room).forEach(this::drop);
        return new JsonObject();
      }
      case "POST heartbeat" -> room.beat = System.currentTimeMillis();
      case "POST lock" -> {
        room.locked = body.get("locked").getAsBoolean();
        if (room.locked) tunnelsOf(room).forEach(this::drop);
      }
      case "POST rotate" -> {
        room.code = code();
        return object("code", room.code);
      }
      case "GET pending" -> {
        var members = new JsonArray();
        var pending = new JsonArray();
        for (var t : tunnelsOf(room)) {
          var item = object("id", t.id, "uuid", t.guest.uuid(), "name", t.guest.name(), "approved", t.approved);
          if (t.up) members.add(item);
          else {
            item.addProperty("ticket", t.hostTicket);
            item.addProperty("fingerprint", t.guest.fingerprint());
            pending.add(item);
          }
        }
        var result = new JsonObject();
        result.add("members", members);
        result.add("pending", pending);
        return result;
      }
      case "POST approve" -> {
        tunnelsOf(room).stream().filter(t -> t.guest.uuid().equals(body.get("uuid").getAsString())).forEach(t -> t.approved = true);
        return new JsonObject();
      }
      case "POST kick" -> {
        var uuid = body.get("uuid").getAsString();
        tunnelsOf(room).stream().filter(t -> t.guest.uuid().equals(uuid)).forEach(this::drop);
        if (body.get("block").getAsBoolean()) blocked.add(uuid);
        return new JsonObject();
      }
      default -> throw new Refusal(404, "알 수 없는 요청입니다.");
    }
    return room(room);
  }

  private JsonObject room(Room r) {
    return object("id", r.id, "code", r.code, "title", r.title, "visibility", r.visibility, "capacity", r.capacity,
        "players", players(r), "locked", r.locked, "owner", r.owner.name(), "ownerId", r.owner.uuid());
  }

  /** The room's tunnels, pending and up, as a copy that may be dropped from. */
  private List<Tunnel> tunnelsOf(Room r) { return tunnels.values().stream().filter(t -> t.room == r).toList(); }
  private int players(Room r) { return 1 + (int) tunnelsOf(r).stream().filter(t -> t.up).count(); }

  /** Ends a tunnel: both sockets close and the guest leaves the room. */
  private void drop(Tunnel t) {
    synchronized (this) { tunnels.remove(t.id, t); }
    synchronized (t) {
      t.closed = true;
      for (var socket : new Socket[]{t.host, t.guestSide})
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
      t.notifyAll();
    }
  }

  /** CONNECT /v1/tunnels/{id}/host or /guest: waits up to 30 seconds for the other side, then copies bytes both ways. */
  private void tunnel(Socket socket, Session session, String target, String ticket) throws Exception {
    var parts = target.split("/");
    Tunnel t;
    synchronized (this) { t = parts.length == 5 ? tunnels.get(parts[3]) : null; }
    boolean host = parts.length == 5 && parts[4].equals("host");
    if (session == null || t == null || !(host ? t.room.owner.uuid().equals(session.uuid()) && t.hostTicket.equals(ticket)
        : parts[4].equals("guest") && t.guest.uuid().equals(session.uuid()) && t.guestTicket.equals(ticket))) {
      respond(socket, "403 Forbidden", "{}");
      socket.close();
      return;
    }
    boolean timeout;
    synchronized (t) {
      if (host) t.host = socket; else t.guestSide = socket;
      t.notifyAll();
      long end = System.currentTimeMillis() + 30_000;
      while (!t.closed && !t.up && (t.host == null || t.guestSide == null) && System.currentTimeMillis() < end) t.wait(1000);
      if (t.closed || t.up) return;
      timeout = t.host == null || t.guestSide == null;
      if (!timeout) t.up = true;
      t.notifyAll();
    }
    if (timeout) {
      respond(socket, "504 Gateway Timeout", "{}");
      drop(t);
      return;
    }
    for (var side : new Socket[]{t.host, t.guestSide}) {
      side.setSoTimeout(0);
      side.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      side.getOutputStream().flush();
    }
    Thread.startVirtualThread(() -> pump(t.guestSide, t.host, t));
    pump(t.host, t.guestSide, t);
  }

  private void pump(Socket from, Socket to, Tunnel t) {
    try { from.getInputStream().transferTo(to.getOutputStream()); } catch (IOException ignored) {}
    drop(t);
  }
}
