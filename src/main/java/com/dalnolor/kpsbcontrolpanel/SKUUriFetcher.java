/*
 * Supplies SKU strings from a Uri's query parameters. A missing parameter or a failed lookup
 * yields null, which updateSKU skips.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.net.Uri;

class SKUUriFetcher implements SKUFetcher<Uri> {
    final Uri uri;

    @Override
    public Uri getSource() {
        return uri;
    }

    SKUUriFetcher(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String fetchForKey(String key) {
        String skuString = null;
        try {
            // Android's getQueryParameter returns null for an absent key and throws on a
            // non-hierarchical Uri; the catch turns that exception into null.
            skuString = getSource().getQueryParameter(key);
        } catch (Exception e) {
            Utility.logErrorMsg("fetchForKey :: " + key, "SKUUriFetcher", e);
        }
        return skuString;
    }
}
