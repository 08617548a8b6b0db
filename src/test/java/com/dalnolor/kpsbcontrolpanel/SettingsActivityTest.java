/*
 * Robolectric tests cover SettingsActivity, whose NavigatorFragment shows a sectioned RecyclerView
 * grid of entries. The helpers start the activity, force a tall layout so every row is bound as a
 * child, read the row texts in order and click an entry by its title. Entries either open a
 * preference fragment in the content container or start another activity. Entries that need an
 * account first start the sign-on screen for a result, and that result is delivered back to link,
 * reject or forward the account. Further tests cover the sectioned adapter's position mapping,
 * install prompts, account deletion and the rating prompt.
 */
package com.dalnolor.kpsbcontrolpanel;

import static com.dalnolor.kpsbcontrolpanel.WebServiceRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivity;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivityTest;
import com.dalnolor.kidsafebrowser.ui.preferences.AboutFragment;
import com.dalnolor.kidsafebrowser.ui.preferences.AdvancedPreferencesFragment;
import com.dalnolor.kidsafebrowser.ui.preferences.GeneralPreferencesFragment;
import com.dalnolor.kidsafebrowser.ui.preferences.PrivacyPreferencesFragment;
import com.dalnolor.kidsafebrowser.ui.views.RateKPDialogFragment;
import com.dalnolor.kpsbcontrolpanel.inapp.InAppStartUpActivityNew;
import com.dalnolor.library.singlesignon.SingleSignOnActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings grid as the browser opens it: SettingsActivity with NavigatorFragment and the
 * screens behind its entries.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public final WebServiceRule webService = new WebServiceRule();

    /**
     * setup() runs the activity through create, start and resume; the idle and the forced layout
     * then make the grid's rows readable and clickable. A null intent is accepted.
     */
    public static ActivityController<SettingsActivity> start(Intent intent) {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        idle();
        layOutGrid(controller.get());
        return controller;
    }

    static SettingsActivity open() {
        return start(null).get();
    }

    /** Lays the grid out tall enough for every row to be bound. */
    static void layOutGrid(Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.settings_grid);
        // Keeps the width from the first layout and fixes the height at 5000 pixels, so the
        // RecyclerView binds every row instead of only those that fit a small screen.
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, grid.getWidth(), 5000);
    }

    /** The texts of the rows of a list in order: section headers and titles. */
    public static List<String> texts(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Section headers are bare TextViews; entry rows keep their text in a title child. A
            // row with neither fails with a null pointer.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(android.R.id.title);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    public static void click(Activity activity, int title) {
        ViewGroup grid = activity.findViewById(R.id.settings_grid);
        // The grid's child index equals the text's index in texts(). A title not on screen makes
        // indexOf return -1, and getChildAt(-1) returns null, so the test fails on the click.
        grid.getChildAt(texts(grid).indexOf(activity.getString(title))).performClick();
        idle();
    }

    public static Fragment content(SettingsActivity activity) {
        // Whatever fragment fills the content container: NavigatorFragment for the grid, or the
        // screen an entry replaced it with.
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings_v2_content);
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String header(Activity activity) {
        return ((TextView) activity.findViewById(R.id.email_address)).getText().toString();
    }

    private static ShadowActivity.IntentForResult signOnStarted(Activity activity) {
        // Asserts that the next activity started for a result is the sign-on screen under request
        // code 9988, and returns it so a test can deliver a result to that same request.
        ShadowActivity.IntentForResult signOn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9988, signOn.requestCode);
        assertEquals(SingleSignOnActivity.class.getName(), signOn.intent.getComponent().getClassName());
        return signOn;
    }

    private static FirebaseUser signedInUser(String email) {
        // The current user is read right after the create call, so the helper returns whatever
        // FirebaseAuth reports at that moment.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    @Test
    public void theBrowserMenuOpensTheGridOfTenEntriesUnderTheirSections() {
        // Opening through the browser's menu item checks that the intent the browser builds is one
        // SettingsActivity accepts.
        BrowserActivity browser = BrowserActivityTest.open(null);
        shadowOf(browser).clickMenuItem(R.id.MainActivity_MenuPreferences);
        SettingsActivity activity = start(shadowOf(browser).getNextStartedActivity()).get();
        List<String> expected = new ArrayList<>();
        // Thirteen texts in grid order, section headers and entries interleaved as they appear.
        for (int id : new int[]{R.string.customize_content_and_control, R.string.manage_filering, R.string.parental_controls,
                R.string.browser_settings, R.string.personal_settings, R.string.privacy_security, R.string.license,
                R.string.accountSettings, R.string.contact_us, R.string.PreferenceHeaderAboutTitle, R.string.content_settings,
                R.string.manage_apps, R.string.manage_videos}) {
            expected.add(activity.getString(id));
        }
        assertEquals(expected, texts(activity.findViewById(R.id.settings_grid)));
        // The grid lays its entries out three to a row.
        assertEquals(3, ((androidx.recyclerview.widget.GridLayoutManager)
                ((RecyclerView) activity.findViewById(R.id.settings_grid)).getLayoutManager()).getSpanCount());
        // With no email stored, the header offers to link an account.
        assertEquals(activity.getString(R.string.link_account), header(activity));
    }

    @Test
    public void baseChangesReachTheirRowsUnderTheSectionHeaders() {
        SettingsActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.settings_grid);
        List<String> items = new ArrayList<>(Arrays.asList("a", "b", "c", "d"));
        // A stand-alone four-item adapter, so the wrapping adapter's mapping can be checked
        // without the settings entries.
        RecyclerView.Adapter<RecyclerView.ViewHolder> base = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items.get(position));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        SectionedGridRecyclerViewAdapter sectioned = new SectionedGridRecyclerViewAdapter(activity,
                R.layout.settings_header_item, android.R.id.text1, grid, base);
        // Sections sit before base positions 0 and 2, giving "one, a, b, two, c, d".
        sectioned.setSections(new SectionedGridRecyclerViewAdapter.Section[]{
                new SectionedGridRecyclerViewAdapter.Section(0, "one"), new SectionedGridRecyclerViewAdapter.Section(2, "two")});
        grid.setAdapter(sectioned);
        // With no item animator, views that were removed or changed are not kept as extra
        // children, which texts() would otherwise read.
        grid.setItemAnimator(null);
        layOutGrid(activity);

        // Base position 2 maps to adapter position 4, after the two headers, so the change reaches
        // "C" there.
        items.set(2, "C");
        base.notifyItemChanged(2);
        layOutGrid(activity);
        assertEquals(Arrays.asList("one", "a", "b", "two", "C", "d"), texts(grid));
        // Inserting x and y at base position 1 gives a, x, y, b, C, d. Section "two" still starts
        // at base position 2, so its header now comes before y.
        items.addAll(1, Arrays.asList("x", "y"));
        base.notifyItemRangeInserted(1, 2);
        layOutGrid(activity);
        assertEquals(Arrays.asList("one", "a", "x", "two", "y", "b", "C", "d"), texts(grid));
        // Removing the first two leaves y, b, C, d; the sections stay at base positions 0 and 2,
        // so "two" falls before C.
        items.subList(0, 2).clear();
        base.notifyItemRangeRemoved(0, 2);
        layOutGrid(activity);
        assertEquals(Arrays.asList("one", "y", "b", "two", "C", "d"), texts(grid));
    }

    @Test
    public void inflateImmediatelyOpensTheFirstEntryOnResume() {
        // Only create() runs here, so the flag is set before the fragment resumes.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).create();
        // Executing pending transactions puts NavigatorFragment into the content container so it
        // can be fetched and configured.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        ((NavigatorFragment) content(controller.get())).setInflateImmediately(true);
        // On resume with the flag set, the first entry opens by itself; with no linked email, that
        // is the sign-on screen.
        controller.start().resume();
        signOnStarted(controller.get());
    }

    @Test
    public void linkAccountSignsInAndStoresTheReturnedUser() {
        ActivityController<SettingsActivity> controller = start(null);
        SettingsActivity activity = controller.get();
        activity.findViewById(R.id.email_address).performClick();
        ShadowActivity.IntentForResult signOn = signOnStarted(activity);

        // The result carries the signed-in user; the pause and resume let the header refresh and
        // the idle waits for the account request that stores the auth key.
        shadowOf(activity).receiveResult(signOn.intent, Activity.RESULT_OK,
                new Intent().putExtra("user", signedInUser("parent@example.com")));
        controller.pause().resume();
        idle();
        assertEquals("parent@example.com", header(activity));
        assertTrue(Utility.useKPSBCustomAccount(activity));
        assertFalse(Utility.getKPSBAuthKey(activity).isEmpty());

        // With an email linked, the header starts nothing.
        activity.findViewById(R.id.email_address).performClick();
        // Once an email is linked, clicking the header starts no activity for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void anotherEmailIsSignedOutAndTheSameInAnyCaseIsKept() {
        // The stored email differs from later sign-ins only in letter case.
        Utility.setKPSBEmail(RuntimeEnvironment.getApplication(), "Parent@Example.com");
        SettingsActivity activity = open();
        // A different email is refused: the toast names the stored email, the user is signed out,
        // and the stored email and account flag stay unchanged.
        activity.onActivityResult(9988, Activity.RESULT_OK, new Intent().putExtra("user", signedInUser("other@example.com")));
        assertEquals(activity.getString(R.string.incorrect_email, "Parent@Example.com"), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Parent@Example.com", Utility.getKPSBEmail(activity));
        assertFalse(Utility.useKPSBCustomAccount(activity));

        // The same email in other case is accepted, and the stored email becomes the lowercase
        // form returned with the user.
        activity.onActivityResult(9988, Activity.RESULT_OK, new Intent().putExtra("user", signedInUser("parent@example.com")));
        idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("parent@example.com", Utility.getKPSBEmail(activity));
        assertTrue(Utility.useKPSBCustomAccount(activity));
    }

    @Test
    public void forgotPasswordResultOpensItsScreenAndBackingOutShowsNothing() {
        SettingsActivity activity = open();
        activity.findViewById(R.id.email_address).performClick();
        ShadowActivity.IntentForResult signOn = signOnStarted(activity);
        // A cancelled sign-on shows no toast.
        shadowOf(activity).receiveResult(signOn.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());

        // Result code 2 from the sign-on screen opens ForgotPasswordActivity.
        shadowOf(activity).receiveResult(signOn.intent, 2, null);
        assertEquals(ForgotPasswordActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void filteringAndLicenseAskForSignInWithoutALinkedEmail() {
        SettingsActivity activity = open();
        // Without a linked email, both filtering and license start the sign-on screen rather than
        // their own screens.
        click(activity, R.string.manage_filering);
        signOnStarted(activity);
        click(activity, R.string.license);
        signOnStarted(activity);
    }

    @Test
    public void filteringLicenseAndContactOpenTheirScreens() {
        // With an email already stored, these entries go straight to their screens.
        Utility.setKPSBEmail(RuntimeEnvironment.getApplication(), "parent@example.com");
        SettingsActivity activity = open();
        assertEquals("parent@example.com", header(activity));
        click(activity, R.string.manage_filering);
        Intent login = nextStarted(activity);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The filtering entry reaches LoginActivity with this action.
        assertEquals("com.dalnolor.kidsafebrowser.MANAGE_BROWSER", login.getAction());

        click(activity, R.string.license);
        assertEquals(InAppStartUpActivityNew.class.getName(), nextStarted(activity).getComponent().getClassName());
        click(activity, R.string.contact_us);
        assertEquals(ContactActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    private static List<String> shown(PreferenceFragmentCompat fragment) {
        // A measure with 0 specs, which are UNSPECIFIED, and a 320 by 2000 layout turn the
        // preference list's rows into children texts() can read.
        fragment.getListView().measure(0, 0);
        fragment.getListView().layout(0, 0, 320, 2000);
        return texts(fragment.getListView());
    }

    @Test
    public void browserPrivacyAndAboutOpenTheirScreensAndBackReturns() {
        SettingsActivity activity = open();
        // Each row holds the entry's title, the fragment it must open and the first text that
        // fragment shows.
        Object[][] entries = {
                {R.string.browser_settings, GeneralPreferencesFragment.class, activity.getString(R.string.PreferenceStartPageViewTitle)},
                {R.string.privacy_security, PrivacyPreferencesFragment.class, activity.getString(R.string.PreferenceEnableChildLockTitle)},
                {R.string.PreferenceHeaderAboutTitle, AboutFragment.class, activity.getString(R.string.app_name)}};
        for (Object[] entry : entries) {
            click(activity, (int) entry[0]);
            assertEquals(entry[1], content(activity).getClass());
            assertEquals(entry[2], shown((PreferenceFragmentCompat) content(activity)).get(0));
            // Back pops the entry's fragment and returns to NavigatorFragment. The grid is laid
            // out again so the next click() finds its rows.
            activity.onBackPressed();
            idle();
            layOutGrid(activity);
            assertTrue(content(activity) instanceof NavigatorFragment);
        }
        // Back with the grid itself showing finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigateExtraOpensThatEntry() {
        // The extra's value 3 selects the privacy entry, which opens without a click.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra(SettingsActivity.EXTRA_NAVIGATE_TO_SETTINGS, 3)).setup().get();
        idle();
        assertTrue(content(activity) instanceof PrivacyPreferencesFragment);
    }

    @Test
    public void advancedPreferencesShowTheirXml() {
        SettingsActivity activity = open();
        AdvancedPreferencesFragment fragment = new AdvancedPreferencesFragment();
        // commitNow attaches the fragment at once, so its list exists for shown().
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.settings_v2_content, fragment).commitNow();
        assertEquals(activity.getString(R.string.AboutPrivactPolicyText), shown(fragment).get(0));
    }

    private static Dialog installPrompt(Activity activity, String app) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt's message is formatted with the app's name; pressing its positive button
        // starts the store link.
        assertEquals(activity.getString(R.string.settings_install_message, app),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return prompt;
    }

    @Test
    public void manageAppsOpensKidsPlaceOrItsInstallPrompt() {
        SettingsActivity activity = open();
        click(activity, R.string.manage_apps);
        installPrompt(activity, activity.getString(R.string.kp));
        // With the app absent, the link is the store URL for its package plus the referral query
        // for this entry.
        assertEquals("market://details?id=com.dalnolor.kidsplace&" + Utility.getPlayStoreReferredQS("manage_websites"),
                nextStarted(activity).getDataString());

        // Installs the package with a launcher activity, so the same entry now starts that
        // activity directly instead of prompting.
        PackageInfo kidsPlace = new PackageInfo();
        kidsPlace.packageName = "com.dalnolor.kidsplace";
        shadowOf(activity.getPackageManager()).installPackage(kidsPlace);
        ComponentName home = new ComponentName("com.dalnolor.kidsplace", "com.dalnolor.kidsplace.Home");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(home, launcher);
        click(activity, R.string.manage_apps);
        assertEquals(home, nextStarted(activity).getComponent());
    }

    @Test
    public void manageVideosOpensThePlayerElseTheStoreWebPageWithoutAStoreApp() {
        SettingsActivity activity = open();
        // checkActivities(true) makes startActivity throw when no activity resolves an intent, so
        // only intents with a registered handler can be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "web.browser";
        handler.activityInfo.name = "web.browser.Browser";
        String web = Utility.getMarketURL(false, "com.dalnolor.kidsvideoplayer") + "&" + Utility.getPlayStoreReferredQS("manage_websites");
        // Only the store's web URL has a handler, so after the install prompt the entry falls back
        // to the web page rather than a store app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), handler);
        click(activity, R.string.manage_videos);
        installPrompt(activity, activity.getString(R.string.kidsVideoPlayer));
        assertEquals(web, nextStarted(activity).getDataString());

        // Once the player's package resolves this select action, the entry starts the player with
        // it instead of prompting.
        Intent select = new Intent("com.dalnolor.kidsvideoplayer.aciton.SELECT_VIDEOS").setPackage("com.dalnolor.kidsvideoplayer");
        // The same ResolveInfo object is reused with the player's package name.
        handler.activityInfo.packageName = "com.dalnolor.kidsvideoplayer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(select, handler);
        click(activity, R.string.manage_videos);
        assertEquals(select.getAction(), nextStarted(activity).getAction());
    }

    @Test
    public void deleteAccountAsksAgainThenOpensTheDeletionPage() {
        // The stored token is what the deletion page URL carries after "#idToken=".
        Utility.setFirebaseToken(RuntimeEnvironment.getApplication(), "token1");
        SettingsActivity activity = open();
        click(activity, R.string.accountSettings);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.account_settings_confirmation),
                ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
        // The neutral button of the account dialog leads to a second confirmation; the activity
        // keeps running until that is answered.
        settings.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_account_confirmation),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());

        // Confirming shows the instructions toast, opens the deletion page in a view intent and
        // finishes the activity.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.delete_account_instrcutions), ShadowToast.getTextOfLatestToast());
        Intent page = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://browser.vendor.example//login#idToken=token1", page.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingPromptShowsOnlyWhenRatingIsDue() {
        SettingsActivity fresh = open();
        // On a fresh install, no rating dialog fragment is added.
        for (Fragment fragment : fresh.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof RateKPDialogFragment);
        }
        // Moves the first launch back 40 days: 40 × 24 × 60 × 60 × 1000 = 3,456,000,000 ms. That
        // exceeds the int range, hence the long literal 40L.
        android.preference.PreferenceManager.getDefaultSharedPreferences(fresh).edit()
                .putLong("app_first_launch", System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000).commit();
        SettingsActivity due = open();
        // The next open adds the rating prompt as the second fragment, and its dialog is showing.
        RateKPDialogFragment prompt = (RateKPDialogFragment) due.getSupportFragmentManager().getFragments().get(1);
        assertTrue(prompt.getDialog().isShowing());
    }
}
