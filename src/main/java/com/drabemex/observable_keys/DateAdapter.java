/*
 * Converts the GraphQL DATETIME scalar to and from java.util.Date. Encoding always writes UTC with
 * a literal Z. Decoding accepts that form or the same pattern without a zone.
 */
package com.drabemex.observable_keys;

import com.apollographql.apollo.api.CustomTypeAdapter;
import com.apollographql.apollo.api.CustomTypeValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.core.AppLog;

public class DateAdapter implements CustomTypeAdapter
{
    /**
     * The Z is a quoted literal, so times come out as UTC only because the zone is set to UTC in
     * the static block below.
     */
    public static final SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
    /**
     * No zone is set on this format, so strings without Z are read in the device's default time
     * zone.
     */
    public static final SimpleDateFormat LOCAL_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    static {
        // The 'Z' form is UTC.
        UTC_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public CustomTypeValue encode(Object value)
    {
        String date = UTC_FORMAT.format((Date) value);
        return CustomTypeValue.fromRawValue(date);
    }

    @Override
    public Object decode(CustomTypeValue type)
    {
        // If both patterns fail, the UTC error is logged and the current time is returned, so a
        // malformed value never throws to the caller.
        try {
            return UTC_FORMAT.parse((String) type.value);
        } catch (Exception utcError) {
            try {
                return LOCAL_FORMAT.parse((String) type.value);
            } catch (Exception localError) {
                AppLog.error("Failed to parse Date", utcError);
                return new Date();
            }
        }
    }
}
