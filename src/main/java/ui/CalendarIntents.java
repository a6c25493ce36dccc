/*
 * Builds a bare insert intent aimed at the calendar provider's events table, for the caller to
 * fill in and start.
 */
package ui;

import android.content.Intent;
import android.provider.CalendarContract.Events;

public final class CalendarIntents {
    /**
     * An insert intent for the calendar app; the caller adds title, description and times.
     */
    public static Intent newEventIntent() {
        return new Intent(Intent.ACTION_INSERT, Events.CONTENT_URI);
    }
}
