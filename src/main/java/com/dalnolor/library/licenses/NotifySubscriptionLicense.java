/*
 * Builds a POST to baseURL/recurring/{payment_gateway_id}/{recurring_id}. Its body is the given
 * JSON object serialized as text, sent with RequestBuilder's headers.
 */
package com.dalnolor.library.licenses;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

class NotifySubscriptionLicense extends RequestBuilder {

    String payment_gateway_id;
    String recurring_id;
    /**
     * Must be non-null, since build calls toString on it.
     */
    JSONObject jsonObject;
    NotifySubscriptionLicense(ServerConfig serverConfig, String payment_gateway_id, String recurring_id, JSONObject jsonObject){
        super(serverConfig);
        this.payment_gateway_id=payment_gateway_id;
        this.recurring_id=recurring_id;
        this.jsonObject=jsonObject;
    }

    @Override
    Request build() {
        HttpUrl.Builder httpUrl=HttpUrl.parse(serverConfig.baseURL).newBuilder();
        // JSON is neither declared nor imported here, so it resolves through the RequestBuilder
        // superclass chain.
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        httpUrl.addEncodedPathSegment("recurring").addEncodedPathSegment(payment_gateway_id)
                .addEncodedPathSegment(recurring_id);
        // post(body) is the same as method("POST", body) on the OkHttp builder.
        return new Request.Builder()
                .url(httpUrl.build())
                .headers(getHeaders())
                .post(body)
                .build();
    }
}
