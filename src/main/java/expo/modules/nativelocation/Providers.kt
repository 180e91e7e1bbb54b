package expo.modules.nativelocation

import android.location.LocationManager

// Providers that get live requests.
internal val LIVE_PROVIDERS = listOf(
  LocationManager.GPS_PROVIDER,
  LocationManager.NETWORK_PROVIDER,
  LocationManager.FUSED_PROVIDER
)

// Providers that are probed and read for last known fixes; passive only reports others' fixes.
internal val PROBED_PROVIDERS = LIVE_PROVIDERS + LocationManager.PASSIVE_PROVIDER
