/*
 * Validates required values and reports problems through handleException, which throws
 * MapperException and can be overridden by subclasses.
 */
package fi.evdeno.kauklahti;

import java.lang.reflect.Array;

/**
 * Base class for classes that need <code>checkNotNull</code> and error functionality.
 *
 */
public class BaseConf {
	protected void checkNotNull(Object value, String property) {
		if (value == null) {
			handleException(property + " cannot be null.");
		}
		
		// handleException throws, so a null value never reaches equals; the checks run in this
		// order.
		if (value.equals("")) {
			handleException(property + " cannot be empty String.");
		}
		
		if (value.getClass().isArray() && Array.getLength(value) == 0) {
			handleException(property + " cannot be empty array.");
		}
	}
	
	protected void handleException(String message) {
		throw new MapperException(message);
	}
	
	protected void handleException(String message, Exception ex) {
		throw new MapperException(message, ex);
	}
}
