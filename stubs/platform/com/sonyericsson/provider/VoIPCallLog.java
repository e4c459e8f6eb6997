/*
 * Stand-in for the vendor's VoIP call log contract (com.sonyericsson.provider.VoIPCallLog), a
 * platform class of the phone that no registry serves. Only the members the phonebook uses.
 * No provider is registered under its authority, as on a phone without the VoIP call log: the
 * phonebook then finds no provider client and skips every VoIP path.
 */
package com.sonyericsson.provider;

import android.net.Uri;

/**
 * The contract of the VoIP call log provider.
 */
public final class VoIPCallLog {

    /** The authority of the VoIP call log provider. */
    public static final String AUTHORITY = "com.sonyericsson.provider.voipcalllog";

    /** The content URI of the provider as a whole. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private VoIPCallLog() {
    }

    /**
     * The table of VoIP calls; its columns are those of CallLog.Calls plus "protocol".
     */
    public static final class VoIPCalls {

        /** The content URI of the VoIP calls table. */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calls");

        private VoIPCalls() {
        }
    }
}
