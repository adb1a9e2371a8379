// Stand-in for Google Play services' Status: the status code of an asynchronous answer.
package com.google.android.gms.common.api;

public final class Status {
	private final int m_statusCode;

	public Status(int statusCode) {
		m_statusCode = statusCode;
	}

	public int getStatusCode() {
		return m_statusCode;
	}
}
