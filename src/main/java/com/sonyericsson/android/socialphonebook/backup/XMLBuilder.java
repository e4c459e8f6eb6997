/*
 * Builds an XML document as text in a single buffer that begins with an XML declaration. Callers
 * append tags and text in document order, then read the result with getXMLDocument.
 */
package com.sonyericsson.android.socialphonebook.backup;

import android.text.TextUtils;

class XMLBuilder {

    private static final String START_TAG = "<";

    private static final String BACK_SLASH = "/";

    private static final String CLOSE_TAG = ">";

    private StringBuffer mXMLDocument = null;

    public XMLBuilder() {
        mXMLDocument = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    }

    /**
     * Null or whitespace-only names are ignored, so no empty tag is emitted; the name itself is
     * not escaped.
     */
    public void addStartingTag(String param) {
        if (param != null && !param.trim().equals("")) {
            mXMLDocument.append(START_TAG + param + CLOSE_TAG);
        }
    }

    public void addClosingTag(String param) {
        if (param != null && !param.trim().equals("")) {
            mXMLDocument.append(START_TAG + BACK_SLASH + param + CLOSE_TAG);
        }

    }

    /**
     * Appends the text as given, without the escaping that addTag applies.
     */
    public void addText(String param) {
        if (param != null && !param.trim().equals("")) {
            mXMLDocument.append(param);
        }
    }

    public String getXMLDocument() {
        return mXMLDocument.toString();
    }

    /**
     * Removes everything, including the XML declaration added by the constructor.
     */
    public void clear() {
        mXMLDocument.delete(0, mXMLDocument.length());
    }

    public void addTag(final String start, final String value) {
        if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(value)) {
            mXMLDocument.append(START_TAG + start + CLOSE_TAG);
            // For example, addTag("Name", "A&B") appends "<Name>A&amp;B</Name>". Nothing is
            // written if either argument is empty.
            mXMLDocument.append(TextUtils.htmlEncode(value));
            mXMLDocument.append(START_TAG + BACK_SLASH + start + CLOSE_TAG);
        }
    }
}
