package com.sonyericsson.android.snp.platform;

/**
 * Permissions related to the SNP platform.
 */
public interface SolsPlatformPermission {

    /**
     * Permission needed to access SNP property service.
     */
    String PERMISSION = "com.sonyericsson.android.permission.SOLS_PLATFORM_ACCESS";
}
