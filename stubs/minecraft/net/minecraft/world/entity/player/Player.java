// Stand-in for the game: a player; attacks and interactions do nothing here.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends Entity {
  protected Player(UUID uuid) { super(uuid); }
  public void attack(Entity target) {}
  public InteractionResult interactOn(Entity target, InteractionHand hand, Vec3 location) { return InteractionResult.PASS; }
}
