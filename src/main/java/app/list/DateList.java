/*
 * Produces one date header row per calendar day in the range, giving merged lists day separators
 * between timed items. Each DateRow renders the weekday name and the formatted date in two
 * colours, and it counts as active from its own day onward. Only the time key is a topic, since
 * the rows depend on nothing else.
 */
package app.list;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.ColorUtil;
import app.core.EventBus.Topic;
import app.core.Theme;

import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer_pro.R;

import java.net.URI;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class DateList extends RowList {
    public final Set<Topic> keys;

    public DateList(long start, long end) {
        TimeKey time = TimeKey.TERTIARY;
        this.keys = Collections.singleton(time);

        Calendar calendar = Calendar.getInstance();
        synchronized (calendar) {
            calendar.setTimeInMillis(start);
            // Only the hour is zeroed; minutes, seconds and millis carry over from start. These
            // are already zero when start comes from ListContent.rangeStart, so the rows then fall
            // on midnight.
            calendar.set(Calendar.HOUR_OF_DAY, 0);

            // The end is inclusive: a start of Monday 09:00 and an end of Wednesday 12:00 give
            // rows for Monday, Tuesday and Wednesday.
            while (calendar.getTimeInMillis() <= end) {
                DateRow row = new DateRow(calendar.getTimeInMillis());
                items.add(row);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    @Override
    public Set<Topic> getTopics() {
        return keys;
    }

    public static class DateRow extends ListItem {
        public DateRow(long time) {
            super(time);
        }

        @Override
        public void bindView(ViewGroup parent, View view) {
            Theme theme = Theme.getInstance();
            Date date = new Date(sortKey);
            // The secondary colour's own alpha is used as the blend ratio. The result is masked to
            // RGB for the six-digit span colour.
            int secondaryRgb = ColorUtil.blendColors(0, theme.textColorSecondary, Color.alpha(theme.textColorSecondary) / 255f) & 0xFFFFFF;

            Resources resources = view.getResources();
            Calendar calendar = Calendar.getInstance();
            int weekdayIndex;
            synchronized (calendar) {
                calendar.setTimeInMillis(sortKey);
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so the index runs from 0 to 6.
                // weekdays_array is read in that order, and an array that is too short leaves the
                // name blank.
                weekdayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            }

            String[] weekdayArray = resources.getStringArray(R.array.weekdays_array);
            String day;

            if (weekdayIndex >= 0 && weekdayIndex < weekdayArray.length) {
                day = weekdayArray[weekdayIndex];
            } else {
                day = "";
            }

            String htmlString = String.format(Locale.GERMANY, "<span style=\"color: 0x%06X\">%s </span><span style=\"color: 0x%06X\">%s</span>", secondaryRgb, day, theme.textColorPrimary & 0xFFFFFF, theme.dateFormat.format(date));
            CharSequence formatted = Html.fromHtml(htmlString);
            ((TextView) view).setText(formatted);
        }

        @Override
        public URI getUri() {
            return NavigationKey.create("#");
        }

        @Override
        public boolean isActiveAt(long time) {
            int todayYear, rowYear;
            int todayDoy, rowDoy;

            Calendar calendar = Calendar.getInstance();

            synchronized (calendar) {
                calendar.setTimeInMillis(time);
                todayYear = calendar.get(Calendar.YEAR);
                todayDoy = calendar.get(Calendar.DAY_OF_YEAR);

                calendar.setTimeInMillis(sortKey);
                rowYear = calendar.get(Calendar.YEAR);
                rowDoy = calendar.get(Calendar.DAY_OF_YEAR);

                // A row stays active from its own day on. Comparing the year first handles the
                // turn of the year, where day 1 of the next year beats day 365.
                return rowYear > todayYear || (rowYear == todayYear && rowDoy >= todayDoy);
            }
        }

        @Override
        public int getLayoutId() {
            return R.layout.row_date;
        }
    }
}
