package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's obfuscated menu item helper, which no registry serves:
 * {@link #b} shows a menu item as busy by disabling it, {@link #a} ends that.
 */
public final class g {
    private g() {
    }

    /** Ends the busy look of the item. */
    public static void a(MenuItem item) {
        item.setEnabled(true);
    }

    /** Shows the item as busy. */
    public static void b(MenuItem item) {
        item.setEnabled(false);
    }
}
