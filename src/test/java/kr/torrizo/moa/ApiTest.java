/*
 * Checks how Api signs in against the relay replacement from Game. A token is fetched once and
 * then reused, and the relay's error text becomes the IOException message. A 401 reply clears the
 * token so the next call signs in afresh. A guest launched with a placeholder access token is
 * stopped before it sends any request.
 */
package kr.torrizo.moa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import relay.RelayServer;

class ApiTest {
  @Test void authenticateSignsInOnceAndReusesTheToken() throws Exception {
    Game.online();
    var api = new Api();
    api.authenticate();
    var token = api.token();
    assertFalse(token.isEmpty());
    // A later call must reuse the stored token rather than sign in again.
    api.call("GET", "/v1/blocks", null);
    assertEquals(token, api.token());
  }

  @Test void anErrorsTextBecomesTheMessageAndA401SignsInAgain() throws Exception {
    Game.online();
    var api = new Api();
    var report = Api.object("uuid", Game.HOST_UUID, "room", "x", "reason", "abcd");
    assertEquals("신고 사유를 5자 이상 적어 주세요.", assertThrows(IOException.class, () -> api.call("POST", "/v1/reports", report)).getMessage());
    var token = api.token();
    // A relay that has forgotten the session answers 401.
    Game.offline();
    try (var fresh = new RelayServer()) {
      Game.listen(fresh);
      assertEquals("로그인이 만료됐습니다. 다시 시도해 주세요.", assertThrows(IOException.class, () -> api.call("GET", "/v1/blocks", null)).getMessage());
      // The 401 left the token empty, so the next call must sign in.
      assertEquals("", api.token());
      api.call("GET", "/v1/blocks", null);
      assertNotEquals(token, api.token());
    }
  }

  @Test void aPlaceholderAccessTokenIsRefusedBeforeAnyRequest() throws Exception {
    Game.offline();
    // The access token "0" is the placeholder that the client must refuse.
    try (var guest = new Game.Guest("Dev", "33333333333333333333333333333333", "0")) {
      guest.run("multiplayer", "click 0");
      guest.shows("개발용 임시 계정입니다. 정식 계정으로 로그인한 런처에서 실행해 주세요.");
    }
  }
}
