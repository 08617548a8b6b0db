/*
 * Abstracts an SKU source: the source object plus string lookup by key.
 */
package com.dalnolor.kpsbcontrolpanel;

interface SKUFetcher<T> {
    T getSource();

    String fetchForKey(String key);
}
