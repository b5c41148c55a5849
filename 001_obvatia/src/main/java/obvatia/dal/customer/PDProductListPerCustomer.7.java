package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Repository for customer product-list rows; the mapper below reads one row positionally, so its
 * column order must match the select that produced it exactly.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Maps the current row of rs into a ProductListPerCustomer. Columns are read by a running
	 * index, so every optional block must consume exactly as many columns as the query emitted,
	 * whether or not its value is null. Which blocks exist depends on installed modules, two
	 * settings and the two load flags, which must all agree with the query.
	 */
	private ProductListPerCustomer getPLPCFromResultSetForCollection(long customerID, boolean loadRentalQuantity,
            boolean loadFixedQuantity, ResultSet rs) throws SQLException {

        boolean recordOnSiteInventory = false;


        // A failure reading this setting leaves it false, so the on-site inventory column is then
        // not read; the query must have decided the same way or every later column shifts by one.
        try {
            recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
        } catch (Exception ex) {
            // The error is logged only when a business unit is set; with none, the failure is
            // silent and the default stands.
            if (getSession().getCurrentBusinessUnit() != null) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error systemsetting RECORDONSITEINVENTORY !");
            }
        }

        int minMaxQtyToDeliverSetting = 0;
        // Only the value 1 adds the min/max quantity columns further down; any other value, or a
        // failed read, skips them.
        try {
            minMaxQtyToDeliverSetting = systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            minMaxQtyToDeliverSetting = 0;
        }

        int idx = 1;


        // Column 1 is the list entry id; idx starts at 1 because JDBC columns are 1-based.
        ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
        plpc.setCustomerID(customerID);
        plpc.setDateActive(rs.getDate(idx++));
        plpc.setDateInactive(rs.getDate(idx++));
        plpc.setCodeUniquely("Y".equals(rs.getString(idx++)));
        plpc.setSoilWeight(rs.getDouble(idx++));
        plpc.setOnSiteInventoryCount("Y".equals(rs.getString(idx++)));
        plpc.setRentPriceFrequency("Y".equals(rs.getString(idx++)));
        plpc.setChangesPerWeek("Y".equals(rs.getString(idx++)));
        plpc.setPercentageAfterDepreciation(rs.getFloat(idx++));
        plpc.setBillingMethod(rs.getInt(idx++));
        plpc.setSoilCountMethod(rs.getInt(idx++));
        plpc.setSrcMethod(rs.getInt(idx++));
        plpc.setCleanCount("Y".equals(rs.getString(idx++)));
        plpc.setSrcPercentageSoilCount(rs.getFloat(idx++));
        plpc.setSrcPercentageInventory(rs.getFloat(idx++));
        plpc.setSrcQuantity(rs.getInt(idx++));
        plpc.setSrcFrequency(rs.getInt(idx++));
        plpc.setChargeOverUse("Y".equals(rs.getString(idx++)));
        plpc.setChargeStockRoomInventory("Y".equals(rs.getString(idx++)));
        plpc.setMinimumTurnAround(rs.getDouble(idx++));
        plpc.setMinimumQuantity(rs.getInt(idx++));
        plpc.setQtyFreeOfCharge(rs.getInt(idx++));
        plpc.setCustomCode(rs.getString(idx++));
        plpc.setCustomDescription(rs.getString(idx++));
        plpc.setCustomBundleSize(rs.getInt(idx++));
        plpc.setDelayedEvenExchange(rs.getInt(idx++));
        plpc.setSystemUserID(rs.getLong(idx++));
        plpc.setTimestamp(rs.getTimestamp(idx++));
        plpc.setProduct(new Product(rs.getLong(idx++)));
        plpc.getProduct().setCode(rs.getString(idx++));
        // Descriptions are attached in the session's current language, so the query must select
        // the text for that language.
        plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        plpc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        plpc.getFinishingMethod().setCode(rs.getString(idx++));
        plpc.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        plpc.getFinishingMethod().setColor(rs.getString(idx++));
        
        plpc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        plpc.getSizeDefinition().setCode(rs.getString(idx++));
        plpc.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

        // Nullable foreign key followed by code and description: on null the two following columns
        // are skipped with idx += 2 so later reads stay aligned. The same id-plus-two pattern
        // repeats for the reasons, competitors, scheme, template, washing process and season type.
        long id = rs.getLong(idx++);
        // wasNull must be checked right after the getLong, since getLong returns 0 for SQL null
        // and any further read would reset the flag.
        if (rs.wasNull())
            idx += 2;
        else {
            plpc.setGainReason(new GainLostReason(id));
            plpc.getGainReason().setCode(rs.getString(idx++));
            plpc.getGainReason().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                    rs.getString(idx++)));
        }

        id = rs.getLong(idx++);
        if (rs.wasNull())
            idx += 2;
        else {
            plpc.setLostReason(new GainLostReason(id));
            plpc.getLostReason().setCode(rs.getString(idx++));
            plpc.getLostReason().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                    rs.getString(idx++)));
        }

        id = rs.getLong(idx++);
        if (rs.wasNull())
            idx += 2;
        else {
            plpc.setGainedFrom(new Competitor(id));
            plpc.getGainedFrom().setCode(rs.getString(idx++));
            plpc.getGainedFrom().setDescription(rs.getString(idx++));
        }

        id = rs.getLong(idx++);
        if (rs.wasNull())
            idx += 2;
        else {
            plpc.setLostTo(new Competitor(id));
            plpc.getLostTo().setCode(rs.getString(idx++));
            plpc.getLostTo().setDescription(rs.getString(idx++));
        }

        id = rs.getLong(idx++);
        if (rs.wasNull())
            idx += 2;
        else {
            plpc.setResidualValueScheme(new ResidualValueScheme(id));
            plpc.getResidualValueScheme().setCode(rs.getString(idx++));
            plpc.getResidualValueScheme().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                    rs.getString(idx++)));
        }

        plpc.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
        plpc.getProduct().setPack("Y".equals(rs.getString(idx++)));
        plpc.getProduct().setModel("Y".equals(rs.getString(idx++)));

        plpc.setInventoryBillingType(rs.getInt(idx++));

        id = rs.getLong(idx++);
        if (rs.wasNull())
            idx += 2;
        else {
            plpc.setEmblemTemplate(new EmblemTemplate(id));
            plpc.getEmblemTemplate().setCode(rs.getString(idx++));
            plpc.getEmblemTemplate().setDescription(rs.getString(idx++));
        }

        plpc.setAutomaticSales("Y".equals(rs.getString(idx++)));
        plpc.setCustomerRelated("Y".equals(rs.getString(idx++)));
        plpc.setAutoReplAfterLifeTime("Y".equals(rs.getString(idx++)));

        id = rs.getLong(idx++);
        if (rs.wasNull())
            idx += 2;
        else {
            plpc.setWashProcess(new WashingProcess(id));
            plpc.getWashProcess().setCode(rs.getString(idx++));
            plpc.getWashProcess().addDescription(
                    new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        }

        id = rs.getLong(idx++);
        if (rs.wasNull())
            idx += 2;
        else {
            plpc.setSeasonType(new SeasonType(id));
            plpc.getSeasonType().setCode(rs.getString(idx++));
            plpc.getSeasonType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                    rs.getString(idx++)));
        }

        plpc.setSpecificPutUpType(rs.getInt(idx++));

        // The customer is rebuilt from the row, separate from the customerID parameter set above.
        plpc.setCustomer(new Customer(rs.getLong(idx++)));
        plpc.getCustomer().setNumber(rs.getLong(idx++));
        plpc.getCustomer().setName(rs.getString(idx++));
        plpc.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
        plpc.getCustomer().getCurrency().setCode(rs.getString(idx++));
        plpc.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));

        plpc.setStraightEvenExchange("Y".equals(rs.getString(idx++)));
        // A null EAN is stored as -999, telling it apart from a real 0.
        plpc.setEANNumber(rs.getLong(idx++));
        if (rs.wasNull()) {
            plpc.setEANNumber(-999);
        }

        // The finishing code carries only one extra column, so null skips a single position.
        long finishingCodeId = rs.getLong(idx++);
        if (rs.wasNull()) {
            idx++;
        } else {
            plpc.setFinishingCode(new FinishingCode(finishingCodeId));
            plpc.getFinishingCode().setCode(rs.getString(idx++));
        }

        // Colour is read without a null check; a null id becomes 0 through getLong.
        plpc.getProduct().setColor(new Color(rs.getLong(idx++)));
        plpc.getProduct().getColor().setCode(rs.getString(idx++));
        plpc.getProduct().getColor().addDescription(
                new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

        long salesPersonId = rs.getLong(idx++);
        if (rs.wasNull())
            idx += 2;
        else {
            plpc.setSalesPerson(new Employee(salesPersonId));
            plpc.getSalesPerson().setEmployeeNumber(rs.getLong(idx++));
            plpc.getSalesPerson().setName(rs.getString(idx++));
        }

        plpc.setChargeWashesOnlyForCOG(rs.getInt(idx++));

        plpc.setReturnStockAllowed("Y".equals(rs.getString(idx++)));

        plpc.setMaxWashes(rs.getInt(idx++));
        plpc.setNumberWashesSpecialTreatment(rs.getInt(idx++));

        // These four columns exist only when the DEPOSITSTOCK module is present; the query must
        // include or omit them on the same test.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.DEPOSITSTOCK)) {
            plpc.setDepositStockAllowed("Y".equals(rs.getString(idx++)));
            plpc.setDepositStockLocation(rs.getString(idx++));
            plpc.setDepositStockChargePercentage(rs.getDouble(idx++));
            plpc.getCustomer().setDepositStockAllowed("Y".equals(rs.getString(idx++)));
        }
        plpc.setAllowToReplace("Y".equals(rs.getString(idx++)));
        plpc.setRemark(rs.getString(idx++));
        plpc.setWearerGarmentsBudgetValue(rs.getInt(idx++));
        plpc.setLocation(rs.getString(idx++));

        plpc.setChargeResValueNewOnly("Y".equals(rs.getString(idx++)));

        plpc.setUniqueLocation("Y".equals(rs.getString(idx++)));

        plpc.setAutoReplacementDifference("Y".equals(rs.getString(idx++)));
        plpc.setPriceUsage(rs.getInt(idx++));

        plpc.setSrcChargeRent(rs.getInt(idx++));

        // The setter is skipped on null, so the object keeps its own default instead of 0.
        int specificFillPercentage = rs.getInt(idx++);
        if (!rs.wasNull())
            plpc.setSpecificFillPercentage(specificFillPercentage);


        plpc.setImageCare(rs.getInt(idx++));

        // Same -999 marker for a null value as the EAN number.
        plpc.setNANNumber(rs.getLong(idx++));
        if (rs.wasNull())
            plpc.setNANNumber(-999);

        // Only the id is read; a null id leaves the specific weighing category unset.
        long sweighCateg = rs.getLong(idx++);
        if (!rs.wasNull())
            plpc.setSpecificWeighingCategory(new WeighingCategory(sweighCateg));

        // CostOfGoods
        plpc.setCostPriceInclWashSalesPrice(rs.getInt(idx++));
        plpc.setCostPriceInclRentPrice(rs.getInt(idx++));
        plpc.setCostPriceInclWeightPrice(rs.getInt(idx++));
        plpc.setCostPriceInclCostReportPrice(rs.getInt(idx++));

        // Both internal calculation percentages use -999 for null so an absent value differs from
        // 0.0.
        double intCalc = rs.getDouble(idx++);
        if (rs.wasNull()) {
            plpc.setInternalCalcPercentageLog(-999);
        } else {
            plpc.setInternalCalcPercentageLog(intCalc);
        }
        intCalc = rs.getDouble(idx++);
        if (rs.wasNull()) {
            plpc.setInternalCalcPercentageCog(-999);
        } else {
            plpc.setInternalCalcPercentageCog(intCalc);
        }

        plpc.setDeeDeliveryFrequency(rs.getInt(idx++));

        plpc.setChargeExcess(rs.getInt(idx++));
        
        // Charge rent after a specified number of weeks, even if the item was not returned to the pool
        plpc.setChargeRentNoReturnPoolAfterWeeks(rs.getInt(idx++));

        plpc.setAllowModificationsForSales("Y".equalsIgnoreCase(rs.getString(idx++)));
        plpc.setAllowModificationsForRent("Y".equalsIgnoreCase(rs.getString(idx++)));

        // RentOnStock for a specific product list
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.RENTONSTOCK)) {
            plpc.setChargeRentOnStock("Y".equalsIgnoreCase(rs.getString(idx++)));
            plpc.setRentOnStockChargePercentage(rs.getDouble(idx++));
        }

        plpc.setBM1RentCPWMax(rs.getInt(idx++));
        
        plpc.setSuppressOnPackingReports(rs.getInt(idx++));
        
        // The fixed quantity column exists only when the caller asked for it; null is stored as
        // -999.
        if (loadFixedQuantity) {
            int val = rs.getInt(idx++);
            if (rs.wasNull()) {
                plpc.setFixedQuantity(-999);
            } else {
                plpc.setFixedQuantity(val);
            }
        }
        
        // The in-circulation count is present only when loadRentalQuantity is true, and it must
        // follow the fixed quantity column.
        if (loadRentalQuantity) {
            plpc.setInventoryInCirc(rs.getInt(idx++));
        }
        
        // Depends on the setting read at the top of this method.
        if (recordOnSiteInventory) {
            plpc.setOnSiteInventory(rs.getInt(idx++));
        }
        
        plpc.setInvoicePeriodClosed("Y".equalsIgnoreCase(rs.getString(idx++)));
        plpc.setInvoiceFreqRelatedRentPrice("Y".equalsIgnoreCase(rs.getString(idx++)));

        plpc.setProductActive("Y".equalsIgnoreCase(rs.getString(idx++)));
        
        plpc.setFinishingMethodActive("Y".equalsIgnoreCase(rs.getString(idx++)));
        
        // Second sales employee uses the id-plus-two pattern; the null check is made on the object
        // just set, which is null exactly when the id was null.
        long emplId = rs.getLong(idx++);
        plpc.setSalesEmployee2(rs.wasNull() ? null : new Employee(emplId));
        if (plpc.getSalesEmployee2() != null) {
        	plpc.getSalesEmployee2().setEmployeeNumber(rs.getLong(idx++));
        	plpc.getSalesEmployee2().setName(rs.getString(idx++));
        } else {
        	idx+=2;
        }
        plpc.setAllowReturnToStock(rs.getInt(idx++));
        
        if (minMaxQtyToDeliverSetting == 1) {
            plpc.setMinQtyToDeliver(rs.getInt(idx++));
            plpc.setMaxQtyToDeliver(rs.getInt(idx++));
        }
        
        // With CONTRACTPO, the purchase order takes three columns (id, number, expiry date) and
        // its line two (id, line number); on null the order skips two and the line skips one.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO)) {
            long idContractPo = rs.getLong(idx++);
            if (rs.wasNull()) {
                idx+=2;
            } else {
                plpc.setContractPurchaseOrder(new ContractPurchaseOrder(idContractPo));
                plpc.getContractPurchaseOrder().setPurchaseOrderNumber(rs.getString(idx++));
                plpc.getContractPurchaseOrder().setExpirationDate(rs.getDate(idx++));
            }
            long idContractPoLine = rs.getLong(idx++);
            if (rs.wasNull()) {
                idx++;
            } else {
                plpc.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(idContractPoLine));
                plpc.getContractPurchaseOrderLine().setLineNumber(rs.getInt(idx++));
            }
        }
        // Budget columns: one usage value, then three budget definitions of five columns each (id,
        // code, description, start, end). A null id skips the other four, so this block is always
        // 16 columns when present.
        if (hasTextileControlling() || hasBudgetBI()) {
            plpc.setBudgetUsage(rs.getInt(idx++));
            long idBudget = rs.getLong(idx++);
            if (rs.wasNull()) {
                idx+=4;
            } else {
                plpc.setCustomerBudegetDef(new CustomerBudgetDefinition(idBudget));
                plpc.getCustomerBudegetDef().setCode(rs.getString(idx++));
                plpc.getCustomerBudegetDef().setDescription(rs.getString(idx++));
                plpc.getCustomerBudegetDef().setStartDate(rs.getDate(idx++));
                plpc.getCustomerBudegetDef().setEndDate(rs.getDate(idx++));                
            }
            long idBudgetRent = rs.getLong(idx++);
            if (rs.wasNull()) {
                idx+=4;
            } else {
                plpc.setRentCustBudgetDefinition(new CustomerBudgetDefinition(idBudgetRent));
                plpc.getRentCustBudgetDefinition().setCode(rs.getString(idx++));
                plpc.getRentCustBudgetDefinition().setDescription(rs.getString(idx++));
                plpc.getRentCustBudgetDefinition().setStartDate(rs.getDate(idx++));
                plpc.getRentCustBudgetDefinition().setEndDate(rs.getDate(idx++));                
            }
            long idBudgetSales = rs.getLong(idx++);
            if (rs.wasNull()) {
                idx+=4;
            } else {
                plpc.setSalesCustBudgetDefinition(new CustomerBudgetDefinition(idBudgetSales));
                plpc.getSalesCustBudgetDefinition().setCode(rs.getString(idx++));
                plpc.getSalesCustBudgetDefinition().setDescription(rs.getString(idx++));
                plpc.getSalesCustBudgetDefinition().setStartDate(rs.getDate(idx++));
                plpc.getSalesCustBudgetDefinition().setEndDate(rs.getDate(idx++));                
            }
        }
        // One column only with the SELFPAYINGCLIENTS module.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.SELFPAYINGCLIENTS)) {
            plpc.setSelfPayment(rs.getInt(idx++));
        }
        
         // Two columns only with the COMMISSION module.
         if (systemSettingsAndModulesMgr.hasModule(ABSModules.COMMISSION)) {
            plpc.setCommissionPayable("Y".equalsIgnoreCase(rs.getString(idx++)));
            plpc.setCommissionEndDate(rs.getDate(idx++));
        }
        
        plpc.setAllowSales(rs.getInt(idx++));
        plpc.setNotChargeOutstandingLoans("Y".equals(rs.getString(idx++)));
        plpc.setBudgetRelevant("Y".equals(rs.getString(idx++)));
        plpc.setClientFilterStandardProductFm(rs.getInt(idx++));
        // The final column is read without incrementing idx because nothing follows; adding a
        // column after it means changing this to idx++.
        plpc.setAllowPreWash(rs.getInt(idx));
        return plpc;
    }
	
}
