/*
 * Tests GamepadSystem, which startGame registers: one Robolectric controller with stick and hat
 * axes and a vibrator is added to the InputManager, then events are sent through the activity.
 * Every engine call carries the input system handle 99 given to initInputSystem. Device arrival
 * and removal use the CRC32 of the descriptor as the controller's unique id. The test checks the
 * stick dead zone and rescaling, the hat as a D-pad, suppression of repeated key-downs, and the
 * vibration pattern with and without amplitude control.
 */
package com.selrarix.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.selrarix.gameframework.GameTestCase;

import keengame.Engine;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.zip.CRC32;

// A game controller reaches the engine through the GamepadSystem that startGame registers.
public class GamepadTest extends GameTestCase
{
	/**
	 * The same id goes on the InputDevice and on every event, so events match the registered
	 * controller.
	 */
	private static final int DEVICE = 7;

	private static MotionEvent stick(float x, float y, float hatX)
	{
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, x);
		coords.setAxisValue(MotionEvent.AXIS_Y, y);
		coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
		long now = SystemClock.uptimeMillis();
		// The device id DEVICE and SOURCE_JOYSTICK tie this move event to the registered
		// controller.
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { properties },
			new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, DEVICE, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	private static KeyEvent button(int action, int repeat, int flags)
	{
		// The arguments are down time, event time, action, key code, repeat count, meta state,
		// device id, scan code, flags and source.
		return new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, repeat, 0, DEVICE, 0, flags, InputDevice.SOURCE_GAMEPAD);
	}

	private void assertCall(String name, int index, Object... args)
	{
		// Each value is compared by equals except floats, so boxed types must match exactly: 99L
		// passes where 99 would fail.
		Object[] actual = Engine.calls(name).get(index);
		assertEquals(args.length, actual.length);
		for(int i = 0; i < args.length; i++)
		{
			if(args[i] instanceof Float)
			{ assertEquals((Float)args[i], (Float)actual[i], 1e-5f); }
			else
			{ assertEquals(args[i], actual[i]); }
		}
	}

	@Test
	public void controllerButtonsAxesHatAndRumbleReachTheEngine()
	{
		// Each axis spans -1 to 1 with flat, fuzz and resolution all 0.
		InputDevice.Builder builder = new InputDevice.Builder().setId(DEVICE).setControllerNumber(1).setName("pad")
			.setDescriptor("pad-descriptor").setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).setHasVibrator(true);
		for(int axis : new int[] { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y })
		{ builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0); }
		InputDevice device = builder.build();
		// The pad's vibrator, with amplitude control, as the host's part.
		Vibrator vibrator = activity.getSystemService(Vibrator.class);
		shadowOf(vibrator).setHasAmplitudeControl(true);
		// Setting the private field makes the pad's vibrator the one whose shadow is checked
		// below.
		ReflectionHelpers.setField(device, "mVibrator", vibrator);
		shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(device);
		// The same CRC32 value appears as the unique id in both gamepadAdded and gamepadRemoved.
		CRC32 crc = new CRC32();
		crc.update("pad-descriptor".getBytes());

		GamepadSystem gamepads = activity.getGamepadSystem();
		gamepads.initInputSystem(99);
		assertCall("gamepadAdded", 0, 99L, DEVICE, crc.getValue());

		// Within the dead zone nothing moves; past it the reading is rescaled, Y negated.
		assertTrue(!activity.dispatchGenericMotionEvent(stick(0.05f, 0, 0)));
		assertTrue(activity.dispatchGenericMotionEvent(stick(0.55f, 0.55f, 0)));
		// Exactly two calls: X at 0.5 and Y at -0.5, each with an old value of 0; the hat at 0
		// adds no axis call.
		assertEquals(2, Engine.calls("handleAxisMovement").size());
		assertCall("handleAxisMovement", 0, 99L, DEVICE, MotionEvent.AXIS_X, 0.5f, 0f);
		assertCall("handleAxisMovement", 1, 99L, DEVICE, MotionEvent.AXIS_Y, -0.5f, 0f);

		// The hat is a D-pad: right pressed, then released when centred.
		activity.dispatchGenericMotionEvent(stick(0.55f, 0.55f, 1));
		activity.dispatchGenericMotionEvent(stick(0.55f, 0.55f, 0));
		assertCall("handleButtonDown", 0, 99L, DEVICE, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertCall("handleButtonUp", 0, 99L, DEVICE, KeyEvent.KEYCODE_DPAD_RIGHT);

		// A held button is sent once; its long-press repeats are not, until its key-up.
		activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, button(KeyEvent.ACTION_DOWN, 0, 0));
		activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, button(KeyEvent.ACTION_DOWN, 1, KeyEvent.FLAG_LONG_PRESS));
		activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, button(KeyEvent.ACTION_DOWN, 2, 0));
		activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, button(KeyEvent.ACTION_UP, 0, 0));
		activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, button(KeyEvent.ACTION_DOWN, 0, 0));
		// Three downs in all: DPAD_RIGHT, the first A, and the A after its key-up; the repeats
		// with counts 1 and 2 add none.
		assertEquals(3, Engine.calls("handleButtonDown").size());
		assertCall("handleButtonDown", 2, 99L, DEVICE, KeyEvent.KEYCODE_BUTTON_A);
		// handleButtonUp entry 0 is DPAD_RIGHT, so A's release is entry 1.
		assertCall("handleButtonUp", 1, 99L, DEVICE, KeyEvent.KEYCODE_BUTTON_A);

		gamepads.setRumble(DEVICE, 0.5f);
		assertTrue(shadowOf(vibrator).isVibrating());
		// With amplitude control the pattern is a single 1 ms step, repeating from index 0.
		assertArrayEquals(new long[] { 1 }, shadowOf(vibrator).getPattern());
		assertEquals(0, shadowOf(vibrator).getRepeat());
		// Without amplitude control the pattern turns the motor on at once, and repeats.
		shadowOf(vibrator).setHasAmplitudeControl(false);
		gamepads.setRumble(DEVICE, 0.5f);
		assertArrayEquals(new long[] { 0, 1 }, shadowOf(vibrator).getPattern());
		assertEquals(0, shadowOf(vibrator).getRepeat());

		// Removal passes the device id, but the engine gets only the CRC-based unique id.
		gamepads.onInputDeviceRemoved(DEVICE);
		assertCall("gamepadRemoved", 0, 99L, crc.getValue());
	}
}
