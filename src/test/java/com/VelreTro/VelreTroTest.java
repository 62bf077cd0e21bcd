/*
 * Checks VelreTro.getDeviceInfo under Robolectric against an MdmInfoProvider content provider
 * registered under its authority. An enrolled row comes back field by field, and every other case
 * gives only isEnrolled 0.
 */
package com.VelreTro;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.mirivo.deliveryproviderapp.DeliveryProviderPackage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.JsPromise;
import standin.MdmInfoProvider;

@RunWith(RobolectricTestRunner.class)
public class VelreTroTest {
  private final VelreTro module = (VelreTro) new DeliveryProviderPackage()
      .createNativeModules(new BridgeReactContext(RuntimeEnvironment.getApplication())).stream()
      .filter(m -> m.getName().equals("VelreTro")).findFirst().get();

  private Map<String, Object> deviceInfo() {
    JsPromise promise = new JsPromise();
    module.getDeviceInfo(promise);
    return ((JavaOnlyMap) promise.getValue()).toHashMap();
  }

  private static MdmInfoProvider mdmAgent() {
    return Robolectric.setupContentProvider(MdmInfoProvider.class, MdmInfoProvider.AUTHORITY);
  }

  @Test
  public void enrolledDeviceGivesTheAgentsValues() {
    // The first two arguments come back as the doubles isEnrolled and isManaged, and the last four
    // as imei, serial, gsmSerial and buildSerial.
    mdmAgent().setRow(1, 0, "356938035643809", "S1", "8944", "B1");
    assertEquals(Map.of("isEnrolled", 1.0, "isManaged", 0.0, "imei", "356938035643809", "serial", "S1",
        "gsmSerial", "8944", "buildSerial", "B1"), deviceInfo());
  }

  @Test
  public void missingProviderEmptyProviderAndNotEnrolledGiveIsEnrolledZeroAlone() {
    // Three cases in turn on one module: no provider registered yet, a provider with no row, and a
    // row whose enrolment flag is 0.
    assertEquals(Map.of("isEnrolled", 0.0), deviceInfo());
    MdmInfoProvider agent = mdmAgent();
    assertEquals(Map.of("isEnrolled", 0.0), deviceInfo());
    agent.setRow(0, 1, "356938035643809", "S1", "8944", "B1");
    assertEquals(Map.of("isEnrolled", 0.0), deviceInfo());
  }
}
