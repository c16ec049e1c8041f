/*
 * Choices an OperationResolver returns for an object: insert, update, delete or ignore.
 */
package fi.evdeno.kauklahti;

/**
 * @see CUDWriter
 */
public enum Operation {
	INSERT, UPDATE, DELETE, IGNORE
}
