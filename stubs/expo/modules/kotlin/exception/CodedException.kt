// Stand-in for the Expo Modules runtime (expo-modules-core): errors that reach JavaScript.
package expo.modules.kotlin.exception

/**
 * Takes no cause, unlike expo-modules-core's CodedException.
 */
open class CodedException(val code: String, message: String) : Exception(message)

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost")

  class PermissionsModuleNotFound : CodedException("ERR_PERMISSIONS_MODULE_NOT_FOUND", "The permissions module was not found")
}
