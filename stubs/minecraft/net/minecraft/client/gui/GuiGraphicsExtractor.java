// Stand-in for the game's renderer: it keeps the texts drawn, in order, so that they can be printed.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
  public final List<String> texts = new ArrayList<>();

  public void fill(int x1, int y1, int x2, int y2, int color) {}
  public void text(Font font, String text, int x, int y, int color, boolean shadow) { texts.add(text); }
  public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { texts.add(text.text()); }
}
