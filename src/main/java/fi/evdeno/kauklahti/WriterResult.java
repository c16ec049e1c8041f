package fi.evdeno.kauklahti;

/**
 * Sql statement and its parameters, written by CUDWriter.
 *
 */
public class WriterResult {
	private String sql;
	private Object[] params;

	WriterResult(String sql, Object[] params) {
		this.sql = sql;
		this.params = params;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}
}
