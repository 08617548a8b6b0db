/*
 * Static entry points that each build one license-server request, send it asynchronously on a new
 * OkHttpClient, and return a cancelable LicenseFetcherCall. Requests come from the RequestBuilder
 * subclasses. Responses go to the getCallback adapter of the supplied callback, which checks or
 * parses them and calls its onSuccess, onLicenseFetched or onError. The two fetches use
 * LicenseFetcherResponseCallBack. The update, forever, subscription and extend calls use its
 * nested callbacks, which pass on the raw Response.
 */
package com.dalnolor.library.licenses;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class LicenseFetcher {

    /**
     * Private constructor, so only the static methods are used.
     */
    private LicenseFetcher(){

    }

    public static LicenseFetcherCall  fetchAllAccountLicenses(ServerConfig serverConfig, String firebaseid, LicenseFetcherResponseCallBack callback){
        Request request= new AllAccountLicensesRequestBuilder(serverConfig, firebaseid).build();
        // A new client per call means calls share no connection pool or settings.
        OkHttpClient client= new OkHttpClient();
        Call call = client.newCall(request);
        // enqueue returns at once, and the callback runs later on an OkHttp worker thread.
        call.enqueue(callback.getCallback());
        // The wrapper exposes only cancel to callers.
        return  new LicenseFetcherCall(call);
    }
    public static LicenseFetcherCall fetchSingleAppLicenses(ServerConfig serverConfig, String productName, String firebaseid, LicenseFetcherResponseCallBack callback){
        // Same flow as fetchAllAccountLicenses, scoped to one product of the account.
        Request request = new SingleAppLicenseRequestBuilder(serverConfig, productName, firebaseid).build();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        call.enqueue(callback.getCallback());
        return new LicenseFetcherCall(call);
    }

    public static LicenseFetcherCall updateLicenseDetails(ServerConfig serverConfig, String productName, String firebaseid, JSONObject jsonObject, LicenseFetcherResponseCallBack.LicenseUpdateResponseCallback callback){
        // The JSON object is handed to the request builder, which puts it into the request.
        Request request = new UpdateLicenseDetailsRequestBuilder(serverConfig, productName, firebaseid,jsonObject).build();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        call.enqueue(callback.getCallback());
        return new LicenseFetcherCall(call);
    }

    public static LicenseFetcherCall applyForeverLicense(ServerConfig serverConfig, String productName, String firebaseid, LicenseFetcherResponseCallBack.LicenseUpdateResponseCallback callback){
        Request request = new NotifyForeverLicense(serverConfig, productName, firebaseid).build();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        call.enqueue(callback.getCallback());
        return new LicenseFetcherCall(call);
    }

    /**
     * Unlike the other methods, this one targets a payment gateway and recurring id instead of a
     * product and account.
     */
    public static LicenseFetcherCall notifySubscription(ServerConfig serverConfig,String payment_gateway_id, String recurring_id, JSONObject object, LicenseFetcherResponseCallBack.NotifySubscriptionCallback callback){
        Request request = new NotifySubscriptionLicense(serverConfig, payment_gateway_id, recurring_id,object).build();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        call.enqueue(callback.getCallback());
        return new LicenseFetcherCall(call);
    }
    public static LicenseFetcherCall extendLicense(ServerConfig serverConfig, String productName, String firebaseId, int days, LicenseFetcherResponseCallBack.LicenseUpdateResponseCallback callback){
        // Same flow as the other update calls. The day count goes into the request path.
        Request request = new ExtendLicense(serverConfig,productName, firebaseId,days).build();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        call.enqueue(callback.getCallback());
        return new LicenseFetcherCall(call);
    }
}
