// Stand-in for Google Play services' Achievement: one entry of the achievement list.
package com.google.android.gms.games.achievement;

public interface Achievement {
	int TYPE_STANDARD = 0;
	int TYPE_INCREMENTAL = 1;

	int STATE_UNLOCKED = 0;

	String getAchievementId();
	String getName();
	int getType();
	int getState();
	int getCurrentSteps();
	int getTotalSteps();
}
