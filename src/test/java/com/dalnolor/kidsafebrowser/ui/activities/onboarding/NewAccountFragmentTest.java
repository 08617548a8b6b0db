/*
 * Robolectric tests of the onboarding new-account step, for both settings of the in-app purchase
 * flag. The createAccount helper resumes onboarding at the saved step, fills in email and
 * password, and submits. It then checks that the Firebase user, the account flag, the stored email
 * and the computed device id are all in place. With purchases on, the purchase screen is started
 * and only its OK result moves navigation to security information. With purchases off, navigation
 * goes there directly and no activity is started.
 */
package com.dalnolor.kidsafebrowser.ui.activities.onboarding;

import static com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivityTest.destination;
import static com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivityTest.idle;
import static com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivity;
import com.dalnolor.kpsbcontrolpanel.KPSBServerUtils;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.kpsbcontrolpanel.WebServiceRule;
import com.dalnolor.kpsbcontrolpanel.inapp.InAppStartUpActivityNew;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewAccountFragmentTest {
    @Rule
    public final WebServiceRule webService = new WebServiceRule();
    /**
     * The application's default SharedPreferences, the same store the launched activity reads, so
     * values written here before launch are seen by it.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Onboarding saved at the new-account step resumes there; the form is filled and sent. */
    private OnboardingActivity createAccount(boolean purchasesEnabled) {
        // Set before launch because this flag decides what follows a successful sign-up, as the
        // two tests show.
        Utility.setIsPurchaseEnable(RuntimeEnvironment.getApplication(), purchasesEnabled);
        // A saved step of 1 makes launch() resume on newAccountFragment instead of the first
        // screen; commit() writes synchronously so the value is stored before the activity starts.
        prefs.edit().putInt("last.onboarding.step", 1).commit();
        OnboardingActivity activity = launch();
        assertEquals(R.id.newAccountFragment, destination(activity));
        ((TextInputLayout) activity.findViewById(R.id.emailInputLayout)).getEditText().setText("new@example.com");
        ((TextInputLayout) activity.findViewById(R.id.passwordInputLayout)).getEditText().setText("secret1");
        activity.findViewById(R.id.launch).performClick();
        // Runs pending main-looper work so sign-up, the preference writes and any navigation
        // finish before the asserts.
        idle();
        assertEquals("new@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(prefs.getBoolean("kpsb.account", false));
        assertEquals("new@example.com", prefs.getString("kpsb.email", ""));
        // The stored device id must equal what KPSBServerUtils computes for this same activity.
        assertEquals(KPSBServerUtils.computeDeviceId(activity), prefs.getString("device.id", null));
        return activity;
    }

    @Test
    public void newAccountOpensThePurchaseEntryThenSecurityInformation() {
        OnboardingActivity activity = createAccount(true);
        // getNextStartedActivity returns the first activity started since launch; with purchases
        // on it must be the purchase screen, flagged as part of onboarding.
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppStartUpActivityNew.class.getName(), purchase.getComponent().getClassName());
        assertTrue(purchase.getBooleanExtra("IS_ONBOARDING_FLOW", false));
        // Starting the purchase screen alone does not move navigation away from the new-account
        // step.
        assertEquals(R.id.newAccountFragment, destination(activity));

        // Delivering RESULT_OK as that screen's result is what advances onboarding to security
        // information.
        shadowOf(activity).receiveResult(purchase, Activity.RESULT_OK, null);
        idle();
        assertEquals(R.id.securityInformationFragment, destination(activity));
    }

    @Test
    public void withPurchasesOffTheNewAccountGoesStraightToSecurityInformation() {
        OnboardingActivity activity = createAccount(false);
        // Null means no activity at all was started after sign-up.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(R.id.securityInformationFragment, destination(activity));
    }
}
