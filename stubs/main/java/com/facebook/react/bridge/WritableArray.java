// Stand-in for React Native (its real bridge needs Android-only native libraries): only the members this project calls.
package com.facebook.react.bridge;

/**
 * React Native's also has pushNull.
 */
public interface WritableArray extends ReadableArray {
    void pushBoolean(boolean value);

    void pushInt(int value);

    void pushDouble(double value);

    void pushString(String value);

    void pushMap(WritableMap value);

    void pushArray(WritableArray value);
}
