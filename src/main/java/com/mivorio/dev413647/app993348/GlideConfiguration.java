package com.mivorio.dev413647.app993348;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Applied to the GlideBuilder passed to a.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        // decode bitmaps as ARGB_8888 rather than RGB_565
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
