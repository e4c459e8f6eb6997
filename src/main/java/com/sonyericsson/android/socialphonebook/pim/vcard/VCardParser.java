package com.sonyericsson.android.socialphonebook.pim.vcard;

import com.sonyericsson.android.socialphonebook.pim.vcard.exception.VCardException;

import java.io.IOException;
import java.io.InputStream;

/**
 * VCardParser.
 *
 */
public abstract class VCardParser {
    private static final String BRAND_DOCOMO = "docomo";
    private static final String BRAND_KDDI = "kddi";
    protected boolean mCanceled;
    /**
     * This stays false until setBrand is given one of the two matching brands.
     */
    protected boolean mIsDoCoMo = false;

    /**
     * VCardParser cancel().
     */
    public void cancel() {
        // This only sets the flag. A parse already running stops only if the subclass checks
        // mCanceled.
        mCanceled = true;
    }

    /**
     * VCardParser parse().
     *
     * @param is InputStream
     * @param charset String
     * @param builder VCardBuilder
     * @param canceled boolean
     * @throws IOException
     * @throws VCardException
     */
    public abstract void parse(InputStream is, String charset,
            VCardBuilder builder, boolean canceled)
            throws IOException, VCardException;

    /**
     * VCardParser parse().
     *
     * @param is InputStream
     * @param charset String
     * @param builder VCardBuilder
     * @return boolean
     * @throws IOException
     * @throws VCardException
     */
    public abstract boolean parse(InputStream is, String charset,
            VCardBuilder builder) throws IOException, VCardException;

    /**
     * VCardParser parse().
     *
     * @param is InputStream
     * @param builder VCardBuilder
     * @return boolean
     * @throws IOException
     * @throws VCardException
     */
    public abstract boolean parse(InputStream is, VCardBuilder builder)
            throws IOException, VCardException;

    /**
     * VCardParser setBrand().
     *
     * @param brand String
     */
    public void setBrand(String brand) {
        // Any other brand, including null, clears the flag. Calling equals on the constants keeps
        // a null brand from throwing.
        mIsDoCoMo = BRAND_DOCOMO.equals(brand) || BRAND_KDDI.equals(brand);
    }
}
