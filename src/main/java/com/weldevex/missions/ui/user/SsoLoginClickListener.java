/*
 * Click listener that starts SSO sign-in on the given login screen by calling its ssoLogin.
 */
package com.weldevex.missions.ui.user;

import android.view.View;

class SsoLoginClickListener implements View.OnClickListener
{

	final LoginActivityMissions activity;

	SsoLoginClickListener(LoginActivityMissions activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		activity.ssoLogin();
	}
}
