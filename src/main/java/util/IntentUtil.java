/*
 * Parses app URI queries into a name-to-value map and opens outside links with a plain view
 * intent. decode is the shared step that percent-decodes each name and value as UTF-8 while
 * keeping '+' literal.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for app URIs and outside links.
 */
public final class IntentUtil {
    /**
     * Splits the query of the URI into decoded name/value pairs. A '+' stays a '+', since satlist
     * separates ids with it. A name without '=' gets an empty value.
     */
    public static Map<String, String> parseQuery(URI uri) {
        Map<String, String> params = new HashMap<>();
        String query = uri.getRawQuery();

        if (query == null || query.isEmpty())
            return params;

        // A later duplicate name replaces the earlier value, and split drops trailing empty
        // pieces. For example, "a=1&b&a=2&" gives a=2 and b with an empty value.
        for (String pair : query.split("&")) {
            int separator = pair.indexOf('=');
            String name = separator >= 0 ? pair.substring(0, separator) : pair;
            String value = separator >= 0 ? pair.substring(separator + 1) : "";
            params.put(decode(name), decode(value));
        }

        return params;
    }

    private static String decode(String text) {
        // For example, "1+2%2B3" becomes "1%2B2%2B3" and decodes to "1+2+3", while "%20" still
        // becomes a space. If the charset is refused, the raw text is returned instead.
        try {
            // URLDecoder reads '+' as a space, so it is escaped first.
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Opens the link in the browser or any other app that views it.
     */
    public static void openBrowser(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }
}
