package obvatia.dal.contract;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.IContractBgProtectionGroupFields;
import obvatia.bl.contract.IContractBillingGroupFields;
import obvatia.bl.contract.IContractLogisticsGroupFields;
import obvatia.bl.contract.IContractMiscellaneousGroupFields;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct {

    @Override
    public List<DTOProductCompliancyStatus> getProductLogisticsCompliancyStatus(long contractID, long customerID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();
        try {
            // The shared select fields come first, and the per-attribute columns follow in the
            // order written. They must stay after the fixed columns, because attribute parsing
            // starts right after the last fixed column read below. Each max(DECODE(...)) pivots
            // one CONTRACTATTRIBUTE row into its own column named after the attribute. That column
            // holds "plpcValue/contractValue" for the matching attribute and '' otherwise. max
            // then picks the non-empty value within each group.
            String sqlStatement = getProductCompliancyStatusSelectFields() + "         max(DECODE(CA.INTERNALNAME,\n"
                    + "                    'rbDelayedEvenExchange',\n"
                    + "                    PLPC.DELAYEDEVENEXCHANGE || '/' || CPOL.DELAYEDEVENEXCHANGE, '')) rbDelayedEvenExchange,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbDeeDeliveryFrequency',\n"
                    + "                    PLPC.DEEDELIVERYFREQUENCY || '/' || CPOL.DEEDELIVERYSCHEME, '')) cbDeeDeliveryFrequency,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbStraightEvenExchange',\n"
                    + "                    PLPC.STRAIGHTEVENEXCHANGE || '/' || CPOL.STRAIGHTEVENEXCHANGE, '')) cbStraightEvenExchange,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbOrderViaWeb',\n"
                    + "                    PLPC.ORDERVIAWEB || '/' || CPOL.ORDERVIAWEB, '')) cbOrderViaWeb,           \n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbSoilCountMethod',\n"
                    + "                    PLPC.SOILCOUNTMETHOD || '/' || CPOL.SOILCOUNTMETHOD, '')) cmbSoilCountMethod,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbCleanCounted',\n"
                    + "                    PLPC.CLEANCOUNT || '/' || CPOL.CLEANCOUNT, '')) cbCleanCounted,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbCodeUniquely',\n"
                    + "                    PLPC.CODEUNIQUELY || '/' || CPOL.CODEUNIQUELY, '')) cbCodeUniquely,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbOnSiteInventoryCount',\n"
                    + "                    PLPC.ONSITEINVENTORYCOUNT || '/' || CPOL.ONSITEINVENTORYCOUNT, '')) cbOnSiteInventoryCount,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbAutomaticSales',\n"
                    + "                    PLPC.AUTOMATICSALES || '/' || CPOL.AUTOMATICSALES, '')) cbAutomaticSales,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbCustomerRelated',\n"
                    + "                    PLPC.CUSTOMERRELATED || '/' || CPOL.CUSTOMERRELATED, '')) cbCustomerRelated,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbAutoReplAfterLifeTime',\n"
                    + "                    PLPC.AUTOREPLAFTERLIFETIME || '/' || CPOL.AUTOREPLAFTERLIFETIME, '')) cbAutoReplAfterLifeTime,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbAllowReturnToStock',\n"
                    + "                    PLPC.ALLOWRETURNTOSTOCK || '/' || CPOL.ALLOWRETURNTOSTOCK, '')) cmbAllowReturnToStock,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbRaggedItemAction',\n"
                    + "                    PLPC.RAGGEDITEMACTION || '/' || CPOL.RAGGEDITEMACTION, '')) cmbRaggedItemAction,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'dfAutoSoilPercentage',\n"
                    + "                    PLPC.AUTOSOILPERCENTAGE || '/' || CPOL.AUTOSOILPERCENTAGE, '')) dfAutoSoilPercentage\n"
                    + "    from CONTRACTCUSTOMER          CC,\n"
                    + "         COMPLIANCYGROUPATTRIBUTES CGA,\n"
                    + "         CONTRACTATTRIBUTE         CA,\n"
                    + "         CONTRACTPRODUCT           CP\n"
                    + "   left outer join CONTRACTPRODUCTORDERDELIVERY CPOL\n"
                    + "      on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID,    PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n"
                    + "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
                    + "     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n"
                    + "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n"
                    + "     and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
                    + "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
                    + "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
                    + "     and PLPC.DATEINACTIVE >= ?\n" + "     and CA.GROUPNUMBER = ?\n"
                    + "     and CC.CONTRACT_ID = ?\n" + "     and CC.CUSTOMER_LINK_ID = ?\n"
                    + "   group by CP.CONTRACTPRODUCT_ID, \n" + "            CP.PRODUCT_ID,\n"
                    + "            CP.SIZEDEFINITION_ID,\n" + "            CP.FINISHINGMETHOD_ID,\n"
                    + "            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" + "            PLPC.DATEACTIVE,\n"
                    + "            PLPC.DATEINACTIVE,\n" + "            PLPC.SYSTEMUSER_ID,\n"
                    + "            PLPC.TIMESTAMP,\n" + "            CP.STARTDATE,\n"
                    + "            CP.ENDDATE,\n" + "            CP.SYSTEMUSER_ID,\n" + "            CP.TIMESTAMP ";

            // The shared select fields take three language parameters, so the first three bind
            // values are the same language ID. After them come the WHERE parameters in textual
            // order: inactive date, group number, contract, customer.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            final long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            // Rows whose customer product list went inactive before today are left out, so
            // products that are still active today are included.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            // 12 is both the CA.GROUPNUMBER filter and the groupNumber passed below. The two must
            // match, or the attribute labels will be looked up in the wrong field set.
            stmt.setInt(index++, 12);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                // This is the fixed column layout of the shared select fields, 19 columns in all.
                // Index is 20 after the last read, which is where the attribute columns begin.
                index = 1;
                DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
                dto.setContractProductID(rs.getLong(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setFmID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFmCode(rs.getString(index++));
                dto.setFmDescription(rs.getString(index++));
                dto.setID(rs.getLong(index++));
                dto.setPlpcStartDate(rs.getDate(index++));
                dto.setPlpcEndDate(rs.getDate(index++));
                dto.setPlpcSystemUser(rs.getLong(index++));
                dto.setPlpcTimestamp(rs.getTimestamp(index++));
                dto.setContractProductStartDate(rs.getDate(index++));
                dto.setContractProductEndDate(rs.getDate(index++));
                dto.setSystemUserID(rs.getLong(index++));
                dto.setTimestamp(rs.getTimestamp(index++));
                StringBuilder nonCompliantAttributes = new StringBuilder("");
                processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 12);
                // The builder holds ",A,B". Dropping the first character gives "A,B". With no
                // failures it stays "", and that empty string is kept.
                dto.setNonCompliantAttributes(
                        nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1)
                                : nonCompliantAttributes.toString());
                list.add(dto);
            }
        } catch (Exception e) {
            // Errors go to the shared handler. Whatever rows were collected before the failure are
            // still returned unless the handler throws.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed here. The connection belongs to the
            // transaction.
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public List<DTOProductCompliancyStatus> getProductMiscellaneousCompliancyStatus(long contractID, long customerID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();
        try {
            // The same layout is used as in the logistics query, but for group 13. EAN and NAN
            // values are wrapped in nvl(…, 0), so a missing value on either side compares as "0"
            // rather than as an empty string. As a result, a missing contract EAN beside a set
            // product EAN is flagged as non-compliant.
            String sqlStatement = getProductCompliancyStatusSelectFields() + "         max(DECODE(CA.INTERNALNAME,\n"
                    + "                    'txtCode',\n"
                    + "                    PLPC.CUSTOMCODE || '/' || CPM.CUSTOMCODE, '')) txtCode,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'txtDescription',\n"
                    + "                    PLPC.CUSTOMDESCRIPTION || '/' || CPM.CUSTOMDESCRIPTION, '')) txtDescription,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'dfEANNumber',\n"
                    + "                    nvl(PLPC.EANNUMBER, 0) || '/' || nvl(CPM.EANNUMBER, 0), '')) dfEANNumber,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'txtNANNumber',\n"
                    + "                    nvl(PLPC.NANNUMBER, 0) || '/' || nvl(CPM.NANNUMBER, 0), '')) txtNANNumber,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'srfSalesPerson',\n"
                    + "                    PLPC.SALESEMPLOYEE_ID || '/' || CPM.SALESEMPLOYEE_ID, '')) srfSalesPerson,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'srfSalesEmployee2',\n"
                    + "                    PLPC.SALESEMPLOYEE2_ID || '/' || CPM.SALESEMPLOYEE2_ID, '')) srfSalesEmployee2,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbCommissionPayable',\n"
                    + "                    PLPC.COMMISSIONPAYABLE || '/' || CPM.COMMISSIONPAYABLE, '')) cbCommissionPayable,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbPurchaseOrderNumber',\n"
                    + "                    PLPC.CONTRACTPURCHASEORDER_ID || '/' || CPM.CONTRACTPURCHASEORDER_ID, '')) cmbPurchaseOrderNumber,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbPurchaseOrderLine',\n"
                    + "                    PLPC.CONTRACTPURCHASEORDERLINE_ID || '/' || CPM.CONTRACTPURCHASEORDERLINE_ID, '')) cmbPurchaseOrderLine,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbGainReason',\n"
                    + "                    PLPC.GAINREASON_ID || '/' || CPM.GAINREASON_ID, '')) cmbGainReason,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbGainCompetitor',\n"
                    + "                    PLPC.GAINCOMPETITOR_ID || '/' || CPM.GAINCOMPETITOR_ID, '')) cmbGainCompetitor,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbLostReason',\n"
                    + "                    PLPC.LOSTREASON_ID || '/' || CPM.LOSTREASON_ID, '')) cmbLostReason,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbLostCompetitor',\n"
                    + "                    PLPC.LOSTCOMPETITOR_ID || '/' || CPM.LOSTCOMPETITOR_ID, '')) cmbLostCompetitor,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'txtRemark',\n"
                    + "                    PLPC.REMARK || '/' || CPM.REMARK, '')) txtRemark      from CONTRACTCUSTOMER          CC,\n"
                    + "         COMPLIANCYGROUPATTRIBUTES CGA,\n"
                    + "         CONTRACTATTRIBUTE         CA,\n"
                    + "         CONTRACTPRODUCT           CP\n"
                    + "    left outer join CONTRACTPRODUCTMISCELLANEOUS CPM\n"
                    + "      on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID,\n"
                    + "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n"
                    + "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
                    + "     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n"
                    + "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n"
                    + "     and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
                    + "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
                    + "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
                    + "     and PLPC.DATEINACTIVE >= ?\n" + "     and CA.GROUPNUMBER = ?\n"
                    + "     and CC.CONTRACT_ID = ?\n" + "     and CC.CUSTOMER_LINK_ID = ?\n"
                    + "   group by CP.CONTRACTPRODUCT_ID, \n" + "            CP.PRODUCT_ID,\n"
                    + "            CP.SIZEDEFINITION_ID,\n" + "            CP.FINISHINGMETHOD_ID,\n"
                    + "            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" + "            PLPC.DATEACTIVE,\n"
                    + "            PLPC.DATEINACTIVE,\n" + "            PLPC.SYSTEMUSER_ID,\n"
                    + "            PLPC.TIMESTAMP,\n" + "            CP.STARTDATE,\n"
                    + "            CP.ENDDATE,\n" + "            CP.SYSTEMUSER_ID,\n" + "            CP.TIMESTAMP ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            final long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            // 13 must match the groupNumber passed to processProductAttributesCompliancyStatus
            // below.
            stmt.setInt(index++, 13);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Same 19 fixed columns as the logistics query. The attribute columns start at
                // index 20.
                index = 1;
                DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
                dto.setContractProductID(rs.getLong(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setFmID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFmCode(rs.getString(index++));
                dto.setFmDescription(rs.getString(index++));
                dto.setID(rs.getLong(index++));
                dto.setPlpcStartDate(rs.getDate(index++));
                dto.setPlpcEndDate(rs.getDate(index++));
                dto.setPlpcSystemUser(rs.getLong(index++));
                dto.setPlpcTimestamp(rs.getTimestamp(index++));
                dto.setContractProductStartDate(rs.getDate(index++));
                dto.setContractProductEndDate(rs.getDate(index++));
                dto.setSystemUserID(rs.getLong(index++));
                dto.setTimestamp(rs.getTimestamp(index++));
                StringBuilder nonCompliantAttributes = new StringBuilder("");
                processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 13);
                dto.setNonCompliantAttributes(
                        nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1)
                                : nonCompliantAttributes.toString());
                list.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * Reads every column from index to the last one and treats each as a "plpc/contract" pair
     * built by the SQL DECODE. The column label is the attribute name, and groupNumber picks the
     * label lookup: 10 billing, 12 logistics, 13 miscellaneous, 14 protection. Any other group
     * leaves the description empty.
     */
    private void processProductAttributesCompliancyStatus(final ResultSet rs, int index,
            final DTOProductCompliancyStatus dto, StringBuilder nonCompliantAttributes, final int groupNumber)
            throws SQLException {
        for (; index <= rs.getMetaData().getColumnCount(); index++) {
            final String attributeValues = rs.getString(index);
            String attributeName = rs.getMetaData().getColumnName(index);
            String attributeDescription = "";
            switch (groupNumber) {
            case 10:
                if ("cbInvoiceFreqRelatedRentPrice".equalsIgnoreCase(attributeName)) {
                    attributeName = "CBINVOICEFREQUENCYRELATEDRENTPRICE";
                    attributeDescription = IContractBillingGroupFields
                            .getFieldLabel("cbInvoiceFrequencyRelatedRentPrice");
                } else {
                    attributeDescription = IContractBillingGroupFields.getFieldLabel(attributeName);
                }
                break;
            case 12:
                attributeDescription = IContractLogisticsGroupFields.getFieldLabel(attributeName);
                break;
            case 13:
                attributeDescription = IContractMiscellaneousGroupFields.getFieldLabel(attributeName);
                break;
            case 14:
                attributeDescription = IContractBgProtectionGroupFields.getFieldLabel(attributeName);
                break;
            default:
                break;
            }
            // A null or empty column means this row's attribute is not the one named by the
            // column. These are skipped, so no entry is added and compliance is not touched.
            if (attributeValues != null && !"".equals(attributeValues)) {
                // The value is split on "/", so a value that itself holds a "/" is cut early. For
                // "A/B/C", the plpc value is "A" and the contract value is "B". For "/B" the plpc
                // value is "" and the contract value is "B". For "A/", split drops the trailing
                // empty part, so the contract value becomes "".
                final String[] values = attributeValues.split("/");
                final String plpcValue = values.length == 0 ? "" : values[0];
                final String contractValue = values.length <= 1 ? "" : values[1];
                final DTOProductAttributeCompliancyStatus attributeCompliancyStatus = new DTOProductAttributeCompliancyStatus();
                attributeCompliancyStatus.setAttribute(attributeName);
                attributeCompliancyStatus.setAttributeDescription(attributeDescription);
                attributeCompliancyStatus.setPlpcValue(plpcValue);
                attributeCompliancyStatus.setContractValue(contractValue);
                dto.getAttributes().add(attributeCompliancyStatus);
                // An empty contract value counts as "no requirement" and never makes the row
                // non-compliant. Only a non-empty contract value that differs from the plpc value
                // does. Each failure adds a leading comma, and the caller strips the first one
                // later.
                if (!contractValue.isEmpty() && !plpcValue.equals(contractValue)) {
                    nonCompliantAttributes.append("," + attributeDescription);
                    // Only ever set to false here. The starting value of the compliant flag comes
                    // from the DTO itself.
                    dto.setCompliant(false);
                }
            }
        }
    }

    // This method is used for the SDL contract attributes, which can contain a list
    // of values,
    // separated by a ",", rather than just a single value.
    public boolean isSDLValueInContractValueList(final String plpcValue, final String contractValue) {
        // An empty contract list accepts any plpc value. A null contract value is not handled
        // here, and split would fail on it.
        if ("".equals(contractValue)) {
            return true;
        }
        // Each entry must match the plpc value exactly. " A" in "X, A" does not match "A", because
        // spaces are not trimmed.
        final String contractValues[] = contractValue.split(",");
        for (final String cv : contractValues) {
            if (cv.equals(plpcValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getContractIDForContractProduct(long contractProductID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The method returns -1 when no contract product has this ID, and also when the handler
        // swallows an error.
        long contractID = -1;
        try {
            String sqlStatement = " select CP.CONTRACT_ID " + "  from CONTRACTPRODUCT CP "
                    + " where CP.CONTRACTPRODUCT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();

            // Only the first row is read. CONTRACTPRODUCT_ID is expected to identify a single row.
            if (rs.next()) {
                contractID = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractID;
    }
}
