/*
 * Implements JDBC Statement on its superclass and always reports result sets as forward-only,
 * whatever direction the caller requests.
 */
package cdata.jdbc.gmail;

import TellaVo.phc;
import TellaVo.zhc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class GmailStatement extends zhc implements Statement {

	public GmailStatement(phc conn, int dir, int concurrency, int holdability)
			throws SQLException {
		// The fixed value 2 goes ahead of the caller's settings; dir still reaches the superclass
		// even though getResultSetType ignores it.
		super(conn, 2, dir, concurrency, holdability);
	}

	// Statements only produce forward-only result sets.
	@Override
	public int getResultSetType() throws SQLException {
		return ResultSet.TYPE_FORWARD_ONLY;
	}
}
