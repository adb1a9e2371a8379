// Stand-in for Google Play services' Achievements API: a small catalogue per account, in memory,
// that unlock and setSteps change and load reports. Throws SecurityException when not connected.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Achievements {
	public interface LoadAchievementsResult {
		Status getStatus();
		AchievementBuffer getAchievements();
	}

	private static final int STATE_LOCKED = 1; // revealed, not unlocked

	private static final class Entry implements Achievement {
		final String m_id, m_name;
		final int m_type, m_totalSteps;
		int m_state = STATE_LOCKED, m_currentSteps;

		Entry(String id, String name, int type, int totalSteps) {
			m_id = id;
			m_name = name;
			m_type = type;
			m_totalSteps = totalSteps;
		}

		Entry copy() {
			Entry copy = new Entry(m_id, m_name, m_type, m_totalSteps);
			copy.m_state = m_state;
			copy.m_currentSteps = m_currentSteps;
			return copy;
		}

		@Override public String getAchievementId() { return m_id; }
		@Override public String getName() { return m_name; }
		@Override public int getType() { return m_type; }
		@Override public int getState() { return m_state; }
		@Override public int getCurrentSteps() { return m_currentSteps; }
		@Override public int getTotalSteps() { return m_totalSteps; }
	}

	/** Catalogue by account name. */
	private final Map<String, List<Entry>> m_catalogues = new HashMap<>();

	/**
	 * forceReload is ignored here: each call returns fresh copies of the account's in-memory
	 * catalogue and always reports STATUS_OK, unlike Play services, which can report failures.
	 */
	public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		List<Achievement> entries = new ArrayList<>();

		for (Entry entry : catalogue(client)) {
			entries.add(entry.copy());
		}

		final AchievementBuffer buffer = new AchievementBuffer(entries);
		return new PendingResult<>(new LoadAchievementsResult() {
			@Override public Status getStatus() { return new Status(GamesStatusCodes.STATUS_OK); }
			@Override public AchievementBuffer getAchievements() { return buffer; }
		});
	}

	public synchronized void unlock(GoogleApiClient client, String id) {
		Entry entry = find(client, id);

		if (entry != null) {
			entry.m_state = Achievement.STATE_UNLOCKED;
		}
	}

	public synchronized void setSteps(GoogleApiClient client, String id, int numSteps) {
		Entry entry = find(client, id);

		if (entry != null && entry.m_type == Achievement.TYPE_INCREMENTAL) {
			// Unlike Play services, where a smaller count than the current one changes nothing,
			// this stub lowers progress and can relock, e.g. 10 then 4 leaves 4 of 10, locked.
			entry.m_currentSteps = Math.max(0, Math.min(numSteps, entry.m_totalSteps));
			entry.m_state = entry.m_currentSteps == entry.m_totalSteps ? Achievement.STATE_UNLOCKED : STATE_LOCKED;
		}
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		Games.getCurrentAccountName(client); // throws when not connected
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	private List<Entry> catalogue(GoogleApiClient client) {
		String account = Games.getCurrentAccountName(client); // throws when not connected
		List<Entry> catalogue = m_catalogues.get(account);

		if (catalogue == null) {
			catalogue = Arrays.asList(new Entry("achievement_first_win", "First win", Achievement.TYPE_STANDARD, 0),
					new Entry("achievement_collector", "Collector", Achievement.TYPE_INCREMENTAL, 10));
			m_catalogues.put(account, catalogue);
		}

		return catalogue;
	}

	private Entry find(GoogleApiClient client, String id) {
		for (Entry entry : catalogue(client)) {
			if (entry.m_id.equals(id)) {
				return entry;
			}
		}

		return null;
	}
}
