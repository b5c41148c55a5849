package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.wof.UniqueItemValidationDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.wof.response.WorkOrderFulfillmentModificationDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public void updatePrimaryID(long uniqueItemID, String primaryID)
            throws ServerArchipelException
    {
        Connection      con = null;
        PreparedStatement stmt = null;
        long currentTime = System.currentTimeMillis();

        try {
            con = Transaction.getConnection();
            String sqlStatement =
                    "update UNIQUEITEM UI \r\n" +
                    "   set UI.PRIMARYID = ?, " +
                    "\t\t\t\tUI.SYSTEMUSER_ID = ?, " +
                    "\t\t\t\tUI.TIMESTAMP = ? \r\n" +
                    " where UI.UNIQUEITEM_ID = ? \r\n";
            // The connection belongs to the current transaction, so only the statement is closed;
            // commit and connection closing are left to the transaction.
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setString(idx++, primaryID);
            // The user ID comes from the session profile here, while the other updates use
            // getSysUserID.
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++,  new Timestamp(currentTime));
            stmt.setLong(idx++, uniqueItemID);

            // An unknown unique item ID updates no rows and raises no error.
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateStatusTo(long uiID, long statusID)
                throws ServerArchipelException {
            Connection con = null;
            PreparedStatement stmt = null;

            try {
                con = Transaction.getConnection();
                String sqlStatement =
                    "update UNIQUEITEM UI " +
                    "   set UI.STATUSCHANGEDATE = sysdate, " +
                    "       UI.PREVSTATUS_ID    = UI.STATUS_ID, " +
                    "       UI.STATUS_ID        = ?, " +
                    "       UI.SYSTEMUSER_ID    = ?, " +
                    "       UI.TIMESTAMP        = ? " +
                    " where UI.UNIQUEITEM_ID = ? ";

                stmt = con.prepareStatement(sqlStatement);
                int index = 1;

                stmt.setLong(index++, statusID);
                stmt.setLong(index++, getSysUserID());
                stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.setLong(index++, uiID);
                stmt.executeUpdate();

            } catch (Exception ex) {
            	ExceptionHandlerServer.handle(ex);
            } finally {
                DbUtils.close(stmt);
            }
        }

    @Override
    public void insertModificationsFromNonUniqueItemForSmartBarcode(long uniqueItemID, long wearerInventoryID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtInsert = null;
        ResultSet rs = null;
        try {
            String sqlSelectStatement =
                "select WIM.MODIFICATION_ID, WIM.SEQUENCENUMBER " +
                "     from WEARERINVENTORYMODIFICATION WIM " +
                "    where WIM.WEARERINVENTORY_ID = ?";

            String sqlInsertStatement =
                "insert into UNIQUEITEMMODIFICATION  " +
                " (UNIQUEITEM_ID, " +
                "   MODIFICATION_ID, " +
                "   SEQUENCENUMBER, " +
                "   SYSTEMUSER_ID, " +
                "   timestamp) " +
                "   values " +
                "  (?, ?, ?, ?, ?)";

            stmt = con.prepareStatement(sqlSelectStatement);
            int index = 1;

            stmt.setLong(1, wearerInventoryID);

            rs = stmt.executeQuery();

            stmtInsert = con.prepareStatement(sqlInsertStatement);

            // One insert runs per wearer inventory modification; if there are none, nothing is
            // inserted and no error occurs.
            while (rs.next())
            {
            	index = 1;
				stmtInsert.setLong(index++, uniqueItemID);
				stmtInsert.setLong(index++, rs.getLong(1));
				// The sequence number is read as a short and widened to long for the insert; it is
				// copied unchanged so the order of the modifications stays the same on the unique
				// item.
				stmtInsert.setLong(index++, rs.getShort(2));
				stmtInsert.setLong(index++, getSysUserID());
				stmtInsert.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
				stmtInsert.executeUpdate();
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtInsert);
        }

    }

    @Override
    public boolean existsWorkOrderReplacementForUniqueItem(long uniqueItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement = "select UI.REPLACEMENTWORKORDER_ID " +
                                  "  from UNIQUEITEM UI " +
                                  " where UI.UNIQUEITEM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,  uniqueItemID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                // A null or zero replacement work order both read as 0 here, so either means no
                // replacement; an unknown unique item also gives false.
                result = rs.getLong(1) > 0;
            }
        }
        catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public List<Long> updateFlaggedUniqueItemNonPoolChargedForLossStatus(long wearerInvID, java.sql.Date invDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> uiIdList = new ArrayList<Long>();
        List<Long> uiPrimaryIdList = new ArrayList<Long>();
        // Both auto flags are looked up before the try block, so a failed lookup is not passed to
        // the exception handler below.
        Flag autoReplacementFlag = appServerCache.getAutoFlag(4);
        Flag autoDecreaseFlag    = appServerCache.getAutoFlag(7);
        try {
            String sqlStatement =
                    "select UNIQUEITEM_ID " +
                    "\t from UNIQUEITEMNONPOOL " +
                    " where WEARERINVENTORY_ID = ? " +
                    "   and UNIQUEITEM_ID in " +
                    "       (select uinp.UNIQUEITEM_ID " +
                    "         from UNIQUEITEMNONPOOL uinp " +
                    "\t\t\t\t\tjoin UNIQUEITEM ui on ui.UNIQUEITEM_ID = uinp.UNIQUEITEM_ID " +
                    "         join UNIQUEITEMFLAG UIF on uif.UNIQUEITEM_ID = ui.UNIQUEITEM_ID " +
                    "         where uinp.WEARERINVENTORY_ID = ? " +
                    "           and uif.FLAG_ID in (?, ?) " +
                    "           and uif.STARTDATE <= ?)";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, wearerInvID);
            stmt.setLong(idx++, wearerInvID);
            stmt.setLong(idx++, autoReplacementFlag.getID());
            stmt.setLong(idx++, autoDecreaseFlag.getID());
            // Only flags with a start date on or before the inventory date count; the wearer
            // inventory ID is bound twice, once for the outer query and once for the subquery.
            stmt.setDate(idx++, invDate);

            rs = stmt.executeQuery();
            while (rs.next()) { // Get the flagged unique items of this wearer inventory
                uiIdList.add(rs.getLong(1));
            }
            // The first result set and statement are closed here because stmt and rs are reused
            // below, and the finally block closes only the last ones.
            DbUtils.close(rs, stmt);

            // Skipped when nothing is flagged, because an empty IN list would make the generated
            // SQL invalid; the method then returns an empty list.
            if (!uiIdList.isEmpty()) {
                // Mark all of these as charged for loss
            	String whereUiIdList = " where " + prepareConditionsForSqlInSplitted("UNIQUEITEM_ID",uiIdList, uiIdList.size());

                sqlStatement =
                    "update UNIQUEITEMNONPOOL " +
                    "set CHARGEDFORLOSS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + whereUiIdList;

                stmt = con.prepareStatement(sqlStatement);

                idx = 1;
                stmt.setString(idx++, "Y");
                stmt.setLong(idx++, getSysUserID());
                stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

                stmt.executeUpdate();
                DbUtils.close(stmt);

                // This reuses the same WHERE text, so it reads exactly the rows just marked as
                // charged for loss.
                sqlStatement = "select PRIMARYID from UNIQUEITEM " + whereUiIdList;
                stmt = con.prepareStatement(sqlStatement);

                rs = stmt.executeQuery();
                while (rs.next()) { // Get the primary ids of the items now charged for loss
                    uiPrimaryIdList.add(rs.getLong(1));
                }


            }
        }
        catch (Exception e)
        {
        	ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // The primary IDs are returned, not the unique item IDs, and they are read as numbers.
        return uiPrimaryIdList;


    }

    @Override
    public int getNumberOfFlaggedUniqueItems(long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final long autoReplacementFlagID = appServerCache.getAutoFlag(4).getID();
        final long autoDecreaseFlagID    = appServerCache.getAutoFlag(7).getID();
        int nrOfItems = 0;

        try {
            // distinct makes an item with both auto flags count once; items already charged for
            // loss are left out, so this count drops after
            // updateFlaggedUniqueItemNonPoolChargedForLossStatus runs for the same inventory.
            String sqlStatement =
                "select count(distinct UINP.UNIQUEITEM_ID) " +
                "  from UNIQUEITEMNONPOOL UINP " +
                "  join UNIQUEITEM UI " +
                "    on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " +
                "  join UNIQUEITEMFLAG UIF " +
                "    on UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
                " where UIF.FLAG_ID in (?, ?) " +
                "   and UINP.WEARERINVENTORY_ID = ?" +
                "   and UINP.CHARGEDFORLOSS = 'N'";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++,  autoReplacementFlagID);
            stmt.setLong(idx++,  autoDecreaseFlagID);
            stmt.setLong(idx++, wearerInventoryID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                nrOfItems = rs.getInt(1);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally
        {
            DbUtils.close(rs, stmt);
        }
        return nrOfItems;
    }

    @Override
    public UniqueItemValidationDTO getUniqueItemByIDCodeForIssue(String idCode) throws ServerArchipelException {
        Connection      conn   = null;
        PreparedStatement stmt   = null;
        ResultSet         rs     = null;
        boolean           isPrimaryFound = false;
        UniqueItemValidationDTO uniqueitem = new UniqueItemValidationDTO();

        boolean isOverAllUniqueGarmentID = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
        long    businessUnitID = getSession().getCurrentBusinessUnit().getID();

        final String selectString =
                "select A.UNIQUEITEM_ID, A.POOLITEM ";

        // Try to find by primary ID
        String sqlForPrimaryID =
                selectString +
                ", B.SECONDARYID\n" +
                " from UNIQUEITEM A left outer join SECONDARYUNIQUEITEM B on A.UNIQUEITEM_ID = B.UNIQUEITEM_ID\n" +
                "  where A.PRIMARYID = ? " +
                " and A.POOLITEM <> 3" +
                ((isOverAllUniqueGarmentID || systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK)) ? "" : " and A.BUSINESSUNIT_ID = ? ");

        // Try to find by secondary ID
        String sqlForSecondaryID =
                selectString +
                ", A.PRIMARYID " +
                " from UNIQUEITEM A join SECONDARYUNIQUEITEM B on B.UNIQUEITEM_ID = A.UNIQUEITEM_ID\n" +
                "  where B.SECONDARYID = ? " +
                " and A.POOLITEM <> 3" +
                ((isOverAllUniqueGarmentID || systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK)) ? "" : " and B.BUSINESSUNIT_ID = ? ");
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(sqlForPrimaryID);

            int index = 1;
            stmt.setString(index++, idCode);
            // The business unit parameter is bound only when the SQL above added the
            // BUSINESSUNIT_ID condition; both checks must stay identical or the parameter count
            // will not match the placeholders.
            if (!isOverAllUniqueGarmentID && !systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK)) {
                stmt.setLong(index, businessUnitID);
            }
            rs = stmt.executeQuery();

            // Only the first matching row is used; if a primary ID matches several rows (one per
            // secondary ID through the outer join), the others are ignored.
            isPrimaryFound = rs.next();

            // The secondary lookup runs only when no row matched by primary ID, so a code that is
            // both a primary and a secondary ID always resolves as primary.
            if (!isPrimaryFound) {
                DbUtils.close(rs, stmt);

                stmt = conn.prepareStatement(sqlForSecondaryID);
                index = 1;
                stmt.setString(index++, idCode);
                if (!isOverAllUniqueGarmentID && !systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK)) {
                    stmt.setLong(index, businessUnitID);
                }

                rs = stmt.executeQuery();
            }
            // When the primary lookup hit, rs is already on its first row, so rs.next() is not
            // called again; the short-circuit matters because a second next() would skip that row.
            if (isPrimaryFound || rs.next())
            {
            	index = 1;
                uniqueitem.setPrimary(isPrimaryFound);
                uniqueitem.setUniqueItemID(rs.getLong(index++));
                uniqueitem.setPoolItem(rs.getInt(index++));
                // Column 3 holds the secondary ID in the primary query and the primary ID in the
                // secondary query, so which code was scanned decides where it goes.
                if (isPrimaryFound) {
                    uniqueitem.setPrimaryCode(idCode);
                    uniqueitem.setSecondaryCode(rs.getString(index));
                } else {
                    uniqueitem.setPrimaryCode(rs.getString(index));
                    uniqueitem.setSecondaryCode(idCode);
                }
            }
        }
        catch(Exception ex)
        {
        	// Errors here go to the handler with the extra false argument, unlike the other
        	// methods; the empty DTO is then returned unless the handler throws.
        	ExceptionHandlerServer.handle(ex,false);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // With no match the DTO is returned as constructed, not null, so callers must check its
        // fields instead of testing for null.
        return uniqueitem;
    }

    @Override
    public List<WorkOrderFulfillmentModificationDTO> getAllModificationsForUniqueItem(long uniqueItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrderFulfillmentModificationDTO> uniqueItemModificationList = new ArrayList<WorkOrderFulfillmentModificationDTO>();
        try{
            con = Transaction.getConnection();
            String sqlStatement =

                " select UIM.MODIFICATION_ID,\n" +
                "       NVL((" + getCFsDescriptionSubSelect("M.MODIFICATION_ID", "MODIFICATION") + "), M.CODE),\n" +
                "       UIM.SEQUENCENUMBER\n" +
                "  from UNIQUEITEMMODIFICATION UIM\n" +
                "  join MODIFICATION M\n" +
                "    on M.MODIFICATION_ID = UIM.MODIFICATION_ID\n" +
                " where UIM.UNIQUEITEM_ID = ?\n" +
                " order by UIM.SEQUENCENUMBER";


            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // The language ID is bound first because the description subselect placed before the
            // WHERE clause takes the first placeholder.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, uniqueItemID);



            rs =  stmt.executeQuery();

            while (rs.next())
            {
                index = 1;
                WorkOrderFulfillmentModificationDTO modification = new WorkOrderFulfillmentModificationDTO();
                modification.setModificationID(rs.getLong(index++));
                modification.setModificationDescription(rs.getString(index++));
                // Rows come in SEQUENCENUMBER order, so the list keeps the order the modifications
                // are applied in.
                modification.setSequenceNumber(rs.getShort(index));
                uniqueItemModificationList.add(modification);
            }

        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return uniqueItemModificationList;
    }

    @Override
    public boolean hasRecentScansAfterOutscan(long uniqueItemID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final long stayInscanID = getStayInscanID();
        final long stayRepairID = getStayRepairID();
        final long stayRewashID = getStayRewashID();
        final long stayCheckPointID = getStayCheckpointScanID();

        try
        {
            String sqlStatement =
                "select 1 " +
                "  from SCAN S " +
                "  join UNIQUEITEM UI " +
                "    on S.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID " +
                " where S.STAY_ID in (?, ?, ?, ?) "+
                "   and S.UNIQUEITEM_LINK_ID = ? " +
                "   and S.SCANTIMESTAMP > UI.LASTOUTSCANDATE  "; // There are scans since last outscan

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, stayInscanID);
            stmt.setLong(index++, stayRepairID);
            stmt.setLong(index++, stayRewashID);
            stmt.setLong(index++, stayCheckPointID);
            stmt.setLong(index, uniqueItemID);

            rs = stmt.executeQuery();

            // Returning inside try still runs the finally block, so the result set and statement
            // are closed before the value is used.
            return rs.next();

        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public UniqueItem getUniqueItemForPAL(String scannedIDCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        try {
            String sqlStatement =
                                    "select UI.UNIQUEITEM_ID,\r\n" +
                                    "       UI.PRIMARYID,\r\n" +
                                    "       UI.RELATEDCUSTOMER_ID,\r\n" +
                                    "       UI.PRODUCT_ID,\r\n" +
                                    "       UI.SIZEDEFINITION_ID,\r\n" +
                                    "       UI.STAY_ID,\r\n" +
                                    "       UI.PREVSTAY_ID,\r\n" +
                                    "       UI.STATUS_ID,\r\n" +
                                    "       UI.CUSTOMEROWNED,\r\n" +
                                    "       UI.POOLITEM,\r\n" +
                                    "       UIFI.FIRSTISSUEDATE,\r\n" +
                                    "       UIFI.QUALITYGRADE_ID\r\n" +
                                    "  from UNIQUEITEM UI\r\n" +
                                    "  left outer join SECONDARYUNIQUEITEM SUI\r\n" +
                                    "    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
                                    "  left outer join UNIQUEITEMFIXEDINFO UIFI\r\n" +
                                    "    on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
                                    " where UI.PRIMARYID = ?\r\n" +
                                    "    or SUI.SECONDARYID = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(index++, scannedIDCode);
            stmt.setString(index  , scannedIDCode);

            rs = stmt.executeQuery();

            // Null means no item has this code as primary or secondary ID; null is also returned
            // after a handled error.
            if (!rs.next()) {
                // no uniqueItem found
                return null;
            }

            return retrieveUniqueItemFromResultSet(rs);

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
            return null;
    }

    // Reads the columns in the order of the select lists of getUniqueItemForPAL and getAllUniqueItemsForMatCarryUnit
    private UniqueItem retrieveUniqueItemFromResultSet(ResultSet rs) throws SQLException {
        int index = 1;
        // Every row is built as a UniqueItemPool, whatever POOLITEM holds.
        UniqueItem uniqueItem = new UniqueItemPool(rs.getLong(index++));
        uniqueItem.setPrimaryID(rs.getString(index++));
        uniqueItem.setRelatedCustomer(new Customer(rs.getLong(index++)));
        uniqueItem.setProduct(new Product(rs.getLong(index++)));
        uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        uniqueItem.setStay(new Stay(rs.getLong(index++)));
        // getLong returns 0 for SQL NULL, so wasNull decides whether a previous stay is set at
        // all.
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
            uniqueItem.setPrevStay(new Stay(id));
        }
        uniqueItem.setStatus(new Status(rs.getLong(index++)));
        // Any value other than "Y", including null, means the item is not customer owned.
        uniqueItem.setCustomerOwned("Y".equals(rs.getString(index++)));
        uniqueItem.setPoolItem(rs.getInt(index++));
        // The fixed info object is always created, even when the outer join found no
        // UNIQUEITEMFIXEDINFO row; the first issue date is then null.
        uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
        uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(index++));
        // The last column is read with the plain index, not index++, because nothing follows it.
        id = rs.getLong(index);
        if (!rs.wasNull()) {
            uniqueItem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));
        }
        return uniqueItem;
    }

    @Override
    public List<UniqueItem> getAllUniqueItemsForMatCarryUnit(long matCarryUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<UniqueItem> uniqueItems = new ArrayList<UniqueItem>();
        try {
            String sqlStatement =
                                    "select UI.UNIQUEITEM_ID,\r\n" +
                                    "       UI.PRIMARYID,\r\n" +
                                    "       UI.RELATEDCUSTOMER_ID,\r\n" +
                                    "       UI.PRODUCT_ID,\r\n" +
                                    "       UI.SIZEDEFINITION_ID,\r\n" +
                                    "       UI.STAY_ID,\r\n" +
                                    "       UI.PREVSTAY_ID,\r\n" +
                                    "       UI.STATUS_ID,\r\n" +
                                    "       UI.CUSTOMEROWNED,\r\n" +
                                    "       UI.POOLITEM,\r\n" +
                                    "       UIFI.FIRSTISSUEDATE,\r\n" +
                                    "       UIFI.QUALITYGRADE_ID\r\n" +
                                    "  from UNIQUEITEM UI\r\n" +
                                    "  left outer join UNIQUEITEMFIXEDINFO UIFI\r\n" +
                                    "    on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
                                    "  join MATCARRYUNITCONTENTS MCUC\r\n" +
                                    "    on (UI.UNIQUEITEM_ID = MCUC.UNIQUEITEM_LINK_ID and\r\n" +
                                    "       MCUC.CONTAINER_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, matCarryUnitID);
            rs = stmt.executeQuery();
            while(rs.next()) {
                uniqueItems.add(retrieveUniqueItemFromResultSet(rs));
            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItems;
    }

}
