/*
 * Stand-in for Glide's module interface under the obfuscated name com.bumptech.glide.d.a, which no
 * registry serves: a module is handed the builder to configure.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
