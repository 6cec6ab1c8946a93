// Stand-in for React Native (its real bridge needs Android-only native libraries): only the members this project calls.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /**
     * Gives null if unset; React Native's asserts instead.
     */
    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }
}
