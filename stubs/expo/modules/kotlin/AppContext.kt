/*
 * Stand-in for Expo modules core, which no registry serves in a form that builds here: the app
 * context that the Expo host gives each module it creates. It keeps the definitions of its modules
 * and hands an activity result to their OnActivityResult listeners.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload

class AppContext(val reactContext: Context?) {
  private val definitions = mutableListOf<ModuleDefinitionData>()

  /** The current activity; throws when there is none. */
  val throwingActivity: Activity
    get() = (reactContext as? ReactContext)?.currentActivity
      ?: throw IllegalStateException("The current activity isn't available")

  /** What the host does with a module it creates: sets this context on it and keeps its definition. */
  fun register(module: Module): ModuleDefinitionData {
    module.appContext = this
    return module.definition().also { definitions.add(it) }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    for (definition in definitions) {
      definition.activityResultListeners.forEach { it(activity, payload) }
    }
  }
}
