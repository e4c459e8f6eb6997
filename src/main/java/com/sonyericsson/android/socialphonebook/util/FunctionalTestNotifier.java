/*
 * Callback for functional tests to receive app events, each named by one of the ids below, with or
 * without an extra event-specific parameter.
 */
package com.sonyericsson.android.socialphonebook.util;

/**
 * The interface {@link FunctionalTestNotifier} receives notifications of
 * events for functional tests.
 *
 */
public interface FunctionalTestNotifier {
    /**
     * Each id is a distinct single bit (1 up to 2048), so ids can be OR-ed into one mask, e.g.
     * QUERY_COMPLETE | ON_SCROLL is 129.
     */
    public static final int QUERY_COMPLETE = 1 << 0;
    public static final int CURSOR_CHANGED = 1 << 1;
    public static final int CONTENT_CHANGED = 1 << 2;
    public static final int MENU_PREPARED = 1 << 3;
    public static final int MENU_OPENED = 1 << 4;
    public static final int CONTEXT_MENU_CLOSED = 1 << 5;
    public static final int CONTEXT_MENU_PREPARED = 1 << 6;
    public static final int ON_SCROLL = 1 << 7;
    public static final int DO_DELETE_CONTACT = 1 << 8;
    public static final int ON_CREATE_DIALOG = 1 << 9;
    public static final int IMPORT_COMPLETED = 1 << 10;
    public static final int EXPORT_VCARD_COMPLETED = 1 << 11;

    public void notify(int aNotifierId);
    public void notify(int aNotifierId, Object aParam);
}
