/*
 * Stand-in for the vendor's runtime theme configuration
 * (com.sonyericsson.theme.RuntimeThemeConfiguration), a platform class of the phone that no
 * registry serves. Only the members the phonebook calls. The platform's Configuration carries no
 * runtime theme here, as on a phone without runtime themes: no theme is ever named.
 */
package com.sonyericsson.theme;

import android.content.ComponentName;
import android.content.res.Configuration;

/**
 * Reads the runtime theme that a configuration names.
 */
public final class RuntimeThemeConfiguration {

    private RuntimeThemeConfiguration() {
    }

    /**
     * @param config a configuration of the resources
     * @return the theme service the configuration names, or null when it names none
     */
    public static ComponentName getThemeComponentFromConfiguration(Configuration config) {
        return null;
    }
}
