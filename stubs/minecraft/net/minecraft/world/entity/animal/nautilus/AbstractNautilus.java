// Stand-in for the game: nautiluses, which carry an inventory.
package net.minecraft.world.entity.animal.nautilus;

import net.minecraft.world.entity.Entity;

public abstract class AbstractNautilus extends Entity {}
