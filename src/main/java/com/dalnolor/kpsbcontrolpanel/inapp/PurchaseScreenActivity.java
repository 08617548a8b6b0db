/*
 * Shows the license purchase screen as tabs: a "Free" tab during onboarding, a subscription tab
 * with a yearly or monthly switch, and a one-time tab. A buy tap stores the chosen product id in
 * the shared sku field and starts PurchaseLicenseActivity for a result. When that result comes
 * back, dealWithSuccessfulPurchase reads sku to register the license with
 * KPSBServerUtils.Licensing. The IS_ONBOARDING_FLOW extra is read once in onCreate and decides how
 * many tabs exist, what each tab index means, and whether the screen returns RESULT_OK or
 * navigates on. Each onResume rebuilds the license status text from the stored license days, the
 * optional subscription JSON extra and the recurring-subscription state.
 */
package com.dalnolor.kpsbcontrolpanel.inapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivity;
import com.dalnolor.kidsafebrowser.utils.EdgeToEdgeUtil;
import com.dalnolor.kpsbcontrolpanel.KPSBServerUtils;
import com.dalnolor.kpsbcontrolpanel.PrivacyPolicy;
import com.dalnolor.kpsbcontrolpanel.Utility;

import java.text.DateFormat;
import java.util.Calendar;

import org.json.JSONObject;


public class PurchaseScreenActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult in onPurchaseItemClick and matched in
     * onActivityResult to tell a finished purchase from other results.
     */
    public static final int REQUEST_PASSPORT_PURCHASE = 2012;
    protected static boolean displayDiscountedPrice = false;
    private static final String TAG = "PurchaseScreenActivity";
    /**
     * Intent extra key for a subscription JSON string; its "autoRenewing" value decides which
     * status text updateLicenseStatus shows and whether the buy-subscription layout is hidden.
     */
    public static final String SUBSCRIPTION_JSON_KEY = "BUNDLE_SUB_JSON";
    /**
     * The price strings are static, so every instance shares them; while one is null the layout's
     * own text stays and the blocks that depend on it are skipped.
     */
    protected static String OneYrSubPrice;
    protected static String OneMoSubPrice;
    protected static String LifetimeSubPrice;
    private TextView monthly, year;
    TabLayout tabLayout_purchase;

    LinearLayout btnBuyLayout;
    private SwitchCompat planSwitch;
    private LinearLayout linearSwitch;
    private ImageView img_lable;
    private TextView tv_price_subscription;
    private TextView tv_price_lifetime;
    private TextView tvConversionSub;
    String currency;
    String pricePerMonth;
    String yearlyNumberOnly;
    String pricePerMonthLifetime;
    private TextView tvDescSub, liceneseStatus;
    private LinearLayout linearFeatureOverview, linearFreeVersion, linearSubscription, linearLifetime, linearFree;

    private Button btnApplyLicenseToServer, trial;
    private TextView tv_1yr_sub_disc, screenTitle;
    private LinearLayout linearApplyLicense;
    private boolean subscriptionStatus;

    /**
     * Starts as the one-year license id and is overwritten by onPurchaseItemClick or
     * applyLicenseToServer before dealWithSuccessfulPurchase maps it to a license.
     */
    private String sku = "com.dalnolor.kpsb.android.1yearlicense";
    private String subscriptionJSON = null;
    /**
     * Set from the intent extra in onCreate; read by the tab mapping, setTabBG, btnClickHandler,
     * onStart and onBackPressed.
     */
    private boolean isOnBoardingFlow = false;
    /**
     * Colors for the period labels: the selected period (year or month) gets selectedColor and the
     * other gets normalColor.
     */
    private int normalColor, selectedColor;
    private Button btn_buy;
    private TextView skip;

    public static boolean isDisplayDiscountedPrice() {
        return displayDiscountedPrice;
    }

    public static void setDisplayDiscountedPrice(boolean displayDiscountedPrice) {
        PurchaseScreenActivity.displayDiscountedPrice = displayDiscountedPrice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_purchase_screen);
        super.onCreate(savedInstanceState);
        EdgeToEdgeUtil.enableEdgeToEdge(this, R.id.contentRoot);
        normalColor = ContextCompat.getColor(this, R.color.kpsb_textColor);
        selectedColor = ContextCompat.getColor(this, R.color.kpsb_toolbar_color);

        
        year = (TextView) findViewById(R.id.tv_yr_sub_note);
        monthly = (TextView) findViewById(R.id.tv_mo_sub_note);
        skip = (TextView) findViewById(R.id.skipButton);
        tabLayout_purchase = (TabLayout) findViewById(R.id.tabLayout_purchase);

        planSwitch = (SwitchCompat) findViewById(R.id.plan_switch);
        linearSwitch = (LinearLayout) findViewById(R.id.linearSwitch);

        img_lable = (ImageView) findViewById(R.id.img_lable);

        tv_price_subscription = (TextView) findViewById(R.id.tv_price_subscription);

        tv_price_lifetime = (TextView) findViewById(R.id.tv_price_lifetime);

        tvConversionSub = (TextView) findViewById(R.id.tvConversionSub);
        tvDescSub = (TextView) findViewById(R.id.tvDescSub);
        liceneseStatus = (TextView) findViewById(R.id.license_screen_subtitle);

        linearFeatureOverview = (LinearLayout) findViewById(R.id.linearFeatureOverview);
        linearFreeVersion = (LinearLayout) findViewById(R.id.linearFreeVersion);
        linearSubscription = (LinearLayout) findViewById(R.id.linearSubscription);
        linearLifetime = (LinearLayout) findViewById(R.id.linearLifetime);
        linearFree = (LinearLayout) findViewById(R.id.linearFree);

        btnApplyLicenseToServer = (Button) findViewById(R.id.btn_applyLicenseToServer);
        trial = (Button) findViewById(R.id.trialButtton);
        btnBuyLayout = (LinearLayout) findViewById(R.id.manage_pin_vg_btn_bar);
        tv_1yr_sub_disc = (TextView) findViewById(R.id.tv_1yr_sub_disc);
        screenTitle = (TextView) findViewById(R.id.license_screen_title);
        linearApplyLicense = (LinearLayout) findViewById(R.id.applyLicense);

        // Any exception in this block is only logged, and the rest of this block is skipped; tab
        // creation after the catch still runs.
        try {


            Bundle extras = getIntent().getExtras();
            isOnBoardingFlow = false;
            // The flag is true only when the extra is present and true; a missing extra or false
            // leaves it false.
            if (null != extras && extras.containsKey("IS_ONBOARDING_FLOW") && extras.getBoolean("IS_ONBOARDING_FLOW", false)) {
                isOnBoardingFlow = true;
            }
            if (isOnBoardingFlow) {

                // During onboarding the apply-license row is hidden from the start, although
                // updateLicenseStatus may show it again.
                linearApplyLicense.setVisibility(View.GONE);
            }

            if (null != extras && null != extras.getString(SUBSCRIPTION_JSON_KEY)) {
                subscriptionJSON = extras.getString(SUBSCRIPTION_JSON_KEY);
            }
            if (OneYrSubPrice != null) {
                tv_price_subscription.setText(OneYrSubPrice);
            }
            if (LifetimeSubPrice != null) {
                tv_price_lifetime.setText(LifetimeSubPrice);
            }

            // The trial button's visibility is set before its listener is attached, so a hidden
            // button can't be tapped.
            manageTrialButton();
            trial.setOnClickListener(v -> apply7daysTrial());
            Button btnSub = (Button) findViewById(R.id.btn_buy_sub);
            btnSub.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both buy buttons pass the switch state, and onPurchaseItemClick uses the
                    // view id to decide whether that state matters.
                    onPurchaseItemClick(v, planSwitch.isChecked());
                }
            });

            Button btnLifetime = (Button) findViewById(R.id.btn_buy_lifetime);
            btnLifetime.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onPurchaseItemClick(v, planSwitch.isChecked());
                }
            });

            Button btnContinue = (Button) findViewById(R.id.btn_continue);
            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnClickHandler(v);
                }
            });

            // Checked means yearly. When unchecked and OneMoSubPrice is null, nothing changes, so
            // the yearly texts stay on screen.
            planSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    if (OneYrSubPrice != null) {
                        tv_price_subscription.setText(OneYrSubPrice);
                        tvConversionSub.setText(getString(R.string.charge_per_year, OneYrSubPrice));
                    }
                    tvDescSub.setText(R.string.yearly);
                    tv_1yr_sub_disc.setVisibility(View.VISIBLE);
                    img_lable.setVisibility(View.VISIBLE);
                    monthly.setTextColor(normalColor);
                    year.setTextColor(selectedColor);
                    Utility.trackThings("PurchaseScreen_checked_annually", PurchaseScreenActivity.this);

                } else if (OneMoSubPrice != null) {
                    // Monthly shows the price through the disc_per_month format, while the yearly
                    // branch shows the raw yearly price.
                    tv_price_subscription.setText(getString(R.string.disc_per_month, OneMoSubPrice));
                    tvDescSub.setText(R.string.monthly);
                    tv_1yr_sub_disc.setVisibility(View.GONE);
                    img_lable.setVisibility(View.GONE);
                    tvConversionSub.setText(getString(R.string.charge_per_month, OneMoSubPrice));
                    year.setTextColor(normalColor);
                    monthly.setTextColor(selectedColor);
                    Utility.trackThings("PurchaseScreen_checked_monthly", PurchaseScreenActivity.this);
                }
            });

            // Marks purchase info as seen through Utility; onStart writes a preference with the
            // same meaning on every start during onboarding.
            if (isOnBoardingFlow) {
                Utility.setIsPurchaseInfoSeen(this, true);
                btnBuyLayout.setVisibility(View.VISIBLE);
            }

            // Gives the screen its yearly appearance when a yearly price is known, matching the
            // checked branch of the switch listener.
            if (OneYrSubPrice != null) {
                tv_1yr_sub_disc.setText(getResources().getString(R.string.oneYrSubDisc, "44%"));
                tvDescSub.setText(R.string.yearly);
                tv_1yr_sub_disc.setVisibility(View.VISIBLE);
                img_lable.setVisibility(View.VISIBLE);
                tvConversionSub.setText(getString(R.string.charge_per_year, OneYrSubPrice));
                monthly.setTextColor(normalColor);
                year.setTextColor(selectedColor);
            }

        } catch (Exception e) {
            Utility.logErrorMsg("error getting sku", TAG);
        }
        // The "Free" tab exists only during onboarding, so tab indices shift: onboarding uses
        // 0=Free, 1=Subscription, 2=One Time, and otherwise 0=Subscription, 1=One Time.
        if (isOnBoardingFlow) {
            tabLayout_purchase.addTab(tabLayout_purchase.newTab().setText("Free"));
            Utility.trackThings("PurchaseScreen_OnBoarding", PurchaseScreenActivity.this);
        } else
            Utility.trackThings("PurchaseScreen", PurchaseScreenActivity.this);
        tabLayout_purchase.addTab(tabLayout_purchase.newTab().setText("Subscription"));
        tabLayout_purchase.addTab(tabLayout_purchase.newTab().setText("One Time"));

        // Each branch shows two panels and hides three through setVisibility, using the index
        // mapping above, and sets matching tab backgrounds.
        tabLayout_purchase.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                if (tabLayout_purchase.getSelectedTabPosition() == 0) {

                    if (isOnBoardingFlow) {
                        Utility.trackThings("PurchaseScreen_free", PurchaseScreenActivity.this);
                        setTabBG(R.drawable.left_tab_selected, R.drawable.center_tab_unselected, R.drawable.right_tab_unselected);
                        setVisibility(linearFreeVersion, linearFree, linearFeatureOverview, linearSubscription, linearLifetime);
                    } else {
                        Utility.trackThings("PurchaseScreen_subscription", PurchaseScreenActivity.this);
                        // Outside onboarding setTabBG ignores the middle drawable, so the first
                        // drawable marks the Subscription tab as selected and the third marks One
                        // Time as unselected.
                        setTabBG(R.drawable.left_tab_selected, R.drawable.center_tab_selected, R.drawable.right_tab_unselected);
                        setVisibility(linearFeatureOverview, linearSubscription, linearFreeVersion, linearFree, linearLifetime);

                    }
                } else if (tabLayout_purchase.getSelectedTabPosition() == 1) {

                    if (isOnBoardingFlow) {
                        Utility.trackThings("PurchaseScreen_subscription", PurchaseScreenActivity.this);
                        setTabBG(R.drawable.left_tab_unselected, R.drawable.center_tab_selected, R.drawable.right_tab_unselected);
                        setVisibility(linearFeatureOverview, linearSubscription, linearFreeVersion, linearFree, linearLifetime);
                    } else {
                        Utility.trackThings("PurchaseScreen_Lifetime", PurchaseScreenActivity.this);
                        setTabBG(R.drawable.left_tab_unselected, R.drawable.center_tab_unselected, R.drawable.right_tab_selected);
                        setVisibility(linearLifetime, linearFeatureOverview, linearFreeVersion, linearFree, linearSubscription);
                    }
                } else {
                    // Only onboarding reaches this branch, at index 2, because the other flow has
                    // just two tabs.
                    Utility.trackThings("PurchaseScreen_Lifetime", PurchaseScreenActivity.this);
                    setTabBG(R.drawable.left_tab_unselected, R.drawable.center_tab_unselected, R.drawable.right_tab_selected);
                    setVisibility(linearLifetime, linearFeatureOverview, linearFreeVersion, linearFree, linearSubscription);
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Selecting tab 1 during onboarding fires onTabSelected, which already sets the panels and
        // backgrounds. Tab 0 is already selected when it is added first, so selecting it again
        // only counts as a reselection, which does nothing; that is why the background is also set
        // directly here.
        if (isOnBoardingFlow) {
            screenTitle.setText(getResources().getString(R.string.purchaseLicense));
            tabLayout_purchase.getTabAt(1).select();
            setTabBG(R.drawable.left_tab_unselected, R.drawable.center_tab_selected, R.drawable.right_tab_unselected);
        } else {
            screenTitle.setText(Utility.getKPSBEmail(getApplicationContext()));
            tabLayout_purchase.getTabAt(0).select();
            setTabBG(R.drawable.left_tab_selected, R.drawable.center_tab_unselected, R.drawable.right_tab_unselected);
        }

    }

    /**
     * Sets the background drawables of the tabs; outside the onboarding flow there is no
     * "Free" tab, so only the first and third drawables are used.
     */
    private void setTabBG(int leftTabSelectedDrawable, int centerTabUnselectedDrawable, int rigthTabUnselectedDrawable) {
        // The TabLayout's first child holds the tab views in the order they were added, so child
        // indices follow the tab index mapping.
        android.view.ViewGroup vg = (android.view.ViewGroup) tabLayout_purchase.getChildAt(0);
        View leftTab;
        View centerTab;
        View rightTab;

        if (isOnBoardingFlow) {
            leftTab = vg.getChildAt(0);
            centerTab = vg.getChildAt(1);
            rightTab = vg.getChildAt(2);
        } else {
            // With only two tabs outside onboarding there is no left tab, and the two existing tab
            // views take the center and right positions.
            leftTab = null;
            centerTab = vg.getChildAt(0);
            rightTab = vg.getChildAt(1);
        }

        if (isOnBoardingFlow) {
            if (leftTab != null) {
                ViewCompat.setBackground(leftTab, AppCompatResources.getDrawable(leftTab.getContext(), leftTabSelectedDrawable));
                ViewCompat.setPaddingRelative(leftTab, 0, 0, 0, 0);
            }
            if (centerTab != null) {
                ViewCompat.setBackground(centerTab, AppCompatResources.getDrawable(centerTab.getContext(), centerTabUnselectedDrawable));
                ViewCompat.setPaddingRelative(centerTab, 0, 0, 0, 0);
            }
            if (rightTab != null) {
                ViewCompat.setBackground(rightTab, AppCompatResources.getDrawable(rightTab.getContext(), rigthTabUnselectedDrawable));
                ViewCompat.setPaddingRelative(rightTab, 0, 0, 0, 0);
            }
        } else {
            if (centerTab != null) {
                // The first drawable goes on the first visible tab (Subscription), so callers pass
                // the selected or unselected left drawable for it.
                ViewCompat.setBackground(centerTab, AppCompatResources.getDrawable(centerTab.getContext(), leftTabSelectedDrawable));
                ViewCompat.setPaddingRelative(centerTab, 0, 0, 0, 0);
            }
            if (rightTab != null) {
                ViewCompat.setBackground(rightTab, AppCompatResources.getDrawable(rightTab.getContext(), rigthTabUnselectedDrawable));
                ViewCompat.setPaddingRelative(rightTab, 0, 0, 0, 0);
            }
        }
    }

    /**
     * The button shows only when the trial flag is set and license days are exactly -1;
     * updateLicenseStatus treats any negative value as no license days.
     */
    private void manageTrialButton() {
        if (Utility.getShowTrial(this) && Utility.getLicenseDays(this) == -1)
            trial.setVisibility(View.VISIBLE);
        else
            trial.setVisibility(View.GONE);
    }

    /**
     * Disables the button and shows a non-cancelable dialog so the request can't be sent twice;
     * both are undone in the callback.
     */
    private void apply7daysTrial() {
        trial.setEnabled(false);
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.waitmsg));
        progressDialog.show();
        KPSBServerUtils.Licensing.notifyServerLicense(this, "kpsb15DaysExtend", 4, result -> {
            // The result is handled on the UI thread because the callback touches views.
            runOnUiThread(() -> {
                // On success the trial button's visibility is re-checked and the status text is
                // rebuilt; on failure only the dialog and button are restored.
                if (result) {
                    manageTrialButton();
                    updateLicenseStatus();
                }
                trial.setEnabled(true);
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            });
        });
    }

    /**
     * The parameter names don't give the roles: the first two arguments become VISIBLE and the
     * last three GONE. For example, passing linearFreeVersion and linearFree first shows the free
     * panels.
     */
    public void setVisibility(LinearLayout linearLifetime, LinearLayout linearFeatureOverview, LinearLayout linearFreeVersion, LinearLayout linearFree, LinearLayout linearSubscription) {
        linearLifetime.setVisibility(View.VISIBLE);
        linearFeatureOverview.setVisibility(View.VISIBLE);
        linearFreeVersion.setVisibility(View.GONE);
        linearFree.setVisibility(View.GONE);
        linearSubscription.setVisibility(View.GONE);
    }

    /**
     * Reports failure twice, as a toast and as a snackbar anchored to tv_1yr_sub_disc, which is
     * always inflated.
     */
    private void dealWithFailedPurchase() {
        Toast.makeText(PurchaseScreenActivity.this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
        Snackbar.make(tv_1yr_sub_disc, R.string.purchase_failed, Snackbar.LENGTH_LONG).show();

    }

    /**
     * Maps sku to the license id sent to updateLicense and to a fixed USD amount for
     * logPurchaseEvent. Fixed ids are tested first, then the dynamic discounted SKUs from Utility;
     * an sku that matches none does nothing, and an exception shows the failure message.
     */
    private void dealWithSuccessfulPurchase() {
        try {
            if (sku.equals("com.dalnolor.kpsb.android.unlimited.license")) {
                KPSBServerUtils.Licensing.updateLicense(this, "com.dalnolor.kpsb.android.unlimited.license", isOnBoardingFlow);
                Utility.logPurchaseEvent(39.99, sku, "inapp-product", "usd", getApplicationContext());

            } else if (sku.equals("com.dalnolor.kpsb.android.1yearlicense")) {
                KPSBServerUtils.Licensing.updateLicense(this, "com.dalnolor.kpsb.android.1yearLicense", isOnBoardingFlow);
                Utility.logPurchaseEvent(19.99, sku, "inapp-product", "usd", getApplicationContext());

            } else if (sku.equals("com.dalnolor.kpsb.android.1monthsubscription")) {
                KPSBServerUtils.Licensing.updateLicense(this, "com.dalnolor.kpsb.android.1monthsubscription", isOnBoardingFlow);
                Utility.logPurchaseEvent(2.99, sku, "inapp-product", "usd", getApplicationContext());

            } else if (sku.equals("com.dalnolor.kpsb.android.1yearsubscription")) {
                KPSBServerUtils.Licensing.updateLicense(this, "com.dalnolor.kpsb.android.1yearsubscription", isOnBoardingFlow);
                Utility.logPurchaseEvent(19.99, sku, "inapp-product", "usd", getApplicationContext());

            } else if (sku.equals("com.dalnolor.kpsb.android.1monthsubscription.discount")) {
                KPSBServerUtils.Licensing.updateLicense(this, "com.dalnolor.kpsb.android.1monthsubscription.discount", isOnBoardingFlow);
                Utility.logPurchaseEvent(1.99, sku, "inapp-product", "usd", getApplicationContext());

            } else if (sku.equals("com.dalnolor.kpsb.android.1yearsubscription.discount")) {
                KPSBServerUtils.Licensing.updateLicense(this, "com.dalnolor.kpsb.android.1yearsubscription.discount", isOnBoardingFlow);
                Utility.logPurchaseEvent(9.99, sku, "inapp-product", "usd", getApplicationContext());

            } else if (sku.equals(Utility.getDiscountedMonthlySubSKU(getApplicationContext()))) {
                // A dynamic discounted monthly SKU is registered under the fixed monthly discount
                // license id and logged at 1.99.
                KPSBServerUtils.Licensing.updateLicense(this, "com.dalnolor.kpsb.android.1monthsubscription.discount", isOnBoardingFlow);
                Utility.logPurchaseEvent(1.99, sku, "inapp-product", "usd", getApplicationContext());

            } else if (sku.equals(Utility.getDiscountedYearlySubSKU(getApplicationContext()))) {
                KPSBServerUtils.Licensing.updateLicense(this, "com.dalnolor.kpsb.android.1yearsubscription.discount", isOnBoardingFlow);
                Utility.logPurchaseEvent(9.99, sku, "inapp-product", "usd", getApplicationContext());

            }
        } catch (Exception e) {
            dealWithFailedPurchase();
        }
    }

    /**
     * Handles the continue button: outside onboarding it navigates at once, and during onboarding
     * it first waits for the server call below.
     */
    public void btnClickHandler(View v) {

        // Shared by both paths, so navigation and the skip tracking event happen once per tap.
        final Runnable onContinue = () -> {
            // In onboarding the screen closes and the onboarding that opened it goes on. Otherwise,
            // if the security info has not been seen, onboarding continues, else the browser opens.
            if (isOnBoardingFlow) {
                setResult(RESULT_OK);
                finish();
            } else if (!Utility.getIsSecurityInfoSeen(PurchaseScreenActivity.this))
                Utility.continueOnBoarding(PurchaseScreenActivity.this);
            else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(PurchaseScreenActivity.this, BrowserActivity.class);
                startActivity(intent);
            }
            // Outside onboarding the screen is closed after navigation.
            if (!isOnBoardingFlow)
                finish();

            Utility.trackThings("PurchaseScreenSkipClicked", PurchaseScreenActivity.this);
        };

        if (isOnBoardingFlow) {
            ProgressDialog d = new ProgressDialog(PurchaseScreenActivity.this);
            d.setInverseBackgroundForced(true);
            d.setCancelable(false);
            d.setMessage(getString(R.string.free_trial));
            d.show();
            // The callback runs onContinue whatever the result is, so the onboarding user always
            // moves on after the call returns.
            KPSBServerUtils.Licensing.notifyServerLicense(this, "kpsb15DaysExtend", 4, result -> {
                d.dismiss();
                onContinue.run();
            });
        } else {
            onContinue.run();
        }

    }

    /**
     * Builds the status text. With license days of zero or more, the end date is today plus those
     * days, for example 30 days from today, formatted in the locale's FULL style. The checks go in
     * this order: JSON auto-renewing means active, JSON present but not renewing shows the end
     * date, a valid recurring subscription means active, and anything else shows the end date.
     */
    private void updateLicenseStatus() {
        linearApplyLicense.setVisibility(View.GONE);

        if (Utility.getLicenseDays(getApplicationContext()) >= 0) {
            // The int is turned into a string and parsed back, which gives the same number of
            // days.
            String licenseEndDateStr = "" + Utility.getLicenseDays(getApplicationContext());

            Calendar cal2 = Calendar.getInstance();
            // Calendar.add carries across year ends, so a day count that runs past December 31
            // gives a date in the next year.
            cal2.add(Calendar.DAY_OF_YEAR, Integer.parseInt(licenseEndDateStr));
            DateFormat cf = DateFormat.getDateInstance(DateFormat.FULL);
            String expirationDateString = cf.format(cal2.getTime());

            if (subscriptionJSON != null && getSubscriptionStatus(subscriptionJSON)) {
                String status2 = getString(R.string.subscription) + getString(R.string.active);
                //show license status
                liceneseStatus.setText(status2);

                // An auto-renewing subscription that Utility does not report as a valid recurring
                // subscription gets the apply-license button, which resends the stored order.
                if (!Utility.isValidRecurringSubscription(getApplicationContext())) {
                    linearApplyLicense.setVisibility(View.VISIBLE);
                    btnApplyLicenseToServer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PurchaseScreenActivity.this.applyLicenseToServer(view);


                        }
                    });

                }
            } else if (subscriptionJSON != null && !getSubscriptionStatus(subscriptionJSON)) {
                String status1 = getResources().getString(R.string.license_end_date) + expirationDateString;
                //show license status
                liceneseStatus.setText(status1);
            } else if (Utility.isValidRecurringSubscription(getApplicationContext())) {
                String status2 = getResources().getString(R.string.subscription) + getResources().getString(R.string.active);
                liceneseStatus.setText(status2);


            } else {
                String status1 = getResources().getString(R.string.license_end_date) + expirationDateString;
                //show license status
                liceneseStatus.setText(status1);
            }
            skip.setText(R.string.continue_btn);
        } else {
            String newStatus;
            // With negative license days, the status is active only for a valid recurring
            // subscription; otherwise it shows the free version text and the skip label is left
            // unchanged.
            if (Utility.isValidRecurringSubscription(getApplicationContext())) {
                newStatus = getResources().getString(R.string.subscription) + getResources().getString(R.string.active);
                liceneseStatus.setText(newStatus);
                skip.setText(R.string.continue_btn);
            } else {
                newStatus = getResources().getString(R.string.subscription) + getResources().getString(R.string.free_version);
            }

            liceneseStatus.setText(newStatus);
        }
        // Runs after either branch: a valid subscription whose notification failed shows the
        // apply-license row again, even during onboarding.
        if (Utility.isValidRecurringSubscription(getApplicationContext()) && Utility.isInAppSubscriptionNotificationFailed(getApplicationContext())) {

            linearApplyLicense.setVisibility(View.VISIBLE);
            btnApplyLicenseToServer.setOnClickListener(view -> applyLicenseToServer(view));
        }

        // An auto-renewing subscription hides the buy-subscription layout, so it can't be bought
        // twice.
        if (subscriptionJSON != null && getSubscriptionStatus(subscriptionJSON)) {
            findViewById(R.id.layout_buy_sub).setVisibility(View.GONE);
        }
    }

    /**
     * Uses the stored order's productId as sku and reruns the success path, so the license id is
     * mapped the same way as after a purchase. A null id or any exception shows the license error
     * toast.
     */
    public void applyLicenseToServer(View v) {
        try {
            String voucherId = getVoucherId();

            if (voucherId != null) {
                // Registered as after the purchase, which maps the dynamic discounted SKUs.
                sku = voucherId;
                dealWithSuccessfulPurchase();

            } else {
                Toast.makeText(getApplicationContext(), R.string.license_error_message, Toast.LENGTH_LONG).show();

            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.license_error_message, Toast.LENGTH_LONG).show();
        }
    }

    private String getVoucherId() {
        String ret = null;
        try {
            String inAppOrderJSON = Utility.getInAppOrderJson(getApplicationContext());
            JSONObject jsonObject = new JSONObject(inAppOrderJSON);
            // getString throws when "productId" is missing, so a missing key or bad JSON ends in
            // the catch and the method returns null.
            if (jsonObject.getString("productId") != null) {
                ret = jsonObject.getString("productId");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns a voucher code only for the two base subscription ids; any other id, including the
     * discount ones, gives null.
     */
    private String getVoucherCode(String productId) {
        if (productId != null) {

            if (productId.equals("com.dalnolor.kpsb.android.1monthsubscription")) {
                return "GOOGLE-1-MONTH-SUB";
            } else if (productId.equals("com.dalnolor.kpsb.android.1yearsubscription")) {
                return "GOOGLE-1-YEAR-SUB";
            }
        }
        return null;
    }

    /**
     * Defaults to true, so JSON that can't be parsed or that has no "autoRenewing" counts as an
     * active subscription. The result is also stored in the subscriptionStatus field.
     */
    private boolean getSubscriptionStatus(String json) {
        boolean subscriptionStatus = true;
        try {
            JSONObject obj = new JSONObject(json);
            subscriptionStatus = obj.getBoolean("autoRenewing");
        } catch (Exception e) {
            Utility.logErrorMsg("error parsing sub json", TAG);
        }

        this.subscriptionStatus = subscriptionStatus;
        return subscriptionStatus;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // During onboarding the purchase-info-seen preference is written on every start, through
        // the default SharedPreferences.
        if (isOnBoardingFlow) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("PREFERENCE_PURCHASE_INFO_SEEN", true);
            editor.apply();
        }
        super.onStart();
    }

    public void showCancellationPolicy(View view) {
        try {
            Utility.trackThings("KPSB Cancellation Policy button clicked", PurchaseScreenActivity.this);
            // Opens the cancellation policy page through PrivacyPolicy.show; any failure is logged
            // and the screen stays as it is.
            PrivacyPolicy.show(this, "https://vendor.example/subscription-cancellation-policy/", R.string.cancellation_policy);

        } catch (Exception e) {
            Utility.logErrorMsg("Cancellation error: ", TAG, e);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Utility.logMsg("onActivityResult :: Result Code: " + resultCode + ":: Request Code: " + requestCode, TAG);
        // Only REQUEST_PASSPORT_PURCHASE is handled. RESULT_OK leads to
        // dealWithSuccessfulPurchase, which reads the sku stored by onPurchaseItemClick, and every
        // other result code counts as a failure.
        switch (requestCode) {

            case REQUEST_PASSPORT_PURCHASE: {
                if (Activity.RESULT_OK == resultCode) {

                    dealWithSuccessfulPurchase();
                    Utility.logErrorMsg("In App Success", TAG);
                    Utility.trackThings("In App Success", PurchaseScreenActivity.this);

                } else {
                    dealWithFailedPurchase();
                    Utility.logErrorMsg("IN APP Failure :: Result Code: " + resultCode, TAG);
                    Utility.trackThings("In App Failure", PurchaseScreenActivity.this);
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // During onboarding, the onboarding that opened this screen goes on once it closes.
        if (isOnBoardingFlow) {
            // Sets RESULT_OK before the default back handling finishes the activity, so the caller
            // gets it.
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    public void onPurchaseItemClick(View v, boolean isYearly) {
        try {
            // Stops the service through Utility before the purchase screen starts.
            Utility.stopKidsPlaceService(getApplicationContext());
            Intent intent = new Intent(this, PurchaseLicenseActivity.class);
            Bundle bundle = new Bundle();
            int id = v.getId();
            // The lifetime button ignores isYearly. A view with neither id leaves sku as it was
            // and still starts the purchase screen.
            if (id == R.id.btn_buy_sub) {
                if (isYearly) {
                    // When discounted subscriptions are on, the SKU comes from Utility instead of
                    // the fixed id, and dealWithSuccessfulPurchase matches it in its last two
                    // branches.
                    if (!Utility.isDisplayDiscountedSub(getApplicationContext()))
                        sku = "com.dalnolor.kpsb.android.1yearsubscription";
                    else
                        sku = Utility.getDiscountedYearlySubSKU(getApplicationContext());

                    Utility.trackThings("PurchaseScreen_yr_clicked", PurchaseScreenActivity.this);
                } else {
                    if (!Utility.isDisplayDiscountedSub(getApplicationContext()))
                        sku = "com.dalnolor.kpsb.android.1monthsubscription";
                    else
                        sku = Utility.getDiscountedMonthlySubSKU(getApplicationContext());

                    Utility.trackThings("PurchaseScreen_mo_clicked", PurchaseScreenActivity.this);
                }
            } else if (id == R.id.btn_buy_lifetime) {
                sku = "com.dalnolor.kpsb.android.unlimited.license";
                Utility.trackThings("PurchaseScreen_lt_clicked", PurchaseScreenActivity.this);
            }
            // The chosen product id reaches PurchaseLicenseActivity under BUNDLE_SKU_KEY; sku
            // keeps it until the result comes back.
            bundle.putString("BUNDLE_SKU_KEY", sku);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_PASSPORT_PURCHASE);
            // The checkout event is logged only after the activity start call returns without
            // throwing; the empty catch then skips it.
            Utility.trackEvents("begin_checkout", new String[]{"InAppClicked", sku});
        } catch (Exception e) {

        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including after onActivityResult, so the status text reflects a
        // purchase or license change made while the screen was in the background.
        updateLicenseStatus();
        Utility.trackThings("LicenseStatusPage", PurchaseScreenActivity.this);
    }
}
