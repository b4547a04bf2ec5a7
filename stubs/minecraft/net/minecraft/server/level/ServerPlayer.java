// Stand-in for the game: a player on the server; what it is sent goes to its socket as a line.
package net.minecraft.server.level;

import java.util.OptionalInt;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
  public final ServerGamePacketListenerImpl connection;
  public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
  private final ServerLevel level;
  private final NameAndId identity;

  public ServerPlayer(MinecraftServer server, NameAndId identity, Connection connection) {
    super(identity.id());
    this.identity = identity;
    level = server.overworld();
    this.connection = new ServerGamePacketListenerImpl(connection, this);
  }

  public ServerLevel level() { return level; }
  public NameAndId nameAndId() { return identity; }
  public boolean setGameMode(GameType mode) { return gameMode.changeGameModeForPlayer(mode); }
  public void sendSystemMessage(Component message) { connection.send(message.getString()); }
  public void closeContainer() {}
  /**
   * Always empty and opens nothing, where the game opens the menu and returns its container id.
   */
  public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }
  /**
   * Opening horse or nautilus inventories does nothing here.
   */
  public void openHorseInventory(AbstractHorse horse, Container inventory) {}
  public void openNautilusInventory(AbstractNautilus animal, Container inventory) {}
}
