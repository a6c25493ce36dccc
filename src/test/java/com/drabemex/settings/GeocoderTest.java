/*
 * Checks Geocoder.geocode against a local geocoding server started once per class, whose URL each
 * test hands over through the "geocoder.url" system property before looking up: a known place
 * yields coordinates and locality, an unknown one null, and a failing path an IOException.
 */
package com.drabemex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Address;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GeocoderServer;

@RunWith(RobolectricTestRunner.class)
public class GeocoderTest {
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Kept static because @BeforeClass runs once, before any test instance exists.
        url = GeocoderServer.start(0);
    }

    @Test
    public void knownAddressGivesItsPlace() throws Exception {
        System.setProperty("geocoder.url", url);
        Address address = Geocoder.geocode("Royal Observatory Greenwich");

        assertEquals(51.4769, address.getLatitude(), 1e-9);
        assertEquals(-0.0005, address.getLongitude(), 1e-9);
        assertEquals("London", address.getLocality());
    }

    @Test
    public void unknownAddressGivesNoPlace() throws Exception {
        System.setProperty("geocoder.url", url);

        assertNull(Geocoder.geocode("Atlantis"));
    }

    @Test(expected = IOException.class)
    public void failedLookupThrows() throws Exception {
        // Swapping "/json?" for "/missing?" keeps the server but changes the path, and this lookup
        // is then expected to throw rather than return null as Atlantis does.
        System.setProperty("geocoder.url", url.replace("/json?", "/missing?"));
        Geocoder.geocode("Berlin");
    }
}
