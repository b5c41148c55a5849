package obvatia.dal.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostReportExtraInfo;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {
    
    /**
     * Used for the default business unit lookup when the excess collection is built.
     */
    private IPDCustomer pdCustomer;
    
    @Override
    public String getInvoiceLineSubTypeDescription(long invoiceLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = -1;
        String invoiceLineSubTypeDescription = null;
        try {
            String sqlStatement =
                    " SELECT ils_d.description\n" +
                            " FROM invoicelinesubtype_desc ils_d, invoicelinesubtype ils,invoiceline il\n" +
                            " WHERE ils_d.invoicelinesubtype_id = ils.invoicelinesubtype_id\n" +
                            "   AND ils.invoicelinetype_id = il.invoicelinetype_id\n" +
                            "   AND ils.subtype = il.invoicelinesubtype\n" +
                            "   AND ils_d.language_id = ? \n" +
                            "   AND il.invoiceline_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, invoiceLineID);
            rs = stmt.executeQuery();
            // Prefers the subtype description in the session language. If there is none, a second
            // query falls back to the factory description.
            if (rs.next()) {
                invoiceLineSubTypeDescription = rs.getString(1);
            } else {
                // The first result set and statement are closed before the variables are reused.
                // The finally block only closes the last pair.
                rs.close();
                stmt.close();
                sqlStatement =
                        " SELECT ils.factorydescription\n" +
                                " FROM invoicelinesubtype ils,invoiceline il\n" +
                                " WHERE ils.invoicelinetype_id = il.invoicelinetype_id\n" +
                                "   AND ils.subtype = il.invoicelinesubtype\n" +
                                "   AND il.invoiceline_id = ?";
                stmt = con.prepareStatement(sqlStatement);
                index = 1;
                stmt.setLong(index++, invoiceLineID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    invoiceLineSubTypeDescription = rs.getString(1);
                }
            }
            // Returns null when neither the localized nor the factory description exists.
            return invoiceLineSubTypeDescription;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public InvoiceLineProduct getInvoiceLineProductForAdjustInSettlement(long invoiceLineID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InvoiceLineProduct ilp = null;
        try {
            String sqlStatement = " SELECT IH.DELTOCUSTOMER_LINK_ID, ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, "
                    +
                    "ILP.FINISHINGMETHOD_ID, \n" +
                    "                        RC.DRIVINGDATE \n" +
                    "                        FROM INVOICELINEPRODUCT ILP, INVOICELINE IL, INVOICEHEADER IH, ROUTECONTROL RC\n"
                    +
                    "                       WHERE ILP.INVOICELINE_ID = IL.INVOICELINE_ID  \n" +
                    "                       AND IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
                    "                       AND IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
                    "                       AND ILP.INVOICELINE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            // A null result means the line has no product row, or its header has no route control,
            // because all four tables are inner joined.
            if (!rs.next()) {
                return null;
            }
            // Only IDs and the driving date are filled in. The header, customer, product and route
            // control objects are otherwise empty.
            ilp = new InvoiceLineProduct(invoiceLineID);
            ilp.setInvoiceHeader(new InvoiceHeader());
            ilp.getInvoiceHeader().setCustomer(new Customer(rs.getLong(1)));
            ilp.setProduct(new Product(rs.getLong(2)));
            ilp.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
            ilp.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
            ilp.getInvoiceHeader().setRouteControl(new RouteControl());
            ilp.getInvoiceHeader().getRouteControl().setDrivingDate(rs.getDate(5));
            return ilp;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public void updateCreditInvoiceLine(long origInvLineID, long creditInvLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " update invoiceline set creditinvoiceline_id = ? where invoiceline_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, creditInvLineID);
            stmt.setLong(idx++, origInvLineID);
            
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * A line counts as credited when some line points to it through creditinvoiceline_id. A failed
     * query is handled and reported as not credited.
     */
    @Override
    public boolean isInvoiceLineCredited(long invLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    " select 1\n" +
                            " from invoiceline il\n" +
                            " where il.creditinvoiceline_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, invLineID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
    
    /**
     * Inserts one row per element in list order, reusing a single prepared statement. Every row
     * gets the same timestamp, taken once before the loop. An empty list inserts nothing.
     */
    @Override
    public void createCostReportExtraInfo(long invoiceLineID, ArrayList costReportExtraInfoLines)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // One timestamp for the whole batch, so rows written together can be recognized.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        
        try {
            String sqlStatement = "insert into COSTREPORTEXTRAINFO(" +
                    "INVOICELINE_ID, " +
                    "COSTCENTER_LINK_ID, " +
                    "WEEK, " +
                    "YEAR, " +
                    "STANDARDQUANTITY, " +
                    "SYSTEMUSER_ID, " +
                    "TIMESTAMP" +
                    ") values (?, ?, ?, ?, ?, ?, ?) ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            Iterator it = costReportExtraInfoLines.iterator();
            while (it.hasNext()) {
                CostReportExtraInfo cri = (CostReportExtraInfo) it.next();
                // Clears the previous row's parameters so a missed bind cannot carry over.
                stmt.clearParameters();
                stmt.setLong(1, invoiceLineID);
                // The element's ID is stored as the cost center link.
                stmt.setLong(2, cri.getID());
                stmt.setLong(3, cri.getWeek());
                stmt.setLong(4, cri.getYear());
                stmt.setDouble(5, cri.getStandardQuantity());
                stmt.setLong(6, getSysUserID());
                stmt.setTimestamp(7, timestamp);
                stmt.execute();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Binds one excess-amount record to a prepared insert or update and runs it. The statement's
     * placeholders must be in this order: ID (create only), invoice-to, customer, policy number,
     * customer invoice line, invoiced flag, capped amount, user, timestamp, then the record ID as
     * the last parameter (update only). The timestamp is the moment of the call.
     */
    public long createOrStoreExcessAmountInfo(PreparedStatement stmt, PersistentObject po, long sysUserID,
            boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        InvoiceLineExcessAmount ilea;
        ilea = (InvoiceLineExcessAmount) po;
        // Only an insert binds the record ID first; an update binds it last, for its WHERE clause.
        if (createOperation) {
            stmt.setLong(index++, ilea.getID());
        }
        stmt.setByte(index++, ilea.getInvoiceTo());
        stmt.setLong(index++, ilea.getInvoiceCustomer().getID());
        stmt.setString(index++, ilea.getInsurancePolicyNumber());
        // A customer invoice line ID of -999 is written as SQL NULL; any other value, including
        // -1, is stored as a number.
        if (ilea.getCustomerInvoiceLineID() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, ilea.getCustomerInvoiceLineID());
        }
        stmt.setString(index++, ilea.isInvoicedToCustomer() ? "Y" : "N");
        stmt.setDouble(index++, ilea.getCappedAmount());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        if (!createOperation) {
            if (rows == 0) {
                // An update that matches no row is turned into a NO_DATA_FOUND SQLException, so
                // the caller can tell a missing record from a successful store. A create makes no
                // such check.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        return id;
    }
    
    /**
     * Fills an existing excess-amount object from a one-row query keyed by its ID. No matching row
     * raises NO_DATA_FOUND. The caller owns the statement; only the result set is closed here.
     */
    private void loadExcesssAmountInfo(PreparedStatement stmt, PersistentObject po) throws Exception {
        ResultSet rs = null;
        try {
            int index = 1;
            InvoiceLineExcessAmount ilea;
            ilea = (InvoiceLineExcessAmount) po;
            stmt.setLong(index++, ilea.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Reading starts at column 2, so column 1 of the select used with this statement is
            // skipped and never read into the object.
            index = 2;
            ilea.setInvoiceTo(rs.getByte(index++));
            ilea.setInvoiceCustomer(new Customer(rs.getLong(index++)));
            // Replaces the ID-only customer with one built from the open excess totals. If that
            // customer has no matching rows, this sets null.
            ilea.setInvoiceCustomer(getCustomerForInvoiceLineExcessAmount(ilea.getInvoiceCustomer().getID()));
            ilea.setInsurancePolicyNumber(rs.getString(index++));
            long id = rs.getLong(index++);
            // A NULL customer invoice line ID is loaded as -1, not as the -999 that the store
            // method maps to NULL.
            if (rs.wasNull())
                ilea.setCustomerInvoiceLineID(-1);
            else
                ilea.setCustomerInvoiceLineID(id);
            // Only the exact value "Y" counts as invoiced; NULL or any other value reads as false.
            ilea.setInvoicedToCustomer("Y".equals(rs.getString(index++)));
            ilea.setCappedAmount(rs.getDouble(index++));
            ilea.setSystemUserID(rs.getLong(index++));
            ilea.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }
    
    @Override
    public InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(long ihID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InvoiceLineExcessAmount ilea = null;
        try {
            String sqlStatement =
                    " select  min(ilea.invoiceline_id), " +
                            "min(ilea.insurancepolicynumber) ,  " +
                            "min(ilea.systemuser_id), " +
                            "min(ilea.timestamp) , " +
                            "(-1) * sum (il.amount) " +
                            "from invoicelineexcessamount ilea, invoiceheader ih, invoiceline il, invoiceheaderclient ihc \n"
                            +
                            "where ilea.invoiceline_id = il.invoiceline_id\n" +
                            "and ih.invoiceheader_id = il.invoiceheader_id\n" +
                            "and ihc.invoiceheader_id = ih.invoiceheader_id\n" +
                            "and ilea.customerinvoiceline_id is null \n" +
                            "and ih.invoiceheader_id =  ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, ihID);
            rs = stmt.executeQuery();
            // An aggregate with no GROUP BY always returns one row, even when nothing matches. In
            // that case every column is NULL, and the getters give 0 and null.
            if (rs.next()) {
                idx = 1;
                ilea = new InvoiceLineExcessAmount(rs.getLong(idx++));
                ilea.setInsurancePolicyNumber(rs.getString(idx++));
                ilea.setSystemUserID(rs.getLong(idx++));
                ilea.setTimestamp(rs.getTimestamp(idx++));
                ilea.setAdjustmentPrice(rs.getDouble(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ilea;
    }
    
    @Override
    public ArrayList getCollectionForClientRestExcessAmounts(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement =
                    " select min(ih.invoiceheader_id), ih.invoicenumber, min(ih.invoicedate), min(ih.deltocustomer_link_id) , "
                            +
                            "min(ih.deltocustomername), min(ih.deltocustomernumber),(-1) * sum (il.amount), min(ihc.client_link_id), "
                            +
                            "min(ihc.clientnumber), min(ihc.name), min(ihc.roomnumber), \n" +
                            "min(ilea.invoiceline_id), min(ilea.insurancepolicynumber) ,  min(ilea.systemuser_id), "
                            +
                            "min(ilea.timestamp)\n" +
                            "from invoicelineexcessamount ilea, invoiceheader ih, invoiceline il, invoiceheaderclient ihc \n"
                            +
                            "where ilea.invoiceline_id = il.invoiceline_id\n" +
                            "and ih.invoiceheader_id = il.invoiceheader_id\n" +
                            "and ihc.invoiceheader_id = ih.invoiceheader_id\n" +
                            "and ilea.customerinvoiceline_id is null and ih.status_id = ? \n";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement += " and " + sqlWhere;
            // The group by is added after the optional criteria, so the criteria stay inside the
            // WHERE clause. Each row stands for one invoice number.
            sqlStatement = sqlStatement.concat(" group by ih.invoicenumber ");
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Only headers with this status from the application server cache are listed, for the
            // current session's locale.
            stmt.setLong(index++, appServerCache.getStatusID("IN", "2", getSession().getLocale()));
            // The criteria placeholders come after the status parameter, so binding starts at
            // index 2.
            if (sqlWhere != null)
                doBindVariables(index, stmt, sc);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list; the list still grows to hold
            // every row.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(index++));
                ih.setInvoiceNumber(rs.getLong(index++));
                ih.setInvoiceDate(rs.getDate(index++));
                ih.setCustomer(new Customer(rs.getLong(index++)));
                ih.getCustomer().setName(rs.getString(index++));
                ih.getCustomer().setNumber(rs.getLong(index++));
                // Runs one extra lookup for each row to get the customer's default business unit.
                ih.getCustomer().setDefaultBU(pdCustomer.getCustomerDefaultBU(ih.getCustomer().getID()));
                ih.setSumInvoiceLineAmounts(rs.getDouble(index++));
                InvoiceHeaderClient ihc = new InvoiceHeaderClient();
                Client client = new Client(rs.getLong(index++));
                client.setClientNumber(rs.getLong(index++));
                client.setName(rs.getString(index++));
                ihc.setClient(client);
                ihc.setRoomNumber(rs.getString(index++));
                ih.setInvoiceHeaderClient(ihc);
                InvoiceLineExcessAmount ilea = new InvoiceLineExcessAmount(rs.getLong(index++));
                ilea.setInsurancePolicyNumber(rs.getString(index++));
                ilea.setSystemUserID(rs.getLong(index++));
                ilea.setTimestamp(rs.getTimestamp(index++));
                ih.setInvoicelineExcess(ilea);
                al.add(ih);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    @Override
    public void updateInvoiceLineExcessAmount(List invoiceLines, long invoiceLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Links each listed excess line to the given customer invoice line and marks it
            // invoiced to the customer.
            String sqlStatement =
                    " update invoicelineexcessamount ilea set ilea.customerinvoiceline_id = ? , ilea.invoicedtocustomer_yn = ? where ilea.invoiceline_id  in ("
                            +
                            getParams(invoiceLines.size()) + ") ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, invoiceLineID);
            stmt.setString(idx++, "Y");
            for (int i = 0; i < invoiceLines.size(); i++) {
                // Every element must be a Long; anything else throws ClassCastException before the
                // update runs.
                stmt.setLong(idx++, (Long) invoiceLines.get(i));
            }
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    @Override
    public ArrayList getCollectionInvoiceLineExcessAmount(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // The business unit is read before the try block, so a failure here is not passed to the
        // exception handler.
        long buID = getSession().getCurrentBusinessUnit().getID();
        try {
            String sqlStatement =
                    " select /*+index(i XIE1INVOICEEXCESSAMOUNT)*/ min(i.invoiceline_id), min(c.customer_id), c.customernumber, min(c.name), (-1) * sum(il.amount) ,count(distinct(ih.invoiceheader_id))  \n"
                            +
                            "                    from invoicelineexcessamount i, customer c, invoiceline il, invoiceheader ih\n"
                            +
                            "                    where c.customer_id = i.invoicecustomer_link_id\n" +
                            "                    and il.invoiceline_id = i.invoiceline_id\n" +
                            "                    and ih.invoiceheader_id = il.invoiceheader_id\n" +
                            "                    and i.customerinvoiceline_id is null\n" +
                            "                    and i.invoicedtocustomer_yn = ? \n" +
                            "                    and ih.invoicebusinessunit_id = ? \n" +
                            "                    and ih.status_id = ? \n" +
                            "                    group by c.customernumber \n" +
                            "                    order by c.customernumber\n" +
                            "                    ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, "N");
            stmt.setLong(index++, buID);
            stmt.setLong(index++, appServerCache.getStatusID("IN", "2", getSession().getLocale()));
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                InvoiceLineExcessAmount ilea = new InvoiceLineExcessAmount(rs.getLong(index++));
                Customer cust = new Customer(rs.getLong(index++));
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                // Column 5 is the negated sum of open excess amounts and column 6 is the number of
                // distinct invoice headers. They are stored as the minimum invoice amount and the
                // allocation method.
                cust.setMinimumInvoiceAmount(rs.getDouble(index++));
                cust.setAllocationMethod(rs.getInt(index++));
                ilea.setInvoiceCustomer(cust);
                al.add(ilea);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    public Customer getCustomerForInvoiceLineExcessAmount(long custID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        long buID = getSession().getCurrentBusinessUnit().getID();
        try {
            // Uses the same filters as the collection query, narrowed to one customer. With no
            // GROUP BY, this returns one row even when nothing matches. For an ID that has no
            // rows, the aggregate row is all NULL and the customer is built with ID 0.
            String sqlStatement = "select  min(c.customer_id), min(c.customernumber), min(c.name), (-1) * sum(il.amount) ,count(distinct(ih.invoiceheader_id)) \n"
                    +
                    "                    from invoicelineexcessamount i, customer c, invoiceline il, invoiceheader ih\n"
                    +
                    "                    where c.customer_id = i.invoicecustomer_link_id\n" +
                    "                    and il.invoiceline_id = i.invoiceline_id\n" +
                    "                    and ih.invoiceheader_id = il.invoiceheader_id\n" +
                    "                    and i.customerinvoiceline_id is null\n" +
                    "                    and i.invoicedtocustomer_yn = ?  \n" +
                    "                    and ih.invoicebusinessunit_id = ? \n" +
                    "                    and ih.status_id = ?\n" +
                    "                    and i.invoicecustomer_link_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, "N");
            stmt.setLong(index++, buID);
            stmt.setLong(index++, appServerCache.getStatusID("IN", "2", getSession().getLocale()));
            stmt.setLong(index++, custID);
            rs = stmt.executeQuery();
            // At most one row arrives, so the loop body runs at most once.
            while (rs.next()) {
                index = 1;
                cust = new Customer(rs.getLong(index++));
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                cust.setMinimumInvoiceAmount(rs.getDouble(index++));
                cust.setAllocationMethod(rs.getInt(index++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cust;
    }
    
    @Override
    public ArrayList getCostReportExtraInfoLines(long invoiceLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select INVOICELINE_ID, " +
                            "COSTCENTER_LINK_ID, " +
                            "WEEK, " +
                            "YEAR, " +
                            "STANDARDQUANTITY, " +
                            "SYSTEMUSER_ID, " +
                            "TIMESTAMP " +
                            "from COSTREPORTEXTRAINFO CREI " +
                            "where INVOICELINE_ID = ? order by YEAR, WEEK ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();
            while (rs.next()) {
                CostReportExtraInfo cri = new CostReportExtraInfo();
                // Column 1, the invoice line ID, is not copied; column 2, the cost center, becomes
                // the element ID, matching how createCostReportExtraInfo writes it.
                cri.setID(rs.getLong(2));
                cri.setWeek(rs.getInt(3));
                cri.setYear(rs.getInt(4));
                cri.setStandardQuantity(rs.getDouble(5));
                cri.setSystemUserID(rs.getLong(6));
                cri.setTimestamp(rs.getTimestamp(7));
                result.add(cri);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled exception. An invoice line with no rows returns an empty
        // list instead.
        return null;
    }
}
