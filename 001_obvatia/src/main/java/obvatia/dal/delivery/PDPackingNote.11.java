package obvatia.dal.delivery;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote{

    /**
     * Selects and locks not yet invoiced packing notes of a customer for one of several statuses,
     * delivered on or before date, sorted by delivery date and distribution point.
     */
    @Override
    public ArrayList getNotInvoicedNotes(long customerID, ArrayList statuses,
            long invoiceBU, long routeControlID, Date date,
            boolean checkStraightEvenReturn, boolean straightEvenReturn, boolean matchRouteControl,
            boolean onlyDelNotes) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String inClause = "";

            // Oneindige lengte van aantal statuses kunnen meegegeven worden
            Iterator it = statuses.iterator();
            StringBuilder resultInClause = new StringBuilder("");
            while (it.hasNext()) {
                Status status = (Status) it.next();
                // Builds a comma-separated list of status IDs for the IN clause, with no leading
                // comma. For example, IDs 2, 4 and 7 give "2,4,7". The IDs are written into the
                // SQL text rather than bound, so they take no bind positions.
                if ("".equals(resultInClause.toString())) {
                    ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{status.getID() + ""});
                } else {
                    ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{"," + status.getID()});
                }
            }
            inClause = resultInClause.toString();

            String sqlStatement = "select PN.PACKINGNOTE_ID, "
                    + "PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, "
                    + "PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, PN.FREEOFCHARGEREASON_ID, "
                    + "PN.ORIGIN, PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID   from PACKINGNOTE PN "
                    + "      , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? and "
                    // statuses toevoegen
                    + "PN.STATUS_ID in (" + inClause + ") and (PN.INVOICEBUSINESSUNIT_ID = ? or PN.PROCESSBUSINESSUNIT_ID = ? or PN.INTERNALPROCESSINGBU_ID = ?) "
                    + "and PN.DELIVERYDATE <= ? and "
                    + "  exists "
                    + "( SELECT 1 FROM  PACKINGNOTELINE PNL \n"
                    + "         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and nvl(PNL.INVOICEHEADER_ID, 0) <= 0 "
                    + "         UNION ALL "
                    + "         SELECT 1 FROM  PACKINGNOTECONTAINER PNC "
                    + "          WHERE PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and nvl(PNC.INVOICEHEADER_ID, 0) <= 0) "
                    + "and ";
            // Without matchRouteControl, notes with no route control (null or 0) are also accepted
            // alongside the given one.
            if (matchRouteControl) {
                sqlStatement = sqlStatement + "(PN.ROUTECONTROL_ID = ? )";
            } else {
                sqlStatement = sqlStatement + "((PN.ROUTECONTROL_ID = ?) or (nvl(PN.ROUTECONTROL_ID, 0) = 0))";
            }

            // Bepaalde origins uitsluiten
            sqlStatement = sqlStatement + " and PN.ORIGIN != 5 "
                    + " and PN.ORIGIN != 6 "
                    + " and PN.ORIGIN != 11 "
                    + " and PN.ORIGIN != 12 "
                    + " and PN.ORIGIN != 13 ";
            if (onlyDelNotes) {
                sqlStatement = sqlStatement + " and PN.ORIGIN != 3 ";
            }

            if (checkStraightEvenReturn) {
                sqlStatement = sqlStatement + " and PN.STRAIGHTEVENRETURN = ? ";
            }

            sqlStatement = sqlStatement + "order by PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID ";
            // FOR UPDATE locks every returned packing note row on the connection from Transaction,
            // so the caller's transaction holds the lock until it commits or rolls back. The lock
            // does not cover the joined rows.
            sqlStatement = sqlStatement + "for update of PN.PACKINGNOTE_ID";

            // Bind positions are fixed here. 1 is the customer, 2 to 4 all take invoiceBU, so a
            // note matches if it is the invoice, process or internal processing unit. 5 is the
            // date and 6 the route control. 7 exists only when checkStraightEvenReturn appended
            // that filter.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, invoiceBU);
            stmt.setLong(3, invoiceBU);
            stmt.setLong(4, invoiceBU);
            stmt.setDate(5, date);
            stmt.setLong(6, routeControlID);
            if (checkStraightEvenReturn) {
                stmt.setString(7, (straightEvenReturn ? "Y" : "N"));
            }
            rs = stmt.executeQuery();
            return getNotInvoicedNotesFromRS(rs);
        } catch (SQLException e) {
            // SQL errors are passed to the server handler and the method then yields null, so
            // callers must handle a null list as well as an empty one.
            ExceptionHandlerServer.handle(e);
            return (null);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBU, Date fromDate,
            Date toDate, boolean checkStraightEvenReturn, boolean straightEvenReturn, int invoiceType, boolean tgForecastGen) throws ServerArchipelException {
        // Delegates with a null activity list, meaning no activity filter is applied.
        return getNotInvoicedNotes(customerID, statusID, invoiceBU, fromDate, toDate,
                checkStraightEvenReturn, straightEvenReturn, invoiceType, tgForecastGen, null);
    }

    @Override
    public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBU, Date fromDate,
            Date toDate, boolean checkStraightEvenReturn, boolean straightEvenReturn, int invoiceType, boolean tgForecastGen, ArrayList customerActivities) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null or empty activity list means no activity filter is added and no extra parameters
        // are bound.
        boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();

        try {
            String sqlStatement = "select PN.PACKINGNOTE_ID, "
                    + "PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, "
                    + "PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, PN.FREEOFCHARGEREASON_ID, "
                    + "PN.ORIGIN, PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID from PACKINGNOTE PN ";
            // PNL is only joined when not generating a forecast. The activity filter below refers
            // to PNL, so it is added under the same condition.
            if (!tgForecastGen) {
                sqlStatement += " left outer join PACKINGNOTELINE PNL on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and nvl(PNL.INVOICEHEADER_ID, 0) = 0 ";
            }
            sqlStatement += ", DISTRIBUTIONPOINT DIP, DEPARTMENT DEP ";
            // The invoice unit placeholder exists only for invoiceBU > 0. The binding at the
            // invoiceBU check must use the same test, or every later position shifts by one.
            sqlStatement += "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? and PN.STATUS_ID = ? and "
                    + (invoiceBU > 0l ? "PN.INVOICEBUSINESSUNIT_ID = ? and " : " ")
                    + "PN.DELIVERYDATE >= ? and PN.DELIVERYDATE <= ? and ";
            // Bepaalde origins uitsluiten
            sqlStatement += "PN.ORIGIN != 5 "
                    + "and PN.ORIGIN != 6 "
                    + "and PN.ORIGIN != 11 "
                    + "and PN.ORIGIN != 12 "
                    + "and PN.ORIGIN != 13 ";
            if (checkStraightEvenReturn) {
                // Invoice type 1 demands an exact straight-even-return match. Other types also
                // accept notes without a route control, or whose route control has
                // INVOICESGENERATED = 3. All types still bind exactly one parameter for this
                // filter.
                if (invoiceType == 1) {
                    sqlStatement = sqlStatement + " and PN.STRAIGHTEVENRETURN = ? ";
                } else {
                    sqlStatement = sqlStatement + " and (PN.STRAIGHTEVENRETURN = ? "
                            + "or nvl(PN.ROUTECONTROL_ID, 0) = 0 "
                            + "or exists (select * from ROUTECONTROL RC where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID and RC.INVOICESGENERATED = 3)) ";
                }
            }
            if (!tgForecastGen) {
                sqlStatement += (isInvoicedPerActivity ? " and exists (" : " ")
                        + (isInvoicedPerActivity ? " select 1 \n" : "")
                        + (isInvoicedPerActivity ? " from PRODUCT P ,PRODUCTGROUP PG \n" : "")
                        + (isInvoicedPerActivity ? "   where PNL.PRODUCT  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and \n" : "")
                        + (isInvoicedPerActivity ? "         PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) + " ) " : "");
            }
            sqlStatement += " for update of PN.PACKINGNOTE_ID";

            stmt = con.prepareStatement(sqlStatement);
            // A running index is used because the number of placeholders depends on invoiceBU,
            // checkStraightEvenReturn and the activity list.
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, statusID);
            if (invoiceBU > 0l) {
                stmt.setLong(index++, invoiceBU);
            }
            stmt.setDate(index++, fromDate);
            stmt.setDate(index++, toDate);

            if (checkStraightEvenReturn) {
                stmt.setString(index++, (straightEvenReturn ? "Y" : "N"));
            }
            // One placeholder per activity, bound in list order. For example, 3 activities produce
            // 3 marks and take the next 3 positions after the fixed ones.
            if (!tgForecastGen && isInvoicedPerActivity) {
                Iterator<CustomerActivities> cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, cua.next().getActivity().getID());
                }
            }
            rs = stmt.executeQuery();
            return (getNotInvoicedNotesFromRS(rs));
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return (null);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // Nog niet gefactureerde nota's ophalen tot toDate (bij onlyOld strikt ervoor)
    @Override
    public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBU, Date toDate, int origin, boolean onlyOld) throws ServerArchipelException {
        // Delegates with a null activity list, meaning no activity filter is applied.
        return getNotInvoicedNotes(customerID, statusID, invoiceBU, toDate, origin, onlyOld, null);
    }

    @Override
    public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBU, Date toDate, int origin, boolean onlyOld, ArrayList customerActivities) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();
        try {
            // onlyOld excludes notes delivered on toDate itself. Otherwise toDate is included.
            String sign = onlyOld ? "<" : "<=";
            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, PN.FREEOFCHARGEREASON_ID, PN.ORIGIN, PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID  from PACKINGNOTE PN  "
                    + "    , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP ";
            // Unlike the overloads that also look at containers, this one requires an uninvoiced
            // packing note line.
            sqlStatement += "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? and PN.STATUS_ID = ? and "
                    + "  exists (select pnl.packingnoteline_id\n    from PACKINGNOTELINE PNL\n    where  PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n   and nvl(PNL.INVOICEHEADER_ID, 0) = 0 ) and "
                    + (invoiceBU > 0l ? "(PN.INVOICEBUSINESSUNIT_ID = ? or PN.PROCESSBUSINESSUNIT_ID = ?) and " : "")
                    + "PN.ORIGIN = ? and PN.DELIVERYDATE " + sign + " ? ";
            // Bepaalde origins uitsluiten
            sqlStatement += "and PN.ORIGIN != 5 "
                    + "and PN.ORIGIN != 6 "
                    + "and PN.ORIGIN != 11 "
                    + "and PN.ORIGIN != 12 "
                    + "and PN.ORIGIN != 13 ";
            sqlStatement += (isInvoicedPerActivity ? " and exists (" : " ")
                    + (isInvoicedPerActivity ? " select 1 \n" : "")
                    + (isInvoicedPerActivity ? " from PRODUCT P ,PRODUCTGROUP PG \n" : "")
                    + (isInvoicedPerActivity ? "   where PNL.PRODUCT  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID \n" : "")
                    + (isInvoicedPerActivity ? "         PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) + " ) " : "");
            sqlStatement += " for update of PN.PACKINGNOTE_ID";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, statusID);
            // Both bindings must stay together, mirroring the two placeholders added for invoiceBU
            // > 0.
            if (invoiceBU > 0l) {
                stmt.setLong(index++, invoiceBU);
                stmt.setLong(index++, invoiceBU);
            }
            // The requested origin is matched exactly. The exclusions below still apply on top of
            // it.
            stmt.setInt(index++, origin);
            stmt.setDate(index++, toDate);
            if (isInvoicedPerActivity) {
                Iterator<CustomerActivities> cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, cua.next().getActivity().getID());
                }
            }
            rs = stmt.executeQuery();
            return (getNotInvoicedNotesFromRS(rs));
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return (null);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getNotInvoicedNotes(ArrayList selectedDeliveryNotes) throws ServerArchipelException {
        // A null or empty selection returns null without touching the database.
        if (selectedDeliveryNotes != null && !selectedDeliveryNotes.isEmpty()) {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                String sqlStatement = "select PN.PACKINGNOTE_ID, "
                        + "PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, "
                        + "PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, PN.FREEOFCHARGEREASON_ID, "
                        + "PN.ORIGIN, PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID from PACKINGNOTE PN "
                        + "     , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and  "
                        + " ( exists ( SELECT 1 FROM  PACKINGNOTELINE PNL \n"
                        + "         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and nvl(PNL.INVOICEHEADER_ID, 0) = 0)"
                        + "  or exists (select 1 from packingnotecontainer pnc where pnc.packingnote_id = pn.packingnote_id and nvl(pnc.invoiceheader_id, 0) = 0) ) and "
                        + getEquivalentORStatement("PN.PACKINGNOTE_ID", selectedDeliveryNotes, true);

                sqlStatement += " for update of PN.PACKINGNOTE_ID ";

                stmt = con.prepareStatement(sqlStatement);
                int index = 1;
                if (!selectedDeliveryNotes.isEmpty()) {
                    Iterator<PackingNote> itSelectedDeliveryNotes = selectedDeliveryNotes.iterator();
                    PackingNote deliveryNote = null;
                    // Binds each selected note's ID in iteration order, starting at position 1. No
                    // other parameters precede them.
                    while (itSelectedDeliveryNotes.hasNext()) {
                        deliveryNote = itSelectedDeliveryNotes.next();
                        stmt.setLong(index++, deliveryNote.getID());
                    }
                }
                rs = stmt.executeQuery();
                return (getNotInvoicedNotesFromRS(rs));
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return (null);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
        return (null);
    }

    public ArrayList getAllPNContainers(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Containers without a weighing category are left out of the result.
            String sqlStatement = "select PNC.PACKINGNOTECONTAINER_ID, PNC.WEIGHINGCATEGORY_ID, "
                    + "PNC.GROSSWEIGHT, PNC.TAREWEIGHT from PACKINGNOTECONTAINER PNC where "
                    + "PNC.PACKINGNOTE_ID = ? and PNC.WEIGHINGCATEGORY_ID is not null ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            // The list is empty, not null, when the note has no weighed containers. Null is
            // returned only after an error.
            ArrayList al = new ArrayList();
            while (rs.next()) {
                PackingNoteContainer pnc = new PackingNoteContainer(rs.getLong(1));
                pnc.setWeighingCategory(new WeighingCategory(rs.getLong(2)));
                // getDouble reads SQL NULL as 0.0, so a missing gross or tare weight shows up as
                // zero.
                pnc.setGrossWeight(rs.getDouble(3));
                pnc.setTareWeight(rs.getDouble(4));

                al.add(pnc);
            }
            return (al);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return (null);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBU, Date fromDate,
            Date toDate, boolean checkStraightEvenReturn, boolean straightEvenReturn, int invoiceType, boolean tgForecastGen, boolean addCorrectionTickets) throws ServerArchipelException {
        // Forwards with a null activity list in the last position.
        return getNotInvoicedNotes(customerID, statusID, invoiceBU, fromDate,
                toDate, checkStraightEvenReturn, straightEvenReturn, invoiceType, tgForecastGen, addCorrectionTickets,null);
    }
}
