/*
 * Checks tip adjustments against a RemoteHost reached over HTTP. start points
 * HapiManager.Settings.RemoteHostUrl at the host, and stop clears it and closes the host. The host
 * accepts only proofs made with its own secret, so the result follows the default secret, and its
 * request counter shows which failures never left the SDK.
 */
package com.braberix.api;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.RemoteHost;

@RunWith(RobolectricTestRunner.class)
public class TipAdjustmentTest {
    private static final BigDecimal TIP = new BigDecimal("2.50");
    private final Recorder recorder = new Recorder();
    private RemoteHost host;
    private Hapi hapi;

    @Before
    public void start() throws Exception {
        host = new RemoteHost("s3cret");
        HapiManager.Settings.RemoteHostUrl = host.url();
        hapi = HapiFactory.getAsyncInterface(recorder, RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        hapi.removeRequiredEventHandler(recorder);
        HapiManager.Settings.RemoteHostUrl = null;
        host.close();
    }

    @Test
    public void hostAuthorisesUnderItsSecretOnly() {
        hapi.defaultSharedSecret("s3cret");
        assertEquals(FinancialStatus.AUTHORISED, hapi.tipAdjustment(TIP, "1001"));
        hapi.defaultSharedSecret("other");
        assertEquals(FinancialStatus.FAILED, hapi.tipAdjustment(TIP, "1001"));
        // Both calls reached the host, so the FAILED here came from the host itself.
        assertEquals(2, host.requests.get());
    }

    @Test
    public void badArgumentsOrNoSecretFailWithoutARequest() {
        assertEquals(FinancialStatus.FAILED, hapi.tipAdjustment(TIP, "1001"));
        hapi.defaultSharedSecret("s3cret");
        assertEquals(FinancialStatus.FAILED, hapi.tipAdjustment(TIP, ""));
        assertEquals(FinancialStatus.FAILED, hapi.tipAdjustment(new BigDecimal("-1"), "1001"));
        // The counter still reads zero, so a missing secret, an empty id and a negative amount all
        // fail before any request is sent.
        assertEquals(0, host.requests.get());
    }
}
