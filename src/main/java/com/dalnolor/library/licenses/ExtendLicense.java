/*
 * Builds a POST that extends one product's license for an account by a number of days, at
 * baseURL/license/{productName}/{firebaseId}/extend/{days}. It carries an empty JSON body and
 * RequestBuilder's headers.
 */
package com.dalnolor.library.licenses;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

class ExtendLicense extends RequestBuilder {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    String productName;
    String firebaseId;
    int days;

    ExtendLicense(ServerConfig serverConfig, String productName, String firebaseId, int days){
        super(serverConfig);
        this.productName=productName;
        this.firebaseId=firebaseId;
        this.days=days;
    }

    @Override
    Request build() {
        // HttpUrl.parse yields null when baseURL is not a valid http or https URL, and newBuilder
        // then throws.
        HttpUrl.Builder httpUrl=HttpUrl.parse(serverConfig.baseURL).newBuilder();
        // OkHttp requires a body for POST, so an empty JSON body is sent and every parameter
        // travels in the path.
        RequestBody body = RequestBody.create(JSON, "");
        // days is written as decimal text. For example, 7 gives a path ending extend/7, and a
        // negative value keeps its minus sign.
        httpUrl.addEncodedPathSegment("license").addEncodedPathSegment(productName).addEncodedPathSegment(firebaseId)
                .addEncodedPathSegment("extend").addEncodedPathSegment(String.valueOf(days));
        return new Request.Builder()
                .url(httpUrl.build())
                .headers(getHeaders())
                .method("POST",body)
                .build();
    }
}
