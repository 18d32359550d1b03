package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for the obfuscated form of Glide's builder: the options a module sets, {@link #g}
 * being the bitmap decode format.
 */
public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
