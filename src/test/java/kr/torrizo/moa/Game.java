package kr.torrizo.moa;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import relay.RelayServer;

/**
 * The host client of this test JVM, started once through the stand-in's start as the game starts
 * the mod; the relay replacement on port 443; and guest clients as second processes.
 */
final class Game {
  static final String HOST_UUID = "11111111111111111111111111111111";
  static final Path HOME;
  static final Minecraft MC;
  static final RelayServer RELAY = new RelayServer();
  private static boolean online;

  static {
    try {
      HOME = Files.createTempDirectory("moa-host");
      MC = Main.start("--username", "Host", "--uuid", HOST_UUID, "--accessToken", "host-token", "--gameDir", HOME.toString());
    } catch (Exception e) { throw new ExceptionInInitializerError(e); }
  }

  static synchronized void online() throws Exception { if (!online) listen(RELAY); online = true; }

  /** Starts a relay on port 443, retrying while a closed one still holds the port. */
  static void listen(RelayServer relay) throws Exception {
    for (int attempt = 0; ; attempt++)
      try { relay.start(443); return; }
      catch (java.net.BindException e) { if (attempt == 50) throw e; Thread.sleep(100); }
  }
  static synchronized void offline() throws IOException { if (online) RELAY.close(); online = false; }

  static String run(String command) throws Exception { return Main.command(command); }

  /** Clicks the widget of the current screen with that label, else the first whose label starts with it. */
  static void click(String label) throws Exception { run("click " + widget(label)); }
  static void type(String label, String text) throws Exception { run("type " + widget(label) + " " + text); }

  /** Waits up to 15 seconds for the widget, reading the screen on the client thread. */
  static int widget(String label) throws Exception {
    for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      var read = new CompletableFuture<List<String>>();
      MC.execute(() -> read.complete(MC.gui.screen() == null ? List.of()
          : MC.gui.screen().renderables.stream().map(w -> w.getMessage().getString()).toList()));
      var labels = read.get();
      if (labels.contains(label)) return labels.indexOf(label);
      for (int i = 0; i < labels.size(); i++) if (labels.get(i).startsWith(label)) return i;
    }
    return fail("no widget " + label + "\n" + run("show"));
  }

  /** Waits up to 15 seconds until `show` prints the text, and returns that output. */
  static String shows(String text) throws Exception {
    for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      var screen = run("show");
      if (screen.contains(text)) return screen;
    }
    return fail("not shown: " + text + "\n" + run("show"));
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(100))
      if (System.currentTimeMillis() > end) fail("condition not met");
  }

  static Path world(String name) throws IOException {
    var dir = Files.createDirectories(HOME.resolve("saves").resolve(name));
    Files.writeString(dir.resolve("level.dat"), "level");
    return dir;
  }

  /** A second client, started as its own process with this JVM's class path and relay settings. */
  static final class Guest implements AutoCloseable {
    private final Process process;
    private final OutputStream in;
    final List<String> output = new ArrayList<>();

    Guest(String name, String uuid, String token) throws IOException {
      var command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(), "-cp", System.getProperty("java.class.path")));
      for (var key : List.of("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "java.awt.headless"))
        command.add("-D" + key + "=" + System.getProperty(key));
      command.addAll(List.of(Main.class.getName(), "--username", name, "--uuid", uuid, "--accessToken", token,
          "--gameDir", Files.createTempDirectory("moa-" + name).toString()));
      process = new ProcessBuilder(command).redirectErrorStream(true).start();
      in = process.getOutputStream();
      Thread.startVirtualThread(() -> {
        try (var out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
          for (String line; (line = out.readLine()) != null; ) synchronized (output) { output.add(line); }
        } catch (IOException ignored) {}
      });
    }

    void run(String... commands) throws IOException {
      for (var command : commands) in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
      in.flush();
    }

    /** Waits up to 15 seconds for a line of output that contains the text, and drops the output up to it. */
    void await(String text) throws Exception {
      for (long end = System.currentTimeMillis() + 15_000; !seen(text); Thread.sleep(100))
        if (System.currentTimeMillis() > end) fail("not printed: " + text + "\n" + String.join("\n", output));
    }

    /** Like Game.shows: asks for `show` until the screen prints the text. */
    void shows(String text) throws Exception {
      for (long end = System.currentTimeMillis() + 15_000; !seen(text); Thread.sleep(300)) {
        if (System.currentTimeMillis() > end) fail("not shown: " + text + "\n" + String.join("\n", output));
        run("show");
      }
    }

    private boolean seen(String text) {
      synchronized (output) {
        for (int i = 0; i < output.size(); i++) if (output.get(i).contains(text)) { output.subList(0, i + 1).clear(); return true; }
        return false;
      }
    }

    @Override public void close() { process.destroy(); }
  }
}
