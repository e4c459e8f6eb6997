package com.sonyericsson.android.snp.platform;

/**
 * The definition about SolsPlatform's property provider.
 */
public interface SolsPlatformPropertyProvider {

    /**
     * Provide SolsPlatformPropertyProvider instance uri.
     */
    String PROPERTY_PROVIDER_URI = "com.sonyericsson.android.snp.platform." +
        "provider.SolsPropertyProvider";

    /**
     * Company ID key.
     */
    String COMPANY_ID = "company_id";
    /**
     * Product ID key.
     */
    String PRODUCT_ID = "product_id";

}
