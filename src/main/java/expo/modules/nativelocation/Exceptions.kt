/*
 * Three coded errors with fixed codes and messages; when one is thrown inside a module function,
 * the promise's settle turns it into a rejection with that code.
 */
package expo.modules.nativelocation

import expo.modules.kotlin.exception.CodedException

class LocationPermissionDeniedException :
  CodedException("ERR_LOCATION_PERMISSION_DENIED", "Location permission is not granted")

class LocationServicesDisabledException :
  CodedException("ERR_LOCATION_SERVICES_DISABLED", "Location services are turned off")

class LocationTimeoutException :
  CodedException("ERR_LOCATION_TIMEOUT", "No location fix arrived in time and no cached fix was fresh enough")
