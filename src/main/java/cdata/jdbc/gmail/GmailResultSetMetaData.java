/*
 * Implements the JDBC ResultSetMetaData interface on top of its superclass and adds no behavior of
 * its own.
 */
package cdata.jdbc.gmail;

import TellaVo.mtb;
import TellaVo.phc;
import TellaVo.smb;
import TellaVo.xhc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class GmailResultSetMetaData extends xhc implements ResultSetMetaData {

	/**
	 * Package-private, so only code in this package can create it.
	 */
	GmailResultSetMetaData(phc conn, smb[] cols, mtb context)
			throws SQLException {
		super(conn, cols, context);
	}
}
