/*
 * Checks the two Relay entry points the test can reach without a relay. connect validates the room
 * id and ticket before touching the network. bridge copies bytes both ways between two sockets,
 * closes both once one side ends, and runs its cleanup exactly once.
 */
package kr.torrizo.moa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RelayTest {
  /**
   * A valid pair: an id of 16 characters and a ticket of 43.
   */
  static final String ID = "A".repeat(16), TICKET = "b".repeat(43);

  @Test void connectRefusesAMalformedIdOrTicketBeforeAnyNetwork() {
    // Bad pairs: a 5-character id, a 42-character ticket ending in a newline, and 15 characters
    // plus a space. The null first argument shows that no network is needed to refuse them.
    for (var pair : new String[][]{{"short", TICKET}, {ID, "b".repeat(42) + "\n"}, {"A".repeat(15) + " ", TICKET}})
      assertEquals("연결 정보가 잘못됐습니다.",
          assertThrows(IOException.class, () -> Relay.connect(null, pair[0], pair[1], true, "0".repeat(64))).getMessage());
  }

  /** Returns both ends of a loopback connection. */
  static Socket[] pair() throws IOException {
    try (var server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      var client = new Socket(server.getInetAddress(), server.getLocalPort());
      // The client connects before accept, which the listen backlog allows.
      return new Socket[]{client, server.accept()};
    }
  }

  @Test void bridgeCopiesBothWaysAndClosesBothOnce() throws Exception {
    var left = pair();
    var right = pair();
    var cleanups = new AtomicInteger();
    // left[1] is joined to right[0], so bytes written on left[0] come out of right[1] and the
    // reverse.
    Relay.bridge(left[1], right[0], cleanups::incrementAndGet);
    left[0].getOutputStream().write(7);
    assertEquals(7, right[1].getInputStream().read());
    right[1].getOutputStream().write(9);
    assertEquals(9, left[0].getInputStream().read());
    left[0].close();
    // Closing one outer end reaches the other outer end as end of stream.
    assertEquals(-1, right[1].getInputStream().read());
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    while (!(left[1].isClosed() && right[0].isClosed()) && System.nanoTime() < end) Thread.sleep(10);
    assertTrue(left[1].isClosed() && right[0].isClosed());
    // The pause leaves time for a second cleanup call to show up if one were made.
    Thread.sleep(100);
    assertEquals(1, cleanups.get());
  }
}
