// Stand-in for the game: the toast area; toasts are printed.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {}
