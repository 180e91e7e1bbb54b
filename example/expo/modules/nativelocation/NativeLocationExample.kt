/*
 * Builds a simulated Android device from system properties and runs one module function as the
 * host would, using companion helpers that the unit tests import too. main applies grants, then
 * fixes, then the provider and services switches, and only then makes the call. The helpers always
 * act on Robolectric's current application and location manager. call keeps the main looper
 * turning, where fixes are delivered, until the promise settles.
 */
package expo.modules.nativelocation

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The start: does the host's part for one JavaScript call on Robolectric's Android, with the device
// and the call from system properties as README says, and prints the answer.
@RunWith(RobolectricTestRunner::class)
class NativeLocationExample {
  @Test
  fun main() {
    // Names come from the grant property, e.g. grant=fine,coarse; any name other than fine grants
    // coarse.
    grant(*list("grant").toTypedArray())
    // Entries are split on semicolons, each as provider:latitude,longitude,accuracy,ageMs, e.g.
    // gps:52.52,13.405,8,0; an entry without a colon, or with fewer than four numbers, throws.
    for (fix in list("fixes", ';')) {
      val (provider, values) = fix.split(':')
      val (latitude, longitude, accuracy, ageMs) = values.split(',').map(String::toDouble)
      addFix(provider, latitude, longitude, accuracy, ageMs.toLong())
    }
    // Every provider is enabled unless the disabled property names it.
    for (provider in locationManager.allProviders) {
      shadowOf(locationManager).setProviderEnabled(provider, provider !in list("disabled"))
    }
    if (System.getProperty("services") == "off") {
      shadowOf(locationManager).setLocationEnabled(false)
    }

    // args must be a JSON object: {"timeoutMs":200} gives {timeoutMs=200.0}, and an unset property
    // gives an empty map.
    val json = JSONObject(System.getProperty("args") ?: "{}")
    val options = json.keys().asSequence().associateWith { key ->
      // JavaScript numbers arrive as Double.
      json.get(key).let { value -> if (value is Number) value.toDouble() else value }
    }
    val promise = call(newModule(), System.getProperty("call") ?: "getDeviceDiagnosticsAsync", options)
    // A rejection prints as code: message, and a resolved value goes through JSONObject.wrap.
    println(if (promise.code == null) JSONObject.wrap(promise.value) else "${promise.code}: ${promise.message}")
  }

  /**
   * An unset property gives an empty list, and blank entries drop out, so fine,,coarse gives
   * [fine, coarse].
   */
  private fun list(property: String, separator: Char = ','): List<String> =
    System.getProperty(property).orEmpty().split(separator).filter(String::isNotBlank)

  companion object {
    val locationManager: LocationManager
      get() = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    // The module as the host creates it, on an app context for Robolectric's application.
    fun newModule() = NativeLocationModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }

    // Grants location permissions by their short names, fine and coarse.
    fun grant(vararg names: String) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        *names.map { if (it == "fine") Manifest.permission.ACCESS_FINE_LOCATION else Manifest.permission.ACCESS_COARSE_LOCATION }.toTypedArray()
      )
    }

    // Gives the provider a fix that old on the device's clock, which Robolectric's LocationManager
    // hands out as current while it is under ten seconds old.
    fun addFix(provider: String, latitude: Double, longitude: Double, accuracy: Double, ageMs: Long) {
      val location = Location(provider)
      location.latitude = latitude
      location.longitude = longitude
      location.accuracy = accuracy.toFloat()
      location.time = System.currentTimeMillis() - ageMs
      // Both clocks go back by the same age: 30 000 ms is 30 000 000 000 ns.
      location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000
      shadowOf(locationManager).simulateLocation(location)
    }

    // Calls the function by name with its arguments, and waits for its promise while idling the main
    // looper, where fixes arrive.
    fun call(module: NativeLocationModule, name: String, vararg args: Any?): Promise {
      // isSettled is volatile, so a resolve made on a coroutine thread is seen here; the loop has
      // no time limit and ends only when the promise settles.
      val promise = Promise()
      module.definition().call(name, args.toList(), promise)
      while (!promise.isSettled) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
      }
      return promise
    }
  }
}
