/*
 * Part of a small working replacement of the Epson ePOS2 SDK, which no registry serves: printer
 * discovery. Instead of searching the network it probes, on its own thread and in rounds until
 * stopped, each host:port that the system property epos2.discovery.hosts names (comma-separated),
 * asks each one that answers for its name (ESC/POS GS I 67) and reports it once.
 */
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class Discovery {
  public static final String HOSTS_PROPERTY = "epos2.discovery.hosts";
  private static final int PROBE_TIMEOUT = 1000;
  private static final int ROUND_PAUSE = 500;
  private static final byte[] NAME_REQUEST = {0x1D, 'I', 67};
  private static final int NAME_REPLY_HEADER = 0x5F;

  private static Thread running;

  /**
   * The context and filter are not used here; the real SDK searches by the port and device types
   * that the FilterOption sets.
   */
  public static synchronized void start(Context context, FilterOption filter, DiscoveryListener listener)
      throws Epos2Exception {
    if (running != null) {
      throw new Epos2Exception("Discovery is already running");
    }
    String[] hosts = System.getProperty(HOSTS_PROPERTY, "").split(",");
    running = new Thread(() -> discover(hosts, listener), "epos2-discovery");
    running.setDaemon(true);
    running.start();
  }

  public static synchronized void stop() throws Epos2Exception {
    if (running == null) {
      throw new Epos2Exception("Discovery isn't running");
    }
    running.interrupt();
    running = null;
  }

  private static void discover(String[] hosts, DiscoveryListener listener) {
    Set<String> reported = new HashSet<>();
    Thread self = Thread.currentThread();
    while (!self.isInterrupted()) {
      for (String host : hosts) {
        String target = "TCP:" + host.trim();
        if (host.isBlank() || reported.contains(target)) {
          continue;
        }
        String name = probe(host.trim());
        if (name != null && !self.isInterrupted()) {
          reported.add(target);
          listener.onDiscovery(new DeviceInfo(name, target));
        }
      }
      try {
        Thread.sleep(ROUND_PAUSE);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** The name that the printer at host:port reports, or null when none answers. */
  private static String probe(String hostAndPort) {
    int colon = hostAndPort.lastIndexOf(':');
    try (Socket socket = new Socket()) {
      int port = Integer.parseInt(hostAndPort.substring(colon + 1));
      socket.connect(new InetSocketAddress(hostAndPort.substring(0, colon), port), PROBE_TIMEOUT);
      socket.setSoTimeout(PROBE_TIMEOUT);
      socket.getOutputStream().write(NAME_REQUEST);
      InputStream in = socket.getInputStream();
      if (in.read() != NAME_REPLY_HEADER) {
        return null;
      }
      ByteArrayOutputStream name = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) > 0) {
        name.write(b);
      }
      return b == 0 ? name.toString(StandardCharsets.ISO_8859_1) : null;
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }
}
