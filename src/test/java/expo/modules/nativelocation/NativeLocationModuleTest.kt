/*
 * Exercises NativeLocationModule through the example's helpers on Robolectric, with a new module
 * for every test because JUnit makes a new test instance for each method. Each test sets grants,
 * fixes and provider switches, calls a function by name, and checks either the resolved map or the
 * rejection code. Options are given as Doubles, the way JavaScript numbers arrive.
 */
package expo.modules.nativelocation

import android.content.pm.PackageInfo
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.AppContext
import expo.modules.nativelocation.NativeLocationExample.Companion.addFix
import expo.modules.nativelocation.NativeLocationExample.Companion.call
import expo.modules.nativelocation.NativeLocationExample.Companion.grant
import expo.modules.nativelocation.NativeLocationExample.Companion.locationManager
import expo.modules.nativelocation.NativeLocationExample.Companion.newModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeLocationModuleTest {
  private val module = newModule()

  @Before
  fun enableNetworkProvider() {
    // Robolectric's network provider starts switched off.
    shadowOf(locationManager).setProviderEnabled(NETWORK_PROVIDER, true)
  }

  /**
   * No options give an empty map, and position("timeoutMs" to 200.0) passes {timeoutMs=200.0}.
   */
  private fun position(vararg options: Pair<String, Double>) =
    call(module, "getCurrentPositionAsync", mapOf(*options))

  /**
   * Only for calls that are expected to resolve: a rejected promise has a null value, and the cast
   * then throws.
   */
  private fun source(vararg options: Pair<String, Double>) = (position(*options).value as Map<*, *>)["source"]

  @Suppress("UNCHECKED_CAST")
  private fun probe(): Map<String, Map<String, Any?>> {
    // 200 ms keeps every silent provider's wait short, and the result list is keyed by provider
    // name.
    val result = call(module, "probeProvidersAsync", mapOf("timeoutMs" to 200.0)).value as List<Map<String, Any?>>
    return result.associateBy { it["provider"] as String }
  }

  private fun answer(granted: Boolean, precise: Boolean, canAskAgain: Boolean) =
    mapOf("granted" to granted, "precise" to precise, "canAskAgain" to canAskAgain)

  @Test
  fun getPermissionAsync() {
    grant("fine", "coarse")
    // With both grants the answer is granted and precise; canAskAgain is true because
    // ContextPermissions always gives true.
    assertEquals(answer(true, true, true), call(module, "getPermissionAsync").value)
  }

  @Test
  fun requestPermissionAsync() {
    // Nothing is granted, and requesting answers the same as checking, so the answer stays denied
    // but askable again.
    assertEquals(answer(false, false, true), call(module, "requestPermissionAsync").value)
  }

  @Test
  fun permissionAnswerFollowsEachPermission() {
    grant("coarse")
    assertEquals(answer(true, false, true), call(module, "getPermissionAsync").value)

    // Denies everything and forbids asking again; asking answers the same as checking.
    val refused = object : Permissions {
      override fun getPermissions(responseListener: (Map<String, PermissionsResponse>) -> Unit, vararg permissions: String) =
        responseListener(permissions.associateWith { PermissionsResponse(PermissionsStatus.DENIED, canAskAgain = false) })

      override fun askForPermissions(responseListener: (Map<String, PermissionsResponse>) -> Unit, vararg permissions: String) =
        getPermissions(responseListener, *permissions)
    }
    // Same module, new permissions: the coarse grant the application still holds no longer counts,
    // since every answer now comes from refused.
    module.appContext = AppContext(RuntimeEnvironment.getApplication(), refused)
    assertEquals(answer(false, false, false), call(module, "requestPermissionAsync").value)
  }

  @Test
  fun getCurrentPositionAsync() {
    grant("fine")
    addFix(GPS_PROVIDER, 52.52, 13.405, 8.0, 0)
    val fix = position().value as Map<*, *>
    assertEquals(52.52, fix["latitude"])
    assertEquals("gps", fix["source"])
  }

  @Test
  fun positionIsRefusedWithoutPermissionOrServices() {
    assertEquals("ERR_LOCATION_PERMISSION_DENIED", position().code)

    grant("fine")
    shadowOf(locationManager).setLocationEnabled(false)
    assertEquals("ERR_LOCATION_SERVICES_DISABLED", position().code)
  }

  @Test
  fun earliestLiveFixWinsWithoutWaitingForTheOthers() {
    grant("fine")
    // GPS is asked too but stays silent; waiting for it would end in the cached fallback.
    addFix(NETWORK_PROVIDER, 52.51, 13.40, 40.0, 0)
    assertEquals("network", source("timeoutMs" to 10_000.0))
  }

  @Test
  fun lastKnownFixStandsInOnlyWhileFreshEnough() {
    grant("fine")
    // With no fix anywhere, a 200 ms wait ends in the timeout error.
    assertEquals("ERR_LOCATION_TIMEOUT", position("timeoutMs" to 200.0).code)

    // The fix is 30 000 ms old, and with a 200 ms wait only the last-known fallback can return it.
    addFix(GPS_PROVIDER, 52.52, 13.405, 8.0, 30_000)
    val fix = position("timeoutMs" to 200.0, "maxCachedAgeMs" to 60_000.0).value as Map<*, *>
    assertEquals("cached", fix["source"])
    assertEquals(30_000.0, fix["ageMs"])
    // The same fix fails a 10 000 ms limit, since 30 000 > 10 000, so the call times out.
    assertEquals("ERR_LOCATION_TIMEOUT", position("timeoutMs" to 200.0, "maxCachedAgeMs" to 10_000.0).code)
  }

  @Test
  fun coarsePermissionAloneDoesNotAskGps() {
    grant("coarse")
    // A current GPS fix, which GPS would give at once if it were asked.
    addFix(GPS_PROVIDER, 52.52, 13.405, 8.0, 0)
    // A cached answer instead of a timeout shows that the fix is still read as last known.
    assertEquals("cached", source("timeoutMs" to 200.0))
  }

  @Test
  fun probeProvidersAsync() {
    grant("fine")
    addFix(GPS_PROVIDER, 52.52, 13.405, 8.0, 0)
    val providers = probe()
    // GPS answers with a live fix and a measured elapsedMs, network has no fix and times out, and
    // passive is skipped.
    assertEquals("gps", (providers.getValue("gps")["fix"] as Map<*, *>)["source"])
    assertNotNull(providers.getValue("gps")["elapsedMs"])
    assertEquals("timeout", providers.getValue("network")["error"])
    assertEquals("skipped", providers.getValue("passive")["error"])
  }

  @Test
  fun probeWithoutPermissionSkipsEveryProvider() {
    // A fix exists, but with no grant every provider reports skipped and carries no fix.
    addFix(GPS_PROVIDER, 52.52, 13.405, 8.0, 0)
    for (provider in probe().values) {
      assertEquals("skipped", provider["error"])
      assertNull(provider["fix"])
    }
  }

  @Test
  fun getDeviceDiagnosticsAsync() {
    val diagnostics = call(module, "getDeviceDiagnosticsAsync").value as Map<*, *>
    assertEquals("android", diagnostics["platform"])
    assertEquals(true, diagnostics["locationServicesEnabled"])
    assertEquals(false, diagnostics["googlePlayServicesInstalled"])

    // Installing a package named com.google.android.gms is enough to flip the flag on the next
    // call.
    shadowOf(RuntimeEnvironment.getApplication().packageManager)
      .installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    assertEquals(true, (call(module, "getDeviceDiagnosticsAsync").value as Map<*, *>)["googlePlayServicesInstalled"])
  }
}
