// Stand-in for the Expo Modules runtime (expo-modules-core): a module, its functions, and one call.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  // Handed in by the host before any call.
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  init {
    body()
  }

  fun Name(name: String) {
    this.name = name
  }

  // The body settles the promise itself. Generic, so that a lambda without parameters takes the
  // plainer overload below.
  @JvmName("AsyncFunctionWithPromise")
  @Suppress("UNCHECKED_CAST")
  fun <P> AsyncFunction(name: String, body: (P) -> Unit) {
    functions[name] = { _, promise -> body(promise as P) }
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  // Completed by an infix such as expo.modules.kotlin.functions.Coroutine.
  fun AsyncFunction(name: String) = AsyncFunctionBuilder { function -> functions[name] = function }

  // The host's part of one JavaScript call: runs the function with its arguments and settles the
  // promise, or rejects it with the code and message of a CodedException.
  fun call(name: String, args: List<Any?>, promise: Promise) {
    val function = functions.getValue(name)
    // An exception that is not a CodedException propagates to the caller here; expo-modules-core
    // rejects the promise with it instead.
    promise.settle { function(args, promise) }
  }
}

class AsyncFunctionBuilder(val register: ((List<Any?>, Promise) -> Unit) -> Unit)
