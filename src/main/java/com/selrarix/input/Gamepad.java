/*
 * Holds the per-device state of one game controller: its ids, optional vibrator and the motion
 * axes it reports. The constructor sorts the device's motion ranges into ordinary axes and the two
 * hat axes. updateAxis refreshes the ordinary axes from each motion event through a dead zone, and
 * emulateDigitalPad turns changes on the hat axes into D-pad key-down and key-up events. Both
 * methods keep each axis's previous value in oldValue, so their edge and delta checks depend on
 * seeing the device's motion events in order.
 */
package com.selrarix.input;

import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.CRC32;

final class Gamepad {

    public List<GamepadAxis> axis;
    
    public int controllerNumber;
    
    public int deviceId;

    /**
     * CRC32 of the device descriptor, which Android keeps stable for a device across reconnects,
     * unlike deviceId.
     */
    public long uniqueDeviceId;
    
    /**
     * Null when the device has no vibrator; rumble code checks for this before vibrating.
     */
    public Vibrator vibrator;

    // True if both hat axes exist; they are then translated into D-pad key events
    public boolean emulateDigiPad;

    /**
     * Hat axes are kept out of the axis list, so they get no dead zone and no axis-movement
     * reports; they only drive emulateDigitalPad.
     */
    public GamepadAxis digiPadAxisX;

    public GamepadAxis digiPadAxisY;

    public Gamepad(InputDevice device) {
        this.axis = new ArrayList<GamepadAxis>();
        this.controllerNumber = 0;
        this.deviceId = 0;
        this.uniqueDeviceId = 0;
        this.vibrator = null;
        this.emulateDigiPad = false;
        this.digiPadAxisX = null;
        this.digiPadAxisY = null;

        this.deviceId = device.getId();
        this.uniqueDeviceId = computeUniqueDeviceId(device.getDescriptor());
        this.controllerNumber = device.getControllerNumber();

        if (device.getVibrator().hasVibrator()) {
            this.vibrator = device.getVibrator();
        }

        List<InputDevice.MotionRange> deviceRanges = device.getMotionRanges();
        ListIterator<InputDevice.MotionRange> it = deviceRanges.listIterator();

        while (it.hasNext()) {
            InputDevice.MotionRange range = it.next();
            int id = range.getAxis();

            if (id == MotionEvent.AXIS_HAT_X || id == MotionEvent.AXIS_HAT_Y) {
                if (id == MotionEvent.AXIS_HAT_X) {
                    this.digiPadAxisX = new GamepadAxis(id, range.getRange());
                }
                else {
                    this.digiPadAxisY = new GamepadAxis(id, range.getRange());
                }

                continue;
            }

            GamepadAxis gamepadAxis = new GamepadAxis(id, range.getRange());
            // Negate the Y axes of the left stick (AXIS_Y) and right stick (AXIS_RZ)
            gamepadAxis.negate = (id == MotionEvent.AXIS_Y || id == MotionEvent.AXIS_RZ);
            this.axis.add(gamepadAxis);
        }

        // If only one of the two hat axes exists, D-pad emulation stays off and that axis is
        // ignored.
        this.emulateDigiPad = this.digiPadAxisX == null || this.digiPadAxisY == null ? false : true;
    }

    /**
     * getBytes uses the platform default charset. The CRC lies in 0 to 2^32-1 and is returned as a
     * non-negative long.
     */
    private long computeUniqueDeviceId(String descriptor) {
        CRC32 crc32 = new CRC32();

        crc32.update(descriptor.getBytes());

        return crc32.getValue();
    }

    /**
     * Edge detection per hat axis. A change from 0 to nonzero emits ACTION_DOWN for the side given
     * by the new sign, and a change from nonzero to 0 emits ACTION_UP for the side given by the
     * old sign. Example: X going 0 to 1 emits DPAD_RIGHT down, and then 1 to 0 emits DPAD_RIGHT
     * up. A jump straight from 1 to -1 emits nothing, because neither value is 0. Returns an empty
     * list when emulation is off.
     */
    public List<KeyEvent> emulateDigitalPad(MotionEvent event) {
        List<KeyEvent> keyEvents = new ArrayList<KeyEvent>();

        if (this.emulateDigiPad) {
            this.digiPadAxisX.oldValue = digiPadAxisX.value;
            this.digiPadAxisX.value = event.getAxisValue(this.digiPadAxisX.id);

            if (this.digiPadAxisX.oldValue == 0.0f && this.digiPadAxisX.value != 0.0f) {
                if (this.digiPadAxisX.value > 0.0f) {
                keyEvents.add(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0,
                                            event.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
                else {
                keyEvents.add(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0,
                                            event.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
            }
            else if (this.digiPadAxisX.oldValue != 0.0f && this.digiPadAxisX.value == 0.0f) {
                if (this.digiPadAxisX.oldValue > 0.0f) {
                keyEvents.add(new KeyEvent(0L, 0L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0,
                                            event.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
                else {
                keyEvents.add(new KeyEvent(0L, 0L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0,
                                            event.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
            }

            // Positive Y maps to DPAD_DOWN and negative Y to DPAD_UP.
            this.digiPadAxisY.oldValue = this.digiPadAxisY.value;
            this.digiPadAxisY.value = event.getAxisValue(this.digiPadAxisY.id);

            if (this.digiPadAxisY.oldValue == 0.0f && this.digiPadAxisY.value != 0.0f) {
                if (this.digiPadAxisY.value > 0.0f) {
                keyEvents.add(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0, 0,
                                            event.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
                else {
                keyEvents.add(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0,
                                            event.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
            }
            else if (this.digiPadAxisY.oldValue != 0.0f && this.digiPadAxisY.value == 0.0f) {
                if (this.digiPadAxisY.oldValue > 0.0f) {
                keyEvents.add(new KeyEvent(0L, 0L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0, 0,
                                            event.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
                else {
                keyEvents.add(new KeyEvent(0L, 0L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0, 0,
                                            event.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
            }
        }

        return keyEvents;
    }

    /**
     * Applies a dead zone of 0.1 and rescales the rest so the full range remains reachable.
     * Readings within ±0.1 become 0; others move 0.1 toward zero and are divided by 0.9. Example:
     * 0.55 gives (0.55 - 0.1) / 0.9 = 0.5, and -1.0 gives (-1.0 + 0.1) / 0.9 = -1.0.
     */
    public void updateAxis(MotionEvent event) {
        ListIterator<GamepadAxis> it = this.axis.listIterator();

        while (it.hasNext()) {
            GamepadAxis gamepadAxis = it.next();
            float value = gamepadAxis.readNormalizedValue(event);

            // The previous value is saved first so that callers can compare old and new after this
            // update.
            gamepadAxis.oldValue = gamepadAxis.value;
            if (Math.abs(value) > 0.1f) {
                if (value < 0.0) {
                    gamepadAxis.value = (value + 0.1f) / 0.9f;
                }
                else {
                    gamepadAxis.value = (value - 0.1f) / 0.9f;
                }
            }
            else {
                gamepadAxis.value = 0.0f;
            }
        }
    }
}
