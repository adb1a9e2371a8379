package com.selrarix.input;

/**
 * JNI bridge back into the native input system; the methods are implemented in the native library.
 */
class NativeGamepadSystem {
    public static native void gamepadAdded(long inputSystem, int deviceId, long uniqueDeviceId);
    public static native void gamepadRemoved(long inputSystem, long uniqueDeviceId);
    public static native void handleAxisMovement(long inputSystem, int deviceId, int axisId, float value, float oldValue);
    public static native void handleButtonDown(long inputSystem, int deviceId, int keyCode);
    public static native void handleButtonUp(long inputSystem, int deviceId, int keyCode);
}
