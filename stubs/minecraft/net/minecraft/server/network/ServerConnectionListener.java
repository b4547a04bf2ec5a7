// Stand-in for the game: a TCP listener whose clients log in with one line "UUID NAME"; a placed player is sent
// a keep-alive line every 15 seconds, as the game does, so that an idle connection still carries bytes.
package net.minecraft.server.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public class ServerConnectionListener {
  private final MinecraftServer server;
  private volatile ServerSocket listener;

  public ServerConnectionListener(MinecraftServer server) { this.server = server; }

  public void startTcpServerListener(InetAddress address, int port) throws IOException {
    var socket = new ServerSocket(port, 50, address);
    listener = socket;
    Thread.startVirtualThread(() -> {
      try { while (true) { var client = socket.accept(); Thread.startVirtualThread(() -> login(client)); } }
      catch (IOException closed) {}
    });
  }

  private void login(Socket socket) {
    ServerPlayer player = null;
    Thread keepAlive = null;
    try (var connection = new Connection(socket)) {
      var line = connection.readLine();
      if (line == null || !line.contains(" ")) return;
      // The UUID and name are taken as the client sends them, whereas the game's login checks them
      // with the session service when the server uses authentication.
      var identity = new NameAndId(UUID.fromString(line.substring(0, line.indexOf(' '))), line.substring(line.indexOf(' ') + 1));
      var players = server.getPlayerList();
      var refusal = players.canPlayerLogin(socket.getRemoteSocketAddress(), identity);
      if (refusal != null) { connection.disconnect(refusal); return; }
      var joined = player = new ServerPlayer(server, identity, connection);
      server.execute(() -> players.placeNewPlayer(connection, joined, new CommonListenerCookie()));
      keepAlive = Thread.startVirtualThread(() -> {
        try { while (true) { Thread.sleep(15_000); connection.send(Connection.KEEP_ALIVE); } }
        catch (InterruptedException closed) {}
      });
      while (connection.readLine() != null) {}
    } catch (Exception ignored) {
    } finally {
      if (keepAlive != null) keepAlive.interrupt();
      var left = player;
      if (left != null) server.execute(() -> server.getPlayerList().remove(left));
    }
  }

  public void stop() {
    try { listener.close(); } catch (IOException ignored) {}
  }
}
