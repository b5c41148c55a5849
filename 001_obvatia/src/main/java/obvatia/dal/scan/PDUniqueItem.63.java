package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.scan.DTOUniqueItemToBeProcessedRouteReturns;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    private ScanService scanService;

    @Override
    public UniqueItem getUniqueItemShortInfoForScanRecord(long uniqueItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select UI.UNIQUEITEM_ID,\r\n" +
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
                " where UI.UNIQUEITEM_ID = ?\r\n";

            // The select list order must match the index++ reads below; adding or moving a column
            // shifts every later getter.
            stmt = con.prepareStatement(sqlStatement); // UNIQUEITEM_ID = ?

            stmt.setLong(1, uniqueItemID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                int index = 1;
                UniqueItem uniqueItem = new UniqueItemPool(rs.getLong(index++));   // UNIQUEITEM_ID,

                uniqueItem.setPrimaryID(rs.getString(index++));  // PRIMARYID,
                uniqueItem.setRelatedCustomer(new Customer(rs.getLong(index++))); // RELATEDCUSTOMER_ID,
                uniqueItem.setProduct(new Product(rs.getLong(index++))); // PRODUCT_ID,
                uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(index++))); // SIZEDEFINITION_ID,
                uniqueItem.setStay(new Stay(rs.getLong(index++))); // STAY_ID,
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // previous stay from id 0; without the check a Stay(0) would be set.
                long id = rs.getLong(index++); // PREVSTAY_ID
                if (!rs.wasNull()) {
                    uniqueItem.setPrevStay(new Stay(id));
                }
                uniqueItem.setStatus(new Status(rs.getLong(index++))); // STATUS_ID,
                // Any value other than exactly "Y", including null, reads as not customer owned.
                uniqueItem.setCustomerOwned("Y".equals(rs.getString(index++))); // CUSTOMEROWNED
                uniqueItem.setPoolItem(rs.getInt(index++)); // POOLITEM
                // The fixed info object is always created even when the outer join found no
                // UNIQUEITEMFIXEDINFO row; its fields then stay null.
                uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
                uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(index++)); // FIRSTISSUEDATE
                // Last column, so index is read without incrementing.
                id = rs.getLong(index); // QUALITYGRADE_ID
                if (!rs.wasNull()) {
                    uniqueItem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));
                }

                return uniqueItem;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateDistributionPointForDeliverMatFromMatCarryUnit(long uniqueItemID, long distributionPointID)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                "update UNIQUEITEM    set UNIQUEITEM.DISTRIBUTIONPOINT_ID = ?,  \t\t\t" +
                "UNIQUEITEM.LASTDISTRIBUTIONPOINT_LINK_ID = UNIQUEITEM.DISTRIBUTIONPOINT_ID,        " +
                "UNIQUEITEM.SYSTEMUSER_ID   = ?,        " +
                "UNIQUEITEM.TIMESTAMP       = ?  " +
                "where UNIQUEITEM.UNIQUEITEM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Zero or a negative id clears the distribution point by writing NULL.
            if (distributionPointID > 0) {
                stmt.setLong(index++, distributionPointID); // UNIQUEITEM.DISTRIBUTIONPOINT_ID
            } else {
                stmt.setNull(index++, Types.NUMERIC);
            }
            stmt.setLong(index++, getSession().getSysUserProfile().getID()); // UNIQUEITEM.SYSTEMUSER_ID
            stmt.setTimestamp(index++, new Timestamp((new java.util.Date()).getTime())); // UNIQUEITEM.TIMESTAMP
            stmt.setLong(index++, uniqueItemID); // UNIQUEITEM.UNIQUEITEM_ID
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateSecondaryIDBU(long id, long newBUID) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;

        try {

            con = Transaction.getConnection();
            String sqlStatement = "update SECONDARYUNIQUEITEM " +
                "set BUSINESSUNIT_ID = ?, " +
                "SYSTEMUSER_ID = ?, " +
                "TIMESTAMP = ?  " +
                "where UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, newBUID); // BUSINESSUNIT_ID,
            stmt.setLong(2, getSysUserID()); // SYSTEMUSER_ID,
            stmt.setTimestamp(3, new Timestamp((new java.util.Date()).getTime())); // TIMESTAMP,

            stmt.setLong(4, id); // UNIQUEITEM_ID
            stmt.execute();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long getUniqueItemWithoutReplacementWol(String codeID, long wearerInventoryID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long resultUI = -1;

        try {
            String sqlStatement = "select UI.UNIQUEITEM_ID " +
                " from UNIQUEITEM UI " +
                " join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" +
                " where UINP.WEARERINVENTORY_ID = ? " +
                "  and UI.PRIMARYID = ? " +
                "  and UINP.REPLACEMENTWORKORDERLINE_ID is null\n" +
                "   and rownum <= 1";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, wearerInventoryID);
            stmt.setString(idx, codeID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                resultUI = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultUI;
    }

    @Override
    public void loadRagInBatchUniqueItem(UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int idx = 1;

        try {
            String sqlStatement = "select ui.PRIMARYID," +
                "       we.WEAREREMPLOYMENT_ID," +
                "       w.WEARER_ID," +
                "       w.WEARERNUMBER," +
                "       w.FULLNAME," +
                "       c.CUSTOMER_ID," +
                "       c.CUSTOMERNUMBER," +
                "       c.NAME," +
                "       p.PRODUCT_ID," +
                "       p.CODE," +
                getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())) +
                ",        sd.SIZEDEFINITION_ID," +
                "       sd.CODE," +
                "       ui.STATUS_ID," +
                "       ui.PREVSTATUS_ID," +
                "       ui.STAY_ID," +
                "       ui.PREVSTAY_ID," +
                "       uifi.ENDDATEFULLRENT " +
                " from UNIQUEITEM ui " +
                " join UNIQUEITEMNONPOOL uinp on uinp.UNIQUEITEM_ID = ui.UNIQUEITEM_ID " +
                " join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = uinp.WEAREREMPLOYMENT_ID " +
                " join WEARER w on w.WEARER_ID = we.WEARER_ID " +
                " join CUSTOMER c on c.CUSTOMER_ID = w.CUSTOMER_ID " +
                " join PRODUCT p on p.PRODUCT_ID = ui.PRODUCT_ID " +
                " join SIZEDEFINITION sd on sd.SIZEDEFINITION_ID = ui.SIZEDEFINITION_ID " +
                " join UNIQUEITEMFIXEDINFO uifi on uifi.UNIQUEITEM_ID = ui.UNIQUEITEM_ID" +
                " where ui.UNIQUEITEM_ID = ?";
            stmt = con.prepareStatement(sqlStatement); // UNIQUEITEM_ID = ?
            // idx is 1 here; it is reset before reading because the same variable is reused.
            stmt.setLong(idx, uniqueItemNonPool.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                uniqueItemNonPool.setPrimaryID(rs.getString(idx++)); // .PRIMARYID,
                uniqueItemNonPool.getWearerEmployment().setID(rs.getLong(idx++)); // .WEAREREMPLOYMENT_ID,
                uniqueItemNonPool.getWearerEmployment().getWearer().setID(rs.getLong(idx++)); // .WEARER_ID,
                uniqueItemNonPool.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++)); // .WEARERNUMBER,
                uniqueItemNonPool.getWearerEmployment().getWearer().setFullName(rs.getString(idx++)); // .FULLNAME,
                uniqueItemNonPool.getWearerEmployment().getWearer().getCustomer().setID(rs.getLong(idx++)); // .CUSTOMER_ID,
                uniqueItemNonPool.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(idx++)); // .CUSTOMERNUMBER,
                uniqueItemNonPool.getWearerEmployment().getWearer().getCustomer().setName(rs.getString(idx++)); // .NAME,
                uniqueItemNonPool.setProduct(new Product(rs.getLong(idx++))); // .PRODUCT_ID,
                uniqueItemNonPool.getProduct().setCode(rs.getString(idx++)); // .PRODUCT_ID.CODE,
                // Only the description in the current language is kept, replacing any descriptions
                // the product already had.
                ArrayList allDescriptions = new ArrayList();
                allDescriptions.add(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++))); // Description
                uniqueItemNonPool.getProduct().setAllDescriptions(allDescriptions);
                uniqueItemNonPool.setSizeDefinition(new SizeDefinition(rs.getLong(idx++))); // .SIZEDEFINITION_ID,
                uniqueItemNonPool.getSizeDefinition().setCode(rs.getString(idx++)); // .SIZEDEFINITION_ID.CODE,
                uniqueItemNonPool.setStatus(new Status(rs.getLong(idx++))); // .STATUS_ID,
                // Null previous status and stay become null references rather than id-0 objects,
                // so callers can test for null.
                long idPrevStatus = rs.getLong(idx++); // PREVSTATUS_ID
                if (rs.wasNull()) {
                    uniqueItemNonPool.setPrevStatus(null);
                } else {
                    uniqueItemNonPool.setPrevStatus(new Status(idPrevStatus));
                }
                uniqueItemNonPool.setStay(new Stay(rs.getLong(idx++))); // .STAY_ID,
                long idPrevStay = rs.getLong(idx++); // PREVSTAY_ID
                if (rs.wasNull()) {
                    uniqueItemNonPool.setPrevStay(null);
                } else {
                    uniqueItemNonPool.setPrevStay(new Stay(idPrevStay));
                }
                uniqueItemNonPool.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
                uniqueItemNonPool.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(idx++)); // uifi.ENDDATEFULLRENT,
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public UniqueItem getUniqueItemByIDCodeForRA(long wearerInventoryID, long stopID, String idCode)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItem uniqueItem = null;

        int index = 1;
        try {
            String sqlStatement = "select UI.UNIQUEITEM_ID\r\n" +
                "  from UNIQUEITEM UI\r\n" +
                "  left outer join SECONDARYUNIQUEITEM SUI\r\n" +
                "    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
                " where UI.BUSINESSUNIT_ID =\r\n" +
                "       (select CA.PROCESSBUSINESSUNIT_ID\r\n" +
                "          from CUSTOMERACTIVITIES CA\r\n" +
                "          join PRODUCTGROUP PG\r\n" +
                "            on CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +
                "          join PRODUCT P\r\n" +
                "            on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n" +
                "          join WEARERINVENTORY WI\r\n" +
                "            on WI.PRODUCT_ID = P.PRODUCT_ID\r\n" +
                "         where WI.WEARERINVENTORY_ID = ?\r\n" +
                "           and CA.CUSTOMER_ID =\r\n" +
                "               (select CUSTOMER_LINK_ID from STOP S where S.STOP_ID = ?))\r\n" +
                "   and (UI.PRIMARYID = ? or SUI.SECONDARYID = ?)";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(index++, wearerInventoryID);
            stmt.setLong(index++, stopID);
            stmt.setString(index++, idCode);
            stmt.setString(index, idCode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                uniqueItem = new UniqueItemNonPool(rs.getLong(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItem;
    }

    @Override
    public List<DTOUniqueItemToBeProcessedRouteReturns> getUniqueItemsDTOForStatusUpdate(long wearerInventoryID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<DTOUniqueItemToBeProcessedRouteReturns> uniqueItems = new ArrayList<>();

        try {
            String sqlStatement = "select distinct (UI.UNIQUEITEM_ID)," +
                "       UI.PRIMARYID," +
                "       UINF.REASONCODE_ID," +
                "       W.DATEINACTIVE," +
                "       WI.DATEINACTIVE," +
                "      (select max(NONUI.ISSUEDATE)" +
                "         from NONUNIQUEITEM NONUI" +
                "        where NONUI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID) as ISSUEDATE," +
                "       UI.REPLACEMENTWORKORDER_ID " +
                " from UNIQUEITEM UI " +
                " join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
                " join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID " +
                " join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " +
                " join WEARER W on W.WEARER_ID = WE.WEARER_ID " +
                " join UNIQUEITEMFIXEDINFO UINF on UINF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" +
                " where UINP.WEARERINVENTORY_ID = ? " +
                "  and UI.STATUS_ID = ?";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, wearerInventoryID);
            stmt.setLong(index++, appServerCache.getStatusID("UI",
                "70", this.getSession().getLocale()));

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;

                DTOUniqueItemToBeProcessedRouteReturns dto = new DTOUniqueItemToBeProcessedRouteReturns();
                dto.setID(rs.getLong(index++)); // .UNIQUEITEM_ID,
                dto.setUniqueItemPrimaryID(rs.getString(index++)); // .PRIMARYID,
                dto.setWearerInventoryID(wearerInventoryID); // .WEARERINVENTORY_ID
                dto.setReasonCodeID(rs.getLong(index++)); // .UNIQUEITEMFIXEDINFO.REASONCODE_ID
                dto.setWearerEndDate(rs.getDate(index++)); // .WEARER.DATEINACTIVE
                dto.setWearerInventoryEndDate(rs.getDate(index++)); // .WEARERINVENTORY.DATEINACTIVE
                dto.setIssueDate(rs.getDate(index++)); // .ISSUEDATE
                long idReplacementWorkOrder = rs.getLong(index++); // .REPLACEMENTWORKORDER_ID
                // A null replacement work order is mapped to -1, since getLong alone would give 0.
                dto.setReplacementWorkOrderID(rs.wasNull() ? -1 : idReplacementWorkOrder);
                uniqueItems.add(dto);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItems;
    }

    /**
     * Updates stay and status for passed Unique Item.
     *
     * @param uniqueItemID Unique Item ID
     * @param stayID       stay ID
     * @param statusID     status ID
     */
    @Override
    public void updateStayAndStatusForUniqueItem(long uniqueItemID, long stayID, long statusID)
        throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement = "update UNIQUEITEM\r\n" +
                "   set PREVSTAY_ID      = STAY_ID," +
                "        STAY_ID          = ?," +
                "        STAYCHANGEDATE   = ?," +
                "        PREVSTATUS_ID    = STATUS_ID," +
                "        STATUS_ID        = ?," +
                "        STATUSCHANGEDATE = ?," +
                "        LASTSCANDATE     = ?," +
                "        SYSTEMUSER_ID    = ?," +
                "        TIMESTAMP        = ?" +
                "  where UNIQUEITEM_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, stayID); // .STAY_ID,
            stmt.setTimestamp(index++, new Timestamp((new java.util.Date()).getTime())); // .STAYCHANGEDATE,
            stmt.setLong(index++, statusID); // .STATUS_ID,
            stmt.setTimestamp(index++, new Timestamp((new java.util.Date()).getTime())); // .STATUSCHANGEDATE,
            stmt.setTimestamp(index++, new Timestamp((new java.util.Date()).getTime())); // .LASTSCANDATE,
            stmt.setLong(index++, this.getSysUserID()); // .SYSTEMUSER_ID,
            stmt.setTimestamp(index++, new Timestamp((new java.util.Date()).getTime())); // .TIMESTAMP

            stmt.setLong(index, uniqueItemID); // .UNIQUEITEM_ID = ?
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public UniqueItemDTO getSystemUserAndTimestampUniqueItem(long uniqueItemId) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long systemUserId = -1;
        Timestamp timestamp = null;
        String primaryId = null;
        UniqueItemDTO uniqueItemDto = new UniqueItemDTO();

        try {
            con = Transaction.getConnection();
            String sqlStatement = "select PRIMARYID, SYSTEMUSER_ID, TIMESTAMP \n" +
                "\t from UNIQUEITEM \n" +
                " where UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx, uniqueItemId); // UNIQUEITEM_ID = ?

            rs = stmt.executeQuery();
            if (rs.next()) {
                // idx starts at 1 from binding the parameter and is reused here for column reads.
                primaryId = rs.getString(idx++); // PRIMARYID
                systemUserId = rs.getLong(idx++); // SYSTEMUSER_ID
                timestamp = rs.getTimestamp(idx);
            }

            uniqueItemDto.setIdCode(primaryId); // PRIMARYID
            uniqueItemDto.setSystemUserId(systemUserId); // SYSTEMUSER_ID
            uniqueItemDto.setTimestampObj(timestamp);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return uniqueItemDto;
    }

    /**
     * This method is to create Unique Items in Batch with the specified quantity.
     */
    @Override
    public List<? extends UniqueItem> generateUniqueItemInBatch(Map<? extends UniqueItem, Integer> uniqueItemQtyMap)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtLink = null;
        List<UniqueItem> uiList = new ArrayList<>();

        try {
            long sysUserID = getSysUserID();
            stmt = con.prepareStatement(CREATE);
            stmtLink = con.prepareStatement("insert into UNIQUEITEM_LINK(" +
                "         UNIQUEITEM_LINK_ID," +
                "         UNIQUEITEM_ID," +
                "         RAGGEDITEM_ID," +
                "         SYSTEMUSER_ID," +
                "         TIMESTAMP)" +
                "     values ( ?, ?, null, ?, ? ) ");

            for (Map.Entry<? extends UniqueItem, Integer> uniqueItemEntry : uniqueItemQtyMap.entrySet()) {
                for (int i = 0; i < uniqueItemEntry.getValue(); i++) {

                    // Each row is a copy of the template, and the fixed info is copied too, so the
                    // rows never share a fixed info object with the template or with one another;
                    // the fixed info shares the item's id.
                    UniqueItem uniqueItem = (UniqueItem) uniqueItemEntry.getKey().makeCopy();
                    // The id is fetched on the transaction connection once per row, before the
                    // insert runs.
                    uniqueItem.setID(this.getTableNextID(Transaction.getConnection(), "UNIQUEITEM"));
                    UniqueItemFixedInfo uniqueItemFixedInfo = (UniqueItemFixedInfo) uniqueItem
                        .getUniqueItemFixedInfo().makeCopy();
                    uniqueItemFixedInfo.setID(uniqueItem.getID());
                    uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

                    // The primary id is generated once per row from the item's business unit.
                    uniqueItem.setPrimaryID(
                        scanService.generateIdCodeBU(1, uniqueItem.getBusinessUnit().getID(),
                            uniqueItem.getBusinessUnit().getCode()));

                    int index = 1;
                    stmt.setLong(index++, uniqueItem.getID()); // UNIQUEITEM_ID = ?

                    // createStatement binds the remaining columns starting at index 2, right after
                    // the id.
                    createStatement(stmt, sysUserID, true, index, uniqueItem);

                    // add to link file
                    createLink(stmtLink, uniqueItem, sysUserID);
                    // The sequence number is changed only after the insert values were bound, so
                    // the inserted row keeps the template's number; only the returned object gets
                    // it plus i. Example: template 5, quantity 3 gives returned numbers 5, 6 and
                    // 7.
                    if (uniqueItem instanceof UniqueItemNonPool) {
                        // increment the seq Number
                        ((UniqueItemNonPool) uniqueItem).setGarmentSequenceNumber(
                            ((UniqueItemNonPool) uniqueItem).getGarmentSequenceNumber() + i);
                    }

                    uiList.add(uniqueItem);

                    stmt.addBatch();
                    stmtLink.addBatch();
                }
            }

            // The items batch must run before the links batch, since each link row points to a new
            // UNIQUEITEM_ID.
            stmt.executeBatch();
            stmtLink.executeBatch();

            // Runs only after both batches succeed; on error the exception is handled and the list
            // built so far is still returned.
            triggerAfterInsertInBatch(uiList);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(stmtLink);
        }
        return uiList;
    }
}
