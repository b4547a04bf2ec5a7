// Stand-in for the game: a widget with bounds, a label and an active flag.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
  private final int x, y, width, height;
  private final Component message;
  public boolean active = true;

  protected AbstractWidget(int x, int y, int width, int height, Component message) {
    this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
  }
  public int getX() { return x; }
  public int getY() { return y; }
  public int getWidth() { return width; }
  public int getHeight() { return height; }
  public Component getMessage() { return message; }
  /** A click of the stand-in's `click` command. */
  public void onClick() {}
  protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {}
  public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) { extractWidgetRenderState(g, mouseX, mouseY, delta); }
}
