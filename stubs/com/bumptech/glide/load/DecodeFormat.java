/*
 * Stand-in for Glide's DecodeFormat, beside the obfuscated Glide classes that no registry serves:
 * the bitmap formats a decoder may prefer.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
