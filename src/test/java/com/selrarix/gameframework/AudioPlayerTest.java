/*
 * Checks that AudioPlayer's thread pulls PCM from the engine into an AudioTrack that is playing.
 * It then checks that pausing the activity stops the pulls and pauses the track, and that resuming
 * starts them again.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import keengame.Engine;
import keengame.StartHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

// The engine's PCM reaches an AudioTrack, and nothing is pulled while paused.
public class AudioPlayerTest extends GameTestCase
{
	@Test
	public void pullsPcmIntoThePlayingTrackUntilPaused()
	{
		final List<AudioTrack> tracks = new ArrayList<>();
		final List<Byte> firstBytes = new ArrayList<>();
		// The listener runs on the audio thread, so both lists are guarded by the tracks lock.
		// Only the first non-zero byte of each write is kept, which shows that real PCM, not
		// silence, arrived.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized(tracks)
			{
				tracks.add(track);
				for(byte b : data) { if(b != 0) { firstBytes.add(b); break; } }
			}
		});

		// Waits for three pulls beyond those already made and checks that the first was made with
		// the game's handle.
		assertEquals(handle, await("fillAudioBuffer", Engine.calls("fillAudioBuffer").size() + 3).get(0)[0]);
		synchronized(tracks)
		{
			assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
			assertTrue(!firstBytes.isEmpty());
		}

		controller.pause();
		await("onPause", 1);
		// The first 50 ms let a pull that is under way finish before counting. The next 150 ms
		// must add none.
		StartHarness.run(50);
		int pulled = Engine.calls("fillAudioBuffer").size();
		StartHarness.run(150);
		assertEquals(pulled, Engine.calls("fillAudioBuffer").size());
		synchronized(tracks)
		{ assertEquals(AudioTrack.PLAYSTATE_PAUSED, tracks.get(0).getPlayState()); }

		controller.resume();
		// Two more pulls after resume show the parked thread was woken.
		await("fillAudioBuffer", pulled + 2);
	}
}
