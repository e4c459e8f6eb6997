/*
 * Stand-in for the vendor's runtime theme description (com.sonyericsson.theme.RuntimeThemeInfo),
 * a platform class of the phone that no registry serves. Only the members the phonebook calls.
 * A theme is a service whose meta-data (META_DATA_NAME) names an XML resource; that resource's
 * root element gives the application background as a drawable reference (attribute
 * "applicationBackground").
 */
package com.sonyericsson.theme;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The description of a runtime theme service.
 */
public class RuntimeThemeInfo {

    /** The name of the meta-data that names the theme's XML description. */
    public static final String META_DATA_NAME = "com.sonyericsson.theme";

    private static final String ATTR_APPLICATION_BACKGROUND = "applicationBackground";

    private final ServiceInfo mInfo;

    private final int mApplicationBackground;

    /**
     * Reads the theme's description.
     * @param context a context
     * @param info the theme service, with its meta-data
     * @throws XmlPullParserException when the description is not well-formed
     * @throws IOException when the description cannot be read
     */
    public RuntimeThemeInfo(Context context, ServiceInfo info)
            throws XmlPullParserException, IOException {
        mInfo = info;
        int background = 0;
        final XmlResourceParser parser =
                info.loadXmlMetaData(context.getPackageManager(), META_DATA_NAME);
        if (parser != null) {
            try {
                int type;
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                        && type != XmlPullParser.START_TAG) {
                    // Skips to the root element.
                }
                if (type == XmlPullParser.START_TAG) {
                    background = parser.getAttributeResourceValue(null,
                            ATTR_APPLICATION_BACKGROUND, 0);
                }
            } finally {
                parser.close();
            }
        }
        mApplicationBackground = background;
    }

    /**
     * @param pm the package manager
     * @return the theme's application background, or null when it gives none
     */
    public Drawable loadApplicationBackground(PackageManager pm) {
        if (mApplicationBackground == 0) {
            return null;
        }
        return pm.getDrawable(mInfo.packageName, mApplicationBackground, mInfo.applicationInfo);
    }

    /**
     * @return the theme service
     */
    public ComponentName getComponent() {
        return new ComponentName(mInfo.packageName, mInfo.name);
    }
}
