/*
 * Shared static limits with no lock; readers see 0 while no draw has recorded them.
 */
package com.mivorio.dev706481.app753012;

/**
 * The largest bitmap the GPU takes, recorded by MaxTextureSizeLinearLayout on its first
 * hardware-accelerated draw; 0 until then.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
