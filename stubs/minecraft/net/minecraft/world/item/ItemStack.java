// Stand-in for the game: a stack of items.
package net.minecraft.world.item;

public class ItemStack {}
