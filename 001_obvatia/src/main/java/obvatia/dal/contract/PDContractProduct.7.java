package obvatia.dal.contract;
import obvatia.bl.contract.ContractProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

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
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public List<DTOProductCompliancyStatus> getAllContractProductsForCompliancyStatus(long contractID, long customerID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOProductCompliancyStatus> list = new ArrayList<>();

        try {
            // Each product, size and finishing method code and description is fetched by its own
            // scalar subquery. Descriptions come out NULL when the session language has no row.
            String sqlStatement = "  select CP.CONTRACTPRODUCT_ID,\n" +
                    "         CP.PRODUCT_ID,\n" +
                    "         (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\n" +
                    "         (select PD.DESCRIPTION from PRODUCT_DESC PD\n" +
                    "           where PD.PRODUCT_ID = CP.PRODUCT_ID and PD.LANGUAGE_ID = ?),\n" +
                    "         CP.SIZEDEFINITION_ID,\n" +
                    "         (select SD.CODE from SIZEDEFINITION SD\n" +
                    "           where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\n" +
                    "         (select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD\n" +
                    "           where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID and SDD.LANGUAGE_ID = ?),\n" +
                    "         CP.FINISHINGMETHOD_ID,\n" +
                    "         (select FM.CODE from FINISHINGMETHOD FM\n" +
                    "           where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\n" +
                    "         (select FMD.DESCRIPTION from FINISHINGMETHOD_DESC FMD\n" +
                    "           where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID and FMD.LANGUAGE_ID = ?),\n" +
                    "         PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
                    "         PLPC.DATEACTIVE,\n" +
                    "         PLPC.DATEINACTIVE,\n" +
                    "         PLPC.SYSTEMUSER_ID,\n" +
                    "         PLPC.TIMESTAMP,\n" +
                    "         CP.STARTDATE,\n" +
                    "         CP.ENDDATE,\n" +
                    "         CP.SYSTEMUSER_ID,\n" +
                    "         CP.TIMESTAMP \n" +
                    " from CONTRACTPRODUCT CP, PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPPLPC\n" +
                    " where  CPPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
                    "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "   and PLPC.DATEINACTIVE >= ?\n" +
                    "   and CP.CONTRACT_ID = ? \n" +
                    "   and PLPC.CUSTOMER_ID = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            // The three language placeholders come first, in the order the description subqueries
            // appear. After them come the date, contract and customer binds.
            int index = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            // Only product list rows whose DATEINACTIVE is today or later are returned. The date
            // is today's server date, with no time part.
            stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                // The column index is reset for each row. Reads must follow the select list order
                // exactly.
                index = 1;
                DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
                dto.setContractProductID(rs.getLong(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));

                dto.setProductDescription(rs.getString(index++));
                // getLong returns 0 for a NULL ID column, so a missing size or finishing method
                // reads as 0.
                dto.setSizeID(rs.getLong(index++));
                dto.setSizeCode(rs.getString(index++));

                dto.setSizeDescription(rs.getString(index++));
                dto.setFmID(rs.getLong(index++));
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

                list.add(dto);
            }
        } catch (Exception e) {
            // Errors go to the shared handler. If it returns without throwing, the caller gets the
            // rows collected so far, or an empty list.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes only the result set and statement. The connection belongs to the current
            // transaction.
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public int getContractCategory(long contractProductID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = " select C.CATEGORY " +
                    " from CONTRACT C, CONTRACTPRODUCT CP " +
                    " where C.CONTRACT_ID = CP.CONTRACT_ID " +
                    " and CP.CONTRACTPRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();
            // -1 marks a missing row, so it can be told apart from any stored category.
            if (!rs.next()) {
                return -1;
            }
            return rs.getInt(1);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This point is reached only when the handler returned after an SQL error.
        return -1;
    }

    @Override
    public boolean isReleased(long contractProductID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = " select CP.RELEASED " +
                    " from CONTRACTPRODUCT CP " +
                    " where CP.CONTRACTPRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return "Y".equals(rs.getString(1));
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCustomersUsingContractProduct(long contractProductID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCustomerContractCompliancy> contractCustomersUsingContractProduct = new ArrayList<>();

        try {
            String sqlStatement = " select CC.CUSTOMER_LINK_ID, " +
                    " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " +
                    " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME " +
                    " from CONTRACTCUSTOMER       CC, " +
                    "     CONTRACTPRODUCT        CP, " +
                    "     CONTRACTPRODUCTPLPC    CPLPC, " +
                    "     PRODUCTLISTPERCUSTOMER PLPC" +
                    "   where CP.CONTRACT_ID = CC.CONTRACT_ID " +
                    "  and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                    "  and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
                    "  and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
                    "  and CP.CONTRACTPRODUCT_ID = ?" +
                    "  group by CC.CUSTOMER_LINK_ID";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                DTOCustomerContractCompliancy contractCustomer = new DTOCustomerContractCompliancy(rs.getLong(1));
                // CUSTOMERNUMBER is read as a long. A NULL number reads as 0.
                contractCustomer.setNumber(rs.getLong(2));
                contractCustomer.setName(rs.getString(3));
                // Every customer found here is marked as a pricing group.
                contractCustomer.setPricingGroup(true);
                contractCustomersUsingContractProduct.add(contractCustomer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomersUsingContractProduct;
    }


    @Override
    public List<DTOProductCompliancyStatus> getProductBgProtectionComponentCompliancyStatus(long contractID, long customerID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOProductCompliancyStatus> list = new ArrayList<>();
        // The setting is read once per call, before the SQL is built. It controls which columns
        // the statement returns.
        int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
        try {
            // Bind order for this statement is the three language IDs in the shared select fields,
            // then the price type, then today's date, contract and customer. Adding a placeholder
            // anywhere shifts every later setXxx index.
            String sqlStatement = getProductCompliancyStatusSelectFields() +
                    "\t\t\t\tsum((select X.GENERALPRICELIST_ID\r\n" +
                    "          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR,\r\n" +
                    "                       PLC.GENERALPRICELIST_ID\r\n" +
                    "                  from PRICELISTPERCUSTOMER PLC\r\n" +
                    "                 where PLC.PRICETYPE = ? \r\n" +
                    "                   and PLC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) X\r\n" +
                    "         where X.ROWNR = 1)),        sum(CBPP.PRICE),\r\n" +
                    "        max(nvl(PLPCBP.MMPSPECIFICPERCENTAGE, 0) || '/' || nvl(CPBP.MMPSPECIFICPERCENTAGE, 0)) MMP,\n" +
                    "        max(PLPCBP.GARMENTSETUP || '/' || nvl(CPBP.GARMENTSETUP,'N')) GSP,\n" +
                    "        max(PLPCBP.GARMENTMAINTENANCE || '/' || nvl(CPBP.GARMENTMAINTENANCE, 'N')) GMP,\n" +
                    "        max(PLPCBP.GARMENTLOSS || '/' || nvl(CPBP.GARMENTLOSS, 'N')) GLP,\n" +
                    ((ssBUDGETPROTECTIONGLPPERC > 0) ? "max(PLPCBP.GARMENTLOSSPERCENTAGE || '/' || CPBP.GARMENTLOSSPERCENTAGE) GLP, " : "") +
                    "        max(PLPCBP.GARMENTREPAIR || '/' || nvl(CPBP.GARMENTREPAIR, 'N')) GRP,\n" +
                    "        max(PLPCBP.GARMENTEMBLEM || '/' || nvl(CPBP.GARMENTEMBLEM, 'N')) GEP,\n" +
                    "        max(nvl(PLPCBP.MLPSPECIFICPERCENTAGE, 0) || '/' || nvl(CPBP.MLPSPECIFICPERCENTAGE, 0)) MLP\n" +
                    "   from CONTRACTCUSTOMER            CC,\n" +
                    "        CONTRACTPRODUCT             CP,\n" +
                    "        CONTRACTPRODUCTPLPC         CPLPC,\n" +
                    "        CONTRACTPRODUCTBGPROTECTION CPBP,\n" +
                    "        PRODUCTLISTPERCUSTOMER      PLPC\n" +
                    "   left outer join CUSTOMERBGPROTECTIONPRICE CBPP\n" +
                    "     on CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                    "    and CBPP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                    "    and CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                    "   left outer join PLPCBUDGETPROTECTION PLPCBP\n" +
                    "     on PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "  where CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID\n" +
                    "    and CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID\n" +
                    "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "    and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
                    "    and PLPC.DATEINACTIVE >= ?\n" +
                    "    and CC.CONTRACT_ID = ?\n" +
                    "    and CC.CUSTOMER_LINK_ID = ?\n" +
                    "  group by CP.CONTRACTPRODUCT_ID,\n" +
                    "           CP.PRODUCT_ID,\n" +
                    "           CP.SIZEDEFINITION_ID,\n" +
                    "           CP.FINISHINGMETHOD_ID,\n" +
                    "           PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
                    "           PLPC.DATEACTIVE,\n" +
                    "           PLPC.DATEINACTIVE,\n" +
                    "           PLPC.SYSTEMUSER_ID,\n" +
                    "           PLPC.TIMESTAMP,\n" +
                    "           CP.STARTDATE,\n" +
                    "           CP.ENDDATE,\n" +
                    "           CP.SYSTEMUSER_ID,\n" +
                    "           CP.TIMESTAMP ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            // This is the PRICETYPE bind for the price list subquery.
            stmt.setInt(index++, 9);
            // Only product list rows whose DATEINACTIVE is today or later are included.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                // Columns are read in the order set by getProductCompliancyStatusSelectFields: the
                // IDs come first, then codes and descriptions. This differs from the order used in
                // getAllContractProductsForCompliancyStatus.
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
                long generalPriceListID = rs.getLong(index++);
                long customerBGPrices = rs.getLong(index++);
                StringBuilder nonCompliantAttributes = new StringBuilder("");
                // Attribute columns start at the current index, right after the general price list
                // and budget protection price columns. nonCompliantAttributes is filled in place
                // and read back on the next line.
                processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 14);
                // The builder's content begins with a separator, so the first character is
                // dropped. A builder holding only one character is kept as it is.
                dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());
                // A PRICE flag is added only when no general price list was found for the customer
                // (a NULL sum reads as 0) and the customer's budget protection prices sum above
                // zero. A comma goes before it when other attributes were already flagged.
                if (generalPriceListID <= 0 && customerBGPrices > 0) {
                    if (dto.getNonCompliantAttributes().length() > 0) {
                        dto.setNonCompliantAttributes(dto.getNonCompliantAttributes() + ",");
                    }
                    dto.setNonCompliantAttributes(dto.getNonCompliantAttributes() + "PRICE");
                    if (dto.isCompliant()) {
                        dto.setCompliant(false);
                    }
                }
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
     * This is the shared select list for the grouped compliancy query. It uses three LANGUAGE_ID
     * placeholders and 19 columns, and it ends in a comma so the caller can append aggregate
     * columns.
     */
    private String getProductCompliancyStatusSelectFields() {
        return "  select CP.CONTRACTPRODUCT_ID,\n" +
                "        CP.PRODUCT_ID,\n" +
                "        CP.SIZEDEFINITION_ID,\n" +
                "        CP.FINISHINGMETHOD_ID,\n" +
                "        (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\n" +
                "        (select PD.DESCRIPTION\n" +
                "           from PRODUCT_DESC PD\n" +
                "          where PD.PRODUCT_ID = CP.PRODUCT_ID\n" +
                "            and PD.LANGUAGE_ID = ?),\n" +
                "        (select SD.CODE\n" +
                "           from SIZEDEFINITION SD\n" +
                "          where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\n" +
                "        (select SDD.DESCRIPTION\n" +
                "           from SIZEDEFINITION_DESC SDD\n" +
                "          where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
                "            and SDD.LANGUAGE_ID = ?),\n" +
                "        (select FM.CODE\n" +
                "           from FINISHINGMETHOD FM\n" +
                "          where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\n" +
                "        (select FMD.DESCRIPTION\n" +
                "           from FINISHINGMETHOD_DESC FMD\n" +
                "          where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n" +
                "            and FMD.LANGUAGE_ID = ?),\n" +
                "        PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
                "        PLPC.DATEACTIVE,\n" +
                "        PLPC.DATEINACTIVE,\n" +
                "        PLPC.SYSTEMUSER_ID,\n" +
                "        PLPC.TIMESTAMP,\n" +
                "        CP.STARTDATE,\n" +
                "        CP.ENDDATE,\n" +
                "        CP.SYSTEMUSER_ID,\n" +
                "        CP.TIMESTAMP,\n";
    }
}
