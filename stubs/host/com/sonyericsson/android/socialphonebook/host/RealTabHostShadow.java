// Stands in for: the host's tab host on a phone. Robolectric's own TabHost shadow fakes tabs and
// never starts intent content; this empty shadow lets the real TabHost run.
package com.sonyericsson.android.socialphonebook.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost run under Robolectric.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
