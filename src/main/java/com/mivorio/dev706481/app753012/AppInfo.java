/*
 * Reads the app's label in two steps, first its resource id from the ApplicationInfo and then its
 * text through the Context, so a caller can keep the id on its own.
 */
package com.mivorio.dev706481.app753012;

import android.content.Context;

/** The app's name, for texts that have nothing better to name. */
final class AppInfo {
    private AppInfo() {
    }

    /** The resource id of the app's label. */
    static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest label is a plain string rather than a resource
        // reference.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from its label resource. */
    static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
