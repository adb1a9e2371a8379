// Stand-in for Google Play services' GooglePlayServicesRepairableException: carries the status
// code for the error dialog.
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
	private final int m_connectionStatusCode;

	public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
		super(message);
		m_connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return m_connectionStatusCode;
	}
}
