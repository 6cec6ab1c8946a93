// Stand-in for React Native (its real bridge needs Android-only native libraries): only the members this project calls.
package com.facebook.react.bridge;

/**
 * React Native's also offers createArray.
 */
public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
