/*
 * JSONWriter that builds its text in an in-memory StringWriter.
 */
package com.qcloud.cmq.json;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter {
    public JSONStringer() {
        super(new StringWriter());
    }

    @Override
    public String toString() {
        // Text is exposed only in mode 'd'; any other mode yields null.
        return mode == 'd' ? writer.toString() : null;
    }
}
