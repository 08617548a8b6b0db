/*
 * Thin handle over an OkHttp Call, letting callers outside the package cancel an in-flight license
 * request through cancel alone.
 */
package com.dalnolor.library.licenses;

import okhttp3.Call;

public class LicenseFetcherCall {
    Call call;

    LicenseFetcherCall(Call call){
        this.call=call;
    }

    public void cancel() {
        call.cancel();
    }
}
