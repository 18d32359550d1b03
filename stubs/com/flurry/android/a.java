package com.flurry.android;

import java.util.Map;

/**
 * Stand-in for the analytics agent, which is not part of this build. No agent runs, so no session
 * is ever active and every call sends nothing.
 */
public final class a {
    private a() {
    }

    /** Whether an analytics session is active: never, without an agent. */
    public static boolean a() {
        return false;
    }

    /** Sets a user property; without an agent it goes nowhere. */
    public static void a(String key, String value) {
    }

    /** Logs an event; without an agent it goes nowhere. */
    public static void a(String event, Map<String, String> parameters) {
    }

    /** Ends the session; without an agent there is none. */
    public static void b() {
    }
}
