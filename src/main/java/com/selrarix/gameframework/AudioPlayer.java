/*
 * Plays the engine's sound: a thread pulls 16-bit stereo PCM from native code with
 * Native.fillAudioBuffer and writes it to an AudioTrack on the music stream. While paused the
 * track is paused and the thread waits, pulling nothing until onResume.
 */
package com.selrarix.gameframework;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class AudioPlayer extends Thread
{
	private static final int	SAMPLE_RATE	= 44100;

	private long				m_gameFramework;
	private AudioTrack			m_track;
	private short[]				m_buffer;
	private ByteBuffer			m_bytes;
	private boolean				m_isPaused	= false;

	/***************************************************************************************************************************************/

	public AudioPlayer(long gameFramework)
	{
		m_gameFramework = gameFramework;

		int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		m_track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
			AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		m_buffer = new short[bufferSize / 2];
		m_bytes = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());

		setName("AudioPlayer");
		setDaemon(true);
	}

	/***************************************************************************************************************************************/

	public synchronized void onPause()
	{
		m_isPaused = true;
		m_track.pause();
	}

	/***************************************************************************************************************************************/

	public synchronized void onResume()
	{
		m_isPaused = false;
		m_track.play();
		notifyAll();
	}

	/***************************************************************************************************************************************/

	@Override
	public void run()
	{
		m_track.play();

		try
		{
			while(true)
			{
				// The pull runs under the lock, so onPause returns only once no pull is under way.
				synchronized(this)
				{
					while(m_isPaused)
					{ wait(); }

					Native.fillAudioBuffer(m_gameFramework, m_buffer);
				}

				m_bytes.clear();
				m_bytes.asShortBuffer().put(m_buffer);
				m_track.write(m_bytes, m_buffer.length * 2, AudioTrack.WRITE_BLOCKING);
			}
		}
		catch(InterruptedException e)
		{
			m_track.release();
		}
	}
}
