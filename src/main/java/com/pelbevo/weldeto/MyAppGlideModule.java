/*
 * Declares the app's Glide module so Glide's annotation processor generates its API.
 */
package com.pelbevo.weldeto;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
    // Intentionally empty.
}
