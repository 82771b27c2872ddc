/*
 * Stand-in for Glide's builder under the obfuscated name com.bumptech.glide.f_2, which no registry
 * serves. Field g is the decode format that Glide's bitmaps are decoded with.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
