// Stand-in for the Expo Modules runtime (expo-modules-core): what a module is handed, and its promise.
package expo.modules.kotlin

import android.content.Context
import android.content.pm.PackageManager
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.exception.CodedException

class AppContext(
  val reactContext: Context?,
  val permissions: Permissions? = reactContext?.let(::ContextPermissions)
)

// Answers from the context's own grants; asking shows no dialog, so it answers the same way, and a
// denied permission can be asked again.
private class ContextPermissions(private val context: Context) : Permissions {
  override fun getPermissions(responseListener: (Map<String, PermissionsResponse>) -> Unit, vararg permissions: String) =
    responseListener(
      permissions.associateWith { permission ->
        val granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        PermissionsResponse(if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED, canAskAgain = true)
      }
    )

  override fun askForPermissions(responseListener: (Map<String, PermissionsResponse>) -> Unit, vararg permissions: String) =
    getPermissions(responseListener, *permissions)
}

/**
 * expo-modules-core's Promise is an interface the host implements; this class instead keeps the
 * outcome and isSettled for reading back, and settle exists only here.
 */
class Promise {
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  @Volatile
  var isSettled = false
    private set

  fun resolve(value: Any?) {
    this.value = value
    isSettled = true
  }

  fun reject(code: String, message: String?) {
    this.code = code
    this.message = message
    isSettled = true
  }

  // Runs [block], rejecting with the code and message of a CodedException that it throws.
  inline fun settle(block: () -> Unit) {
    try {
      block()
    } catch (exception: CodedException) {
      reject(exception.code, exception.message)
    }
  }
}
