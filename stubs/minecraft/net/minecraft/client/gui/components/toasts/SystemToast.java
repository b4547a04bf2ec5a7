// Stand-in for the game: a system toast is printed as it is shown.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
  public record SystemToastId(long displayTime) {}

  public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component detail) {
    System.out.println("[알림] " + title.getString() + " · " + detail.getString());
  }
}
