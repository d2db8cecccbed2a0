/*
 * Describes one tool from nativeListTools. The array is stored by reference, so later changes to
 * it show through.
 */
package com.lorrevio.android.nativebridge;

public final class NativeToolInfo {
    public final String name;
    public final String description;
    public final String[] parameterNames;

    public NativeToolInfo(String name, String description, String[] parameterNames) {
        this.name = name;
        this.description = description;
        this.parameterNames = parameterNames;
    }
}
