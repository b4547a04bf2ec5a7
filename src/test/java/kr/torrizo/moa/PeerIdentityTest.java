/*
 * Checks PeerIdentity's pinned TLS over loopback sockets. Each side wraps its socket with the
 * fingerprint it expects from the other. Matching pins give a TLS 1.3 session that carries data. A
 * wrong pin fails the handshake, and a malformed pin is refused before any I/O.
 */
package kr.torrizo.moa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class PeerIdentityTest {
  /** Wraps both ends of a loopback socket pair: the host expects guestPin and the guest expects hostPin. */
  static SSLSocket[] handshake(PeerIdentity host, String guestPin, PeerIdentity guest, String hostPin) throws Exception {
    // Port 0 takes any free port, and a backlog of 1 is enough for the single client.
    try (var server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // The host accepts and wraps on another thread, so the guest's connect and wrap on this
      // thread can run at the same time.
      var accepted = CompletableFuture.supplyAsync(() -> {
        // supplyAsync cannot throw checked exceptions, so they are rethrown unchecked.
        try { return host.wrap(server.accept(), guestPin, true); } catch (Exception e) { throw new RuntimeException(e); }
      });
      var client = guest.wrap(new Socket(server.getInetAddress(), server.getLocalPort()), hostPin, false);
      // If the host side failed, get rethrows its failure, so handshake throws as well.
      return new SSLSocket[]{accepted.get(), client};
    }
  }

  @Test void pinnedIdentitiesCompleteATls13Handshake() throws Exception {
    var host = new PeerIdentity();
    var guest = new PeerIdentity();
    // Each side pins the fingerprint of the other.
    var pair = handshake(host, guest.fingerprint, guest, host.fingerprint);
    assertEquals("TLSv1.3", pair[1].getSession().getProtocol());
    pair[1].getOutputStream().write(42);
    pair[1].getOutputStream().flush();
    assertEquals(42, pair[0].getInputStream().read());
  }

  @Test void aWrongFingerprintFailsAndAMalformedOneIsRefusedFirst() throws Exception {
    var host = new PeerIdentity();
    var guest = new PeerIdentity();
    var stranger = new PeerIdentity();
    // The guest expects the stranger's fingerprint, so the exchange fails. Any exception is
    // accepted because either side may raise it.
    assertThrows(Exception.class, () -> handshake(host, guest.fingerprint, guest, stranger.fingerprint));
    // An uppercased fingerprint is refused on a socket that was never connected, which shows the
    // check runs before any network use.
    var error = assertThrows(CertificateException.class, () -> host.wrap(new Socket(), host.fingerprint.toUpperCase(), true));
    assertEquals("Invalid peer fingerprint", error.getMessage());
  }
}
