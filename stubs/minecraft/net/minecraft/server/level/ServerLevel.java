// Stand-in for the game: the server's world.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
  private final MinecraftServer server;

  public ServerLevel(MinecraftServer server) { this.server = server; }
  public MinecraftServer getServer() { return server; }
  /**
   * Does nothing, while the game's explosion damages blocks and entities.
   */
  public void explode(Entity source, double x, double y, double z, float radius) {}
}
