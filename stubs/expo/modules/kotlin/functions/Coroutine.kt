// Stand-in for the Expo Modules runtime (expo-modules-core): an async function that suspends.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.records.recordFrom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// The body runs off the calling thread, so a caller on the main thread can go on serving its looper.
inline infix fun <reified P : Record> AsyncFunctionBuilder.Coroutine(noinline body: suspend (P) -> Any?) {
  register { args, promise ->
    val argument = recordFrom(P::class.java, args.firstOrNull() as Map<*, *>?)
    CoroutineScope(Dispatchers.Default).launch {
      // Other exceptions leave the promise unsettled here, whereas expo-modules-core rejects with
      // them.
      promise.settle { promise.resolve(body(argument)) }
    }
  }
}
