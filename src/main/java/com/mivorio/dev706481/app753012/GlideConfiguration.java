/*
 * Sets Glide's default bitmap decode format when Glide applies this module's options, and
 * registers no extra components.
 */
package com.mivorio.dev706481.app753012;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configuration for Glide.
 */
public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // Asks Glide to prefer four bytes per pixel with alpha over smaller bitmap formats.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public final void registerComponents(Context context, Glide glide) {
  }
}
