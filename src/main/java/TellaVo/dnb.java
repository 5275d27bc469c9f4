package TellaVo;

/**
 * The underlying exception that a driver SQL exception wraps, as returned by
 * IDriverSQLException.unwrap().
 */
public class dnb extends Exception {
}
