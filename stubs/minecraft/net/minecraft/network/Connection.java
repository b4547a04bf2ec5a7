// Stand-in for the game: a player's socket, one text line a message.
package net.minecraft.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;

public class Connection implements AutoCloseable {
  /** The server's keep-alive line; the client answers it with one line and does not show it. */
  public static final String KEEP_ALIVE = "keep-alive";
  private final Socket socket;
  private final BufferedReader in;
  private final OutputStream out;

  public Connection(Socket socket) throws IOException {
    this.socket = socket;
    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    out = socket.getOutputStream();
  }

  public String readLine() throws IOException { return in.readLine(); }

  public synchronized void send(String line) {
    try { out.write((line + "\n").getBytes(StandardCharsets.UTF_8)); out.flush(); } catch (IOException ignored) {}
  }

  public void disconnect(Component reason) {
    send(reason.getString());
    close();
  }

  @Override public void close() {
    try { socket.close(); } catch (IOException ignored) {}
  }
}
