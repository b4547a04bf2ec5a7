// Stand-in for the game: anything in the world with an id.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Entity {
  private final UUID uuid;

  protected Entity() { this(UUID.randomUUID()); }
  protected Entity(UUID uuid) { this.uuid = uuid; }
  public UUID getUUID() { return uuid; }
}
