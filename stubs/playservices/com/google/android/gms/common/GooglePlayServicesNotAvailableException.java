// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (never thrown:
// the stand-in services are always there).
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
