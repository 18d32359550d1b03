/*
 * Implements the com.flurry.android interface b: its a() passes the package name to a.a under
 * package_name, then a one-entry map holding it under app_launch.
 */
package com.mivorio.dev706481.app753012;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchCallback implements com.flurry.android.b {
    AppLaunchCallback() {
    }

    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev706481.app753012");
        Map<String, String> params = new HashMap<>();
        params.put("package_name", "com.mivorio.dev706481.app753012");
        a.a("app_launch", params);
    }
}
