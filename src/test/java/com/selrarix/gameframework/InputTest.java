/*
 * Tests the game activity's input handling: touches, back and menu keys, on-screen text entry and
 * the on-screen keyboard area. Each test drives the activity or its views, then checks the calls
 * Engine recorded, in order, often through the handle, controller, await and giveSurface inherited
 * from GameTestCase. The touch helper builds multi-pointer events, and touches() turns the
 * recorded touch calls back into readable strings. onGameThread and holdGameThread use the
 * activity's native callback queue to run code on the game thread or to block it. That blocking
 * shows which work is queued for the game thread rather than done on the UI thread.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import keengame.Engine;
import keengame.StartHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Touch, back and menu, text entry, on-screen keyboard area.
public class InputTest extends GameTestCase
{
	// A touchscreen event; each pointer is given as x, y, id.
	private static MotionEvent touch(int action, float... xyId)
	{
		// xyId is read in whole triples; the integer division drops a trailing partial triple, so
		// 7 values give 2 pointers.
		int n = xyId.length / 3;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for(int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			// The id arrives as a float and is cast back, so only whole-number ids survive
			// unchanged.
			props[i].id = (int)xyId[3 * i + 2];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xyId[3 * i];
			coords[i].y = xyId[3 * i + 1];
		}
		// Times, meta state, button state, device id, edge flags and flags are all 0, with x and y
		// precision 1; SOURCE_TOUCHSCREEN marks the event as a touch.
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/**
	 * Keeps every recorded call whose name starts with "touch" and drops its first argument, the
	 * handle, so touchStart(handle, 10f, 20f, 4) reads "touchStart[10.0, 20.0, 4]".
	 */
	private List<String> touches()
	{
		List<String> found = new ArrayList<>();
		for(Engine.Call call : Engine.calls())
		{
			if(call.name.startsWith("touch"))
			{
				// Every touch call must carry the handle of the engine that this test's activity
				// created.
				assertEquals(handle, call.args[0]);
				found.add(call.name + Arrays.toString(Arrays.copyOfRange(call.args, 1, call.args.length)));
			}
		}
		return found;
	}

	// Runs code on the game thread, as the engine calls in, and waits for it without running the main looper.
	private void onGameThread(Runnable code) throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// The count-down comes after code, so if code throws, the latch stays at 1 and the
		// assertion below fails after 5 seconds.
		activity.getNativeCallbacks().queueCallback(() -> { code.run(); done.countDown(); });
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	// Keeps the game thread busy until the latch is counted down, so what is queued behind waits.
	private CountDownLatch holdGameThread()
	{
		CountDownLatch hold = new CountDownLatch(1);
		activity.getNativeCallbacks().queueCallback(() ->
		{
			// The interrupt is swallowed; the callback ends after 5 seconds at most, so a test
			// that never counts down cannot block the game thread for good.
			try
			{ hold.await(5, TimeUnit.SECONDS); }
			catch(InterruptedException e)
			{ }
		});
		// The caller must count this down; until then, callbacks queued behind it do not run.
		return hold;
	}

	private static KeyEvent backUp()
	{
		// Only the key-up of back is reported by the text widget; the key-down is not.
		return new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
	}

	// The window's visible frame becomes that high, as when the keyboard opens or closes, and a layout pass follows.
	private void visibleHeight(int height)
	{
		// The Robolectric display takes the new height, and the layout request makes the activity
		// measure the new visible frame.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
		activity.getWindow().getDecorView().requestLayout();
		StartHarness.run(50);
	}

	@Test
	public void touchesReachTheEngineWithPointerIds()
	{
		View view = activity.getGameView();
		// ACTION_POINTER_INDEX_SHIFT is 8, so this is 0x100, which puts pointer index 1 into the
		// action bits.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20, 4)));
		// Both pointers are present, but only the one that went down (index 1, id 9) yields a
		// touchStart.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 4, 30, 40, 9));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 4, 31, 41, 9));
		// No index bits means index 0, so only id 4 ends here, giving touchEnd[4].
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 11, 21, 4, 31, 41, 9));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 32, 42, 9));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2, 0));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 1, 2, 0, 5, 6, 2));
		// Cancel reports every pointer still down, one touchCancel each in index order, and the
		// view consumes it.
		assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 2, 0, 5, 6, 2)));
		// MOVE and CANCEL give one call per pointer, while DOWN, UP and the pointer actions give
		// one call for the pointer that changed.
		assertEquals(List.of("touchStart[10.0, 20.0, 4]", "touchStart[30.0, 40.0, 9]", "touchMove[11.0, 21.0, 4]",
			"touchMove[31.0, 41.0, 9]", "touchEnd[4]", "touchEnd[9]", "touchStart[1.0, 2.0, 0]", "touchStart[5.0, 6.0, 2]",
			"touchCancel[0]", "touchCancel[2]"), touches());
	}

	@Test
	public void touchesAreNotHandledWithoutAGameThreadOrForOtherActions()
	{
		View view = activity.getGameView();
		// ACTION_OUTSIDE is not handled, so the view returns false and records nothing.
		assertFalse(view.dispatchTouchEvent(touch(MotionEvent.ACTION_OUTSIDE, 1, 2, 0)));
		controller.pause();
		await("onPause", 1);
		controller.stop().destroy();
		// After stop and destroy there is no game thread, so even a DOWN is not consumed.
		assertFalse(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2, 0)));
		assertEquals(List.of(), touches());
	}

	@Test
	public void backAndMenuReachTheEngine()
	{
		// Holding the game thread shows that the back press is queued for it and not run on the UI
		// thread.
		CountDownLatch hold = holdGameThread();
		activity.onBackPressed();
		assertEquals(0, Engine.calls("handleBackButton").size());
		hold.countDown();
		// Once released, the queued press runs and carries the handle.
		assertEquals(handle, await("handleBackButton", 1).get(0)[0]);
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals(handle, Engine.calls("handleMenuButton").get(0)[0]);

		// The engine leaves a back press unhandled by returning false from update.
		Engine.updateResult = false;
		// A surface lets the update loop run; waiting for two updates ensures that a false result
		// has been returned.
		giveSurface(640, 480);
		await("update", 2);
		// Restored so that later frames count as handled.
		Engine.updateResult = true;
		StartHarness.run(20);
		// No confirm message is set in this test, so the toast shows "Exit App?".
		assertEquals("Exit App?", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unhandledBackAsksAgainAfterTwoSecondsAndLeavesOnASecondPressWithin()
	{
		activity.setConfirmExitMessage("Press again to quit");
		activity.handleUnhandledBackButton();
		assertEquals("Press again to quit", ShadowToast.getTextOfLatestToast());
		// 2100 ms is past the 2 second window, so the next press counts as a first press again and
		// shows a second toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		activity.handleUnhandledBackButton();
		assertEquals(2, ShadowToast.shownToastCount());
		// 1900 ms after the second press is still inside its window, and waiting alone does not
		// leave.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		// A press inside the window shows no new toast and cancels the shown one; the task moves
		// back only after the main looper runs another 100 ms.
		activity.handleUnhandledBackButton();
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void backWhilePausedMovesTheTaskBackWithoutTheEngine()
	{
		controller.pause();
		await("onPause", 1);
		// While paused, back moves the task to the back directly, without queuing for the engine.
		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		// Destroying releases the parked game thread, which would run a queued back press first.
		controller.stop().destroy();
		// Even after destroy lets the game thread finish, no handleBackButton was recorded.
		assertEquals(0, Engine.calls("handleBackButton").size());
	}

	@Test
	public void textEntryFiltersConfirmsAndReportsClosing() throws Exception
	{
		TextInputWidget widget = activity.m_textInputWidget;
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Set from the game thread, each newline reads back as a carriage return: "ab\ncd" gives
		// "ab\rcd", even after the UI thread has run.
		onGameThread(() -> activity.setKeyboardInput("ab\ncd"));
		StartHarness.run(20);
		assertEquals("ab\rcd", activity.getKeyboardInput());

		onGameThread(() ->
		{
			activity.setKeyboardInput("");
			// With a cap of 5 and "abc" as the allowed characters, typing "abxcabc" takes a and b,
			// refuses x, takes c, a and b, then refuses the last c at the cap, giving "abcab".
			activity.showKeyboard(5, "abc", false, false, true, 20, 0xff000000, 0xffffffff, 0, 0, 200, 40);
		});
		StartHarness.run(50);
		assertEquals(View.VISIBLE, widget.getVisibility());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// A fresh EditorInfo gives the connection an input method would use.
		InputConnection input = widget.onCreateInputConnection(new EditorInfo());
		for(char c : "abxcabc".toCharArray())
		{ input.commitText(String.valueOf(c), 1); }
		assertEquals("abcab", widget.getText().toString());

		// DONE confirms the input once.
		input.performEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(1, Engine.calls("confirmVirtualKeyboardInput").size());
		// The back key-up passes pre-IME through the decor view to the widget, which reports the
		// keyboard closed on the game thread, hence the await.
		activity.getWindow().getDecorView().dispatchKeyEventPreIme(backUp());
		await("nativeOnKeyboardClosed", 1);

		// The hide is asked for on the game thread and takes effect once the UI thread runs.
		onGameThread(activity::hideKeyboard);
		StartHarness.run(20);
		assertEquals(View.INVISIBLE, widget.getVisibility());
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void textEntryRulesAndThreads() throws Exception
	{
		// Until the UI thread has copied it, the engine reads back the text it set.
		String[] read = new String[1];
		onGameThread(() ->
		{
			activity.setKeyboardInput("x\ny");
			// Read on the same game-thread callback, before any UI work: newlines already read as
			// carriage returns.
			read[0] = activity.getKeyboardInput();
		});
		assertEquals("x\ry", read[0]);
		StartHarness.run(20);

		// At the length cap typing is refused; below it any character is taken when none are listed.
		TextInputWidget widget = activity.m_textInputWidget;
		// The widget still holds "x\ny", 3 characters, so with a cap of 3 it is full; null allows
		// any character.
		activity.showKeyboard(3, null, true, true, false, 12, 0, 0, 0, 0, 0, 0);
		InputConnection input = widget.onCreateInputConnection(new EditorInfo());
		input.commitText("z", 1);
		assertEquals("x\ny", widget.getText().toString());
		// Deleting one character before the cursor leaves "x\n", so one more fits.
		input.deleteSurroundingText(1, 0);
		input.commitText("z", 1);
		assertEquals("x\nz", widget.getText().toString());
		// A paste counts whole: one past the cap is refused, one that fits is taken.
		input.deleteSurroundingText(2, 0);
		input.commitText("zzz", 1);
		assertEquals("x", widget.getText().toString());
		input.commitText("zz", 1);
		assertEquals("xzz", widget.getText().toString());
		// NEXT does not confirm: the check at the end finds no confirmVirtualKeyboardInput call.
		input.performEditorAction(EditorInfo.IME_ACTION_NEXT);

		// Back released is queued for the game thread, not called on the UI thread; back pressed is not reported.
		CountDownLatch hold = holdGameThread();
		assertFalse(widget.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The widget reports the key-up but does not consume it, so the back key still goes on.
		assertFalse(widget.onKeyPreIme(KeyEvent.KEYCODE_BACK, backUp()));
		// The report waits behind the held game thread.
		assertEquals(0, Engine.calls("nativeOnKeyboardClosed").size());
		hold.countDown();

		// A hidden widget does not report back.
		activity.hideKeyboard();
		widget.onKeyPreIme(KeyEvent.KEYCODE_BACK, backUp());
		// An empty callback flushes the queue, so the single call counted is the earlier key-up;
		// the one sent while the widget was hidden added none.
		onGameThread(() -> { });
		assertEquals(1, Engine.calls("nativeOnKeyboardClosed").size());
		assertEquals(0, Engine.calls("confirmVirtualKeyboardInput").size());
	}

	@Test
	public void keyboardAreaFollowsTheVisibleFrame()
	{
		// Lets the first layout finish so that the decor view has its measured height.
		StartHarness.run(50);
		View decor = activity.getWindow().getDecorView();
		int full = decor.getHeight();
		visibleHeight(full - 200);
		// 200 px less visible frame gives a keyboard area spanning the bottom 200 px across the
		// full width.
		assertEquals(new Rect(0, full - 200, decor.getWidth(), full), activity.getVirtualKeyboardArea());
		visibleHeight(full);
		// With the full height visible again, the area's top is at the bottom edge, so it has no
		// height.
		assertEquals(full, activity.getVirtualKeyboardArea().top);
	}

	@Test
	public void keyboardAreaIgnoresChangesOf150PxOrLess()
	{
		StartHarness.run(50);
		int full = activity.getWindow().getDecorView().getHeight();
		// The same Rect object is checked after each change, so the activity updates it in place.
		Rect area = activity.getVirtualKeyboardArea();
		// A change of exactly 150 px and back leaves the top at its starting 0.
		visibleHeight(full - 150);
		visibleHeight(full);
		assertEquals(0, area.top);
		// 151 px is past the threshold, so the top moves to full - 151.
		visibleHeight(full - 151);
		assertEquals(full - 151, area.top);
		visibleHeight(full);
		assertEquals(full, area.top);
	}
}
