/*
 * Two Context extensions report whether a location permission is granted right now, by comparing
 * ContextCompat's check result with PERMISSION_GRANTED.
 */
package africa.aquaops.tech.tracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Whether fine location has been granted. */
fun Context.hasFineLocation(): Boolean = ContextCompat.checkSelfPermission(
    this,
    Manifest.permission.ACCESS_FINE_LOCATION,
) == PackageManager.PERMISSION_GRANTED

/**
 * The same check, but for approximate location only.
 */
fun Context.hasCoarseLocation(): Boolean = ContextCompat.checkSelfPermission(
    this,
    Manifest.permission.ACCESS_COARSE_LOCATION,
) == PackageManager.PERMISSION_GRANTED
