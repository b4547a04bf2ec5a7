/*
 * Talks JSON over HTTPS to the relay host and keeps a bearer token for it. `call` first runs
 * `authenticate`, which reuses the cached token or logs in again in three steps: a challenge
 * request carrying the account and the identity fingerprint, a Minecraft session join under the
 * returned server id, and a finish request that yields the token and its expiry. `raw` sends each
 * request, attaches the token when one is held, caps and parses the reply, and clears the token on
 * a 401 so the next call logs in again.
 */
package kr.torrizo.moa;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.minecraft.client.Minecraft;

public final class Api {
  public static final String HOST = "relay.moa.example";
  private static final Gson GSON = new Gson();
  private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8))
      .followRedirects(HttpClient.Redirect.NEVER).build();
  public final PeerIdentity identity;
  private volatile String token = "";
  private volatile long expires;

  public Api() throws Exception { identity = new PeerIdentity(); }

  /**
   * Arguments alternate key and value; each key is cast to String and each value converted by
   * Gson, so an odd count throws when the last value is read.
   */
  public static JsonObject object(Object... pairs) {
    JsonObject j = new JsonObject();
    for (int i = 0; i < pairs.length; i += 2) j.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
    return j;
  }

  public synchronized void authenticate() throws Exception {
    // The token is reused only while its expiry is more than 60 s ahead of the clock in epoch
    // milliseconds. Example: expires = now + 90000 returns at once; now + 30000 logs in again.
    if (!token.isEmpty() && expires > System.currentTimeMillis() + 60000L) return;
    var mc = Minecraft.getInstance();
    var u = mc.getUser();
    // Development launchers hand out placeholder access tokens that cannot join a session
    if (u.getAccessToken() == null || u.getAccessToken().isBlank() || u.getAccessToken().equals("FabricMC") || u.getAccessToken().equals("0"))
      throw new IOException("개발용 임시 계정입니다. 정식 계정으로 로그인한 런처에서 실행해 주세요.");
    var challenge = raw("POST", "/v1/auth/challenge", object("name", u.getName(), "uuid", u.getProfileId().toString().replace("-", ""), "fingerprint", identity.fingerprint));
    try {
      // Any failure of the join, including its cause, is replaced by one Korean message so the
      // user sees a login hint.
      mc.services().sessionService().joinServer(u.getProfileId(), u.getAccessToken(), challenge.get("serverId").getAsString());
    } catch (Exception e) {
      throw new IOException("계정을 확인하지 못했습니다. 공식 런처에서 다시 로그인해 주세요.");
    }
    var session = raw("POST", "/v1/auth/finish", object("challenge", challenge.get("challenge").getAsString()));
    token = session.get("token").getAsString();
    expires = session.get("expires").getAsLong();
  }

  public String token() { return token; }

  /**
   * `authenticate` is synchronized, so concurrent callers wait for a single login instead of
   * starting several.
   */
  public JsonObject call(String method, String path, JsonObject body) throws Exception {
    authenticate();
    return raw(method, path, body);
  }

  private JsonObject raw(String method, String path, JsonObject body) throws Exception {
    var b = HttpRequest.newBuilder(URI.create("https://" + HOST + path)).timeout(Duration.ofSeconds(12)).header("Accept", "application/json");
    if (!token.isEmpty()) b.header("Authorization", "Bearer " + token);
    b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).header("Content-Type", "application/json");
    var response = http.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
    try (var in = response.body()) {
      // Reading one byte past the 131072-byte cap tells an exact-size body from an oversized one:
      // 131073 bytes read means too large.
      var bytes = in.readNBytes(128 * 1024 + 1);
      if (bytes.length > 128 * 1024) throw new IOException("서버 응답이 너무 큽니다.");
      JsonObject result;
      // The body is parsed before the status is checked, so error replies must also be JSON
      // objects or the generic unreadable-reply message is thrown.
      try { result = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(); }
      catch (Exception e) { throw new IOException("서버 응답을 읽을 수 없습니다."); }
      if (response.statusCode() != 200) {
        if (response.statusCode() == 401) { token = ""; expires = 0; }
        // The server's `error` text becomes the exception message, which `Errors.describe` shows
        // only if it contains Hangul.
        throw new IOException(result.has("error") ? result.get("error").getAsString() : "서버 연결 실패");
      }
      return result;
    }
  }
}
