package com.solsafen.bkdroid.tasks;

/**
 * Something that can be ordered by priority. The lower the value, the sooner it runs.
 */
public interface Prioritizable {

	int getPriority();
}
