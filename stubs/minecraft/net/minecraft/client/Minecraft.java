// Stand-in for the game client: the client thread's task queue, the screen, the user and the integrated server.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.Services;

public class Minecraft {
  private static volatile Minecraft instance;
  public final File gameDirectory;
  public final Gui gui = new Gui(this);
  public final Font font = new Font();
  public final KeyboardHandler keyboardHandler = new KeyboardHandler();
  private final User user;
  private final Services services = new Services(new MinecraftSessionService());
  private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
  private volatile IntegratedServer singleplayerServer;

  public Minecraft(User user, File gameDirectory) {
    this.user = user;
    this.gameDirectory = gameDirectory;
    instance = this;
  }

  public static Minecraft getInstance() { return instance; }
  public User getUser() { return user; }
  public Services services() { return services; }
  public boolean hasSingleplayerServer() { return singleplayerServer != null; }
  public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
  /** Queues the task for the client thread, even when called from it. */
  public void execute(Runnable task) { tasks.add(task); }

  /** One client tick: the queued tasks, then the screen, then the END_CLIENT_TICK listeners. */
  public void tick() {
    for (Runnable task; (task = tasks.poll()) != null; ) guard(task);
    var screen = gui.screen();
    if (screen != null) guard(screen::tick);
    for (var listener : ClientTickEvents.END_CLIENT_TICK.listeners()) guard(() -> listener.onEndTick(this));
  }

  private static void guard(Runnable task) {
    // Prints and swallows a RuntimeException from a task, the screen or a listener. In the game,
    // an exception escaping a tick ends in a crash report.
    try { task.run(); } catch (RuntimeException e) { e.printStackTrace(System.out); }
  }

  public void startWorld(Path world) throws IOException {
    if (!Files.isRegularFile(world.resolve("level.dat"))) throw new IOException("level.dat이 없는 폴더입니다: " + world);
    leaveWorld();
    singleplayerServer = new IntegratedServer(this, world);
  }

  public void leaveWorld() {
    var server = singleplayerServer;
    singleplayerServer = null;
    if (server != null) server.halt();
  }
}
