package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
	private IPDUniqueItemFlag pdUniqueItemFlag;

    /**
     * Method used to update the washes total of an unique item
     *
     * @param uniqueItemID the Unique Item ID
     * @param washesTotal the total washes in the Unique Item
     * @throws ServerArchipelException if an invocation throws an exception
     */
    @Override
    public void updateUniqueItemWashesTotal(long uniqueItemID, int washesTotal) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        // One captured time feeds the timestamp column so it matches the moment of the call rather
        // than of execution.
        long currentTime = System.currentTimeMillis();
        try {
            con = Transaction.getConnection();
            String sqlStatement = "update UNIQUEITEM UI \n" +
                    "   set UI.WASHESTOTAL = ?, UI.SYSTEMUSER_ID = ?, UI.TIMESTAMP = ? \n" +
                    " where UI.UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setInt(idx++, washesTotal);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(currentTime));
            stmt.setLong(idx++, uniqueItemID);

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Method used to retrieve the Packing note in process for a certain Unique Item
     *
     * @param uniqueItemID The Unique Item ID
     * @return the packing note number, or 0 if none is found
     * @throws ServerArchipelException if an exception is thrown during the method
     */
    @Override
    public long getPackingNoteInProgressForUniqueItem(long uniqueItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        long ret = 0;
        try {
            // Status code "20" in the "PN" group is the in-progress packing note status, resolved
            // through the cache for the session locale.
            long statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
            // The delivery-scan lookup takes precedence; the scan table, matched by delivery note
            // number, is consulted only when it yields no in-progress note, and 0 is returned when
            // neither does.
            sqlStatement = " select COALESCE((select max(PN.NOTENUMBER)\n" +
                    "                  from DELIVERYSCAN DS, PACKINGNOTE PN\n" +
                    "                 where PN.PACKINGNOTE_ID = NVL(DS.PACKINGNOTE_ID, 0)\n" +
                    "                   and DS.UNIQUEITEM_LINK_ID = ?\n" +
                    "                   and DS.BUSINESSUNIT_ID = ?\n" +
                    "                   and PN.STATUS_ID = ?),\n" +
                    "                (select /*+ INDEX(S XIF16SCAN) */\n" +
                    "                  max(PN.NOTENUMBER)\n" +
                    "                   from SCAN S, PACKINGNOTE PN\n" +
                    "                  where PN.NOTENUMBER = S.DELIVERYNOTENUMBER\r\n" +
                    "                    and S.UNIQUEITEM_LINK_ID = ?\n" +
                    "                    and S.BUSINESSUNIT_ID = ?\n" +
                    "                    and PN.STATUS_ID = ?),\n" +
                    "                0) MOSTRECENTDN\r\n" +
                    "  from DUAL";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The six parameters bind two identical triples, one per sub-select: unique item,
            // current business unit, in-progress status.
            stmt.setLong(index++, uniqueItemID);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, statusPackingNoteInProgress);
            stmt.setLong(index++, uniqueItemID);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, statusPackingNoteInProgress);

            rs = stmt.executeQuery();
            // COALESCE over DUAL always yields exactly one row, so ret only stays 0 when both
            // sub-selects find nothing.
            if (rs.next()) {
                ret = rs.getLong(1);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * Method used to return a list of unique items linked to a fabric charge
     *
     * @param fabricChargeID the fabric charge ID
     * @return ArrayList - the list of unique items found
     * @throws ServerArchipelException if an exception is thrown during the method
     */
    @Override
    public ArrayList<UniqueItemPool> getUniqueItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<UniqueItemPool> al = new ArrayList<UniqueItemPool>();
        try {
            con = Transaction.getConnection();
            Language language = getSession().getCurrentLanguage();
            String sqlStatement = "select UI.UNIQUEITEM_ID, "
                    + "       UI.PRIMARYID, "
                    + "       P.PRODUCT_ID, "
                    + "       P.CODE, "
                    + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT")
                    + ", "
                    + "       SD.SIZEDEFINITION_ID, "
                    + "\t\t\t\tSD.CODE, "
                    + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION")
                    + ", "
                    + "       FM.FINISHINGMETHOD_ID, "
                    + "       FM.CODE, "
                    + getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
                    + ", "
                    + "       ST.STAY_ID, "
                    + "       ST.STAYNR, "
                    + getCFsDescriptionSubSelect("ST.STAY_ID", "STAY")
                    + ", "
                    + "       DIP.DISTRIBUTIONPOINT_ID, "
                    + "       DIP.DISTRIBUTIONPOINTNUMBER, "
                    + "       DIP.DESCRIPTION, "
                    + "       D.DEPARTMENT_ID, "
                    + "       C.CUSTOMER_ID, "
                    + "       C.CUSTOMERNUMBER, "
                    + "       C.NAME, "
                    + "       S.STATUS_ID, "
                    + "       S.CODE,"
                    + getCFsDescriptionSubSelect("S.STATUS_ID", "STATUS")
                    + ", "
                    + "       UI.LASTSCANDATE, "
                    + "       UIFC.SYSTEMUSER_ID, "
                    + "       UIFC.TIMESTAMP "
                    + "  from UNIQUEITEMFABRICCHARGE UIFC, UNIQUEITEM UI "
                    + "  left outer join FINISHINGMETHOD FM on UI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
                    + "  left outer join (DISTRIBUTIONPOINT DIP join DEPARTMENT D on DIP.DEPARTMENT_ID = D.DEPARTMENT_ID   "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tjoin CUSTOMER C on D.CUSTOMER_ID = C.CUSTOMER_ID) "
                    + "\t on UI.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID, "
                    + "\tPRODUCT P, SIZEDEFINITION SD, STATUS S, STAY ST "
                    + " where UIFC.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID "
                    + "   and UI.PRODUCT_ID = P.PRODUCT_ID "
                    + "   and UI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                    + "   and UI.STATUS_ID = S.STATUS_ID "
                    + "   and UI.STAY_ID = ST.STAY_ID "
                    + "   and UIFC.FABRICCHARGE_ID = ? "
                    + "\t\tand UI.POOLITEM in (?, ?) "
                    +  " order by UI.PRIMARYID";

            stmt = con.prepareStatement(sqlStatement);

            // The first five placeholders are the language IDs of the five description sub-selects
            // built by getCFsDescriptionSubSelect, which precede every other parameter in the
            // statement text; the loop bound must match the number of those sub-selects.
            for(int idx = 1; idx <= 5; idx++) {
                stmt.setLong(idx, language.getID());
            }

            // Parameter six onward follows the sub-selects: fabric charge, then the two POOLITEM
            // values; moving a sub-select after the where clause would shift every index here.
            int index = 6;

            stmt.setLong(index++, fabricChargeID);
            // Only POOLITEM values 0 and 1 are returned; other pool kinds, such as 3 used by the
            // OR pack updates, are excluded.
            stmt.setLong(index++, 0);   // Poolitem
            stmt.setLong(index++, 1);   // Poolitem

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                UniqueItemPool ui = new UniqueItemPool(rs.getLong(index++));
                ui.setPrimaryID(rs.getString(index++));
                ui.setProduct(new Product(rs.getLong(index++)));
                ui.getProduct().setCode(rs.getString(index++));
                DescriptionObject dob = new DescriptionObject('X', language, rs.getString(index++));
                ArrayList descr = new ArrayList();
                descr.add(dob);
                ui.getProduct().setAllDescriptions(descr);
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                ui.getSizeDefinition().setCode(rs.getString(index++));
                dob = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++));
                descr = new ArrayList();
                descr.add(dob);
                ui.getSizeDefinition().setAllDescriptions(descr);
                // FINISHINGMETHOD is left outer joined, so its ID can be null; wasNull must be
                // tested right after getLong because getLong returns 0 for SQL null.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    ui.setFinishingMethod(new FinishingMethod(id));
                    ui.getFinishingMethod().setCode(rs.getString(index++));
                    dob = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++));
                    descr = new ArrayList();
                    descr.add(dob);
                    ui.getFinishingMethod().setAllDescriptions(descr);
                }
                else {
                    // When there is no finishing method, the code and description columns are
                    // skipped so the column index stays aligned with the select list.
                    index++;
                    index++;
                }
                ui.setStay(new Stay(rs.getLong(index++)));
                ui.getStay().setStayNr(rs.getInt(index++));
                dob = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++));
                descr = new ArrayList();
                descr.add(dob);
                ui.getStay().setAllDescriptions(descr);
                // The distribution point, department and customer come from one outer-joined
                // group, so a null distribution point ID means all six following columns are null.
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    ui.setDistributionPoint(new DistributionPoint(id));
                    ui.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
                    ui.getDistributionPoint().setDescription(rs.getString(index++));
                    ui.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
                    ui.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(index++)));
                    ui.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
                    ui.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index++));
                }
                else {
                    // Skips number, description, department ID, customer ID, customer number and
                    // name; this count must change if a column is added to that group.
                    index += 6;
                }
                ui.setStatus(new Status(rs.getLong(index++)));
                ui.getStatus().setCode(rs.getString(index++));
                dob = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++));
                descr = new ArrayList();
                descr.add(dob);
                ui.getStatus().setAllDescriptions(descr);

                ui.setLastScanDate(rs.getTimestamp(index++));
                ui.setSystemUserID(rs.getLong(index++));
                ui.setTimestamp(rs.getTimestamp(index++));

                // Active flags are loaded per row, one extra query per unique item, so large
                // fabric charges cost one round trip per item.
                ui.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(ui.getID(), true));

                al.add(ui);
            }
            // An empty list means no matching items; null is returned only when the handler
            // absorbs an exception without throwing.
            return al;
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Method used to update the delivery date for the unique items linked to a delivery note
     *
     * @param notenumber the delivery note number of the scans
     * @param date the new last delivery date
     * @throws ServerArchipelException if an invocation throws an exception
     */
    @Override
    public void updateUniquePoolItemsDeliveryDate(long notenumber, Date date) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            // Every item scanned on the delivery note gets the date regardless of business unit or
            // transaction type, since the subquery filters on note number only.
            String sqlStatement = "update uniqueitem ui\r\n" +
                    "   set ui.lastdeliverydate = ?\r\n" +
                    " where uniqueitem_id in (select s.uniqueitem_link_id\r\n" +
                    "                           from scan s\r\n" +
                    "                          where s.deliverynotenumber = ?)";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, notenumber);

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

	/**
     * Method used to update the Stay and the last out scan date fields of an unique item
     *
     * @param uniqueItem the unique Item
     * @throws ServerArchipelException if an invocation throws an exception
     */
    @Override
    public void updateUniqueItemPreviousStayAndLastOutScanDate(UniqueItem uniqueItem) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        long currentTime = System.currentTimeMillis();
        try {
            con = Transaction.getConnection();

            // LASTOUTSCANDATE is rolled back to the latest scan of transaction type 2 that
            // precedes the current value; with no earlier such scan the current value is kept by
            // NVL.
            String sqlStatement = "update UNIQUEITEM UI "
            + "    set UI.STAY_ID         = ?, "
            + "\t\t\t\t UI.STAYCHANGEDATE  = ?, "
            + "        UI.LASTOUTSCANDATE = NVL((select max(S.SCANTIMESTAMP) "
            + "                                   from SCAN S "
            + "                                  where S.TRANSACTIONTYPE_ID = ? "
            + "                                    and S.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID "
            + "                                    and S.SCANTIMESTAMP < UI.LASTOUTSCANDATE), "
            + "                                 UI.LASTOUTSCANDATE), "
            + (uniqueItem.getPoolItem() == 1 ? " UI.DISTRIBUTIONPOINT_ID = ?, " : "")
            + "        UI.SYSTEMUSER_ID   = ?, "
            + "        UI.TIMESTAMP       = ? "
            + "  where UI.UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // getPrevStay() must be non-null; the item is moved back to its previous stay.
            stmt.setLong(idx++, uniqueItem.getPrevStay().getID());
            stmt.setDate(idx++, new Date(currentTime));
            // Transaction type 2 is the same value used to pick scans in the packing note
            // cancellation updates.
            stmt.setLong(idx++, 2L);
            if (uniqueItem.getPoolItem() == 1) {
                // Clears the distribution point of a pool item; the SQL type passed is 0.
                stmt.setNull(idx++, 0);
            }
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(currentTime));
            stmt.setLong(idx++, uniqueItem.getID());

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Method for update the unique items in the packing note container content for unload scan
     *
     * @param packingNoteContainerID the packing note container ID
     * @param scanDateTime the scan date and time
     */
    @Override
    public void updatePackingNoteContainerContentUIForUnloadScan(long packingNoteContainerID, Timestamp scanDateTime) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // PREVSTAY_ID is assigned from the old STAY_ID in the same statement, so the current stay
        // is preserved before it is overwritten and a cancellation can restore it.
        String sqlStatement = "update UNIQUEITEM UI\n" +
                "   set UI.PREVSTAY_ID    = UI.STAY_ID,\n" +
                "       UI.STAY_ID        = ?,\n" +
                "       UI.STAYCHANGEDATE = ?\n" +
                " where UI.UNIQUEITEM_ID in\n" +
                "       (select PNCC.UNIQUEITEM_LINK_ID\n" +
                "          from PACKINGNOTECONTAINERCONTENT PNCC\n" +
                "         where PNCC.PACKINGNOTECONTAINER_ID = ?)\n" +
                "   and UI.LASTSCANDATE < ?";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Stay is looked up by the pair (1, 27) in the cache for the session locale.
            stmt.setLong(index++, appServerCache.getStayID(1, 27, getSession().getLocale()));     // New stay
            stmt.setTimestamp(index++, scanDateTime);       // Stay change date - last out scan date
            stmt.setLong(index++, packingNoteContainerID);  // Packing note container ID
            stmt.setTimestamp(index++, scanDateTime);       // Only the unique items that was last scanned before the unload scan date
            stmt.executeUpdate();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Method used to update the stay of the unique items related to this packing note.
     *
     * @param pnNoteNumber the delivery note number of the scans
     * @param businessUnitID the business unit ID
     * @throws ServerArchipelException if an invocation throws an exception
     */
    @Override
    public void updateUniqueItemsForCancelPackingNote(long pnNoteNumber, long businessUnitID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();

            // Restores the stay saved in PREVSTAY_ID and detaches the item from its delivery note
            // and distribution point; if PREVSTAY_ID is null the stay becomes null.
            String sqlStatement = "update uniqueitem ui\r\n" +
                    "   set ui.stay_id                = ui.prevstay_id,\r\n" +
                    "       ui.staychangedate         = sysdate,\r\n" +
                    "       ui.lastdeliverynotenumber = null,\r\n" +
                    "       ui.distributionpoint_id   = null\r\n" +
                    " where exists (select 1\r\n" +
                    "          from scan s\r\n" +
                    "         where s.deliverynotenumber = ?\r\n" +
                    "         and s.businessunit_id = ?\r\n" +
                    "         and s.uniqueitem_link_id = ui.uniqueitem_id\r\n" +
                    "         and s.transactiontype_id = ?)";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, pnNoteNumber);
            stmt.setLong(idx++, businessUnitID);
            // Only scans of transaction type 2 on this note and business unit select the items to
            // revert.
            stmt.setLong(idx++, 2L);

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Method used to cancel the invoicing of ORs and Enduser Packs when the packing note they were invoiced
     * on is cancelled
     *
     * @param pnNoteNumber the delivery note number of the scans
     * @param businessUnitID the business unit ID
     * @throws ServerArchipelException if an invocation throws an exception
     */
    @Override
    public void updateUniqueORPacksForCancelPackingNote(long pnNoteNumber, long businessUnitID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();

            // Only POOLITEM 3 items have their status reverted to PREVSTATUS_ID; the
            // stay-reverting update for the same note handles the rest.
            String sqlStatement = "update uniqueitem ui\r\n" +
                    "   set ui.status_id = ui.prevstatus_id, ui.statuschangedate = sysdate\r\n" +
                    " where exists (select 1\r\n" +
                    "          from scan s\r\n" +
                    "         where s.deliverynotenumber = ?\r\n" +
                    "         and s.businessunit_id = ?\r\n" +
                    "         and s.uniqueitem_link_id = ui.uniqueitem_id\r\n" +
                    "         and s.transactiontype_id = ?)\r\n" +
                    "   and ui.poolitem = 3";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, pnNoteNumber);
            stmt.setLong(idx++, businessUnitID);
            stmt.setLong(idx++, 2L);

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Method used to update the unique items linked to the delivery scans that will be deleted.
     *
     * @param packingNoteID the packing note ID
     * @throws ServerArchipelException if any exception is thrown during the method
     */
    @Override
    public void updateUIforDeleteDeliveryScansForCancelPackingNote(long packingNoteID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();

            // Delivery scans tied to a wearer employment are excluded, so only items delivered
            // without a wearer have their stay reverted.
            String sqlStatement = "update uniqueitem ui\r\n" +
                    "   set ui.stay_id                = ui.prevstay_id,\r\n" +
                    "       ui.staychangedate         = sysdate,\r\n" +
                    "       ui.lastdeliverynotenumber = null,\r\n" +
                    "       ui.distributionpoint_id   = null\r\n" +
                    " where exists (select 1\r\n" +
                    "          from deliveryscan ds\r\n" +
                    "         where ds.uniqueitem_link_id = ui.uniqueitem_id\r\n" +
                    "           and ds.packingnote_id = ?\r\n" +
                    "           and ds.weareremployment_link_id is null)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Method used to cancel the invoicing of ORs and Enduser Packs when the packing note they were invoiced
     * on is cancelled
     *
     * @param packingNoteID the packing note ID
     * @throws ServerArchipelException if any exception is thrown during the method
     */
    @Override
    public void updateUniqueORPacksforDeleteDeliveryScansForCancelPackingNote(long packingNoteID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();

            // Same delivery-scan filter as the stay revert for this packing note, limited to
            // POOLITEM 3 items whose status is restored.
            String sqlStatement = "update uniqueitem ui\r\n" +
                    "   set ui.status_id = ui.prevstatus_id, ui.statuschangedate = sysdate\r\n" +
                    " where exists (select 1\r\n" +
                    "          from deliveryscan ds\r\n" +
                    "         where ds.uniqueitem_link_id = ui.uniqueitem_id\r\n" +
                    "           and ds.packingnote_id = ?\r\n" +
                    "           and ds.weareremployment_link_id is null)\r\n" +
                    "   and ui.poolitem = 3";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Rags the MBYO unique items invoiced on the given invoice header; items still in stock only produce a warning.
     */
    @Override
    public void ragInBatchForMBYO(ProxyCallbackProgressListenerWithLogger proxyPL, ABSResourceBundle resSettlement,
                                  ReasonCode adjustmentReason, RagReason ragReason, long invoiheaderID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // One item object is reused for every row; only its ID is reset per row before ragging.
        UniqueItemNonPool uniqueItem = new UniqueItemNonPool();

        try {
            ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
            // ScanProcedures is initialized once before the loop and shared by every ragUniqueItem
            // call.
            scanProcedures.initialize(null);
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement("select UI.UNIQUEITEM_LINK_ID, U.POOLITEM, U.PRIMARYID "
                    + "\tfrom UNIQUEITEMMBYO UI "
                    + "\tjoin INVOICELINE IL on UI.INVOICELINE_ID = IL.INVOICELINE_ID "
                    + "\tjoin UNIQUEITEM U on UI.UNIQUEITEM_LINK_ID = U.UNIQUEITEM_ID "
                    + " where IL.INVOICEHEADER_ID = ? ");
            stmt.setLong(1, invoiheaderID);
            rs = stmt.executeQuery();

            // Auto flags 4, 7 and 16 are fetched once and passed to every rag call instead of
            // being read per item.
            List<Flag> flagsFromCache = Arrays.asList(appServerCache.getAutoFlag(4), appServerCache.getAutoFlag(7), appServerCache.getAutoFlag(16));

            while (rs.next()) {
                // POOLITEM 0 means the item is still in stock; it is reported by primary ID and
                // skipped rather than ragged.
                if (rs.getInt(2) == 0) {
                    proxyPL.setWarningMessage(MessageFormat.format(resSettlement.getString("msgWarningMBYOInStock"), rs.getString(3)));
                    continue;
                }
                uniqueItem.setID(rs.getLong(1));
                // The final false argument and the flag list are passed unchanged for every item
                // on the invoice.
                ragUniqueItem(uniqueItem, adjustmentReason, ragReason, scanProcedures, false, flagsFromCache);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
