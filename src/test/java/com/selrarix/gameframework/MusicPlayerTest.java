/*
 * Tests MusicPlayer's static calls: which source a name resolves to, stopping, and how volume and
 * position carry across an activity pause and resume. The play helper makes every asset descriptor
 * read as "asset" and gives every source 60 seconds of length. It then starts playback, lets the
 * looper prepare it, and returns the data source that the Robolectric shadow of the private player
 * saw.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import keengame.StartHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

// Music from the assets (src/test/assets), then the extra-packages folder, then the fallback; resumes where it paused.
// Closing an asset's descriptor under Robolectric needs the JVM option --add-opens=java.base/java.io=ALL-UNNAMED.
public class MusicPlayerTest extends GameTestCase
{
	/**
	 * Equal to the source that any asset-backed playback reports under the transform set in play.
	 */
	private static final DataSource ASSET = DataSource.toDataSource("asset");

	private MediaPlayer player() throws Exception
	{
		// The private field is read by name, so renaming m_player breaks these tests.
		Field field = MusicPlayer.class.getDeclaredField("m_player");
		field.setAccessible(true);
		return (MediaPlayer)field.get(activity.m_musicPlayer);
	}

	private DataSource play(String file, String fallback) throws Exception
	{
		// An asset comes as a file descriptor into the resource apk: its data source reads "asset".
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// MediaInfo(60000, 0): one minute of length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MusicPlayer.staticPlay(file, fallback);
		// The static state reports playing right after the call, while the underlying player
		// starts only after the looper runs.
		assertTrue(MusicPlayer.staticIsPlaying());
		StartHarness.run(50);
		assertTrue(player().isPlaying());
		return shadowOf(player()).getDataSource();
	}

	@Test
	public void playsFromAssetsThenExtraPackagesThenTheFallback() throws Exception
	{
		File extra = activity.getDir("extra-packages", 0);
		File level = new File(extra, "level.ogg");
		assertTrue(level.createNewFile() && new File(extra, "theme.ogg").createNewFile());

		// theme.ogg is in the assets, and the assets win over the copy in extra-packages.
		assertEquals(ASSET, play("theme.ogg", null));
		// level.ogg is missing from the assets, so the file in extra-packages is used.
		assertEquals(DataSource.toDataSource(level.getAbsolutePath()), play("level.ogg", "theme.ogg"));
		// gone.ogg is nowhere, so the fallback theme.ogg plays from the assets.
		assertEquals(ASSET, play("gone.ogg", "theme.ogg"));

		MusicPlayer.staticStop();
		assertFalse(MusicPlayer.staticIsPlaying());
		// The fallback comes from the assets only.
		MusicPlayer.staticPlay("gone.ogg", "level.ogg");
		// level.ogg exists only in extra-packages, so as a fallback it is not found and nothing
		// plays.
		assertFalse(MusicPlayer.staticIsPlaying());
	}

	@Test
	public void resumesAtThePausedPositionWithItsVolume() throws Exception
	{
		play("theme.ogg", null);
		MusicPlayer.staticSetVolume(0.25f);
		assertEquals(0.25f, shadowOf(player()).getLeftVolume(), 0);
		// Three seconds of main looper time pass while playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		controller.pause();
		await("onPause", 1);
		assertFalse(MusicPlayer.staticIsPlaying());
		controller.resume();
		await("onResume", 2);
		assertEquals(0.25f, shadowOf(player()).getLeftVolume(), 0);

		play("theme.ogg", null);
		int at = player().getCurrentPosition();
		// Resuming continues from at least 3000 ms instead of restarting at 0.
		assertTrue(at + " ms", at >= 3000 && at < 10000);
	}
}
