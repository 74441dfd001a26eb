/*
 * Shows a swipeable onboarding pager that puts a login page ahead of five tutorial pages when no
 * user is signed in. The login page has login, sign-up, tutorial and Okta buttons. onCreate builds
 * every page, wires the arrow buttons and installs a screen-switch listener. That listener reads
 * the loginPageVisible flag to decide whether screen indices are offset by one and whether the
 * page dots show. A blank trailing page after the tutorials sends the pager back to screen 0. A
 * successful ssoLogin or oktaLogin starts MainActivity and closes this activity, and a failure
 * that carries an error shows a warning dialog.
 */
package com.weldevex.missions.ui;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.components.HorizontalPager;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.utils.MyAlertDialog;

public class TutorialActivityMissions extends TutorialActivity {

    /**
     * Texts for the five tutorial pages, indexed by the loop counter 0 to 4 in onCreate, so each
     * of the three arrays needs five entries.
     */
    private static final int[] titles = {R.string.select_your_mission,
            R.string.tutorial_title_1,
            R.string.tutorial_title_2,
            R.string.tutorial_title_3,
            R.string.tutorial_title_4};
    private static final int[] descriptions = {R.string.tutorial_desc_0,
            R.string.tutorial_desc_1,
            R.string.tutorial_desc_2,
            R.string.tutorial_desc_3,
            R.string.tutorial_desc_4};
    private static final int[] hints = {R.string.tutorial_hint_0,
            R.string.tutorial_hint_1,
            R.string.tutorial_hint_2,
            R.string.tutorial_hint_3,
            R.string.tutorial_hint_4};

    private HorizontalPager pager;
    private View layoutLogin;
    private View layoutDots;
    /**
     * Kept in a field so onCreate can both register it on the pager and call it directly for the
     * initial screen.
     */
    HorizontalPager.OnScreenSwitchListener switchListener;
    /**
     * True while the login layout occupies screen 0. It shifts dot indices by one, makes screen 0
     * hide the dots, and lets back return to the login page.
     */
    private boolean loginPageVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_missions);
        getSSActionBar().hide();

        pager = (HorizontalPager) findViewById(R.id.pager);
        layoutDots = findViewById(R.id.layout_dots);
        // Inflated without a parent because it is added to the pager only when nobody is signed
        // in.
        layoutLogin = getLayoutInflater().inflate(R.layout.view_tutorial_login, null);
        ((Button) layoutLogin.findViewById(R.id.btn_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogin();
            }
        });

        ((Button) layoutLogin.findViewById(R.id.btn_sign_up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSignUp();
            }
        });

        ((Button) layoutLogin.findViewById(R.id.btn_tutorial)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Screen 1 is the first tutorial page when the login page sits at screen 0.
                pager.setCurrentScreen(1, true);
            }
        });

        Button btnSSO = (Button) layoutLogin.findViewById(R.id.btn_sso_login);
        Button btnOkta = (Button) layoutLogin.findViewById(R.id.btn_login_okta);

        // Only the Okta button is shown and given a listener here, while the SSO button stays
        // hidden.
        btnSSO.setVisibility(View.GONE);
        btnOkta.setVisibility(View.VISIBLE);

        btnOkta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oktaLogin();
            }
        });

        ((ImageView) findViewById(R.id.iv_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the first screen the left arrow acts as back, and onBackPressed finishes the
                // activity there whether or not the login page is present.
                if (pager.getCurrentScreen() == 0) {
                    onBackPressed();
                } else {
                    pager.setCurrentScreen(pager.getCurrentScreen() - 1, true);
                }

            }
        });

        ((ImageView) findViewById(R.id.iv_right)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // childCount - 2 is the last real tutorial page, since the final child is the
                // blank trailing page. Signed out there are 7 children, so screen 5 wraps to the
                // login page at 0; signed in there are 6, so screen 4 wraps.
                if (pager.getCurrentScreen() == pager.getChildCount() - 2) {
                    pager.setCurrentScreen(0, true);
                } else {
                    pager.setCurrentScreen(pager.getCurrentScreen() + 1, true);
                }

            }
        });

        // With no logged user the login layout is added first, so it becomes screen 0 and the dots
        // start hidden.
        if (User.getLoggedUser() == null) {
            layoutDots.setVisibility(View.GONE);
            pager.addView(layoutLogin);
            loginPageVisible = true;
        } else {
            layoutDots.setVisibility(View.VISIBLE);
            loginPageVisible = false;
        }

        // Adds six pages. For i 0 to 4 a page gets image wimage_missions1 to 5 plus the title,
        // description and hint at index i. For i 5 it is a trailing page with its hint view hidden
        // and no image or text set.
        for (int i = 0; i <= 5; i++) {
            LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.view_tutorial_missions, null);
            if (i != 5) {
                ((ImageView) l.findViewById(R.id.iv_image)).setImageResource(getResources().getIdentifier("wimage_missions" + (i + 1), "drawable", getPackageName()));
                ((TextView) l.findViewById(R.id.tv_title)).setText(titles[i]);
                ((TextView) l.findViewById(R.id.tv_description)).setText(descriptions[i]);
                ((TextView) l.findViewById(R.id.tv_hint)).setText(hints[i]);
            } else {
                l.findViewById(R.id.hint_view).setVisibility(View.GONE);
            }
            pager.addView(l);
        }

        switchListener = new HorizontalPager.OnScreenSwitchListener() {
            @Override
            public void onScreenSwitched(int screen) {
                // The login page has no dot of its own, so the dot row is faded out there.
                if (screen == 0 && loginPageVisible)
                    hideDots();
                else {

                    // Reaching the blank trailing page jumps back to screen 0 without animation,
                    // which makes swiping past the last tutorial wrap around.
                    if (screen == pager.getChildCount() - 1) {
                        pager.setCurrentScreen(0, false);
                        hideDots();
                    } else {
                        showDots();
                        // Dots iv_dot0 to iv_dot4 are found by resource name, and missing ones are
                        // skipped. The green dot is screen - 1 when the login page is present, so
                        // screen 3 lights iv_dot2; otherwise it is screen itself.
                        for (int i = 0; i <= 4; i++) {
                            View v = findViewById(getResources().getIdentifier("iv_dot" + i, "id", getPackageName()));
                            if (v != null) {
                                if (i == (loginPageVisible ? screen - 1 : screen))
                                    ((ImageView) v).setImageResource(R.drawable.green_dot);
                                else
                                    ((ImageView) v).setImageResource(R.drawable.dot);
                            }
                        }
                    }
                }
            }
        };
        pager.setOnScreenSwitchListener(switchListener);
        // Called by hand so the dots match screen 0 before any swipe happens.
        switchListener.onScreenSwitched(0);
        pager.setCurrentScreen(0, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Package-private so SsoLoginClickListener can trigger it. On success it starts MainActivity
     * and calls finish, and a failure with a null error shows nothing.
     */
    final void ssoLogin() {
        User.signInSSO(this, new SSFinishListener() {
            @Override
            public void onFinish(boolean isSuccess, SSError error) {
                if (isSuccess) {
                    MainActivity.start(TutorialActivityMissions.this);
                    TutorialActivityMissions.this.finish();
                } else if (error != null) {
                    MyAlertDialog.showMessage(TutorialActivityMissions.this.getContext(), MyAlertDialog.MyAlertDialogType.WARNING, TutorialActivityMissions.this.getString(R.string.uh_oh), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Same flow as ssoLogin, but it starts Okta sign-in and closes through doFinish instead of
     * finish.
     */
    private void oktaLogin() {
        User.signInOkta(this, new SSFinishListener() {
            @Override
            public void onFinish(boolean isSuccess, SSError error) {
                if (isSuccess) {
                    MainActivity.start(TutorialActivityMissions.this);
                    doFinish();
                } else if (error != null) {
                    MyAlertDialog.showMessage(TutorialActivityMissions.this.getContext(), MyAlertDialog.MyAlertDialogType.WARNING, TutorialActivityMissions.this.getString(R.string.uh_oh), error.getErrorMessage());
                }
            }
        });

    }

    /**
     * Fades the dots in over 300 ms only when they are currently gone, so repeated calls do not
     * restart the animation.
     */
    private void showDots() {
        if (layoutDots.getVisibility() == View.GONE) {
            layoutDots.setVisibility(View.VISIBLE);
            AlphaAnimation an = new AlphaAnimation(0f, 1f);
            an.setDuration(300);
            layoutDots.startAnimation(an);
        }
    }

    /**
     * Fades the dots out over 300 ms and sets them GONE only when the fade ends, so the row
     * reports VISIBLE while fading.
     */
    private void hideDots() {
        if (layoutDots.getVisibility() == View.VISIBLE) {
            AlphaAnimation an = new AlphaAnimation(1f, 0f);
            an.setDuration(300);
            an.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutDots.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layoutDots.startAnimation(an);
        }

    }

    @Override
    public void onBackPressed() {
        // With the login page present, back from a tutorial page returns to it instead of closing.
        // Otherwise the activity finishes.
        if (loginPageVisible && pager.getCurrentScreen() > 0) {
            pager.setCurrentScreen(0, true);
        } else {
            doFinish();
        }
    }
}
