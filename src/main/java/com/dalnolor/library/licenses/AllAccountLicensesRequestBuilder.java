/*
 * Builds a GET request, the OkHttp default, for every license of one account at
 * baseURL/account/{firebaseId}/licenses, with headers from RequestBuilder.
 */
package com.dalnolor.library.licenses;

import okhttp3.HttpUrl;
import okhttp3.Request;

class AllAccountLicensesRequestBuilder extends RequestBuilder{

    String firebaseId;

    AllAccountLicensesRequestBuilder(ServerConfig serverConfig, String firebaseId){
        super(serverConfig);
        this.firebaseId=firebaseId;
    }

    @Override
    Request build() {
        HttpUrl.Builder httpUrl=HttpUrl.parse(serverConfig.baseURL).newBuilder();
        // addEncodedPathSegment treats any percent escapes already in firebaseId as encoded. For
        // id abc, the path ends account/abc/licenses.
        httpUrl.addEncodedPathSegment("account").addEncodedPathSegment(firebaseId).addEncodedPathSegment("licenses");
        return new Request.Builder()
                .url(httpUrl.build())
                .headers(getHeaders())
                .build();
    }
}
