/*
 * Stand-in for Expo modules core, which no registry serves in a form that builds here: the base of
 * an Expo module, its definition DSL (Name, AsyncFunction, OnActivityResult) and what the DSL
 * keeps, so that the host can call a function by its name.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class ModuleDefinitionData(
  val name: String,
  private val asyncFunctions: Map<String, (Promise) -> Unit>,
  val activityResultListeners: List<(Activity, OnActivityResultPayload) -> Unit>
) {
  /** Calls the async function of that name, as JavaScript does. */
  fun call(function: String, promise: Promise) {
    val body = asyncFunctions[function] ?: throw IllegalArgumentException("No function $function in $name")
    body(promise)
  }
}

class ModuleDefinitionBuilder {
  /**
   * Stays empty when Name isn't called, where Expo falls back to the module's class name.
   */
  private var name = ""
  private val asyncFunctions = linkedMapOf<String, (Promise) -> Unit>()
  private val activityResultListeners = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    asyncFunctions[name] = body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    activityResultListeners.add(body)
  }

  fun build() = ModuleDefinitionData(name, asyncFunctions, activityResultListeners)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
