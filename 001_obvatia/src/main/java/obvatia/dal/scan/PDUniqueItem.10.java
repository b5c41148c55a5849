package obvatia.dal.scan;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.ScanAndCount;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemLostInPlant;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    private ContractService contractService;

    private IPDCustomer pdCustomer;

    private IPDBusinessUnit pdBusinessUnit;

    private IPDUniqueItemFlag pdUniqueItemFlag;

    private IPDWearerEmploymentLink pdWearerEmploymentLink;

    /**
     * Builds one ScanAndCount per delivery point / distribution point / department group of
     * delivery scans on deliveryPointID whose distribution point link differs from
     * distributionPointID. The count and scansIN columns always come back as 0 from this query;
     * only scansOUT and scansOUTANDIN are computed. An SQLException goes to ExceptionHandlerServer
     * and whatever rows were already read are returned.
     */
    private ArrayList getScansAndCountsPerCustomerOtherDep(long customerID, Date dateOfNextDelivery, long deliveryPointID, long distributionPointID,
                                                           long statusPackingNoteInProgress, boolean hasInternalCalc, long processingPlantDepartmentID,
                                                           long internalPlantDepartmentID, long processingPlantID, long processingBusinessUnitID, long internalPlantID, long internalBusinessUnitID, HashMap<Long, DTORouteDeliveryDateInfo> nextDeliveryDatePerDeliveryPoint) throws ServerArchipelException {
        ArrayList dipList = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final int plantDepartmentSelection;
            // Selection 4 is used only when internal calculation is on, an internal plant is given
            // (not -1) and no internal plant department is given (-1); every other combination
            // uses 0. The same value drives both the SQL built here and the bind calls below, so
            // both must always see it.
            if (hasInternalCalc && internalPlantID != -1 && internalPlantDepartmentID == -1) {
                plantDepartmentSelection = 4;
            } else {
                plantDepartmentSelection = 0;
            }
            // The two subqueries differ only in the sixth flag, which yields the scansOUTANDIN
            // column instead of scansOUT. Their placeholders come before those of the outer WHERE
            // clause, which fixes the bind order below.
            String sqlScansOut = getSqlScansOut(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, false, false);
            String statementScansOUTAndIN = getSqlScansOut(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, true, false);
            String sqlStatement = " SELECT DELP.DELIVERYPOINT_ID, \n"
                    + "        DIP.DISTRIBUTIONPOINT_ID, \n"
                    + "        DEP.DEPARTMENT_ID, \n"
                    + "        DEP.DEPARTMENTNUMBER, \n"
                    + "        DEP.DESCRIPTION, \n"
                    + "        DIP.DISTRIBUTIONPOINTNUMBER, \n"
                    + "        DIP.DESCRIPTION, \n"
                    + "        DELP.CODE, \n"
                    + "        DELP.DESCRIPTION, \n"
                    + "        0 as countsIN, \n"
                    + "        0 as countsOUT, \n"
                    + "        0 as scansIN, \n"
                    + " ( " + sqlScansOut + " ) scansOUT , \n"
                    + " ( " + statementScansOUTAndIN + " ) scansOUTANDIN"
                    + " FROM DELIVERYSCAN, \n"
                    + "      department        dep, \n"
                    + "      distributionpoint dip, \n"
                    + "      deliverypoint     delp \n"
                    + " WHERE ( NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) IN \n"
                    + "         (select 0 from dual \n"
                    + "          UNION ALL \n"
                    + "         SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n"
                    + "               AND PN2.ORIGIN = 2 \n"
                    + "               AND PN2.DISTRIBUTIONPOINT_ID = DELIVERYSCAN.Distributionpoint_Link_Id \n"
                    + "               AND PN2.DELIVERYPOINT_ID = DELIVERYSCAN.deliverypoint_link_id \n"
                    + "               AND PN2.DELIVERYDATE = ?) \n"
                    + "       ) \n"
                    + "       and dep.department_id = dip.department_id \n"
                    + "       and dip.distributionpoint_id = DELIVERYSCAN.Distributionpoint_Link_Id \n"
                    + "       and deliveryscan.deliverypoint_link_id = delp.deliverypoint_id \n"
                    + "       AND deliveryscan.deliverypoint_link_id = ? \n"
                    + "       and DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID <> ? \n"
                    + "       AND DELIVERYSCAN.BUSINESSUNIT_ID = ? \n";
            // This placeholder sits before the plant department filter. The outer-query binds
            // further down follow that same order: business units first, then the filter
            // variables.
            if (hasInternalCalc) {
                sqlStatement += "       AND DELIVERYSCAN.INTERNALPROCESSINGBU_ID = ? \n";
            }
            sqlStatement += getSqlForPlantDepartmentFilter("DELIVERYSCAN.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection);

            sqlStatement += " group by DELP.DELIVERYPOINT_ID,\n"
                    + "          DIP.DISTRIBUTIONPOINT_ID,\n"
                    + "          DEP.DEPARTMENT_ID,\n"
                    + "          DEP.CUSTOMER_ID,\n"
                    + "          DEP.DEPARTMENTNUMBER,\n"
                    + "          DEP.DESCRIPTION,\n"
                    + "          DIP.DISTRIBUTIONPOINTNUMBER,\n"
                    + "          DIP.DESCRIPTION,\n"
                    + "          DELP.CODE,\n"
                    + "          DELP.DESCRIPTION";
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound strictly by position, so this sequence must match the SQL
            // text exactly. The first block serves the scansOUT subquery, the second the
            // scansOUTANDIN subquery, and the third the outer query. Adding a placeholder to any
            // piece shifts every later index.
            int index = 1;
            stmt.setLong(index++, statusPackingNoteInProgress);
            // Three date binds are needed because the subquery text uses the delivery date three
            // times.
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            // bindVariablesForPlantDepartmentFilter returns the next free index, and that index
            // must be carried forward. Inside each subquery the filter variables are bound before
            // the business unit IDs.
            index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc,
                    internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, processingBusinessUnitID);
            if (hasInternalCalc) {
                stmt.setLong(index++, internalBusinessUnitID);
            }
            stmt.setLong(index++, statusPackingNoteInProgress);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc,
                    internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, processingBusinessUnitID);
            if (hasInternalCalc) {
                stmt.setLong(index++, internalBusinessUnitID);
            }
            // In the outer query the status and date belong to the PN2 subselect, then come the
            // delivery point, the excluded distribution point and the business units. The plant
            // department filter is bound last because getSqlForPlantDepartmentFilter is appended
            // after the business unit clauses.
            stmt.setLong(index++, statusPackingNoteInProgress);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, deliveryPointID);
            stmt.setLong(index++, distributionPointID);
            stmt.setLong(index++, processingBusinessUnitID);
            if (hasInternalCalc) {
                stmt.setLong(index++, internalBusinessUnitID);
            }
            index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc,
                    internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
            DTORouteDeliveryDateInfo dto = null;
            DistributionPoint distributionPoint = null;
            ScanAndCount scanAndCount = null;
            long countsIn = 0, countsOut = 0, scansIn = 0, scansOut = 0, scansOutAndIn = 0;
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns are read by position in SELECT order, so any change to the select list
                // must also be made here.
                index = 1;
                distributionPoint = new DistributionPoint();
                distributionPoint.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                distributionPoint.setID(rs.getLong(index++));
                distributionPoint.setDepartment(new Department(rs.getLong(index++)));
                distributionPoint.getDepartment().setNumber(rs.getLong(index++));
                distributionPoint.getDepartment().setDescription(rs.getString(index++));
                distributionPoint.setDistributionPointNumber(rs.getLong(index++));
                distributionPoint.setDescription(rs.getString(index++));
                distributionPoint.getDeliveryPoint().setCode(rs.getString(index++));
                distributionPoint.getDeliveryPoint().setDescription(rs.getString(index++));
                distributionPoint.getDepartment().setCustomer(new Customer(customerID));
                countsIn = rs.getLong(index++);
                countsOut = rs.getLong(index++);
                scansIn = rs.getLong(index++);
                scansOut = rs.getLong(index++);
                scansOutAndIn = rs.getLong(index++);

                // The map is shared by the caller across calls. A failed lookup is cached as null
                // too, so each delivery point triggers at most one contract service call per map.
                Date dDate = dateOfNextDelivery;
                // Next delivery date per delivery point, computed once and cached in the map
                dto = nextDeliveryDatePerDeliveryPoint.get(distributionPoint.getDeliveryPoint().getID());
                if (dto == null) {

                    try {
                        dto = contractService.getNextDeliveryDateAndRouteStop(dateOfNextDelivery, processingPlantID, customerID, 1,
                                true, distributionPoint.getDeliveryPoint().getID());
                    } catch (ServerArchipelException sae) {
                    }
                    nextDeliveryDatePerDeliveryPoint.put(distributionPoint.getDeliveryPoint().getID(), dto);
                }
                dDate = dto == null ? dateOfNextDelivery : dto.getDeliveryDate();
                // scansIN passed on is scansIN + scansOutAndIn; since scansIN is selected as 0, it
                // equals scansOutAndIn. For example, scansOUT 5 and scansOUTANDIN 3 give scansIn 3
                // and scansOut 5.
                scanAndCount = new ScanAndCount(distributionPoint, countsIn, countsOut, scansIn + scansOutAndIn, scansOut, dDate, dto);
                dipList.add(scanAndCount);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dipList;
    }

    /**
     * Fills po from the single row its statement returns, binding the ID as parameter 1. Columns
     * are read by fixed position from 2 to 45, so the select behind stmt must keep that order.
     * When there is no row, an SQLException carrying NO_DATA_FOUND is thrown.
     */
    @Override
    public void loadInfo(final PreparedStatement stmt, final UniqueItem po) throws Exception {
        ResultSet rs = null;
        try {
            UniqueItem uniqueItem = po;
            stmt.setLong(1, uniqueItem.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            uniqueItem.setPrimaryID(rs.getString(2));
            uniqueItem.setIdCodeSequenceNumber(rs.getInt(3));
            Timestamp statusChangeTime = rs.getTimestamp(4);
            // wasNull is checked straight after each getter. It refers only to the last column
            // read, so it cannot be moved after any other rs call.
            if (rs.wasNull()) {
                uniqueItem.setStatusChangeDate(null);
            } else {
                uniqueItem.setStatusChangeDate(statusChangeTime);
            }
            Timestamp stayChangeTime = rs.getTimestamp(5);
            if (rs.wasNull()) {
                uniqueItem.setStayChangeDate(null);
            } else {
                uniqueItem.setStayChangeDate(stayChangeTime);
            }
            Timestamp lastInScanTime = rs.getTimestamp(6);
            if (rs.wasNull()) {
                uniqueItem.setLastInScanDate(null);
            } else {
                uniqueItem.setLastInScanDate(lastInScanTime);
            }
            Timestamp lastOutScanTime = rs.getTimestamp(7);
            if (rs.wasNull()) {
                uniqueItem.setLastOutScanDate(null);
            } else {
                uniqueItem.setLastOutScanDate(lastOutScanTime);
            }
            Timestamp lastScanTime = rs.getTimestamp(8);
            if (rs.wasNull()) {
                uniqueItem.setLastScanDate(null);
            } else {
                uniqueItem.setLastScanDate(lastScanTime);
            }
            // Dates read with getDate, and the plain int, long and double columns, are set without
            // a null check. SQL NULL in these columns therefore arrives as null for dates and 0
            // for the numbers.
            uniqueItem.setItemInfoUpdateDate(rs.getDate(9));
            uniqueItem.setPoolItem(rs.getInt(10));
            uniqueItem.setWashesTotal(rs.getInt(11));
            uniqueItem.setRepairsTotal(rs.getInt(12));
            uniqueItem.setRewashTotal(rs.getInt(13));
            // Any value other than exactly "Y", including NULL, counts as not customer owned.
            uniqueItem.setCustomerOwned("Y".equals(rs.getString(14)));
            long businessUnitID = rs.getLong(15);
            if (rs.wasNull()) {
                uniqueItem.setBusinessUnit(null);
            } else {
                uniqueItem.setBusinessUnit(new BusinessUnit(businessUnitID));
            }
            long statusID = rs.getLong(16);
            if (rs.wasNull()) {
                uniqueItem.setStatus(null);
            } else {
                uniqueItem.setStatus(new Status(statusID));
            }
            long prevStatusID = rs.getLong(17);
            if (rs.wasNull()) {
                uniqueItem.setPrevStatus(null);
            } else {
                uniqueItem.setPrevStatus(new Status(prevStatusID));
            }
            long prevStayID = rs.getLong(18);
            if (rs.wasNull()) {
                uniqueItem.setPrevStay(null);
            } else {
                uniqueItem.setPrevStay(new Stay(prevStayID));
            }
            long stayID = rs.getLong(19);
            if (rs.wasNull()) {
                uniqueItem.setStay(null);
            } else {
                uniqueItem.setStay(new Stay(stayID));
            }
            long productID = rs.getLong(20);
            if (rs.wasNull()) {
                uniqueItem.setProduct(null);
            } else {
                uniqueItem.setProduct(new Product(productID));
            }
            long sizeDefinitionID = rs.getLong(21);
            if (rs.wasNull()) {
                uniqueItem.setSizeDefinition(null);
            } else {
                uniqueItem.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            }
            long finishingMethodID = rs.getLong(22);
            if (rs.wasNull()) {
                uniqueItem.setFinishingMethod(null);
            } else {
                uniqueItem.setFinishingMethod(new FinishingMethod(finishingMethodID));
            }
            long relatedCustomerID = rs.getLong(23);
            if (rs.wasNull()) {
                uniqueItem.setRelatedCustomer(null);
            } else {
                uniqueItem.setRelatedCustomer(new Customer(relatedCustomerID));
            }
            // Columns 24 and 25 are read only for pool items. Other item types leave them unread,
            // and that is fine because access is by column index.
            if (uniqueItem instanceof UniqueItemPool) {
                long distributionPointID = rs.getLong(24);
                if (rs.wasNull()) {
                    ((UniqueItemPool) uniqueItem).setDistributionPoint(null);
                } else {
                    ((UniqueItemPool) uniqueItem).setDistributionPoint(new DistributionPoint(distributionPointID));
                }
                long lastDistributionPointLinkID = rs.getLong(25);
                if (rs.wasNull()) {
                    ((UniqueItemPool) uniqueItem).setLastDistributionPointLink(null);
                } else {
                    ((UniqueItemPool) uniqueItem).setLastDistributionPointLink(new DistributionPointLink(lastDistributionPointLinkID));
                }
            }
            uniqueItem.setPlannedDeliveryDate(rs.getDate(26));
            uniqueItem.setDeliveryFromStock("Y".equals(rs.getString(27)));
            uniqueItem.setStartRentFrom(rs.getInt(28));
            long unrelatedLoanID = rs.getLong(29);
            if (rs.wasNull()) {
                uniqueItem.setUnrelatedLoan(null);
            } else {
                uniqueItem.setUnrelatedLoan(new UnrelatedLoan(unrelatedLoanID));
            }
            uniqueItem.setSystemUserID(rs.getLong(30));
            uniqueItem.setTimestamp(rs.getTimestamp(31));
            uniqueItem.setResidualValue(rs.getDouble(32));
            double replacementPrice = rs.getDouble(33);
            if (rs.wasNull()) {
                // -999.0 marks a NULL replacement price, so it can be told apart from a real 0.
                uniqueItem.setReplacementPrice(-999.0);
            } else {
                uniqueItem.setReplacementPrice(replacementPrice);
            }
            double residualValueAmount = rs.getDouble(34);
            if (rs.wasNull()) {
                // The same -999.0 marker is used for a NULL residual value amount.
                uniqueItem.setResidualValueAmount(-999.0);
            } else {
                uniqueItem.setResidualValueAmount(residualValueAmount);
            }
            long activeStockLocationID = rs.getLong(35);
            if (rs.wasNull()) {
                uniqueItem.setActiveStockLocation(null);
            } else {
                uniqueItem.setActiveStockLocation(new ActiveStockLocation(activeStockLocationID));
            }
            // Lease weeks are kept as a nullable value so that NULL stays distinct from 0.
            int leaseWeeks = rs.getInt(36);
            if (!rs.wasNull()) {
                uniqueItem.setLeaseWeeks(leaseWeeks);
            } else {
                uniqueItem.setLeaseWeeks(null);
            }
            long wearerEmpLinkID = rs.getLong(37);
            if (rs.wasNull()) {
                uniqueItem.setLastWearerEmpLink(null);
            } else {
                uniqueItem.setLastWearerEmpLink(new WearerEmploymentLink(wearerEmpLinkID));
            }
            long uniqueBundleID = rs.getLong(38);
            if (rs.wasNull()) {
                uniqueItem.setUniqueBundle(null);
            } else {
                uniqueItem.setUniqueBundle(new UniqueBundle(uniqueBundleID));
            }
            long substituteProductID = rs.getLong(39);
            if (rs.wasNull()) {
                uniqueItem.setSubstituteProduct(null);
            } else {
                uniqueItem.setSubstituteProduct(new Product(substituteProductID));
            }
            long substituteSizeDefinitionID = rs.getLong(40);
            if (rs.wasNull()) {
                uniqueItem.setSubstituteSizeDefinition(null);
            } else {
                uniqueItem.setSubstituteSizeDefinition(new SizeDefinition(substituteSizeDefinitionID));
            }
            long referencedID = rs.getLong(41);
            if (rs.wasNull()) {
                uniqueItem.setSubstituteWorkOrderLine(null);
            } else {
                uniqueItem.setSubstituteWorkOrderLine(new WorkOrderLine(referencedID));
            }
            uniqueItem.setBatchNumber(rs.getString(42));
            uniqueItem.setExpirationDate(rs.getDate(43));
            uniqueItem.setLastDeliveryNoteNumber(rs.getLong(44));
            referencedID = rs.getLong(45);
            if (!rs.wasNull()) {
                uniqueItem.setReplacementWorkOrder(new WorkOrder(referencedID));
            } else {
                uniqueItem.setReplacementWorkOrder(null);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Loads referenced objects that loadInfo left as ID-only shells. Product, size definition,
     * status, stay and business unit are dereferenced without a null check, so they must be set.
     * The other references are loaded only when they are present.
     */
    @Override
    public void loadDetails(final UniqueItem po) throws ServerArchipelException {
        UniqueItem uniqueItem = po;
        genericLoad(uniqueItem.getProduct());
        genericLoadInfo(uniqueItem.getSizeDefinition());
        if (uniqueItem.getFinishingMethod() != null) {
            genericLoadInfo(uniqueItem.getFinishingMethod());
        }
        genericLoadInfo(uniqueItem.getStatus());
        genericLoadInfo(uniqueItem.getStay());
        if (uniqueItem.getPrevStatus() != null) {
            genericLoadInfo(uniqueItem.getPrevStatus());
        }
        if (uniqueItem.getPrevStay() != null) {
            genericLoadInfo(uniqueItem.getPrevStay());
        }
        if (uniqueItem.getUnrelatedLoan() != null) {
            genericLoadInfo(uniqueItem.getUnrelatedLoan());
        }
        uniqueItem.setAllUniqueItemModifications(loadAllModifications(uniqueItem.getID()));
        uniqueItem.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(uniqueItem.getID(), true));
        uniqueItem.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(uniqueItem.getID(), false));
        UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
        uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
        genericLoad(uniqueItem.getUniqueItemFixedInfo());
        loadSecondaryIDInfo(uniqueItem);
        if (uniqueItem.getRelatedCustomer() != null) {
            // Replaces the ID-only customer with its minimal info object.
            uniqueItem.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(uniqueItem.getRelatedCustomer().getID()));
        }
        if (uniqueItem.getLastWearerEmpLink() != null) {
            pdWearerEmploymentLink.loadRelatedInfo(Transaction.getConnection(), uniqueItem.getLastWearerEmpLink());
        }
        loadDetailsForBNL(uniqueItem);
        // The business unit is replaced by a code-and-description object, not loaded in place.
        uniqueItem.setBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(uniqueItem.getBusinessUnit().getID()));
        uniqueItem.setAllLostInPlantInfo(genericLoadAll(uniqueItem.getID(), UniqueItemLostInPlant.class));
        // Must run after the lost-in-plant list is set, because it reads that list back from the
        // item.
        uniqueItem.setLost(islost(uniqueItem.getAllLostInPlantInfo()));
    }

    /**
     * Returns true only if some non-null entry has loss status 0. A null or empty list gives
     * false.
     */
    private boolean islost(List<UniqueItemLostInPlant> allLostInPlantInfo) {
        if (allLostInPlantInfo != null && !allLostInPlantInfo.isEmpty())
            return allLostInPlantInfo.stream().anyMatch(p->p!=null && p.getLossStatus() == 0);
        else return false;
    }

    /**
     * Uses the two-argument overload with true.
     */
    @Override
    public void loadDetailsForBNL(final PersistentObject po) throws ServerArchipelException {
        loadDetailsForBNL(po, true);
    }
}
