package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalnolor.kpsbcontrolpanel.validator.types.License;
import com.dalnolor.kpsbcontrolpanel.validator.types.ValidationResult;

import org.json.simple.JSONObject;

import java.net.URLEncoder;

/**
 * The web service calls that run outside the control panel: api key, device, password and URL
 * checks, licences.
 */
public class KPSBServerUtils {

    private static final String TAG = "KPSBServerUtils";

    public static String computeDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Gets a fresh api key for the signed-in user (by the stored sign-in token, else by the stored
     * password) and stores it; true on success.
     */
    public static boolean getNewToken(Context context) {
        String email = Utility.getKPSBEmail(context);
        String hash = Utility.getKPSBPassword(context);
        String token = Utility.getFirbeaseToken(context);
        JSONObject answer = !TextUtils.isEmpty(token)
                ? new WebHelper().getObject("public_api/getToken?l=" + encode(email) + "&token=" + encode(token)
                        + "&id=" + computeDeviceId(context))
                : TextUtils.isEmpty(hash) ? null : getKey(context, email, hash);
        if (answer == null || answer.get("error") != null) {
            return false;
        }
        Utility.setKPSBAuthDetails(context, email, hash, ((JSONObject) answer.get("result")).get("ak").toString());
        return true;
    }

    /** Connects this device to the stored account. */
    public static void registerDeviceId(Context context) {
        new WebHelper().getObject("api/connectDevice/?ak=" + Utility.getKPSBAuthKey(context) + "&id="
                + computeDeviceId(context) + "&name=" + Build.PRODUCT.replace(" ", "_") + "&os=Android");
    }

    /** True when the password is the stored account's. */
    public static boolean authenticate(String password, Context context) {
        JSONObject answer = getKey(context, Utility.getKPSBEmail(context), WebHelper.MD5(password));
        return answer != null && answer.get("error") == null;
    }

    /** The verdict on a URL under the account's rules (the general rules without an account). */
    public static ValidationResult checkUrlAllwoed(String url, Context context) {
        String ak = Utility.useKPSBCustomAccount(context) ? Utility.getKPSBAuthKey(context) : "";
        JSONObject answer = new WebHelper().getObject("api/checkUrl/?ak=" + ak + "&url=" + encode(url));
        if (answer == null || answer.get("error") != null) {
            return ValidationResult.deny;
        }
        JSONObject result = (JSONObject) answer.get("result");
        return new ValidationResult("allow".equals(result.get("verdict")),
                new License(Integer.parseInt(String.valueOf(result.get("license")))));
    }

    private static JSONObject getKey(Context context, String email, String hash) {
        return new WebHelper().getObject("public_api/getKey?l=" + encode(email) + "&p=" + hash + "&id="
                + computeDeviceId(context) + "&lang=" + Utility.getLocale());
    }

    /** The value as a URL query parameter. */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    public static class Licensing {

        public interface Callback {
            void onResult(boolean result);
        }

        /** The account's licence; days -1 when the server gives none. */
        public static License getLicense(Context context) {
            JSONObject answer = new WebHelper().getObject("api/getLicense/?ak=" + Utility.getKPSBAuthKey(context));
            if (answer == null || answer.get("error") != null) {
                return new License(-1);
            }
            return new License(Integer.parseInt(String.valueOf(((JSONObject) answer.get("result")).get("days"))));
        }

        /** Applies a voucher to the account; true when the server accepts it. */
        public static boolean notifyServerLicense(Context context, String voucherId, String voucherCode) {
            return accepted(new WebHelper().getObject("api/applyVoucher/?ak=" + Utility.getKPSBAuthKey(context)
                    + "&voucher=" + encode(voucherId) + "&code=" + encode(voucherCode)));
        }

        /** The same in the background, answered on the main thread. */
        public static void notifyServerLicense(final Context context, final String voucherId, final int type,
                final Callback callback) {
            new Thread(() -> {
                boolean accepted = accepted(new WebHelper().getObject("api/applyVoucher/?ak="
                        + Utility.getKPSBAuthKey(context) + "&voucher=" + encode(voucherId) + "&type=" + type));
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(accepted));
            }).start();
        }

        /** Registers a purchase with the account in the background and stores the licence days it gives. */
        public static void updateLicense(Activity activity, final String productId, boolean isOnboardingFlow) {
            final Context context = activity.getApplicationContext();
            new Thread(() -> {
                JSONObject answer = new WebHelper().getObject("api/updateLicense/?ak=" + Utility.getKPSBAuthKey(context)
                        + "&product=" + encode(productId));
                Utility.setInAppSubscriptionNotificationFailed(context, !accepted(answer));
                if (accepted(answer)) {
                    Utility.setLicenseDays(context,
                            Integer.parseInt(String.valueOf(((JSONObject) answer.get("result")).get("days"))));
                } else {
                    Utility.logErrorMsg("updateLicense refused: " + productId, TAG);
                }
            }).start();
        }

        private static boolean accepted(JSONObject answer) {
            return answer != null && answer.get("error") == null;
        }
    }
}
