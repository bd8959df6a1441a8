package com.elvalio.itelmobiledialer.video.player;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * The surface of the remote video view a decoder draws into.
 */
public final class RenderingSurface {
	final SurfaceHolder holder;

	public RenderingSurface(SurfaceHolder holder) {
		this.holder = holder;
	}

	Surface getSurface() {
		return holder.getSurface();
	}
}
