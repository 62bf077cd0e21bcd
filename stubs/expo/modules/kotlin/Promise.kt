/*
 * Stand-in for Expo modules core, which no registry serves in a form that builds here: the promise
 * that an async function settles, with just the member that the modules here call.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
}
