/*
 * Hosts the settings screen. On first creation it places a NavigatorFragment, built from a fixed
 * list of entries, into the settings_v2_content container. Activity results go to whatever
 * fragment currently fills that container. Back presses pop the fragment back stack until the
 * first fragment is the navigator. Each onCreate may also show a rating dialog, and each onResume
 * records a tracking event.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.preferences.AboutFragment;
import com.dalnolor.kidsafebrowser.ui.preferences.GeneralPreferencesFragment;
import com.dalnolor.kidsafebrowser.ui.preferences.ParentalControlPreferencesFragment;
import com.dalnolor.kidsafebrowser.ui.preferences.PrivacyPreferencesFragment;
import com.dalnolor.kidsafebrowser.ui.views.RateKPDialogFragment;
import com.dalnolor.kidsafebrowser.utils.EdgeToEdgeUtil;
import com.dalnolor.kidsafebrowser.utils.RatingHelper;
import com.dalnolor.kpsbcontrolpanel.inapp.InAppStartUpActivityNew;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Read as an int, with -1 when the extra is absent, and passed unchanged to
     * NavigatorFragment.getInstance.
     */
    public static final String EXTRA_NAVIGATE_TO_SETTINGS = "EXTRA_NAVIGATE_TO_SETTINGS";
    private static final String TAG = "SettingsActivity";

    /**
     * Each entry pairs an icon and a label with a target class, and the targets mix activities and
     * preference fragments. Several entries share a target class, such as MainActivity and
     * ParentalControlPreferencesFragment. The list order is the order handed to the navigator.
     */
    private ArrayList<NavigatorModel> getNavigationModels() {
        ArrayList<NavigatorModel> models = new ArrayList<>();
        models.add(new NavigatorModel(R.drawable.ic_action_select_websites, getString(R.string.manage_filering), 0, MainActivity.class));
        models.add(new NavigatorModel(R.drawable.ic_kp_settings, getString(R.string.parental_controls), 0, ParentalControlPreferencesFragment.class));
        models.add(new NavigatorModel(R.drawable.ic_action_select_websites, getString(R.string.browser_settings), 0, GeneralPreferencesFragment.class));
        models.add(new NavigatorModel(R.drawable.ic_privacy, getString(R.string.privacy_security), 0, PrivacyPreferencesFragment.class));
        models.add(new NavigatorModel(R.drawable.ic_license, getString(R.string.license), 0, InAppStartUpActivityNew.class));
        models.add(new NavigatorModel(R.drawable.ic_license, getString(R.string.accountSettings), 0, MainActivity.class));
        models.add(new NavigatorModel(R.drawable.ic_action_email, getString(R.string.contact_us), 0, ContactActivity.class));

        models.add(new NavigatorModel(R.drawable.ic_about, getString(R.string.PreferenceHeaderAboutTitle), 0, AboutFragment.class));

        models.add(new NavigatorModel(R.drawable.ic_action_select_apps, getString(R.string.manage_apps), 0, ParentalControlPreferencesFragment.class));
        models.add(new NavigatorModel(R.drawable.ic_action_select_videos, getString(R.string.manage_videos), 0, ParentalControlPreferencesFragment.class));
        return models;
    }

    /**
     * Shows the dialog only when RatingHelper.shouldRateV2 allows it. The tracking event is
     * recorded after show is called. Any exception is caught and ignored, so onCreate carries on
     * without the prompt.
     */
    private void promptForRating() {
        try {
            if (RatingHelper.shouldRateV2(this)) {
                RateKPDialogFragment ratingDialog = RateKPDialogFragment.newInstance((ratingBar, rating) -> {

                });
                ratingDialog.show(getSupportFragmentManager(), "");
                Utility.trackThings("AskForRatePromptKPSBSettings", this);
            }
        }
        catch (Exception ex){

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the fragment in the settings container receives the result. The activity's own
        // handling runs only when that container is empty.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settings_v2_content);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // When the fragment manager holds no fragments, the press is consumed and nothing happens.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if ((fragments != null) && (!fragments.isEmpty())) {
            // Only the first fragment in the manager's list is checked. If it is not the
            // navigator, one back-stack entry is popped; otherwise the activity handles back
            // normally.
            if (!(fragments.get(0) instanceof NavigatorFragment)) {
                getSupportFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        EdgeToEdgeUtil.enableEdgeToEdge(this, R.id.contentRoot);
        // After a recreation the fragment manager restores the existing fragment, so a new
        // navigator is built only on first creation.
        if (savedInstanceState == null) {
            NavigatorFragment fragment = NavigatorFragment.getInstance(getNavigationModels(), R.id.settings_v2_content, getIntent().getIntExtra(EXTRA_NAVIGATE_TO_SETTINGS, -1));
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_v2_content, fragment).commit();
        }
        // Runs on every onCreate, including recreations, so the rating check repeats then.
        promptForRating();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recorded on every resume, including returns from screens opened from this activity.
        Utility.trackThings("KPSBSettings",this);
    }
}
