// Stand-in for the game: the in-game menu.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
  public PauseScreen() { super(Component.literal("게임 메뉴")); }
}
