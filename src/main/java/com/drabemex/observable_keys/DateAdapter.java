package com.drabemex.observable_keys;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.AppLog;

/**
 * Converts Date values to and from the DATETIME scalar string.
 */
public class DateAdapter implements d1.b_2
{
    public static final SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
    public static final SimpleDateFormat LOCAL_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    @Override
    public d1.c a(Object value)
    {
        String date = UTC_FORMAT.format((Date) value);
        r1.a_2.m(date, "value");
        // The value is always a String here, so only the last branch produces the result.
        Object raw = date;
        if (raw instanceof Map) {
            return new d1.c.c_2((Map) raw);
        } else if (raw instanceof List) {
            return new d1.c.b_2((List) raw);
        } else if (raw instanceof Boolean) {
            return new d1.c.a_2(((Boolean) raw).booleanValue());
        } else if (raw instanceof BigDecimal) {
            return new d1.c.e_2((BigDecimal) raw);
        } else if (raw instanceof Number) {
            return new d1.c.e_2((Number) raw);
        } else {
            return new d1.c.f_2(raw.toString());
        }
    }

    @Override
    public Object b(d1.c type)
    {
        // Tries the form ending in 'Z', then the form without it. If both fail, it logs the error
        // and returns the current time instead of throwing.
        try {
            return UTC_FORMAT.parse((String) type.a);
        } catch (Exception utcError) {
            try {
                return LOCAL_FORMAT.parse((String) type.a);
            } catch (Exception localError) {
                AppLog.error("Failed to parse Date", utcError);
                return new Date();
            }
        }
    }
}
