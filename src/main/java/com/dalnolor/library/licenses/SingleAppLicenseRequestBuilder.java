/*
 * Builds a GET request for one product's license for one user id. The base URL gets the segments
 * "license", the product name and the id appended, and the client headers are attached.
 */
package com.dalnolor.library.licenses;

import okhttp3.HttpUrl;
import okhttp3.Request;

 class SingleAppLicenseRequestBuilder extends RequestBuilder {
        String productName;
        String firebaseId;

        SingleAppLicenseRequestBuilder(ServerConfig serverConfig, String productName, String firebaseId) {
            super(serverConfig);
            this.productName = productName;
            this.firebaseId = firebaseId;
        }

        Request build() {
            // HttpUrl.parse returns null for an unparseable base URL, so newBuilder() would then
            // throw NullPointerException.
            HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(serverConfig.baseURL).newBuilder();
            // Segments are added as already percent-encoded, so escapes already present in
            // productName or firebaseId are kept as given.
            httpUrlBuilder.addEncodedPathSegment("license")
                    .addEncodedPathSegment(productName)
                    .addEncodedPathSegment(firebaseId);
            // No method is set, so OkHttp sends the request as a GET.
            Request request = new Request.Builder()
                    .url(httpUrlBuilder.build())
                    .headers(getHeaders())
                    .build();
            return request;
        }
    }
