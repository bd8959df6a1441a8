/*
 * Keeps an optional image and, on every scroll change, offsets it vertically by half the new
 * scroll position. Scrolling does not move any image until setParallaxImage has been called.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * A scroll view whose parallax image moves at half the scroll speed.
 */
public class ParallaxScrollView extends ScrollView {
	private ImageView parallaxImage;

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParallaxImage(ImageView image) {
		parallaxImage = image;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (parallaxImage != null) {
			// The offset uses the absolute scroll position, not the change since the last event.
			// For example, t = 300 gives a translation of 150.0 px, so the image cannot drift
			// however many events arrive.
			parallaxImage.setTranslationY(t / 2f);
		}
	}
}
