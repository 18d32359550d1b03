/*
 * A findViewById that accepts a null root and then returns null.
 */
package com.mivorio.dev706481.app753012;

import android.view.View;

final class ViewFinder {
    private ViewFinder() {
    }

    /** The view with the given id at or below root, or null. */
    static View findView(View root, int id) {
        return root == null ? null : root.findViewById(id);
    }
}
