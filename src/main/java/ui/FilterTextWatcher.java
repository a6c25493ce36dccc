/*
 * Copies the filter field's full text into Settings.textFilter on every change; the other
 * callbacks and the bar passed to the constructor are not used.
 */
package ui;

import android.text.Editable;
import android.text.TextWatcher;

import app.core.Settings;

public class FilterTextWatcher implements TextWatcher {
    @Override
    public void onTextChanged(CharSequence newText, int start, int before, int count) {
        Settings.textFilter.setValue(newText.toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {

    }

    public FilterTextWatcher(FilterBarView bar) {
    }
}
