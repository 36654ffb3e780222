/*
 * Pair of a tag name and its text, making one field of an outgoing SMS that createSmsString lays
 * out.
 */
package com.prireria.logic.senddata.sms;

public class SmsData {
    private String _tagName;
    private String _data;

    public SmsData(String tagName, String data) {
        this._tagName = tagName;
        this._data = data;
    }

    public String getTagName() {
        return _tagName;
    }

    public void setTagName(String tagName) {
        this._tagName = tagName;
    }

    public String getData() {
        return _data;
    }

    public void setData(String data) {
        this._data = data;
    }

}
