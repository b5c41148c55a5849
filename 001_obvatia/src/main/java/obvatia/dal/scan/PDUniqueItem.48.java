package obvatia.dal.scan;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.FinalInspectionScannedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    private IPDStockRoomLocation pdStockRoomLocation;
    private DatabaseSettingsCache databaseSettingsCache;

    @Override
    public FinalInspectionScannedItem getUniqueItemInfoForFinalInspection(String IDCode, long businessUnitId) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // When the over-all unique garment ID setting is on, IDs are matched across every business
        // unit, so the business unit filter and its bind parameter are left out.
        boolean isOverAll = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
        FinalInspectionScannedItem obj = null;

        try {
            long languageId = getSession().getCurrentLanguage().getID();
            // Looks the scanned code up as a primary ID and as a secondary ID. The UNION ALL can
            // return a row from each half, and only the first row read is used.
            String sqlStatement = "SELECT t1.uniqueitem_id, \n" +
                    "       (SELECT pd.description FROM product_desc pd \n" +
                    "        WHERE pd.product_id = t1.product_id \n" +
                    "              AND pd.language_id = ?) \n" +
                    "FROM uniqueitem t1 \n" +
                    "WHERE t1.primaryid = ? \n";
            // This condition must match the binding below. If one side changes without the other,
            // the parameter count no longer lines up with the placeholders.
            if (!isOverAll) {
                sqlStatement += "      AND t1.businessunit_id = ? \n";
            }
            sqlStatement += "UNION ALL \n" +
                    "SELECT t2.uniqueitem_id, \n" +
                    "       (SELECT pd.description FROM product_desc pd \n" +
                    "        WHERE pd.product_id = (SELECT ui.product_id FROM uniqueitem ui WHERE ui.uniqueitem_id = t2.uniqueitem_id) \n" +
                    "              AND pd.language_id = ?) \n" +
                    "FROM secondaryuniqueitem t2 \n" +
                    "WHERE t2.secondaryid = ? \n";
            if (!isOverAll) {
                sqlStatement += "      AND t2.businessunit_id = ? ";
            }

            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(sqlStatement);
            // First half of the UNION
            int idx = 1;
            // Bind order follows placeholder order: language, code, then the optional business
            // unit, once for each half of the UNION.
            stmt.setLong(idx++, languageId);
            stmt.setString(idx++, IDCode);
            if (!isOverAll) {
                stmt.setLong(idx++, businessUnitId);
            }
            // Second half of the UNION
            stmt.setLong(idx++, languageId);
            stmt.setString(idx++, IDCode);
            if (!isOverAll) {
                stmt.setLong(idx++, businessUnitId);
            }
            // Execute query
            rs = stmt.executeQuery();
            // An unknown code returns null rather than an empty item, so callers must check for
            // null.
            if (!rs.next()) {
                return obj;
            }
            idx = 1;
            obj = new FinalInspectionScannedItem(rs.getLong(idx++));
            obj.setIdCode(IDCode);
            obj.setProductDescription(rs.getString(idx++));
            rs.close();
            stmt.close();

            // WEARER
            sqlStatement = "SELECT sy.staynr \n" +
                    "       , we.wearer_id, w.wearernumber, w.fullname \n" +
                    "       , c.customer_id, c.customernumber, c.name \n" +
                    "       , uir.uniqueitem_id, COALESCE(uir.lastoutroute_id, uir.plannedoutroute_id, -1), COALESCE(uir.lastoutdate, uir.plannedoutdate) \n" +
                    "FROM uniqueitem ui LEFT OUTER JOIN uniqueitemroute uir ON ui.uniqueitem_id = uir.uniqueitem_id \n" +
                    "     , uniqueitemnonpool uin, weareremployment we, wearer w, customer c \n" +
                    "     , stay sy \n" +
                    "WHERE ui.uniqueitem_id = ? \n" +
                    "      AND ui.uniqueitem_id = uin.uniqueitem_id \n" +
                    "      AND uin.weareremployment_id = we.weareremployment_id \n" +
                    "      AND we.wearer_id = w.wearer_id \n" +
                    "      AND w.customer_id = c.customer_id \n" +
                    "      AND ui.stay_id = sy.stay_id ";
            // Column 9 is COALESCE(lastoutroute_id, plannedoutroute_id, -1), so it is never null.
            // Column 10 falls back from the last out date to the planned out date.
            idx = 1;
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(idx++, obj.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                obj.setStayNr(rs.getInt(idx++));
                obj.setWearerId(rs.getLong(idx++));
                obj.setWearerNumber(rs.getLong(idx++));
                obj.setWearerFullName(rs.getString(idx++));
                obj.setCustomerId(rs.getLong(idx++));
                obj.setCustomerNumber(rs.getLong(idx++));
                obj.setCustomerName(rs.getString(idx++));
                // Column 8 (uir.uniqueitem_id) is skipped and never read. The wasNull check below
                // tests the last column read, which is column 7, the customer name, not the route
                // join.
                ++idx;
                // When the route values are read, idx is already 9, so the route ID comes from
                // column 9 and the date from column 10.
                if (!rs.wasNull()) {
                    obj.setRouteId(rs.getLong(idx++));
                    obj.setRouteDate(rs.getDate(idx++));
                } else {
                    // These increments keep idx moving past the route columns. Nothing is read
                    // after them.
                    ++idx;
                    ++idx;
                }
            }
            rs.close();
            stmt.close();

            // GET THE FLAG FROM THE UNIQUE ITEM FLAG CODE TABLE
            sqlStatement = "SELECT f.code \n" +
                    "FROM uniqueitemflag uif, flag f \n" +
                    "WHERE uif.flag_id = f.flag_id \n" +
                    "      AND uif.uniqueitem_id = ? \n" +
                    "      AND uif.startdate <= ? \n" +
                    "      AND 'Y' = (SELECT fo.show FROM flagoptions fo, dialogs d WHERE fo.flag_id = f.flag_id AND fo.dialog_id = d.dialog_id AND d.code = ?) \n" +
                    "ORDER BY f.priority ASC"; // Ordening will make sure we get the flag with the lowest level of priority

            stmt = conn.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, obj.getID());
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setString(idx++, "OutScan");
            rs = stmt.executeQuery();
            // Rows come in ascending priority, so only the first flag is kept.
            if (rs.next()) {
                idx = 1;
                obj.setFlagCode(rs.getString(idx++));
            }

        } catch (SQLException e) {
            // SQL errors are only logged. The caller gets null, or an item filled in only partly,
            // with no exception.
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return obj;
    }

    @Override
    public boolean uniqueItemExists(String IDCode, long businessUnitID) throws ServerArchipelException {
        // Defaults to honouring the over-all setting.
        return uniqueItemExists(IDCode, businessUnitID, true);
    }

    @Override
    public boolean uniqueItemExists(String IDCode, long businessUnitID, boolean considerOverAllDBSetting) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isOverAll = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
        boolean result = false;

        String strSQL =
                "SELECT 1 FROM \n" +
                        "(\n" +
                        "SELECT t1.businessunit_id as B\n" +
                        "FROM uniqueitem t1\n" +
                        "WHERE t1.primaryid=?\n";
        // The business unit filter is added only for a positive businessUnitID, and only when the
        // over-all setting is ignored or switched off. A zero or negative ID always searches every
        // business unit.
        if ((!considerOverAllDBSetting && businessUnitID > 0) || (considerOverAllDBSetting && !isOverAll && businessUnitID > 0)) {
            strSQL += " AND t1.businessunit_id = ?\n";
        }
        strSQL += "\nUNION ALL\n" +
                "\nSELECT 1 as B\n" +
                "FROM secondaryuniqueitem t2\n" +
                "WHERE t2.secondaryid=?\n";
        if ((!considerOverAllDBSetting && businessUnitID > 0) || (considerOverAllDBSetting && !isOverAll && businessUnitID > 0)) {
            strSQL += " AND t2.businessunit_id = ?\n";
        }
        strSQL += ") K";
        try {
            conn = Transaction.getConnection();

            stmt = conn.prepareStatement(strSQL);
            // Bind parameters
            int i = 1;
            stmt.setString(i++, IDCode);
            // The same condition is repeated here so that the bind parameters stay in step with
            // the placeholders added above.
            if ((!considerOverAllDBSetting && businessUnitID > 0) || (considerOverAllDBSetting && !isOverAll && businessUnitID > 0)) {
                stmt.setLong(i++, businessUnitID);
            }
            stmt.setString(i++, IDCode);
            if ((!considerOverAllDBSetting && businessUnitID > 0) || (considerOverAllDBSetting && !isOverAll && businessUnitID > 0)) {
                stmt.setLong(i++, businessUnitID);
            }
            rs = stmt.executeQuery();
            // Any row from either half counts as existing. On an SQL error the method returns
            // false.
            result = rs.next();

        } catch (SQLException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
        return result;
    }

    @Override
    public PackingNote getPackingNoteNumberForUniqueItem(long uniqueItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        PackingNote packingNote = null;
        try {

            // Picks the delivery scan whose timestamp equals the item's last out-scan date. If two
            // scans share that timestamp, the subquery returns more than one row and raises an
            // error. That error is caught below and the method returns null.
            sqlStatement = "  select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE \r\n" +
                    "  from PACKINGNOTE PN \r\n" +

                    " where PN.PACKINGNOTE_ID = \r\n" +
                    // Get the most recent packing note ID that is in the delivery scan table
                    // for this unique item.
                    "       (select DS.PACKINGNOTE_ID\r\n" +
                    "          from UNIQUEITEM UI, DELIVERYSCAN DS \r\n" +

                    "         where UI.UNIQUEITEM_ID = ? \r\n" +
                    "           and DS.UNIQUEITEM_LINK_ID = ? \r\n" +
                    "           and DS.SCANTIMESTAMP = UI.LASTOUTSCANDATE) ";

            stmt = con.prepareStatement(sqlStatement);
            // Both placeholders take the same item ID, once for the item and once for the delivery
            // scan link.
            stmt.setLong(1, uniqueItemID);
            stmt.setLong(2, uniqueItemID);
            rs = stmt.executeQuery();
            // Returns null when there is no matching scan or packing note.
            if (!rs.next()) {
                return null;
            }
            // The packing note exists
            packingNote = new PackingNote(rs.getLong(1));
            packingNote.setNoteNumber(rs.getLong(2));
            packingNote.setDeliveryDate(rs.getDate(3));
            return packingNote;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long getFinishingMethodForNonUniqueItem(long id) throws ServerArchipelException {
        // Returns -1 when no finishing method is found or the value cannot be turned into a long.
        long fmID = -1;
        //get finishing method
        String sqlString = " SELECT WI.FINISHINGMETHOD_ID " +
                " FROM uniqueitemnonpool UInp, WEARERINVENTORY WI " +
                " WHERE UInp.WEARERINVENTORY_ID=WI.WEARERINVENTORY_ID ";
        SelectionCriteria sc = new SelectionCriteria();
        // Restricts the rows to the given unique item.
        sc.addCondition("uinp.uniqueitem_id", 1, id, 9);
        fmID = ABSNumberUtils.toLong(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
        return fmID;
    }

    @Override
    public ArrayList getNonPoolItemsForRecall(long cust_id) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Only items in circulation are candidates for recall.
        long statusIDInCirc = getStatusInCirculationID();
        Date currentDate = new Date(System.currentTimeMillis());
        ArrayList a = new ArrayList();
        try {
            // The inner join to uniqueitemflag means an item with several recall flags that have
            // already started appears once for each such flag. The outer join on the secondary ID
            // means an item with several secondary IDs appears once for each of those IDs.
            String sqlStatement =
                    // Get information about the flagged unique items of this customer
                    "select ui.uniqueitem_id, \n" +
                            "       ui.businessunit_id,\n" +
                            "       we.weareremployment_id,\n" +
                            "       ui.primaryid,\n" +
                            "       sc.secondaryid,\n" +
                            "       uifi.lastissuedate,\n" +
                            "       pr.code,\n" +
                            "       ui.washestotal,\n" +
                            "       ui.sizedefinition_id,\n" +
                            "       sz.code\n" +

                            "  from uniqueitemnonpool   uinp,\n" +
                            "       uniqueitem          ui left outer join secondaryuniqueitem sc " +
                            "  on  ui.uniqueitem_id = sc.uniqueitem_id,\n" +
                            "       weareremployment    we,\n" +
                            "       distributionpoint   dp,\n" +
                            "       department          dep,\n" +
                            "       product             pr,\n" +
                            "       sizedefinition      sz, \n" +
                            "       uniqueitemflag      uif, \n" +
                            "       flag                f,\n" +
                            "       uniqueitemfixedinfo uifi\n" +

                            " where ui.uniqueitem_id = uinp.uniqueitem_id\n" +
                            "   and uinp.weareremployment_id = we.weareremployment_id\n" +
                            "   and we.distributionpoint_id = dp.distributionpoint_id\n" +
                            "   and dp.department_id = dep.department_id\n" +
                            "   and dep.customer_id = ?\n" +
                            "   and ui.product_id = pr.product_id\n" +
                            "   and ui.sizedefinition_id = sz.sizedefinition_id\n" +
                            "   and ui.status_id = ?\n" +
                            "   and ui.uniqueitem_id = uif.uniqueitem_id\n" +
                            "   and uif.flag_id = f.flag_id\n" +
                            "   and f.recallitemfromgarmdisp = 'Y'\n" +
                            // Only consider flags that should appear (made visible) before the
                            // date this operation is executed
                            "   and uif.startdate <= ?\n" +
                            "   and ui.uniqueitem_id = uifi.uniqueitem_id \n" +
                            "   and we.garmentdispenser_id is not null \n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, cust_id);
            stmt.setLong(index++, statusIDInCirc);
            stmt.setDate(index++, currentDate);
            rs = stmt.executeQuery();
            // Column order in the select list decides which value lands where, so the select list
            // and these reads must change together.
            while (rs.next()) {
                int idx = 1;

                // Extract information
                UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(idx++));
                ui.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ui.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
                // Get wearer employment info
                genericLoadInfo(ui.getWearerEmployment());
                ui.setPrimaryID(rs.getString(idx++));
                ui.setSecondaryID(rs.getString(idx++));
                // The fixed info and the product are placeholders with ID -1, holding only the
                // fields read here.
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(-1));
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(idx++));
                ui.setProduct(new Product(-1));
                ui.getProduct().setCode(rs.getString(idx++));
                ui.setWashesTotal(rs.getInt(idx++));
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                ui.getSizeDefinition().setCode(rs.getString(idx++));

                a.add(ui);
            }
        } catch (Exception e) {
            // On an error, the rows collected so far are still returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        } // end try catch
        return a;
    } // end method


    @Override
    public ArrayList<StockRoomLocation> getStandardStockroomLocations(UniqueItem ui, long managingBU, long targetStockroom) throws ServerArchipelException {
        // Try to get compatible stock room location for this unique item and stock room.
        SelectionCriteria sc = new SelectionCriteria();
        // Every condition below must be met for a location to be proposed.
        sc.addCondition("stockRoomID", 1, targetStockroom, 9);
        sc.addCondition("productID", 1, ui.getProduct().getID(), 9);
        sc.addCondition("productCode", 1, ui.getProduct().getCode(), 9);
        sc.addCondition("productVolumeUnits", 1, ui.getProduct().getVolumeUnits(), 9);
        sc.addCondition("sizeDefinitionID", 1, ui.getSizeDefinition().getID(), 9);
        // A customer condition is added only when the item has a related customer.
        if (ui.getRelatedCustomer() != null) {
            sc.addCondition("customerRelatedID", 1, ui.getRelatedCustomer().getID(), 9);
        }
        sc.addCondition("customerOwned", 1, ui.isCustomerOwned(), 9);
        // If ui is "new garment" then new garment compatible locations are proposed, otherwise
        // used garment compatible locations are proposed.
        String gradeAllowed = ((ui.getUniqueItemFixedInfo().getQualityGrade().isNewGarment())
                ? "N" : "U");
        sc.addCondition("gradeAllowed", 1, new String(gradeAllowed), 9);
        sc.addCondition("noBlock", 2, 11L, 9);
        sc.addCondition("noService", 2, 8L, 9);

        // Find the stock room locations that are suited for this garment transfer
        ArrayList<StockRoomLocation> availableLocations = pdStockRoomLocation.getAvailableLocations(sc, true, null);
        return availableLocations;
    }


}
