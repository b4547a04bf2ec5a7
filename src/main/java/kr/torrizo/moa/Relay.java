/*
 * Opens peer tunnels through the relay and splices sockets together. `connect` makes a TLS 1.3
 * connection to the relay on port 443 with host name checking and sends an HTTP CONNECT for the
 * tunnel id and role, with the bearer token and ticket. It requires a 200 reply, then runs the
 * inner peer handshake from `PeerIdentity.wrap` over that stream. `bridge` copies bytes both ways
 * on two virtual threads and closes both sockets once either direction ends.
 */
package kr.torrizo.moa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class Relay {
  public static SSLSocket connect(Api api, String id, String ticket, boolean host, String fingerprint) throws Exception {
    // Checking the id and ticket against fixed alphabets before they enter the request line keeps
    // CR, LF and spaces out of the headers.
    if (!id.matches("[A-Za-z0-9_-]{16}") || !ticket.matches("[A-Za-z0-9_-]{43}")) throw new IOException("연결 정보가 잘못됐습니다.");
    var outer = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
    try {
      outer.connect(new InetSocketAddress(Api.HOST, 443), 8000);
      outer.setSoTimeout(30000);
      outer.setTcpNoDelay(true);
      var params = outer.getSSLParameters();
      // A plain SSLSocket checks no host name; the HTTPS algorithm makes the handshake verify the
      // certificate against `Api.HOST`.
      params.setEndpointIdentificationAlgorithm("HTTPS");
      params.setProtocols(new String[]{"TLSv1.3"});
      params.setServerNames(List.of(new SNIHostName(Api.HOST)));
      outer.setSSLParameters(params);
      outer.startHandshake();
      // This reads the cached token without refreshing it, so callers must have authenticated
      // first.
      String request = "CONNECT /v1/tunnels/" + id + "/" + (host ? "host" : "guest") + " HTTP/1.1\r\nHost: " + Api.HOST + "\r\nAuthorization: Bearer " + api.token() + "\r\nX-Moa-Ticket: " + ticket + "\r\n\r\n";
      outer.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
      outer.getOutputStream().flush();
      var header = new ByteArrayOutputStream();
      byte[] terminator = {13, 10, 13, 10};
      // Read the response headers byte by byte up to the blank line
      for (int b, match = 0; match < 4; ) {
        b = outer.getInputStream().read();
        if (b < 0 || header.size() > 8192) throw new IOException("중계 연결이 종료됐습니다.");
        header.write(b);
        match = b == terminator[match] ? match + 1 : b == 13 ? 1 : 0;
      }
      // Only the status line is checked; any status other than 200 is reported as a refused
      // connection.
      if (!header.toString(StandardCharsets.US_ASCII).startsWith("HTTP/1.1 200 ")) throw new IOException("연결이 거절됐습니다. 월드를 새로고침해 주세요.");
      return api.identity.wrap(outer, fingerprint, host);
    } catch (Exception e) {
      outer.close();
      throw e;
    }
  }

  public static void bridge(Socket a, Socket b, Runnable cleanup) {
    // Both pumps call `close`; the flag makes the socket closing and `cleanup` run exactly once.
    var closed = new AtomicBoolean();
    Runnable close = () -> {
      if (closed.compareAndSet(false, true)) {
        try { a.close(); } catch (Exception ignored) {}
        try { b.close(); } catch (Exception ignored) {}
        cleanup.run();
      }
    };
    Thread.startVirtualThread(() -> pump(a, b, close));
    Thread.startVirtualThread(() -> pump(b, a, close));
  }

  private static void pump(Socket from, Socket to, Runnable close) {
    // `transferTo` ends at EOF or on an error. Closing both sockets then unblocks the opposite
    // pump, which finds the flag already set.
    try { from.getInputStream().transferTo(to.getOutputStream()); }
    catch (IOException ignored) {}
    finally { close.run(); }
  }
}
