/*
 * Wraps calls on the com.flurry.android class a, each guarded by a.a(), so nothing else is called
 * when that returns false. logPageView and logBannerAd send an event name with a map holding the
 * package name, and endSession calls a.b.
 */
package com.mivorio.dev706481.app753012;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class FlurryTracker {
    public static boolean isSessionActive() {
        return a.a();
    }

    public static void logPageView(String activityType) {
        if (a.a()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev706481.app753012");
            // activity_type is added only for a non-empty value. For null or "", the map holds the
            // package name alone.
            if (!(activityType == null || activityType.equals(""))) {
                params.put("activity_type", activityType);
            }
            a.a("page_view", params);
        }
    }

    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }

    public static void logBannerAd() {
        if (a.a()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev706481.app753012");
            a.a("banner_ad", params);
        }
    }
}
