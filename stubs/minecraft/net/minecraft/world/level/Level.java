// Stand-in for the game: a world that holds block entities by position.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

public class Level {
  private final Map<BlockPos, Object> blockEntities = new ConcurrentHashMap<>();

  public Object getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
  public void setBlockEntity(BlockPos pos, Object entity) { blockEntities.put(pos, entity); }
}
