// Stand-in for React Native (its real bridge needs Android-only native libraries): only the members this project calls.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override public int size() { return values.size(); }

    @Override public ReadableType getType(int index) { return ReadableType.of(values.get(index)); }

    @Override public boolean getBoolean(int index) { return (Boolean) values.get(index); }

    @Override public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }

    @Override public String getString(int index) { return (String) values.get(index); }

    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

    @Override public ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }

    @Override public void pushBoolean(boolean value) { values.add(value); }

    @Override public void pushInt(int value) { values.add(value); }

    @Override public void pushDouble(double value) { values.add(value); }

    @Override public void pushString(String value) { values.add(value); }

    /**
     * Any WritableMap or WritableArray is kept as the same object; React Native's accepts only its
     * own native classes here.
     */
    @Override public void pushMap(WritableMap value) { values.add(value); }

    @Override public void pushArray(WritableArray value) { values.add(value); }

    @Override public String toString() { return values.toString(); }
}
