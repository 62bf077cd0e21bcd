/*
 * Part of a small working replacement of the Epson ePOS2 SDK, which no registry serves: a receipt
 * printer on TCP. The add methods append ESC/POS commands to a command buffer; sendData sends it
 * with a process ID request (GS ( H) behind it, and the ReceiveListener hears of the job once the
 * printer answers that request. getStatus asks the printer for its real-time status (DLE EOT 1).
 */
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Printer {
  public static final int FALSE = 0;
  public static final int TRUE = 1;
  public static final int PARAM_DEFAULT = -2;

  private static final int DEFAULT_PORT = 9100;
  private static final int DEFAULT_TIMEOUT = 15000;
  private static final int STATUS_TIMEOUT = 3000;
  private static final int ESC = 0x1B;
  private static final int GS = 0x1D;
  private static final byte[] STATUS_REQUEST = {0x10, 0x04, 1};
  private static final int JOB_REPLY_HEADER = 0x37;
  private static final int OFFLINE_BIT = 0x08;
  /** The code page that ESC/POS printers start with. */
  private static final Charset TEXT_CHARSET = Charset.forName("IBM437");

  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private final BlockingQueue<Integer> statusReplies = new LinkedBlockingQueue<>();
  private final Map<String, CompletableFuture<Boolean>> pendingJobs = new ConcurrentHashMap<>();
  private final AtomicInteger jobCount = new AtomicInteger();
  private volatile Socket socket;
  private volatile ReceiveListener listener;
  private int textWidth = 1;
  private int textHeight = 1;

  /**
   * series, lang and context are taken unread here, so no argument makes this constructor throw,
   * unlike the SDK's, which sets up the printer model and text language from them and rejects
   * values it doesn't know.
   */
  public Printer(int series, int lang, Context context) throws Epos2Exception {
  }

  public void setReceiveEventListener(ReceiveListener listener) {
    this.listener = listener;
  }

  /** Connects to "TCP:host[:port]", port 9100 when none is given. */
  public synchronized void connect(String target, int timeout) throws Epos2Exception {
    if (socket != null) {
      throw new Epos2Exception("Already connected");
    }
    Socket connection = new Socket();
    try {
      // Only TCP targets connect here, where the SDK also connects to Bluetooth and USB targets.
      if (!target.startsWith("TCP:")) {
        throw new IllegalArgumentException("Not a TCP target: " + target);
      }
      String address = target.substring("TCP:".length());
      int colon = address.lastIndexOf(':');
      String host = colon < 0 ? address : address.substring(0, colon);
      int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(colon + 1));
      connection.connect(new InetSocketAddress(host, port), timeout == PARAM_DEFAULT ? DEFAULT_TIMEOUT : timeout);
    } catch (IOException | RuntimeException e) {
      close(connection);
      throw new Epos2Exception("Can't connect to " + target, e);
    }
    socket = connection;
    Thread reader = new Thread(() -> readReplies(connection), "epos2-printer");
    reader.setDaemon(true);
    reader.start();
  }

  public synchronized void disconnect() throws Epos2Exception {
    close(requireConnection());
    socket = null;
  }

  public void beginTransaction() throws Epos2Exception {
    // Only checks the connection, where the SDK's beginTransaction holds the printer for this app
    // until endTransaction.
    requireConnection();
  }

  public void endTransaction() throws Epos2Exception {
    requireConnection();
  }

  /** Sends the command buffer; the listener hears of the job from another thread. */
  public void sendData(int timeout) throws Epos2Exception {
    Socket connection = requireConnection();
    String jobId = String.format("%04d", jobCount.incrementAndGet() % 10000);
    CompletableFuture<Boolean> printed = new CompletableFuture<>();
    pendingJobs.put(jobId, printed);
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    synchronized (buffer) {
      data.writeBytes(buffer.toByteArray());
    }
    data.writeBytes(new byte[] {GS, '(', 'H', 6, 0, 48, 48});
    data.writeBytes(jobId.getBytes(TEXT_CHARSET));
    try {
      send(connection, data.toByteArray());
    } catch (IOException e) {
      pendingJobs.remove(jobId);
      throw new Epos2Exception("Can't send data", e);
    }
    Thread waiter = new Thread(() -> {
      int code;
      try {
        code = printed.get(timeout == PARAM_DEFAULT ? DEFAULT_TIMEOUT : timeout, TimeUnit.MILLISECONDS)
            ? Epos2CallbackCode.CODE_SUCCESS : Epos2CallbackCode.CODE_ERR_DISCONNECT;
      } catch (Exception e) {
        code = Epos2CallbackCode.CODE_ERR_TIMEOUT;
      }
      pendingJobs.remove(jobId);
      ReceiveListener receiver = listener;
      if (receiver != null) {
        receiver.onPtrReceive(this, code, getStatus(), jobId);
      }
    }, "epos2-job-" + jobId);
    waiter.setDaemon(true);
    waiter.start();
  }

  /** Connection TRUE while the connection is open; online TRUE when the printer answers online. */
  public PrinterStatusInfo getStatus() {
    Socket connection = socket;
    boolean online = false;
    if (isOpen(connection)) {
      synchronized (statusReplies) {
        statusReplies.clear();
        try {
          send(connection, STATUS_REQUEST);
          Integer reply = statusReplies.poll(STATUS_TIMEOUT, TimeUnit.MILLISECONDS);
          online = reply != null && reply >= 0 && (reply & OFFLINE_BIT) == 0;
        } catch (IOException e) {
          close(connection);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
    return new PrinterStatusInfo(isOpen(connection) ? TRUE : FALSE, online ? TRUE : FALSE);
  }

  public void clearCommandBuffer() {
    synchronized (buffer) {
      buffer.reset();
    }
  }

  public void addText(String data) throws Epos2Exception {
    if (data == null) {
      throw new Epos2Exception("No text");
    }
    append(data.getBytes(TEXT_CHARSET));
  }

  public void addTextAlign(int align) throws Epos2Exception {
    if (isSet(align, 0, 2)) {
      append(ESC, 'a', align);
    }
  }

  public void addLineSpace(int linespc) throws Epos2Exception {
    if (isSet(linespc, 0, 255)) {
      append(ESC, '3', linespc);
    }
  }

  public synchronized void addTextSize(int width, int height) throws Epos2Exception {
    boolean widthSet = isSet(width, 1, 8);
    boolean heightSet = isSet(height, 1, 8);
    if (widthSet || heightSet) {
      textWidth = widthSet ? width : textWidth;
      textHeight = heightSet ? height : textHeight;
      append(GS, '!', (textWidth - 1) << 4 | (textHeight - 1));
    }
  }

  /** Each of reverse, underline and bold is TRUE or FALSE; color is 1 or 2. */
  public void addTextStyle(int reverse, int ul, int em, int color) throws Epos2Exception {
    boolean reverseSet = isSet(reverse, FALSE, TRUE);
    boolean ulSet = isSet(ul, FALSE, TRUE);
    boolean emSet = isSet(em, FALSE, TRUE);
    boolean colorSet = isSet(color, 1, 2);
    if (reverseSet) {
      append(GS, 'B', reverse);
    }
    if (ulSet) {
      append(ESC, '-', ul);
    }
    if (emSet) {
      append(ESC, 'E', em);
    }
    if (colorSet) {
      append(ESC, 'r', color - 1);
    }
  }

  public void addFeedLine(int line) throws Epos2Exception {
    if (isSet(line, 0, 255)) {
      append(ESC, 'd', line);
    }
  }

  /** Type 0 cuts where the paper is; type 1, and PARAM_DEFAULT, feed to the cutter first. */
  public void addCut(int type) throws Epos2Exception {
    if (!isSet(type, 0, 1) || type == 1) {
      append(GS, 'V', 65, 0);
    } else {
      append(GS, 'V', 0);
    }
  }

  /**
   * Appends the given region of the bitmap as a raster image (GS v 0): a pixel prints when its
   * brightness, after the gamma that brightness (0.1 to 10, PARAM_DEFAULT 1) gives, is below half.
   * Transparent pixels don't print. The color, mode, halftone and compress settings are taken as
   * they are: this printer prints one color, in one mode, uncompressed.
   */
  public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
      int halftone, double brightness, int compress) throws Epos2Exception {
    if (data == null || x < 0 || y < 0 || width < 1 || height < 1
        || x + width > data.getWidth() || y + height > data.getHeight()) {
      throw new Epos2Exception("Image region out of range");
    }
    double gamma = brightness == PARAM_DEFAULT ? 1.0 : brightness;
    if (gamma < 0.1 || gamma > 10.0) {
      throw new Epos2Exception("Brightness out of range: " + brightness);
    }
    int[] pixels = new int[width * height];
    data.getPixels(pixels, 0, width, x, y, width, height);
    int bytesPerRow = (width + 7) / 8;
    byte[] raster = new byte[bytesPerRow * height];
    for (int row = 0; row < height; row++) {
      for (int column = 0; column < width; column++) {
        int pixel = pixels[row * width + column];
        double luminance = (0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)) / 255;
        if (Color.alpha(pixel) >= 128 && Math.pow(luminance, 1 / gamma) < 0.5) {
          raster[row * bytesPerRow + column / 8] |= (byte) (0x80 >> (column % 8));
        }
      }
    }
    synchronized (buffer) {
      append(GS, 'v', '0', 0, bytesPerRow & 0xFF, bytesPerRow >> 8, height & 0xFF, height >> 8);
      buffer.writeBytes(raster);
    }
  }

  /** False for PARAM_DEFAULT, which leaves the setting as it is; throws when out of range. */
  private static boolean isSet(int value, int min, int max) throws Epos2Exception {
    if (value == PARAM_DEFAULT) {
      return false;
    }
    if (value < min || value > max) {
      throw new Epos2Exception("Parameter out of range: " + value);
    }
    return true;
  }

  private void append(int... command) {
    byte[] bytes = new byte[command.length];
    for (int i = 0; i < command.length; i++) {
      bytes[i] = (byte) command[i];
    }
    append(bytes);
  }

  private void append(byte[] bytes) {
    synchronized (buffer) {
      buffer.writeBytes(bytes);
    }
  }

  private Socket requireConnection() throws Epos2Exception {
    Socket connection = socket;
    if (!isOpen(connection)) {
      throw new Epos2Exception("Not connected");
    }
    return connection;
  }

  private static boolean isOpen(Socket connection) {
    return connection != null && !connection.isClosed();
  }

  private static void send(Socket connection, byte[] bytes) throws IOException {
    synchronized (connection) {
      connection.getOutputStream().write(bytes);
      connection.getOutputStream().flush();
    }
  }

  private static void close(Socket connection) {
    try {
      connection.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * Reads what the printer sends: a process ID reply (37H 22H, the job id, NUL) ends that job; any
   * other byte answers a status request. When the connection ends, pending jobs end unprinted.
   */
  private void readReplies(Socket connection) {
    try {
      InputStream in = connection.getInputStream();
      int b;
      while ((b = in.read()) >= 0) {
        if (b != JOB_REPLY_HEADER) {
          statusReplies.add(b);
          continue;
        }
        byte[] reply = in.readNBytes(6);
        if (reply.length == 6 && reply[0] == 0x22 && reply[5] == 0) {
          CompletableFuture<Boolean> job = pendingJobs.get(new String(reply, 1, 4, TEXT_CHARSET));
          if (job != null) {
            job.complete(true);
          }
        }
      }
    } catch (IOException ignored) {
    } finally {
      close(connection);
      statusReplies.add(-1);
      pendingJobs.values().forEach(job -> job.complete(false));
    }
  }
}
