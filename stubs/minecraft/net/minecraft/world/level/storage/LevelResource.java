// Stand-in for the game: a path inside a world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
  public static final LevelResource ROOT = new LevelResource(".");
}
