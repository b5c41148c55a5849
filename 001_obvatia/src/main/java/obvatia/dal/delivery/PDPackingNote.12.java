package obvatia.dal.delivery;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

    private IPDSizeDefinition pdSizeDefinition;
    private DatabaseSettingsCache databaseSettingsCache;


    @Override
    public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBU, Date fromDate, Date toDate, boolean checkStraightEvenReturn, boolean straightEvenReturn, int invoiceType, boolean tgForecastGen, boolean addCorrectionTickets, ArrayList customerActivities) throws ServerArchipelException {
        // The connection belongs to the current Transaction; only statements and result sets are
        // closed here, never the connection.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null, stmtc = null;
        ResultSet rs = null, rsc = null;
        boolean isInvoicedPerActivity = false;
        // A null or empty activity list turns off all activity filtering, and every
        // activity-related placeholder is left out of the SQL.
        if (customerActivities != null && !customerActivities.isEmpty()) {
            isInvoicedPerActivity = true;
        }

        final String companyName = databaseSettingsCache.getCompanyShortName();
        // LTS skips the substitute-item join; columns 42 and 43 are then selected as null, so the
        // column count stays the same.
        final boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(companyName);
        final Date currentDate = Date.valueOf(LocalDate.now());

        try {
            String sqlStatement = "select PN.PACKINGNOTE_ID, " + // 1
                "PN.DELIVERYDATE, " + // 2
                "PN.DISTRIBUTIONPOINT_ID, " + // 3
                "DIP.COSTCENTER_ID, " + // 4
                "PN.NOTENUMBER, " + // 5
                "PN.NUMBEROFGARMENTSINLOCKER, " + // 6
                "PN.NUMBEROFLOCKERS, " + // 7
                "PN.FREEOFCHARGEREASON_ID, " + // 8
                "PN.ORIGIN, " + // 9
                "PACKINGNOTELINE.PACKINGNOTELINE_ID, " + // 10
                "PACKINGNOTELINE.PRODUCT_ID, " + // 11
                "PACKINGNOTELINE.SIZEDEFINITION_ID, " + // 12
                "PACKINGNOTELINE.FINISHINGMETHOD_ID, " + // 13
                " PACKINGNOTELINE.DELIVEREDAMOUNT, " + // 14
                "PACKINGNOTELINE.REPLACEMENTQTY, " + // 15
                "PACKINGNOTELINE.AUTOREPLACEMENTQTY, " + // 16
                "PACKINGNOTELINE.NOCHARGEFIRSTISSUE, " + // 17
                "PACKINGNOTELINE.NOCHARGEACTIVESEASON, " + // 18
                "PACKINGNOTELINE.DELIVEREDCOGQTY, " + // 19
                "PACKINGNOTELINE.NOCHARGEFIRSTISSUECOG , " + // 20
                "PNLC.PRODUCT_ID, " + // 21
                "PNLC.SIZEDEFINITION_ID, " + // 22
                "PNLC.FINISHINGMETHOD_ID, " + // 23
                "PNLC.QUANTITY, " + // 24
                "PNC.PACKINGNOTECONTAINER_ID, " + // 25
                "PNC.SEQUENCENUMBER, " + // 26
                "PNC.CONTAINERTYPE_ID, " + // 27
                "PNC.CONTAINER_ID, " + // 28
                "PNC.WEIGHINGCATEGORY_ID, " + // 29
                "PNC.TAREWEIGHT, " + // 30
                "PNC.GROSSWEIGHT, " + // 31
                "PNC.SOILPORTION, " + // 32
                "PNC.WEIGHTDECIMALS, " + // 33
                "PNC.WEIGHINGSEQUENCENR, " + // 34
                "PNC.WEIGHINGTIMESTAMP, " + // 35
                "PNC.AMOUNT, " + // 36
                "PNC.PRICE, " + // 37
                "PNC.TAXGROUPCODE, " + // 38
                "PACKINGNOTELINE.NODELIVERYAMOUNT," + // 39
                "PACKINGNOTELINE.NOCHARGEPREVREJECTED, " + // 40
                "PACKINGNOTELINE.NOCHARGEPREVSHORTAGE,  " + // 41
                (!isLTS ? "       first_value(SUBST.SUBSTITUTEFORPRODUCT_ID) over(partition by SUBST.SUBSTITUTEFORPRODUCT_ID order by SUBST.ASSIGNDATE desc) SUBSTITUTEFORPRODUCT_ID,\r\n" + // SUBSTITUTEFORPRODUCT_ID
                        "       first_value(SUBST.SUBSTITUTEFORSIZEDEFINITION_ID) over(partition by SUBST.SUBSTITUTEFORSIZEDEFINITION_ID order by SUBST.ASSIGNDATE desc) SUBSTITUTEFORSIZEDEFINITION_ID,\r\n" + // SUBSTITUTEFORSIZEDEFINITION_ID
                        "     PN.PROCESSBUSINESSUNIT_ID "
                        : "  null, null, PN.PROCESSBUSINESSUNIT_ID ") + // 42, 43, 44
                ", PACKINGNOTELINE.DELIVEREDEXCLEXCESSQTY, PACKINGNOTELINE.HEAVYSOILQTY " + // 45, 46 - deliveredExclExcessQty
                (hasTextileControlling() ? ",( select 1\n" + // 47
                        "from  NOBUDGETDEPARTMENT NB, PRODUCTLISTPERCUSTOMER PLPC\n" +
                        "where DIP.DEPARTMENT_ID = NB.DEPARTMENT_ID \n" +
                        "and NB.CUSTOMERBUDGETDEFINITION_ID = PLPC.CUSTOMERBUDGETDEFINITION_ID\n" +
                        "and PLPC.PRODUCT_ID = PACKINGNOTELINE.PRODUCT_ID\n" +
                        "and PLPC.FINISHINGMETHOD_ID = PACKINGNOTELINE.FINISHINGMETHOD_ID\n" +
                        "and PLPC.CUSTOMER_ID = ?\n" +
                        "and (PLPC.SIZEDEFINITION_ID = PACKINGNOTELINE.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?)" +
                        "and PLPC.DATEACTIVE <= ?\n" +
                        "and PLPC.DATEINACTIVE > ?\n" +
                        " )" : ",0 ") +// eigenrisoBudget
                ", PACKINGNOTELINE.QTYSOLD, " + // 48
                "PACKINGNOTELINE.QTYFREECLEANCHANGE, " + // 49
                "PACKINGNOTELINE.NODELIVERYAMOUNTCOG, " + // 50
                "PACKINGNOTELINE.NOCHARGEGDDELIVERYFORPOOL, " + // 51
                "PACKINGNOTELINE.NOCHARGEGDDELIVERYFORPOOLCOG , " + // 52
                "PACKINGNOTELINE.CLEANLOADQTY, " + // 53
                "PN.REFERENCENUMBER from PACKINGNOTE PN left outer join PACKINGNOTECONTAINER PNC on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID and " +
                "nvl(PNC.INVOICEHEADER_ID, 0) = 0 ";
            // The activity filter is part of the container join condition. Non-matching containers
            // come back as null container columns and do not remove the note row.
            if (isInvoicedPerActivity) {
                sqlStatement += "and exists (select 1 from WEIGHINGCATEGORY WC where PNC.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID and WC.ACTIVITY_ID in " +
                    addMarksInSQLStatement(customerActivities.size()) + " )";
            } else {
                sqlStatement += " ";
            }

            sqlStatement += " left outer join PACKINGNOTELINE on PACKINGNOTELINE.PACKINGNOTE_ID = PN.PACKINGNOTE_ID   ";
            // Without tgForecastGen, invoiced lines are excluded in the join condition. With it,
            // already invoiced lines are also returned, and no row lock is taken.
            if (!tgForecastGen) {
                sqlStatement = sqlStatement + " and nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0  ";
            }
            sqlStatement += " left outer join PACKINGNOTELINECONTENT PNLC on " +
                "PACKINGNOTELINE.PACKINGNOTELINE_ID = PNLC.PACKINGNOTELINE_ID \n ";
            sqlStatement += (!isLTS ? " left outer join (select decode(I.SUBSTITUTEFORPRODUCT_ID, DS.PRODUCT_LINK_ID, null, I.SUBSTITUTEFORPRODUCT_ID) SUBSTITUTEFORPRODUCT_ID,\r\n" +
                "          decode(I.SUBSTITUTEFORSIZEDEFINITION_ID, DS.SIZEDEFINITION_LINK_ID, null, I.SUBSTITUTEFORSIZEDEFINITION_ID) SUBSTITUTEFORSIZEDEFINITION_ID,\r\n" +
                "          I.ASSIGNDATE, DS.PACKINGNOTE_ID, DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID\r\n" +
                "     from DELIVERYSCAN DS, ISSUEHISTORY I\r\n" +
                "    where I.UNIQUEITEM_LINK_ID = DS.UNIQUEITEM_LINK_ID\r\n" +
                "      and I.CUSTOMER_LINK_ID = DS.CUSTOMER_LINK_ID\r\n" +
                "      and (I.SUBSTITUTEFORPRODUCT_ID != DS.PRODUCT_LINK_ID or I.SUBSTITUTEFORSIZEDEFINITION_ID != DS.SIZEDEFINITION_LINK_ID)\r\n" +
                "      and exists (select 1 from UNIQUEITEM UI where DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID)) SUBST\r\n" +
                "    \t on (PACKINGNOTELINE.PACKINGNOTE_ID = SUBST.PACKINGNOTE_ID and\r\n" +
                "      PACKINGNOTELINE.PRODUCT_ID = SUBST.PRODUCT_LINK_ID and\r\n" +
                "      PACKINGNOTELINE.SIZEDEFINITION_ID = SUBST.SIZEDEFINITION_LINK_ID and\r\n" +
                "      PACKINGNOTELINE.FINISHINGMETHOD_ID = SUBST.FINISHINGMETHOD_ID and\r\n" +
                "      SUBST.ASSIGNDATE <= PACKINGNOTELINE.CREATIONTIMESTAMP) " : "");
            // PRODUCT and PRODUCTGROUP are joined only when filtering by activity; their join
            // conditions are added in the where clause further down.
            sqlStatement += (isInvoicedPerActivity ? " ,PRODUCT P ,PRODUCTGROUP PG " : " ");
            sqlStatement += ", DISTRIBUTIONPOINT DIP where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and exists (select 1 from DEPARTMENT D where D.DEPARTMENT_ID = DIP.DEPARTMENT_ID and D.CUSTOMER_ID = ?) and " +
                "PN.STATUS_ID = ? and " + (invoiceBU > 0 ? "PN.INVOICEBUSINESSUNIT_ID = ? and " : "") +
                "PN.DELIVERYDATE >= ? and PN.DELIVERYDATE <= ? and ";

            // exclude notes of these origins
            sqlStatement += "PN.ORIGIN not in (?, ?, ?, ?, ?) ";

            // filter straight even/return
            if (checkStraightEvenReturn) {
                // Invoice type 1 requires an exact match on the flag. Other types also accept
                // notes with no route control, or whose route control has INVOICESGENERATED = 3.
                if (invoiceType == 1) {
                    sqlStatement = sqlStatement + " and PN.STRAIGHTEVENRETURN = ? ";
                } else {
                    sqlStatement = sqlStatement + " and (PN.STRAIGHTEVENRETURN = ? or nvl(PN.ROUTECONTROL_ID, 0) = 0 or exists " +
                        "(select * from ROUTECONTROL RC where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID and " +
                        "RC.INVOICESGENERATED = 3)) ";
                }
            }
            if (isInvoicedPerActivity) {
                sqlStatement += " and PACKINGNOTELINE.PRODUCT_ID  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and \n"
                    + "PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size());
            }
            sqlStatement = sqlStatement + " order by PN.PACKINGNOTE_ID, PACKINGNOTELINE.PACKINGNOTELINE_ID ";
            // Locks the selected notes until the transaction ends, so they cannot change while
            // being invoiced.
            if (!tgForecastGen) {
                sqlStatement = sqlStatement + " for update of PN.PACKINGNOTE_ID";
            }
            stmt = con.prepareStatement(sqlStatement);

            // Bind order must follow placeholder order in the SQL text: the textile-controlling
            // subquery in the select list comes first, then the activity list in the container
            // join, then the where clause, then the activity list for product groups last.
            int index = 1;
            // Four values for the subquery in column 47: customer, the size-star id that matches
            // any size, and today's date twice for the active/inactive window. If
            // hasTextileControlling() answered differently here than when the SQL was built, every
            // later bind would shift by four.
            if (hasTextileControlling()) {
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
                stmt.setDate(index++, currentDate);
                stmt.setDate(index++, currentDate);
            }
            // First activity list, for the WEIGHINGCATEGORY filter inside the container join; it
            // comes before the where clause because the join text is emitted earlier.
            if (isInvoicedPerActivity) {
                Iterator cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
            }
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, statusID);
            if (invoiceBU > 0) {
                stmt.setLong(index++, invoiceBU);
            }
            stmt.setDate(index++, fromDate);
            stmt.setDate(index++, toDate);
            // Origins 5, 6, 11, 12 and 13 fill the five placeholders of the "not in" list; adding
            // an origin means adding a "?" there as well.
            stmt.setInt(index++, 5);
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 11);
            stmt.setInt(index++, 12);
            stmt.setInt(index++, 13);
            if (checkStraightEvenReturn) {
                stmt.setString(index++, straightEvenReturn ? "Y" : "N");
            }
            // Second activity list, matching the PG.ACTIVITY_ID filter appended after the straight
            // even/return clause.
            if (isInvoicedPerActivity) {
                Iterator cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
            }

            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            // create a list with all the delivered products, for the not invoiced notes
            al = getNotInvoicedNotesAllFromRS(rs);
            rs.close();
            stmt.close();

            // Second query covers container rows without line data. It keeps the same 54-column
            // layout as the first, filling line columns with null or 0, so that the same reader
            // can parse both result sets.
            sqlStatement = "select PN.PACKINGNOTE_ID, " + // 1
                "PN.DELIVERYDATE, " + // 2
                "PN.DISTRIBUTIONPOINT_ID, " + // 3
                "DIP.COSTCENTER_ID, " + // 4
                "PN.NOTENUMBER, " + // 5
                "PN.NUMBEROFGARMENTSINLOCKER, " + // 6
                "PN.NUMBEROFLOCKERS, " + // 7
                "PN.FREEOFCHARGEREASON_ID, " + // 8
                "PN.ORIGIN, " + // 9
                "null, " + // 10
                "null, " + // 11
                "null, " + // 12
                "null, " + // 13
                " 0, " + // 14
                "0, " + // 15
                "0, " + // 16
                "0, " + // 17
                "0, " + // 18
                "0, " + // 19
                "0 " + // 20
                ", null, " + // 21
                "null, " + // 22
                "null, " + // 23
                "0, " + // 24
                "PNC.PACKINGNOTECONTAINER_ID, " + // 25
                "PNC.SEQUENCENUMBER, " + // 26
                "PNC.CONTAINERTYPE_ID, " + // 27
                "PNC.CONTAINER_ID, " + // 28
                "PNC.WEIGHINGCATEGORY_ID, " + // 29
                "PNC.TAREWEIGHT, " + // 30
                "PNC.GROSSWEIGHT, " + // 31
                "PNC.SOILPORTION, " + // 32
                "PNC.WEIGHTDECIMALS, " + // 33
                "PNC.WEIGHINGSEQUENCENR, " + // 34
                "PNC.WEIGHINGTIMESTAMP, " + // 35
                "PNC.AMOUNT, " + // 36
                "PNC.PRICE, " + // 37
                "PNC.TAXGROUPCODE, 0,0, " + "0, " + "null, null, PN.PROCESSBUSINESSUNIT_ID, " + // 38 - 44
                "0, 0 ,0, 0, 0, 0, " + // 45 - 50
                "0, " + "0, " + "0, " + // 51 - 53
                "0, " + // 54
                "null from PACKINGNOTE PN left outer join PACKINGNOTECONTAINER PNC on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID";
            sqlStatement = sqlStatement +
                ", DISTRIBUTIONPOINT DIP where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and exists (select 1 from DEPARTMENT D where D.DEPARTMENT_ID = DIP.DEPARTMENT_ID " +
                "and D.CUSTOMER_ID = ?) and PN.STATUS_ID = ? and " +
                (invoiceBU > 0 ? " PN.INVOICEBUSINESSUNIT_ID = ? and " : "") +
                "PN.DELIVERYDATE >= ? and PN.DELIVERYDATE <= ? and ";
            // The container invoice filter sits in the where clause here, not in the join.
            // Containers already invoiced therefore drop the whole row, unless tgForecastGen is
            // set.
            if (!tgForecastGen) {
                sqlStatement = sqlStatement + " nvl(PNC.INVOICEHEADER_ID, 0) = 0 and ";
            }
            // Only origins 5, 6 and 13 are excluded here, against five in the first query, so
            // notes of origins 11 and 12 can contribute container rows through this query.
            sqlStatement = sqlStatement + "PN.ORIGIN != 5 and " +
                "PN.ORIGIN != 6 and " +
                "PN.ORIGIN != 13 ";
            // filter straight even/return
            if (checkStraightEvenReturn) {
                if (invoiceType == 1) {
                    sqlStatement = sqlStatement + " and PN.STRAIGHTEVENRETURN = ? ";
                } else {
                    sqlStatement = sqlStatement + " and (PN.STRAIGHTEVENRETURN = ? or nvl(PN.ROUTECONTROL_ID, 0) = 0 or exists " +
                        "(select * from ROUTECONTROL RC where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID and " +
                        "RC.INVOICESGENERATED = 3)) ";
                }
            }
            // The activity filter here is an exists on the weighing category. It is applied after
            // the straight even/return clause, so its binds come last.
            sqlStatement += isInvoicedPerActivity ? " and exists ( select 1 \n" +
                " from WEIGHINGCATEGORY WC \n" +
                "   where PNC.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID and  \n" +
                "         WC.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) + " )" : " ";
            sqlStatement = sqlStatement + " order by PN.PACKINGNOTE_ID ";
            if (!tgForecastGen) {
                sqlStatement = sqlStatement + "for update of PN.PACKINGNOTE_ID";
            }
            stmt = con.prepareStatement(sqlStatement);
            // This statement has no textile-controlling subquery, so binding starts with the
            // customer id.
            index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, statusID);
            if (invoiceBU > 0) {
                stmt.setLong(index++, invoiceBU);
            }
            stmt.setDate(index++, fromDate);
            stmt.setDate(index++, toDate);
            if (checkStraightEvenReturn) {
                stmt.setString(index++, straightEvenReturn ? "Y" : "N");
            }
            if (isInvoicedPerActivity) {
                Iterator cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
            }
            // container rows of the notes, without line data
            rs = stmt.executeQuery();
            al.addAll(getNotInvoicedNotesAllFromRS(rs));
            // A failure while closing is only logged, so notes already read are still returned.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception exc) {
                ExceptionHandlerServer.handleWithLogOnly(exc, exc.getMessage());
            }

            // correction tickets delivered before the start of the period
            if (addCorrectionTickets) {
                // Here the budget subquery takes the customer from the joined DEPARTMENT row
                // instead of a parameter, so it binds only three values, against four in the first
                // query.
                sqlStatement = "select /*+index(PN XSPEEDPACKINGNOTE)*/ PN.PACKINGNOTE_ID, " + // 1
                    "PN.DELIVERYDATE, " + // 2
                    "PN.DISTRIBUTIONPOINT_ID, " + // 3
                    "DIP.COSTCENTER_ID, " + // 4
                    "PN.NOTENUMBER, " + // 5
                    "PN.NUMBEROFGARMENTSINLOCKER, " + // 6
                    "PN.NUMBEROFLOCKERS, " + // 7
                    "PN.FREEOFCHARGEREASON_ID, " + // 8
                    "PN.ORIGIN, " + // 9
                    "PACKINGNOTELINE.PACKINGNOTELINE_ID, " + // 10
                    "PACKINGNOTELINE.PRODUCT_ID, " + // 11
                    "PACKINGNOTELINE.SIZEDEFINITION_ID, " + // 12
                    "PACKINGNOTELINE.FINISHINGMETHOD_ID, " + // 13
                    " PACKINGNOTELINE.DELIVEREDAMOUNT, " + // 14
                    "PACKINGNOTELINE.REPLACEMENTQTY, " + // 15
                    "PACKINGNOTELINE.AUTOREPLACEMENTQTY, " + // 16
                    "PACKINGNOTELINE.NOCHARGEFIRSTISSUE, " + // 17
                    "PACKINGNOTELINE.NOCHARGEACTIVESEASON, " + // 18
                    "PACKINGNOTELINE.deliveredCogQty, " + // 19
                    "PACKINGNOTELINE.NOCHARGEFIRSTISSUECOG , " + // 20
                    "PNLC.PRODUCT_ID, " + // 21
                    "PNLC.SIZEDEFINITION_ID, " + // 22
                    "PNLC.FINISHINGMETHOD_ID, " + // 23
                    "PNLC.QUANTITY, " + // 24
                    "PNC.PACKINGNOTECONTAINER_ID, " + // 25
                    "PNC.SEQUENCENUMBER, " + // 26
                    "PNC.CONTAINERTYPE_ID, " + // 27
                    "PNC.CONTAINER_ID, " + // 28
                    "PNC.WEIGHINGCATEGORY_ID, " + // 29
                    "PNC.TAREWEIGHT, " + // 30
                    "PNC.GROSSWEIGHT, " + // 31
                    "PNC.SOILPORTION, " + // 32
                    "PNC.WEIGHTDECIMALS, " + // 33
                    "PNC.WEIGHINGSEQUENCENR, " + // 34
                    "PNC.WEIGHINGTIMESTAMP, " + // 35
                    "PNC.AMOUNT, " + // 36
                    "PNC.PRICE, " + // 37
                    "PNC.TAXGROUPCODE, " + // 38
                    "PACKINGNOTELINE.NODELIVERYAMOUNT," + // 39
                    "PACKINGNOTELINE.NOCHARGEPREVREJECTED, " + // 40
                    "PACKINGNOTELINE.NOCHARGEPREVSHORTAGE, " + // 41
                    "null, null, PN.PROCESSBUSINESSUNIT_ID, " + // 42, 43, 44
                    "PACKINGNOTELINE.DELIVEREDEXCLEXCESSQTY, PACKINGNOTELINE.HEAVYSOILQTY " + // 45, 46 - deliveredExclExcessQty
                    (hasTextileControlling() ? ",( select 1\n" + // 47
                            "from  nobudgetdepartment nb, productlistpercustomer plpc\n" +
                            "where DEP.department_id = nb.department_id \n" +
                            "and nb.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id\n" +
                            "and plpc.product_id = PACKINGNOTELINE.product_id\n" +
                            "and plpc.finishingmethod_id = PACKINGNOTELINE.finishingmethod_id\n" +
                            "and plpc.customer_id = DEP.CUSTOMER_ID\n" +
                            "and (plpc.sizedefinition_id = PACKINGNOTELINE.sizedefinition_id or plpc.sizedefinition_id = ? )and plpc.DATEACTIVE <= ?\n" +
                            "and plpc.DATEINACTIVE > ?\n" +
                            " )" : ",0 ") +// eigenrisoBudget
                    ", PACKINGNOTELINE.QTYSOLD, " + // 48
                    "PACKINGNOTELINE.QTYFREECLEANCHANGE, " + // 49
                    "PACKINGNOTELINE.NODELIVERYAMOUNTCOG, " + // 50
                    "PACKINGNOTELINE.NOCHARGEGDDELIVERYFORPOOL, " + // 51
                    "PACKINGNOTELINE.NOCHARGEGDDELIVERYFORPOOLCOG , " + // 52
                    "PACKINGNOTELINE.CLEANLOADQTY, " + // 53
                    "PN.REFERENCENUMBER from PACKINGNOTE PN left outer join PACKINGNOTECONTAINER PNC on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID, " +
                    "DISTRIBUTIONPOINT DIP, " + "DEPARTMENT DEP, " +
                    (isInvoicedPerActivity ? " PRODUCT P, PRODUCTGROUP PG, " : " ") +
                    " PACKINGNOTELINE left outer join PACKINGNOTELINECONTENT PNLC on " +
                    "PACKINGNOTELINE.Packingnoteline_Id = PNLC.PACKINGNOTELINE_ID " +
                    "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? and " +
                    "PN.STATUS_ID = ? and " + (invoiceBU > 0 ? "PN.INVOICEBUSINESSUNIT_ID = ? and " : "") +
                    "PN.ORIGIN = ? and PN.DELIVERYDATE < ? and " +
                    "nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0 and " +
                    "nvl(PNC.INVOICEHEADER_ID, 0) = 0 and PN.ORIGIN != 5 and " +
                    "PN.ORIGIN != 6 and " +
                    "PN.ORIGIN != 13 " +
                    (isInvoicedPerActivity ? " and PACKINGNOTELINE.PRODUCT_ID  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and \n"
                        + "PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) : " ") +
                    " and PACKINGNOTELINE.PACKINGNOTE_ID = PN.Packingnote_Id order by PN.PACKINGNOTE_ID, PACKINGNOTELINE.Packingnoteline_Id " +
                    "for update of PN.PACKINGNOTE_ID";
                stmtc = con.prepareStatement(sqlStatement);
                index = 1;
                // Three subquery binds: size-star id, then today's date twice; there is no
                // customer id here.
                if (hasTextileControlling()) {
                    stmtc.setLong(index++, pdSizeDefinition.getSizeStarID());
                    stmtc.setDate(index++, currentDate);
                    stmtc.setDate(index++, currentDate);
                }
                stmtc.setLong(index++, customerID);
                stmtc.setLong(index++, statusID);
                if (invoiceBU > 0) {
                    stmtc.setLong(index++, invoiceBU);
                }
                // Origin 3 is bound to the "PN.ORIGIN = ?" placeholder. fromDate is used as an
                // exclusive upper bound on the delivery date.
                stmtc.setInt(index++, 3);
                stmtc.setDate(index++, fromDate);
                if (isInvoicedPerActivity) {
                    Iterator cua = customerActivities.iterator();
                    while (cua.hasNext()) {
                        stmtc.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                    }
                }
                rsc = stmtc.executeQuery();
                al.addAll(getNotInvoicedNotesAllFromRS(rsc));
            }
            // take off the duplicates
            HashSet hs = new HashSet();
            hs.addAll(al);
            al.clear();
            al.addAll(hs);
            return al;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (rsc != null) {
                    rsc.close();
                }
                DbUtils.close(stmt);
                if (stmtc != null) {
                    stmtc.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return null;
    }


}
