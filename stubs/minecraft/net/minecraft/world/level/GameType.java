// Stand-in for the game: the four game modes.
package net.minecraft.world.level;

import net.minecraft.network.chat.Component;

public enum GameType {
  SURVIVAL("survival", "서바이벌"), CREATIVE("creative", "크리에이티브"), ADVENTURE("adventure", "모험"), SPECTATOR("spectator", "관전");

  private final String name, shortName;

  GameType(String name, String shortName) { this.name = name; this.shortName = shortName; }
  public int getId() { return ordinal(); }
  public String getName() { return name; }
  public Component getShortDisplayName() { return Component.literal(shortName); }
  /**
   * Out-of-range ids throw here; Minecraft returns SURVIVAL instead.
   */
  public static GameType byId(int id) { return values()[id]; }
}
