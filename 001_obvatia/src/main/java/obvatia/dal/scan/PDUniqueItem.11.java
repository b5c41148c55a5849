package obvatia.dal.scan;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    private IPDProductListPerCustomer pdProductListPerCustomer;

    @Override
    public void loadDetailsForBNL(PersistentObject po, boolean bLoadInfo) throws ServerArchipelException {

        UniqueItem uniqueitem = (UniqueItem) po;

        if (isBNL()) {

            // This stays -1 when the customer cannot be resolved, for example for a pool item with
            // no distribution point or an ID with no non-pool row. The PLPC lookup is still made
            // with -1.
            long customerID = -1;
            if (uniqueitem instanceof UniqueItemPool) {

                DistributionPoint dip = ((UniqueItemPool) uniqueitem).getDistributionPoint();

                if (dip != null) {
                    genericLoadInfo(dip);
                    genericLoadInfo(dip.getDepartment());
                    customerID = dip.getDepartment().getCustomer().getID();
                }

            } else if (uniqueItemNonPoolExists(uniqueitem.getID())) {

                // The cast is only reached after uniqueItemNonPoolExists confirmed a non-pool row
                // for this ID.
                UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueitem;

                // Load the rest of the relations:
                if (uinp.getWearerEmployment() == null) {
                    genericLoadInfo(uinp);
                }
                // The relation chain employment, wearer, customer is loaded one level at a time,
                // and only where a level is still null. Each step relies on the level above it
                // having been loaded first.
                if (uinp.getWearerEmployment().getWearer() == null) {
                    genericLoadInfo(uinp.getWearerEmployment());
                }
                if (uinp.getWearerEmployment().getWearer().getCustomer() == null) {
                    genericLoadInfo(uinp.getWearerEmployment().getWearer());
                }

                customerID = uinp.getWearerEmployment().getWearer().getCustomer().getID();
            }

            // Set / Override the "allow to replace according to plpc"
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()),
                    customerID,
                    uniqueitem.getProduct().getID(),
                    uniqueitem.getSizeDefinition().getID(),
                    (uniqueitem.getFinishingMethod() != null) ? uniqueitem.getFinishingMethod().getID() : -1, -1,
                    bLoadInfo, true);

            // With no active PLPC the flag is left unchanged, so the value from an earlier load
            // stays in place.
            if (plpc != null) {
                uniqueitem.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
            }
        }
    }

    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int rows = 0;
        int index = 1;

        UniqueItem uniqueitem = (UniqueItem) po;

        // A new non-reissued item gets a fresh ID from the UNIQUEITEM sequence. That ID is bound
        // as the first parameter and set on po before the other columns are bound.
        if (createOperation && !uniqueitem.isReissue()) {
            id = getTableNextID(Transaction.getConnection(), "UNIQUEITEM");
            stmt.setLong(index++, id);
            po.setID(id);
        }

        // A reissued item keeps its existing ID, and that ID is bound as the first parameter on
        // both create and store. This runs even when createOperation is false, so a reissued item
        // on update binds its ID both first and last.
        if (uniqueitem.isReissue()) {
            stmt.setLong(index++, uniqueitem.getID());
            id = uniqueitem.getID();
        }

        createStatement(stmt, sysUserID, createOperation, index, uniqueitem);

        rows = stmt.executeUpdate();

        // An update that matched no row is reported as NO_DATA_FOUND instead of passing silently.
        // A create is not checked this way.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // Only a fresh create makes new link records. A reissued create and every update go
        // through storeLink, which reuses the links the item already has.
        if (createOperation) {
            if (!uniqueitem.isReissue()) {
                createLink(Transaction.getConnection(), uniqueitem, sysUserID);
            } else {
                storeLink(Transaction.getConnection(), uniqueitem, sysUserID);
            }
        } else {
            storeLink(Transaction.getConnection(), uniqueitem, sysUserID);
        }

        return id;

    }

    /**
     * Binds every column after the optional leading ID in one fixed order, starting at the given
     * index, so the order of these set calls must match the column order of the INSERT or UPDATE
     * text in stmt. Adding, removing or moving a column here means changing that SQL in step, or
     * every later value lands in the wrong column.
     */
    private void createStatement(PreparedStatement stmt, long sysUserID, boolean createOperation, int index, UniqueItem uniqueitem) throws SQLException {

        stmt.setString(index++, uniqueitem.getPrimaryID());
        stmt.setInt(index++, uniqueitem.getIdCodeSequenceNumber());

        // Each scan and change date is bound as NULL when absent, and otherwise as a full
        // timestamp.
        if (uniqueitem.getStatusChangeDate() == null) {
            stmt.setNull(index++, Types.DATE);
        } else {
            stmt.setTimestamp(index++, uniqueitem.getStatusChangeDate());
        }
        if (uniqueitem.getStayChangeDate() == null) {
            stmt.setNull(index++, Types.DATE);
        } else {
            stmt.setTimestamp(index++, uniqueitem.getStayChangeDate());
        }
        if (uniqueitem.getLastInScanDate() == null) {
            stmt.setNull(index++, Types.DATE);
        } else {
            stmt.setTimestamp(index++, uniqueitem.getLastInScanDate());
        }
        if (uniqueitem.getLastOutScanDate() == null) {
            stmt.setNull(index++, Types.DATE);
        } else {
            stmt.setTimestamp(index++, uniqueitem.getLastOutScanDate());
        }
        if (uniqueitem.getLastScanDate() == null) {
            stmt.setNull(index++, Types.DATE);
        } else {
            stmt.setTimestamp(index++, uniqueitem.getLastScanDate());
        }

        stmt.setDate(index++, uniqueitem.getItemInfoUpdateDate());
        stmt.setInt(index++, uniqueitem.getPoolItem());
        stmt.setInt(index++, uniqueitem.getWashesTotal());
        stmt.setInt(index++, uniqueitem.getRepairsTotal());
        stmt.setInt(index++, uniqueitem.getRewashTotal());
        stmt.setString(index++, uniqueitem.isCustomerOwned() ? "Y" : "N");
        if (uniqueitem.getBusinessUnit() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getBusinessUnit().getID());
        }
        if (uniqueitem.getStatus() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getStatus().getID());
        }
        if (uniqueitem.getPrevStatus() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getPrevStatus().getID());
        }
        if (uniqueitem.getPrevStay() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getPrevStay().getID());
        }
        if (uniqueitem.getStay() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getStay().getID());
        }
        if (uniqueitem.getProduct() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getProduct().getID());
        }
        if (uniqueitem.getSizeDefinition() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getSizeDefinition().getID());
        }
        if (uniqueitem.getFinishingMethod() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getFinishingMethod().getID());
        }
        if (uniqueitem.getRelatedCustomer() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getRelatedCustomer().getID());
        }

        // Pool items fill the two distribution point columns. Non-pool items still bind two NULLs
        // here, so the parameter count stays the same for both subclasses.
        if (uniqueitem instanceof UniqueItemPool) {

            UniqueItemPool uip = (UniqueItemPool) uniqueitem;
            if (uip.getDistributionPoint() == null) {

                stmt.setNull(index++, Types.NUMERIC);
            } else {

                stmt.setLong(index++, uip.getDistributionPoint().getID());
            }
            if (uip.getLastDistributionPointLink() == null) {

                stmt.setNull(index++, Types.NUMERIC);
            } else {

                stmt.setLong(index++, uip.getLastDistributionPointLink().getID());
            }
        } else {

            stmt.setNull(index++, Types.NUMERIC);
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setDate(index++, uniqueitem.getPlannedDeliveryDate());
        stmt.setString(index++, uniqueitem.isDeliveryFromStock() ? "Y" : "N");
        stmt.setInt(index++, uniqueitem.getStartRentFrom());

        if (uniqueitem.getUnrelatedLoan() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getUnrelatedLoan().getID());
        }

        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setDouble(index++, uniqueitem.getResidualValue());

        // -999 in the replacement price is written as SQL NULL instead of as a number. The same
        // rule applies to the residual value amount below.
        if (uniqueitem.getReplacementPrice() == -999D) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setDouble(index++, uniqueitem.getReplacementPrice());
        }

        if (uniqueitem.getResidualValueAmount() == -999D) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setDouble(index++, uniqueitem.getResidualValueAmount());
        }

        if (uniqueitem.getActiveStockLocation() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getActiveStockLocation().getID());
        }
        if (uniqueitem.getLeaseWeeks() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setInt(index++, uniqueitem.getLeaseWeeks());
        }
        if (uniqueitem.getLastWearerEmpLink() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getLastWearerEmpLink().getID());
        }
        if (uniqueitem.getUniqueBundle() == null) {

            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getUniqueBundle().getID());
        }

        // substitute product/sizedefinition/workorderline
        if (uniqueitem.getSubstituteProduct() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, uniqueitem.getSubstituteProduct().getID());
        }

        if (uniqueitem.getSubstituteSizeDefinition() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, uniqueitem.getSubstituteSizeDefinition().getID());
        }

        if (uniqueitem.getSubstituteWorkOrderLine() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, uniqueitem.getSubstituteWorkOrderLine().getID());
        }

        stmt.setString(index++, uniqueitem.getBatchNumber());
        stmt.setDate(index++, uniqueitem.getExpirationDate());

        // A delivery note number of zero or below is stored as NULL. Only positive numbers reach
        // the column.
        if (uniqueitem.getLastDeliveryNoteNumber() <= 0L) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, uniqueitem.getLastDeliveryNoteNumber());
        }

        if (uniqueitem.getReplacementWorkOrder() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {

            stmt.setLong(index++, uniqueitem.getReplacementWorkOrder().getID());
        }
        // On update the row ID is bound last, after all data columns, so it must stay the final
        // placeholder, the one in the WHERE clause. Create never binds it here.
        if (!createOperation) // is in UPdate then add ID
        {
            stmt.setLong(index++, uniqueitem.getID());
        }
    }

    @Override
    public long create(PreparedStatement stmt, UniqueItem po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, UniqueItem po, long sysUserID) throws Exception {

        // actions that must be performed before storing the object in the database
        actionsBeforeStore(po);

        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    public void storeInfo(UniqueItem obj) throws ServerArchipelException {

        // The generic store runs first, and the after-store trigger runs only when it returns
        // without throwing.
        super.storeInfo(obj);

        triggerAfterStore(obj);

    }

    @Override
    public ArrayList getWearerInventoriesForConversion(long minCustomerNr, long maxCustomerNr) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            // Builds one inventory row for each distinct employment, product, size and finishing
            // method combination among non-pool items. Items with no finishing method and items in
            // status code 10 are excluded, and the customer number is limited to the inclusive
            // range between the two bounds.
            String sqlStatement = "select distinct uniqueitemnonpool.weareremployment_id,"
                    + "uniqueitem.product_id,"
                    + "uniqueitem.sizedefinition_id,"
                    + "uniqueitem.finishingmethod_id,"
                    + "customer.customer_id,"
                    + "customer.customernumber,"
                    + "product.code,"
                    + "sizedefinition.code,"
                    + "finishingmethod.code, "
                    + "wearer.dateactive, "
                    + "wearer.dateinactive"
                    + " from uniqueitem,uniqueitemnonpool,weareremployment "
                    + ",wearer,customer,status,product,sizedefinition,finishingmethod"
                    + " where uniqueitem.uniqueitem_id = uniqueitemnonpool.uniqueitem_id"
                    + " and uniqueitem.finishingmethod_id is not null and"
                    + " uniqueitemnonpool.weareremployment_id = weareremployment.weareremployment_id"
                    + " and weareremployment.wearer_id = wearer.wearer_id and wearer.customer_id = customer.customer_id"
                    + " and customer.customernumber >= ? and customer.customernumber <= ?"
                    + " and uniqueitem.status_id = status.status_id and status.code != '10'"
                    + " and uniqueitem.product_id = product.product_id and uniqueitem.sizedefinition_id = sizedefinition.sizedefinition_id"
                    + " and uniqueitem.finishingmethod_id = finishingmethod.finishingmethod_id ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, minCustomerNr);
            stmt.setLong(2, maxCustomerNr);

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize()); // optimize the size of the ArrayList
            WearerInventory wi;
            long weareremployment_id;
            long product_id;
            long size_id;
            long modif_id;
            while (rs.next()) {
                wi = new WearerInventory();
                // uses weareremployment_id,product_id,sizedefinition_id,finishingmethod_id
                weareremployment_id = rs.getLong(1);
                wi.setWearerEmployment(new WearerEmployment(weareremployment_id));
                product_id = rs.getLong(2);
                wi.setProduct(new Product(product_id));
                size_id = rs.getLong(3);
                wi.setSizeDefinition(new SizeDefinition(size_id));
                wi.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                // inventory quantities are the garments currently in circulation
                wi.setMaxInventory((int) countUniqueItemsInCircNoFreeOfCharge(weareremployment_id, product_id, size_id));
                wi.setFreeOfChargeQty((int) countUniqueItemsInCircFreeOfCharge(weareremployment_id, product_id, size_id));
                wi.setCircInventory(wi.getMaxInventory());
                wi.setMaxFreeOfCharge(wi.getFreeOfChargeQty());
                wi.setSwingSuitStatus((short) 0);

                modif_id = getFirstModification(weareremployment_id, product_id, size_id);
                Date dateActive = rs.getDate(10);
                Date dateInactive = rs.getDate(11);
                wi.setDateActive(dateActive);
                wi.setDateInActive(dateInactive);
                // A modification is attached only when getFirstModification found one. Its
                // returned 0 means there is none.
                if (modif_id > 0) {
                    WearerInventoryModification modification = new WearerInventoryModification(modif_id);

                    modification.setSequenceNumber((short) 1);
                    modification.setDbFlag('I');

                    ArrayList m = new ArrayList();
                    m.add(modification);
                    wi.setAllModifications(m);
                }

                // check if the customer, product, size and finishing method belong to a PLPC:

                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
                        new Date(System.currentTimeMillis()),
                        rs.getLong(5),
                        product_id, // product_id,
                        size_id, // sizedefinition_id
                        rs.getLong(4) //finishingmethod_id
                );

                wi.setDbFlag('I');

                // When no PLPC matches, the row is flagged 'P' and stores the customer number as
                // its ID. The product, size and finishing method codes are also stored, so the row
                // can be reported without further lookups. Matched rows keep flag 'I' and no ID.
                if (plpc == null) {

                    wi.setDbFlag('P');
                    wi.setID(rs.getLong(6));
                    wi.getProduct().setCode(rs.getString(7));
                    wi.getSizeDefinition().setCode(rs.getString(8));
                    wi.getFinishingMethod().setCode(rs.getString(9));
                }

                al.add(wi);
            }
        } catch (SQLException e) {
            // SQL errors go to the central handler. If it returns without throwing, the list is
            // returned as built so far, or null if the query never ran.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public ArrayList getGarmentsInCirc(SelectionCriteria sc, long weareremployment_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItem uniqueitem;
        ArrayList garmentsInCirc = null;
        // The in-circulation status ID is looked up before the query, and it is bound as the first
        // parameter.
        long statusIDInCirc = getStatusInCirculationID();

        try {
            // The SQL ends in a placeholder, so any extra criteria from sc are added with AND
            // after it. The two fixed binds, status then employment, must come before the criteria
            // binds.
            String sqlStatement = "select distinct uif.uniqueitem_id "
                    + "from uniqueitem ui, uniqueitemnonpool uin, uniqueitemflag uif, \n"
                    + "automaticflag af, flag f\n"
                    + "where ui.uniqueitem_id = uin.uniqueitem_id\n"
                    + "and uif.uniqueitem_id = ui.uniqueitem_id\n"
                    + "and (uif.flag_id = f.flag_id or uif.flag_id = af.flag_id)\n"
                    + "and ui.status_id = ? \n"
                    + "and uin.weareremployment_id = ?";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, statusIDInCirc);
            stmt.setLong(index++, weareremployment_id);
            if (sqlWhere != null) {
                doBindVariables(index++, stmt, sc);
            }

            rs = stmt.executeQuery();

            // The result stays null when nothing matches, so callers get null for no garments
            // instead of an empty list.
            while (rs.next()) {
                uniqueitem = new UniqueItemNonPool(rs.getLong(1));
                if (uniqueitem != null) {
                    if (garmentsInCirc == null) {
                        garmentsInCirc = new ArrayList();
                    }
                    garmentsInCirc.add(uniqueitem);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return garmentsInCirc;
    }

    @Override
    public long countGarmentsInCirc(SelectionCriteria sc, long weareremployment_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long statusIDInCirc = getStatusInCirculationID();

        try {
            // Counts non-pool items in circulation for one wearer employment, further narrowed by
            // any criteria in sc.
            String sqlStatement = "select count(*) from uniqueitem, uniqueitemnonpool where "
                    + "uniqueitem.uniqueitem_id = uniqueitemnonpool.uniqueitem_id and "
                    + "uniqueitem.status_id = ? and "
                    + "uniqueitemnonpool.weareremployment_id = ?";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, statusIDInCirc);
            stmt.setLong(index++, weareremployment_id);
            if (sqlWhere != null) {
                doBindVariables(index++, stmt, sc);
            }

            rs = stmt.executeQuery();

            // Returns 0 when there is no result row. It also returns 0 when an error is handled
            // without a rethrow.
            if (!rs.next()) {
                return 0L;
            }

            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0L;
    }

    @Override
    public long countNONGarmentsInCirc(SelectionCriteria sc, long customer_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long statusIDInCirc = getStatusInCirculationID();

        try {
            // Counts pool items in circulation at the given customer's distribution points,
            // narrowed by any criteria in sc.
            String sqlStatement = "select count(*) from uniqueitem, DISTRIBUTIONPOINT, DEPARTMENT "
                    + "where uniqueitem.status_id = ? and POOLITEM = ? "
                    + "uniqueitem.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "
                    + "DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and DEPARTMENT.CUSTOMER_ID = ? ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, statusIDInCirc);
            stmt.setLong(index++, customer_id);

            if (sqlWhere != null) {
                doBindVariables(index++, stmt, sc);
            }

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0L;
            }

            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0L;
    }

    /**
     * Counts in-circulation garments for one employment, product and size that are not free
     * extras. The companion method below counts the free extras, so the two together split the
     * same set.
     */
    private long countUniqueItemsInCircNoFreeOfCharge(long weareremployment_id, long product_id, long size_id) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("freeExtraGarment", 1, "N", 9);
        sc.addCondition("product", 1, Long.valueOf(product_id), 9);
        sc.addCondition("sizeDefinition", 1, Long.valueOf(size_id), 9);

        return countGarmentsInCirc(sc, weareremployment_id);
    }

    private long countUniqueItemsInCircFreeOfCharge(long weareremployment_id, long product_id, long size_id) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("freeExtraGarment", 1, "Y", 9);
        sc.addCondition("product", 1, Long.valueOf(product_id), 9);
        sc.addCondition("sizeDefinition", 1, Long.valueOf(size_id), 9);

        return countGarmentsInCirc(sc, weareremployment_id);
    }

    @Override
    public long getFirstModification(long weareremployment_id, long product_id, long size_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Returns the modification ID of whichever matching row the database returns first,
            // since the query has no ordering. It returns 0 when none exists, and callers treat 0
            // as no modification.
            String sqlStatement = "select uniqueitemmodification.modification_id from uniqueitem,uniqueitemnonpool,uniqueitemmodification where "
                    + "uniqueitem.uniqueitem_id = uniqueitemnonpool.uniqueitem_id and "
                    + "uniqueitem.uniqueitem_id = uniqueitemmodification.uniqueitem_id and "
                    + "uniqueitemnonpool.weareremployment_id = ? and "
                    + "uniqueitem.product_id = ? and "
                    + "uniqueitem.sizedefinition_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, weareremployment_id);
            stmt.setLong(2, product_id);
            stmt.setLong(3, size_id);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0L;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0L;
    }
}
