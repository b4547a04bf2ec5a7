// Stand-in for the game: the LAN announcement is only printed.
package net.minecraft.client.server;

public class LanServerPinger {
  private final int port;

  public LanServerPinger(int port) { this.port = port; }
  public void start() { System.out.println("[서버] LAN에 알림: 포트 " + port); }
}
