// Stands in for: the phone's AsyncQueryHandler. Robolectric's own shadow runs each query at once
// on the calling thread and skips the handler's worker, so the app's worker-side post-processing
// (WeakAsyncQueryHandler.onPostQuery: sorting and indexing the contact lists) never ran; this
// empty shadow lets the real AsyncQueryHandler query on its worker thread as on a phone.
package com.sonyericsson.android.socialphonebook.host;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

/**
 * Lets the real AsyncQueryHandler run under Robolectric.
 */
@Implements(AsyncQueryHandler.class)
public class RealAsyncQueryHandlerShadow {
}
