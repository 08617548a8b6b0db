/*
 * Robolectric tests drive MainActivity, the parental control panel, against the fake web service
 * that WebServiceRule supplies. Each test signs in through the rule and stores a licence-day
 * count. It then builds the activity and calls WebServiceRule.idle() after each UI action so the
 * request it starts completes before any assertion. Outcomes are checked in two places: on screen,
 * and on the server by reading it back through WebHelper with the same auth key. The static
 * MainActivity.ak is the key the activity sends, so some tests swap it to force server failures
 * and then restore it.
 */
package com.dalnolor.kpsbcontrolpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new test object, and so a new rule, for every test method; signIn, setAnswer
     * and baseUrl all go through this instance.
     */
    @Rule
    public WebServiceRule web = new WebServiceRule();

    /**
     * Application context used for Utility preferences and for computing this device's id in the
     * server calls.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Auth key from signIn, appended as ak= to direct server reads and copied back into
     * MainActivity.ak after tests that replace it.
     */
    private String ak;
    private MainActivity activity;

    /** Signs in, gives the account licence days unless licenceDays is -1, opens the control panel. */
    private void open(int licenceDays) {
        ak = web.signIn("parent@example.com", "secret1");
        // A count of -1 marks the account as unlicensed; the licensed tests pass 30.
        Utility.setLicenseDays(context, licenceDays);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after setup lets the activity's initial loads finish, so the dashboard, lists and
        // spinner hold server data when the test starts.
        WebServiceRule.idle();
    }

    /**
     * Sends a GET for path with the key, then takes the "result" object and the array named list
     * from it; for example, server("api/getBlacklist/", "blacklist") yields entry objects with a
     * "url" field. A reply without these keys fails with a cast or null-pointer error.
     */
    private JSONArray server(String path, String list) {
        return (JSONArray) ((JSONObject) new WebHelper().getObject(path + "?ak=" + ak).get("result")).get(list);
    }

    private void clickDashboard(int title) {
        ListView list = activity.findViewById(android.R.id.list);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Section headers are not NavigatorModel and are skipped. The title is matched by
            // prefix, so a row whose text carries more after the resource string still matches.
            if (item instanceof NavigatorModel && ((NavigatorModel) item).title.startsWith(activity.getString(title))) {
                // The view passed is newly built by the adapter rather than one attached to the
                // list; the item-click listener only needs the position and id.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                WebServiceRule.idle();
                return;
            }
        }
        // Fails the test when no dashboard row carries the title, instead of passing silently.
        fail("no dashboard row " + activity.getString(title));
    }

    private View row(int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Passing a null convertView builds a new row whether or not the list has been laid out.
        // Clicks on it reach the listeners the adapter sets on its views.
        return list.getAdapter().getView(position, null, list);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void tick(int id) {
        ((CheckBox) activity.findViewById(id)).setChecked(true);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click waits for any request the button started.
        WebServiceRule.idle();
    }

    private void confirmDelete(int listId, int position) {
        // The row's check view opens a confirmation; pressing its positive button sends the
        // delete, and the idle lets that request and the list refresh finish.
        row(listId, position).findViewById(R.id.check).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServiceRule.idle();
    }

    private static String dialogMessage() {
        // Reads the message of the newest AlertDialog; it fails if no dialog has been shown yet.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void dashboardShowsAccountAndGatesEntriesWithoutLicence() {
        open(-1);

        assertEquals("parent@example.com", ((TextView) activity.findViewById(R.id.user_email)).getText().toString());
        ListView list = activity.findViewById(android.R.id.list);
        // Adapter position 1 is a plain TextView header for the web filter section, not a
        // NavigatorModel row.
        assertEquals(activity.getString(R.string.webFilterSettings), ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        // Without a licence, the days-left row only shows the purchase pitch toast.
        clickDashboard(R.string.licenseDaysLeft);
        assertEquals(activity.getString(R.string.purchaseLicensePitch), ShadowToast.getTextOfLatestToast());
        clickDashboard(R.string.blackList);
        // The black list row leaves the flipper on child 0, the dashboard, because the account is
        // unlicensed.
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());

        clickDashboard(R.string.purchaseLicense);
        assertEquals("com.dalnolor.kpsbcontrolpanel.inapp.InAppStartUpActivityNew",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Back on the dashboard asks to confirm logout; pressing the positive button finishes the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.confirmlogout), dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServiceRule.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disconnectDeviceDisconnectsAndClosesThePanel() {
        open(-1);
        // Registers this device under its computed id so the dashboard's disconnect entry has a
        // device on the server to remove.
        new WebHelper().getObject("api/connectDevice/?ak=" + ak + "&id=" + KPSBServerUtils.computeDeviceId(context) + "&name=phone&os=Android");

        clickDashboard(R.string.disconnectDevice);

        assertTrue(activity.isFinishing());
        assertEquals(0, server("api/getDevices/", "devices").size());
    }

    @Test
    public void ruleAndCategoriesAreLoadedAndChangedOnTheServer() {
        open(30);
        clickDashboard(R.string.blockedCategories);
        Spinner rule = activity.findViewById(R.id.filterList);
        // Position 0 is the server's starting rule, which the refusal test reads back as "bb".
        assertEquals(0, rule.getSelectedItemPosition());
        assertEquals(5, ((ListView) activity.findViewById(R.id.categoryList)).getAdapter().getCount());

        // Selecting position 1 with a licence sends a rule change; the server then reports "aw".
        rule.setSelection(1);
        WebServiceRule.idle();
        assertEquals("aw", ((JSONObject) new WebHelper().getObject("api/getRule/?ak=" + ak).get("result")).get("rule"));

        // A click toggles the first category: the first click stores "0" on the server and the
        // second restores "1", which the row's checkbox then shows checked.
        row(R.id.categoryList, 0).performClick();
        WebServiceRule.idle();
        assertEquals("0", ((JSONObject) server("api/getCategories/", "categories").get(0)).get("disallowed"));
        row(R.id.categoryList, 0).performClick();
        WebServiceRule.idle();
        assertEquals("1", ((JSONObject) server("api/getCategories/", "categories").get(0)).get("disallowed"));
        assertTrue(((CheckBox) row(R.id.categoryList, 0).findViewById(R.id.check)).isChecked());
    }

    @Test
    public void ruleChangeWithoutLicenceIsRefusedAndNotSent() {
        open(-1);
        Spinner rule = activity.findViewById(R.id.filterList);
        // No toast yet, so the spinner's first selection during loading did not trigger the
        // licence check.
        assertNull(ShadowToast.getLatestToast());

        rule.setSelection(1);
        WebServiceRule.idle();

        assertEquals(activity.getString(R.string.purchaseLicensePitch), ShadowToast.getTextOfLatestToast());
        // The refused selection is reset to 0, and the rule on the server stays "bb".
        assertEquals(0, rule.getSelectedItemPosition());
        assertEquals("bb", ((JSONObject) new WebHelper().getObject("api/getRule/?ak=" + ak).get("result")).get("rule"));
    }

    @Test
    public void failedCategoryChangeKeepsTheRowAndCanBeRetried() {
        open(30);
        clickDashboard(R.string.blockedCategories);
        // A key the server does not know makes the category change fail.
        MainActivity.ak = "expired";
        ListView list = activity.findViewById(R.id.categoryList);
        // getChildAt uses the row actually laid out in the list, so its checkbox state after the
        // failure can be read from the same view.
        list.getChildAt(0).findViewById(R.id.check).performClick();
        WebServiceRule.idle();
        // After the failure the checkbox is still checked, as it was before the click.
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.check)).isChecked());
        // Restores the valid key; the retry that follows on the same row succeeds and stores "0".
        MainActivity.ak = ak;

        row(R.id.categoryList, 0).performClick();
        WebServiceRule.idle();

        assertEquals("0", ((JSONObject) server("api/getCategories/", "categories").get(0)).get("disallowed"));
    }

    @Test
    public void blackListAddsDomainsAndRemovesEntries() {
        open(30);
        clickDashboard(R.string.blackList);
        type(R.id.burl, "http://www.games.example.com/play?a=1");
        tick(R.id.bbdomain);
        tick(R.id.bbsubdomain);
        click(R.id.badd);
        // The boxes stay ticked, yet the second URL is stored whole, query and "&" included.
        type(R.id.burl, "http://bad.example/x?a=1&b=2");
        click(R.id.badd);

        JSONArray blacklist = server("api/getBlacklist/", "blacklist");
        assertEquals("[example.com, *.example.com, http://bad.example/x?a=1&b=2]", urls(blacklist));
        assertEquals(3, ((ListView) activity.findViewById(R.id.blackList)).getAdapter().getCount());

        // Position 2 is the full URL added last; deleting it leaves the two domain entries on the
        // server and in the list.
        confirmDelete(R.id.blackList, 2);
        assertEquals("[example.com, *.example.com]", urls(server("api/getBlacklist/", "blacklist")));
        assertEquals(2, ((ListView) activity.findViewById(R.id.blackList)).getAdapter().getCount());
    }

    @Test
    public void whiteListAddsTypedDomainAndStartPageAndRemovesEntries() {
        open(30);
        clickDashboard(R.string.whiteList);
        type(R.id.wurl, "kids.example.org");
        click(R.id.wadd);
        type(R.id.wurl, "school.example.net/home page");
        tick(R.id.wcbdomain);
        tick(R.id.wcbAddToStartPage);
        click(R.id.wadd);

        assertEquals("[kids.example.org, example.net, http://school.example.net/home page]",
                urls(server("api/getWhitelist/", "whitelist")));
        assertEquals(3, ((ListView) activity.findViewById(R.id.whiteList)).getAdapter().getCount());

        // Deleting position 0 removes only "kids.example.org".
        confirmDelete(R.id.whiteList, 0);
        assertEquals("[example.net, http://school.example.net/home page]", urls(server("api/getWhitelist/", "whitelist")));

        // The page sits on the fake server's own base URL. Both boxes are still ticked from the
        // previous add, and the first favourite listed for this device must then equal this URL.
        String startPage = web.server().baseUrl() + "start";
        type(R.id.wurl, startPage);
        click(R.id.wadd);
        JSONObject favourite = (JSONObject) ((JSONArray) ((JSONObject) new WebHelper().getObject("public_api/getFavorites?id="
                + KPSBServerUtils.computeDeviceId(context) + "&ak=" + ak).get("result")).get("favorites")).get(0);
        assertEquals(startPage, favourite.get("favUrl"));
    }

    @Test
    public void incompleteServerRepliesLoadTheRestOrShowAnError() {
        // Signs in without open(), so no licence-day count is stored for this test.
        ak = web.signIn("parent@example.com", "secret1");
        // Adds the whitelist entry straight on the server before the activity exists, so it only
        // appears through the activity's own load.
        new WebHelper().getObject("api/addDomain/whitelist/?ak=" + ak + "&url=kids.example.org");
        // A categories reply whose result lacks the list still lets the other data load; the
        // whitelist shows its one entry.
        web.server().setAnswer("api/getCategories", (JSONObject) JSONValue.parse("{\"result\": {}}"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebServiceRule.idle();
        assertEquals(1, ((ListView) activity.findViewById(R.id.whiteList)).getAdapter().getCount());

        // With the rule reply also empty, the newly built activity shows the no-data dialog.
        web.server().setAnswer("api/getRule", (JSONObject) JSONValue.parse("{\"result\": {}}"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebServiceRule.idle();
        assertEquals(activity.getString(R.string.dialognodata), dialogMessage());
    }

    @Test
    public void devicesListsTheAccountsDevices() {
        open(30);
        // The device is connected after open(), so the activity is rebuilt to load the device list
        // again.
        new WebHelper().getObject("api/connectDevice/?ak=" + ak + "&id=tab1&name=Tablet&os=Android");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebServiceRule.idle();

        clickDashboard(R.string.connectedDevices);

        View row = row(R.id.deviceList, 0);
        // Each device row shows the name in text1 and the OS in text2.
        assertEquals("Tablet", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Android", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void passwordChangeChecksOldAndConfirmationThenChangesOnTheServer() {
        open(30);
        clickDashboard(R.string.menu5);
        // A wrong old password is refused with its own toast before the new password fields are
        // checked.
        type(R.id.oldpassword, "wrong!!");
        click(R.id.change);
        assertEquals(activity.getString(R.string.dialogoldpassword), ShadowToast.getTextOfLatestToast());
        type(R.id.oldpassword, "secret1");
        type(R.id.password, "newpass1");
        type(R.id.confirmpassword, "newpass2");
        // Matching old password but differing new and confirmation gives the mismatch toast, and
        // no change is made.
        click(R.id.change);
        assertEquals(activity.getString(R.string.dialogpassword), ShadowToast.getTextOfLatestToast());

        type(R.id.confirmpassword, "newpass1");
        click(R.id.change);

        // The success text comes in a dialog, and the stored password becomes the MD5 of the new
        // one; server sign-in then accepts only the new password.
        assertEquals("Your password has been changed", dialogMessage());
        assertEquals(WebHelper.MD5("newpass1"), Utility.getKPSBPassword(context));
        assertTrue(KPSBServerUtils.authenticate("newpass1", context));
        assertFalse(KPSBServerUtils.authenticate("secret1", context));
    }

    @Test
    public void keywordsAreAddedAndRemoved() {
        open(30);
        clickDashboard(R.string.menu6);
        type(R.id.wkeyword, "bad word");
        click(R.id.keywordadd);
        // A keyword containing a space is stored as typed.
        assertEquals("bad word", ((JSONObject) server("api/getKeywords", "keywords").get(0)).get("keyword"));
        assertEquals(1, ((ListView) activity.findViewById(R.id.blocked_keyword_list)).getAdapter().getCount());

        confirmDelete(R.id.blocked_keyword_list, 0);

        assertEquals(0, server("api/getKeywords", "keywords").size());
        assertEquals(0, ((ListView) activity.findViewById(R.id.blocked_keyword_list)).getAdapter().getCount());
    }

    @Test
    public void favouritesAreAddedAndRemoved() {
        open(30);
        // Opens the favourites panel directly, without a dashboard row.
        activity.showRibbonMenuFromDashboard(MainActivity.MENU_FAVOURITES);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favourite_menu).getVisibility());
        // Both URL and title contain "&", so the server reading back the exact strings shows they
        // were encoded as values rather than split into extra parameters.
        type(R.id.wfavourite, "http://kids.example/?a=1&b=2");
        type(R.id.wfavouriteTitle, "Kids & fun");
        click(R.id.favouriteadd);
        // Favourites are read through the public API, keyed by this device's id, with the auth key
        // appended.
        String favourites = "public_api/getFavorites?id=" + KPSBServerUtils.computeDeviceId(context) + "&ak=";
        JSONObject favourite = (JSONObject) ((JSONArray) ((JSONObject) new WebHelper().getObject(favourites + ak).get("result")).get("favorites")).get(0);
        assertEquals("http://kids.example/?a=1&b=2", favourite.get("favUrl"));
        assertEquals("Kids & fun", favourite.get("favName"));

        confirmDelete(R.id.favourite_list, 0);

        assertEquals("[]", ((JSONObject) new WebHelper().getObject(favourites + ak).get("result")).get("favorites").toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.favourite_list)).getAdapter().getCount());
    }

    @Test
    public void helpShowsItsTextUntilClosed() {
        open(30);
        activity.showRibbonMenuFromDashboard(R.id.smenu1);
        activity.showFilterRuleHelp(null);
        WebServiceRule.idle();
        // The help dialog is the second fragment in the manager's list, after the fragment already
        // present.
        InfoDialog help = (InfoDialog) activity.getSupportFragmentManager().getFragments().get(1);
        assertEquals(activity.getString(R.string.filterRuleHint),
                ((TextView) help.getDialog().findViewById(android.R.id.text1)).getText().toString());

        // Pressing button1 dismisses the dialog and removes the fragment, so isAdded turns false.
        help.getDialog().findViewById(android.R.id.button1).performClick();
        WebServiceRule.idle();

        assertFalse(help.isAdded());
    }

    @Test
    public void unknownKeyClosesThePanel() {
        open(30);
        // The new activity's loads fail with a key the server does not know; confirming the
        // resulting dialog finishes the activity.
        MainActivity.ak = "expired";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebServiceRule.idle();

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServiceRule.idle();

        assertTrue(activity.isFinishing());
    }

    /**
     * Joins each entry's "url" with ", " inside brackets, giving for example "[example.com,
     * *.example.com]"; an empty array gives "[]".
     */
    private static String urls(JSONArray list) {
        StringBuilder text = new StringBuilder();
        for (Object item : list) {
            text.append(text.length() == 0 ? "" : ", ").append(((JSONObject) item).get("url"));
        }
        return "[" + text + "]";
    }
}
