// Stands in for: the host's tab specs on a phone. Robolectric's own TabSpec shadow keeps the
// content to itself; this empty shadow lets the real TabHost.TabSpec run.
package com.sonyericsson.android.socialphonebook.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Lets the real TabHost.TabSpec run under Robolectric.
 */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
