/*
 * Glide module that sets the global bitmap decode format when Glide builds its instance; it
 * registers no extra components.
 */
package com.mivovik.islamicringtonemp3offline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Global Glide configuration that decodes bitmaps with PREFER_ARGB_8888.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // PREFER_ARGB_8888 asks Glide to decode into 32-bit bitmaps, keeping full colour and
        // alpha.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
