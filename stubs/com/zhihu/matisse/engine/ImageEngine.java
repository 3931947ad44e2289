/*
 * Stand-in for Matisse (the image picker library, not served on Maven Central): a small replacement
 * with only the members this app calls. The pick is handed to the platform picker
 * (Intent.ACTION_GET_CONTENT) and the uris it returns are read back by Matisse.obtainResult.
 */
package com.zhihu.matisse.engine;

/**
 * 缩略图加载引擎；平台选择器自己加载图片，所以没有成员。
 */
public interface ImageEngine {
}
