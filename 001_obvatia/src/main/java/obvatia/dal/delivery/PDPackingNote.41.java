package obvatia.dal.delivery;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.inwatec.DTOInwatecValidationInfo;
import obvatia.dto.inwatec.DTOPackingNoteInfoForContainterStickerInAdvance;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSSystemUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

    @Override
    public List<Long> getListForCustomerAutoLoadPacking(List<Long> packingNoteIdList) throws ServerArchipelException {
        // Returns only the IDs from the given list whose customer has AUTOLOADPACKING set to 'Y',
        // whose REDUCEFACTOR is above zero and that belong to no bulk packing note.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        final ArrayList<Long> packingNoteList = new ArrayList<Long>();

        final String sqlStatement = "select PN.PACKINGNOTE_ID, PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYDATE\n"
                + "  from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C\n" + " where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
                + "   and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" + "   and DT.CUSTOMER_ID = C.CUSTOMER_ID\n" + "\t\tand PN.BULKPACKINGNOTE_ID is null\n"
                + "   and C.AUTOLOADPACKING = ?\n" + "   and PN.REDUCEFACTOR > ?\n" + "   and PN.PACKINGNOTE_ID in " + this.addMarksInSQLStatement(packingNoteIdList.size());
        try {
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The bind order must match the placeholder order in the SQL: the AUTOLOADPACKING
            // flag, then the REDUCEFACTOR bound, then every ID.
            stmt.setString(idx++, "Y");
            stmt.setInt(idx++, 0);
            for (int i = 0; i < packingNoteIdList.size(); i++) {
                stmt.setLong(idx++, packingNoteIdList.get(i));
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                packingNoteList.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return packingNoteList;
    }

    @Override
    public void updatePackingNoteStatusForList(List<Long> packingNoteIdList, long statusID) throws ServerArchipelException {
        // An empty list returns here, before the statement is built, so no IN clause is ever built
        // with zero placeholders.
        if (packingNoteIdList.isEmpty()) {
            return;
        }

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        final String sqlStatement = "update PACKINGNOTE PN set PN.STATUS_ID = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n"
                + " where PN.PACKINGNOTE_ID in " + this.addMarksInSQLStatement(packingNoteIdList.size());
        try {
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // Status, user and timestamp come first because their placeholders precede the IN list
            // in the statement.
            stmt.setLong(idx++, statusID);
            stmt.setLong(idx++, this.getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            for (int i = 0; i < packingNoteIdList.size(); i++) {
                stmt.setLong(idx++, packingNoteIdList.get(i));
            }
            stmt.executeUpdate();
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public List<DeliveryVariations> buildDelVarForCancelledPrePackingNoteList(List<Long> packingNoteIdList) throws ServerArchipelException {
        // Builds up to two variations per packing note line: a negative one from REDUCEQUANTITY
        // and a positive one from STANDARDAMOUNT.
        final ArrayList<DeliveryVariations> delVarList = new ArrayList<DeliveryVariations>();
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        final String sqlStatement = "select PN.PACKINGNOTE_ID, PN.REFERENCENUMBER, PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYDATE,\n"
                + "PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, PNL.REDUCEQUANTITY, PNL.STANDARDAMOUNT\n"
                + " from PACKINGNOTELINE PNL, PACKINGNOTE PN\n" + " where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" + "   and PN.PACKINGNOTE_ID in "
                + this.addMarksInSQLStatement(packingNoteIdList.size());
        try {
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < packingNoteIdList.size(); i++) {
                stmt.setLong(i + 1, packingNoteIdList.get(i));
            }
            rs = stmt.executeQuery();

            // The index is reset for each row, so column positions always follow the select list
            // order.
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                final DeliveryVariations dv = new DeliveryVariations();
                dv.setOrigin(11);
                dv.setCauseNote(new PackingNote(rs.getLong(idx++)));
                String reference = rs.getString(idx++);
                // The reference is cut to its first 15 characters; a null reference is passed on
                // unchanged.
                if (reference != null && reference.length() > 15) {
                    reference = reference.substring(0, 15);
                }
                dv.setReference(reference);
                dv.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                dv.setDeliveryDate(rs.getDate(idx++));
                dv.setProduct(new Product(rs.getLong(idx++)));
                dv.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                dv.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                // REDUCEQUANTITY is negated, so a reduce quantity of 5 gives an amount of -5. The
                // variation is kept only when the amount is below zero, which means a zero reduce
                // quantity adds nothing.
                dv.setAmount(-rs.getInt(idx++));
                if (dv.getAmount() < 0) {
                    delVarList.add(dv);
                }
                // The copy is taken from the variation with the negated amount, then gets origin 4
                // and the standard amount. For example, a reduce quantity of 5 and a standard
                // amount of 3 yield -5 with origin 11 and +3 with origin 4.
                final int standardAmount = rs.getInt(idx);
                if (standardAmount > 0) {
                    final DeliveryVariations dvStandard = (DeliveryVariations) dv.makeCopy();
                    dvStandard.setOrigin(4);
                    dvStandard.setAmount(standardAmount);
                    delVarList.add(dvStandard);
                }
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return delVarList;
    }

    @Override
    public List<PackingNote> getPackingNoteInfoForRegenerate(List<Long> packingNoteIdList) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        final ArrayList<PackingNote> packingNoteList = new ArrayList<PackingNote>();

        // The GROUP BY returns one row per distinct combination of distribution point, delivery
        // date, production date and deadline. Several packing notes sharing these values give a
        // single PackingNote, which has no ID set.
        final String sqlStatement = "select PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYDATE, PN.PRODUCTIONDATE, PN.DEADLINE\n"
                + "  from PACKINGNOTE PN\n" + " where PN.PACKINGNOTE_ID in " + this.addMarksInSQLStatement(packingNoteIdList.size())
                + " group by PN.DISTRIBUTIONPOINT_ID,\n          PN.DELIVERYDATE,\n          PN.PRODUCTIONDATE,\n          PN.DEADLINE";
        try {
            stmt = con.prepareStatement(sqlStatement);

            for (int i = 0; i < packingNoteIdList.size(); i++) {
                stmt.setLong(i + 1, packingNoteIdList.get(i));
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                int idx = 1;
                final PackingNote pn = new PackingNote();
                pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setProductionDate(rs.getDate(idx++));
                // The deadline is read as a time of day only.
                pn.setDeadline(rs.getTime(idx));

                packingNoteList.add(pn);
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return packingNoteList;
    }

    @Override
    public DTOInwatecValidationInfo getPackingNoteInfoForInwatec(long noteNumber, DTOInwatecValidationInfo validationInfo) throws ServerArchipelException {
        // Fills the given validation info in place and also returns it.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;

        try {
            // Each union branch tags its rows with 1, 2 or 3 in the first column, and the switch
            // below dispatches on that tag. Because of ORDER BY 1, any type 3 row is handled after
            // the type 1 row. This lets the packing note ID from branch 3 overwrite the one from
            // branch 1. Branch 1 is limited to one row by rownum, while branch 2 can return
            // several rows, which simply set the same flag again.
            sqlStatement = "select 1, PN.PACKINGNOTE_ID, '', 0\n" + "  from PACKINGNOTE PN\n" + " where PN.NOTENUMBER = ? and rownum < 2\n" + "union all\n"
                    + "select 2, 0, '', 0\n" + "  from PACKINGNOTE PNT\n" + " where PNT.NOTENUMBER = ?\n" + "   and PNT.PLANTDEPARTMENT_ID = ?\n"
                    + "union all\n" + "select 3, PT.PACKINGNOTE_ID, S.CODE, PT.EXTERNALPACKINGSTATUS\n" + "  from PACKINGNOTE PT, STATUS S\n"
                    + " where S.STATUS_ID = PT.STATUS_ID \n" + " and PT.NOTENUMBER = ?\n" + "   and PT.PROCESSBUSINESSUNIT_ID in (select BUG.BUSINESSUNIT_ID\n"
                    + "  from SYSTEMUSER SU, BUSINESSUNITSPERUSERGROUP BUG\n" + " where BUG.USERGROUP_ID = SU.USERGROUP_ID\n" + "   and SU.SYSTEMUSER_ID = ?)\n"
                    + "	order by 1";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The five binds follow the placeholder order: note number for branch 1, note number
            // and plant department for branch 2, then note number and system user for branch 3.
            stmt.setLong(idx++, noteNumber);
            stmt.setLong(idx++, noteNumber);
            stmt.setLong(idx++, validationInfo.getPlantDepartmentID());
            stmt.setLong(idx++, noteNumber);
            stmt.setLong(idx, this.getSysUserID());

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                switch (rs.getInt(idx++)) {
                    case 1: // packing note exists
                        validationInfo.setPackingNoteID(rs.getLong(idx));
                        break;
                    case 2: // packingnote defined on plantdepartment
                        validationInfo.setPackingNoteDefinedOnPlantDep(true);
                        break;
                    case 3: // packingnote processed by businessunit
                        validationInfo.setPackingNoteProcessedByBU(true);
                        validationInfo.setPackingNoteID(rs.getLong(idx++));
                        validationInfo.setPackingNoteStatus(rs.getString(idx++));
                        validationInfo.setPreviousExternalPackingStatus(rs.getInt(idx));
                        break;
                    default:
                        break;
                }
            }

        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return validationInfo;
    }

    @Override
    public void updateExternalStatus(long packingNoteID, int packingStatus) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Only statuses 1 and 3 also move STATUS_ID, and only status 3 records the parking
            // employee. The SQL gains a placeholder for each of these, so the conditional binds
            // below must follow the same order and conditions.
            boolean shouldUpdateStatus = packingStatus == 1 || packingStatus == 3;
            boolean shouldAddParkedByEmployee = packingStatus == 3;
            String sqlStatement = "update PACKINGNOTE PN\n"
                    + " set PN.EXPORTED = ?, PN.EXTERNALPACKINGSTATUS = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n"
                    + (shouldUpdateStatus ? ", PN.STATUS_ID = ?\n" : "") 
            		+ (shouldAddParkedByEmployee ? ", PN.PARKEDBYEMPLOYEE_ID = ?\n" : "")
                    + " where PN.PACKINGNOTE_ID = ?\n";
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, "Y");
            stmt.setInt(index++, packingStatus);
            stmt.setLong(index++, this.getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            if (shouldUpdateStatus) {
                // For statuses 1 and 3, STATUS_ID is set to the status with code "20" of the "PN"
                // kind, resolved through the cache for the session locale.
                stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
            }
            if (shouldAddParkedByEmployee) {
                // A session user without an employee stores -1 as the parking employee.
                long employeeId = getSession().getSysUserProfile().getEmployee() != null
                        ? getSession().getSysUserProfile().getEmployee().getID() : -1L;
                stmt.setLong(index++, employeeId);
            }
            stmt.setLong(index, packingNoteID);

            stmt.executeUpdate();
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public DTOPackingNoteInfoForContainterStickerInAdvance getPackingNoteInfoForContainerInAdvanceReport(long packingNoteNumber, String plantCode)
            throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;

        try {
            // Only the first matching row is read. If the note number and plant code match several
            // rows, the others are ignored.
            sqlStatement = "select PN.DISTRIBUTIONPOINT_ID, \n" + "       PN.DELIVERYPOINT_ID, \n" + "       PN.ROUTE_ID, \n" + "       PN.STOPNUMBER, \n"
                    + "       P.NAME, \n" + "       P.PHONENO, \n" + "       BU.DESCRIPTION \n" + "  from PACKINGNOTE PN, PLANT P, BUSINESSUNIT BU \n"
                    + " where P.PLANT_ID = BU.PLANT_ID \n" + "   and PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID \n" + "   and PN.NOTENUMBER = ? \r\n" + // packingNoteNumber
                    "   and P.CODE = ? "; // plantCode

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, packingNoteNumber);
            stmt.setString(index, plantCode);

            rs = stmt.executeQuery();
            if (rs.next() == false) {
                // Null means no packing note matched the given note number and plant code.
                return null; // no packingNote info
            }

            index = 1;
            final DTOPackingNoteInfoForContainterStickerInAdvance dtoPackingNoteInfo = new DTOPackingNoteInfoForContainterStickerInAdvance();
            dtoPackingNoteInfo.setDistributionPointID(rs.getLong(index++));
            dtoPackingNoteInfo.setDeliveryPointID(rs.getLong(index++));
            dtoPackingNoteInfo.setRouteID(rs.getLong(index++));
            dtoPackingNoteInfo.setRouteStopNumber(rs.getInt(index++));
            dtoPackingNoteInfo.setPlantName(rs.getString(index++));
            dtoPackingNoteInfo.setPlantPhoneNo(rs.getString(index++));
            dtoPackingNoteInfo.setBusinessUnitDesc(rs.getString(index));

            return dtoPackingNoteInfo;

        } catch (final Exception e) {
            // Returns null when the handler does not rethrow, the same result as "not found".
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds the SQL for container details; nothing in this class calls it. The description is
     * taken from the requested language, then the fallback language, then the article or type
     * code. The first branch covers packing notes without any container and has five placeholders:
     * language, fallback language, route control, customer link and excluded status. With hasKNT,
     * a second branch for notes with containers adds five more: language, fallback language, stay,
     * route control and customer link. The ORDER BY LOADED is only appended with that branch, so
     * without it the rows are unordered.
     */
    private String getContainerDetailsSQL(boolean hasKNT) {
        return "select PN.NOTENUMBER,\r\n" + "       null,\r\n"
                + "       COALESCE((select TAD.DESCRIPTION\r\n" +
                "                  from TRANSPORTARTICLE_DESC TAD\r\n" + "                 where TAD.TRANSPORTARTICLE_ID = PN.TRANSPORTARTICLE_ID\r\n"
                + "                   and TAD.LANGUAGE_ID = ?),\r\n" + // language id
                "                (select TAD.DESCRIPTION\r\n" +
                "                   from TRANSPORTARTICLE_DESC TAD\r\n" + "                  where TAD.TRANSPORTARTICLE_ID = PN.TRANSPORTARTICLE_ID\r\n"
                + "                    and TAD.LANGUAGE_ID = ?),\r\n" + // fallback language id
                "                (select TAR.CODE\r\n" + "                   from TRANSPORTARTICLE TAR\r\n"
                + "                  where TAR.TRANSPORTARTICLE_ID = PN.TRANSPORTARTICLE_ID)) DESCR,\r\n" + "       PD.CODE,\r\n" + "       (case\r\n"
                + "         when PN.TRUCKLOADTIMESTAMP is not null then\r\n" + "          'Y'\r\n" + "         else\r\n" + "          'N'\r\n"
                + "       end) as LOADED\r\n" + "  from PACKINGNOTE PN, STOP S, PLANTDEPARTMENT PD\r\n" + " where PN.STOP_ID = S.STOP_ID\r\n"
                + "   and PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\r\n" + "   and PN.ROUTECONTROL_ID = ?\r\n" + // routeControl id
                "   and S.CUSTOMER_LINK_ID = ?\r\n" + // customerLink id
                "   and PN.STATUS_ID <> ?\r\n" + // excluded status id
                "   and not exists\r\n" + " (select 1\r\n" + "          from PACKINGNOTECONTAINER PNC\r\n"
                + "         where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID)\r\n" + (hasKNT ? "union all\r\n"
                + "select PN.NOTENUMBER,\r\n" + "       C.PRIMARYID,\r\n"
                + "       COALESCE((select CTD.DESCRIPTION\r\n" + "                  from CONTAINERTYPE_DESC CTD\r\n"
                + "                 where CTD.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\r\n" + "                   and CTD.LANGUAGE_ID = ?),\r\n" + // language id
                "                (select CTD.DESCRIPTION\r\n" + "                   from CONTAINERTYPE_DESC CTD\r\n"
                + "                  where CTD.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\r\n" + "                    and CTD.LANGUAGE_ID = ?),\r\n" + // fallback language id
                "                (select CT.CODE\r\n" + "                   from CONTAINERTYPE CT\r\n"
                + "                  where CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID)) DESCR,\r\n" + "       PD.CODE,\r\n" + "       (case\r\n"
                + "         when ST.STAY_ID = ? then\r\n" + "          'Y'\r\n" + "         else\r\n" + "          'N'\r\n" + "       end) as LOADED\r\n"
                + "  from PACKINGNOTE          PN,\r\n" + "       PACKINGNOTECONTAINER PNC,\r\n" + "       CONTAINER            C,\r\n"
                + "       STOP                 S,\r\n" + "       PLANTDEPARTMENT      PD,\r\n" + "       STAY                 ST\r\n"
                + " where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + "   and PNC.CONTAINER_ID = C.CONTAINER_ID\r\n"
                + "   and PN.STOP_ID = S.STOP_ID\r\n" + "   and PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\r\n"
                + "   and C.STAY_ID = ST.STAY_ID\r\n" + "   and PN.ROUTECONTROL_ID = ?\r\n" + // routeControl id
                "   and S.CUSTOMER_LINK_ID = ?\r\n" + // customerLink id
                " order by LOADED asc\r\n" : "");
    }

    @Override
    public long getPackingNoteIDForSpecialOrders(long distributionPointID, Date deliveryDate, String referenceNumber, int origin)
            throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // When several notes match, the first row returned wins.
            String statement = "select PN.PACKINGNOTE_ID\n" + "  from PACKINGNOTE PN\n" + " where PN.DISTRIBUTIONPOINT_ID = ?\n" + "   and DELIVERYDATE = ?\n"
                    + "   and REFERENCENUMBER = ?\n" + "   and ORIGIN = ?";
            stmt = con.prepareStatement(statement);

            int index = 1;
            stmt.setLong(index++, distributionPointID);
            stmt.setDate(index++, deliveryDate);
            stmt.setString(index++, referenceNumber);
            stmt.setInt(index, origin);

            rs = stmt.executeQuery();
            if (rs.next() == false) {
                // -1 means no packing note matched; it is also returned after a handled exception.
                return -1;
            }

            // The ID is read with getInt and widened, so it is only correct for IDs that fit in an
            // int.
            return rs.getInt(1);
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Drops only the millisecond part, so 12:00:05.789 becomes 12:00:05.000. A null timestamp
     * gives null.
     */
    private static Timestamp getTimestampNoMilliSeconds(Timestamp t) {
        if (t == null) {
            return null;
        }
        final Calendar c = ABSCalendar.getInstance();
        c.setTimeInMillis(t.getTime());
        c.set(Calendar.MILLISECOND, 0);
        return new Timestamp(c.getTimeInMillis());
    }

    @Override
    public HashMap<Long, Status> getActualStatusForPN(List<Long> pnIds) {
        final HashMap<Long, Status> hm = new HashMap<Long, Status>();
        // A null or empty list returns an empty map without a database call.
        if (ABSSystemUtils.isEmpty(pnIds)) {
            return hm;
        }
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = "SELECT  PN.PACKINGNOTE_ID, S.STATUS_ID, S.CODE \r\n" + "  from PACKINGNOTE PN \r\n" + "  join STATUS S \r\n"
                    + "    on PN.STATUS_ID = S.STATUS_ID \r\n" + " where 1 = 1 \r\n" + "   AND " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", pnIds.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            for (Long id : pnIds) {
                stmt.setLong(index++, id);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                hm.put(rs.getLong(1), new Status(rs.getLong(2), null, rs.getString(3)));
            }
        } catch (final SQLException e) {
            // A SQL failure is swallowed and yields an empty map, which callers cannot tell apart
            // from "no notes found".
            return new HashMap<Long, Status>();
        } finally {
            DbUtils.close(rs, stmt);
        }
        return hm;
    }

    /**
     *
     * @param pnList not null
     * @return the packing notes of origin 0 or 2 for which no other packing note of the consignment is still not completed
     */
    @Override
    public ArrayList<PackingNote> checkConsignmentNotesForPrinting(ArrayList<PackingNote> pnList) throws ServerArchipelException {

        final ArrayList<PackingNote> pnForPrint = new ArrayList<PackingNote>();

        List<String> packNoteforConsignmentFound = new ArrayList<String>();

        // Notes with an origin other than 0 or 2 are never returned.
        for (PackingNote pn : pnList) {
            if ((pn.getOrigin() == 0) || (pn.getOrigin() == 2)) {

                int custConsignmentNoteLevel = pn.getCustomer().getConsignmentNoteLevel();

                // The IDs of notes already found incomplete are passed into each later check. The
                // result for a note can therefore depend on the notes before it in pnList. At
                // consignment note level 4 the check is also limited by the note's reference
                // number.
                boolean isAllPNCompleted = !this.existOtherPNNotCompleted(pn.getID(), packNoteforConsignmentFound, 
                		custConsignmentNoteLevel == 4 ? pn.getReferenceNumber() : null);

                if (isAllPNCompleted) {
                    pnForPrint.add(pn);
                } else {
                    // IDs are kept as strings because that is the list type the check expects.
                    packNoteforConsignmentFound.add(Long.valueOf(pn.getID()).toString());
                }
            }
        }

        return pnForPrint;
    }

}
