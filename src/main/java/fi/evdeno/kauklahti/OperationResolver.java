package fi.evdeno.kauklahti;

/**
 * Resolves operation based on object (for example null / nonnull primary key)
 * 
 * @see CUDWriter#write(Object, Table, OperationResolver)
 */
public interface OperationResolver {
	/**
	 * Decides which statement is written for the given object.
	 */
	public Operation resolve(Object obj);
}
