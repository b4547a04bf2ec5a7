// Stand-in for the game: something that opens a menu.
package net.minecraft.world;

public interface MenuProvider {}
