/*
 * Builds a POST to baseURL/license/{productName}/{firebaseId}/make-forever with an empty JSON body
 * and RequestBuilder's headers, asking for that product's license on the account to be made
 * forever.
 */
package com.dalnolor.library.licenses;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

class NotifyForeverLicense extends RequestBuilder {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    String productName;
    String firebaseId;

    NotifyForeverLicense(ServerConfig serverConfig, String productName, String firebaseId){
        super(serverConfig);
        this.productName=productName;
        this.firebaseId=firebaseId;
    }

    @Override
    Request build() {
        HttpUrl.Builder httpUrl=HttpUrl.parse(serverConfig.baseURL).newBuilder();
        // OkHttp needs a body for POST, so an empty JSON body is sent and the identifiers go only
        // in the path.
        RequestBody body = RequestBody.create(JSON, "");
        // With productName p and firebaseId f, the path ends license/p/f/make-forever.
        httpUrl.addEncodedPathSegment("license").addEncodedPathSegment(productName).addEncodedPathSegment(firebaseId)
                .addEncodedPathSegment("make-forever");
        return new Request.Builder()
                .url(httpUrl.build())
                .headers(getHeaders())
                .method("POST",body)
                .build();
    }
}
