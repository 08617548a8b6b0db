/*
 * Holds the fields of one notification as a Serializable bean, with pinRequired defaulting to true
 * unless set otherwise.
 */
package com.dalnolor.kidsafebrowser.firebase;

import java.io.Serializable;

public class NotificationParams implements Serializable {
    public String title;
    public String message;
    public String id;
    public boolean pinRequired = true;
    public String action;
    public String scheme;
    public String data;
}
