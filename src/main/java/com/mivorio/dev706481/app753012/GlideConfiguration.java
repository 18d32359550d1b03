package com.mivorio.dev706481.app753012;

/**
 * Configuration for Glide.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
  @Override
  public final void a(com.bumptech.glide.f_2 builder) {
    // Asks Glide to decode bitmaps as ARGB_8888, keeping alpha and full colour depth.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
