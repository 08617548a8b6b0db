/*
 * Plain holder for one category row, where disallowed "1" means blocked.
 */
package com.dalnolor.kpsbcontrolpanel;

public class Category {
    public String categoryID;
    public String name;
    public String description;
    public String accountID;
    public String disallowed;
}
