/*
 * Exposes location permission checks, one-shot position reads, per-provider probing and device
 * diagnostics as async functions of the NativeLocation module. A position read goes from
 * currentPosition to firstFix to requestSingleFix, racing the live providers under one shared
 * timeout before falling back to a cached last known fix. Probing goes from probeProviders to
 * probeProvider to timedFix, giving each provider its own timeout. Both paths turn fixes into maps
 * through fixToMap, with a source label from sourceOf. No state is kept between calls: context and
 * the LocationManager are looked up again on each access.
 */
package expo.modules.nativelocation

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.coroutines.resume
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

// Reads location through the platform LocationManager (via
// LocationManagerCompat), one request per provider.
class NativeLocationModule : Module() {
  /**
   * Looked up on every access, so a lost React context surfaces as ReactContextLost where it is
   * used, not when the module is created.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Fetched anew on each access, so methods that need it several times copy it into a local first.
   */
  private val locationManager: LocationManager
    get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  override fun definition() = ModuleDefinition {
    Name("NativeLocation")

    // The promise is resolved from the permissions module callback, not by returning; the result
    // has the same shape as requestPermissionAsync's.
    AsyncFunction("getPermissionAsync") { promise: Promise ->
      val permissions = appContext.permissions ?: throw Exceptions.PermissionsModuleNotFound()
      permissions.getPermissions(
        { result -> promise.resolve(permissionToMap(result)) },
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
      )
    }

    AsyncFunction("requestPermissionAsync") { promise: Promise ->
      val permissions = appContext.permissions ?: throw Exceptions.PermissionsModuleNotFound()
      permissions.askForPermissions(
        { result -> promise.resolve(permissionToMap(result)) },
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
      )
    }

    // Runs as a coroutine so currentPosition can suspend on fixes and timeouts; its
    // permission-denied, services-disabled and timeout exceptions reject the call.
    AsyncFunction("getCurrentPositionAsync") Coroutine { options: PositionOptions ->
      currentPosition(options)
    }

    AsyncFunction("probeProvidersAsync") Coroutine { options: ProbeOptions ->
      probeProviders(options)
    }

    // Platform metadata only; no location is read.
    AsyncFunction("getDeviceDiagnosticsAsync") {
      mapOf(
        "platform" to "android",
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "osVersion" to Build.VERSION.SDK_INT.toString(),
        "locationServicesEnabled" to LocationManagerCompat.isLocationEnabled(locationManager),
        "googlePlayServicesInstalled" to isPackageInstalled("com.google.android.gms")
      )
    }
  }

  // Resolves from the earliest fix any usable live provider produces within
  // timeoutMs. If none arrives, falls back to the freshest last known fix
  // no older than maxCachedAgeMs, reported with source "cached"; otherwise
  // fails with a timeout.
  private suspend fun currentPosition(options: PositionOptions): Map<String, Any?> {
    // Checked before the services check, so an app without permission gets a permission error even
    // when location services are off.
    if (!hasAnyPermission()) {
      throw LocationPermissionDeniedException()
    }

    val manager = locationManager
    if (!LocationManagerCompat.isLocationEnabled(manager)) {
      throw LocationServicesDisabledException()
    }

    // An empty list makes firstFix return null at once, so the call goes straight to the cached
    // fallback.
    val providers = LIVE_PROVIDERS.filter { isUsable(manager, it) }
    // The result is null both on timeout and when every provider returned null; either way control
    // falls through to the cache. A live fix is labeled by its own provider, so a network fix
    // reports source "network".
    withTimeoutOrNull(options.timeoutMs.toLong()) { firstFix(manager, providers) }?.let { fix ->
      return fixToMap(fix, sourceOf(fix.provider))
    }

    // With maxCachedAgeMs 60000, a 30 s old fix is returned as "cached", while a 90 s old one is
    // dropped and the call throws a timeout.
    freshestLastKnown(manager)
      ?.takeIf { ageMs(it) <= options.maxCachedAgeMs }
      ?.let { return fixToMap(it, "cached") }

    throw LocationTimeoutException()
  }

  // Returns the first non-null fix from `providers` and cancels the
  // remaining requests; null when there are no providers or none
  // produces a fix.
  private suspend fun firstFix(manager: LocationManager, providers: List<String>): Location? {
    if (providers.isEmpty()) return null

    return coroutineScope {
      // The capacity equals the provider count, so every send can complete without suspending,
      // even after the loop stops receiving.
      val results = Channel<Location?>(providers.size)
      val jobs = providers.map { provider ->
        launch {
          results.send(requestSingleFix(manager, provider))
        }
      }
      var location: Location? = null
      var remaining = providers.size
      // Null results from failed requests are counted and skipped. With two providers where the
      // first returns null, remaining goes 2, 1, 0, and the second result decides.
      while (location == null && remaining > 0) {
        remaining -= 1
        location = results.receive()
      }
      // Cancelling a job fires its invokeOnCancellation, which cancels the platform request;
      // coroutineScope then waits for those jobs before returning.
      jobs.forEach { it.cancel() }
      location
    }
  }

  // Probes every provider concurrently and reports its state, last known
  // fix and a timed live fix.
  private suspend fun probeProviders(options: ProbeOptions): List<Map<String, Any?>> = coroutineScope {
    val manager = locationManager
    // Computed once and shared by all probes. Missing permission or disabled services marks every
    // live fix "skipped", while existence, enabled state and last known fixes are still reported.
    val permitted = hasAnyPermission() && LocationManagerCompat.isLocationEnabled(manager)
    PROBED_PROVIDERS
      .map { provider ->
        async { probeProvider(manager, provider, permitted, options.timeoutMs.toLong()) }
      }
      .awaitAll()
  }

  private suspend fun probeProvider(
    manager: LocationManager,
    provider: String,
    permitted: Boolean,
    timeoutMs: Long
  ): Map<String, Any?> {
    // Gates the later queries, so an absent provider reports enabled false and no last known fix.
    val exists = manager.allProviders.contains(provider)
    val enabled = exists && manager.isProviderEnabled(provider)
    val lastKnown = if (exists) lastKnown(manager, provider) else null
    // The passive provider is never asked for a live fix; only its last known fix is reported.
    val fix = if (!permitted || provider == LocationManager.PASSIVE_PROVIDER || !isUsable(manager, provider)) {
      TimedFix(error = "skipped")
    } else {
      timedFix(manager, provider, timeoutMs)
    }

    return mapOf(
      "provider" to provider,
      "exists" to exists,
      "enabled" to enabled,
      "lastKnown" to lastKnown?.let { fixToMap(it, "cached") },
      "fix" to fix.location?.let { fixToMap(it, sourceOf(provider)) },
      "elapsedMs" to fix.elapsedMs?.toDouble(),
      "error" to fix.error
    )
  }

  /**
   * Tells three outcomes apart: a fix with its duration, a request that finished with null, and a
   * timeout.
   */
  private suspend fun timedFix(manager: LocationManager, provider: String, timeoutMs: Long): TimedFix {
    val startedAt = SystemClock.elapsedRealtime()
    // Set only when the request returns inside the timeout, so a null location with this still
    // false means the timeout cancelled it. If started at 1000 and fixed at 3500 on
    // elapsedRealtime, elapsedMs is 2500.
    var requestReturned = false
    val location = withTimeoutOrNull(timeoutMs) {
      requestSingleFix(manager, provider).also { requestReturned = true }
    }
    return when {
      location != null -> TimedFix(location = location, elapsedMs = SystemClock.elapsedRealtime() - startedAt)
      requestReturned -> TimedFix(error = "null-result")
      else -> TimedFix(error = "timeout")
    }
  }

  /**
   * Permission is not checked here; a SecurityException from the platform becomes a null result
   * instead.
   */
  @SuppressLint("MissingPermission")
  private suspend fun requestSingleFix(manager: LocationManager, provider: String): Location? =
    suspendCancellableCoroutine { continuation ->
      // One CancellationSignal per request; cancelling the coroutine
      // cancels the pending request.
      val cancellationSignal = CancellationSignal()
      // Registered before the request starts, so a cancellation arriving at any point reaches the
      // signal.
      continuation.invokeOnCancellation { cancellationSignal.cancel() }
      try {
        LocationManagerCompat.getCurrentLocation(
          manager,
          provider,
          cancellationSignal,
          ContextCompat.getMainExecutor(context)
        ) { location ->
          if (continuation.isActive) {
            // The callback can arrive after cancellation; resuming is skipped then.
            continuation.resume(location)
          }
        }
      } catch (exception: SecurityException) {
        // A failure to start the request resolves null, which firstFix counts as a failed provider
        // and timedFix reports as "null-result".
        if (continuation.isActive) {
          continuation.resume(null)
        }
      } catch (exception: IllegalArgumentException) {
        if (continuation.isActive) {
          continuation.resume(null)
        }
      }
    }

  /**
   * Takes the smallest age among the last known fixes of the providers that exist; null when none
   * has a fix.
   */
  @SuppressLint("MissingPermission")
  private fun freshestLastKnown(manager: LocationManager): Location? =
    PROBED_PROVIDERS
      .filter { manager.allProviders.contains(it) }
      .mapNotNull { lastKnown(manager, it) }
      .minByOrNull { ageMs(it) }

  @SuppressLint("MissingPermission")
  private fun lastKnown(manager: LocationManager, provider: String): Location? {
    // Returns null without permission rather than letting the platform throw.
    if (!hasAnyPermission()) {
      return null
    }
    return try {
      manager.getLastKnownLocation(provider)
    } catch (exception: SecurityException) {
      null
    } catch (exception: IllegalArgumentException) {
      null
    }
  }

  // --------------------------------------------------------------------
  // helpers
  // --------------------------------------------------------------------

  private fun isUsable(manager: LocationManager, provider: String): Boolean {
    // Providers other than GPS pass this check with no permission test; the caller's
    // hasAnyPermission check covers them.
    return manager.allProviders.contains(provider) &&
      manager.isProviderEnabled(provider) &&
      // GPS requires the fine location permission.
      (provider != LocationManager.GPS_PROVIDER ||
        hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
  }

  private fun hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

  private fun hasAnyPermission(): Boolean {
    return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
      hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
  }

  /**
   * A NameNotFoundException means the package is absent; flags 0 asks for no extra package
   * details.
   */
  private fun isPackageInstalled(packageName: String): Boolean {
    return try {
      context.packageManager.getPackageInfo(packageName, 0)
      true
    } catch (exception: PackageManager.NameNotFoundException) {
      false
    }
  }

  /**
   * Any other provider name, including null, is labeled "fused".
   */
  private fun sourceOf(provider: String?): String = when (provider) {
    LocationManager.GPS_PROVIDER -> "gps"
    LocationManager.NETWORK_PROVIDER -> "network"
    else -> "fused"
  }

  /**
   * Both values come from the elapsed-realtime clock, so wall-clock changes do not affect the age.
   * Integer division truncates, so 2,499,999 ns becomes 2 ms.
   */
  private fun ageMs(location: Location): Long =
    (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000

  /**
   * timestamp is the fix's wall-clock time in ms, while ageMs uses the monotonic clock; accuracy
   * is null when the fix has none.
   */
  private fun fixToMap(location: Location, source: String): Map<String, Any?> = mapOf(
    "latitude" to location.latitude,
    "longitude" to location.longitude,
    "accuracy" to if (location.hasAccuracy()) location.accuracy.toDouble() else null,
    "timestamp" to location.time.toDouble(),
    "ageMs" to ageMs(location).toDouble(),
    "source" to source,
    "provider" to (location.provider ?: "unknown")
  )

  private fun permissionToMap(result: Map<String, PermissionsResponse>): Map<String, Any> {
    // A permission missing from the result counts as not granted.
    val fineGranted = result[Manifest.permission.ACCESS_FINE_LOCATION]?.status == PermissionsStatus.GRANTED
    val coarseGranted = result[Manifest.permission.ACCESS_COARSE_LOCATION]?.status == PermissionsStatus.GRANTED
    return mapOf(
      "granted" to (fineGranted || coarseGranted),
      "precise" to fineGranted,
      "canAskAgain" to if (fineGranted && coarseGranted) {
        true
      } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
          .any { permission ->
            val response = result[permission]
            response != null && response.status != PermissionsStatus.GRANTED && response.canAskAgain
          }
      }
    )
  }

  /**
   * Holds either a location with elapsedMs, or only an error of "skipped", "null-result" or
   * "timeout"; probeProvider emits each field as it is.
   */
  private class TimedFix(
    val location: Location? = null,
    val elapsedMs: Long? = null,
    val error: String? = null
  )
}
