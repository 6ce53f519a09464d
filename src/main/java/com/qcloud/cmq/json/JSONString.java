package com.qcloud.cmq.json;

/**
 * Implementers return their own complete JSON text.
 */
public interface JSONString {
    /**
     * The <code>toJSONString</code> method allows a class to produce a
     * standard JSON representation of an object.
     * <p/>
     * 一个JSON表示字符串
     *
     * @return Get json rep string.
     */
    String toJSONString();
}
