// Stands in for: the host's tab activities on a phone. Robolectric's own TabActivity shadow
// keeps a tab host of its own; this empty shadow lets the real TabActivity run.
package com.sonyericsson.android.socialphonebook.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Lets the real TabActivity run under Robolectric.
 */
@Implements(TabActivity.class)
public class RealTabActivityShadow extends ShadowActivityGroup {
}
