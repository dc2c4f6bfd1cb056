/*
 * Serializable holder of three public strings, appID, categoryID and packageName, assigned
 * directly.
 */
package com.veldenia.bean;

import java.io.Serializable;

public class AppContent implements Serializable {
    public String appID;
    public String categoryID;
    public String packageName;
}
