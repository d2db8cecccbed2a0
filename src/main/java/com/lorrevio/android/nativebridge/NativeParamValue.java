/*
 * Holds one parameter value with a type tag, where type says which of the four payload fields is
 * meaningful. Each factory fills the unused fields with 0, 0.0f, false or an empty string. Readers
 * such as CameraController check type before reading a field.
 */
package com.lorrevio.android.nativebridge;

public final class NativeParamValue {
    /**
     * Tag values stored in type; CameraController's getters compare against TYPE_INT and TYPE_BOOL
     * to reject mismatched values.
     */
    public static final int TYPE_INT = 0;
    public static final int TYPE_FLOAT = 1;
    public static final int TYPE_BOOL = 2;
    public static final int TYPE_STRING = 3;

    public final int type;
    public final int intValue;
    public final float floatValue;
    public final boolean boolValue;
    public final String stringValue;

    public NativeParamValue(int type, int intValue, float floatValue, boolean boolValue, String stringValue) {
        this.type = type;
        this.intValue = intValue;
        this.floatValue = floatValue;
        this.boolValue = boolValue;
        this.stringValue = stringValue;
    }

    public static NativeParamValue ofInt(int value) {
        return new NativeParamValue(TYPE_INT, value, 0.0f, false, "");
    }

    public static NativeParamValue ofFloat(float value) {
        return new NativeParamValue(TYPE_FLOAT, 0, value, false, "");
    }

    public static NativeParamValue ofBool(boolean value) {
        return new NativeParamValue(TYPE_BOOL, 0, 0.0f, value, "");
    }

    /**
     * The string is passed through as given; only the unused numeric and boolean fields get fixed
     * fillers.
     */
    public static NativeParamValue ofString(String value) {
        return new NativeParamValue(TYPE_STRING, 0, 0.0f, false, value);
    }
}
