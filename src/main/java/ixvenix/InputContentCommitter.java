/*
 * Commits content offered by an input method to a view. It may first call the content object's
 * a.a() and attach its InputContentInfo to the extras. It then wraps the content in ClipData and a
 * g0.c payload and hands that to b0_2.A for the view.
 */
package ixvenix;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import g0.b0_2;

import ixvenix.e_2;
import ixvenix.f_2;

public class InputContentCommitter implements e_2 {

    public final View view;

    /**
     * @param view The view that receives the committed content.
     */
    public InputContentCommitter(View view) {
        this.view = view;
    }

    /**
     * Returns false when the a.a() call throws. Otherwise it returns true only when b0_2.A gives
     * back null for this view and payload.
     */
    @Override
    public boolean a(final f_2 inputContentCompat, int flags, Bundle opts) {
        // Flag 1 asks for read permission on the content URI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & 1) != 0) {
            try {
                inputContentCompat.a.a();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission()"
                        + " failed", e);
                return false;
            }
            InputContentInfo inputContentInfo = (InputContentInfo) inputContentCompat.a.d();
            // The extras are copied into a new Bundle, so the caller's Bundle is never modified. A
            // null Bundle becomes a new empty one.
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
        }
        ClipData clip = new ClipData(inputContentCompat.a.c(),
                new ClipData.Item(inputContentCompat.a.e()));
        // Source 2: the content comes from the input method
        g0.c.b_2 builder;
        // From API 31 the g0.c.a_2 builder is used, and g0.c.c_2 below that. Both receive the same
        // clip, source, a.b() value and extras.
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new g0.c.a_2(clip, 2);
        } else {
            builder = new g0.c.c_2(clip, 2);
        }
        builder.c(inputContentCompat.a.b());
        builder.b(opts);
        g0.c payload = builder.a();
        return b0_2.A(view, payload) == null;
    }
}
