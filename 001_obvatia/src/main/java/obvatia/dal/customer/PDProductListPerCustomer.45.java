package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSMobileUtils;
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
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>  implements IPDProductListPerCustomer {

    private IPDCustomer pdCustomer;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    

    @Override
    public List<CustomerProductDTO> getAllCustomerPlpcForRA(String routeControlIDs, Plant plant, Date minRouteDate, double raVersion, MobileDevice mobileDevice) throws ServerArchipelException {
        // With no route controls the customer IN list would be empty, so an empty list is returned
        // without opening a statement.
        if (routeControlIDs == null || routeControlIDs.isEmpty())
            return new ArrayList<>();
        
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CustomerProductDTO> list = null;
        String sqlStatement = null;
        // Module flags are read once and passed to the SQL builder, so the selected columns and
        // the reads below follow the same flags.
        boolean hasMerchandiseBuyoutCharge = hasMerchandiseBuyoutCharge();
        boolean hasContractManagement = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
        boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        boolean hasRouteAssistantContractModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTCONTRACT);
        boolean hasBillingMethod6 = hasBillingMethod6();
        
        try {
            sqlStatement = getPlpcStatementForRA(false, routeControlIDs, hasMerchandiseBuyoutCharge,hasContractManagement, hasUniqueItemServiceModule, hasRouteAssistantContractModule, hasBillingMethod6, mobileDevice.isLoadOffCycleCustomers());
            stmt = con.prepareStatement(sqlStatement);
            // Parameters must be bound in the order their placeholders appear in the built SQL.
            // Changing the column order in getPlpcStatementForRA shifts every index bound here.
            int index = 1;
            // These three dates fill the rent, wash and sales price placeholders, which are only
            // present when the route assistant contract module is on.
            if (hasRouteAssistantContractModule) {
            	stmt.setDate(index++, minRouteDate);
            	stmt.setDate(index++, minRouteDate);
            	stmt.setDate(index++, minRouteDate);
            }
            // In order, these fill the replacement price date, the product conversion start date,
            // the conversion status, and the typeofmerchandise upper bound. The last int 3 fills
            // the first placeholder in the customer subquery appended at the end of the SQL.
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 3);
            
            // Placeholders in the customer subquery text from pdCustomer; they exist only when
            // off-cycle customers are loaded, the same flag passed to the builder.
            if (mobileDevice.isLoadOffCycleCustomers()) {
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
                stmt.setLong(index++, mobileDevice.getID());
                stmt.setString(index++, "Y");           
                stmt.setDate(index++, minRouteDate);
                // Last parameter, so index is not advanced.
                stmt.setInt(index, 3);
            }
            
            rs = stmt.executeQuery();
            boolean isSOILCOUNTINSTREVENEXCH = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "SOILCOUNTINSTREVENEXCH");
            // The fetch size is only a capacity hint; the list grows as rows are read.
            list = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                CustomerProductDTO cpDTO = new CustomerProductDTO();
                // Columns are read by position, so each read must match the select order built in
                // getPlpcStatementForRA under the same module flags.
                index = 1;
                cpDTO.setPlpc_id(rs.getLong(index++));
                cpDTO.setCustomer_id(rs.getLong(index++));
                cpDTO.setProduct_id(rs.getLong(index++));
                cpDTO.setSize_id(rs.getLong(index++));
                cpDTO.setFinMethod_id(rs.getLong(index++));
                cpDTO.setDateActive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(index++, LocalDate.class), MobileAppCode.RA, raVersion));
                cpDTO.setDateInactive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(index++, LocalDate.class), MobileAppCode.RA, raVersion));
                cpDTO.setEmblemTemplate_id(rs.getLong(index++));
                cpDTO.setCustomCode(rs.getString(index++));
                cpDTO.setCustomDescription(rs.getString(index++));
                
                // Both confirm columns are always selected. A plpc value of 0 defers to the
                // product's value. Otherwise the product column is skipped so later positions stay
                // aligned. For example, plpc 2 gives false and skips the product column.
                long plpcConfirmOnPDA = rs.getLong(index++);
                if (plpcConfirmOnPDA == 0) {
                    long productConfirmOnPDA = rs.getLong(index++);
                    cpDTO.setConfirmOnPDAYN(productConfirmOnPDA == 1);
                } else {
                    cpDTO.setConfirmOnPDAYN(plpcConfirmOnPDA == 1);
                    index++;
                }


                // A straight even return always allows entering a pick-up quantity. Otherwise
                // entry needs the SOILCOUNTINSTREVENEXCH setting and a nonzero soil count method.
                boolean isStraightEvenReturn ="Y".equalsIgnoreCase(rs.getString(index++));
                cpDTO.setStraightEvenReturnYN(isStraightEvenReturn);
                // Soil count method is read even when not used, to keep the column position.
                long soilCountMethod = rs.getLong(index++);
                if (!isStraightEvenReturn) {
                    if (!(isSOILCOUNTINSTREVENEXCH) || soilCountMethod == 0) {
                        cpDTO.setEnterPickUpQtyYN(false);
                    } else {
                        cpDTO.setEnterPickUpQtyYN(true);
                    }
                } else {
                    cpDTO.setEnterPickUpQtyYN(true);
                }
                
                cpDTO.setBillingMethod(rs.getInt(index++));//Billing method
                cpDTO.setPriceUsage(rs.getInt(index++));//Price Usage  
                cpDTO.setSrcMethod(rs.getInt(index++));//SRC Method
                GenericPrice genericPrice = new GenericPrice();
                // The three contract prices come before the replacement price, matching the SQL,
                // where they precede REPLACEMENTPRICE.
                if (hasRouteAssistantContractModule) {
                	genericPrice.setPrice(rs.getDouble(index++));//Rent Price
                	cpDTO.setRentPrice(genericPrice);
                	genericPrice.setPrice(rs.getDouble(index++));//Wash Price
                	cpDTO.setWashPrice(genericPrice);
                	genericPrice.setPrice(rs.getDouble(index++));//Sales Price
                	cpDTO.setSalesPrice(genericPrice);
                }
                genericPrice.setPrice(rs.getDouble(index++));//Replacement Price
                cpDTO.setReplacementPrice(genericPrice);
                // PUIS.TYPE comes from a left join, so a product without a row reads as 0.
                if (hasUniqueItemServiceModule) {
                    cpDTO.setUniqueItemServiceType(rs.getInt(index++));
                }
                // Latest conversion destination as of minRouteDate. getLong gives 0 when no
                // conversion row exists.
                cpDTO.setProductConvertedID(rs.getLong(index++));
                
                if (hasMerchandiseBuyoutCharge) {
                	// Merchandise buyout applies only when allowreturntostock is 4 and the
                	// customer flag is Y. A missing customer extra info row reads as not Y.
                	int allowReturnToStock = rs.getInt(index++);
                	boolean isCustomerMBYO = "Y".equalsIgnoreCase(rs.getString(index++));
                	cpDTO.setMerchandiseBuyoutCharge(allowReturnToStock == 4 && isCustomerMBYO);
                }
                
                // The contract product id column is always selected with contract management, so
                // it is skipped when the contract module is off.
                if (hasContractManagement) {
                	int quantityControl = rs.getInt(index++);
                	boolean wearerQtyControl = "Y".equalsIgnoreCase(rs.getString(index++));
                	if (hasRouteAssistantContractModule) {
                		cpDTO.setContractProductId(rs.getLong(index++));	
                	} else {
                		index++;
                	}
                	
                	// Quantity control 0 defers to the wearer's setting, 1 disables the buttons
                	// and 2 enables them. Any other value, including a missing row read as 0,
                	// leaves the DTO default unless wearerqtycontrol applies.
                	if (quantityControl == 0) {
                		cpDTO.setShouldEnableIncreaseDecreaseBtn(wearerQtyControl);
                	} else if (quantityControl == 1) {
                		cpDTO.setShouldEnableIncreaseDecreaseBtn(false);
                	} else if (quantityControl == 2) {
                		cpDTO.setShouldEnableIncreaseDecreaseBtn(true);
                	}
                }
                
                if (hasBillingMethod6) {
                	// The weekly usage comes from a left join. It is set only when the column is
                	// not SQL NULL, so a 0 read for a missing row is not stored.
                	int weeklyUsage = rs.getInt(index++);
                	if (rs.wasNull() == false) cpDTO.setWeeklyUsage(weeklyUsage);  
                }

                // Contract columns follow the module-specific columns. The returned index is where
                // the loss and damage insurance columns start.
                index = populateCustProdDTOWithContractData(rs, cpDTO, index);
                populateCustProdDTOWithDamageAndLossInsuranceDataForRA(rs, cpDTO, index, minRouteDate);
                
                list.add(cpDTO);
            }

        } catch (SQLException sqle) {
            // On an SQL error the handler is called and the list returned may be null or partly
            // filled.
            ExceptionHandlerServer.handle(sqle);
        } finally {
            // The statement and result set are closed here, but the connection stays with the
            // transaction.
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public String getPlpcStatementForRA(boolean loadMinimalInfo, String routeControlIDs, boolean loadOffCycleCustomers) {
    	// With every module flag false, the statement selects only the base columns, replacement
    	// price, conversion id and the contract and insurance parts, which still follow their own
    	// module checks.
    	return getPlpcStatementForRA(loadMinimalInfo, routeControlIDs, false, false, false, false, false, loadOffCycleCustomers);
    }
    
    /**
     * Builds the RA product list query. With loadMinimalInfo only the plpc id is selected, but the
     * from, where and placeholder layout for the product type and customer list stay in place. The
     * select list order defines the column positions read in getAllCustomerPlpcForRA.
     */
    private String getPlpcStatementForRA(boolean loadMinimalInfo, String routeControlIDs, boolean hasMerchandiseBuyoutCharge,boolean hasContractManagement, boolean hasUniqueItemServiceModule, boolean hasRouteAssistantContractModule, boolean hasBillingMethod6, boolean loadOffCycleCustomers) {
        String sqlStatement;
        sqlStatement = "select p.productlistpercustomer_id\n"
        .concat(loadMinimalInfo ? "" : ("       ,p.customer_id,\n" +
           "       p.product_id,\n" +
           "       p.sizedefinition_id,\n" +
           "       p.finishingmethod_id,\n" +
           "       p.dateactive,\n" +
           "       p.dateinactive,\n" +
           "       p.emblemtemplate_id,\n" +
           "       p.customcode,\n" +
           "       p.customdescription,\n" +
           "       p.confirmproductonpda,\n" +
           "       pr.confirmproductonpda,\n" +
           "       p.straightevenexchange,\n" +
           "       p.soilcountmethod\r\n" +
           ",       p.billingmethod,\r\n" +
           "       p.priceusage, \r\n" +
           "       p.srcmethod \r\n" +
           " ").concat(hasRouteAssistantContractModule ? 
             "       ,PACK_PRICE.RENT_PRICE(P.CUSTOMER_ID,\r\n" + 
             "                             P.PRODUCT_ID,\r\n" + 
             "                             P.SIZEDEFINITION_ID,\r\n" + 
             "                             P.FINISHINGMETHOD_ID,\r\n" + 
             "                             ?) as RENTPRICE,\r\n" + 
             "       PACK_PRICE.WASH_PRICE(P.CUSTOMER_ID,\r\n" + 
             "                             P.PRODUCT_ID,\r\n" + 
             "                             P.SIZEDEFINITION_ID,\r\n" + 
             "                             P.FINISHINGMETHOD_ID,\r\n" + 
             "                             ?) as WASHPRICE,\r\n" + 
             "       PACK_PRICE.SALES_PRICE(P.CUSTOMER_ID,\r\n" + 
             "                              P.PRODUCT_ID,\r\n" + 
             "                              P.SIZEDEFINITION_ID,\r\n" + 
             "                              ?) as SALESPRICE" : ""))
        .concat(!loadMinimalInfo ? ("\r\n" + 
            "       ,PACK_PRICE.REPLACEMENT_PRICE(P.CUSTOMER_ID,\r\n" + 
            "                                    P.PRODUCT_ID,\r\n" + 
            "                                    P.SIZEDEFINITION_ID,\r\n" + 
            "                                    P.FINISHINGMETHOD_ID,\r\n" + 
            "                                    ?) as REPLACEMENTPRICE,\r\n")
            .concat(hasUniqueItemServiceModule?" PUIS.TYPE , \r\n":"")
            .concat(" \t\t\t(select X.DESTINATIONPLPC_ID\r\n" + 
            "          from (select PCL.DESTINATIONPLPC_ID\r\n" + 
            "                  from PRODUCTCONVERSION PC, PRODUCTCONVERSIONLINE PCL\r\n" + 
            "                 where PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID\r\n" + 
            "                   and PCL.SOURCEPLPC_ID = P.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
            "                   and PC.STARTDATE <= ? \r\n" + 
            "                   and PC.STATUS = ? \r\n" + 
            "                 order by PC.STARTDATE desc, PCL.DESTINATIONPLPC_ID desc) X\r\n" + 
            "         where ROWNUM = 1) DESTINATIONPLPC_ID ")
        .concat(hasMerchandiseBuyoutCharge ? ", p.allowreturntostock\n" + 
            ", (select cei.merchandisebuyoutcharge\n" + 
            "     from customerextrainfo cei\n" + 
            "    where cei.customer_id = p.customer_id) merchandisebuyoutcharge\n" : "")
        .concat(hasContractManagement ? ", (select cpdel.quantitycontrol\r\n" + 
            "     from contractproductorderdelivery cpdel\r\n" + 
            "    where cpdel.contractproduct_id = cpplpc.contractproduct_id) quantitycontrol,\r\n" + 
            "  (select cc.wearerqtycontrol\r\n" + 
            "     from contractcustomer cc, contractproduct cp\r\n" + 
            "    where cc.customer_link_id = p.customer_id\r\n" + 
            "      and cc.contract_id = cp.contract_id\r\n" + 
            "      and cpplpc.contractproduct_id = cp.contractproduct_id) wearerqtycontrol,\r\n" + 
            "\t\tcpplpc.contractproduct_id\r\n" : "")
        .concat(hasBillingMethod6 ? ", BM6.WEEKLYUSAGE\r\n" : "")
        .concat(getSqlStatementForContractModuleForRA(1)).concat(getSqlStatementForBillLossAndDamageModuleForRA()) : "")
        .concat("  from productlistpercustomer p ")
        .concat( !loadMinimalInfo ?
        		(hasContractManagement ? " left outer join contractproductplpc cpplpc on p.productlistpercustomer_id = cpplpc.productlistpercustomer_id\n" : "")
        		.concat(hasBillingMethod6 ? "left outer join PLPCBM6 BM6 on P.PRODUCTLISTPERCUSTOMER_ID = BM6.PRODUCTLISTPERCUSTOMER_ID\r\n" : "") 
        		.concat(getSqlStatementForContractModuleForRA(2)) : "")
        .concat(", product pr \n")
        .concat( !loadMinimalInfo ? 
        		(hasUniqueItemServiceModule?"   left join PRODUCTUNIQUEITEMSERVICE PUIS\r\n" + 
        				"        on PR.PRODUCT_ID = PUIS.PRODUCT_ID\r\n":"") : "")
        .concat(getSqlStatementForContractModuleForRA(3))
        .concat(" where p.product_id = pr.product_id \n")
        .concat(" and pr.typeofmerchandise <= ?\n")
        .concat(getSqlStatementForContractModuleForRA(4))
        .concat(" and P.CUSTOMER_ID in ( ").concat(pdCustomer.getCustomerMinimalInfoForRA(routeControlIDs, loadOffCycleCustomers)).concat(")");
        return sqlStatement;
    }

	private boolean hasMerchandiseBuyoutCharge() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
	}
    
    /**
     * Reads the contract columns in the order emitted by getSqlStatementForContractModuleForRA(1)
     * and returns the next unread column index. With the contract module off, nothing is read and
     * index comes back unchanged.
     */
    private int populateCustProdDTOWithContractData(ResultSet rs, CustomerProductDTO cpDTO, int index) throws SQLException {
        boolean hasRouteAssistantContractModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTCONTRACT);
        boolean hasChargeSpecialSizeModule = systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
        boolean hasBudgetProtectionModule = hasBudgetProtection();

        if (hasRouteAssistantContractModule) {
            cpDTO.setChangesPerWeek("Y".equals(rs.getString(index++)));
            cpDTO.setTypeOfMerchandise(rs.getInt(index++));
            cpDTO.setRentPriceFrequency("Y".equals(rs.getString(index++)));
            cpDTO.setInventoryBillingType(rs.getInt(index++));
            cpDTO.setDelayedEvenExchange(rs.getInt(index++));
            cpDTO.setMountedProduct("Y".equals(rs.getString(index++)));
            cpDTO.setReturnSchedule(rs.getInt(index++));
            // The tax columns are counts of matching tax definitions, so any nonzero count means
            // the charge is taxed.
            cpDTO.setLossChargeTax(rs.getInt(index++) != 0);
            cpDTO.setDamageChargeTax(rs.getInt(index++) != 0);
            if (hasChargeSpecialSizeModule)
                cpDTO.setSizeBillingGroup(rs.getString(index++));
            cpDTO.setMinimumTurnaroud(rs.getInt(index++));
            cpDTO.setSrc(rs.getDouble(index++));
            cpDTO.setImageCare(rs.getInt(index++));  
            cpDTO.setGarmentInsurance(rs.getInt(index++));
            cpDTO.setInsurancePriceType(rs.getInt(index++));

            // The budget protection columns are selected only when both this module and the
            // contract module are on, matching case 1 of the SQL builder.
            if (hasBudgetProtectionModule) {
                PLPCBudgetProtection budgetProtection = new PLPCBudgetProtection(cpDTO.getPlpc_id());
                budgetProtection.setMmpSpecificPercentage(rs.getDouble(index++));
                cpDTO.setMaterialMaintenanceProtection(rs.getInt(index++));
                budgetProtection.setGarmentSetup("Y".equals(rs.getString(index++)));
                budgetProtection.setGarmentMaintenance("Y".equals(rs.getString(index++)));
                budgetProtection.setGarmentLoss("Y".equals(rs.getString(index++)));
                budgetProtection.setGarmentRepair("Y".equals(rs.getString(index++)));

                // Must use the same check as getStatementFieldsForBudgetProtectionMLP, or the
                // reads shift by two columns.
                if (hasBudgetProtectionMLP()) {
                    budgetProtection.setMlpSpecificPercentage(rs.getDouble(index++));
                    cpDTO.setMaterialLossProtection(rs.getInt(index++));
                }
                cpDTO.setBudgetProtection(budgetProtection);
            }
        }

        return index;
    }
    
    /**
     * Returns one fragment of the RA query. 1 gives the select columns, 2 the budget protection
     * join, 3 the customer table, and 4 the customer join condition. Any other value gives an
     * empty string.
     */
    private String getSqlStatementForContractModuleForRA(int sqlStatement) {
        boolean hasRouteAssistantContractModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTCONTRACT);
        boolean hasRouteAssistantBillDamageModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTBILLDAMAGE);
        boolean hasChargeSpecialSizeModule = systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
        boolean hasBudgetProtectionModule = hasBudgetProtection();
        
        switch (sqlStatement) {
            case 1:
                return (hasRouteAssistantContractModule ? 
                           "       ,p.changesperweek,\r\n" + 
                           "       pr.typeofmerchandise,\r\n" + 
                           "       p.rentpriceperfrequency,\r\n" + 
                           "       p.inventorybillingtype,\r\n" +
                           "\t\t\t\tp.delayedevenexchange,\r\n" +
                           "       pr.mountingproduct,\r\n" +
                           "       p.delayedevenexchange as returnSchedule,\r\n" +
                           "    \t\t(select count(1)\r\n" + 
                           "          from TAXDEFINITION TD, PRODUCTTAX PT\r\n" + 
                           "         where TD.STATES_ID = (select C.STATES_ID\r\n" + 
                           "                                 from CUSTOMER C\r\n" + 
                           "                                where C.CUSTOMER_ID = P.CUSTOMER_ID)\r\n" + 
                           "           and TD.INVOICELINETYPE_ID = 9\r\n" + 
                           "           and PT.TAXGROUP_ID = TD.TAXGROUP_ID\r\n" + 
                           "           and PT.PRODUCT_ID = P.PRODUCT_ID) "
                          + (hasRouteAssistantBillDamageModule ? ", (select count(1)\r\n" + 
                            "          from TAXDEFINITION TD, PRODUCTTAX PT\r\n" + 
                            "         where TD.STATES_ID =\r\n" + 
                            "               (select C.STATES_ID\r\n" + 
                            "                  from CUSTOMER C\r\n" + 
                            "                 where C.CUSTOMER_ID = P.CUSTOMER_ID)\r\n" + 
                            "           and TD.INVOICELINETYPE_ID = 10\r\n" + 
                            "           and PT.TAXGROUP_ID = TD.TAXGROUP_ID\r\n" + 
                            "           and PT.PRODUCT_ID = P.PRODUCT_ID)" : ", 0") +
                            (hasChargeSpecialSizeModule ? 
                             "       ,(case when exists (select p.productlistpercustomer_id from productsize ps, sizebillinggroup sbg\r\n" + 
                             "                                where ps.sizebillinggroup_id = sbg.sizebillinggroup_id\r\n" + 
                             "                                and p.product_id = ps.product_id\r\n" + 
                             "                                and p.sizedefinition_id = ps.sizedefinition_id) then 'Y' \r\n" + 
                             "                         else 'N' end) as sizebillinggroup\r\n" : "") +
                          // src
                          "       ,p.minimumturnaround,\r\n" +  
                          "\t\t\t\t(case when p.srcpercentagesoilcount > 0\r\n" +
                          "                       then p.srcpercentagesoilcount \r\n" +
                          "                   when p.srcpercentageinventory > 0\r\n" +
                          "                        then p.srcpercentageinventory \r\n" +
                          "                   when p.srcpercentagebilledqty > 0\r\n" +
                          "                         then p.srcpercentagebilledqty\r\n" + 
                          "                   else null end) as src, \r\n" + 
                          "\t\t\t\tp.imagecare, \r\n" + 
                          "\t\t\t\tc.garmentInsurance,\r\n" + 
                          "\t\t\t\tc.insurancePriceType\r\n" +
                          //MMP Info
                          (hasBudgetProtectionModule ?
                          "  \t\t\t,pbp.mmpspecificpercentage,\r\n" + 
                          "       pr.materialmaintenanceprotection,\r\n" +
                          "       pbp.garmentsetup,\r\n" +
                          "       pbp.garmentmaintenance,\r\n" +
                          "       pbp.garmentloss,\r\n" +
                          "       pbp.garmentrepair\r\n" + 
                          getStatementFieldsForBudgetProtectionMLP() : "") : "");

            case 2:
                // && binds tighter than ||, so the join is added only when budget protection is on
                // and at least one of the two route assistant modules is on.
                return (!hasRouteAssistantContractModule && !hasRouteAssistantBillDamageModule || !hasBudgetProtectionModule)
                ? ""
                : "left outer join plpcbudgetprotection pbp on p.productlistpercustomer_id = pbp.productlistpercustomer_id";

            case 3:
                // The customer table is needed both by the contract columns and by the insurance
                // columns, which use alias c.
                return (!hasRouteAssistantContractModule && !hasRouteAssistantBillDamageModule) ? "" : " , customer c \n";

            case 4:
                return (!hasRouteAssistantContractModule && !hasRouteAssistantBillDamageModule)
                ? ""
                : " and p.customer_id = c.customer_id\n";

        }

        return "";
    }
    
    private String getStatementFieldsForBudgetProtectionMLP() {
        return hasBudgetProtectionMLP() ? " , pbp.mlpspecificpercentage,\n pr.materiallossprotection\n" : "";
    }

    private boolean isAllowRAReplaceLossGarment() {
		boolean isAllowRAReplaceLossGarment = false;
		try {
			isAllowRAReplaceLossGarment = systemSettingsAndModulesMgr.getIntSettingValue("RAREPLACELOSSGARMENT") == 1;
		} catch (ServerArchipelException e) {
			// a missing setting means replacing is not allowed
		}
		return isAllowRAReplaceLossGarment;
	}
    
    /**
     * The insurance columns are selected when bill damage is on or the RAREPLACELOSSGARMENT
     * setting is 1. They come after the contract columns and use the c and pbp aliases joined
     * elsewhere.
     */
    private String getSqlStatementForBillLossAndDamageModuleForRA() {
        boolean hasRouteAssistantBillDamageModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTBILLDAMAGE);
        boolean hasImageCareModule = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
        boolean hasBudgetProtectionModule = hasBudgetProtection();
        
                // Insurance
        String insuranceQuerry = "\t, c.garmentInsurance,\r\n" + 
                "\t\tc.insuranceStartDate \r\n" +
                (hasBudgetProtectionModule ? " , pbp.garmentmaintenance, pbp.garmentlosspercentage\r\n" : "") + 
                (hasImageCareModule ? getImageCareQuerry() : ""); // Image Care

        // isAllowRAReplaceLossGarment is evaluated only when the bill damage module is off.
        return ((hasRouteAssistantBillDamageModule || isAllowRAReplaceLossGarment()) 
            ? insuranceQuerry
            : "");
    }
}
