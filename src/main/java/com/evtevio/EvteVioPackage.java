/*
 * Lets React Native get the bridge module: each call to createNativeModules builds a new
 * EvteVioModule on the given context and returns it alone in an unmodifiable list.
 */
package com.evtevio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * The package an app registers with React Native; it creates the EvteVio module.
 */
public class EvteVioPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new EvteVioModule(reactContext));
    }
}
