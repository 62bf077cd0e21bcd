/*
 * Stand-in for the Epson receipt printer, a device: a TCP server on loopback, on the port it is
 * given (0 for any free one). It answers the real-time status request (DLE EOT n) as online, the
 * name request (GS I 67) with the name it was started with, and a process ID request (GS ( H) once
 * all that came before it is taken, unless jobs are held. It keeps every other byte it receives,
 * so that a run can read what was printed. stop() takes it offline.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoopbackPrinter {
  private static final int DLE = 0x10;
  private static final int EOT = 0x04;
  private static final int GS = 0x1D;
  private static final int ONLINE = 0x16;
  private static final Charset TEXT_CHARSET = Charset.forName("IBM437");

  private final String name;
  private final ServerSocket server;
  private final List<Socket> clients = new CopyOnWriteArrayList<>();
  private final List<Thread> threads = new CopyOnWriteArrayList<>();
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private final StringBuilder transcript = new StringBuilder();
  private final List<Runnable> heldReplies = new ArrayList<>();
  private boolean holdingJobs;

  public LoopbackPrinter(String name, int port) throws IOException {
    this.name = name;
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    start(this::accept);
  }

  /** host:port, as the discovery setting names it. */
  public String address() {
    return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
  }

  public int port() {
    return server.getLocalPort();
  }

  /** Connections open now. */
  public int connections() {
    return clients.size();
  }

  /** Every byte received but the requests it answered. */
  public synchronized byte[] received() {
    return received.toByteArray();
  }

  /** What was received, as text: commands and other control bytes as <hex>, images as <raster>. */
  public synchronized String transcript() {
    return transcript.toString();
  }

  /** While held, answers to process ID requests wait, as while a long job prints. */
  public void holdJobs(boolean hold) {
    List<Runnable> replies;
    synchronized (heldReplies) {
      holdingJobs = hold;
      replies = hold ? List.of() : new ArrayList<>(heldReplies);
      if (!hold) {
        heldReplies.clear();
      }
    }
    replies.forEach(Runnable::run);
  }

  /**
   * Takes the printer offline: it closes every connection and refuses new ones. It waits for its
   * threads to end, since a socket that a blocked thread still reads stays open until then.
   */
  public void stop() throws InterruptedException {
    close(server);
    clients.forEach(LoopbackPrinter::close);
    for (Thread thread : threads) {
      thread.join();
    }
  }

  private void start(Runnable work) {
    Thread thread = new Thread(() -> {
      try {
        work.run();
      } finally {
        threads.remove(Thread.currentThread());
      }
    }, "loopback-printer");
    thread.setDaemon(true);
    threads.add(thread);
    thread.start();
  }

  private void accept() {
    try {
      while (true) {
        Socket client = server.accept();
        clients.add(client);
        start(() -> serve(client));
      }
    } catch (IOException closed) {
      // stopped
    }
  }

  private void serve(Socket client) {
    try (PushbackInputStream in = new PushbackInputStream(client.getInputStream(), 8)) {
      OutputStream out = client.getOutputStream();
      int b;
      while ((b = in.read()) >= 0) {
        // Gives the same online byte whatever n is, where a printer answers n from 1 to 4 with its
        // printer, offline, error and paper status.
        if (b == DLE && follows(in, EOT)) {
          in.read();
          reply(out, ONLINE);
        } else if (b == GS && follows(in, 'I', 67)) {
          byte[] id = name.getBytes(TEXT_CHARSET);
          byte[] answer = new byte[id.length + 2];
          answer[0] = 0x5F;
          System.arraycopy(id, 0, answer, 1, id.length);
          reply(out, answer);
        } else if (b == GS && follows(in, '(', 'H', 6, 0, 48, 48)) {
          byte[] answer = {0x37, 0x22, 0, 0, 0, 0, 0};
          in.readNBytes(answer, 2, 4);
          replyToJob(out, answer);
        } else if (b == GS && follows(in, 'v', '0')) {
          byte[] header = in.readNBytes(5);
          int bytesPerRow = (header[1] & 0xFF) | (header[2] & 0xFF) << 8;
          int rows = (header[3] & 0xFF) | (header[4] & 0xFF) << 8;
          byte[] raster = in.readNBytes(bytesPerRow * rows);
          synchronized (this) {
            received.write(new byte[] {GS, 'v', '0'}, 0, 3);
            received.writeBytes(header);
            received.writeBytes(raster);
            transcript.append("<raster ").append(bytesPerRow * 8).append('x').append(rows).append('>');
          }
        } else {
          keep(b);
        }
      }
    } catch (IOException ignored) {
      // the client went away or the printer was stopped
    } finally {
      clients.remove(client);
      close(client);
    }
  }

  /** True, and the bytes taken, when the next bytes are these; otherwise they stay unread. */
  private static boolean follows(PushbackInputStream in, int... bytes) throws IOException {
    byte[] next = in.readNBytes(bytes.length);
    for (int i = 0; i < bytes.length; i++) {
      if (i >= next.length || (next[i] & 0xFF) != bytes[i]) {
        in.unread(next);
        return false;
      }
    }
    return true;
  }

  private synchronized void keep(int b) {
    received.write(b);
    if (b == '\n' || (b >= 0x20 && b < 0x7F)) {
      transcript.append((char) b);
    } else if (b >= 0x80) {
      transcript.append(new String(new byte[] {(byte) b}, TEXT_CHARSET));
    } else {
      transcript.append(String.format("<%02X>", b));
    }
  }

  private void replyToJob(OutputStream out, byte[] answer) throws IOException {
    synchronized (heldReplies) {
      if (holdingJobs) {
        heldReplies.add(() -> {
          try {
            reply(out, answer);
          } catch (IOException ignored) {
            // the client went away
          }
        });
        return;
      }
    }
    reply(out, answer);
  }

  private static void reply(OutputStream out, int b) throws IOException {
    reply(out, new byte[] {(byte) b});
  }

  private static void reply(OutputStream out, byte[] bytes) throws IOException {
    synchronized (out) {
      out.write(bytes);
      out.flush();
    }
  }

  private static void close(java.io.Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException ignored) {
    }
  }
}
