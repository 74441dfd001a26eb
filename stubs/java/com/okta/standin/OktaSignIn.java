// Stand-in for the Okta sign-in service (its hosted sign-in page and the identity it returns),
// which this machine cannot reach. It hands back the identity named by the system property
// okta.email (default fieldworker@company.example), asynchronously as the real sign-in does.
package com.okta.standin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class OktaSignIn {

	public interface Callback {
		void onSignedIn(String email);

		void onError(String message);
	}

	public static void signIn(Activity activity, final Callback callback) {
		final String email = System.getProperty("okta.email", "fieldworker@company.example");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (email.length() > 0) {
					callback.onSignedIn(email);
				} else {
					callback.onError("Okta sign-in failed");
				}
			}
		});
	}
}
