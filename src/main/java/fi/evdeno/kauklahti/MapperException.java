/*
 * Unchecked exception for mapping errors, built from a message, a cause, or both. Its constructors
 * are package-private, so only code in this package creates it.
 */
package fi.evdeno.kauklahti;

import java.io.Serializable;

public class MapperException extends RuntimeException implements Serializable {

    private static final long serialVersionUID = 1L;

    MapperException(String message) {
        super(message);
    }
    
    MapperException(Exception ex) {
        super(ex);
    }
    
    MapperException(String message, Exception ex) {
        super(message, ex);
    }
}
