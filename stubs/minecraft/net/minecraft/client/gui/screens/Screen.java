// Stand-in for the game: a screen with its widgets, laid out by init.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
  protected final Component title;
  protected Minecraft minecraft;
  protected Font font;
  public int width, height;
  public final List<AbstractWidget> renderables = new ArrayList<>();

  protected Screen(Component title) { this.title = title; }
  public Component getTitle() { return title; }

  public final void init(Minecraft minecraft, int width, int height) {
    this.minecraft = minecraft;
    this.font = minecraft.font;
    this.width = width;
    this.height = height;
    rebuildWidgets();
  }

  protected void init() {}

  protected void rebuildWidgets() {
    renderables.clear();
    init();
  }

  /**
   * Registers the widget only for drawing, while the game also adds it to the input children.
   */
  protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
    renderables.add(widget);
    return widget;
  }

  /**
   * Draws only the widgets, where the game's screen first renders its background.
   */
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    for (var widget : List.copyOf(renderables)) widget.extractRenderState(g, mouseX, mouseY, delta);
  }

  public void tick() {}
  public boolean isPauseScreen() { return true; }
  public void onClose() { minecraft.gui.setScreen(null); }
}
