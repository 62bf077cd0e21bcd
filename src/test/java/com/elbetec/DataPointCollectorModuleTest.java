/*
 * Tests DataPointCollectorModule.getDeviceData under Robolectric by setting device state through
 * the platform and then reading the points from the resolved map, where numeric strings are the
 * keys. Battery, sensors and Wi-Fi come from a sticky broadcast and from shadow services.
 * Permissions are granted between calls to see which keys appear. Shadows of TelephonyManager and
 * Build throw SecurityException to show what a refused identifier leaves behind.
 */
package com.elbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.mirivo.deliveryproviderapp.DeliveryProviderPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;

import standin.JsPromise;

@RunWith(RobolectricTestRunner.class)
public class DataPointCollectorModuleTest {
  private final Application application = RuntimeEnvironment.getApplication();
  private final DataPointCollectorModule module = (DataPointCollectorModule) new DeliveryProviderPackage()
      .createNativeModules(new BridgeReactContext(application)).stream()
      .filter(m -> m.getName().equals("DataPointCollector")).findFirst().get();

  private JavaOnlyMap deviceData() {
    JsPromise promise = new JsPromise();
    module.getDeviceData(promise);
    return (JavaOnlyMap) promise.getValue();
  }

  @Test
  public void getDeviceDataGivesBuildDisplayBatteryAndSensorPoints() {
    // A sticky broadcast stays on hand after it is sent, so the module sees level 55; a FULL
    // status is expected to read as charging.
    application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 55)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
    Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    shadowOf(gyroscope).setName("Gyroscope");
    shadowOf(application.getSystemService(SensorManager.class)).addSensor(gyroscope);

    JavaOnlyMap data = deviceData();

    assertEquals(Build.MANUFACTURER, data.getString("1"));
    assertEquals(Build.MODEL, data.getString("2"));
    assertEquals(Build.VERSION.SDK_INT, data.getInt("13"));
    assertEquals(Build.VERSION.RELEASE, data.getString("14"));
    assertTrue(data.getInt("25") > 0 && data.getInt("23") > 0);
    assertEquals(55, data.getMap("73").getInt("level"));
    assertTrue(data.getMap("73").getBoolean("charging"));
    // Sensors are keyed by name, and a shadow sensor given only a name is expected to yield
    // "null/0".
    assertEquals("null/0", data.getMap("72").getString("Gyroscope"));
  }

  @Test
  public void phoneAndWifiPointsNeedTheirPermissions() {
    DhcpInfo dhcp = new DhcpInfo();
    dhcp.ipAddress = 20 << 24 | 1 << 16 | 168 << 8 | 192;
    shadowOf(application.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
    String[] phoneKeys = {"29", "30", "31", "32"};
    String[] wifiKeys = {"49", "50", "51", "52", "53", "54", "55", "56", "57", "58", "59", "60", "61"};

    // Three calls with growing permissions: none, then READ_PHONE_STATE, then ACCESS_WIFI_STATE as
    // well.
    JavaOnlyMap none = deviceData();
    shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    JavaOnlyMap phone = deviceData();
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
    JavaOnlyMap both = deviceData();

    for (String key : phoneKeys) {
      // There is one sign per call, so "-++" means the key is absent without permission and
      // present from READ_PHONE_STATE on. The key is the failure message.
      assertEquals(key, "-++", (none.hasKey(key) ? "+" : "-") + (phone.hasKey(key) ? "+" : "-") + (both.hasKey(key) ? "+" : "-"));
    }
    for (String key : wifiKeys) {
      // Wi-Fi keys appear only in the last call, because READ_PHONE_STATE alone doesn't bring
      // them.
      assertEquals(key, "--+", (none.hasKey(key) ? "+" : "-") + (phone.hasKey(key) ? "+" : "-") + (both.hasKey(key) ? "+" : "-"));
    }
    assertEquals("192.168.1.20", both.getString("55"));
  }

  /** Android 11 and later, to an app that isn't privileged: READ_PHONE_STATE isn't enough for these. */
  @Implements(TelephonyManager.class)
  public static class RefusingTelephony extends ShadowTelephonyManager {
    @Implementation
    protected String getLine1Number() {
      // Throwing, rather than returning null, tests that each refused value is caught on its own
      // instead of failing the whole call.
      throw new SecurityException("READ_PHONE_NUMBERS");
    }

    @Implementation
    protected String getDeviceId() {
      throw new SecurityException("READ_PRIVILEGED_PHONE_STATE");
    }

    @Implementation
    protected String getSimSerialNumber() {
      throw new SecurityException("READ_PRIVILEGED_PHONE_STATE");
    }
  }

  /**
   * Refusing the serial here is expected to drop key 12 altogether, while refused telephony keys
   * come back as empty strings.
   */
  @Implements(Build.class)
  public static class RefusingBuild extends ShadowBuild {
    @Implementation
    protected static String getSerial() {
      throw new SecurityException("READ_PRIVILEGED_PHONE_STATE");
    }
  }

  @Test
  @Config(shadows = {RefusingTelephony.class, RefusingBuild.class})
  public void phoneIdentifiersThatThePlatformRefusesAreLeftEmpty() {
    // The permission is granted so the module gets as far as the throwing calls instead of leaving
    // the phone keys out.
    shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);

    JavaOnlyMap data = deviceData();

    assertEquals(Build.MODEL, data.getString("2"));
    assertEquals("", data.getString("29"));
    assertEquals("", data.getString("30"));
    assertEquals("", data.getString("32"));
    assertFalse(data.hasKey("12"));
  }
}
