// Stand-in for the game: a server list entry.
package net.minecraft.client.multiplayer;

public class ServerData {
  public enum Type { LAN, REALM, OTHER }
  public final String name;

  public ServerData(String name, String ip, Type type) { this.name = name; }
}
