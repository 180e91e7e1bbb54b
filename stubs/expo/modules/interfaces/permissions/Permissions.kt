// Stand-in for the Expo Modules runtime (expo-modules-core): the permissions module.
package expo.modules.interfaces.permissions

interface Permissions {
  fun getPermissions(responseListener: (Map<String, PermissionsResponse>) -> Unit, vararg permissions: String)

  fun askForPermissions(responseListener: (Map<String, PermissionsResponse>) -> Unit, vararg permissions: String)
}

data class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean)

/**
 * Has no undetermined status, unlike expo-modules-core's PermissionsStatus.
 */
enum class PermissionsStatus {
  GRANTED,
  DENIED
}
