// Stand-in for Google Play services' AchievementBuffer: a load's entries; empty after release().
package com.google.android.gms.games.achievement;

import java.util.Collections;
import java.util.List;

public final class AchievementBuffer {
	private List<Achievement> m_achievements;

	AchievementBuffer(List<Achievement> achievements) {
		m_achievements = achievements;
	}

	public int getCount() {
		return m_achievements.size();
	}

	public Achievement get(int position) {
		return m_achievements.get(position);
	}

	public void release() {
		m_achievements = Collections.emptyList();
	}
}
