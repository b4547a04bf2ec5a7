// Stand-in for the game's start: it loads the client entrypoints of every fabric.mod.json, as Fabric does, and takes commands on standard input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;

public final class Main {
  private Main() {}

  public static void main(String[] args) throws Exception {
    start(args);
    var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) command(line.strip());
    command("quit");
  }

  /** Creates the client, calls the mods' client entrypoints and starts the client thread at 20 ticks a second. */
  public static Minecraft start(String... args) throws Exception {
    var options = new HashMap<String, String>();
    for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
    var hex = options.getOrDefault("--uuid", "0".repeat(32));
    var uuid = new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16), Long.parseUnsignedLong(hex.substring(16), 16));
    var mc = new Minecraft(new User(options.getOrDefault("--username", "Player"), uuid, options.getOrDefault("--accessToken", "0")),
        new File(options.getOrDefault("--gameDir", ".")));
    // Runs only the "client" entrypoints and needs each to be a class name string, while Fabric
    // first runs the "main" entrypoints and also accepts objects with an adapter and a value, or
    // method references.
    for (var url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json")))
      try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
        var entrypoints = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has("client")) for (var name : entrypoints.getAsJsonArray("client"))
          ((ClientModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
      }
    // Only ticks, 50 ms apart, with no frames drawn between ticks as the game's render thread
    // does.
    Thread.ofPlatform().daemon().name("Render thread").start(() -> {
      while (true) {
        mc.tick();
        try { Thread.sleep(50); } catch (InterruptedException e) { return; }
      }
    });
    return mc;
  }

  /** Runs one command on the client thread and returns what it printed. */
  public static String command(String line) throws Exception {
    var mc = Minecraft.getInstance();
    var words = line.split(" ", 3);
    var result = new CompletableFuture<String>();
    mc.execute(() -> {
      try { result.complete(run(mc, words)); } catch (Exception e) { result.complete("오류: " + e.getMessage()); }
    });
    var output = result.get();
    System.out.println(output);
    return output;
  }

  private static String run(Minecraft mc, String[] words) throws Exception {
    var screen = mc.gui.screen();
    switch (words[0]) {
      case "multiplayer" -> mc.gui.setScreen(new JoinMultiplayerScreen());
      case "world" -> { mc.startWorld(Path.of(words[1])); mc.gui.setScreen(new PauseScreen()); }
      case "pause" -> mc.gui.setScreen(new PauseScreen());
      case "leave" -> { mc.leaveWorld(); mc.gui.setScreen(null); }
      case "click" -> screen.renderables.get(Integer.parseInt(words[1])).onClick();
      case "type" -> ((EditBox) screen.renderables.get(Integer.parseInt(words[1]))).setValue(words.length > 2 ? words[2] : "");
      case "show" -> {
        if (screen == null) return "(화면 없음)";
        var g = new GuiGraphicsExtractor();
        screen.extractRenderState(g, 0, 0, 0);
        var out = new StringBuilder("== " + screen.getTitle().getString() + " ==");
        for (var text : g.texts) out.append("\n").append(text);
        for (int i = 0; i < screen.renderables.size(); i++) {
          var widget = screen.renderables.get(i);
          out.append("\n[").append(i).append("] ").append(widget.getMessage().getString()).append(widget.active ? "" : " (비활성)");
          if (widget instanceof EditBox box) out.append(" = ").append(box.getValue());
        }
        return out.toString();
      }
      case "quit" -> {
        for (var listener : ClientLifecycleEvents.CLIENT_STOPPING.listeners()) listener.onClientStopping(mc);
        mc.leaveWorld();
        System.exit(0);
      }
      default -> { return "명령: multiplayer, world DIR, pause, leave, show, click N, type N TEXT, quit"; }
    }
    return "ok";
  }
}
