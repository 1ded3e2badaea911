package com.mivorio.dev127586.app1066667;

import com.bumptech.glide.f_2;

/**
 * Changes only this one builder setting; all other builder settings are left as they are.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
