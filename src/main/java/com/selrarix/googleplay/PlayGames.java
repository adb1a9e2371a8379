/*
 * Keeps Google Play Games achievements in step with game progress. When the client connects,
 * onConnected loads the achievement list into a buffer and seeds m_achievementSteps with the
 * progress the server already records. setAchievementProgress turns a 0..1 progress value into an
 * unlock or a step count, and calls the Games API only when that would raise the recorded value.
 * showAchievements opens the achievements screen, and onActivityResult handles its return by
 * asking GooglePlay to sign out when the result or a failed sign-in check calls for it. signOut
 * and onDestroy release the buffer and clear the cache, so the next connection loads everything
 * again.
 */
package com.selrarix.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.HashMap;
import java.util.Map;

public class PlayGames implements GoogleApiClient.ConnectionCallbacks {
    private Activity m_activity = null;
    private GoogleApiClient m_client = null;
    private GooglePlay m_googlePlay = null;
    /**
     * Loaded achievement list. It is null until the load in onConnected succeeds and again after
     * resetAchievements, and findAchievement returns null while it is null.
     */
    private AchievementBuffer m_achievements = null;
    /**
     * Highest known progress per achievement id: 1 for an unlocked standard achievement, the
     * current step count for an incremental one. An absent id counts as no recorded progress.
     */
    private Map<String, Integer> m_achievementSteps = null;

    public PlayGames(Activity activity, GoogleApiClient client, GooglePlay googlePlay) {
        m_activity = activity;
        m_client = client;
        m_googlePlay = googlePlay;
        m_achievements = null;
        m_achievementSteps = new HashMap<String, Integer>();
    }

    /**
     * Releases the buffer before dropping the reference, then clears the step cache, so the next
     * onConnected reloads both.
     */
    private void resetAchievements() {
        if (m_achievements != null) {
            m_achievements.release();
            m_achievements = null;
        }

        m_achievementSteps.clear();
    }

    /**
     * Linear scan of the loaded buffer by id; returns null when nothing is loaded yet or no entry
     * matches.
     */
    Achievement findAchievement(String id) {
        if (m_achievements != null) {
            int achievementNumber = 0;

            while (achievementNumber < m_achievements.getCount()) {
                if (m_achievements.get(achievementNumber).getAchievementId().equals(id)) {
                    return m_achievements.get(achievementNumber);
                }

                achievementNumber++;
            }
        }

        return null;
    }

    /**
     * Handles only the request code that showAchievements starts with. Result 10001 leads straight
     * to a sign-out. Otherwise, if the client still reports a connection, asking for the
     * achievements intent again serves as a sign-in check, and a SecurityException from it also
     * leads to a sign-out.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 42300) {
            return;
        }

        boolean resetConnection = false;

        if (resultCode == 10001) {
            resetConnection = true;
        }

        // Sometimes the user will start to load the Google Play achievements intent
        // while they're still connected, but sign out of Google Play Services in the
        // overlay. In that case, they should be logged out on the client as well.
        if (m_client.isConnected()) {
            try {
                // The returned intent is discarded; only whether the call throws matters here.
                Games.Achievements.getAchievementsIntent(m_client);
            } catch (SecurityException securityException) {
                Log.i("keen", "There is no achievments intent, the user most likely signed out of Google Play Services. " +
                        "Exception text: " + securityException.toString());
                resetConnection = true;
            } catch (Exception exception) {
            }
        }

        if (resetConnection) {
            m_googlePlay.signOut(400);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Skipped when a buffer is already held, so a reconnect without signOut keeps the existing
        // list and cache. The load is asynchronous: until its callback runs,
        // setAchievementProgress finds no achievements and does nothing.
        if (m_achievements == null) {
            // Load achievements list
            m_achievementSteps.clear();
            Games.Achievements.load(m_client, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                @Override
                public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
                    // On a failed load the buffer stays null, so the next onConnected tries the
                    // load again. A second load releases the first one's buffer.
                    if (loadAchievementsResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                        if (m_achievements != null) {
                            m_achievements.release();
                        }
                        m_achievements = loadAchievementsResult.getAchievements();

                        // Store starting achievement steps
                        for (int i = 0; i < m_achievements.getCount(); i++) {
                            Achievement achievement = m_achievements.get(i);

                            // Only unlocked standard achievements and incremental ones with at
                            // least one step are cached.
                            if (achievement.getType() == Achievement.TYPE_STANDARD && achievement.getState() == Achievement.STATE_UNLOCKED) {
                                m_achievementSteps.put(achievement.getAchievementId(), 1);
                                Log.i("keen", "[Achievement] " + achievement.getName());
                            } else if (achievement.getType() == Achievement.TYPE_INCREMENTAL && achievement.getCurrentSteps() > 0) {
                                m_achievementSteps.put(achievement.getAchievementId(), achievement.getCurrentSteps());
                                Log.i("keen", "[Achievement] (" + achievement.getCurrentSteps() + ") " + achievement.getName());
                            }
                        }
                    } else {
                        Log.e("keen", "Loading achievments failed: " + loadAchievementsResult.getStatus().getStatusCode());
                    }
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    public void onDestroy() {
        resetAchievements();
    }

    /**
     * Does nothing while disconnected, for progress of 0 or less, or for an id that is not in the
     * loaded list.
     */
    public void setAchievementProgress(String achievementId, float progress) {
        if (!m_client.isConnected()) {
            Log.e("keen", "Not connected to Google Play. Cannot setAchievementProgress");
            return;
        }

        // We don't handle the case where an achievement needs to be unlocked after progress is 0
        if (progress <= 0) {
            return;
        }

        Achievement achievement = findAchievement(achievementId);

        if (achievement == null) {
            return;
        }

        // A standard achievement needs progress above 0.9 to unlock; at 0.9 or below neither
        // branch acts.
        if (achievement.getType() == Achievement.TYPE_STANDARD && progress > 0.9f) {
            // Unlock standard achievement
            if (!m_achievementSteps.containsKey(achievementId)) {
                Games.Achievements.unlock(m_client, achievementId);
                m_achievementSteps.put(achievementId, 1);
                Log.i("keen", "Unlocked achievement: " + achievement.getName());
            }
        } else if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
            // Example: 10 total steps and progress 0.37 give floor(3.7) = 3. If 3 is already
            // cached no call is made, and a later progress of 0.35 (3 steps) never lowers the
            // value.
            int steps = (int)Math.floor(achievement.getTotalSteps()*progress);

            // Only update Google Play achievement steps if we need to
            if (!m_achievementSteps.containsKey(achievementId) || steps > m_achievementSteps.get(achievementId)) {
                Games.Achievements.setSteps(m_client, achievementId, steps);
                m_achievementSteps.put(achievementId, steps);

                Log.i("keen", "Set achievement steps (" + steps + "): " + achievement.getName());
            }
        }
    }

    /**
     * Does nothing while disconnected or when the intent cannot be obtained; the screen's result
     * returns to onActivityResult under request code 42300.
     */
    public void showAchievements() {
        if (!m_client.isConnected()) {
            return;
        }

        Intent achievementsIntent = null;

        try {
            achievementsIntent = Games.Achievements.getAchievementsIntent(m_client);
        } catch (Exception ex) {
            Log.e("keen", "Exception while attempting to get achievements intent: " + ex.toString());
            return;
        }

        m_activity.startActivityForResult(achievementsIntent, 42300);
    }

    /**
     * A SecurityException from the sign-out is swallowed so the local reset below still runs.
     */
    public void signOut() {
        if (m_client.isConnected()) {
            try {
                Games.signOut(m_client);
            } catch (SecurityException securityException) { }
        }

        resetAchievements();
    }
}
