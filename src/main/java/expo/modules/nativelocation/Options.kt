package expo.modules.nativelocation

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

// Options of getCurrentPositionAsync.
class PositionOptions : Record {
  // How long to wait for a live fix.
  @Field
  val timeoutMs: Int = 10_000

  // How old a last known fix may be to stand in for a live one.
  @Field
  val maxCachedAgeMs: Int = 60_000
}

// Options of probeProvidersAsync.
class ProbeOptions : Record {
  // How long to wait for each provider's live fix.
  @Field
  val timeoutMs: Int = 5_000
}
