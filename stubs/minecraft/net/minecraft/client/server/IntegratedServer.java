// Stand-in for the game's integrated server: a world that can be published to a TCP port.
package net.minecraft.client.server;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.GameType;

public class IntegratedServer extends MinecraftServer {
  private final Minecraft minecraft;
  private volatile ServerConnectionListener connection;
  private volatile int port = -1;

  public IntegratedServer(Minecraft minecraft, Path world) {
    super(world);
    this.minecraft = minecraft;
  }

  public boolean publishServer(MultiplayerScope scope, int port) {
    var listener = new ServerConnectionListener(this);
    try { listener.startTcpServerListener(null, port); }
    catch (IOException e) { return false; }
    connection = listener;
    this.port = port;
    new LanServerPinger(port).start();
    return true;
  }

  public boolean isPublished() { return port >= 0; }
  public int getPort() { return port; }

  public void unpublishServer() {
    var listener = connection;
    connection = null;
    port = -1;
    if (listener != null) listener.stop();
  }

  public boolean isSingleplayerOwner(NameAndId identity) { return minecraft.getUser().getProfileId().equals(identity.id()); }
  /**
   * Always survival here, where the game gives the world's own game mode, or the one chosen when
   * it was opened to LAN.
   */
  public GameType getDefaultGameType() { return GameType.SURVIVAL; }
  public int getMaxPlayers() { return 8; }
  @Override public LevelBasedPermissionSet getProfilePermissions(NameAndId identity) {
    return isSingleplayerOwner(identity) ? LevelBasedPermissionSet.GAMEMASTER : LevelBasedPermissionSet.ALL;
  }

  @Override public void halt() {
    unpublishServer();
    super.halt();
  }
}
