/*
 * Each call builds a new ConnectionManager for the Context and runs setup with it before adding
 * the handler, so setup comes before any event the handler could receive.
 */
package com.braberix.api;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public class HapiFactory {

    /**
     * Sets the SDK up for a Context: builds its ConnectionManager, runs Hapi.setup with it and adds
     * the handler of the required events.
     */
    @NotNull
    public static Hapi getAsyncInterface(@NotNull Events.Required handler, @NotNull Context context) {
        Hapi hapi = Hapi.getInstance();
        hapi.setup(new ConnectionManager(context));
        hapi.addRequiredEventHandler(handler);
        return hapi;
    }
}
