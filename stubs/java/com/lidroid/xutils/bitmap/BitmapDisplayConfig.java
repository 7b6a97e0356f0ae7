// Stand-in for the xUtils 2 bitmap display settings; the app only passes it through the callbacks.
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
}
