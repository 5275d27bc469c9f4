/*
 * Declares lookups an exception answers by error source, code and property, plus formatting,
 * visiting and unwrapping.
 */
package cdata.jdbc.gmail;

import TellaVo.dnb;

public interface IDriverSQLException{
	public boolean containsErrorSource(String source);
	public int getErrorCodeFromSource(String source);
	public boolean containsErrorCode(int errorCode);
	public String findErrorProperty(String propName);
	public String formatErrorRecords();
	/**
	 * Declares any checked Exception, so callers must catch or propagate it.
	 */
	public void visit(Object args) throws Exception;
	public dnb unwrap();
}
