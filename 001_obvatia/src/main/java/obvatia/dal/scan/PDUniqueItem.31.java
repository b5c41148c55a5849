package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
final public class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    private IPDSizeDefinition pdSizeDefinition;
    private IPDUniqueItemFlag pdUniqueItemFlag;

    /**
     * count unique items of the customer's wearers in deposit stock
     *
     * @return number of unique items with Stay-Number 37 for the given product, size and finishing method
     * (items without finishing method included)
     * @see UniqueItem
     */
    @Override
    public long countUniqueItemsInDepositStock(long customerID, long productID, long sizeID, long finMethID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long count = 0;
        try {
            long sizeStarID = pdSizeDefinition.getSizeStarID();
            // The size filter and its bind are left out when sizeID is the size-star ID, so in
            // that case every size is counted. The condition must stay the same as the one that
            // decides the bind below, or the parameter positions shift.
            String sqlStatement =
                    "select count(*) " +
                            "\tfrom uniqueitem ui, uniqueitemnonpool uinp, weareremployment we, wearer w " +
                            "\twhere ui.uniqueitem_id = uinp.uniqueitem_id and " +
                            "\t\t\t\tuinp.weareremployment_id = we.weareremployment_id and " +
                            "\t\t\t\twe.wearer_id = w.wearer_id and " +
                            "\t\t\t\tw.customer_id = ? and " +
                            "\t\t\t\tui.product_id = ? and " +
                            ((sizeID != sizeStarID) ? " ui.sizedefinition_id = ? and " : "") +
                            "\t\t\t\t(ui.finishingmethod_id = ? or nvl(ui.finishingmethod_id, 0) = 0) and " +
                            "\t\t\t\tui.stay_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in the same order as the placeholders, and the optional size
            // parameter sits between product and finishing method.
            int i = 1;
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, productID);
            if (sizeID != sizeStarID)
                stmt.setLong(i++, sizeID);
            stmt.setLong(i++, finMethID);
            // The stay ID is resolved from the cache for stay number 37 in the session locale.
            stmt.setLong(i++, appServerCache.getStayID(1, 37, this.getSession().getLocale()));
            rs = stmt.executeQuery();
            // count(*) always returns exactly one row, so next() is not checked.
            rs.next();
            count = rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Stays 0 when the exception handler returns instead of throwing.
        return count;
    }

    @Override
    /**
     * U update-u WearerInventory
     *
     * @param dipID                - po kom DIP-u menja fin method
     * @param productID            - izmena se radi za odredjeni product
     * @param sizeID               - size
     * @param sourceFinMethID      - source fin method
     * @param destinationFinMethID - destination fin method
     * @param minFunctionID        - min function, nije obavezan ( min = -1 )
     * @param maxFunctionID        - max function, nije obavezan ( max = -1 )
     * @param minFunctionCode      - koji je code za min function
     * @param maxFunctionCode      - koji je code za max function
     * @return broj izmenjenih, broj neizmenjenih (duplikati) i broj izmenjenih unique item-a
     */
    public ArrayList changeFinishingMethod(long dipID, long productID, long sizeID, long sourceFinMethID, long destinationFinMethID, long sizeStarID, long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode, Date wearerInventoryNewDateActive) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        ResultSet rs = null;
        int countUpdated = 0;
        int countNotUpdated = 0;
        int countUpdatedUI = 0;
        ArrayList result = null;
        try {
            // The order by clause is appended only in the branch without a function-code filter;
            // with the filter, the exists clause takes its place and no ordering is requested.
            String sqlStatement =
                    "select wi.wearerinventory_id, we.weareremployment_id " +
                            "\tfrom wearerinventory wi, weareremployment we " +
                            "\twhere wi.weareremployment_id = we.weareremployment_id and " +
                            "\t\t\t\twe.distributionpoint_id = ? and " +
                            "\t\t\t\twi.product_id = ? and " +
                            ((sizeID != sizeStarID) ? "\t\t\t\twi.sizedefinition_id = ? and " : "") +
                            "\t\t\t\twi.finishingmethod_id = ? " +
                            ((minFunctionID > -1 && maxFunctionID > -1) ?
                                    "\t\t\t\tand exists (select wf.wearerfunction_id from wearerfunction wf where we.wearerfunction_id = wf.wearerfunction_id and wf.code between ? and ?)" :
                                    " order by we.weareremployment_id, wi.wearerinventory_id ");

            stmt = conn.prepareStatement(sqlStatement);
            int i = 1;
            long prevWearerEmploymentID = -1;
            stmt.setLong(i++, dipID);
            stmt.setLong(i++, productID);
            if (sizeID != sizeStarID)
                stmt.setLong(i++, sizeID);
            stmt.setLong(i++, sourceFinMethID);
            if (minFunctionID > -1 && maxFunctionID > -1) {
                stmt.setString(i++, minFunctionCode);
                stmt.setString(i++, maxFunctionCode);
            }

            rs = stmt.executeQuery();

            sqlStatement =
                    "update wearerinventory " +
                            "\tset finishingmethod_id = ?, systemuser_id = ?, timestamp = ?, dateactive = ? " +
                            "\twhere wearerinventory_id = ?";
            stmtUpd = conn.prepareStatement(sqlStatement);

            // Each row is updated on its own. A unique-index violation counts the row as not
            // updated and the loop goes on, while any other error is rethrown to the outer
            // handler.
            while (rs.next()) {
                try {
                    stmtUpd.setLong(1, destinationFinMethID);
                    stmtUpd.setLong(2, this.getSession().getSysUserProfile().getID());
                    stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmtUpd.setDate(4, wearerInventoryNewDateActive);
                    stmtUpd.setLong(5, rs.getLong(1));
                    stmtUpd.executeUpdate();
                    countUpdated++;
                    long wearerEmploymentID = rs.getLong(2);
                    // Unique items are updated once per wearer employment. This relies on rows of
                    // the same employment arriving together, which the order by clause guarantees
                    // only when no function-code range is given.
                    if (wearerEmploymentID != prevWearerEmploymentID) {
                        int c = updateFinishingMethodForWearerEmployment(wearerEmploymentID, productID, sizeID, sizeStarID, destinationFinMethID, -1);
                        countUpdatedUI += c;
                    }
                    prevWearerEmploymentID = wearerEmploymentID;
                } catch (Exception ex) {
                    if (ex instanceof SQLException && ((SQLException) ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX)
                        countNotUpdated++;
                    else
                        throw ex;
                }
            }
            // The result holds, in this order, the updated wearer inventory rows, the rows skipped
            // as duplicates, and the sum of the unique items changed per wearer employment. It
            // stays null if an exception was handled before this point.
            result = new ArrayList(3);
            result.add(countUpdated);
            result.add(countNotUpdated);
            result.add(countUpdatedUI);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpd);
        }
        return result;
    }

    /**
     * load array of pool uniqueitem objects
     *
     * @return by related customer ID, related product ID, related size ID and finishing method id,
     * with UniqueItem status code 20 or 30
     * @see UniqueItem
     */
    @Override
    @SuppressWarnings({"rawtypes"})
    public ArrayList getUniqueGarmentsPerPLPC(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        ArrayList descr = null;
        DescriptionObject dob = null;
        long languageID = this.getSession().getCurrentLanguage().getID();
        try {
            long sizeStarID = pdSizeDefinition.getSizeStarID();
            // Column order here must match the read order in the row loop below; each CF
            // description sub-select adds exactly one column, and every read advances a single
            // running index.
            String sqlStatement = "" +
                    "select A.UNIQUEITEM_ID, D.SECONDARYID, A.PRIMARYID, \n" +
                    "       A.RELATEDCUSTOMER_ID, E.DISTRIBUTIONPOINTNUMBER, E.DESCRIPTION, A.DISTRIBUTIONPOINT_ID, \n" +
                    "       B.LASTISSUEDATE, A.WASHESTOTAL, A.REPAIRSTOTAL, A.REWASHTOTAL, \n" +
                    "       A.BUSINESSUNIT_ID, BUSINESSUNIT.CODE, BUSINESSUNIT.DESCRIPTION, \n" +
                    "       A.CUSTOMEROWNED, A.ITEMINFOUPDATEDATE, A.LASTINSCANDATE, A.LASTOUTSCANDATE, A.LASTSCANDATE, \n" +
                    "       STATUS2.STATUS_ID, STATUS2.CODE,  \n" +
                    PersistenceDelegate.getCFsDescriptionSubSelect("STATUS2.STATUS_ID", "STATUS", String.valueOf(languageID)) + ", \n" +
                    "       STAY2.STAY_ID, STAY2.STAYNR,  \n" +
                    PersistenceDelegate.getCFsDescriptionSubSelect("STAY2.STAY_ID", "STAY", String.valueOf(languageID)) + ", \n" +
                    "       QUALITYGRADE.QUALITYGRADE_ID, QUALITYGRADE.CODE,  \n" +
                    PersistenceDelegate.getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(languageID)) + ", \n" +
                    "       STATUS.STATUS_ID, A.STATUSCHANGEDATE, STATUS.CODE,  \n" +
                    PersistenceDelegate.getCFsDescriptionSubSelect("STATUS.STATUS_ID", "STATUS", String.valueOf(languageID)) + ", \n" +
                    "       STAY.STAY_ID, A.STAYCHANGEDATE, STAY.STAYNR,  \n" +
                    PersistenceDelegate.getCFsDescriptionSubSelect("STAY.STAY_ID", "STAY", String.valueOf(languageID)) + ", \n" +
                    "       A.SYSTEMUSER_ID,A.TIMESTAMP,  \n" +
                    "       ASL.ACTIVESTOCKLOCATION_ID, ASL.UNIQUEID, ASL.SECTION, ASL.LOCATION  \n" +
                    "       , E.ACTIVE \n" +
                    "       , B.REMARK \n" +
                    " from UNIQUEITEM A    \n" +
                    "        left outer join STATUS STATUS2 on A.PREVSTATUS_ID = STATUS2.STATUS_ID   \n" +
                    "        left outer join STAY STAY2 on A.PREVSTAY_ID = STAY2.STAY_ID   \n" +
                    "        left outer join FINISHINGMETHOD on A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID   \n" +
                    "        left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID   \n" +
                    "\t\t\t   left outer join DISTRIBUTIONPOINT E on A.DISTRIBUTIONPOINT_ID = E.DISTRIBUTIONPOINT_ID \n" +
                    "\t\t\t   left outer join ACTIVESTOCKLOCATION ASL ON A.ACTIVESTOCKLOCATION_ID = ASL.ACTIVESTOCKLOCATION_ID \n" +
                    "     , UNIQUEITEMFIXEDINFO B   \n" +
                    "        left outer join QUALITYGRADE on B.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID   \n" +
                    "     , STATUS , STAY, BUSINESSUNIT  \n" +
                    " where A.UNIQUEITEM_ID = B.UNIQUEITEM_ID and  \n" +
                    "       A.STATUS_ID = STATUS.STATUS_ID and  \n" +
                    "       A.STATUS_ID IN (?, ?) and  \n" +
                    "       A.STAY_ID = STAY.STAY_ID and  \n" +
                    "       A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID and \n" +
                    "       (A.RELATEDCUSTOMER_ID = ? or  \n" +
                    "        (\n" +
                    "         exists (select DIP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP \n" +
                    "       \t\t\t\t\twhere A.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and \n" +
                    "       \t\t\t\t\t\t\t\tDIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and  \n" +
                    "       \t\t\t\t\t\t\t\tDEP.CUSTOMER_ID = ?))) and \n" +
                    "       A.PRODUCT_ID = ? and \n" +
                    ((sizeID != sizeStarID) ? "       A.SIZEDEFINITION_ID = ? and " : "") +
                    "\n" +
                    "       A.FINISHINGMETHOD_ID = ? and \n" +
                    "       not exists (select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP where UINP.UNIQUEITEM_ID = A.UNIQUEITEM_ID) \n" +
                    "       order by A.PRIMARYID";
            // Both status IDs are bound first because the IN clause comes before the customer
            // conditions in the SQL.
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;

            // Status IDs for codes 20 and 30 are looked up with the JVM default locale, not the
            // session locale.
            stmt.setLong(i++, appServerCache.getStatusID("UI", "20", Locale.getDefault()));
            stmt.setLong(i++, appServerCache.getStatusID("UI", "30", Locale.getDefault()));
            // The customer ID is bound twice, once for the related customer and once for the
            // customer of the department that owns the item's DIP.
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, productID);
            if (sizeID != sizeStarID)
                stmt.setLong(i++, sizeID);
            stmt.setLong(i++, finMethID);

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint, and the list still grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                i = 1;
                long id = rs.getLong(i++);
                UniqueItemPool obj = new UniqueItemPool(id);
                obj.setUniqueItemFixedInfo(new UniqueItemFixedInfo(id));
                obj.setSecondaryID(rs.getString(i++));
                obj.setPrimaryID(rs.getString(i++));

                long relatedCustomerID = rs.getLong(i++);
                if (!rs.wasNull())
                    obj.setRelatedCustomer(new Customer(relatedCustomerID));

                // The DIP number and description are read before the DIP id, so wasNull below
                // refers only to the id. A missing DIP leaves both values unused.
                long dipNumber = rs.getLong(i++);
                String dipDesc = rs.getString(i++);
                long dipID = rs.getLong(i++);
                if (!rs.wasNull()) {
                    obj.setDistributionPoint(new DistributionPoint(dipID));
                    obj.getDistributionPoint().setDistributionPointNumber(dipNumber);
                    obj.getDistributionPoint().setDescription(dipDesc);
                }

                obj.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(i++));
                obj.setWashesTotal(rs.getInt(i++));
                obj.setRepairsTotal(rs.getInt(i++));
                obj.setRewashTotal(rs.getInt(i++));
                obj.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
                obj.getBusinessUnit().setCode(rs.getString(i++));
                obj.getBusinessUnit().setDescription(rs.getString(i++));
                obj.setCustomerOwned(("Y".equals(rs.getString(i++))));

                obj.setItemInfoUpdateDate(rs.getDate(i++));
                Timestamp time6 = rs.getTimestamp(i++);
                if (rs.wasNull())
                    obj.setLastInScanDate(null);
                else
                    obj.setLastInScanDate(time6);

                Timestamp time7 = rs.getTimestamp(i++);
                if (rs.wasNull())
                    obj.setLastOutScanDate(null);
                else
                    obj.setLastOutScanDate(time7);

                Timestamp time8 = rs.getTimestamp(i++);
                if (rs.wasNull())
                    obj.setLastScanDate(null);
                else
                    obj.setLastScanDate(time8);

                // When the previous status is null, its code and description columns are still in
                // the row, so the index is moved past both to keep the later reads on the right
                // columns. The same applies to previous stay and quality grade.
                long id17 = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setPrevStatus(null);
                    i++;
                    i++;
                } else {
                    obj.setPrevStatus(new Status(id17));
                    obj.getPrevStatus().setCode(rs.getString(i++));
                    dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    descr = new ArrayList();
                    descr.add(dob);
                    obj.getPrevStatus().setAllDescriptions(descr);
                }

                long id18 = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setPrevStay(null);
                    i++;
                    i++;
                } else {
                    obj.setPrevStay(new Stay(id18));
                    obj.getPrevStay().setCode(rs.getString(i++));
                    dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    descr = new ArrayList();
                    descr.add(dob);
                    obj.getPrevStay().setAllDescriptions(descr);
                }

                long id_qg = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.getUniqueItemFixedInfo().setQualityGrade(null);
                    i++;
                    i++;
                } else {
                    obj.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id_qg));
                    obj.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(i++));
                    dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    descr = new ArrayList();
                    descr.add(dob);
                    obj.getUniqueItemFixedInfo().getQualityGrade().setAllDescriptions(descr);
                }

                obj.setStatus(new Status(rs.getLong(i++)));
                Timestamp time4 = rs.getTimestamp(i++);
                if (rs.wasNull())
                    obj.setStatusChangeDate(null);
                else
                    obj.setStatusChangeDate(time4);

                obj.getStatus().setCode(rs.getString(i++));
                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                descr = new ArrayList();
                descr.add(dob);
                obj.getStatus().setAllDescriptions(descr);

                obj.setStay(new Stay(rs.getLong(i++)));
                Timestamp time5 = rs.getTimestamp(i++);
                if (rs.wasNull())
                    obj.setStayChangeDate(null);
                else
                    obj.setStayChangeDate(time5);

                obj.getStay().setStayNr(rs.getInt(i++));
                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                descr = new ArrayList();
                descr.add(dob);
                obj.getStay().setAllDescriptions(descr);

                obj.setSystemUserID(rs.getLong(i++));
                obj.setTimestamp(rs.getTimestamp(i++));

                // A missing active stock location still takes up three columns (unique id,
                // section, location), and they are skipped so the reads that follow stay aligned.
                long aslID = rs.getLong(i++);
                if (!rs.wasNull()) {
                    obj.setActiveStockLocation(new ActiveStockLocation(aslID));
                    obj.getActiveStockLocation().setUniqueID(rs.getString(i++));
                    obj.getActiveStockLocation().setSection(rs.getString(i++));
                    obj.getActiveStockLocation().setLocation(rs.getString(i++));
                } else {
                    i++;
                    i++;
                    i++;
                }

                // The DIP active flag is read only when the DIP id was not null; otherwise its
                // column is skipped so the remark is still read from the last column.
                if (obj.getDistributionPoint() != null)
                    obj.getDistributionPoint().setActive("Y".equals(rs.getString(i++)));
                else
                    i++;

                obj.getUniqueItemFixedInfo().setRemark(rs.getString(i++));

                // Three further loads run for every row, one for modifications and two for flags
                // (active ones and the rest), so the cost grows with the number of items.
                obj.setAllUniqueItemModifications(loadAllModifications(obj.getID()));
                obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(obj.getID(), true));
                obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(obj.getID(), false));

                al.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * @return non-pool unique items used in WE of the given Customer, by product, size and finishing method
     */
    @Override
    @SuppressWarnings({"rawtypes"})
    public ArrayList getUniqueGarmentsPerWePLPC(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        ArrayList descr = null;
        DescriptionObject dob = null;
        try {
            long sizeStarId = pdSizeDefinition.getSizeStarID();
            // Only non-pool items linked through a wearer employment to a wearer of this customer
            // are returned. Unlike the deposit-stock count, items with no finishing method are not
            // matched.
            String sqlStatement =
                    "select u.uniqueitem_id " +
                            "  from uniqueitem u, uniqueitemnonpool un, weareremployment we, wearer w " +
                            " where we.wearer_id = w.wearer_id " +
                            "   and un.weareremployment_id = we.weareremployment_id " +
                            "   and u.uniqueitem_id = un.uniqueitem_id " +
                            "   and w.customer_id = ? " +
                            "   and u.product_id = ? " +
                            "   and u.finishingmethod_id = ? " +
                            ((sizeID != sizeStarId) ? " and u.sizedefinition_id = ? " : "");

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            // Here the finishing method is bound before the optional size, matching the order of
            // the placeholders in this query.
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, productID);
            stmt.setLong(i++, finMethID);
            if (sizeID != sizeStarId)
                stmt.setLong(i++, sizeID);

            rs = stmt.executeQuery();

            // Only the IDs are loaded, and the other fields of each item are left unset.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                i = 1;
                long id = rs.getLong(i++);
                UniqueItemNonPool obj = new UniqueItemNonPool(id);
                al.add(obj);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public int countUniqueGarmentsPerWePLPC(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            long sizeStarId = pdSizeDefinition.getSizeStarID();
            String sqlStatement =
                    "select count(u.uniqueitem_id) " +
                            "  from uniqueitem u, uniqueitemnonpool un, weareremployment we, wearer w " +
                            " where we.wearer_id = w.wearer_id " +
                            "   and un.weareremployment_id = we.weareremployment_id " +
                            "   and u.uniqueitem_id = un.uniqueitem_id " +
                            "   and w.customer_id = ? " +
                            "   and u.product_id = ? " +
                            "   and u.finishingmethod_id = ? " +
                            ((sizeID != sizeStarId) ? " and u.sizedefinition_id = ? " : "");

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, productID);
            stmt.setLong(i++, finMethID);
            if (sizeID != sizeStarId)
                stmt.setLong(i++, sizeID);

            rs = stmt.executeQuery();
            // count always returns one row, but a missing row is still reported as 0.
            if (!rs.next())
                return 0;
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Returns 0 when the exception handler does not rethrow.
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void putFlagForQuitMat(long customerID, Date date) throws ServerArchipelException {
        // The -1 arguments are passed on to the overload for its three optional numeric
        // parameters.
        putFlagForQuitMat(customerID, date, -1, -1, -1);
    }

}
