/*
 * Turns any failure into one Korean message for the user by walking the cause chain, at most 12
 * levels deep. A first pass gives network causes priority: DNS, TLS and timeout. A second pass
 * returns the first IOException message that is at most 180 characters and contains Hangul, and a
 * generic message is the fallback.
 */
package kr.torrizo.moa;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;

import javax.net.ssl.SSLException;

public final class Errors {
  private Errors() {}

  public static String describe(Throwable error) {
    int depth = 0;
    // The depth cap also bounds the loop if a cause chain refers back to itself.
    for (var t = error; t != null && depth < 12; t = t.getCause(), depth++) {
      if (t instanceof UnknownHostException || t instanceof UnresolvedAddressException)
        return "서버 주소를 찾지 못했습니다. 인터넷 연결과 DNS 설정을 확인한 뒤 다시 시도해 주세요.";
      if (t instanceof SSLException)
        return "서버의 보안 인증서를 확인하지 못했습니다. PC의 날짜와 시간을 확인해 주세요.";
      if (t instanceof SocketTimeoutException || t instanceof HttpTimeoutException)
        return "서버 응답 시간이 초과됐습니다. 잠시 후 다시 시도해 주세요.";
    }
    depth = 0;
    // Only surface messages that are already written for the user in Korean
    for (var t = error; t != null && depth < 12; t = t.getCause(), depth++) {
      var message = t.getMessage();
      // `(?s)` lets the match span line breaks; the class covers precomposed Hangul syllables.
      if (t instanceof IOException && message != null && message.length() <= 180 && message.matches("(?s).*[가-힣].*"))
        return message;
    }
    return "서버에 연결하지 못했습니다. 잠시 후 다시 시도해 주세요.";
  }
}
