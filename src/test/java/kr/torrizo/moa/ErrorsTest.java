/*
 * Checks how Errors.describe turns a throwable into a message for the user. A network exception
 * type found anywhere in the cause chain wins. Otherwise a short Korean IOException message is
 * shown, and everything else gets the generic fallback.
 */
package kr.torrizo.moa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class ErrorsTest {
  static final String FALLBACK = "서버에 연결하지 못했습니다. 잠시 후 다시 시도해 주세요.";

  @Test void networkTypeAnywhereInTheChainWinsOverAMessage() {
    assertEquals("서버 주소를 찾지 못했습니다. 인터넷 연결과 DNS 설정을 확인한 뒤 다시 시도해 주세요.",
        Errors.describe(new IOException("방이 가득 찼습니다.", new RuntimeException(new UnknownHostException("x")))));
    assertEquals("서버의 보안 인증서를 확인하지 못했습니다. PC의 날짜와 시간을 확인해 주세요.",
        Errors.describe(new RuntimeException(new SSLException("handshake"))));
    assertEquals("서버 응답 시간이 초과됐습니다. 잠시 후 다시 시도해 주세요.", Errors.describe(new SocketTimeoutException()));
  }

  @Test void onlyShortKoreanIOExceptionMessagesSurface() {
    assertEquals("방이 가득 찼습니다.", Errors.describe(new RuntimeException("wrapper", new IOException("방이 가득 찼습니다."))));
    // A 181-character message is too long to show, even though it is Korean.
    assertEquals(FALLBACK, Errors.describe(new IOException("가".repeat(181))));
    // An English message never reaches the user.
    assertEquals(FALLBACK, Errors.describe(new IOException("Connection refused")));
    // Korean text on a type other than IOException falls back.
    assertEquals(FALLBACK, Errors.describe(new IllegalStateException("한글이지만 IOException이 아님")));
  }
}
