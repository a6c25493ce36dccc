/*
 * Checks that DateAdapter writes and reads GraphQL date-time strings in UTC while the default zone
 * is GMT+05:00, and then restores the default zone.
 */
package com.drabemex.observable_keys;

import static org.junit.Assert.assertEquals;

import com.apollographql.apollo.api.CustomTypeValue;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DateAdapterTest {
    @Test
    public void dateTimesAreUtcWhateverTheDeviceZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            DateAdapter adapter = new DateAdapter();
            // 86,400,000 ms is one day and 3,600,000 ms is one hour, so the instant is 01:00 UTC
            // one day after the epoch; a formatter using the default zone would show 06:00.
            Date date = new Date(86_400_000L + 3_600_000L);

            assertEquals("1970-01-02T01:00:00Z", adapter.encode(date).value);
            assertEquals(date, adapter.decode(new CustomTypeValue.GraphQLString("1970-01-02T01:00:00Z")));
        } finally {
            // Restoring in finally keeps GMT+05:00 from reaching other tests in the same JVM.
            TimeZone.setDefault(zone);
        }
    }
}
