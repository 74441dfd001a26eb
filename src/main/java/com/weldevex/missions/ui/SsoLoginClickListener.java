/*
 * Forwards a view click to the given tutorial activity's ssoLogin, which runs SSO sign-in and
 * handles its result.
 */
package com.weldevex.missions.ui;

import android.view.View;

class SsoLoginClickListener implements View.OnClickListener {

    final TutorialActivityMissions activity;

    SsoLoginClickListener(TutorialActivityMissions activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.ssoLogin();
    }
}
