/*
 * Copies the canvas's maximum bitmap width and height into `TextureLimits` when drawn on a
 * hardware-accelerated canvas, then turns its own drawing off.
 */
package com.mivorio.dev706481.app753012;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} which reads the maximum texture size
 * in its onDraw method.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // View groups skip `onDraw` by default, so this makes it run.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // `Canvas.isHardwareAccelerated` exists only from API 14.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
      TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
    }
    // Turns drawing off after this pass, whether or not the limits were read.
    setWillNotDraw(true);
  }
}
