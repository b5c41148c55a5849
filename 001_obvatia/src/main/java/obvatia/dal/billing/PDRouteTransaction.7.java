package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/*
 * Data-access delegate for route transactions.
 */
@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {

    private IPDDeliveryScheme pdDeliveryScheme;

    @Override
    public int countRouteTransPerCategory(long routeControl_id, long routeTransCategory_id, boolean approveManually) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement =
                    "select count(distinct rt.routetransaction_id)\n" +
                            "  from routetransaction rt, routetransactiontype rtt\n" +
                            " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                            "   and rtt.routetransactioncategory_id = ? \n" +
                            "   and rt.routecontrol_id = ?  and rtt.approvemanually_yn = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeTransCategory_id);
            stmt.setLong(2, routeControl_id);
            // The approve-manually flag is stored as the text Y or N.
            stmt.setString(3, approveManually ? "Y" : "N");
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Also reached after a handled exception, so a failure reads as a count of 0.
        return 0;
    }

    @Override
    public void updateRouteTransaction(RouteTransaction rt) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null transaction is silently ignored and nothing is updated.
        if (rt != null) {
            // ID of the session's system user
            long sysUserID = getSession().getSysUserProfile().getID();
            // The same timestamp is used for the approval time and the row timestamp, so both
            // columns match exactly.
            final Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            try {
                final String sqlStatement =
                        "UPDATE routetransaction rt\n"
                                + "   SET rt.approvalstatus = ?,\n "
                                + "rt.approvedbysystemuser_id = ?,\n "
                                + "rt.approvaltimestamp = ?,\n "
                                + "rt.processedstatus = ?,\n"
                                + ((rt.getReasonCode() != null && rt.getReasonCode().getID() > 0) ? " rt.reasoncode_id  = ?,\n" : " ")
                                + " rt.numbervalue1   = ?,\n"
                                + " rt.numbervalue2   = ?,\n"
                                + " rt.systemuser_id = ?, \n"
                                + " rt.timestamp = ? "
                                + " where rt.routetransaction_id = ?\n";
                stmt = conn.prepareStatement(sqlStatement);
                int index = 1;
                stmt.setInt(index++, rt.getApprovalStatus());
                // The approver comes from getSysUserID(), while systemuser_id below uses the
                // session profile ID. The two sources can differ.
                stmt.setLong(index++, getSysUserID());
                stmt.setTimestamp(index++, timestamp);
                stmt.setInt(index++, rt.getProcessStatus());
                if (rt.getReasonCode() != null && rt.getReasonCode().getID() > 0)
                    stmt.setLong(index++, rt.getReasonCode().getID());
                stmt.setLong(index++, rt.getNumberValue1());
                stmt.setLong(index++, rt.getNumberValue2());
                stmt.setLong(index++, sysUserID);
                stmt.setTimestamp(index++, timestamp);
                stmt.setLong(index++, rt.getID());
                stmt.executeUpdate();
            } catch (final SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
    }

    /**
     * Frequency for the transaction's wearer item. Returns 1 when the PLPC, wearer inventory,
     * product or size definition is missing, and also when any exception is handled. Returns 0 for
     * transaction type 360 on type-1 merchandise. Any other merchandise type keeps the default of
     * 1.
     */
    private int determineFrequency(RouteTransaction rt) throws ServerArchipelException {
        int frequency = 1;
        try {
            final ProductListPerCustomer newPLPC = rt.getPlpc();
            if (newPLPC == null || rt.getWearerInventory() == null || rt.getWearerInventory().getProduct() == null || rt.getWearerInventory().getSizeDefinition() == null)
                return frequency;
            final Product prod = rt.getWearerInventory().getProduct();
            final SizeDefinition sizeDef = rt.getWearerInventory().getSizeDefinition();
            // The finishing method is not null-checked here. In case 0 a null finishing method
            // throws, and the catch below turns that into a return of 1.
            final FinishingMethod fm = rt.getWearerInventory().getFinishingMethod();
            // Only merchandise of type 1 gets a computed frequency
            if (prod.getTypeOfMerchandise() == 1) {
                if (rt.getRouteTransactionType().getID() == 360)
                    return 0;
                final int delayedEvenExchange = newPLPC.getDelayedEvenExchange();
                // Codes 5 and 6 map to fixed frequencies of 2 and 4. Code 0 uses the customer's
                // highest-frequency scheme for this product, size and finishing method. Code 7
                // uses the PLPC's own scheme. Every other code falls through to
                // getFrequencyForOtherDeliverySchemes.
                switch (delayedEvenExchange) {
                    case 0:
                        DeliveryScheme highestDS = pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(rt.getStop().getCustomer().getID(), prod.getID(), sizeDef.getID(), fm.getID());
                        frequency = highestDS != null ? highestDS.getFrequency() : 1;
                        break;
                    case 5:
                        frequency = 2;
                        break;
                    case 6:
                        frequency = 4;
                        break;
                    case 7:
                        final DeliveryScheme ds = newPLPC.getDeeDeliveryScheme();
                        // The scheme from the PLPC is loaded before it is read, so its frequency
                        // is filled in. A null scheme throws here and ends up as 1 through the
                        // catch.
                        genericLoadInfo(ds);
                        frequency = ds.getFrequency();
                        break;
                    default:
                        frequency = getFrequencyForOtherDeliverySchemes(rt.getStop().getCustomer().getID());
                        break;
                }
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
            return 1;
        }
        return frequency;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("ROUTECONTROL_ID"))
            return "RT.ROUTECONTROL_ID";
        else if (property.equals("stop"))
            return "RT.STOP_ID";
        else if (property.equals("approvalStatus"))
            return "RT.APPROVALSTATUS";
        else if (property.equals("processedStatus"))
            return "RT.PROCESSEDSTATUS";
        else if (property.equals("routeTransactionType"))
            return "RT.ROUTETRANSACTIONTYPE_ID";
        else if (property.equals("customer_link_id"))
            return "RT.CUSTOMER_LINK_ID";
        else if (property.equals("route_transaction_ID"))
            return "RT.ROUTETRANSACTION_ID";
        else if (property.equals("numberValue1"))
            return "RT.NUMBERVALUE1";
        // Only the listed property names are mapped. The match is case-sensitive, and
        // ROUTECONTROL_ID is expected in upper case. A null property throws NullPointerException.
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Returns max minus min frequency over the customer's delivery schemes. For schemes with
     * frequencies 1, 2 and 4 this gives 4 - 1 = 3. With a single scheme the result is 0, not 1.
     */
    private int getFrequencyForOtherDeliverySchemes(long customerID) throws ServerArchipelException {
        int frequency = 1; // Default
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // Difference between the highest and lowest frequency of the customer's delivery schemes
            sqlStatement =
                    "select max(d.frequency) - min(d.frequency)\n" +
                            "      from customerdeliveryscheme cd, deliveryscheme d    \n" +
                            "      where cd.customer_id = ?\n" +
                            "            and cd.deliveryscheme_id = d.deliveryscheme_id    \n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // With no matching rows the aggregate still gives one row holding NULL. getInt
                // reads that NULL as 0, so the default of 1 is kept only if the query returns no
                // row at all.
                frequency = rs.getInt(1);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
            return 1;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return frequency;
    }

    @Override
    public void processRejectedTransForRouteControl(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            final String sqlStatement =
                    "update routetransaction rt\n" +
                            "   set rt.processedstatus    = ?,\n" +
                            "       rt.systemuser_id      = ?,\n" +
                            "       rt.processedbyuser_id = ?,\n" +
                            "       rt.processedtimestamp = ?,\n" +
                            "       rt.timestamp          = ?\n" +
                            " where rt.approvalstatus = ?\n" +
                            "   and rt.routecontrol_id = ?\n ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Processed status 2 is applied only to rows whose approval status is also 2. Both
            // bound values are 2.
            stmt.setInt(idx++, 2);
            // The session user is written both as the last modifier and as the processor.
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, routeControlID);
            stmt.executeUpdate();

        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public void UpdateTransactionsForNewlyAddedPerson(long routeControlID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            // First pass: type 216 rows in this route control get numbervalue3 from numbervalue1
            // of the type 214 row with the same numbervalue2. Only rows where numbervalue3 is null
            // or not positive are touched. If no 214 row matches, numbervalue3 is set to NULL. If
            // more than one matches, the subquery fails.
            String sqlStatement =
                    "update Routetransaction RTa\n" +
                            "   set RTa.Numbervalue3 = (select Rtb.Numbervalue1\n" +
                            "                             from RouteTransaction RTb\n" +
                            "                            where RTb.Routetransactiontype_Id = ?\n" +
                            "                              and RTa.NumberValue2 = RTb.Numbervalue2)\n" +
                            " where RTa.Routetransactiontype_Id = ?\n" +
                            "   and ((RTa.Numbervalue3 is null) or (RTa.Numbervalue3 <= 0))\n" +
                            "   and RTa.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, 214);
            stmt.setInt(idx++, 216);
            stmt.setLong(idx++, routeControlID);
            stmt.executeUpdate();

            // Second pass: type 204 rows get numbervalue8 from the type 214 row whose numbervalue2
            // equals their own numbervalue1. The same no-match and multi-match rules apply as in
            // the first pass. The second statement is prepared separately so that both can be
            // closed in finally.
            sqlStatement =
                    "update Routetransaction RTa   set RTa.NumberValue8 = (select Rtb.Numbervalue1                        from RouteTransaction RTb                       where RTb.Routetransactiontype_Id = ?                           and RTa.NumberValue1 = RTb. NumberValue2)  where RTa.Routetransactiontype_Id = ?     and ((RTa.NumberValue8 is null) or (RTa.NumberValue8 <= 0))      and RTa.NumberValue1 is not null    and RTa.routecontrol_id = ?";
            stmt1 = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt1.setInt(idx++, 214);
            stmt1.setInt(idx++, 204);
            stmt1.setLong(idx++, routeControlID);
            stmt1.executeUpdate();
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(stmt1);
        }
    }

    @Override
    public int hasRouteTransactionInPending(long routeControl_id, long routeTransCategory_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement =
                    "select count(distinct rt.routetransaction_id)\n"
                            + "  from routetransaction rt, routetransactiontype rtt\n"
                            + " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
                            + "   and rtt.routetransactioncategory_id = ?\n"
                            + "   and rt.routecontrol_id = ?\n"
                            + "   and rt.approvalstatus = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeTransCategory_id);
            stmt.setLong(2, routeControl_id);
            // Approval status 0 counts as pending.
            stmt.setInt(3, 0);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    public List<Long> getRouteTransactionIdsWithSameMaster(RouteTransaction routeTransaction) throws
            ServerArchipelException {
        List<Long> transactionIdList = new ArrayList<Long>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement =
                    "select rt.routetransaction_id\n" +
                            "  from routetransaction rt\n" +
                            " where rt.routetransaction_id != ?\n" +
                            " and rt.masterroutetransaction_id = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeTransaction.getID());
            // A transaction without a master throws here. The exception is handled and an empty
            // list is returned.
            stmt.setLong(2, routeTransaction.getMasterRouteTransaction().getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                transactionIdList.add(rs.getLong(1));
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return transactionIdList;
    }

    @Override
    public RouteTransaction getRouteTransactionForInvoiceLineAndTransType(InvoiceHeader invoice, InvoiceLine invoiceLine, int transactionType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteTransaction routetransaction = null;
        try {
            final String sqlStatement =
                    "select rt.routetransaction_id\n" +
                            "  from routetransaction rt\n" +
                            " where rt.invoiceheader_id = ?\n" +
                            "   and rt.invoiceline_id = ?\n" +
                            "   and rt.routetransactiontype_id = ?\n" +
                            "   and rt.processedstatus = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoice.getID());
            stmt.setLong(2, invoiceLine.getID());
            stmt.setInt(3, transactionType);
            stmt.setInt(4, 0);
            rs = stmt.executeQuery();
            if (rs.next()) {
                routetransaction = new RouteTransaction(rs.getLong(1));
                load(routetransaction);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routetransaction;
    }

    @Override
    public RouteTransaction getRouteTansactionForRouteControl(int transactionType, long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteTransaction routetransaction = null;
        try {
            final String sqlStatement =
                    "select rt.routetransaction_id\n"
                            + "  from routetransaction rt\n"
                            + " where rt.routetransactiontype_id = ?\n"
                            + "   and rt.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, transactionType);
            stmt.setLong(2, routeControlID);
            rs = stmt.executeQuery();
            // The first row is used without ordering when a route control has several transactions
            // of this type.
            if (rs.next()) {
                routetransaction = new RouteTransaction(rs.getLong(1));
                load(routetransaction);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routetransaction;
    }

    @Override
    public void approveAllTransForRouteControl(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            final String sqlStatement =
                    "update routetransaction rt\n"
                            + "   set rt.approvalstatus    = ?,\n"
                            + "       rt.systemuser_id      = ?,\n"
                            + "       rt.timestamp          = ?\n"
                            + " where rt.routecontrol_id = ?\n ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Sets approval status 1 on every transaction of the route control, whatever its
            // current status.
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, routeControlID);
            stmt.executeUpdate();

        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public List<RouteTransaction> getApplyPaymentTransactionsForRoute(InvoiceHeader invoice) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RouteTransaction> routeTransactionList = new ArrayList<RouteTransaction>();
        try {
            // Loads only the id, numbervalue1, doublevalue1 and error message. The returned
            // objects are partial and are not loaded further.
            final String sqlStatement1 =
                    "select RT.ROUTETRANSACTION_ID,\n" +
                            "       RT.NUMBERVALUE1,\n" +
                            "       RT.DOUBLEVALUE1,\n" +
                            "       RT.PROCESSERRORMESSAGE\n" +
                            "  from ROUTETRANSACTION RT\n" +
                            " where RT.ROUTECONTROL_ID = ?\n" +
                            "   and RT.STOP_ID = ?\n" +
                            "   and RT.ROUTETRANSACTIONTYPE_ID = ?\n" +
                            "   and RT.APPROVALSTATUS = ?\n" +
                            "   and RT.PROCESSEDSTATUS = ?";
            stmt = con.prepareStatement(sqlStatement1);
            stmt.setLong(1, invoice.getRouteControl().getID());
            stmt.setLong(2, invoice.getStop().getID());
            // Type 752 rows that are approved (1) and not yet processed (0) for this invoice's
            // route control and stop.
            stmt.setInt(3, 752);
            stmt.setInt(4, 1);
            stmt.setInt(5, 0);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                RouteTransaction routeTransaction = new RouteTransaction();
                routeTransaction.setID(rs.getLong(index++));
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setDoubleValue1(rs.getDouble(index++));
                routeTransaction.setProcessErrorMessage(rs.getString(index++));
                routeTransactionList.add(routeTransaction);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeTransactionList;
    }

    @Override
    public void updateTransWithIHToProcessed(long invoiceHeaderID, int status, String errorMessage) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The first branch of the union finds type 751 transactions through the AR transaction
            // id held in numbervalue1. The second branch finds type 750 transactions directly by
            // invoice header. The processor is copied from each row's own systemuser_id, not from
            // the session.
            final String updateStatement =
                    "update ROUTETRANSACTION RT\n" +
                            "   set RT.PROCESSEDSTATUS     = ?,\n" +
                            "       RT.PROCESSEDBYUSER_ID  = RT.SYSTEMUSER_ID,\n" +
                            "       RT.PROCESSERRORMESSAGE = ?\n" +
                            " where RT.ROUTETRANSACTION_ID in\n" +
                            "       (select R.ROUTETRANSACTION_ID\n" +
                            "          from ROUTETRANSACTION R, ARTRANSACTION ART, INVOICEHEADER IH\n" +
                            "         where ART.ARTRANSACTION_ID = R.NUMBERVALUE1\n" +
                            "           and ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
                            "           and IH.INVOICEHEADER_ID = ?\n" +
                            "           and R.ROUTETRANSACTIONTYPE_ID = ?\n" +
                            "        union\n" +
                            "        select R.ROUTETRANSACTION_ID\n" +
                            "          from ROUTETRANSACTION R\n" +
                            "         where R.INVOICEHEADER_ID = ?\n" +
                            "           and R.ROUTETRANSACTIONTYPE_ID = ?)";
            stmt = con.prepareStatement(updateStatement);
            stmt.setInt(1, status);
            stmt.setString(2, errorMessage);
            stmt.setLong(3, invoiceHeaderID);
            stmt.setLong(4, 751L);
            stmt.setLong(5, invoiceHeaderID);
            stmt.setLong(6, 750L);
            stmt.executeUpdate();
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long getOldMasterRouteTransactionID(TransactionDTO garmentTrans, long masterRouteTransactionID) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Filters by stop when the DTO has a stop ID, otherwise by customer link. The bind at
            // index 2 makes the same choice, so that both stay in step.
            final String sqlStatement =
                    "select RT.MASTERROUTETRANSACTION_ID from ROUTETRANSACTION RT \n" +
                            "where RT.ROUTECONTROL_ID = ? \n" +
                            (garmentTrans.getStopID() != null ? "and RT.STOP_ID = ? \n" : "and RT.CUSTOMER_LINK_ID = ? ") +
                            "and RT.NUMBERVALUE7 = ? \n" +
                            "and RT.ROUTETRANSACTIONTYPE_ID = ? \n" +
                            "and RT.PROCESSEDSTATUS = ? \n" +
                            "and RT.ROUTETRANSACTION_ID != ? \n" +
                            "order by RT.ROUTETRANSACTION_ID asc \n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, garmentTrans.getRouteID());
            stmt.setLong(idx++, garmentTrans.getStopID() != null ? garmentTrans.getStopID() : garmentTrans.getCustomerID());
            stmt.setLong(idx++, garmentTrans.getLong7());
            stmt.setLong(idx++, 300L);
            stmt.setInt(idx++, 0);
            // The lowest-id unprocessed type 300 row with the same numbervalue7 supplies the
            // master id. If nothing matches, the passed-in ID is returned unchanged. idx is not
            // incremented here because this is the last parameter.
            stmt.setLong(idx, masterRouteTransactionID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                masterRouteTransactionID = rs.getLong(1);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return masterRouteTransactionID;
    }
}
