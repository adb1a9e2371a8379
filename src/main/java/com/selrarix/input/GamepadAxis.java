/*
 * One motion axis of a gamepad: its id, the current and previous readings and whether the reading
 * is negated. Readings are normalized with the axis's range so that sticks give -1..1.
 */
package com.selrarix.input;

import android.view.MotionEvent;

final class GamepadAxis {

    public int id;

    public float value;

    public float oldValue;

    public boolean negate;

    /**
     * Half the axis's range, at least 1: a -1..1 stick or a 0..1 trigger reads unscaled.
     */
    private float halfRange;

    public GamepadAxis(int id, float range) {
        this.id = id;
        this.value = 0.0f;
        this.oldValue = 0.0f;
        this.negate = false;
        this.halfRange = Math.max(1.0f, range * 0.5f);
    }

    public float readNormalizedValue(MotionEvent event) {
        float normalized = event.getAxisValue(this.id) / this.halfRange;

        return this.negate ? -normalized : normalized;
    }

    public float calculateNormalizedUnsignedDelta() {
        return Math.abs(this.value - this.oldValue);
    }
}
