/*
 * Adapts TextWatcher to a single callback that receives the new text as a String. The before and
 * after hooks do nothing.
 */
package org.bitbucket.selmezo.android.utils;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class KLSimpleTextWatcher implements TextWatcher {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onTextChanged(s.toString());
    }

    public abstract void onTextChanged(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
