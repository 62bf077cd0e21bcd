/*
 * Tests the Expo BatteryOptimizationModule through an AppContext on a React context with a resumed
 * current activity, calling its functions by name with a JsPromise. A suggestion starts the
 * ignore-optimizations settings request for result with request code 1. It stays pending until
 * onActivityResult with that code gives "ok", "canceled" or "other".
 */
package expo.modules.batteryoptimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.BridgeReactContext;

import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.modules.ModuleDefinitionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.JsPromise;

@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationModuleTest {
  private final Application application = RuntimeEnvironment.getApplication();
  private Activity activity;
  private AppContext appContext;
  private ModuleDefinitionData module;

  @Before
  public void setUp() {
    BridgeReactContext reactContext = new BridgeReactContext(application);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    reactContext.onHostResume(activity);
    appContext = new AppContext(reactContext);
    module = appContext.register(new BatteryOptimizationModule());
  }

  private JsPromise call(String function) {
    JsPromise promise = new JsPromise();
    module.call(function, promise);
    return promise;
  }

  @Test
  public void isBatteryOptimizationDisabledFollowsTheExemption() {
    // The result follows PowerManager's exemption for this package: false until the shadow marks
    // the package as ignoring optimizations.
    assertEquals(false, call("isBatteryOptimizationDisabled").getValue());
    shadowOf(application.getSystemService(PowerManager.class))
        .setIgnoringBatteryOptimizations(application.getPackageName(), true);
    assertEquals(true, call("isBatteryOptimizationDisabled").getValue());
  }

  @Test
  public void suggestionOpensTheRequestAndGivesItsResult() {
    // RESULT_FIRST_USER here stands for a result code other than OK and CANCELED, and is expected
    // to give "other".
    int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER};
    String[] answers = {"ok", "canceled", "other"};
    for (int i = 0; i < results.length; i++) {
      JsPromise suggestion = call("suggestDisablingBatteryOptimization");
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.intent.getAction());
      assertEquals("package:" + application.getPackageName(), started.intent.getDataString());
      assertEquals(1, started.requestCode);
      assertFalse(suggestion.isSettled());
      appContext.onActivityResult(activity, 1, results[i], null);
      assertEquals(answers[i], suggestion.getValue());
    }
  }

  @Test
  public void aSecondRequestSettlesTheFirstWithTimingConflict() {
    // A second suggestion while one is pending resolves the first with "timing_conflict" rather
    // than rejecting it, and is itself left pending.
    JsPromise first = call("suggestDisablingBatteryOptimization");
    JsPromise second = call("suggestDisablingBatteryOptimization");
    assertEquals("timing_conflict", first.getValue());
    assertFalse(second.isSettled());
  }

  @Test
  public void resultsForAnotherRequestOrWithNonePendingResolveNothing() {
    // A result with nothing pending is dropped and doesn't settle the later suggestion; a result
    // for request code 2 is ignored too.
    appContext.onActivityResult(activity, 1, Activity.RESULT_OK, null);
    JsPromise suggestion = call("suggestDisablingBatteryOptimization");
    appContext.onActivityResult(activity, 2, Activity.RESULT_OK, null);
    assertFalse(suggestion.isSettled());
    // Only the first matching result counts: CANCELED settles the suggestion, the OK after it
    // finds nothing pending, and a fresh suggestion starts pending again.
    appContext.onActivityResult(activity, 1, Activity.RESULT_CANCELED, null);
    appContext.onActivityResult(activity, 1, Activity.RESULT_OK, null);
    assertEquals("canceled", suggestion.getValue());
    assertFalse(call("suggestDisablingBatteryOptimization").isSettled());
  }
}
