/*
 * A React Native bridge module named "Printer" that finds a network receipt printer, connects to
 * it, queues formatting commands and prints them. startLookingForPrinter runs a discovery with a
 * timeout. The first device reported resolves the pending search with "name,target" and caches
 * that string in printerProps. connectPrinter then creates or reuses a Printer. The add and set
 * methods append commands to that printer's buffer, and printBuffer adds a cut and sends the
 * buffer. printBuffer's promise stays open until onPtrReceive settles it. One pending search is
 * held in bridgePromise and one pending job in printPromise.
 */
package com.reactlibrary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Handler;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.io.IOException;
import java.io.InputStream;

public class PrinterModule extends ReactContextBaseJavaModule implements ReceiveListener {
  ReactApplicationContext reactContext;
  /**
   * Set by initPrinter and cleared by disconnectPrinter, or by connectPrinter when it finds the
   * printer offline; the command methods append to whichever instance is held here.
   */
  private Printer printer = null;
  /**
   * Promise of the single pending search; every path that settles it sets it back to null, so a
   * later discovery event or timeout has nothing to settle.
   */
  private Promise bridgePromise = null;
  /**
   * Promise of the single pending print job, replaced and cleared only under the module's own
   * lock, because onPtrReceive settles it from another thread.
   */
  private Promise printPromise = null;
  private String printerProps = null;
  private Handler timeoutHandler;
  private Runnable discoveryTimeoutRunnable;

  /**
   * Discovery timeout in milliseconds, as postDelayed expects.
   */
  private Integer TIMEOUT = 10000;

  public PrinterModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "Printer";
  }

  private DiscoveryListener discoveryListener = new DiscoveryListener() {
    @Override
    public void onDiscovery(DeviceInfo deviceInfo) {
      // Stop discovery timeout runnable
      timeoutHandler.removeCallbacks(discoveryTimeoutRunnable);

      try {
        // Cached as "name,target", for the reported device only. connectPrinter later resolves
        // with this cached value, not with its own argument.
        if (bridgePromise != null) {
          printerProps = deviceInfo.getDeviceName() + "," + deviceInfo.getTarget();
        }
        bridgePromise.resolve(printerProps);
      } catch (Exception e){
      }
      // Cleared after the first reported device, so further devices from the still-running
      // discovery settle nothing.
      bridgePromise = null;
    }
  };

  @ReactMethod
  public void startLookingForPrinter(Promise promise) {
    // A still-pending earlier search is rejected, and its timeout removed, before this one starts.
    if (bridgePromise != null) {
      bridgePromise.reject("Other search incoming");
    }
    if (timeoutHandler != null) {
      timeoutHandler.removeCallbacks(discoveryTimeoutRunnable);
    }
    bridgePromise = promise;
    try {
      // Any earlier discovery is stopped before a new one starts, and a failure to stop is
      // ignored.
      Discovery.stop();
    } catch (Epos2Exception e) {
    }

    // Without GPS location enabled the search is rejected at once, and neither a timeout nor a
    // discovery is started.
    if (!getIsLocationEnabled()) {
      bridgePromise.reject("Location disabled");
      bridgePromise = null;
      return;
    }

    FilterOption discoveryOption = new FilterOption();
    discoveryOption.setPortType(2);
    discoveryOption.setDeviceType(1);
    discoveryOption.setDeviceModel(0);

    timeoutHandler = new Handler();
    // On timeout the discovery is stopped and the search rejected; if a device was already
    // reported, the promise is null and nothing is rejected.
    discoveryTimeoutRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          Discovery.stop();
        } catch (Epos2Exception e) {
        }

        if (bridgePromise != null) {
          bridgePromise.reject("Timeout");
          bridgePromise = null;
        }
      }
    };

    // Schedule runnable
    timeoutHandler.postDelayed(discoveryTimeoutRunnable, TIMEOUT);

    // Start discovering printers
    try {
      Discovery.start(getCurrentActivity().getApplicationContext(), discoveryOption, this.discoveryListener);
    } catch (Epos2Exception exception) {
      // A failed start cancels the timeout, so the timeout cannot later reject a promise that is
      // already rejected here.
      timeoutHandler.removeCallbacks(discoveryTimeoutRunnable);
      bridgePromise.reject(exception);
      bridgePromise = null;
    }
  }

  @ReactMethod
  public boolean getIsLocationEnabled() {
    try {
      LocationManager manager = (LocationManager) getCurrentActivity().getSystemService( Context.LOCATION_SERVICE );
      if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
  }

  @ReactMethod
  public void connectPrinter(String printerProps, Promise promise) {
    // The held printer is reused only when a discovery value is cached and its status shows it
    // still connected and online; the caller's printerProps is then ignored.
    if (printer != null && this.printerProps != null) {
      // Disconnecting old printer
      PrinterStatusInfo status = printer.getStatus();
      boolean disconnected = false;
      // Only an explicit FALSE counts as lost, so any other status value keeps the old connection.
      if (status.getConnection() == Printer.FALSE || status.getOnline() == Printer.FALSE) {
        disconnected = true;
      }

      if (disconnected) {
        printer.setReceiveEventListener(null);
        printer = null;
      } else {
        promise.resolve(this.printerProps);
        return;
      }
    }

    // A printer still held here (connected without a discovery) is disconnected before a new one.
    disconnectPrinter();
    // initPrinter replaces the printer field and registers this module to receive print results.
    if (initPrinter()) {
      try {
        printer.connect(printerProps, Printer.PARAM_DEFAULT);
        // Resolves with the discovery value, not the argument; after the offline branch above,
        // disconnectPrinter returns early, so that cached value survives.
        promise.resolve(this.printerProps);
      } catch (Epos2Exception e) {
        promise.reject(e);
      }
    } else {
      promise.reject("Failed to init");
    }
  }

  @ReactMethod
  public void disconnectPrinter() {
    // With no printer held this is a no-op, and printerProps is kept.
    if (printer == null) {
      return;
    }

    try {
      // Failures to end the transaction or disconnect are ignored, so the buffer is still cleared
      // and both references dropped.
      printer.endTransaction();
    } catch (final Epos2Exception e) {
    }

    try {
      printer.disconnect();
    } catch (final Epos2Exception e) {
    }

    printer.clearCommandBuffer();
    printer.setReceiveEventListener(null);
    printer = null;
    printerProps = null;
  }

  @ReactMethod
  public void stopLookingForPrinter(Promise promise) {
    try {
      Discovery.stop();
      promise.resolve(null);
    } catch (Epos2Exception exception) {
      promise.reject(exception);
    }
  }

  @ReactMethod
  public void printBuffer(Promise promise) {
    if (printer == null) {
      promise.reject("Printer not initialized");
      return;
    }
    PrinterStatusInfo status = printer.getStatus();

    // Checked before the pending job is touched, so an offline printer leaves an earlier pending
    // job as it was.
    if (status.getConnection() == Printer.FALSE || status.getOnline() == Printer.FALSE) {
      promise.reject("Printer is offline");
      return;
    }
    
    // A newer job rejects the pending one; printPromise is set before sending so that onPtrReceive
    // can find it.
    synchronized (this) {
      if (printPromise != null) {
        printPromise.reject("Other job incoming");
      }
      printPromise = promise;
    }

    try {
      printer.beginTransaction();
      // The cut goes after whatever the add and set methods have already queued.
      printer.addCut(Printer.PARAM_DEFAULT);
      printer.sendData(20000);
      // On success the promise stays open until onPtrReceive settles it.
      printer.endTransaction();
      printer.clearCommandBuffer();
    } catch (Epos2Exception e) {
      // A failed job ends its transaction and empties the buffer, so the next job starts clean.
      try {
        printer.endTransaction();
      } catch (Epos2Exception ignored) {
      }
      printer.clearCommandBuffer();
      synchronized (this) {
        printPromise = null;
      }
      promise.reject(e);
    }
  }

  @ReactMethod
  public void setTextAlignment(Integer alignment, Promise promise) {
    try {
      printer.addTextAlign(alignment);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void setLineSpacing(Integer lineSpacing, Promise promise) {
    try {
      printer.addLineSpace(lineSpacing);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void addText(String text, Promise promise) {
    try {
      printer.addText(text);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void addTextLines(ReadableArray lines, Promise promise) {
    try {
      // Each entry becomes its own text command ending in a newline, e.g. ["a","b"] adds "a\n"
      // then "b\n"; an empty array adds nothing and still resolves.
      for (Integer i = 0; i < lines.size(); i++) {
        printer.addText(lines.getString(i) + "\n");
      }
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void setTextStyle(Integer styleBold, Integer styleUnderline, Integer styleSize, Promise promise) {
    try {
      // The same value is passed as both width and height.
      printer.addTextSize(styleSize, styleSize);
      printer.addTextStyle(Printer.PARAM_DEFAULT, styleUnderline, styleBold, Printer.PARAM_DEFAULT);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void addFeedLines(Integer numLines, Promise promise) {
    try {
      printer.addFeedLine(numLines);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void addHorizontalLine(Integer width, Promise promise) {
    try {
      // Adds width separate "-" commands, e.g. 3 gives "---"; zero or a negative width adds none
      // and still resolves.
      for (Integer i = 0; i < width; i++) {
        printer.addText("-");
      }
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void addImage(String imagePath, Integer width, Integer height, Promise promise) {
    try {
      Resources resources = getReactApplicationContext().getResources();
      // imagePath must name a raw resource in the app's own package. getIdentifier returns 0 when
      // no such resource exists, and opening it then throws NotFoundException.
      int id = resources.getIdentifier(imagePath, "raw", getReactApplicationContext().getPackageName());

      Bitmap bitmap;
      try (InputStream image = resources.openRawResource(id)) {
        bitmap = BitmapFactory.decodeStream(image);
      }
      // The decoded bitmap is placed from its origin (0,0) over width by height pixels.
      printer.addImage(bitmap, 0, 0, width, height, Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT);
      promise.resolve(null);
    } catch (Epos2Exception | IOException | Resources.NotFoundException e) {
      promise.reject(e);
    }
  }

  private boolean initPrinter() {
    try {
      // If construction throws, the field is not assigned and false makes connectPrinter reject
      // with "Failed to init".
      printer = new Printer(0, 0, this.getCurrentActivity().getApplicationContext());
      printer.setReceiveEventListener(this);
      return true;
    } catch (Epos2Exception e) {
      return false;
    }
  }

  @Override
  public void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobid) {
    // Only a success code resolves the job; any other code rejects it. The status is not inspected.
    new Thread(new Runnable() {
      @Override
      public void run() {
        synchronized (PrinterModule.this) {
          if (printPromise != null) {
            if (code == Epos2CallbackCode.CODE_SUCCESS) {
              printPromise.resolve(null);
            } else {
              printPromise.reject("Print failed: " + code);
            }
            // Cleared so that a later callback cannot settle the same job again.
            printPromise = null;
          }
        }
      }
    }).start();
  }
}
