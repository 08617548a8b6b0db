/*
 * Adapts OkHttp callbacks to license-level callbacks. The outer class parses a body that is either
 * a JSON array of licenses or a single license object into License models, then posts
 * onLicenseFetched or onError to the main looper. Both nested classes post a non-success status or
 * a network failure to onError on the main thread, but give a successful Response to onSuccess
 * directly on the OkHttp thread. Subclasses implement the abstract methods and pass the instance
 * to a LicenseFetcher method, which calls getCallback.
 */
package com.dalnolor.library.licenses;

import android.os.Handler;
import android.os.Looper;

import com.dalnolor.library.utils.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LicenseFetcherResponseCallBack {

    private static final String TAG = "LicenseFetcherResponseCallBack";

    public abstract void onLicenseFetched(List<License> licenseList);
    public abstract void onError(Exception exp);

    Callback getCallback(){
        // self lets the anonymous Callback and the posted Runnables reach this outer instance.
        final LicenseFetcherResponseCallBack self = this;
        return new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException{
                              try{
                                  // A status outside 200 to 299 becomes an IOException, so it
                                  // takes the same onError path as parse failures.
                                  if (!response.isSuccessful()){
                                      Utility.logMsg("Failed to get license. Unexpected code " + response, TAG);
                                      throw new IOException("Unexpected code " + response);
                                  }

                                  final List<License> licenses = new ArrayList<>();
                                  // string() reads the whole body in one go; it cannot be read a
                                  // second time.
                                  String json =response.body().string();
                                  Utility.logMsg("License Response Data"+json, TAG);

                                  // response is any array. we need to process all those licenses.
                                  //hence we need to iterate to array list of JSON objects
                                  JSONArray jsonArray =null;
                                  JSONObject jsonObject = null;
                                  try{
                                      // The array form is tried first. Text that is not an array
                                      // is parsed as one object, and if that also fails, the
                                      // JSONException reaches the outer catch and becomes onError.
                                      // For example, "[{..},{..}]" gives two licenses and "{..}"
                                      // gives one.
                                      jsonArray= new JSONArray(json);
                                  }catch(JSONException exp){
                                      jsonObject = new JSONObject(json);
                                  }
                                  // Past the parse, exactly one of the two values is non-null. An
                                  // empty array "[]" delivers an empty list to onLicenseFetched.
                                  if(jsonArray!=null) {
                                      for (int i = 0; i < jsonArray.length(); i++) {
                                          // this is the jsonobject which returns the list which we want to parse and add the
                                          //license object
                                          JSONObject currentObject = jsonArray.getJSONObject(i);
                                          // One element missing a required field fails the whole
                                          // response, not just that element.
                                          licenses.add(addJsonData(currentObject));
                                      }
                                  }else if (jsonObject!=null){
                                      licenses.add(addJsonData(jsonObject));
                                  }

                                  // licenses is final so the posted Runnable can read it, and
                                  // callers receive it on the main thread.
                                  notifyHandler(new Runnable() {
                                      public void run() {
                                          self.onLicenseFetched(licenses);
                                      }
                                  });
                              }catch (Exception exp){
                                    // Any failure here, including a non-success status, bad JSON
                                    // or a missing required field, is reported on the main thread,
                                    // and the log is written after onError.
                                    notifyHandler(new Runnable() {
                                            public void run() {
                                                self.onError(exp);
                                                Utility.logErrorMsg("Failed to get license", TAG,exp);
                                            }
                                    });
                                    }
            }
                @Override
                public void onFailure(Call call,IOException exp){
                      // Network-level failures, cancellation included, take the same main-thread
                      // onError route.
                      notifyHandler(new Runnable() {
                            public void run() {
                                self.onError(exp);
                                Utility.logErrorMsg("Failed to get license", TAG,exp);
                            }
                      });
                }
        };
    }


    private static final void notifyHandler(Runnable handler){
        // Each post creates a Handler on the main looper, so the Runnable runs on the UI thread
        // whichever OkHttp thread posted it.
        new Handler(Looper.getMainLooper()).post(handler);
    }

    /**
     * The four fields read before the try are required: getString throws when one is missing, and
     * that fails the whole parse. Non-string values are coerced, so a JSON true becomes "true".
     * Fields inside the try are optional. A failure there is logged, and the license is returned
     * with whatever was set so far. For example, a missing id leaves id and account_id unset but
     * keeps name.
     */
    private License addJsonData(JSONObject currentObject) throws JSONException {
        License currentLicense= new License();
            // getting the attributes that we require for the License and then adding to the model
            currentLicense.setProduct_id(currentObject.getString("product_id"));
            currentLicense.setIs_forever(currentObject.getString("is_forever"));
            currentLicense.setIs_subscribed(currentObject.getString("is_subscribed"));
            currentLicense.setExpire_at(currentObject.getString("expire_at"));

        try {
            currentLicense.setName(currentObject.getString("name"));
            currentLicense.setId(currentObject.getString("id"));
            currentLicense.setAccount_id(currentObject.getString("account_id"));

            // isNull is true both for a missing key and for a JSON null, so either case skips the
            // voucher fields.
            if(!currentObject.isNull("license_data")) {
                JSONObject license_data= currentObject.getJSONObject("license_data");
                currentLicense.setVoucherId(license_data.getString("voucherId"));
                currentLicense.setVoucherName(license_data.getString("voucherName"));

            } else {
                Utility.logMsg("License Data is null", TAG);
            }
        }catch (Exception exp){
            Utility.logErrorMsg("Failed to parse license_data", TAG,exp);
        }
        return currentLicense;
    }

    /**
     * Callback for requests where the caller wants the raw Response rather than parsed licenses.
     */
    public static abstract class LicenseUpdateResponseCallback{

        public abstract void onSuccess(Response response);
        public abstract void onError(Exception exp);

        Callback getCallback(){
           final LicenseUpdateResponseCallback self = this;
            return new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try{
                         // A non-success status is turned into an IOException and routed to
                         // onError.
                         if(!response.isSuccessful())
                             throw new IOException("Unexpected code " + response);
                         // onSuccess runs on the OkHttp worker thread, not through notifyHandler.
                         // An exception it throws is caught below and posted to onError.
                         self.onSuccess(response);
                    }catch (Exception exp){
                        notifyHandler(new Runnable() {
                            @Override
                            public void run() {
                                    self.onError(exp);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call call, IOException exp) {
                    notifyHandler(new Runnable() {
                        @Override
                        public void run() {
                            self.onError(exp);
                        }
                    });
                }
            };
        }
    }



    /**
     * Same contract as LicenseUpdateResponseCallback, as a separate type that notifySubscription
     * takes.
     */
    public static abstract class NotifySubscriptionCallback{

        public abstract void onSuccess(Response response);
        public abstract void onError(Exception exp);

        Callback getCallback(){
            final NotifySubscriptionCallback self = this;
            return new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try{
                        if(!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);
                        // As above, onSuccess runs off the main thread, and any exception it
                        // throws becomes an onError call.
                        self.onSuccess(response);
                    }catch (Exception exp){
                        notifyHandler(new Runnable() {
                            @Override
                            public void run() {
                                self.onError(exp);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call call, IOException exp) {
                    notifyHandler(new Runnable() {
                        @Override
                        public void run() {
                            self.onError(exp);
                        }
                    });
                }
            };
        }
    }

    }
