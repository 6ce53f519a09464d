/*
 * Mutable record of topic attributes with preset size, retention and filter-type defaults.
 */
package com.qcloud.cmq;

public class TopicMeta {
    public int msgCount = 0;
    public int maxMsgSize = 65536;
    public int msgRetentionSeconds = 86400;
    public int createTime = 0;
    public int lastModifyTime = 0;
    public int loggingEnabled = 0;
    public int filterType = 1;
}
