/*
 * Plays one background music track at a time through a single MediaPlayer. It looks first in the
 * APK assets, then in an extra-packages directory, with an optional asset fallback. Loading is
 * asynchronous: a load sets m_isPreparing, and onPrepared seeks to the saved position, clears the
 * flag and starts playback. onPause releases the player and remembers the position, and onResume
 * builds a new one with the saved volume, so the next play resumes where the pause left off. The
 * static methods route to the most recently constructed instance.
 */
package com.selrarix.gameframework;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

class MusicPlayer implements MediaPlayer.OnPreparedListener
{
	/**
	 * Set by the constructor; the static methods dereference it, so a MusicPlayer must exist
	 * before they are called.
	 */
	private static MusicPlayer	s_instance								= null;
	private Context							m_context;
	private MediaPlayer					m_player;
	/**
	 * Kept across onPause and onResume so the recreated player gets the same volume.
	 */
	private float								m_volume									= 1.0f;
	/**
	 * Millisecond position captured in onPause and applied once by the next onPrepared, then reset
	 * to 0. Only the first track prepared after a resume starts partway through.
	 */
	private int									m_lastPositionInFile			= 0;
	/**
	 * Makes isPlaying report true during the prepare phase, when the player itself is not yet
	 * playing.
	 */
	private boolean							m_isPreparing							= false;

	/***************************************************************************************************************************************/

	private boolean loadFromAssets(String fileName)
	{
		AssetFileDescriptor afd = null;
		try
		{
			// reset returns the player to idle so a new data source can be set even while a track
			// is playing.
			m_player.reset();
			afd = m_context.getAssets().openFd(fileName);
			if(afd == null)
			{
				return false;
			}
			else
			{
				// The offset and length select the asset's byte range within the APK; the
				// descriptor is closed right after the source is set.
				m_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				m_player.setOnPreparedListener(this);
				m_player.prepareAsync();
				m_isPreparing = true;
				return true;
			}
		}
		catch(IOException e)
		{
			// Reached when openFd or setDataSource throws, for example for a missing asset; play
			// then tries the next source. An opened descriptor is closed here too.
			if(afd != null)
			{
				try
				{
					afd.close();
				}
				catch(IOException closeError)
				{
				}
			}
			return false;
		}
	}

	private boolean loadFromFile(String fileName)
	{
		// getDir returns an app-private directory and creates it if it does not yet exist.
		File extraFile = m_context.getDir("extra-packages", 0);
		String extraPath = extraFile.getAbsolutePath();
		try
		{
			m_player.reset();
			// Only the file's existence is checked before its path is handed to MediaPlayer.
			if(new File(extraPath + "/" + fileName).exists())
			{
				m_player.setDataSource(extraPath + "/" + fileName);
				m_player.setOnPreparedListener(this);
				m_player.prepareAsync();
				m_isPreparing = true;
			}
			else
				return false;
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/***************************************************************************************************************************************/

	public static boolean staticIsPlaying()
	{
		return s_instance.isPlaying();
	}

	/***************************************************************************************************************************************/

	public static void staticPlay(String fileName, String fallbackFileName)
	{
		s_instance.play(fileName, fallbackFileName);
	}

	/***************************************************************************************************************************************/

	public static void staticSetVolume(float volume)
	{
		s_instance.setVolume(volume);
	}

	/***************************************************************************************************************************************/

	public static void staticStop()
	{
		s_instance.stop();
	}

	/***************************************************************************************************************************************/

	public MusicPlayer(Context context)
	{
		m_context = context;
		s_instance = this;
		m_player = new MediaPlayer();
		m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		m_lastPositionInFile = 0;
	}

	/***************************************************************************************************************************************/

	public boolean isPlaying()
	{
		// m_player is null between onPause and onResume, and then this reports not playing.
		return (m_player != null && (m_player.isPlaying() || m_isPreparing));
	}

	/***************************************************************************************************************************************/

	public void onPause()
	{
		Log.i("keen", "MusicPlayer: onPause");
		if(m_player != null)
		{
			m_lastPositionInFile = m_player.getCurrentPosition();
			m_player.release();
			m_player = null;
			m_isPreparing = false;
		}
	}

	/***************************************************************************************************************************************/

	public void onResume()
	{
		Log.i("keen", "MusicPlayer: onResume");
		if(m_player == null)
		{
			m_player = new MediaPlayer();
			m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			m_player.setVolume(m_volume, m_volume);
			m_isPreparing = false;
		}
	}

	/***************************************************************************************************************************************/

	public void play(String fileName, String fallbackFileName)
	{
		// prepare to start playing
		if(m_player == null)
		{
			// With no player between onPause and onResume, a play request is dropped, not
			// deferred.
			return;
		}
		else if(loadFromAssets(fileName))
		{
			// successfully opened the music file
		}
		else if(loadFromFile(fileName))
		{
			// successfully opened the music file
		}
		else
		{
			Log.e("keen", "MusicPlayer: Failed to play file " + fileName);
			if(fallbackFileName != null)
			{
				// The fallback is looked up only in assets, never in the extra-packages directory.
				if(loadFromAssets(fallbackFileName))
				{
					// successfully opened the music file
				}
				else
				{
					Log.e("keen", "MusicPlayer: Failed to play fallback file " + fallbackFileName);
				}
			}
		}
	}

	/***************************************************************************************************************************************/

	@Override
	public void onPrepared(MediaPlayer player)
	{
		Log.i("keen", "MusicPlayer: onPrepared");

		// The seek happens before start. After a play with no pause in between, the saved position
		// is 0, so playback begins at the start.
		m_player.seekTo(m_lastPositionInFile);
		m_lastPositionInFile = 0;
		m_isPreparing = false;
		try
		{
			player.start();
		}
		catch(Exception e)
		{
			Log.e("keen", "[MusicPlayer] onPrepared caused an unexpected exception!");
			e.printStackTrace();
			// If start fails, the player is reset to idle and isPlaying then reports false.
			m_player.reset();
		}
	}

	/***************************************************************************************************************************************/

	public void setVolume(float volume)
	{
		// The player call is skipped when the volume is unchanged. Without a player the value is
		// still stored and onResume applies it.
		if(m_player != null && volume != m_volume)
			m_player.setVolume(volume, volume);
		m_volume = volume;
	}

	/***************************************************************************************************************************************/

	public void stop()
	{
		Log.i("keen", "MusicPlayer: stop playback");
		if(m_player != null)
			m_player.reset();
		m_isPreparing = false;
	}
}
