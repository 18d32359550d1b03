package com.bumptech.glide.d;

/**
 * Stand-in for the obfuscated form of Glide's module interface: {@link #a} applies the module's
 * options to the builder.
 */
public interface a {
    void a(com.bumptech.glide.f_2 builder);
}
