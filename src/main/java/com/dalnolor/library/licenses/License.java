/*
 * Holds one licence's fields, which are filled one at a time through setters. Of them, only
 * expire_at can be read back, through getExpire_at.
 */
package com.dalnolor.library.licenses;

/**
 * A licence as the licence server answers it; all values are kept as the text that came.
 */
public class License {
    private String product_id;
    /**
     * Flags are kept as the server's text and are not parsed into booleans. Each field stays null
     * until its setter runs.
     */
    private String is_forever;
    private String is_subscribed;
    /**
     * The expiry is kept unparsed, so any date format or time zone must be handled by whoever
     * reads getExpire_at.
     */
    private String expire_at;
    private String name;
    private String id;
    private String account_id;
    private String voucherId;
    private String voucherName;

    public String getExpire_at() {
        return expire_at;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setIs_forever(String is_forever) {
        this.is_forever = is_forever;
    }

    public void setIs_subscribed(String is_subscribed) {
        this.is_subscribed = is_subscribed;
    }

    public void setExpire_at(String expire_at) {
        this.expire_at = expire_at;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
    }
}
