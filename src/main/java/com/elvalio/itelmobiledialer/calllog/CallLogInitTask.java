package com.elvalio.itelmobiledialer.calllog;

/**
 * Starts the fragment's call log loader (id 0).
 */
final class CallLogInitTask implements Runnable {
	final CallLogFragment fragment;

	CallLogInitTask(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	public final void run() {
		fragment.getLoaderManager().initLoader(0, null, fragment);
	}
}
