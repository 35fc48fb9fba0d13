package net.mivorio.dev715649.app1003173;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration -- decode images as ARGB_8888.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 takes four bytes per pixel, so images use more memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
