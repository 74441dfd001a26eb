/*
 * Sign-up screen variant that supplies only the activity_signup_missions layout.
 */
package com.weldevex.missions.ui.user;

import com.weldevex.missions.R;

public class SignUpActivityMissions extends SignUpActivity {
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_signup_missions;
    }

}
