package org.bitbucket.selmezo.android;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the library.
 */
public class KLActivity extends AppCompatActivity {

    /**
     * Returns this activity, for use inside anonymous classes.
     */
    public Context getContext() {
        return this;
    }
}
