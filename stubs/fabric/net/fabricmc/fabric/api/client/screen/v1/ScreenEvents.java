// Stand-in for the Fabric API: screen events.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
  public interface AfterInit { void afterInit(Minecraft client, Screen screen, int width, int height); }
  /**
   * Unlike Fabric's event, this stub has no invoker(). Listeners run only when some caller loops
   * over listeners().
   */
  public static final Event<AfterInit> AFTER_INIT = new Event<>();
}
