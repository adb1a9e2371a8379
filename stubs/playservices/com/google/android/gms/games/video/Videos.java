// Stand-in for Google Play services' Videos API: capture supported from Lollipop on. Throws
// SecurityException when not connected; an availability answer that comes after the client
// lost its connection asks for a reconnect.
package com.google.android.gms.games.video;

import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

public final class Videos {
	public interface CaptureAvailableResult {
		Status getStatus();
		boolean isAvailable();
	}

	public boolean isCaptureSupported(GoogleApiClient client) {
		Games.getCurrentAccountName(client); // throws when not connected
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public Intent getCaptureOverlayIntent(GoogleApiClient client) {
		Games.getCurrentAccountName(client); // throws when not connected
		return new Intent("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY");
	}

	public PendingResult<CaptureAvailableResult> isCaptureAvailable(final GoogleApiClient client, int captureMode) {
		final boolean available = isCaptureSupported(client);
		return new PendingResult<>(new CaptureAvailableResult() {
			@Override public Status getStatus() {
				return new Status(client.isConnected() ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
			}
			@Override public boolean isAvailable() { return available; }
		});
	}
}
