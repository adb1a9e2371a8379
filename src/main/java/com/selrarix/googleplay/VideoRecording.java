/*
 * Gates use of the Play Games video capture overlay. isRecordingSupported detects support once and
 * caches it. startRecording launches the overlay and marks the capture state stale, and the next
 * update call asks the service whether capture is available, repeating the query on later updates
 * until it is. isRecordingAvailable combines these flags, so isRecordingSupported must have been
 * called at least once before it can return true.
 */
package com.selrarix.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.video.Videos;

public class VideoRecording {
    private Activity m_activity = null;
    private GoogleApiClient m_client = null;
    private boolean m_isRecordingSupported = false;
    private boolean m_canStartRecording = false;
    /**
     * Set when the capture state must be queried on the next update call; while it is set,
     * isRecordingAvailable reports false.
     */
    private boolean m_needsRecordingStateUpdate = false;

    public VideoRecording(Activity activity, GoogleApiClient client) {
        m_activity = activity;
        m_client = client;
        m_isRecordingSupported = false;
        m_canStartRecording = true;
        m_needsRecordingStateUpdate = false;
    }

    public boolean isRecordingAvailable() {
        return (m_isRecordingSupported && m_client != null && m_client.isConnected() && !m_needsRecordingStateUpdate &&
                m_canStartRecording);
    }

    // Once support has been detected it is remembered.
    public boolean isRecordingSupported() {
        // Requires Lollipop or later and a connected client; once true, later calls return true
        // without querying again.
        m_isRecordingSupported = (m_isRecordingSupported || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (m_client != null) &&
                m_client.isConnected() && Games.Videos.isCaptureSupported(m_client)));

        return m_isRecordingSupported;
    }

    public void startRecording() {
        if (!isRecordingAvailable()) {
            return;
        }

        // Both flags block a second start until update has confirmed that capture is available
        // again.
        m_canStartRecording = false;
        m_needsRecordingStateUpdate = true;

        Intent videoOverlayIntent = Games.Videos.getCaptureOverlayIntent(m_client);
        m_activity.startActivityForResult(videoOverlayIntent, 42400);
    }

    public void update() {
        if (m_needsRecordingStateUpdate) {
            // Clearing the flag before the asynchronous query keeps later update calls from
            // sending another query while this one is pending.
            m_canStartRecording = false;
            m_needsRecordingStateUpdate = false;

            Games.Videos.isCaptureAvailable(m_client, 0).setResultCallback(new ResultCallback<Videos.CaptureAvailableResult>() {
                @Override
                public void onResult(Videos.CaptureAvailableResult result) {
                    if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                        m_canStartRecording = result.isAvailable();

                        // Keep checking while capture is not available
                        m_needsRecordingStateUpdate = !m_canStartRecording;
                    } else {
                        // A failed query leaves recording unavailable and checks again on the
                        // next update.
                        m_canStartRecording = false;
                        m_needsRecordingStateUpdate = true;
                    }
                }
            });
        }
    }
}
