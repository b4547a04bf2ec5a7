// Stand-in for the game: clipboard writes are printed.
package net.minecraft.client;

public class KeyboardHandler {
  public void setClipboard(String text) { System.out.println("[클립보드] " + text); }
}
