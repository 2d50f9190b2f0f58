// Stand-in for Matisse's Glide thumbnail engine: the stand-in picker shows no thumbnails, so it is empty.
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
