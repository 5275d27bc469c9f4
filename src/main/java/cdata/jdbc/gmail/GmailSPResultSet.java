/*
 * Implements the JDBC ResultSet interface on top of its superclass and adds only a package-private
 * constructor.
 */
package cdata.jdbc.gmail;

import TellaVo.nob;
import TellaVo.phc;
import TellaVo.yhc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class GmailSPResultSet extends yhc implements ResultSet {

	GmailSPResultSet(nob spc, phc conn)
			throws SQLException {
		super(spc, conn);
	}
}
