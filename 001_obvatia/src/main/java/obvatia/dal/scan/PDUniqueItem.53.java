package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    @Override
    public DTOUniqueItemForUndoOutScan getDTOUniqueItemForUndoOutScanByIDCode(String IDCode, long packingNoteId, boolean forORPack, boolean forCustomerPackingNote) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        DTOUniqueItemForUndoOutScan dto = null;
        long languageID = getSession().getCurrentLanguage().getID();

        try {
            // The placeholder order in this text drives the binds below. The language ID comes
            // first, from the description subselect. Then come one pool/packtype pair (forORPack)
            // or two pairs, then the primary ID, then one packing note ID. When
            // forCustomerPackingNote is set, that last ID is matched as a bulk packing note whose
            // child notes are searched.
            String sqlStatement = ("select ui.uniqueitem_id,  \n"
                    + "       ui.primaryid,\n")
                    + (forORPack ? ("       ui.expirationdate, \n"
                            + "       (select sr.chargenumber from uniqueorpacksterile uorp, sterilizationrun sr where\n"
                            + "             ui.uniqueitem_id=uorp.uniqueitem_id\n"
                            + "             and uorp.sterilizationrun_id=sr.sterilizationrun_id) batchnumber,\n") : "")
                    + "       ui.product_id,\n"
                    + "       p.code, \n"
                    + getCFsDescriptionSubSelect("p.product_id", "product", "?")
                    + ""
                    + ",        pnl.packingnoteline_id, \n"
                    + "       pn.packingnote_id\n"
                    + "    from uniqueitem ui, product p, packingnote pn, packingnoteline pnl\r\n "
                    + "where pnl.product_id = p.product_id\r\n "
                    + "  and pnl.packingnote_id = pn.packingnote_id\r\n "
                    + "  and pnl.sizedefinition_id = ui.sizedefinition_id\r\n "
                    + "  and pnl.finishingmethod_id = ui.finishingmethod_id\r\n "
                    + "  and (exists\r\n "
                    + "       (select 1\r\n "
                    + "          from deliveryscan ds\r\n "
                    + "         where ds.uniqueitem_link_id = ui.uniqueitem_id\r\n "
                    + "           and ds.packingnote_id = pn.packingnote_id) or exists\r\n "
                    + "       (select 1\r\n "
                    + "          from scan s\r\n "
                    + "         where s.uniqueitem_link_id = ui.uniqueitem_id\r\n "
                    + "           and s.transactiontype_id = 2\r\n "
                    + "           and s.deliverynotenumber = pn.notenumber))   "
                    + " and p.product_id = ui.product_id     \n"
                    + (forORPack ? ("   and ui.poolitem = ? \n"
                            + "    and p.packtype = ? \n") : ("   and (ui.poolitem = ? or ui.poolitem = ?) \n"
                                    + "   and (p.packtype = ? or p.packtype = ?) \n"))
                    + "   and ui.primaryid = ?"
                    + (forCustomerPackingNote ? "and pn.packingnote_id in (select childpn.packingnote_id from packingnote childpn where childpn.bulkpackingnote_id = ?)" : "  and pn.packingnote_id = ? ");

            stmt = con.prepareStatement(sqlStatement);

            // Bind order must follow the placeholders as they appear in the built SQL. In the
            // non-OR-pack branch the values go in as poolitem (1 or 2), then packtype (0 or 3).
            stmt.setLong(index++, languageID);
            if (forORPack) {
                stmt.setLong(index++, 3);
                stmt.setLong(index++, 2);
            } else {
                stmt.setLong(index++, 1);
                stmt.setLong(index++, 2);
                stmt.setLong(index++, 0);
                stmt.setLong(index++, 3);
            }
            stmt.setString(index++, IDCode);
            stmt.setLong(index++, packingNoteId);

            rs = stmt.executeQuery();
            // Only the first matching row is used. With no match, null is returned.
            if (rs.next()) {
                index = 1;
                // Column reads follow the select list. The two OR-pack columns appear only when
                // forORPack is set, so the product columns shift by two in that case.
                dto = new DTOUniqueItemForUndoOutScan(rs.getLong(index++));
                dto.setUiPrimaryID(rs.getString(index++));
                if (forORPack) {
                    dto.setExpirationDate(rs.getDate(index++));
                    dto.setBatchNumber(rs.getString(index++));
                }
                // Product ID, code and the description from the subselect. This assumes
                // getCFsDescriptionSubSelect yields exactly one column.
                dto.setProduct(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
                // The packing note line ID and the packing note ID, in that order.
                DTONumber packingNoteLine = new DTONumber(rs.getLong(index++), rs.getLong(index++));
                dto.setPackingNoteLine(packingNoteLine);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dto;
    }

    @Override
    public Timestamp updateStayStatus(long uniqueItemID, long stayID, boolean updateSystemUserAndTimestamp)
            throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        // Nanos are zeroed so the returned value matches what a second-precision column stores.
        // The same instant is written to every timestamp column below.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        sysDate.setNanos(0);

        try {
            con = Transaction.getConnection();
            // SQL evaluates right-hand sides against pre-update values, so PREVSTAY_ID receives
            // the stay that is being replaced, not the new one.
            String sqlStatement = ("update UNIQUEITEM   " + " set PREVSTAY_ID    = STAY_ID,    "
                    + "    STAY_ID        = ?,    " + "    STAYCHANGEDATE = ?,    "
                    + "    LASTSCANDATE   = ? ")
                    + (updateSystemUserAndTimestamp ? ", SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                            : "")
                    + " where UNIQUEITEM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, stayID);

            stmt.setTimestamp(index++, sysDate);
            stmt.setTimestamp(index++, sysDate);

            // The system user and TIMESTAMP columns are written only on request. Their two binds
            // must sit between the dates and the item ID.
            if (updateSystemUserAndTimestamp) {
                stmt.setLong(index++, getSysUserID());
                stmt.setTimestamp(index++, sysDate);
            }

            stmt.setLong(index++, uniqueItemID);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);

        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        // The timestamp is returned even if the update failed or matched no row.
        return sysDate;
    }

    @Override
    public boolean isAtCustomer(long uniqueItemID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = Transaction.getConnection();
            String sqlStatement = "select ui.uniqueitem_id\n"
                    + "  from uniqueitem ui, stay s\n"
                    + " where ui.uniqueitem_id = ?\n"
                    + "   and s.stay_id = ui.stay_id\n"
                    + "   and s.staynr = ?\n";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, uniqueItemID);
            stmt.setInt(2, 20);

            rs = stmt.executeQuery();
            // Returns true when the item's current stay has the given staynr. An item with no
            // matching stay row yields false.
            return rs.next();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void loadSizeDescription(UniqueItem ui) throws ServerArchipelException {

        try {
            String description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", ui.getSizeDefinition().getID(),
                    getSession().getCurrentLanguage().getID());
            // The size definition gains the description for the session language on top of any
            // descriptions it already holds.
            ui.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Check if ui is used as POOL Item
     */
    @Override
    public boolean isPoolItem(long uniqueItemID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = Transaction.getConnection();
            String sqlStatement = "select ui.poolitem\n"
                    + "  from uniqueitem ui \n"
                    + " where ui.uniqueitem_id = ?\n";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, uniqueItemID);

            rs = stmt.executeQuery();
            // Only a poolitem value of exactly 1 counts as a pool item. Other values, or no row at
            // all, give false.
            return rs.next() ? (rs.getInt(1) == 1 ? true : false) : false;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Method to check the UI exists in a stock transfer of the purchase order.
     * Checks the primary and the secondary id.
     */
    @Override
    public boolean isValidForStockTransfer(long puchaseOrderId, String ui) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = Transaction.getConnection();
            // The (+) outer join keeps unique items without a secondary ID, so a primary-ID match
            // still succeeds for them.
            String sqlStatement = "SELECT UI.PRIMARYID, SUI.SECONDARYID\n"
                    + "  FROM STOCKTRANSFERHEADER     STH,\n"
                    + "       STOCKTRANSFERLINE       STL,\n"
                    + "       STOCKTRANSFERUNIQUEITEM STUI,\n"
                    + "       UNIQUEITEM              UI,\n"
                    + "       SECONDARYUNIQUEITEM     SUI,\n"
                    + "       PURCHASEORDERHEADER     POH\n"
                    + " WHERE STH.STOCKTRANSFERHEADER_ID = STL.STOCKTRANSFERHEADER_ID\n"
                    + "   AND STL.STOCKTRANSFERLINE_ID = STUI.STOCKTRANSFERLINE_ID\n"
                    + "   AND STUI.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n"
                    + "   AND STH.INTERNALPURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n"
                    + "   AND SUI.UNIQUEITEM_ID (+)= UI.UNIQUEITEM_ID\n"
                    + "   AND POH.PURCHASEORDERHEADER_ID = ?\n"
                    + "   AND (UI.PRIMARYID = ? OR SUI.SECONDARYID = ? )";

            stmt = con.prepareStatement(sqlStatement);

            // The same code is bound twice so that it can match either the primary or the
            // secondary ID.
            stmt.setLong(1, puchaseOrderId);
            stmt.setString(2, ui);
            stmt.setString(3, ui);

            rs = stmt.executeQuery();
            return rs.next();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds the SQL counting the distinct pool items scanned out without delivery.
     */
    private String getSqlScansOutPool(boolean hasInternalCalc,
            long processingPlantDepartmentID,
            long internalPlantDepartmentID,
            int plantDepartmentSelection,
            boolean useInlineViews) {

        StringBuilder sql = new StringBuilder("");

        // Both branches of the union can return rows for the same item. count(distinct ...) counts
        // each item only once.
        sql.append("  select count(distinct DS3.UNIQUEITEM_LINK_ID)\n"
                + "   from (select *\n"
                + "           from DELIVERYSCAN DS1\n"
                + "          where DS1.PACKINGNOTE_ID is null "
                + " AND DS1.WEAREREMPLOYMENT_LINK_ID is null \n"
                + "         union all\n"
                + "         select *\n"
                + "           from DELIVERYSCAN DS2\n"
                + "          where DS2.WEAREREMPLOYMENT_LINK_ID is null "
                + " AND nvl(DS2.PACKINGNOTE_ID, 0) in \n");

        // Without inline views, this subquery adds two placeholders (status, delivery date). These
        // come before the placeholders in the where clause, and the caller must bind them first.
        if (useInlineViews) {
            sql.append(" ( select V_PACKINGNOTE.PACKINGNOTE_ID \n"
                    + " from V_PACKINGNOTE  ) \n");
        } else {
            sql.append("(select PN2.PACKINGNOTE_ID\n"
                    + "                   from PACKINGNOTE PN2\n"
                    + "                  where PN2.ORIGIN = 2\n"
                    + "                    and PN2.STATUS_ID = ?\n"
                    + "                    and PN2.DELIVERYDATE = ?\n"
                    + " )");
        }

        sql.append("  ) DS3\n");

        StringBuilder sqlWhere = new StringBuilder("");

        // The referenced delivery and distribution point aliases are not defined here. The
        // caller's surrounding query must provide them under the same names.
        sqlWhere.append("  where DS3.DELIVERYPOINT_LINK_ID =  "
                + (useInlineViews ? " V_DLVDISTRIBDEPART.DELIVERYPOINT_ID " : " DELP.DELIVERYPOINT_ID ")
                + "    and DS3.DISTRIBUTIONPOINT_LINK_ID = "
                + (useInlineViews ? " V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID " : "  DIP.DISTRIBUTIONPOINT_ID ")
                + "\n");

        // A null planned delivery date is replaced by the first bound value before being compared
        // with the second.
        sqlWhere.append("   and nvl(DS3.PLANNEDDELIVERYDATE, ?) <= ? \n");

        // filter on OutScanNoDelivery
        sqlWhere.append("    and (DS3.OUTSCANNODELIVERY = 0 or DS3.OUTSCANNODELIVERY = 2) ");
        // Any placeholders from the plant department filter come after the two dates and before
        // the business unit binds.
        sqlWhere.append(getSqlForPlantDepartmentFilter("DS3.PLANTDEPARTMENT_ID",
                hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection)
                + "\n");
        sqlWhere.append("    and DS3.BUSINESSUNIT_ID = ? \n");

        // The internal processing BU placeholder exists only with internal calculation, so the
        // bind count changes with hasInternalCalc.
        if (hasInternalCalc) {
            sqlWhere.append("    and DS3.INTERNALPROCESSINGBU_ID = ? \n");
        }

        sql.append(sqlWhere);

        return sql.toString();
    }

    /**
     * Return bu code|bu description for a ui
     */
    @Override
    public String getBusinessUnitInformationForUniqueItem(String IDCode) throws ServerArchipelException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = null;
        // Both primary and secondary IDs are searched. UNION ALL keeps every hit, so a code that
        // matches in both tables counts as multiple rows.
        String query = " SELECT bu.code, bu.description\n"
                + "   FROM uniqueitem ui, businessunit bu\n"
                + "  WHERE ui.primaryid = ?\n"
                + "    AND bu.businessunit_id = ui.businessunit_id\n"
                + " UNION ALL\n"
                + " SELECT bu.code, bu.description\n"
                + "   FROM secondaryuniqueitem sui, businessunit bu\n"
                + "  WHERE sui.secondaryid = ?\n"
                + "    AND bu.businessunit_id = sui.businessunit_id";
        try {
            conn = Transaction.getConnection();
            // A scrollable result set is needed so that last() and getRow() give the row count.
            stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            int index = 1;

            stmt.setString(index++, IDCode);
            stmt.setString(index++, IDCode);
            rs = stmt.executeQuery();
            // No rows leaves the result null. One row gives "code | description", and more than
            // one gives the lower-cased "Multiple" text in angle brackets.
            if (rs.last()) {
                if (rs.getRow() > 1) { //___ multiple rows
                    result = "<" + getResourceBundle().getString("Multiple").toLowerCase() + ">";
                } else { //___ one row
                    index = 1;
                    result = rs.getString(index++) + " | " + rs.getString(index++);
                }
            }
        } catch (SQLException sqlException) {
            // Only SQL errors are caught here, and they are logged without rethrowing, so callers
            // see null.
            ExceptionHandlerServer.handleWithLogOnly(sqlException, sqlException.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public void processScanforHolidayLogisticsPLSQLInscan(UniqueItemRoute uirFromScan, int transactiontp, UniqueItem ui, boolean scanByRoute, int ssDetermination) throws SQLException {
        Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            // Parameters are positional and must match the procedure signature exactly: 22
            // placeholders, with inputs, OUT parameters and the trailing ssDetermination
            // interleaved. Adding or removing a bind anywhere shifts every later position,
            // including paramOut.
            stmt = conn.prepareCall("{call Pack_Sort_noCommit.processinscan_ReturnUIR(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
            int idx = 1;

            stmt.setInt(idx++, transactiontp);
            stmt.setString(idx++, ui.getPrimaryID());
            stmt.setInt(idx++, ui.getPoolItem());
            stmt.setString(idx++, ui.getSecondaryID());
            stmt.setLong(idx++, ui.getBusinessUnit().getPlant().getID());//owner plant of the ui
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++, ui.getBusinessUnit().getID());//owner bu
            stmt.setLong(idx++, ui.getID());
            stmt.setString(idx++, getSession().getWorkstation().getCode());
            stmt.setString(idx++, "I");
            stmt.setString(idx++, scanByRoute ? "Y" : "N");
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setInt(idx++, 0);
            stmt.registerOutParameter(idx++, java.sql.Types.VARCHAR);// @mess;
            stmt.registerOutParameter(idx++, java.sql.Types.VARCHAR);// @displaymesssage;
            stmt.setNull(idx++, java.sql.Types.DATE);//@systemdate, null
            // paramOut marks the first of the five OUT values read after execute. They are read
            // back in the order they were registered below.
            int paramOut = idx;
            stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);// @last_in_route_id;
            stmt.registerOutParameter(idx++, java.sql.Types.DATE);// @last_in_date;
            stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);// @planned_out_route_id;
            stmt.registerOutParameter(idx++, java.sql.Types.DATE);// @planned_out_date;
            stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);// @planned_out_rs_id
            stmt.setInt(idx++, ssDetermination);

            stmt.execute();
            // getLong returns 0 when the OUT value is SQL NULL, so a missing route or route stop
            // becomes an object with ID 0, not null.
            uirFromScan.setLastInRoute(new Route(stmt.getLong(paramOut++)));
            uirFromScan.setLastInDate(stmt.getDate(paramOut++));
            uirFromScan.setPlannedOutRoute(new Route(stmt.getLong(paramOut++)));
            uirFromScan.setPlannedOutDate(stmt.getDate(paramOut++));
            uirFromScan.setPlannedOutRS(new RouteStop(stmt.getLong(paramOut++)));

        } finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public void processScanforHolidayLogisticsPLSQLOutscan(UniqueItemRoute uirFromScan, int transactiontp, UniqueItem ui, boolean scanByRoute, int ssDetermination) throws SQLException {
        Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;
        int idx = 1;

        try {
            // 25 placeholders. Unlike the inscan call, there is no poolitem argument, and the
            // workstation ID is passed before its code. The procedure signature must keep this
            // exact order.
            stmt = conn.prepareCall("{call Pack_Sort_noCommit.processoutscan_ReturnUIR(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,? , ? )}");
            stmt.setInt(idx++, transactiontp);
            stmt.setString(idx++, ui.getPrimaryID());
            stmt.setString(idx++, ui.getSecondaryID());
            stmt.setLong(idx++, ui.getBusinessUnit().getPlant().getID());
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++, ui.getBusinessUnit().getID());
            stmt.setLong(idx++, ui.getID());
            stmt.setLong(idx++, getSession().getWorkstation().getID());
            stmt.setString(idx++, getSession().getWorkstation().getCode());
            stmt.setString(idx++, "I");
            stmt.setString(idx++, scanByRoute ? "Y" : "N");
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setInt(idx++, 0);
            stmt.registerOutParameter(idx++, java.sql.Types.VARCHAR);// @mess;
            stmt.registerOutParameter(idx++, java.sql.Types.VARCHAR);// @displaymesssage;
            // A NUMERIC input bound as null, followed by an unnamed NUMERIC OUT parameter. Neither
            // is read back, but both still occupy positions before paramOut.
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
            stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);
            // paramOut starts after the unnamed OUT parameter, so the seven values read below line
            // up with the commented registrations.
            int paramOut = idx;
            stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);// @last_in_route_id;
            stmt.registerOutParameter(idx++, java.sql.Types.DATE);// @last_in_date;
            stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);// @planned_out_route_id;
            stmt.registerOutParameter(idx++, java.sql.Types.DATE);// @planned_out_date;
            stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);// @planned_out_rs_id;
            stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);// @last_out_route_id;
            stmt.registerOutParameter(idx++, java.sql.Types.DATE);// @last_out_date;
            stmt.setInt(idx++, ssDetermination);

            stmt.execute();
            uirFromScan.setLastInRoute(new Route(stmt.getLong(paramOut++)));
            uirFromScan.setLastInDate(stmt.getDate(paramOut++));
            uirFromScan.setPlannedOutRoute(new Route(stmt.getLong(paramOut++)));
            uirFromScan.setPlannedOutDate(stmt.getDate(paramOut++));
            uirFromScan.setPlannedOutRS(new RouteStop(stmt.getLong(paramOut++)));
            uirFromScan.setLastOutRoute(new Route(stmt.getLong(paramOut++)));
            uirFromScan.setLastOutDate(stmt.getDate(paramOut++));
        } finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public long getUniqueItemForReceivePushOrder(String IDCode, long targetStockroom) throws SQLException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // -1 means no open (accepted = 'N') transfer line was found for the code. When several
        // rows match, the first is used.
        long uniqueItemID = -1;

        try {
            String sqlStatement = "select ui.uniqueitem_id\n"
                    + "  from stocktransferheader     sth,\n"
                    + "       workorder               wo,\n"
                    + "       stocktransferline       stl,\n"
                    + "       stocktransferuniqueitem stu,\n"
                    + "       uniqueitem              ui\n"
                    + " where sth.stockdeliveryworkorder_id = wo.workorder_id\n"
                    + "   and sth.stocktransferheader_id = stl.stocktransferheader_id\n"
                    + "   and stu.stocktransferline_id = stl.stocktransferline_id\n"
                    + "   and stu.uniqueitem_link_id = ui.uniqueitem_id\n"
                    + "   and ui.primaryid = ?\n"
                    + "   and sth.targetstockroom_id = ?\n"
                    + "   and sth.targetbusinessunit_id = ?\n"
                    + "   and stu.accepted = 'N'\n"
                    + "   and ui.businessunit_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, IDCode);
            stmt.setLong(2, targetStockroom);
            // The current business unit is used both as the transfer target and as the item owner.
            stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                uniqueItemID = rs.getLong(1);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }

        return uniqueItemID;
    }

    @Override
    public long getUniqueItemForReceivePushOrderAccepted(String IDCode, long targetStockroom) throws SQLException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long uniqueItemID = -1;

        try {
            String sqlStatement = "select ui.uniqueitem_id\n"
                    + "  from stocktransferheader     sth,\n"
                    + "       workorder               wo,\n"
                    + "       stocktransferline       stl,\n"
                    + "       stocktransferuniqueitem stu,\n"
                    + "       uniqueitem              ui\n"
                    + " where sth.stockdeliveryworkorder_id = wo.workorder_id\n"
                    + "   and sth.stocktransferheader_id = stl.stocktransferheader_id\n"
                    + "   and stu.stocktransferline_id = stl.stocktransferline_id\n"
                    + "   and stu.uniqueitem_link_id = ui.uniqueitem_id\n"
                    + "   and ui.primaryid = ?\n"
                    + "   and sth.targetstockroom_id = ?\n"
                    + "   and sth.targetbusinessunit_id = ?\n"
                    + "   and stu.accepted = 'N'\n";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, IDCode);
            stmt.setLong(2, targetStockroom);
            // Unlike the method above, the owner business unit of the item is not restricted here.
            stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                uniqueItemID = rs.getLong(1);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }

        return uniqueItemID;
    }

    /**
     * Defaults to false when the session variable is unset.
     */
    private boolean isMakeOnlyOnce() {
        return getSessionVariableBooleanType("makeOnlyOnce", Boolean.FALSE);
    }

    private void setMakeOnlyOnce(boolean makeOnlyOnce) {
        setSessionVariable("makeOnlyOnce", makeOnlyOnce);
    }

    /**
     * Defaults to 0 when the session variable is unset.
     */
    private int getItemType() {
        return getSessionVariableIntegerType("itemType", 0);
    }

}
