package com.mivovik.islamicringtonemp3offline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Global Glide configuration that decodes bitmaps with PREFER_ARGB_8888.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Requests 32-bit ARGB decoding, keeping alpha and full colour depth.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
