/*
 * Stand-in for Matisse (the image picker library, not served on Maven Central): a small replacement
 * with only the members this app calls. The pick is handed to the platform picker
 * (Intent.ACTION_GET_CONTENT) and the uris it returns are read back by Matisse.obtainResult.
 */
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {
    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
