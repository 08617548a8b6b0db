/*
 * Holds the details of a blocked page shown to the user. loadObject copies domain, url and an
 * optional category from a JSON object, turns the short rule code into a localized label, and
 * picks the account label from the app's custom-account setting. A JSONException stops filling at
 * the failing key, so fields set before it keep their values and the rest stay as they were.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockedMessage {
    /**
     * Rule codes are compared case-insensitively in getRule, and each maps to the string resource
     * of the same name.
     */
    private static final String RULE_BB = "bb";
    private static final String RULE_AW = "aw";
    private static final String RULE_AMW = "amw";
    private static final String RULE_BMB = "bmb";


    private String domain;
    private String enforcedFilterRule;
    private String category;
    private String filteringAccount;
    private String url;

    public void loadObject(JSONObject json, Context ctxt) {
        if (json != null) {
            try {
                this.setDomain(json.getString("domain"));
                this.setEnforcedFilterRule(getRule(json.getString("rule"), ctxt));
                this.setUrl(json.getString("url"));

                // The isNull guard keeps a missing or JSON-null category from throwing, so the
                // category field is left untouched in that case.
                if (!json.isNull("category")) {
                    this.setCategory(json.getString("category"));
                }
                // The account label depends only on the local setting, not on anything in the
                // JSON.
                if (Utility.useKPSBCustomAccount(ctxt)) {
                    this.setFilteringAccount(ctxt.getResources().getString(R.string.personal_acccount));
                } else {
                    this.setFilteringAccount(ctxt.getResources().getString(R.string.general_account));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns the localized label for a rule code, e.g. "BB" gives R.string.bb; an unknown or null
     * code gives null.
     */
    private String getRule(String ruleCode, Context ctxt) {
        String rule = null;
        if (ruleCode != null) {
            if (ruleCode.equalsIgnoreCase(RULE_BB)) {
                rule = ctxt.getResources().getString(R.string.bb);
            } else if (ruleCode.equalsIgnoreCase(RULE_AW)) {
                rule = ctxt.getResources().getString(R.string.aw);
            } else if (ruleCode.equalsIgnoreCase(RULE_AMW)) {
                rule = ctxt.getResources().getString(R.string.amw);
            } else if (ruleCode.equalsIgnoreCase(RULE_BMB)) {
                rule = ctxt.getResources().getString(R.string.bmb);
            }

        }
        return rule;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    public void setEnforcedFilterRule(String enforcedFilterRule) {
        this.enforcedFilterRule = enforcedFilterRule;
    }

    public String getEnforcedFilterRule() {
        return enforcedFilterRule;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setFilteringAccount(String filteringAccount) {
        this.filteringAccount = filteringAccount;
    }

    public String getFilteringAccount() {
        return filteringAccount;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
