// Stand-in for the game: holds the current screen and the toasts.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
  public static final int WIDTH = 854, HEIGHT = 480;
  private final Minecraft minecraft;
  private final ToastManager toasts = new ToastManager();
  private volatile Screen screen;

  public Gui(Minecraft minecraft) { this.minecraft = minecraft; }
  public Screen screen() { return screen; }
  public ToastManager toastManager() { return toasts; }

  public void setScreen(Screen next) {
    screen = next;
    if (next == null) return;
    // Lays every screen out at a fixed 854 by 480, not at the scaled window size the game uses.
    next.init(minecraft, WIDTH, HEIGHT);
    for (var listener : ScreenEvents.AFTER_INIT.listeners()) listener.afterInit(minecraft, next, WIDTH, HEIGHT);
  }
}
