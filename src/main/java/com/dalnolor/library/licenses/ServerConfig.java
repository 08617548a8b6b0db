/*
 * Holds the server base URL and the client credentials that request builders read for URLs and
 * headers.
 */
package com.dalnolor.library.licenses;

public class ServerConfig {
		String baseURL;
		String clientId;
		String clientSecret;

		public ServerConfig(String baseURL, String clientId, String clientSecret) {
			this.baseURL = baseURL;
			this.clientId = clientId;
			this.clientSecret = clientSecret;
		}
	}
