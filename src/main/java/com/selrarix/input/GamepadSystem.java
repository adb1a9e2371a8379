/*
 * Bridges Android controller input to the native input system identified by the handle passed to
 * initInputSystem. Up to GAMEPAD_COUNT controllers occupy fixed slots, filled from the devices
 * present at init and later from InputManager device notifications, and each add or removal is
 * reported to the native side. Motion events update the matching Gamepad and forward its axes.
 * D-pad key events built from hat axes go through the same onKey path as real buttons. onKey drops
 * repeated key-downs of held buttons, and setRumble chooses an amplitude-based or an on/off
 * vibration depending on platform and vibrator.
 */
package com.selrarix.input;

import android.hardware.input.InputManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;
import java.util.ListIterator;

public final class GamepadSystem implements InputManager.InputDeviceListener {
	static final int GAMEPAD_COUNT = 4;
	/**
	 * Opaque handle passed to every native call; 0 before initInputSystem and after
	 * shutdownInputSystem.
	 */
	private long m_nativeInputSystem = 0;
	private InputManager m_inputManager = null;
	// Store the keycodes for which we got a onKeyDown() event while isLongPress()
	// is true so further key-downs are ignored until key-up.
	private int [] m_repeatedKeyCodes = new int[10];
	// We need to store the player number of the system to set the correct
	// rumble.
	private Gamepad[] m_gamepads = new Gamepad[GAMEPAD_COUNT];

	public GamepadSystem(InputManager inputManager) {
		m_inputManager = inputManager;
	}

	/**
	 * Linear search of the slots by system device id; returns null for an unregistered device,
	 * such as a controller that found no free slot.
	 */
	private Gamepad findGamepadForDeviceId(int deviceId) {
		int playerNumber;

		for (playerNumber = 0; playerNumber < GAMEPAD_COUNT; ++playerNumber) {
			if (m_gamepads[playerNumber] != null) {
				if (m_gamepads[playerNumber].deviceId == deviceId) {
					return m_gamepads[playerNumber];
				}
			}
		}

		return null;
	}

	private boolean isRepeatedKeyCode(int keyCode) {
		int i;

		for (i = 0; i < m_repeatedKeyCodes.length; i++) {
			if (m_repeatedKeyCodes[i] == keyCode)
				return true;
		}

		return false;
	}

	/**
	 * Controller number 0 means the device is not a game controller, so it is ignored. The new
	 * gamepad takes the first free slot; if all four are taken it is dropped without telling the
	 * native side.
	 */
	private void onInputDeviceAdded(InputDevice device) {
		if (device == null || device.getControllerNumber() == 0)
			return;

		Gamepad gamepad = new Gamepad(device);

		for (int i = 0; i < GAMEPAD_COUNT; ++i) {
			if (m_gamepads[i] == null) {
				m_gamepads[i] = gamepad;
				NativeGamepadSystem.gamepadAdded(m_nativeInputSystem, gamepad.deviceId, gamepad.uniqueDeviceId);
				return;
			}
		}
	}

	private void removeRepeatedKeyCode(int keyCode) {
		int i;

		for (i = 0; i < m_repeatedKeyCodes.length; i++) {
			if (m_repeatedKeyCodes[i] == keyCode) {
				m_repeatedKeyCodes[i] = 0;
				break;
			}
		}
	}

	/**
	 * Maps value to an amplitude in 0..255 by truncation and clamping: 0.5 gives 127, 1.2 gives
	 * 306 clamped to 255, and any negative value gives 0.
	 */
	private void setRumbleNew(Gamepad gamepad, float value) {
		int amp = (int) (value * 255);

		if (amp < 0) {
			amp = 0;
		} else if (amp > 255) {
			amp = 255;
		}

		VibrationEffect effect = VibrationEffect.createWaveform(new long[]{1}, new int[]{amp}, 0);
		gamepad.vibrator.vibrate(effect);
	}

	/**
	 * The pattern is no delay, then an on time that repeats. Here the value only chooses between
	 * a zero and a nonzero on time; its size has no further effect.
	 */
	private void setRumbleOld(Gamepad gamepad, float value) {
		long duration[] = new long[2];

		if (value == 0.0f) {
			duration[1] = 0;
		} else {
			duration[1] = 1;
		}

		gamepad.vibrator.vibrate(duration, 0);
	}

	private void storeRepeatedKeyCode(int keyCode) {
		int i;

		for (i = 0; i < m_repeatedKeyCodes.length; i++) {
			// Uses the first free slot; when all ten hold codes, the new code is not recorded.
			if (m_repeatedKeyCodes[i] == 0) {
				m_repeatedKeyCodes[i] = keyCode;
				break;
			}
		}
	}
	
	/**
	 * The native handle is stored before devices are registered, so gamepadAdded receives it for
	 * controllers that are already connected.
	 */
	public void initInputSystem(long inputSystem) {
		int [] inputDeviceIds;
		m_nativeInputSystem = inputSystem;

		inputDeviceIds = m_inputManager.getInputDeviceIds();

		for (int i = 0; i < inputDeviceIds.length; i++) {
			int deviceId = inputDeviceIds[i];
			InputDevice device = m_inputManager.getInputDevice(deviceId);
			int controllerNumber = device.getControllerNumber();

			if (controllerNumber != 0) {
				onInputDeviceAdded(device);
			}
		}
	}

	public boolean onGenericMotion(MotionEvent event) {
		// Only joystick-source events are handled; anything else returns false without being
		// processed.
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
			return false;
		}

		Gamepad gamepad = findGamepadForDeviceId(event.getDeviceId());
		boolean processed = false;

		if (gamepad == null) {
			return false;
		}

		// updateAxis runs first so that each axis holds both its new and previous value before the
		// delta check. Only axes with a positive delta are forwarded, with both values.
		gamepad.updateAxis(event);

		ListIterator<GamepadAxis> it = gamepad.axis.listIterator();

		while (it.hasNext()) {
			GamepadAxis gamepadAxis = it.next();
			float delta = gamepadAxis.calculateNormalizedUnsignedDelta();

			if (delta > 0.0f) {
				NativeGamepadSystem.handleAxisMovement(m_nativeInputSystem, gamepad.deviceId,
				                                       gamepadAxis.id, gamepadAxis.value, gamepadAxis.oldValue);
				processed = true;
			}
		}

		List<KeyEvent> keyEvents = gamepad.emulateDigitalPad(event);

		ListIterator<KeyEvent> keyEventIt = keyEvents.listIterator();

		while (keyEventIt.hasNext()) {
			KeyEvent keyEvent = keyEventIt.next();
			// Synthesized D-pad events pass through onKey, so they meet the same source check and
			// repeat filtering as real buttons.
			onKey(keyEvent.getKeyCode(), keyEvent);
			processed = true;
		}

		return processed;
	}

	@Override
	public void onInputDeviceAdded(int deviceID) {
		InputDevice device = InputDevice.getDevice(deviceID);
		onInputDeviceAdded(device);
	}

	@Override
	public void onInputDeviceChanged(int deviceID) {
		// We do not handle device changes
	}

	/**
	 * Frees the slot of the matching device and tells the native side by uniqueDeviceId; an
	 * unknown id changes nothing. A reconnected controller takes the first free slot, which may be
	 * a different one.
	 */
	@Override
	public void onInputDeviceRemoved(int deviceID) {
		int playerNumber;

		for (playerNumber = 0; playerNumber < GAMEPAD_COUNT; ++playerNumber) {
			Gamepad gamepad = m_gamepads[playerNumber];

			if (gamepad == null)
				continue;

			if (gamepad.deviceId == deviceID) {
				NativeGamepadSystem.gamepadRemoved(m_nativeInputSystem, gamepad.uniqueDeviceId);
				m_gamepads[playerNumber] = null;
				break;
			}
		}
	}

	/**
	 * Only gamepad-source events are handled. A long-press key-down only records the code, so a
	 * held button produces a single button-down for the native side.
	 */
	public boolean onKey(int keyCode, KeyEvent event) {
		int         source = event.getSource();
		int         action = event.getAction();
		int         flags = event.getFlags();
		boolean     processed = false;

		if ((source & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) {
			return false;
		}

		switch (action) {
			case KeyEvent.ACTION_DOWN:
				if (event.isLongPress()) {
					// Key-downs can be repeated while a button is held down.
					// Remember the keycode so further key-downs are ignored
					// until the button is released.
					storeRepeatedKeyCode(keyCode);
				} else if (!isRepeatedKeyCode(keyCode)) {
					Log.d("keen", "onKeyDown keyCode: " + keyCode + " .");
					NativeGamepadSystem.handleButtonDown(m_nativeInputSystem, event.getDeviceId(), event.getKeyCode());
					processed = true;
				}
				break;
			case KeyEvent.ACTION_UP:
				// Up-events are always forwarded and clear the repeat state.
				Log.d("keen", "onKeyUp keyCode: " + keyCode + " .");
				removeRepeatedKeyCode(keyCode);
				NativeGamepadSystem.handleButtonUp(m_nativeInputSystem, event.getDeviceId(), event.getKeyCode());
				processed = true;
				break;
			default:
				break;
		}

		return processed;
	}

	/**
	 * Unknown devices and devices without a vibrator are ignored. Amplitude control is used only
	 * on Android O or later when the vibrator supports it; otherwise the on/off fallback runs.
	 */
	public void setRumble(int deviceId, float value) {
		Gamepad gamepad = findGamepadForDeviceId(deviceId);

		if (gamepad == null) {
			return;
		}

		if (gamepad.vibrator == null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (gamepad.vibrator.hasAmplitudeControl()) {
				setRumbleNew(gamepad, value);
			} else {
				setRumbleOld(gamepad, value);
			}
		} else {
			setRumbleOld(gamepad, value);
		}
	}

	/**
	 * Later native calls receive handle 0; registered gamepads stay in their slots.
	 */
	public void shutdownInputSystem() {
		m_nativeInputSystem = 0;
	}
}
