// Stand-in for the game: connects to a server, sends "UUID NAME", answers its keep-alive lines and prints the others.
package net.minecraft.client.gui.screens;

import java.net.Socket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
  private ConnectScreen(ServerData server) { super(Component.literal(server.name)); }

  public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server, boolean quickPlay, Object transfer) {
    minecraft.gui.setScreen(new ConnectScreen(server));
    Thread.startVirtualThread(() -> {
      try (var connection = new Connection(new Socket(address.host(), address.port()))) {
        var user = minecraft.getUser();
        connection.send(user.getProfileId() + " " + user.getName());
        for (String line; (line = connection.readLine()) != null; ) {
          if (line.equals(Connection.KEEP_ALIVE)) connection.send(Connection.KEEP_ALIVE);
          else System.out.println("[서버] " + line);
        }
      } catch (Exception e) {
        // Only prints the failure and leaves this screen open, where the game shows a disconnected
        // screen that leads back to the parent.
        System.out.println("[서버] 연결 실패: " + e);
      }
      System.out.println("[서버] 연결 종료");
    });
  }
}
