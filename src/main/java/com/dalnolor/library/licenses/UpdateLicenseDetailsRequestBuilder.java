/*
 * Builds a POST to the same license/product/id path as the single-license request. The given
 * JSONObject is serialized as a UTF-8 JSON body, and the client headers are attached.
 */
package com.dalnolor.library.licenses;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

class UpdateLicenseDetailsRequestBuilder extends RequestBuilder {
        String productName;
        String firebaseId;
        JSONObject jsonObject;

        UpdateLicenseDetailsRequestBuilder(ServerConfig serverConfig, String productName, String firebaseId, JSONObject jsonObject) {
            super(serverConfig);
            this.productName = productName;
            this.firebaseId = firebaseId;
            this.jsonObject = jsonObject;
        }

        Request build() {
            // The stored JSONObject is serialized only here, so changes made to it after
            // construction but before build() end up in the body.
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(serverConfig.baseURL).newBuilder();
            httpUrlBuilder.addEncodedPathSegment("license")
                    .addEncodedPathSegment(productName)
                    .addEncodedPathSegment(firebaseId);
            Request request = new Request.Builder()
                    .url(httpUrlBuilder.build())
                    .headers(getHeaders())
                    .post(body)
                    .build();
            return request;
        }
    }
