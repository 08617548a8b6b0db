/*
 * Base for building OkHttp requests to the license server. Subclasses supply build(), and
 * getHeaders() adds the client id and secret from the shared ServerConfig to the requests they
 * build.
 */
package com.dalnolor.library.licenses;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;

abstract class RequestBuilder {
        /**
         * JSON content type used for the POST body in UpdateLicenseDetailsRequestBuilder.
         */
        public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

		protected ServerConfig serverConfig;

        RequestBuilder(ServerConfig serverConfig) {
            this.serverConfig = serverConfig;
        }

        Headers getHeaders() {
            return new Headers.Builder()
                    .add("x-kwl-client-id", serverConfig.clientId)
                    .add("x-kwl-client-secret", serverConfig.clientSecret)
                    .build();
        }

        abstract Request build();
    }
