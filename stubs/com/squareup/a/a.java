/*
 * Stand-in for the event bus that the app reads under the obfuscated library name
 * com.squareup.a.a, which no registry serves. It holds only the shared instance the app reads.
 */
package com.squareup.a;

public class a {
    public static final a a = new a();
}
