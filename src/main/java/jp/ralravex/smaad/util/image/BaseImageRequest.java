/*
 * Holds a one-way cancel flag: after cancel(), isCancelled() always returns true.
 */
package jp.ralravex.smaad.util.image;

public abstract class BaseImageRequest implements ImageRequest {
	private boolean cancelled = false;

	@Override
	public void cancel() {
		this.cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return this.cancelled;
	}
}
