/*
 * Tests PrinterModule against a loopback printer over TCP, checking both the promises and the
 * exact ESC/POS bytes the printer receives. Each test gets a fresh module from
 * DeliveryProviderPackage, with a resumed activity, location and GPS on, and Discovery pointed at
 * one printer. tearDown disconnects, then stops discovery and the printer. Printers are held or
 * stopped to see how pending, newer and offline jobs are rejected, and the main looper clock
 * drives discovery's ten-second timeout.
 */
package com.reactlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.LocationManager;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.Discovery;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.mirivo.deliveryproviderapp.DeliveryProviderPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.JsPromise;
import standin.LoopbackPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterModuleTest {
  private static final int ESC = 0x1B;
  private static final int GS = 0x1D;
  private static final byte[] CUT = {GS, 'V', 65, 0};

  private PrinterModule module;
  private LocationManager location;
  private LoopbackPrinter printer;

  @Before
  public void setUp() throws IOException {
    BridgeReactContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());
    context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    module = (PrinterModule) new DeliveryProviderPackage().createNativeModules(context).stream()
        .filter(m -> m.getName().equals("Printer")).findFirst().get();
    location = context.getSystemService(LocationManager.class);
    shadowOf(location).setLocationEnabled(true);
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    printer = new LoopbackPrinter("TM-T88", 0);
    System.setProperty(Discovery.HOSTS_PROPERTY, printer.address());
  }

  @After
  public void tearDown() throws InterruptedException {
    module.disconnectPrinter();
    // Discovery keeps its search in a static field, so a search left running would make the next
    // test's start throw. When no search runs, stop throws, and that exception is ignored.
    try {
      Discovery.stop();
    } catch (Epos2Exception notRunning) {
      // the test stopped it
    }
    printer.stop();
  }

  /**
   * Waits up to five seconds, because discovery and print results arrive after the call returns; a
   * promise that hasn't settled is still returned.
   */
  private static JsPromise call(Consumer<JsPromise> method) throws InterruptedException {
    JsPromise promise = new JsPromise();
    method.accept(promise);
    promise.await(5000);
    return promise;
  }

  /** Discovers and connects, as the app does; gives the target. */
  private String connect() throws InterruptedException {
    // Discovery resolves with "name,target"; connectPrinter takes the target after the comma and
    // resolves with the same pair.
    String target = ((String) call(module::startLookingForPrinter).getValue()).split(",")[1];
    assertEquals("TM-T88," + target, call(p -> module.connectPrinter(target, p)).getValue());
    return target;
  }

  /**
   * Strings give their bytes, arrays go in as they are, and a Character or Integer gives one byte,
   * so bytes(ESC, 'a', 1) is three bytes.
   */
  private static byte[] bytes(Object... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (Object part : parts) {
      if (part instanceof String) {
        out.writeBytes(((String) part).getBytes());
      } else if (part instanceof byte[]) {
        out.writeBytes((byte[]) part);
      } else {
        out.write(part instanceof Character ? (Character) part : (Integer) part);
      }
    }
    return out.toByteArray();
  }

  @Test
  public void discoveryGivesTheFirstPrinterAndStops() throws InterruptedException, IOException {
    LoopbackPrinter other = new LoopbackPrinter("TM-m30", 0);
    System.setProperty(Discovery.HOSTS_PROPERTY, printer.address() + "," + other.address());
    String first = "TM-T88,TCP:" + printer.address();
    // Only the first printer found settles the promise, even though the search goes on and finds
    // the second.
    assertEquals(first, call(module::startLookingForPrinter).getValue());
    Thread.sleep(1000); // discovery goes on, and reports the other printer too
    assertEquals(first, call(p -> module.connectPrinter("TCP:" + printer.address(), p)).getValue());
    assertFalse(call(module::stopLookingForPrinter).isRejected());
    assertTrue(call(module::stopLookingForPrinter).isRejected());
    other.stop();
  }

  @Test
  public void connectPrintAndDisconnect() throws InterruptedException {
    connect();
    assertFalse(call(module::printBuffer).isRejected());
    // With jobs held the printer doesn't answer, so stopping it leaves the pending job to be
    // rejected.
    printer.holdJobs(true);
    JsPromise unprinted = new JsPromise();
    module.printBuffer(unprinted);
    printer.stop();
    assertTrue(unprinted.await(5000));
    assertTrue(unprinted.isRejected());
    module.disconnectPrinter();
    assertEquals("Printer not initialized", call(module::printBuffer).getMessage());
  }

  @Test
  public void receiptReachesThePrinter() throws InterruptedException {
    connect();
    call(p -> module.setTextAlignment(1, p));
    call(p -> module.setTextStyle(1, 0, 2, p));
    call(p -> module.addTextLines(JavaOnlyArray.of("2x Pizza", "1x Cola"), p));
    call(p -> module.setLineSpacing(30, p));
    call(p -> module.addText("Total", p));
    call(p -> module.addHorizontalLine(3, p));
    call(p -> module.addFeedLines(2, p));
    // Alignment 3 is rejected and adds nothing, as the single alignment command in the expected
    // bytes shows.
    assertTrue(call(p -> module.setTextAlignment(3, p)).isRejected());
    assertFalse(call(module::printBuffer).isRejected());

    // One command per call, in order: alignment, character size, underline off and bold on from
    // setTextStyle, each line ended by a newline, spacing 30, three dashes for the line of 3, a
    // feed of 2, and then the cut.
    assertArrayEquals(bytes(ESC, 'a', 1, GS, '!', 0x11, ESC, '-', 0, ESC, 'E', 1, "2x Pizza\n1x Cola\n",
        ESC, '3', 30, "Total---", ESC, 'd', 2, CUT), printer.received());
  }

  @Test
  public void logoIsPrintedAsRaster() throws InterruptedException {
    connect();
    assertTrue(call(p -> module.addImage("no_such_image", 192, 64, p)).isRejected());
    assertFalse(call(p -> module.addImage("order_printout_logo", 192, 64, p)).isRejected());
    assertFalse(call(module::printBuffer).isRejected());

    byte[] received = printer.received();
    // Raster header GS v 0: 24 bytes per row (192 pixels / 8) and 64 rows, each count low byte
    // first.
    assertArrayEquals(bytes(GS, 'v', '0', 0, 24, 0, 64, 0), Arrays.copyOf(received, 8));
    assertEquals(0, received[8]);
    // Byte 12 of row 32 must be black, and the cut follows 24 × 64 = 1536 image bytes after the
    // 8-byte header.
    assertEquals((byte) 0xFF, received[8 + 32 * 24 + 12]);
    assertArrayEquals(CUT, Arrays.copyOfRange(received, 8 + 24 * 64, received.length));
  }

  @Test
  public void discoveryRejectsWithLocationOffForANewerSearchAndAfterTenSecondsWithNoPrinter() throws InterruptedException {
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    assertEquals("Location disabled", call(module::startLookingForPrinter).getMessage());

    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    printer.stop();
    JsPromise earlier = new JsPromise();
    module.startLookingForPrinter(earlier);
    // The clock is moved by hand. At 5 s a new search rejects the earlier one and starts its own
    // ten-second timer there, so the new search is still pending after 9999 ms and times out at
    // 10000.
    ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
    JsPromise search = new JsPromise();
    module.startLookingForPrinter(search);
    assertEquals("Other search incoming", earlier.getMessage());
    ShadowLooper.idleMainLooper(9999, TimeUnit.MILLISECONDS);
    assertFalse(search.isSettled());
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    assertEquals("Timeout", search.getMessage());
  }

  @Test
  public void printBufferRejectsWithoutPrinterOfflineAndForANewerJob() throws InterruptedException, IOException {
    assertEquals("Printer not initialized", call(module::printBuffer).getMessage());
    connect();

    // A held job is rejected as soon as a second one comes, and the second prints once jobs are
    // released.
    printer.holdJobs(true);
    JsPromise first = new JsPromise();
    module.printBuffer(first);
    JsPromise second = new JsPromise();
    module.printBuffer(second);
    assertEquals("Other job incoming", first.getMessage());
    printer.holdJobs(false);
    assertTrue(second.await(5000));
    assertFalse(second.isRejected());

    printer.stop();
    assertEquals("Printer is offline", call(module::printBuffer).getMessage());
  }

  @Test
  public void connectReusesAnOnlineConnectionOnly() throws InterruptedException, IOException {
    String stored = "TCP:" + printer.address();
    // Two connects to one online target are expected to share a connection; the loop gives the
    // printer up to five seconds to drop to one.
    call(p -> module.connectPrinter(stored, p));
    call(p -> module.connectPrinter(stored, p));
    assertFalse(call(module::printBuffer).isRejected()); // so the printer has taken both connections
    for (int i = 0; i < 50 && printer.connections() > 1; i++) {
      Thread.sleep(100);
    }
    assertEquals(1, printer.connections());

    String target = connect();
    assertEquals("TM-T88," + target, call(p -> module.connectPrinter("TCP:127.0.0.1:1", p)).getValue());

    int port = printer.port();
    printer.stop();
    // Once the printer is offline, the stored connection isn't reused and connecting fails. A new
    // printer on the same port then connects and prints.
    assertTrue(call(p -> module.connectPrinter(target, p)).isRejected());

    printer = new LoopbackPrinter("TM-T88", port);
    assertFalse(call(p -> module.connectPrinter(target, p)).isRejected());
    assertFalse(call(module::printBuffer).isRejected());
  }
}
