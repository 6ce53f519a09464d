/*
 * Plain mutable record of a subscription's attributes: strings start empty, strategy and content
 * format take the class defaults, and times and counts start at zero.
 */
package com.qcloud.cmq;

import java.util.Vector;

public class SubscriptionMeta {
    static final String notifyStrategyDefault = "BACKOFF_RETRY";
    static final String notifyContentFormatDefault = "JSON";

    public String TopicOwner = "";
    public String Endpoint = "";
    public String Protocal = "";
    public String NotifyStrategy = notifyStrategyDefault;
    public String NotifyContentFormat = notifyContentFormatDefault;
    /**
     * Null, not empty, until assigned, so check it before iterating.
     */
    public Vector<String> FilterTag = null;
    public int CreateTime = 0;
    public int LastModifyTime = 0;
    public int msgCount = 0;
    public Vector<String> bindingKey = null;
}
