package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Builds unique-item (non-pool) rows for dynamic list screens. Visible column flags decide which
 * optional tables are joined and which values are read, so the SQL text and the read order below
 * must always change together.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDProductListPerCustomer pdProductListPerCustomer;

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList dynamicGetCollectionUnique(SelectionCriteria sc) throws ServerArchipelException {

        ResultSet rs = null;
        ArrayList al = null;
        PreparedStatement stmtRCCollection = null;
        Connection con = Transaction.getConnection();
        String sqlStatement = null;
        String sqlWhere = null;
        long wiID;
        // One flag per dynamic column index, 50 in all. Each true flag adds one value, read after
        // the fixed select list and the extra columns, in ascending index order.
        boolean[] columns = getVisibleColumns(sc, 50);

        List<Class<?>> cache = Arrays.asList(Product.class, UniqueItemFlag.class);
        // Product and flag lookups are cached only for this call. The finally block stops caching
        // on every exit path, including the early count return.
        Transaction.startCaching(cache);

        setDuplicateColumnsByRowNumOverride(new int[][]{});

        // Each entry ties two visible column indexes to one extra selected column. When either
        // column is shown, that extra value is read as extraColumns[0], [1] or [2], in this order,
        // before the dynamic columns.
        Object[][] additionalColumnsByRowNum = { { 10, 11, "A.BUSINESSUNIT_ID" }, { 32, 33, "UIFI.QUALITYGRADE_ID" },
                { 44, 45, "UIFI.REASONCODE_ID" } };
        persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(additionalColumnsByRowNum, getClass());

        setItemType(1);

        // Optional tables are joined only when a column that needs them is shown, which keeps the
        // query lean. The plain joins always apply and drop items that have no fixed info, no
        // non-pool record, no employment with a wearer, or no matching product, size, status, stay
        // or business unit.
        sqlStatement = " from UNIQUEITEM A  "
                + (columns[22] || columns[23]
                    ? "       left outer join STATUS STATUS2 on A.PREVSTATUS_ID = STATUS2.STATUS_ID "
                    : " ")
                + (columns[27] || columns[28]
                    ? "        left outer join STAY STAY2 on A.PREVSTAY_ID = STAY2.STAY_ID "
                    : " ")
                + (columns[30] || columns[31]
                    ? "        left outer join FINISHINGMETHOD on A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID "
                    : " ")
                + (columns[40]
                    ? "        left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID "
                    : " ")
                + "     join UNIQUEITEMFIXEDINFO UIFI on A.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID "
                + (columns[32] || columns[33]
                    ? "        left outer join QUALITYGRADE on UIFI.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID "
                    : " ")
                + "        left outer join REASONCODE on UIFI.REASONCODE_ID = REASONCODE.REASONCODE_ID"
                + "      join UNIQUEITEMNONPOOL C on A.UNIQUEITEM_ID = C.UNIQUEITEM_ID"
                + "      join (WEAREREMPLOYMENT E"
                + "     join WEARER W on E.WEARER_ID = W.WEARER_ID)"
                + "     on C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID "
                + (columns[43]
                    ? " left outer join (WORKORDERLINE left outer join WORKORDER on WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID)  on C.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID "
                    : " ")
                +
                " join PRODUCT on A.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                " join SIZEDEFINITION on A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " +
                " join STATUS on A.STATUS_ID = STATUS.STATUS_ID and (STATUS.CODE = ? or STATUS.CODE = ? or STATUS.CODE = ?) " +
                " join STAY on A.STAY_ID = STAY.STAY_ID " +
                " join BUSINESSUNIT on A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID ";

        String where = " where ";
        SelectionCriteria.ConditionObject condition;
        boolean whereAdded = false;

        // The wearer, employment, inventory, product and size filters are turned into explicit SQL
        // and then removed from the criteria, so getSQLWhere does not render them a second time.
        // An id of zero or less adds no filter, but the condition is still removed.
        condition = sc.getConditionForField("wearerID");
        if (sc != null && condition != null) {
            wiID = (Long) condition.value;
            if (wiID > 0L) {
                sqlStatement = sqlStatement + (whereAdded ? " AND" + " E.WEARER_ID = " + wiID : where + "E.WEARER_ID = " + wiID);
                whereAdded = true;
            }
            sc.removeCondition(condition);
        }

        condition = sc.getConditionForField("employmentNr");
        if (sc != null && condition != null) {
            short employmentNumber = (Short) condition.value;
            sqlStatement = sqlStatement + (whereAdded ? "AND" + " E.SEQUENCENUMBER =  " + employmentNumber : where + " E.SEQUENCENUMBER =  "
                    + employmentNumber);
            whereAdded = true;
            sc.removeCondition(condition);
        }

        condition = sc.getConditionForField("wearerInventoryID");
        if (sc != null && condition != null) {
            wiID = (Long) condition.value;
            if (wiID > 0L) {
                sqlStatement = sqlStatement + (whereAdded ? "AND" + " C.WEARERINVENTORY_ID = " + wiID : where + " C.WEARERINVENTORY_ID = " + wiID);
                whereAdded = true;
            }
            sc.removeCondition(condition);
        }

        condition = sc.getConditionForField("productID");
        if (sc != null && condition != null) {
            long prodID = (Long) condition.value;
            if (prodID > 0L) {
                sqlStatement = sqlStatement + (whereAdded ? "AND" + " PRODUCT.PRODUCT_ID = " + prodID : where + " PRODUCT.PRODUCT_ID = " + prodID);
                whereAdded = true;
            }
            sc.removeCondition(condition);
        }

        condition = sc.getConditionForField("sizeID");
        if (sc != null && condition != null) {
            long sizeID = (Long) condition.value;
            if (sizeID > 0L) {
                sqlStatement = sqlStatement + (whereAdded ? "AND" + " SIZEDEFINITION.SIZEDEFINITION_ID = " + sizeID : where
                        + " SIZEDEFINITION.SIZEDEFINITION_ID = " + sizeID);
                whereAdded = true;
            }
            sc.removeCondition(condition);
        }

        // Whatever criteria are left are appended after the explicit filters, joined with AND only
        // if a where clause already exists.
        if ((sqlWhere = getSQLWhere(sc)) != null) {
            sqlStatement = whereAdded ? sqlStatement.concat(" AND " + sqlWhere) : sqlStatement.concat(sqlWhere);
        }

        // The order of this fixed list is the read order of the first 19 values in the loop below.
        // Adding or moving a column here means changing the reads to match.
        String selectList = "A.UNIQUEITEM_ID,"
                +
                "A.PRODUCT_ID, "
                +
                "A.SIZEDEFINITION_ID, "
                +
                "A.POOLITEM,"
                +
                "A.FINISHINGMETHOD_ID, "
                +
                "A.CUSTOMEROWNED, "
                +
                "A.leaseweeks, "
                +
                "C.WEAREREMPLOYMENT_ID, "
                +
                "C.REPLACEMENTWORKORDERLINE_ID, "
                +
                "A.PREVSTATUS_ID, "
                +
                "A.PREVSTAY_ID,"
                +
                "A.STATUS_ID, "
                + "A.STAY_ID,  W.CUSTOMER_ID,"
                +
                "A.RELATEDCUSTOMER_ID, "
                +
                "C.WEARERINVENTORY_ID, "
                +
                "BUSINESSUNIT.BUSINESSUNIT_ID, "
                +
                "BUSINESSUNIT.CODE, "
                +
                "E.WEARERFUNCTION_ID ";

        int i;
        boolean[] extraColumns = getVisibleAdditionalColumns(sc);

        try {
            i = 1;
            // The three status codes limit the result to items in those statuses. Row-load
            // variables are bound after them, in the remaining placeholder positions.
            stmtRCCollection = con.prepareStatement(persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, selectList, "A.UNIQUEITEM_ID", this));
            stmtRCCollection.setString(i++, "20");
            stmtRCCollection.setString(i++, "30");
            stmtRCCollection.setString(i, "70");
            doBindRowLoadVariables(stmtRCCollection, sc);
            rs = stmtRCCollection.executeQuery();
            al = new ArrayList();
            // For a count query the list holds a single Long with the total and no items.
            if (isCountSelect(sc)) {
                if (rs.next()) {
                    // RETURN A LONG IN AN ARRAYLIST
                    al.add(rs.getLong(1));
                    return al;
                }
            }

            while (rs.next()) {
                i = 1;

                long id = rs.getLong(i++);
                UniqueItemNonPool obj = new UniqueItemNonPool(id);
                obj.setUniqueItemFixedInfo(new UniqueItemFixedInfo(id));
                long productId = rs.getLong(i++);
                obj.setProduct(new Product(productId));
                genericLoadInfo(obj.getProduct());
                long sizeDefinitionId = rs.getLong(i++);
                obj.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
                obj.setPoolItem(rs.getInt(i++));
                // wasNull must be called right after the getter it checks. On SQL NULL, getLong
                // returns 0, so finishingMethodId is 0 when no method is set, and that 0 is later
                // passed to getPlpcId.
                long finishingMethodId = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setFinishingMethod(null);
                } else {
                    obj.setFinishingMethod(new FinishingMethod(finishingMethodId));
                }
                obj.setCustomerOwned("Y".equals(rs.getString(i++)));
                // A null lease period stays null and is not turned into 0.
                int leaseWeeks = rs.getInt(i++);
                if (!rs.wasNull()) {
                    obj.setLeaseWeeks(leaseWeeks);
                } else {
                    obj.setLeaseWeeks(null);
                }
                obj.setWearerEmployment(new WearerEmployment(rs.getLong(i++)));
                id = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setReplacementWorkOrderLine(null);
                } else {
                    obj.setReplacementWorkOrderLine(new WorkOrderLine(id));
                }
                id = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setPrevStatus(null);
                } else {
                    obj.setPrevStatus(new Status(id));
                }
                id = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setPrevStay(null);
                } else {
                    obj.setPrevStay(new Stay(id));
                }
                obj.setStatus(new Status(rs.getLong(i++)));
                obj.setStay(new Stay(rs.getLong(i++)));

                long custID = rs.getLong(i++);
                // Uses the product list entry that is valid today, keyed on customer, product,
                // size and finishing method (-1 when there is none). If no entry is found, the
                // replace flag stays unset.
                if (isBNL()) {
                    /* take the replace setting from the product list entry that is active today */
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), custID, obj.getProduct().getID(), obj
                            .getSizeDefinition().getID(), obj.getFinishingMethod() != null ? obj.getFinishingMethod().getID() : -1L);
                    if (plpc != null) {
                        obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
                    }
                }

                long relatedCustomerId = rs.getLong(i++);
                if (rs.wasNull()) {
                    obj.setRelatedCustomer(null);
                } else {
                    obj.setRelatedCustomer(new Customer(relatedCustomerId));
                }
                obj.setWearerInventory(new WearerInventory(rs.getLong(i++)));
                obj.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
                obj.getBusinessUnit().setCode(rs.getString(i++));

                long wearerfunctionId = rs.getLong(i++);
                obj.getWearerEmployment().setWearerFunction(new WearerFunction(wearerfunctionId));

                // Label layouts are chosen per customer, wearer function and product list entry.
                // Type 1 is the code label and type 2 is the name label.
                long plpcId = pdProductListPerCustomer.getPlpcId(custID, productId, sizeDefinitionId, finishingMethodId);
                /* Get the label layouts for the person */

                LabelLayout codeLabelLayout = getConfiguredLabelLayout(custID, wearerfunctionId, plpcId, 1);
                obj.setCodeLabelLayout(codeLabelLayout);
                LabelLayout nameLabelLayout = getConfiguredLabelLayout(custID, wearerfunctionId, plpcId, 2);
                obj.setNameLabelLayout(nameLabelLayout);

                // The business unit id was already loaded from the fixed list, but it must still
                // be read here to move the column cursor forward.
                if (extraColumns[0]) {
                    // BUSINESSUNIT_ID, already read above
                    rs.getLong(i++);
                }
                if (extraColumns[1]) {
                    // A quality grade is only set when the id is not NULL. Columns 32 and 33
                    // depend on this to decide whether to read or skip.
                    id = rs.getLong(i++);
                    if (!rs.wasNull())
                        obj.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));
                }
                if (extraColumns[2]) {
                    obj.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(rs.getLong(i++)));
                }
                // Dynamic columns follow, in index order. Each one that is shown takes exactly one
                // position in the result set.
                if (columns[0]) {
                    obj.setPrimaryID(rs.getString(i++));
                }
                if (columns[1]) {
                    obj.getProduct().setCode(rs.getString(i++));
                }
                if (columns[2]) {
                    obj.getSizeDefinition().setCode(rs.getString(i++));
                }
                if (columns[3]) {
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    obj.getProduct().setAllDescriptions(descr);
                }
                if (columns[4]) {
                    obj.setIdCodeSequenceNumber(rs.getInt(i++));
                    obj.getWearerEmployment().setSequenceNumber((short) obj.getIdCodeSequenceNumber());
                }
                if (columns[5]) {
                    obj.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(i++));
                }
                if (columns[6]) {
                    obj.setAllUniqueItemModifications(loadAllModifications(obj.getID()));
                }
                // Flags are loaded through separate queries per item, first the active ones and
                // then all of them. They use no result-set columns.
                if (columns[7]) {
                    obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(obj.getID(), true));
                    obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(obj.getID(), false));
                }
                // Column 8 loads the flags only if column 7 has not already loaded them.
                if (columns[8]) {
                    if (obj.getAllUniqueItemActiveFlags() == null && obj.getAllUniqueItemFlags() == null) {
                        obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(obj.getID(), true));
                        obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(obj.getID(), false));
                    }
                }
                if (columns[9]) {
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    obj.getSizeDefinition().setAllDescriptions(descr);
                }
                if (columns[10]) {
                    obj.getBusinessUnit().setCode(rs.getString(i++));
                }
                if (columns[11]) {
                    obj.getBusinessUnit().setDescription(rs.getString(i++));
                }
                if (columns[12]) {
                    obj.setWashesTotal(rs.getInt(i++));
                }
                if (columns[13]) {
                    obj.setRepairsTotal(rs.getInt(i++));
                }
                if (columns[14]) {
                    obj.setRewashTotal(rs.getInt(i++));
                }
                if (columns[15]) {
                    obj.setLastInScanDate(rs.getTimestamp(i++));
                }
                if (columns[16]) {
                    obj.setLastOutScanDate(rs.getTimestamp(i++));
                }
                if (columns[17]) {
                    obj.setLastScanDate(rs.getTimestamp(i++));
                }
                if (columns[18]) {
                    obj.setItemInfoUpdateDate(rs.getDate(i++));
                }
                if (columns[19]) {
                    obj.getStatus().setCode(rs.getString(i++));
                }
                if (columns[20]) {
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    obj.getStatus().setAllDescriptions(descr);
                }
                if (columns[21]) {
                    obj.setStatusChangeDate(rs.getTimestamp(i++));
                }
                // When the parent object is null, the column is still present in the row, so the
                // index is advanced without reading. Without this, every later value would be read
                // from the wrong column. The same pattern applies to the other null-guarded
                // columns below.
                if (columns[22]) {
                    if (obj.getPrevStatus() != null) {
                        obj.getPrevStatus().setCode(rs.getString(i++));
                    } else {
                        i++;
                    }
                }
                if (columns[23]) {
                    if (obj.getPrevStatus() != null) {
                        DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                        ArrayList descr = new ArrayList();
                        descr.add(dob);
                        obj.getPrevStatus().setAllDescriptions(descr);
                    } else {
                        i++;
                    }
                }
                if (columns[24]) {
                    obj.getStay().setStayNr(rs.getInt(i++));
                }
                if (columns[25]) {
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    obj.getStay().setAllDescriptions(descr);
                }
                if (columns[26]) {
                    obj.setStayChangeDate(rs.getTimestamp(i++));
                }
                if (columns[27]) {
                    if (obj.getPrevStay() != null) {
                        obj.getPrevStay().setStayNr(rs.getInt(i++));
                    } else {
                        i++;
                    }
                }
                if (columns[28]) {
                    if (obj.getPrevStay() != null) {
                        DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                        ArrayList descr = new ArrayList();
                        descr.add(dob);
                        obj.getPrevStay().setAllDescriptions(descr);
                    } else {
                        i++;
                    }
                }
                if (columns[30]) {
                    if (obj.getFinishingMethod() != null) {
                        obj.getFinishingMethod().setCode(rs.getString(i++));
                    } else {
                        i++;
                    }
                }
                if (columns[31]) {
                    if (obj.getFinishingMethod() != null) {
                        DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                        ArrayList descr = new ArrayList();
                        descr.add(dob);
                        obj.getFinishingMethod().setAllDescriptions(descr);
                    } else {
                        i++;
                    }
                }
                if (columns[32]) {
                    if (obj.getUniqueItemFixedInfo().getQualityGrade() != null) {
                        obj.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(i++));
                    } else {
                        i++;
                    }
                }
                if (columns[33]) {
                    if (obj.getUniqueItemFixedInfo().getQualityGrade() != null) {
                        DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                        ArrayList descr = new ArrayList();
                        descr.add(dob);
                        obj.getUniqueItemFixedInfo().getQualityGrade().setAllDescriptions(descr);
                    } else {
                        i++;
                    }
                }
                if (columns[34]) {
                    obj.setGarmentSequenceNumber(rs.getInt(i++));
                }
                if (columns[35]) {
                    obj.setWashesThisIssue(rs.getInt(i++));
                }
                if (columns[36]) {
                    obj.setRepairsThisIssue(rs.getInt(i++));
                }
                if (columns[37]) {
                    obj.setRewashThisIssue(rs.getInt(i++));
                }
                if (columns[38]) {
                    obj.setFreeExtraGarment("Y".equals(rs.getString(i++)));
                }
                if (columns[39]) {
                    obj.setEndDateFreeExtra(rs.getDate(i++));
                }
                if (columns[40]) {
                    obj.setSecondaryID(rs.getString(i++));
                }
                if (columns[41]) {
                    obj.setSystemUserID(rs.getLong(i++));
                }
                if (columns[42]) {
                    obj.setTimestamp(rs.getTimestamp(i++));
                }
                // A WorkOrder is created only to hold its number. Its other fields stay unset.
                if (columns[43]) {
                    if (obj.getReplacementWorkOrderLine() != null) {
                        obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder());
                        obj.getReplacementWorkOrderLine().getWorkOrder().setWorkOrderNumber(rs.getLong(i++));
                    } else {
                        i++;
                    }
                }
                if (columns[44]) {
                    obj.getUniqueItemFixedInfo().getReasonCode().setCode(rs.getString(i++));
                }
                if (columns[45]) {
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    obj.getUniqueItemFixedInfo().getReasonCode().setAllDescriptions(descr);
                }
                if (columns[47]) {
                    obj.setChargedForLoss("Y".equals(rs.getString(i++)));
                }
                al.add(obj);
            }
        } catch (SQLException e) {
            // SQL errors go to the server exception handler. If it returns instead of throwing,
            // the caller gets whatever was collected so far, or null if the error came before the
            // list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            Transaction.stopCaching();
            DbUtils.close(rs, stmtRCCollection);
        }
        return al;
    }
}
