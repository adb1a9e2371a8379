// Stand-in for Google Play services' Scope: a token for an OAuth scope.
package com.google.android.gms.common.api;

public final class Scope {
}
