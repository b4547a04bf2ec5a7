// Stand-in for the game: anything that stores items.
package net.minecraft.world;

public interface Container {}
