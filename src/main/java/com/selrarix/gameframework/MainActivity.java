package com.selrarix.gameframework;

import android.os.Bundle;

// The game's launcher activity: starts the game and hands on alarm support.
public class MainActivity extends GameActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		startGame();
	}

	@Override
	public AlarmCreator getAlarmCreator()
	{
		return new AlarmCreator( this, getClass().getName(), R.drawable.notification_icon );
	}
}
