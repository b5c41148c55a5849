package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductUniqueItemService;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings({"rawtypes", "unchecked"})
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private IPDProduct pdProduct;

	private IPDProductGroup pdProductGroup;

	private IPDSizeDefinition pdSizeDefinition;

	private IPDFinishingMethod pdFinishingMethod;

	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	
	private IPDPLPCBudgetProtection pdPLPCBudgetProtection;

	// Maps one result-set row per ProductListPerCustomer, in the fixed column order of the
	// caller's query. The running index must stay in step with that order, so every branch that
	// skips a read has to advance the index by the same number of columns.
	private ArrayList getPLPCFromRS(PreparedStatement stmt, Customer cust, Date startDate, java.sql.Date invoiceDate, long plantLanguageID, boolean loadPrices, long buId, Date endDateInArrearPeriod, boolean loadDeliveryDays) throws SQLException, ServerArchipelException {
		ResultSet rs = null;
		HashMap allPricelists = null;
		HashMap allDiscountlists = null;
		try {
			// Price and discount lists are fetched once for the customer and invoice date, then
			// reused when pricing every row.
			if (loadPrices) {
				allPricelists = getAllPricelists(cust, invoiceDate);
				allDiscountlists = getAllDiscountlists(cust, invoiceDate);
			}
			rs = stmt.executeQuery();
			rs.setFetchSize(100);
			// Settings and module flags are read once before the loop rather than once per row.
			long specialSizeID = getSpecialSizeID();
			boolean hasTextileControlling = hasTextileControlling();
			boolean hasBudgetBI = hasBudgetBI();
			boolean hasBudgetProtection = hasBudgetProtection();
			boolean hasUniqueItemServiceModule = hasUniqueItemServiceModule();
			// The initial capacity equals the fetch size, which is 100. That only sizes the list
			// and does not limit the result.
			ArrayList resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++));
				plpc.setCustomerID(cust.getID());
				plpc.setDateActive(rs.getDate(index++));
				plpc.setDateInactive(rs.getDate(index++));
				plpc.setCodeUniquely("Y".equals(rs.getString(index++)));
				plpc.setSoilWeight(rs.getDouble(index++));
				plpc.setOnSiteInventoryCount("Y".equals(rs.getString(index++)));
				plpc.setRentPriceFrequency("Y".equals(rs.getString(index++)));
				plpc.setChangesPerWeek("Y".equals(rs.getString(index++)));
				plpc.setPercentageAfterDepreciation(rs.getFloat(index++));
				plpc.setBillingMethod(rs.getInt(index++));
				plpc.setSoilCountMethod(rs.getInt(index++));
				plpc.setSrcMethod(rs.getInt(index++));
				plpc.setCleanCount("Y".equals(rs.getString(index++)));
				plpc.setSrcPercentageSoilCount(rs.getFloat(index++));
				plpc.setSrcPercentageInventory(rs.getFloat(index++));
				plpc.setSrcQuantity(rs.getInt(index++));
				plpc.setSrcFrequency(rs.getInt(index++));
				plpc.setChargeOverUse("Y".equals(rs.getString(index++)));
				plpc.setChargeStockRoomInventory("Y".equals(rs.getString(index++)));
				plpc.setMinimumTurnAround(rs.getDouble(index++));
				plpc.setMinimumQuantity(rs.getInt(index++));
				plpc.setQtyFreeOfCharge(rs.getInt(index++));
				plpc.setCustomCode(rs.getString(index++));
				plpc.setCustomDescription(rs.getString(index++));
				plpc.setCustomBundleSize(rs.getInt(index++));
				plpc.setDelayedEvenExchange(rs.getInt(index++));
				// This column is never read, but it still occupies a position in the row, so the
				// index must skip it.
				index++;
				plpc.setInventoryBillingType(rs.getInt(index++));
				plpc.setMinFrequency(rs.getInt(index++));
				plpc.setDeliverReplaceQty("Y".equals(rs.getString(index++)));
				long idResVal = rs.getLong(index++);
				// wasNull must be checked right after getLong, because a SQL NULL comes back as 0
				// and would otherwise create a scheme with ID 0.
				if (rs.wasNull()) {
					plpc.setResidualValueScheme(null);
				} else {
					plpc.setResidualValueScheme(new ResidualValueScheme(idResVal));
				}
				plpc.setSuppressOnPackingReports(rs.getInt(index++));
				plpc.setInventoryInCirc(rs.getInt(index++));
				plpc.setProduct(new Product(rs.getLong(index++)));
				plpc.getProduct().setCode(rs.getString(index++));
				String productDesc = rs.getString(index++);
				// A null description from the row falls back to a per-ID lookup in the plant
				// language. That is one extra query per row.
				if (productDesc == null) {
					productDesc = pdProduct.getDescription(plpc.getProduct().getID(), plantLanguageID);
				}
				plpc.getProduct().addDescription(new DescriptionObject('X', null, productDesc));
				plpc.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				long idRentTrnover = rs.getLong(index++);
				if (rs.wasNull()) {
					plpc.getProduct().setRentTurnoverGroup(null);
				} else {
					plpc.getProduct().setRentTurnoverGroup(new TurnoverGroup(idRentTrnover));
				}
				long idWashTrnover = rs.getLong(index++);
				if (rs.wasNull()) {
					plpc.getProduct().setWashTurnoverGroup(null);
				} else {
					plpc.getProduct().setWashTurnoverGroup(new TurnoverGroup(idWashTrnover));
				}
				long idSalesTrnover = rs.getLong(index++);
				if (rs.wasNull()) {
					plpc.getProduct().setSalesTurnoverGroup(null);
				} else {
					plpc.getProduct().setSalesTurnoverGroup(new TurnoverGroup(idSalesTrnover));
				}
				plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				plpc.getSizeDefinition().setCode(rs.getString(index++));
				String sizeDesc = rs.getString(index++);
				if (sizeDesc == null) {
					sizeDesc = pdSizeDefinition.getDescription(plpc.getSizeDefinition().getID(), plantLanguageID);
				}
				plpc.getSizeDefinition().addDescription(new DescriptionObject('X', null, sizeDesc));
				plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				plpc.getFinishingMethod().setCode(rs.getString(index++));
				String fmDesc = rs.getString(index++);
				if (fmDesc == null) {
					fmDesc = pdFinishingMethod.getDescription(plpc.getFinishingMethod().getID(), plantLanguageID);
				}
				plpc.getFinishingMethod().addDescription(new DescriptionObject('X', null, fmDesc));
				plpc.getProduct().setProductGroup(new ProductGroup(rs.getLong(index++)));
				String pgCode = rs.getString(index++);
				if (pgCode == null) {
					pgCode = rs.getString(index++);
				} else {
					// The product-group code comes from two adjacent columns, and the second is
					// used only when the first is null. When the first has a value, the second
					// column is skipped so the index still moves by two.
					index++;
				}
				plpc.getProduct().getProductGroup().setCode(pgCode);
				String pgDesc = rs.getString(index++);
				if (pgDesc == null) {
					pgDesc = rs.getString(index++);
				} else {
					// Same two-column fallback for the product-group description. If both columns
					// are null, the description is then looked up by product-group ID in the plant
					// language.
					index++;
				}
				if (pgDesc == null) {
					pgDesc = pdProductGroup.getDescription(plpc.getProduct().getProductGroup().getID(), plantLanguageID);
				}
				plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgDesc));
				plpc.getProduct().setInvoiceColumn(rs.getInt(index++));
				plpc.getProduct().setShortDescription(rs.getString(index++));
				long seasonTypeID = rs.getLong(index++);
				if (rs.wasNull()) {
					plpc.setSeasonType(null);
				} else {
					plpc.setSeasonType(new SeasonType(seasonTypeID));
				}
				plpc.setChargeRentInactiveSeason("Y".equals(rs.getString(index++)));
				plpc.getProduct().getProductGroup().setActivity(new Activity(rs.getLong(index++)));
				plpc.setChargeWashesPack(rs.getInt(index++));
				plpc.setQuantityReturned(rs.getInt(index++));
				plpc.setFreeQtyFrequency(rs.getInt(index++));
				plpc.setDepositStockChargePercentage(rs.getDouble(index++));
				plpc.setChargeWashesOnlyForCOG(rs.getInt(index++));
				plpc.getProduct().setModel("Y".equals(rs.getString(index++)));
				long parentProductID = rs.getLong(index++);
				if (!rs.wasNull()) {
					plpc.getProduct().setParentProduct(new Product(parentProductID));
				}
				long deeDeliverySchemeID = rs.getLong(index++);
				if (!rs.wasNull()) {
					plpc.setDeeDeliveryScheme(new DeliveryScheme(deeDeliverySchemeID));
					plpc.getDeeDeliveryScheme().setCode(rs.getString(index++));
					plpc.getDeeDeliveryScheme().setFrequency(rs.getInt(index++));
					plpc.getDeeDeliveryScheme().setOffsetWeek(rs.getInt(index++));
				} else {
					// The delivery scheme's code, frequency and offset week are read only when its
					// ID is not null. Otherwise those three columns are skipped to keep the
					// following reads aligned.
					index += 3;
				}
				plpc.getFinishingMethod().setPriceFactor(rs.getInt(index++));
				plpc.setAutoReplacementDifference("Y".equals(rs.getString(index++)));
				plpc.setPriceUsage(rs.getInt(index++));
				plpc.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(index++)));
				plpc.setInvWashBasedOnSoil("Y".equals(rs.getString(index++)));
				Date dateUtilCorrectionIsDone = rs.getDate(index++);
				if (!rs.wasNull()) {
					plpc.setDateUtilCorrection(dateUtilCorrectionIsDone);
				}
				plpc.setSrcChargeRent(rs.getInt(index++));
				plpc.setImageCare(rs.getInt(index++));
				plpc.getFinishingMethod().setWashType(rs.getInt(index++));
				if (loadDeliveryDays) {
					// Delivery days are loaded through a separate query per row on the
					// transaction's connection, and only when requested.
					plpc.setDeliveryDays(loadActiveDeliveryDays(Transaction.getConnection(), plpc.getID(), invoiceDate, cust.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
				}
				if (loadPrices) {
					fillPrices(plpc, allPricelists, allDiscountlists, invoiceDate, false, 0);
				}
				// On-site inventory adjustment lines are attached only for period runs (startDate
				// set) with billing method 3 and soil-based washing or a soil count method. They
				// also require RECORDONSITEINVENTORY to be on and the out-scan-no-delivery case
				// not to apply. Merchandise type 3 never counts as that case.
				if ((startDate != null) && (plpc.isInvWashBasedOnSoil() || plpc.getSoilCountMethod() > 0) && (plpc.getBillingMethod() == 3)) {
					boolean recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
					boolean createWashNoDelivery = ((plpc.getProduct().getTypeOfMerchandise() != 3) && systemSettingsAndModulesMgr.hasModule(ABSModules.OUTSCANNODELIVERY));
					if (recordOnSiteInventory && !createWashNoDelivery) {
						// The final flag is true only for the special size ID.
						if (plpc.getSizeDefinition().getID() == specialSizeID) {
							plpc.setOnSiteInventoryAdjustmentLines(this.pdOnSiteInventoryAdjustment.getOnSiteInventoryAdjustmentLine(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), buId, plpc.getFinishingMethod().getID(), startDate, endDateInArrearPeriod, true));
						} else {
							plpc.setOnSiteInventoryAdjustmentLines(this.pdOnSiteInventoryAdjustment.getOnSiteInventoryAdjustmentLine(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), buId, plpc.getFinishingMethod().getID(), startDate, endDateInArrearPeriod, false));
						}
					}
				}
				plpc.setChargeServiceCosts(rs.getInt(index++));
				plpc.setChargeServiceCostsFor(rs.getInt(index++));
				plpc.setStraightEvenExchange("Y".equals(rs.getString(index++)));
				plpc.setProcessBU_ID(rs.getLong(index++));
				plpc.setSrcPercentageBilledQty(rs.getFloat(index++));
				long id = rs.getLong(index++);
				if (rs.wasNull()) {
					plpc.setContractPurchaseOrder(null);
				} else {
					plpc.setContractPurchaseOrder(new ContractPurchaseOrder(id));
				}
				plpc.setChargeExcess(rs.getInt(index++));
				plpc.setChargeRentNoReturnPoolAfterWeeks(rs.getInt(index++));
				plpc.getProduct().setUniquePoolItem("Y".equals(rs.getString(index++)));
				plpc.setBudgetUsage(rs.getInt(index++));
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					plpc.setCustomerBudegetDef(null);
				} else {
					plpc.setCustomerBudegetDef(new CustomerBudgetDefinition(id));
					// The main budget definition is fully loaded only with textile controlling or
					// budget BI. Otherwise it holds just its ID. The rent and sales definitions
					// are loaded only with budget BI.
					if (hasTextileControlling || hasBudgetBI) {
						genericLoad(plpc.getCustomerBudegetDef());
					}
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					plpc.setRentCustBudgetDefinition(new CustomerBudgetDefinition(id));
					if (hasBudgetBI) {
						genericLoad(plpc.getRentCustBudgetDefinition());
					}
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					plpc.setSalesCustBudgetDefinition(new CustomerBudgetDefinition(id));
					if (hasBudgetBI) {
						genericLoad(plpc.getSalesCustBudgetDefinition());
					}
				}
				plpc.setAllowSales(rs.getInt(index++));
				plpc.setNotChargeOutstandingLoans("Y".equals(rs.getString(index++)));
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					plpc.setRentBusinessUnit(null);
				} else {
					plpc.setRentBusinessUnit(new BusinessUnit(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					plpc.setDepreciationLossScheme(null);
				} else {
					plpc.setDepreciationLossScheme(new ResidualValueScheme(id));
				}
				plpc.setShowFOCRentOnInvoice("Y".equals(rs.getString(index++)));
				plpc.setBm1FixedWearers("Y".equals(rs.getString(index++)));
				// Distribution points without budget are loaded only for budget usage 2, and only
				// when a customer budget definition is present.
				if (plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef() != null) {
					plpc.setAllPLPCDistribPointNoBudget(genericLoadAll(plpc.getID(), PLPCDistribPointNoBudget.class));
				}
				plpc.setRemark(rs.getString(index++));
				plpc.setPrintRemarkOnInvoice("Y".equals(rs.getString(index++)));
				plpc.getProduct().setCustomGarmentCharge("Y".equals(rs.getString(index++)));
				//START budget protection
				if(startDate == null && hasBudgetProtection)
					plpc.setPlpcBudgetProtection(pdPLPCBudgetProtection.getPLPCBudgetProtection(plpc.getID()));
				//END budget protection
				plpc.setAllowReturnToStock(rs.getInt(index++));
				plpc.setSrcPercentageDeliveredQty(rs.getFloat(index++));
				// Loss and SR charge percentages come from their own record, not from this row.
				// The call reads no columns, so the index is unaffected.
				loadLOSSandSRChargePercentage(plpc);
				plpc.setBM1RentCPWMax(rs.getInt(index++));
				if(hasUniqueItemServiceModule) {
					plpc.getProduct().setUniqueItemService(new ProductUniqueItemService(plpc.getProduct().getID()));
					// This is the last column and is read without advancing the index. It is read
					// only when the unique-item-service module is present, so nothing may be
					// appended after it unless this read is changed.
					int uisType = rs.getInt(index);
					if(!rs.wasNull()) {
						plpc.getProduct().getUniqueItemService().setType(uisType);
					}
				}
				loadPLPCBM6IfPossible(plpc);
				resultArrayList.add(plpc);
			}
			return resultArrayList;
		} finally {
			// The result set is closed even when mapping throws. The statement belongs to the
			// caller.
			DbUtils.close(rs);
		}
	}

	// Sets the loss and SR charge percentages only when at least one of the two modules is
	// present. Otherwise neither field is set here. A field whose module is absent is set to 0.
	private void loadLOSSandSRChargePercentage(ProductListPerCustomer plpc) throws ServerArchipelException {
		boolean hasLossChargePercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.LOSSCHARGEPERCENTAGE);
		boolean hasSRChargePercentage = this.systemSettingsAndModulesMgr.hasModule(ABSModules.SRCHARGEPERCENTAGE);
		if (hasLossChargePercentage || hasSRChargePercentage) {
			PLPCChargePercentage plpcChargeP = new PLPCChargePercentage(plpc.getID());
			try {
				genericLoadInfo(plpcChargeP,false);
				plpc.setLossChargePercentage(hasLossChargePercentage ? plpcChargeP.getLossChargePercentage() : 0);
				plpc.setSrChargePercentage(hasSRChargePercentage ? plpcChargeP.getSrChargePercentage() : 0);
			} catch (Exception e) {
				// If loading fails, every enabled percentage is set to -999 instead of propagating
				// the error. Code reading these values must treat -999 as "could not be loaded".
				plpc.setLossChargePercentage(hasLossChargePercentage ? -999 : 0);
				plpc.setSrChargePercentage(hasSRChargePercentage ? -999 : 0);
			}
		}
	}

}
