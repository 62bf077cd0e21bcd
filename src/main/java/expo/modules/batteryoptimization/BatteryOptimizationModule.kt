/*
 * Exposes two asynchronous functions to JavaScript: one reports whether this app is exempt from
 * Android battery optimization, and the other opens the system prompt that asks the user to grant
 * the exemption. The prompt's promise is kept in a single field until the activity-result listener
 * settles it with a string outcome matched by request code. Only one prompt promise is tracked at
 * a time, so a newer request first resolves the older one as a timing conflict.
 */
package expo.modules.batteryoptimization

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BatteryOptimizationModule : Module() {
  companion object {
    private const val MODULE_NAME = "BatteryOptimizationModule"
    const val TAG = MODULE_NAME
    /**
     * Tags the prompt launch so the result listener ignores results from other activities.
     */
    const val SUGGEST_DISABLE_OPTIMIZATION_REQUEST = 1
    const val SUGGESTION_RESPONSE_TYPE_CANCELED = "canceled"
    const val SUGGESTION_RESPONSE_TYPE_OK = "ok"
    const val SUGGESTION_RESPONSE_TYPE_OTHER = "other"
    const val SUGGESTION_RESPONSE_TYPE_TIMING_CONFLICT = "timing_conflict"
  }

  /**
   * Non-null only between launching the prompt and either receiving its result or failing to
   * launch.
   */
  private var latestSuggestionPromise: Promise? = null

  // Each module class must implement the definition function. The definition consists of components
  // that describes the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    Name("BatteryOptimization")

    // Battery optimization related functions
    AsyncFunction("isBatteryOptimizationDisabled") { promise: Promise ->
      val context = appContext.reactContext as Context
      val packageName = context.packageName
      val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
      if (powerManager?.isIgnoringBatteryOptimizations(packageName) == true) {
        promise.resolve(true)
      } else {
        promise.resolve(false)
      }
    }

    AsyncFunction("suggestDisablingBatteryOptimization") { promise: Promise ->
      if (latestSuggestionPromise != null) {
        Log.w(TAG, "Received new disablement request while processing previous request.")
        // Settled before being overwritten, so the earlier caller is not left waiting forever.
        latestSuggestionPromise?.resolve(SUGGESTION_RESPONSE_TYPE_TIMING_CONFLICT)
      }
      latestSuggestionPromise = promise
      val context = appContext.reactContext as Context
      val packageName = context.packageName
      val settingsIntent = Intent().apply {
        action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        data = Uri.parse("package:$packageName")
        // Clears the new-task flag, because a new-task launch for a result reports cancellation at
        // once instead of the user's choice.
        flags = flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
      }
      try {
        appContext.throwingActivity.startActivityForResult(settingsIntent, SUGGEST_DISABLE_OPTIMIZATION_REQUEST, null)
      } catch (e: Exception) {
        // The screen didn't start, so no result will come: the next request isn't a conflict.
        latestSuggestionPromise = null
        // Rethrown so the failure still reaches the JavaScript caller.
        throw e
      }
    }

    // Set up listener to resolve promise after Android prompt finishes
    OnActivityResult { _, (requestCode, resultCode, _) ->
      if (requestCode == SUGGEST_DISABLE_OPTIMIZATION_REQUEST) {
        if (latestSuggestionPromise != null) {
          // Tapping allow gives RESULT_OK and resolves "ok", backing out gives RESULT_CANCELED and
          // resolves "canceled", and any other code resolves "other".
          when(resultCode) {
            Activity.RESULT_OK -> latestSuggestionPromise?.resolve(SUGGESTION_RESPONSE_TYPE_OK)
            Activity.RESULT_CANCELED -> latestSuggestionPromise?.resolve(SUGGESTION_RESPONSE_TYPE_CANCELED)
            else -> latestSuggestionPromise?.resolve(SUGGESTION_RESPONSE_TYPE_OTHER)
          }
          // Cleared so the next request is not treated as a conflict.
          latestSuggestionPromise = null
        }
      }
    }
  }
}
