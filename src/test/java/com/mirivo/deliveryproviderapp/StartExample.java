/*
 * Runs every native module the app registers through one scripted Robolectric session, in the
 * order an app would use them. The printer steps depend on that order: discovery must give a
 * target before connectPrinter, the formatting calls fill what printBuffer sends, and discovery
 * and the loopback printer are stopped at the end. Battery optimisation goes through an Expo
 * AppContext rather than the React package, and its suggestion settles only when onActivityResult
 * is fed back.
 */
package com.mirivo.deliveryproviderapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.VelreTro.VelreTro;
import com.elbetec.DataPointCollectorModule;
import com.epson.epos2.discovery.Discovery;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.reactlibrary.PrinterModule;

import expo.modules.batteryoptimization.BatteryOptimizationModule;
import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.modules.ModuleDefinitionData;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import standin.JsPromise;
import standin.LoopbackPrinter;
import standin.MdmInfoProvider;

/**
 * The start: does the host's part (React context, resumed activity, stand-ins), takes the modules
 * from the package, calls each job as JavaScript would and prints what each promise gives. Run it
 * with `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void run() throws Exception {
    // The host's part: the React context with a resumed activity as its current activity.
    Application application = RuntimeEnvironment.getApplication();
    ReactApplicationContext reactContext = new BridgeReactContext(application);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Makes the activity current; the battery suggestion later starts its settings request from
    // this activity.
    reactContext.onHostResume(activity);

    // The device and the other apps, as the stand-ins give them.
    MdmInfoProvider mdm = Robolectric.setupContentProvider(MdmInfoProvider.class, MdmInfoProvider.AUTHORITY);
    mdm.setRow(1, 1, "356938035643809", "R58M12ABCDE", "8944100000000000001", "R58M12ABCDE");
    // Level 80 of 100 while charging, kept as a sticky broadcast for the collector to read.
    application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(accelerometer).setName("Accelerometer");
    shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    LocationManager location = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    // With GPS off, PrinterModule rejects discovery as "Location disabled", as PrinterModuleTest
    // shows.
    shadowOf(location).setLocationEnabled(true);
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    LoopbackPrinter printer = new LoopbackPrinter("TM-m30", 0);
    // Discovery probes only the hosts that this property names, so the property must be set before
    // any search starts.
    System.setProperty(Discovery.HOSTS_PROPERTY, printer.address());

    Map<String, NativeModule> modules = new HashMap<>();
    // Modules are keyed by getName, so each one is fetched below by its JavaScript name rather
    // than by its place in the list.
    for (NativeModule module : new DeliveryProviderPackage().createNativeModules(reactContext)) {
      modules.put(module.getName(), module);
    }

    // 1: MDM enrolment.
    VelreTro velreTro = (VelreTro) modules.get("VelreTro");
    call("VelreTro.getDeviceInfo()", velreTro::getDeviceInfo);

    // 2: device data points (the values of "69", the environment, are only counted here).
    DataPointCollectorModule collector = (DataPointCollectorModule) modules.get("DataPointCollector");
    // There is no label, so call prints nothing here; the map is printed below with array 69
    // reduced to its size.
    JsPromise data = call(null, collector::getDeviceData);
    JavaOnlyMap points = (JavaOnlyMap) data.getValue();
    // A TreeMap orders the keys as strings, so "13" prints before "2".
    Map<String, Object> shown = new TreeMap<>(points.toHashMap());
    shown.put("69", points.getArray("69").size() + " values");
    System.out.println("DataPointCollector.getDeviceData() -> " + shown);

    // 3 to 6: find the printer, connect, print a receipt with the logo.
    PrinterModule printerModule = (PrinterModule) modules.get("Printer");
    System.out.println("Printer.getIsLocationEnabled() -> " + printerModule.getIsLocationEnabled());
    JsPromise found = call("Printer.startLookingForPrinter()", printerModule::startLookingForPrinter);
    // The promise gives "name,target", such as "TM-m30,TCP:" followed by the printer's address.
    // The part after the comma is what connectPrinter takes.
    String target = ((String) found.getValue()).split(",")[1];
    call("Printer.connectPrinter(\"" + target + "\")", p -> printerModule.connectPrinter(target, p));
    // These calls add to the buffer that printBuffer sends, and printBuffer then ends it with a
    // cut.
    call("Printer.setTextAlignment(1)", p -> printerModule.setTextAlignment(1, p));
    call("Printer.setTextStyle(1, 0, 2)", p -> printerModule.setTextStyle(1, 0, 2, p));
    call("Printer.addText(\"Order 1042\\n\")", p -> printerModule.addText("Order 1042\n", p));
    call("Printer.setTextStyle(0, 1, 1)", p -> printerModule.setTextStyle(0, 1, 1, p));
    call("Printer.setTextAlignment(0)", p -> printerModule.setTextAlignment(0, p));
    call("Printer.setLineSpacing(30)", p -> printerModule.setLineSpacing(30, p));
    call("Printer.addTextLines([...])",
        p -> printerModule.addTextLines(JavaOnlyArray.of("2x Margherita  18.00", "1x Cola  2.50"), p));
    call("Printer.addHorizontalLine(20)", p -> printerModule.addHorizontalLine(20, p));
    call("Printer.addFeedLines(2)", p -> printerModule.addFeedLines(2, p));
    call("Printer.addImage(\"order_printout_logo\", 192, 64)",
        p -> printerModule.addImage("order_printout_logo", 192, 64, p));
    call("Printer.printBuffer()", printerModule::printBuffer);
    System.out.println("The printer received: " + printer.transcript());
    // disconnectPrinter takes no promise, so it is called directly rather than through call.
    printerModule.disconnectPrinter();
    System.out.println("Printer.disconnectPrinter() -> done");
    // Discovery keeps probing after the first printer is found, until it is stopped here.
    call("Printer.stopLookingForPrinter()", printerModule::stopLookingForPrinter);
    printer.stop();

    // 7 and 8: battery optimisation, through the Expo host.
    AppContext appContext = new AppContext(reactContext);
    // register binds the Expo module to this AppContext; its functions are then called by name
    // through the returned definition.
    ModuleDefinitionData battery = appContext.register(new BatteryOptimizationModule());
    call("BatteryOptimization.isBatteryOptimizationDisabled()", p -> battery.call("isBatteryOptimizationDisabled", p));
    shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE))
        .setIgnoringBatteryOptimizations(application.getPackageName(), true);
    call("BatteryOptimization.isBatteryOptimizationDisabled() once exempt",
        p -> battery.call("isBatteryOptimizationDisabled", p));
    JsPromise suggestion = new JsPromise();
    battery.call("suggestDisablingBatteryOptimization", suggestion);
    // The suggestion started an activity for result from the current activity, and its action and
    // package URI are printed.
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    System.out.println("BatteryOptimization.suggestDisablingBatteryOptimization() started "
        + request.getAction() + " " + request.getData());
    // Feeding back the suggestion's request code with RESULT_OK settles the pending promise, which
    // BatteryOptimizationModuleTest expects to resolve with "ok".
    appContext.onActivityResult(activity, BatteryOptimizationModule.SUGGEST_DISABLE_OPTIMIZATION_REQUEST,
        Activity.RESULT_OK, null);
    System.out.println("  and the user said yes -> " + suggestion);
  }

  /**
   * Runs one module method with a fresh promise and waits up to 15 seconds, because discovery and
   * printing settle later. It prints the outcome only when given a label.
   */
  private static JsPromise call(String what, Consumer<JsPromise> method) throws InterruptedException {
    JsPromise promise = new JsPromise();
    method.accept(promise);
    promise.await(15000);
    if (what != null) {
      System.out.println(what + " -> " + promise);
    }
    return promise;
  }
}
