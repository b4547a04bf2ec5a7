// Stand-in for the game: a fixed-width font of 6 px a character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
  public int width(String text) { return text.length() * 6; }
  public String plainSubstrByWidth(String text, int width) { return text.substring(0, Math.min(text.length(), Math.max(0, width / 6))); }

  public List<FormattedCharSequence> split(Component text, int width) {
    var lines = new ArrayList<FormattedCharSequence>();
    var rest = text.getString();
    int max = Math.max(1, width / 6);
    // Cuts every width/6 characters, even mid-word, unlike the game, which wraps at spaces.
    for (; rest.length() > max; rest = rest.substring(max)) lines.add(new FormattedCharSequence(rest.substring(0, max)));
    lines.add(new FormattedCharSequence(rest));
    return lines;
  }
}
