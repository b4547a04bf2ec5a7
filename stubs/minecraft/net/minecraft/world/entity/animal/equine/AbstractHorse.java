// Stand-in for the game: horses and their kin.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.Entity;

public abstract class AbstractHorse extends Entity {}
