// Stand-in for the game's server: its own server thread, the world folder and the player list.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer {
  public enum MultiplayerScope { LAN }
  private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
  private final Path world;
  private final PlayerList playerList = new PlayerList(this);
  /**
   * Only one level exists here, while the game's server also keeps the nether and the end.
   */
  private final ServerLevel overworld = new ServerLevel(this);
  private volatile boolean stopped, usesAuthentication = true;

  protected MinecraftServer(Path world) { this.world = world; }

  public void execute(Runnable task) {
    if (!stopped) thread.execute(() -> {
      try { task.run(); } catch (RuntimeException e) { e.printStackTrace(System.out); }
    });
  }
  public boolean isStopped() { return stopped; }
  /**
   * Saves nothing and reports success, while the game writes all levels and player data.
   */
  public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) { return true; }
  public Path getWorldPath(LevelResource resource) { return world.resolve(resource.id()).normalize(); }
  public PlayerList getPlayerList() { return playerList; }
  public ServerLevel overworld() { return overworld; }
  public boolean usesAuthentication() { return usesAuthentication; }
  public void setUsesAuthentication(boolean value) { usesAuthentication = value; }
  public abstract LevelBasedPermissionSet getProfilePermissions(NameAndId identity);

  /** Stops the server: every player is disconnected and the server thread ends. */
  public void halt() {
    execute(() -> {
      for (var player : List.copyOf(playerList.getPlayers())) player.connection.disconnect(Component.literal("서버가 종료됐습니다."));
    });
    stopped = true;
    thread.shutdown();
  }
}
