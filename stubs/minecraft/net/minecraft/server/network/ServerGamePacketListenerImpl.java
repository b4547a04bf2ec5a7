// Stand-in for the game: a player's packet handler; the handlers that the mixins target do nothing here.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
  public ServerPlayer player;
  private final Connection connection;

  public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) { this.connection = connection; this.player = player; }

  public void send(String line) { connection.send(line); }
  public void disconnect(Component reason) { connection.disconnect(reason); }
  public void handleInteract() {}
  public void handleSetCreativeModeSlot() {}
  public void handleSignUpdate() { player.level().getServer().execute(() -> {}); }
}
