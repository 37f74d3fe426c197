/*
 * Wraps lower-level failures in an unchecked exception. For a SQLException it builds the message
 * from the SQLState, plus the driver-specific error code when that is nonzero, and keeps the
 * SQLException as the cause.
 */
package edu.quaradex.its.common;

import java.sql.SQLException;

public class InfrastructureException extends RuntimeException {
    public InfrastructureException(Throwable throwable) {
        super(throwable);
    }

    public InfrastructureException(String message) {
        super(message);
    }

    public InfrastructureException(String message,Throwable throwable) {
        super(message,throwable);
    }

    public InfrastructureException(SQLException sqlexception) {
        super(buildSQLMessage(sqlexception),sqlexception);
    }

    public InfrastructureException(String additionalInformation,SQLException sqlexception) {
        // The extra text comes first and the SQL part follows in brackets, so state S with code 5
        // gives "insert failed [SQLState = 'S'; vendorCode = 5]".
        super(additionalInformation + " [" + buildSQLMessage(sqlexception) + "]",sqlexception);
    }

    private static String buildSQLMessage(SQLException s) {
        StringBuffer msg = new StringBuffer("SQLState = '" + s.getSQLState() + "'");

        int sqlCode = s.getErrorCode(); // Driver specific error code
        // A zero error code is left out, so the message then carries only the SQLState.
        if (sqlCode != 0) {
            msg.append("; vendorCode = "  + sqlCode);
        }

        return msg.toString();
    }
}
