package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.webservices.ra.RAMobileContractHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTODeliveryCompliancyStatus;
import obvatia.dto.ra.RSContractProdInsPDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct
{
    @Override
    public boolean isContractProductNotUsed(ContractProduct contractProduct) throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try
        {
            // Returns true as soon as any contract product row exists while no customer product
            // list link refers to the given id; the check is on the id, not on the outer row, and
            // rownum stops after the first hit.
            String sqlStatement =
                    " select 1\n" +
                            "  from CONTRACTPRODUCT CP\n" +
                            "  where not exists\n" +
                            " (select 1\n" +
                            "          from CONTRACTPRODUCTPLPC CPLPC\n" +
                            "         where CPLPC.CONTRACTPRODUCT_ID = ?)\n" +
                            " and rownum = 1";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProduct.getID());

            rs = stmt.executeQuery();
            // Stays false when the query fails, because the exception is passed to the handler and
            // the method still returns the default.
            result = rs.next();
        }
        catch (Exception e)
        {
            // Any failure is handed to the server exception handler; the statement and result set
            // are still closed in the finally block.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public void updateContractProductsEndDates(ContractDTO contract, long firstInvoiceDateLong, boolean updateEndDates) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        String sqlStatement = null;
        try
        {
            // Only products whose end date equals the contract's current end date are moved, so
            // products given their own earlier end date keep it.
            sqlStatement = " update CONTRACTPRODUCT CP\n" +
                    "   set CP.ENDDATE = ?, CP.SYSTEMUSER_ID = ?, CP.TIMESTAMP = ?\n" +
                    " where CP.CONTRACT_ID = ?\n" +
                    "   and CP.ENDDATE = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // The new end date is the first invoice date plus the contract duration in months.
            // Example: first invoice 2020-01-15 with a duration of 12 gives 2021-01-15.
            stmt.setDate(index++, ABSDateUtils.getDatePlusMonths(ABSDateUtils.fromLongToDate(firstInvoiceDateLong), contract.getDuration()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, contract.getID());
            // This must be the contract end date from before any change; binding an already
            // updated value would match no rows.
            stmt.setDate(index++, contract.getEndDate());
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                // Closing is wrapped separately here so a close failure is routed through the same
                // handler instead of escaping the finally block.
                DbUtils.close(stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void updateContractProductsForReactivatedContract(Contract contract,
            long newContractEndDate) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try
        {
            sqlStatement = " update CONTRACTPRODUCT CPR\r\n" + "   set CPR.ENDDATE = ?, \tCPR.SYSTEMUSER_ID = ?, \tCPR.TIMESTAMP = ?\r\n" +
                    " where CPR.CONTRACT_ID = ?\r\n" + "   and CPR.ENDDATE = ?\r\n";

            int index = 1;

            stmt = con.prepareStatement(sqlStatement);
            // Like the end date update above, only products still ending on the contract's old end
            // date get the reactivated end date.
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(newContractEndDate));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, contract.getID());
            // The contract passed in must still hold its previous end date for rows to match.
            stmt.setDate(index++, contract.getEndDate());
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public List<DTODeliveryCompliancyStatus> getProductDeliveryFrequencyCompliancyStatus(long contractID, long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        // An empty list is returned when the contract has no active delivery lines for this
        // customer.
        List<DTODeliveryCompliancyStatus> result = new ArrayList<DTODeliveryCompliancyStatus>();
        try
        {
            String sqlStatement = "select CP.CONTRACTPRODUCT_ID,\r\n" + "       PLPD.DISTRIBUTIONPOINT_ID,\r\n" +
                    "       (select DP.DESCRIPTION\r\n" + "          from DISTRIBUTIONPOINT DP\r\n" +
                    "         where DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID),\r\n" +
                    "       CP.PRODUCT_ID,\r\n" +
                    "       (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\r\n" +
                    "       (select PD.DESCRIPTION\r\n" + "          from PRODUCT_DESC PD\r\n" +
                    "         where PD.PRODUCT_ID = CP.PRODUCT_ID\r\n" + "           and PD.LANGUAGE_ID = ?),\r\n" +
                    "       CP.SIZEDEFINITION_ID,\r\n" + "       (select SD.CODE\r\n" + "          from SIZEDEFINITION SD\r\n" +
                    "         where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\r\n" + "       (select SDD.DESCRIPTION\r\n" +
                    "          from SIZEDEFINITION_DESC SDD\r\n" + "         where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\r\n" +
                    "           and SDD.LANGUAGE_ID = ?),\r\n" + "       CP.FINISHINGMETHOD_ID,\r\n" +
                    "       (select FM.CODE\r\n" + "          from FINISHINGMETHOD FM\r\n" +
                    "         where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\r\n" +
                    "       (select FMD.DESCRIPTION\r\n" + "          from FINISHINGMETHOD_DESC FMD\r\n" +
                    "         where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n" +
                    "           and FMD.LANGUAGE_ID = ?),\r\n" + "       DS.DELIVERYSCHEME_ID,\r\n" +
                    "       DS.CODE,\r\n" + "       (select DSD.DESCRIPTION\r\n" +
                    "          from DELIVERYSCHEME_DESC DSD\r\n" +
                    "         where DSD.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" +
                    "           and DSD.LANGUAGE_ID = ?),\r\n" + "       DS.FREQUENCY,\r\n" +
                    "       S.SEASON_ID,\r\n" +
                    "       S.CODE,\r\n" +
                    "       ST.SEASONTYPE_ID,\r\n" + "       ST.CODE,\r\n" +
                    "       (select STD.DESCRIPTION\r\n" + "          from SEASONTYPE_DESC STD\r\n" +
                    "         where STD.SEASONTYPE_ID = ST.SEASONTYPE_ID\r\n" + "           and STD.LANGUAGE_ID = ?),\r\n" +
                    "       SDL.STANDARDDELIVERYLINE_ID,\r\n" + "       SDL.SYSTEMUSER_ID,\r\n" +
                    "       SDL.TIMESTAMP,\r\n" + "       SDL.DATEACTIVE,\r\n" +
                    "       SDL.DATEINACTIVE,\r\n" + "       CP.SYSTEMUSER_ID,\r\n" +
                    "       CP.TIMESTAMP,\r\n" + "       CP.STARTDATE,\r\n" + "       CP.ENDDATE,\r\n" +
                    "       PLPC.BILLINGMETHOD, \r\n" + "       PLPC.PRODUCTLISTPERCUSTOMER_ID, \r\n" +
                    "       (DS.FREQUENCY || '/' ||\r\n" + "       (select LISTAGG(CPDF.DELIVERYFREQUENCY, ',') WITHIN group(order by CPDF.DELIVERYFREQUENCY)\r\n" +
                    "           from CONTRACTPRODUCTDELFREQ CPDF\r\n" + "          where CPDF.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)) DELIVERY_FREQUENCY\r\n" +
                    "  from CONTRACTCUSTOMER   CC,\r\n" + "       CONTRACTPRODUCT    CP\r\n" + "  left outer join CONTRACTPRODUCTDELFREQ CPDF\r\n" +
                    "    on CP.CONTRACTPRODUCT_ID = CPDF.CONTRACTPRODUCT_ID,\r\n" + " PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC,\r\n" +
                    " STANDARDDELIVERYLINE SDL\r\n" + "  left outer join SEASON S\r\n" + "    on SDL.SEASON_ID = S.SEASON_ID\r\n" +
                    "  left outer join SEASONTYPE ST\r\n" + "    on S.SEASONTYPE_ID = ST.SEASONTYPE_ID\r\n" + "  left outer join DELIVERYSCHEME DS\r\n" +
                    "    on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" + "  left outer join PRODUCTLISTPERDISTRIBPOINT PLPD\r\n" +
                    "    on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" + "       SDL.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" +
                    " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\r\n" + "   and CP.CONTRACT_ID = CC.CONTRACT_ID\r\n" +
                    "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\r\n" + "   and SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "   and CC.CONTRACT_ID = ?\r\n" + "   and CC.CUSTOMER_LINK_ID = ?\r\n" +
                    "   and SDL.DATEINACTIVE >= ?\r\n" + " group by CP.CONTRACTPRODUCT_ID,\r\n" +
                    "          CP.CONTRACTPRODUCT_ID,\r\n" + "          PLPD.DISTRIBUTIONPOINT_ID,\r\n" +
                    "          CP.PRODUCT_ID,\r\n" + "          CP.SIZEDEFINITION_ID,\r\n" +
                    "          CP.FINISHINGMETHOD_ID,\r\n" + "          DS.DELIVERYSCHEME_ID,\r\n" +
                    "          DS.CODE,\r\n" + "          DS.FREQUENCY,\r\n" +
                    "          S.SEASON_ID,\r\n" + "          S.CODE,\r\n" +
                    "          ST.SEASONTYPE_ID,\r\n" + "          ST.CODE,\r\n" +
                    "          SDL.STANDARDDELIVERYLINE_ID,\r\n" + "          SDL.SYSTEMUSER_ID,\r\n" +
                    "          SDL.TIMESTAMP,\r\n" + "          SDL.DATEACTIVE,\r\n" +
                    "          SDL.DATEINACTIVE,\r\n" + "          CP.SYSTEMUSER_ID,\r\n" +
                    "          CP.TIMESTAMP,\r\n" + "          CP.STARTDATE,\r\n" +
                    "          CP.ENDDATE,\r\n" + "          PLPC.BILLINGMETHOD,\r\n" +
                    "          PLPC.PRODUCTLISTPERCUSTOMER_ID \r\n";


            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The language id is bound five times, once per description subquery (product, size,
            // finishing method, delivery scheme, season type), and must stay in that order ahead
            // of the contract, customer and date parameters.
            long languageID = this.getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            // Only delivery lines still active today are returned; a line whose DATEINACTIVE is
            // before the current date is filtered out.
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();
            while (rs.next())
            {
                // Columns are read by position, so the order of setters must match the select list
                // exactly; adding or moving a column in the query shifts every later read.
                index = 1;
                DTODeliveryCompliancyStatus dto = new DTODeliveryCompliancyStatus();
                dto.setContractProductID(rs.getLong(index++));
                // getLong returns 0 when a left-joined id is null, so a row without a distribution
                // point, season or delivery scheme carries 0 rather than null in the DTO.
                dto.setDistributionPointID(rs.getLong(index++));
                dto.setDistributionPointDesc(rs.getString(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFmID(rs.getLong(index++));
                dto.setFmCode(rs.getString(index++));
                dto.setFmDescription(rs.getString(index++));
                dto.setDeliverySchemeID(rs.getLong(index++));
                dto.setDeliverySchemeCode(rs.getString(index++));
                dto.setDeliverySchemeDesc(rs.getString(index++));
                dto.setDeliverySchemeFrequency(rs.getInt(index++));
                dto.setSeasonID(rs.getLong(index++));
                dto.setSeasonCode(rs.getString(index++));
                dto.setSeasonTypeID(rs.getLong(index++));
                dto.setSeasonTypeCode(rs.getString(index++));
                dto.setSeasonTypeDesc(rs.getString(index++));
                dto.setSdlID(rs.getLong(index++));
                dto.setSdlSystemUser(rs.getLong(index++));
                dto.setSdlTimestamp(rs.getTimestamp(index++));
                dto.setSdlStartDate(rs.getDate(index++));
                dto.setSdlEndDate(rs.getDate(index++));
                dto.setContractProductSystemUser(rs.getLong(index++));
                dto.setContractProductTimestamp(rs.getTimestamp(index++));
                dto.setContractProductStartDate(rs.getDate(index++));
                dto.setContractProductEndDate(rs.getDate(index++));
                dto.setBillingMethod(rs.getInt(index++));
                dto.setProductListPerCustomerId(rs.getLong(index++));
                // DELIVERY_FREQUENCY is "<scheme frequency>/<contract frequencies>"
                final String attributeValues = rs.getString(index);
                // The split yields at most a scheme frequency and a contract list; a missing part
                // becomes an empty string. Example: "4/2,4" gives "4" and "2,4", while "4/" gives
                // "4" and an empty contract value, because Java drops trailing empty strings from
                // split.
                String[] values = attributeValues.split("/");
                String plpcValue    = (values.length == 0) ? "" : values[0];
                String contractValue = (values.length <= 1) ? "" : values[1];
                
                dto.setCompliant(isSDLValueInContractValueList(plpcValue, contractValue));
                // The DTO identity is the standard delivery line id, so one contract product can
                // appear in several rows, one per active delivery line.
                dto.setID(dto.getSdlID());
                result.add(dto);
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

        return result;
    }
    
    /**
     * Builds image care insurance rows for the given contract products on a route date; the
     * percentage is always null for this kind.
     */
    private List<RSContractProdInsPDTO> getRSContractProdInsuranceForImageCare(
            List<Long> rsContractProdIDs, Date routeDate)
            throws ServerArchipelException {
        // Returns an empty list without touching the database when there are no ids, since an IN
        // condition with zero placeholders would not be valid SQL.
        if (rsContractProdIDs == null || rsContractProdIDs.isEmpty()) {
            return new ArrayList<RSContractProdInsPDTO>();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO>();
        try {
            String sqlStatement = "select CONTRACTPRODUCT_ID,\n" + 
                                  "       IMAGECARE as INSURANCETYPE,\n" + 
                                  "       PRICE,\n" + 
                                  "       null as PERCENTAGE\n" + 
                                  "  from (select CP.CONTRACTPRODUCT_ID, GIP.PRICE, CPIC.IMAGECARE\n" + 
                                  "          from GENERALINSURANCEPRICE GIP,\n" + 
                                  "               CONTRACTPRODUCT CP,\n" + 
                                  "               CONTRACTPRODUCTIMAGECARE CPIC,\n" + 
                                  "               CONTRACTPRICELIST        CPL\r\n" + 
                                  "         where CP.PRODUCT_ID = GIP.PRODUCT_ID\n" + 
                                  "           and CP.SIZEDEFINITION_ID = GIP.SIZEDEFINITION_ID\n" + 
                                  "           and CP.FINISHINGMETHOD_ID = GIP.FINISHINGMETHOD_ID\n" + 
                                  "           and CPIC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
                                  "           and CPL.GENERALPRICELIST_ID = GIP.GENERALPRICELIST_ID\r\n"
                                  + "           and CPL.CONTRACT_ID = CP.CONTRACT_ID\r\n" + 
                                  "\t\t\t\t\t  and "
                            + prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID",
                                      rsContractProdIDs.size())
                            + "\n" + 
                                  "           and GIP.STARTDATE <= ?\n" + 
                                  "         order by GIP.STARTDATE desc)\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The contract product ids are bound first, in list order, to the placeholders
            // produced for the IN condition; the route date is bound last to the single remaining
            // placeholder.
            for (int i = 0; i < rsContractProdIDs.size(); i++) {
                stmt.setLong(index++, rsContractProdIDs.get(i).longValue());
            }
            stmt.setDate(index, routeDate);
            rs = stmt.executeQuery();
            parsingDataForInsurance(rs, rsContractProdInsPDTOs, false);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rsContractProdInsPDTOs;
    }
    
    /**
     * Reads rows laid out as id, insurance type, price, percentage; both image care and budget
     * protection queries must keep that column order.
     */
    private static void parsingDataForInsurance(ResultSet rs,
            List<RSContractProdInsPDTO> rsContractProdInsPDTOs,
            boolean hasBudgetProtection) throws SQLException {
        while (rs.next()) {
            int index = 1;
            RSContractProdInsPDTO rsContractProdInsPDTO = new RSContractProdInsPDTO();
            rsContractProdInsPDTO.setId(rs.getLong(index++));
            // The raw database code is mapped through the helper matching the insurance kind, so
            // the same number can mean different insurance types for budget protection and image
            // care.
            int insuranceTypeCode = rs.getInt(index++);
            if (hasBudgetProtection) {
                rsContractProdInsPDTO.setInsuranceTypeCode(
                        RAMobileContractHelper.getInsuranceTypeCodeForBudgetProtection(
                                insuranceTypeCode));
            } else {
                rsContractProdInsPDTO.setInsuranceTypeCode(
                        RAMobileContractHelper.getInsuranceTypeCodeForImageCare(
                                insuranceTypeCode));
            }
            rsContractProdInsPDTO.setPrice(rs.getDouble(index++));
            // A null price is kept as null instead of the 0.0 that getDouble returns, so callers
            // can tell an absent price from a zero one.
            if (rs.wasNull()) {
                rsContractProdInsPDTO.setPrice(null);
            }
            // PERCENTAGE is selected as null for image care, so getDouble yields 0.0 here; unlike
            // price, no null check is applied.
            rsContractProdInsPDTO.setPercentage(rs.getDouble(index));
            rsContractProdInsPDTOs.add(rsContractProdInsPDTO);
        }
    }

    /**
     * Garment and linen budget protection results are fetched separately and returned as one list,
     * garments first, then linen.
     */
    private List<RSContractProdInsPDTO> getRSContractProdInsuranceForBudgetProtectionList(
            List<Long> garmentIDs, List<Long> linenIDs, Date routeDate,
            boolean hasBudgetProtectionMLP) throws ServerArchipelException {
        List<RSContractProdInsPDTO> rsContractProdInsPDTOs = null;
        List<RSContractProdInsPDTO> insuranceListGarments = getBudgetProtectionInsuranceForGarments(
                garmentIDs, routeDate);
        List<RSContractProdInsPDTO> insuranceListLinen = getBudgetProtectionInsuranceForLinen(linenIDs,
                routeDate, hasBudgetProtectionMLP);
        rsContractProdInsPDTOs = Stream.concat(insuranceListGarments.stream(),
                insuranceListLinen.stream()).collect(Collectors.toList());
        return rsContractProdInsPDTOs;
    }
}
