/*
 * Configures Glide so decoded images prefer the ARGB_8888 pixel format, and adds no custom
 * components of its own.
 */
package com.mivorio.dev704580.app868486;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images as ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps only its built-in loaders and decoders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
