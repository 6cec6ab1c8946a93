// Stand-in for React Native (its real bridge needs Android-only native libraries): only the members this project calls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

/** An Android Context that also reaches the JavaScript modules the host registered. */
public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, Object> jsModules = new HashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    public <T> void setJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    /**
     * Unregistered types give null here; React Native returns a proxy instead.
     */
    public <T> T getJSModule(Class<T> type) {
        return type.cast(jsModules.get(type));
    }
}
