// Stand-in for React Native (its real bridge needs Android-only native libraries): only the members this project calls.
package com.facebook.react.modules.core;

/** The JavaScript module that receives the events a native module emits. */
public interface RCTNativeAppEventEmitter {
    /**
     * React Native's interface extends JavaScriptModule.
     */
    void emit(String eventName, Object data);
}
