package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceHeader extends PDGenericInvoiceHeader implements IPDInvoiceHeader, IOpenAmountARTransaction {
    /**
     * Updates invoice header exportclieop03 date
     * 
     * @param invoiceHeaderID InvoiceHeader id of invoice header
     * @throws ServerArchipelException
     */
        @Override
        public void updateExportClieop03(long invoiceHeaderID) throws ServerArchipelException {
        // The connection comes from the current Transaction and is not closed here; only the
        // statement is.
        Connection con = null;
        PreparedStatement stmt = null;
        String sqlString = "update invoiceheader set exportclieop03 = ? where invoiceheader_id = ?";

        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            // The export date is taken from the application server clock at call time, not from
            // the database.
            stmt.setDate(1, new java.sql.Date(new java.util.Date().getTime()));
            stmt.setLong(2, invoiceHeaderID);
            stmt.executeUpdate();
        } catch (Exception e) { // NOSONAR
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Checks an invoice number against the given customer.
     * Returns 1 if the invoice is not found, 2 if the customer is neither its bill-to nor its del-to customer,
     * 0 if the invoice is settled and 3 otherwise.
     */
    @Override
    public int checkInvoiceNumber(long invoiceNumber, long customerID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = "select invh.invoiceheader_id,\n" + "       invh.invoicedate ,\n" + "       invh.billtocustomer_link_id,\n" + "       invh.deltocustomer_link_id,\n" + "       invh.status_id\n"
                + "from invoiceheader invh \n" + "where (invh.documenttype = 1 or invh.documenttype = 3)\n" + "and invh.invoicenumber = ?";
        long statusSettledInvoiceID = 0;
        long billtoCustomer, deltoCustomer;
        long statusID;
        // Get the settled invoice status id
        statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", getSession().getLocale());

        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, invoiceNumber);
            rs = stmt.executeQuery();
            // Invoice not found
            if (!rs.next()) {
                // Only document types 1 and 3 are searched; an invoice number of any other type
                // counts as not found. If several rows share the number, only the first row
                // returned is checked.
                return 1;
            } else {
                // invoice exists get the data
                billtoCustomer = rs.getLong(3);
                deltoCustomer = rs.getLong(4);
                statusID = rs.getLong(5);

            }
            // is he neither billto nor delto customer?
            if (billtoCustomer != customerID && deltoCustomer != customerID) {
                return 2;
            }
            // Is the invoice settled
            if (statusID == statusSettledInvoiceID) {
                return 0;
            }
            return 3;
        } catch (Exception e) { // NOSONAR
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after the handler returns from a caught exception; it yields the same 0 as
        // a settled invoice, so callers cannot tell a failure apart from that result.
        return 0;
    }
    
    /** Loads the acceptgiro code line of the invoice header
     * 
     * @param invoiceHeaderID
     * @throws ServerArchipelException 
     */
        @Override
        public String loadInvoiceInfoForExportAspect4(long invoiceHeaderID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmtIHE = null;
        ResultSet rsIHE = null;
        String sqlStringIHE = null;
        String ret = "";

        try {
            con = Transaction.getConnection();
            sqlStringIHE = "SELECT IHE.ACCEPTGIROCODELINE FROM INVOICEHEADEREXTRAINFO IHE WHERE IHE.INVOICEHEADER_ID = ? ";

            stmtIHE = con.prepareStatement(sqlStringIHE);
            stmtIHE.setLong(1, invoiceHeaderID);
            rsIHE = stmtIHE.executeQuery();
            if (rsIHE.next()) {
                ret = rsIHE.getString(1);
                // A null code line is returned as an empty string, as is a missing row, so callers
                // never see null.
                if (ret == null) {
                    ret = "";
                }
            }
        } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rsIHE != null) {
                    rsIHE.close();
                }
                if (stmtIHE != null) {
                    stmtIHE.close();
                }
            } catch (Exception e) { // NOSONAR
                        ExceptionHandlerServer.handle(e);
            }
        }
        return ret;
    }
    
    /**
     * Updates payment terms description for invoice with specified id 
     * 
     * @param invoiceHeaderID header identifier
     * @param invoiceNumber actual invoice number to appear on description
     * @throws ServerArchipelException
     */
        @Override
        public void updateInvHeaderPaymentTermsDescWithInvoiceNo(long invoiceHeaderID, long invoiceNumber) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = "select ihei.paymenttermsdescription\n" + "  from invoiceheaderextrainfo ihei\n" + " where ihei.invoiceheader_id = ?";

        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            String paymentTermsDesc = "";
            // With no extra-info row the description stays empty and no update runs; a null column
            // also skips the replacement, but null is not equal to "" so the update then writes
            // null back.
            if (rs.next()) {
                paymentTermsDesc = rs.getString(1);
            }
            if (paymentTermsDesc != null) {
                // All three placeholders take the invoice number; a literal "null" inside the
                // text, for example from a concatenated missing value, is turned into "-".
                paymentTermsDesc = paymentTermsDesc.replace("[0]", String.valueOf(invoiceNumber));
                paymentTermsDesc = paymentTermsDesc.replace("[-999]", String.valueOf(invoiceNumber));
                paymentTermsDesc = paymentTermsDesc.replace("[INV-NO]", String.valueOf(invoiceNumber));
                paymentTermsDesc = paymentTermsDesc.replace("null", String.valueOf("-"));
            }

            // The select resources are closed before the same variable holds the update statement;
            // the finally block closes them again, so DbUtils.close must tolerate already closed
            // objects.
            DbUtils.close(rs, stmt);
            if (!"".equals(paymentTermsDesc)) {
                sqlString = "update invoiceheaderextrainfo ihei\n" + "    set ihei.paymenttermsdescription = ?\n" + "  where ihei.invoiceheader_id = ?";

                stmt = con.prepareStatement(sqlString);
                stmt.setString(1, paymentTermsDesc);
                stmt.setLong(2, invoiceHeaderID);
                stmt.executeUpdate();


            }

        } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Updates the state of invoice headers fo showing on the web
     */
        @Override
        public void updateInvoiceHeadersForShowOnWeb(ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
        String sqlUpdate = "UPDATE invoiceheader SET showonweb = ?, emailstatus = ? ,  showonwebsystemuser_id = ?, showonwebtimestamp = ? WHERE invoiceheader_id = ? ";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlUpdate);
            for (InvoiceHeader ih : invoiceHeaders) {
                stmt.setInt(1, ih.getShowOnWeb());
                stmt.setInt(2, ih.getEmailStatus());
                // A user id of 0 or below is stored as NULL rather than as the number.
                if (ih.getShowOnWebSystemUserId() > 0) {
                    stmt.setLong(3, ih.getShowOnWebSystemUserId());
                } else {
                    stmt.setNull(3, java.sql.Types.NUMERIC);
                }
                stmt.setTimestamp(4, ih.getShowOnWebTimestamp());
                stmt.setLong(5, ih.getID());
    
                int r = stmt.executeUpdate();
                // A header id that matches no row aborts the loop with an exception; updates
                // already run for earlier headers stay in the transaction, and the handler decides
                // what follows.
                if (r == 0) {
                    throw new SQLException();
                }
            }
    
        } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Updates the state of an invoice header fo showing on the web
     */
        @Override
        public void updateInvoiceHeadersForShowOnWeb(InvoiceHeader ih) throws ServerArchipelException {
        // Unlike the list variant, this one leaves emailstatus unchanged and does not check the
        // affected row count.
        String sqlUpdate = "update INVOICEHEADER set SHOWONWEB = ?, SHOWONWEBSYSTEMUSER_ID = ?, SHOWONWEBTIMESTAMP = ? where INVOICEHEADER_ID = ? ";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlUpdate);
                int idx = 1;

                stmt.setInt(idx++, ih.getShowOnWeb());
                if (ih.getShowOnWebSystemUserId() > 0) {
                    stmt.setLong(idx++, ih.getShowOnWebSystemUserId());
                } else {
                    stmt.setNull(idx++, java.sql.Types.NUMERIC);
                }
                stmt.setTimestamp(idx++, ih.getShowOnWebTimestamp());
                stmt.setLong(idx, ih.getID());
                stmt.executeUpdate();
        } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Gets last Customer Invoiced Billing Date for replacement invoices.
     * 
     * @param customerID
     * @return
     * @throws ServerArchipelException
     */
        @Override
        public Date getLastCustomerInvoicedBillingDateforReplacement(long customerID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date lastCustomerBillingDate = null;
        long statusUnSettled = appServerCache.getStatusID("IN", "1", getSession().getLocale());
        long statusSettled = appServerCache.getStatusID("IN", "2", getSession().getLocale());
        // The status ids are concatenated into the SQL rather than bound; they come from the cache
        // as longs, so only numbers are inserted. MAX returns one row with null when nothing
        // matches, so the method then returns null.
        String sqlString = "SELECT MAX(IH.INVOICEDATE)\n" + "  FROM INVOICEHEADER IH, INVOICELINE IL\n" + " WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" + "   AND IH.STATUS_ID in ( " + statusUnSettled + ", "
                + statusSettled + ") \n" + "   AND IH.DOCUMENTTYPE = 1\n" + "   AND IH.INVOICETYPE = 1\n" + "   AND IH.INVOICEFREQUENCY_ID = 0\n" + "   AND IL.INVOICELINETYPE_ID = 7\n"
                + "   AND IL.EXTEND = 'Y' \n" + "   AND IH.DELTOCUSTOMER_LINK_ID = ?\n";

        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                lastCustomerBillingDate = rs.getDate(1);
            }

        } catch (Exception e) { // NOSONAR the exception is intentionally dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lastCustomerBillingDate;
    }
    /**
     * Checks if a list of route controls are used in InvoiceHeader.
     * 
     * @param routeControls
     * @return the number of invoices with the given route controls
     * @throws ServerArchipelException
     */
        @Override
        public int getNumberOfInvoicesForRoutes(List<Long> routeControls) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = "select count(*) from INVOICEHEADER IH where IH.ROUTECONTROL_ID in ";
        try {
            //Create a string with comma separated data
            StringBuilder routeControlsWhereSql = new StringBuilder("(");
            // Ids are Long values written straight into the SQL text, so only numbers reach the
            // statement; each distinct list size yields a distinct statement text.
            for (Long routeControl : routeControls) {
                ABSStringUtils.concatenateStringsToStringBuilder(routeControlsWhereSql, routeControl + ",");
            }
            //delete the last comma and close ")" the where clause string
            sqlString += routeControlsWhereSql.toString().substring(0, routeControlsWhereSql.length()-1) + ")";

            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch (Exception e) { // NOSONAR the exception is intentionally dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }
    
    /**
     * Checks if the customer has non-cancelled direct invoices on the given invoice date.
     * 
     * @param customerID
     * @param invoiceDate
     * @return true if at least one such invoice exists
     * @throws ServerArchipelException
     */
        @Override
        public boolean hasDirectInvoicesForNonBusinessDay(long customerID, Date invoiceDate) throws ServerArchipelException {
            // The connection is taken outside the try, and only SQLException is caught here; other
            // exceptions, including those from the status lookup, reach the caller unhandled.
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            String sqlStatement = null;
            boolean result = false;
    
            try {
                // Get the cancelled invoice status id
                long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", getSession().getLocale());
    
                sqlStatement = "SELECT count(1) FROM INVOICEHEADER IH, CUSTOMER C WHERE IH.DELTOCUSTOMER_LINK_ID = C.CUSTOMER_ID AND IH.INVOICEFREQUENCY_ID = ? AND IH.STATUS_ID <> ? AND C.CUSTOMER_ID = ? AND IH.INVOICEDATE = ? ";
    
                stmt = con.prepareStatement(sqlStatement);
                int i = 1;
                // Invoice frequency 0 is bound as a fixed value; only invoices of that frequency
                // are counted.
                stmt.setInt(i++, 0);
                stmt.setLong(i++, statusCancelledInvoiceID);
                stmt.setLong(i++, customerID);
                stmt.setDate(i++, invoiceDate);
                rs = stmt.executeQuery();
                // A count query always returns exactly one row, so next() is not checked.
                rs.next();
                result = rs.getInt(1) > 0;
    
            } catch (SQLException e) { // NOSONAR
                        ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
            return result;
        }
    
    
    /** Process loss for pool customer items.
     * 
     * @throws SQLException
     */
        @Override
        public int processLossForPoolItems(long plantProcessId) throws SQLException {

        // SQLException is not caught here and reaches the caller, unlike most methods of this
        // class; only failures while closing are logged and swallowed.
        Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        int processingResult = 0;
        try {
            //Prepare the statement
            stmt = conn.prepareCall("{? = call pack_lossforpool.lossforpoolprocess(?)}");
            stmt.registerOutParameter(1, java.sql.Types.NUMERIC);
            stmt.setLong(2, plantProcessId);
            stmt.execute();

            processingResult = stmt.getInt(1);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) { // NOSONAR
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        return processingResult;
    }
    
    /** Process/Export Web Sales customer items.
     * 
     * @param isImportProcess - the isImportProcess parameter shows what is being run.
     * @param plantProcessId plantprocess identifier
     * @throws SQLException
     */
        @Override
        public int processWmuWebSales(boolean isImportProcess, long plantProcessId) throws SQLException {

        Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;
        int processingResult = 0;

        try {
            // Prepare the statement
            String procedure = "export";
            // The flag only picks the package function name; both functions share one signature,
            // so the binding below is the same.
            if (isImportProcess) {
                procedure = "import";
            }
            // The procedure name is concatenated into the call text, but only the two fixed
            // literals can reach it.
            stmt = conn.prepareCall("{? = call pack_webinterface_wmu." + procedure + "(?)}");
            stmt.registerOutParameter(1, java.sql.Types.NUMERIC);
            stmt.setLong(2, plantProcessId);
            stmt.execute();

            processingResult = stmt.getInt(1);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) { // NOSONAR
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        return processingResult;
    }
    
    @Override
    public int genericPurge(long plantId, long plantProcessId) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        int processingResult = 0;
        try {
            // Prepare the statement
            stmt = conn.prepareCall("{? = call PACK_PURGE.GENERICPURGE(?, ?)}");
            int idx = 1;
            stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);
            // Plant ID parameter
            stmt.setLong(idx++, plantId);
            // Plantprocess_id parameter
            if (plantProcessId > 0) {
                stmt.setLong(idx++, plantProcessId);
            } else {
                stmt.setNull(idx++, java.sql.Types.NUMERIC);
            }
            stmt.execute();

            processingResult = stmt.getInt(1);
        } catch (Exception e) { // NOSONAR an exception can occur and is dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) { // NOSONAR
                        ExceptionHandlerServer.handle(e);
            }
        }
        // Stays 0 when the call fails and the handler returns.
        return processingResult;
    }

    /**
     * Gets next invoice line number for replacement invoices.
     * 
     * @param invoiceHeaderID
     * @return
     * @throws ServerArchipelException
     */
        @Override
        public int getNextInvoiceLineNumber(long invoiceHeaderID) throws ServerArchipelException {
        // Line numbering starts at 1 for an invoice without lines, because the value read falls
        // back to 0 and one is added on return.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int nextInvoiceLineNumber = 0;

        try {
            // Select the max invoice line number
            sqlStatement = "select max(IL.LINENUMBER) " + 
                    "  from INVOICELINE IL " + 
                    " where IL.INVOICEHEADER_ID = ? " + 
                    "   and IL.INVOICELINETYPE_ID not in (16, 17, 18) " + 
                    "   and IL.LINENUMBER + 1 not in " + 
                    "       (select TIL.LINENUMBER " + 
                    "          from INVOICELINE TIL " + 
                    "         where TIL.INVOICEHEADER_ID = IL.INVOICEHEADER_ID) " + 
                    "union all " + 
                    "select max(IL.LINENUMBER) " + 
                    "  from INVOICELINE IL " + 
                    " where IL.INVOICEHEADER_ID = ? ";

            stmt = conn.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, invoiceHeaderID);
            stmt.setLong(i++, invoiceHeaderID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                nextInvoiceLineNumber = rs.getInt(1);
                // The first row is the max line number followed by a gap, skipping line types 16,
                // 17 and 18. If no such line exists that row is null and the second row, the plain
                // maximum, is used. Example: lines 1, 2, 3 and 5 give 3 first, so the result is 4;
                // with no lines at all both rows are null and getInt yields 0, so the result is 1.
                if (rs.wasNull() && rs.next()) {
                    nextInvoiceLineNumber = rs.getInt(1);
                }
                
            }
        } catch (Exception e) { // NOSONAR the exception is intentionally dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return nextInvoiceLineNumber + 1;
    }

    /**
     * Gets the date of the last non-cancelled statement of the customer.
     * 
     * @param customerID
     * @return
     * @throws ServerArchipelException
     */
        @Override
        public Date getLastCustomerStatementDate(long customerID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date lastCustomerStatementDate = null;

        // Only statements dated strictly after the customer's statement handling start date count.
        // If the customer has no billing info row, the subquery gives null and nothing matches, so
        // null is returned.
        String sqlString = "select max(IH.INVOICEDATE)\n" + 
        "  from INVOICEHEADER IH\n" + 
        "  where IH.STATUS_ID <> ?\n" + 
        "   and IH.DOCUMENTTYPE = ?\n" + 
        "   and IH.BILLTOCUSTOMER_LINK_ID = ?\n" + 
        "   and IH.INVOICEDATE > (\n" + 
        "     select CBI.STATEMENTHANDLINGSTARTDATE \n" + 
        "     from CUSTOMERBILLINGINFO CBI \n" + 
        "     where CBI.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID)";

        try {
            long statusInvCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            int idx = 1;
            stmt.setLong(idx++, statusInvCancelled);
            // Document type 2 is bound here; the settled-invoice lookups elsewhere in this class
            // use types 1 and 3.
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                lastCustomerStatementDate = rs.getDate(1);
            }

        } catch (Exception e) { // NOSONAR the exception is intentionally dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lastCustomerStatementDate;
    }

    /**
     * Checks if there are generated invoices in specified period.
     */
        @Override
        public boolean existsGeneratedInvoiceInPeriod(long billToCustomerID, Date dateFrom, Date dateTo, long delToCustomerID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existsInvoice = false;

        String sqlString = "select 1\n" + 
        "  from INVOICEHEADER IH, INVOICELINE IL\n" + 
        " where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" + 
        "   and IH.STATUS_ID <> ?\n" + 
        "   and IH.DOCUMENTTYPE = ?\n" + 
        "   and IH.INVOICEDATE between ? and ?\n" + 
        "   and IH.BILLTOCUSTOMER_LINK_ID = ?\n"
        + (delToCustomerID > 0 ? " and IH.DELTOCUSTOMER_LINK_ID = ?\n" : "") + 
        "   and IH.INVOICETYPE = ?\n" + 
        "   and IH.CREDITED = ?\n" + 
        "   and NVL(IH.CREDITEDINVOICEHEADER_ID, 0) = 0\n" + 
        "   and IL.INVOICELINETYPE_ID = ?\n" + 
        "   and not exists(select 1 from ARTRANSACTION ART,\n" + 
        "                  STATEMENTLINE SL where\n" + 
        "                  ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" + 
        "              and SL.ARTRANSACTION_ID = ART.ARTRANSACTION_ID)";

        try {
            long statusInvCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            int idx = 1;
            stmt.setLong(idx++, statusInvCancelled);
            // Document type 1, invoice type 1, credited 0 and line type 33 are bound in this order
            // to match the placeholders. Invoices whose AR transactions already appear on a
            // statement line are excluded.
            stmt.setInt(idx++, 1);
            stmt.setDate(idx++, dateFrom);
            stmt.setDate(idx++, dateTo);
            stmt.setLong(idx++, billToCustomerID);
            if(delToCustomerID > 0){
                stmt.setLong(idx++, delToCustomerID);
            }
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 33);
            rs = stmt.executeQuery();
            // Any returned row means a match; the select 1 rows are not read.
            existsInvoice = rs.next();

        } catch (Exception e) { // NOSONAR the exception is intentionally dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return existsInvoice;
    }
    
    
    /**
     * Generates DpCostSpecification for the invoices in the given route control.
     * 
     * @param routeControlID route control of the invoices
     * @param processLogId process log identifier passed to the procedure
     * @return The return value of the procedure
     * @throws ServerArchipelException 
     */
        @Override
        public int generateDpCostSpecification(long routeControlID, long processLogId) throws ServerArchipelException {

        Connection conn = null;
        CallableStatement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        long abslogprocessjobId = 0;
        int returnValue = 1;
        long systemUser_ID = getSession().getSysUserProfile().getID();
        String sqlString = "select ih.invoiceheader_id " + 
        "  from invoiceheader ih " + 
        " where ih.routecontrol_id = ? " + 
        "    and exists " + 
        " (select 1 " + 
        "          from invoiceappendixpercustomer iac, invoiceappendix ia " + 
        "         where iac.customer_id = ih.billtocustomer_link_id " + 
        "           and ia.invoiceappendix_id = iac.invoiceappendix_id " + 
        "           and ia.invoiceappendixtype in (?, ?))";

        try {
            // Prepare the statement
            conn = Transaction.getConnection();
            pstmt = conn.prepareStatement(sqlString);
            int idx = 1;
            pstmt.setLong(idx++, routeControlID);
            pstmt.setInt(idx++, 46);
            pstmt.setInt(idx++, 47);
            rs = pstmt.executeQuery();
            // The call is prepared once, outside the loop, while the header result set is still
            // open on the same connection.
            stmt = conn.prepareCall("{call dpcostspecification(?, ?, ?, ?)}");
            // The procedure runs once per matching header with the same log and user ids. The
            // result holds only the last call's out value, and it stays 1 when no header matches.
            while (rs.next()) {
                // Parameters are cleared and the out parameter registered again on every pass,
                // since the callable statement is reused for each row.
                stmt.clearParameters();
                stmt.registerOutParameter(4, java.sql.Types.NUMERIC);
                stmt.setLong(1, rs.getLong(1));
                stmt.setLong(2, processLogId);
                stmt.setLong(3, systemUser_ID);
                stmt.execute();
                returnValue = stmt.getInt(4);
            }
               
        } catch (SQLException e) { // NOSONAR the exception is intentionally dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            // The result set is not closed here, only the two statements; closing the select
            // statement is expected to release it.
            DbUtils.close(stmt);
            DbUtils.close(pstmt);
        }
        
        return returnValue;
    }
}
