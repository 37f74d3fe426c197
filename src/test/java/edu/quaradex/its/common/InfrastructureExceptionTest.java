/*
 * Checks that the message shows the SQLState alone when the vendor code is zero, and shows the
 * prefix, brackets and vendor code when it is not zero.
 */
package edu.quaradex.its.common;

import static org.junit.Assert.assertEquals;

import java.sql.SQLException;

import org.junit.Test;

public class InfrastructureExceptionTest {

    @Test
    public void messageNamesTheSqlStateAndANonzeroVendorCode() {
        assertEquals("SQLState = '23000'", new InfrastructureException(new SQLException("dup", "23000")).getMessage());
        assertEquals("inserting [SQLState = '08001'; vendorCode = 17002]",
                new InfrastructureException("inserting", new SQLException("down", "08001", 17002)).getMessage());
    }
}
