/*
 * Posted as a task, it starts the history fragment's loader 0 with no arguments and the fragment
 * as its callbacks.
 */
package com.elvalio.itelmobiledialer.calllog;

/**
 * Starts the fragment's history loader (id 0).
 */
final class CallLogHistoryInitTask implements Runnable {
	final CallLogHistoryFragment fragment;

	CallLogHistoryInitTask(CallLogHistoryFragment fragment) {
		this.fragment = fragment;
	}

	public final void run() {
		fragment.getLoaderManager().initLoader(0, null, fragment);
	}
}
