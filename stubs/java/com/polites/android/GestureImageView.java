// Stand-in for the pinch-zoom GestureImageView widget: a plain ImageView (zoom is not rebuilt).
package com.polites.android;

import android.content.Context;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	public GestureImageView(Context context) {
		super(context);
	}
}
