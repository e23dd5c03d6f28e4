/*
 * Measures how long a load takes and logs the duration, with labelled checkpoints, through
 * Log.debug.
 */
package jp.ralravex.smaad.util;

/**
 * Times a load from start() to stop(); each mark notes its label and the milliseconds since the timer was made.
 */
public class LoadTimer {
	private final long createTime = System.currentTimeMillis();
	private long startTime;
	private final StringBuilder marks = new StringBuilder();

	public LoadTimer(boolean start) {
		if (start) {
			this.start();
		}
	}

	public void start() {
		this.startTime = System.currentTimeMillis();
	}

	public void mark(String label) {
		// Marks count from construction, not from start(); for example, a mark made 120 ms after
		// the timer was built appends " label@120".
		this.marks.append(' ').append(label).append('@').append(System.currentTimeMillis() - this.createTime);
	}

	public void stop() {
		// The duration counts from the last start(); if start() never ran, startTime is still 0
		// and the figure is time since the epoch.
		Log.debug("load took " + (System.currentTimeMillis() - this.startTime) + "ms, marks:" + this.marks);
	}
}
