package com.ralvavex.common.log;

/**
 * Interface for logging services.
 * 
 * To be implemented by classes which provide logging features.
 * 
 */

public interface Logger {
	/**
	 * Logs an output message.
	 * 
	 * This method is called by <code>Log.log()</code> to output a log message.
	 * 
	 * @param o the log message
	 */
	public void out(String o);

	/**
	 * Closes the logger.
	 * 
	 * Called by Log when logging is being shutdown (<code>Log.setLogger()</code> being called).
	 */
	public void close();
}
