// Stand-in for the game: the players on a server; joins and leaves are printed.
package net.minecraft.server.players;

import java.net.SocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;

public class PlayerList {
  private final MinecraftServer server;
  private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

  public PlayerList(MinecraftServer server) { this.server = server; }

  public MinecraftServer getServer() { return server; }
  public List<ServerPlayer> getPlayers() { return players; }
  public ServerPlayer getPlayer(UUID id) { return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null); }

  /** Null lets the player in; a component refuses the login with that reason. */
  public Component canPlayerLogin(SocketAddress address, NameAndId identity) { return null; }

  public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
    players.add(player);
    // Only prints the join, where the game also broadcasts it to the players.
    System.out.println("[서버] " + player.nameAndId().name() + " 님이 들어왔습니다.");
  }

  public void remove(ServerPlayer player) {
    if (players.remove(player)) System.out.println("[서버] " + player.nameAndId().name() + " 님이 나갔습니다.");
  }

  public void sendPlayerPermissionLevel(ServerPlayer player) {
    player.connection.send("권한: " + server.getProfilePermissions(player.nameAndId()));
  }
}
