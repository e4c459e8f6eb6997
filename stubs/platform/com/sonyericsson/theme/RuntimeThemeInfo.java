/*
 * Stand-in for the vendor's runtime theme description (com.sonyericsson.theme.RuntimeThemeInfo),
 * a platform class of the phone that no registry serves. Only the members the phonebook calls.
 * RuntimeThemeConfiguration names no theme here, so the phonebook never creates one.
 */
package com.sonyericsson.theme;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The description of a runtime theme service.
 */
public class RuntimeThemeInfo {

    private final ServiceInfo mInfo;

    /**
     * @param context a context
     * @param info the theme service
     * @throws XmlPullParserException when the description is not well-formed
     * @throws IOException when the description cannot be read
     */
    public RuntimeThemeInfo(Context context, ServiceInfo info)
            throws XmlPullParserException, IOException {
        mInfo = info;
    }

    /**
     * @param pm the package manager
     * @return the theme's application background: none, as no theme describes one here
     */
    public Drawable loadApplicationBackground(PackageManager pm) {
        return null;
    }

    /**
     * @return the theme service
     */
    public ComponentName getComponent() {
        return new ComponentName(mInfo.packageName, mInfo.name);
    }
}
