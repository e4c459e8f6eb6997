package com.sonyericsson.android.socialphonebook.model;

/**
 * Common interface for various editors.  Each can be swapped in depending on
 * a {@link EntityDelta.ValuesDelta} item in {@link EntityDelta}.
 */
public interface Editor {
    /**
     * Interface for listening to any editor events.
     */
    public interface EditorListener {
        /** Indicates that a field value of this editor has changed */
        public static final int FIELD_CHANGED = 2;
        /** Indicates that the user wishes to pick a photo for the contact */
        public static final int REQUEST_PICK_PHOTO = 1;

        /**
         * Called when the editor issues a request.
         * @param request
         */
        void onRequest(int request);
        /**
         * Passes the deleted editor itself, unlike onRequest, which passes only a request code.
         */
        void onDeleted(Editor editor);
    }

    /**
     * Sets an instance of {@link EditorListener} to handle any event
     * callbacks.
     */
    void setEditorListener(EditorListener listener);

    /**
     * Set a currently available value for this editor to edit.
     * @param kind
     * @param entry
     * @param state
     * @param readOnly
     */
    void setValues(DataKind kind, EntityDelta.ValuesDelta entry, EntityDelta state, boolean readOnly);

    /**
     * Takes a data column name and its new value, both as strings.
     */
    void onFieldChanged(String column, String value);
}
