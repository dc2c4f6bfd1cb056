/*
 * Declares no members; channel data here is carried as JSONObject.
 */
package com.cydara.model.bean;

public class Channel {
}
