/*
 * Fabric client entry point. It builds the single shared `Rooms` over a new `Api` and stores a
 * Korean error instead if that fails, leaving `ROOMS` null. It adds a Moa button to the
 * multiplayer screen and to the pause screen of a singleplayer world, and forwards every client
 * tick and the shutdown to `Rooms`.
 */
package kr.torrizo.moa;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

public final class MoaClient implements ClientModInitializer {
  public static volatile Rooms ROOMS;
  public static String error = "";
  /**
   * One shared toast id makes `addOrUpdate` replace the visible Moa toast rather than stack a new
   * one.
   */
  private static final SystemToast.SystemToastId NOTIFICATION = new SystemToast.SystemToastId(8000L);

  public static void notifyUser(String title, String detail) {
    var mc = Minecraft.getInstance();
    // Posting through `execute` lets background threads call this safely on the client thread.
    mc.execute(() -> SystemToast.addOrUpdate(mc.gui.toastManager(), NOTIFICATION,
        Component.literal("Moa · " + title),
        Component.literal(detail)));
  }

  @Override public void onInitializeClient() {
    try { ROOMS = new Rooms(new Api()); }
    catch (Exception e) { error = "보안 연결을 초기화하지 못했습니다."; }
    ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
      // `&&` binds tighter than `||`: the multiplayer screen always gets the button, the pause
      // screen only while an integrated server runs.
      if (screen instanceof JoinMultiplayerScreen || screen instanceof PauseScreen && mc.hasSingleplayerServer())
        Screens.getWidgets(screen).add(Button.builder(Component.literal(screen instanceof PauseScreen
            ? ROOMS != null && ROOMS.hosted != null ? "Moa · 이 월드 관리" : "Moa · 이 월드 함께 열기" : "Moa · 함께하기"),
            b -> mc.gui.setScreen(new MoaScreen(screen))).bounds(8, 8, 150, 20).build());
    });
    // Both hooks check for null because `Rooms` construction may have failed at startup.
    ClientTickEvents.END_CLIENT_TICK.register(mc -> { if (ROOMS != null) ROOMS.tick(mc); });
    ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> { if (ROOMS != null) ROOMS.close(); });
  }
}
