/*
 * Lets callers hand a Runnable to the implementer to be queued.
 */
package com.selrarix.base;

public interface INativeCallback {
	public void queueCallback(Runnable runnable);
}
