package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WearerGarmentsBudgetException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {

	private IPDWearerEmployment pdWearerEmployment;
	private IPDWearerInventory pdWearerInventory;
	private IPDCustomer pdCustomer;
	private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	private IPDLabelPrinter pdLabelPrinter;
	private IPDIssueHistory pdIssueHistory;
	private IPDProduct pdProduct;
	private IPDLabelLayout pdLabelLayout;
	private IPDReasonCode pdReasonCode;
	private IPDWearerBudgetTransaction pdWearerBudgetTransaction;
	private IPDPlant pdPlant;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns true only if the plant (given, or looked up from the business unit) has the ASSIGNCHIP module
	 * and the configuration matched for the sent params (businessUnitID, packageType and IDCode) is not a primary ID one.
	 * @param businessUnitID
	 * @param packageType
	 * @param IDCode
	 * @param plantCode
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isAssignIDCodeToSecondary(long businessUnitID, int packageType, String IDCode, String plantCode) throws ServerArchipelException {
		// When no plant code is given, it is looked up from the business unit; with no plant found
		// the answer is false.
		if (plantCode == null)
			plantCode = pdPlant.getPlantCodeForBusinessUnit(businessUnitID);
		if (plantCode == null)
			return false;
		boolean hasAssignChip = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.ASSIGNCHIP);
		if (!hasAssignChip)
			return false;
		UniqueIdConfiguration config = pdUniqueIdConfiguration.getMatchedConfigurationForIDCode(businessUnitID, packageType, IDCode);
		// A missing configuration counts as not primary, so the method returns true whenever the
		// module is present.
		if (config != null && config.isPrimaryID())
			return false;
		return true;
	}

	/**
	 * Returns the product-list budget value per item when the budget module is on and the customer
	 * uses wearer budgets, otherwise -1. Throws WearerGarmentsBudgetException when cost exceeds
	 * budget.
	 */
	public int validateWearerGarmentBudget(long wearerEmploymentID, long customerID, long plpcID, int items) throws ServerArchipelException {
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
			Customer c = pdCustomer.getCustomerMinimalInfo(customerID);
			//check if customer has wearer budget garments
			if (c.isWearerGarmentsBudget()) {
				long wearerActBudget[] = new long[4];
				wearerActBudget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID, new java.sql.Date(System.currentTimeMillis()), new java.sql.Date(System.currentTimeMillis()));
				int plpcBudgetValue = (int)HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERCUSTOMER_ID", "WEARERGARMENTSBUDGETVALUE", plpcID);
				int costs = plpcBudgetValue * items;
				// Available budget is index 1 minus index 2; for example 100 minus 70 leaves 30,
				// so 4 items at 10 each, costing 40, are refused.
				int availableBudget = (int)wearerActBudget[1] - (int)wearerActBudget[2];
				if (availableBudget < costs)
					throw new WearerGarmentsBudgetException("NeededExcedsAvailable", costs, availableBudget);
				return plpcBudgetValue;
			}
		}
		return -1;
	}

	/**
	 * Issues the item(s) with customerOwned set to false.
	 *
	 * @param wearerInventoryID The WearerInventory object of the current wearer + product + size + finishing method.
	 **/
	public ArrayList issueNonPoolItemDirect(int washesTotal, Date deliveryDate, long routeID,
			long wearerInventoryID, long processBusinessUnitID, boolean issueUnique, long reasonCodeID,
			long reqQualityGradeID, long qualityGradeID, int startRentFrom, Date startDateFullRent, Date endDateFullRent,
			Date flagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated, boolean outscanDelivery,
			String idCode, int quantity, List modifications, List emblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean issueAsLeaseItem, double replacementPrice,
			boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, SubstituteProduct substProduct,
			SubstituteSize substSize, List stockReservations, List uiFlagMissingModifications, long wearerEmploymentID,
			long customerID, long plpcID, String secondaryIDCode, long stopID, DTONumber2 dtoPhaseInQty) throws ServerArchipelException {

		return issueNonPoolItemDirect(washesTotal, deliveryDate, routeID, wearerInventoryID, processBusinessUnitID, issueUnique, reasonCodeID, reqQualityGradeID,
				qualityGradeID, startRentFrom, startDateFullRent, endDateFullRent, flagStartDate, itemFreeOfCharge, itemWillBeSold, customerRelated, outscanDelivery,
				idCode, quantity, modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, issueAsLeaseItem, replacementPrice,
				putMissingFlag, missingFlagDate, missingFlagRemark, substProduct, substSize, stockReservations, uiFlagMissingModifications, wearerEmploymentID,
				customerID, plpcID, secondaryIDCode, stopID, dtoPhaseInQty, false);
	}

	public ArrayList issueNonPoolItemDirect(int washesTotal, Date deliveryDate, long routeID,
			long wearerInventoryID, long processBusinessUnitID, boolean issueUnique, long reasonCodeID,
			long reqQualityGradeID, long qualityGradeID, int startRentFrom, Date startDateFullRent, Date endDateFullRent,
			Date flagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated, boolean outscanDelivery,
			String idCode, int quantity, List modifications, List emblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean issueAsLeaseItem, double replacementPrice,
			boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, SubstituteProduct substProduct,
			SubstituteSize substSize, List stockReservations, List uiFlagMissingModifications, long wearerEmploymentID,
			long customerID, long plpcID, String secondaryIDCode, long stopID, DTONumber2 dtoPhaseInQty, boolean customerOwned) throws ServerArchipelException {
		UniqueItemNonPool uniqueItem = null;
		ArrayList valuesToReturn = new ArrayList();
		try {
			int wearerGarmentBudgetValue = -1;
			if (wearerEmploymentID > 0 && customerID > 0 && plpcID > 0) {
				// A scanned ID code always counts as one item for the budget check, whatever
				// quantity was passed. The check only runs when employment, customer and
				// product-list IDs are all positive, otherwise the budget value stays -1.
				wearerGarmentBudgetValue = validateWearerGarmentBudget(wearerEmploymentID, customerID, plpcID, (((idCode != null) && (!"".equals(idCode))) ? 1 : quantity));
			}
			WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
			// The inventory row is locked before reloading, so the counters read here and written
			// back by storeInfo below come from the locked state.
			pdWearerInventory.lockAndGetUpdateInfo(wearerInventory);//LOCK
			pdWearerInventory.loadInfo(wearerInventory);//RELOAD UPDATED INFO
			pdWearerEmployment.loadRelatedInfo(wearerInventory.getWearerEmployment());
			Supplier supplier = null;
			if (hasAdvancedPurchasing())
				supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(processBusinessUnitID);
			if (supplier == null)
				supplier = pdProduct.getSupplierInfo(wearerInventory.getProduct().getID());
			BusinessUnit processBusinessUnit = new BusinessUnit(processBusinessUnitID);
			Route route = null;
			if (routeID != -1)
				route = new Route(routeID);
			ReasonCode reasonCode = new ReasonCode(reasonCodeID);
			pdReasonCode.loadInfo(reasonCode);
			Customer relatedCustomer = null;
			if (customerRelated)
				relatedCustomer = wearerInventory.getWearerEmployment().getWearer().getCustomer().getRelatedCustomer();

			QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
			QualityGrade requestedGrade = new QualityGrade(reqQualityGradeID);

			List<QualityGrade> cachedQG = new ArrayList<QualityGrade>();

			long codeLabelPrinterID = getConfiguredLabelPrinterID(codeLabelLayoutID);
			long nameLabelPrinterID = getConfiguredLabelPrinterID(nameLabelLayoutID);

			if ((idCode != null) && (!"".equals(idCode))){//has UE
				uniqueItem = (UniqueItemNonPool)getScanProcedures().getCurrentUniqueItem(idCode);
				quantity = 1;
			}
			// With an ID code the loop runs exactly once, since quantity was forced to 1 above;
			// otherwise one item is issued per unit of quantity.
			for (int i = 0; i < quantity ; i++) {
				int garmSeqNo = getNextSequenceWI(wearerInventory.getID());
				if (issueUnique) {
					// A scanned item that still carries a temporary ID is reused, and the scanned
					// code becomes its permanent primary ID. In every other case a fresh item is
					// built.
					if (uniqueItem != null && quantity <= 1 && uniqueItem.getUniqueItemFixedInfo() != null && uniqueItem.getUniqueItemFixedInfo().isTemporaryID()){
						uniqueItem.setPrimaryID(idCode);
						uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);
					} else {
						uniqueItem = new UniqueItemNonPool();
						if (customerOwned)
							uniqueItem.setCustomerOwned(true);
					}
					// With no scanned code, a new primary ID is generated for each item in the
					// loop.
					if ((idCode == null) || ("".equals(idCode))) {//must generate id
						uniqueItem.setPrimaryID(generateIdCode(1));
					} else
						uniqueItem.setPrimaryID(idCode);//has uniqueID
					if (secondaryIDCode != null) {
						uniqueItem.setSecondaryID(secondaryIDCode);
					}
					// When the plant assigns chips and the matching configuration is not a
					// primary-ID one, the primary ID is also stored as the secondary ID. This
					// overrides any secondary code passed in above.
					if (isAssignIDCodeToSecondary(processBusinessUnitID, 1, uniqueItem.getPrimaryID())) {
						uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
					}
					uniqueItem.setWashesTotal(washesTotal);
					ArrayList processedEmblems = new ArrayList();
					if (emblems != null) {
						Iterator ite = emblems.iterator();
						while (ite.hasNext()) {
							UniqueItemEmblem uie = (UniqueItemEmblem) ite.next();
							UniqueItemEmblem uie1 = (UniqueItemEmblem) uie.makeCopy();
							// Each copied emblem gets its quantity divided by the issue quantity,
							// in integer division, so for example 5 emblems over 2 items gives 2
							// per item.
							uie1.setQuantity(uie.getQuantity() / quantity);
							processedEmblems.add(uie1);
						}
					}
					// Sold or customer-owned items are tied to the wearer's own customer when no
					// related customer was chosen.
					boolean issueCustomerOwned = (itemWillBeSold || uniqueItem.isCustomerOwned());
					if (issueCustomerOwned && relatedCustomer == null) {
						relatedCustomer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
					}
					valuesToReturn.addAll(getScanProcedures().issueNonPoolUniqueItem(true, wearerInventory, wearerInventory.getProduct(), wearerInventory.getSizeDefinition(),
							wearerInventory.getFinishingMethod(), wearerInventory.getWearerEmployment(), -1, processBusinessUnit, deliveryDate,
							route, startRentFrom, startDateFullRent, endDateFullRent, reasonCode, flagStartDate, supplier, supplier.getCurrency(), relatedCustomer, itemWillBeSold,
							itemFreeOfCharge, qualityGrade, requestedGrade, garmSeqNo, false, uniqueItem, modifications, processedEmblems,
							codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID, true, issueAsLeaseItem, replacementPrice, putMissingFlag, missingFlagDate,
							missingFlagRemark, substProduct, substSize, null, issueCustomerOwned, false, true,
							uiFlagMissingModifications, 0, stopID, dtoPhaseInQty, cachedQG));
					// Unless delivery happens through a later outscan, the item is sent out at
					// once. Its flags are cleared, and the last out route and date are set to this
					// delivery.
					if (!outscanDelivery) {
						uniqueItem.setAllUniqueItemFlags(new ArrayList());
						if (uniqueItem.getUniqueItemRoute() != null) {
							uniqueItem.getUniqueItemRoute().setLastOutRoute(route);
							uniqueItem.getUniqueItemRoute().setLastOutDate(deliveryDate);
						}
						getScanProcedures().processOutScan(uniqueItem, null, true, true, null, null, -1, true, 0, null, false, null, reasonCodeID, -1);
					}
				} else {
					valuesToReturn.addAll(getScanProcedures().issueNonPoolNonUniqueItem(wearerInventory, wearerInventory.getWearerEmployment(), startDateFullRent, flagStartDate, reasonCode, itemFreeOfCharge, garmSeqNo,
							codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID, putMissingFlag, missingFlagDate, substProduct, substSize, 0));
				}

			}

			// Non-unique issues write a single issue history for the whole quantity after the
			// loop, not one per item.
			if (!issueUnique) {
				IssueHistory issueHistory = NonUniqueItem.makeIssueHistory(getSession().toUserSession(),
						processBusinessUnit, wearerInventory.getWearerEmployment().getWearer().getCustomer(),
						relatedCustomer, ((startRentFrom == 1) ? (new java.sql.Date(System.currentTimeMillis())) : deliveryDate),
						itemFreeOfCharge, itemWillBeSold, qualityGrade, requestedGrade, reasonCode,
						wearerInventory.getProduct(), wearerInventory.getSizeDefinition(), wearerInventory.getWearerEmployment());
				// With a substitute, the history records the substitute's product and size as
				// issued and keeps the requested ones as the substitute fields. This reads
				// substSize, so a substitute product needs a substitute size.
				if (substProduct != null) {
					issueHistory.setProduct(substProduct.getProduct());
					issueHistory.setSizeDefinition(substSize.getSize());
					if (substSize.getQualityGrade() != null)
						issueHistory.setIssueGrade(substSize.getQualityGrade());
					issueHistory.setSubstituteProduct(wearerInventory.getProduct());
					issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
				}
				issueHistory.setQuantity(quantity);
				getScanProcedures().postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit, null, wearerInventory.getWearerEmployment(), quantity);
				issueHistory.setWorkOrder(null);//issue to customer
				issueHistory.setOriginalGrade(issueHistory.getIssueGrade());
				issueHistory.setOriginalStockDefPerItem(null);
				issueHistory.setStockRoomLocation(null);
				issueHistory.setFromNonUniqueStock(true);
				pdIssueHistory.create(issueHistory);
				Customer customerForEmblems = wearerInventory.getWearerEmployment().getWearer().getCustomer();
				getScanProcedures().updateUIEmblems(emblems, uniqueItem, wearerInventory.getProduct(), issueHistory, customerForEmblems,
						wearerInventory.getWearerEmployment().getDistributionPoint(),
						wearerInventory.getWearerEmployment(), reasonCode, getScanProcedures().computeEmblemHistoryStatus(itemFreeOfCharge, customerForEmblems), quantity, 0);
				if (itemWillBeSold) {
						WearerEmployment wearerEmployment = wearerInventory.getWearerEmployment();
						Customer customer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
						int status = 0;
						getScanProcedures().createGarmentSalesHistory(null, customer,
								wearerEmployment.getDistributionPoint().getDepartment(),
								wearerEmployment.getDistributionPoint(), wearerEmployment, wearerInventory.getProduct(),
								wearerInventory.getSizeDefinition(), requestedGrade, customerRelated, quantity, 0.00,
								null, null, status, new ReasonCode(reasonCodeID));
				}
			}
			// When the wearer holds nothing yet (free-of-charge plus circulating is 0), the active
			// date is reset to today, and an inactive date already in the past is moved up to
			// today.
			if (wearerInventory.getFreeOfChargeQty() + wearerInventory.getCircInventory() == 0) {
				Date today = new Date(System.currentTimeMillis());
				wearerInventory.setDateActive(today);
				if (wearerInventory.getDateInActive().before(today)) {
					wearerInventory.setDateInActive(today);
				}
			}
			if (itemFreeOfCharge) {
				// Free-of-charge issues raise only the free-of-charge count; all other issues
				// raise the circulating and temporary maximum inventory instead.
				wearerInventory.setFreeOfChargeQty(wearerInventory.getFreeOfChargeQty() + quantity);
			} else {
				wearerInventory.setCircInventory(wearerInventory.getCircInventory() + quantity);
				// Example: with max inventory 5, 5 / 2 is 2 in integer division, so status 1 is
				// set once circulating inventory reaches 3, unless the status is already 2.
				if (wearerInventory.getWearerEmployment().getWearer().getCustomer().isSwingSuitDelivery() && wearerInventory.getCircInventory() > (wearerInventory.getMaxInventory() / 2) && wearerInventory.getSwingSuitStatus() != 2) {
					wearerInventory.setSwingSuitStatus((short)1);
				}
				wearerInventory.setTemporaryMaxInventory(wearerInventory.getTemporaryMaxInventory() + quantity);
			}
			pdWearerInventory.storeInfo(wearerInventory);
			// Passive stock for the product itself is updated only when no substitute was issued;
			// a substitute's stock is handled by the non-unique update below.
			if (wearerInventory.getProduct().isRecordPassiveStock() && substProduct == null) {
				UniqueItemNonPool tempUniqueItem = null;
				Customer customer = null;
				boolean fromUniqueStock = true;
				boolean fromModifiedStock = false;
				if (issueUnique) {
					customer = pdCustomer.getCustomerMinimalInfo(customerID);
					// Failure to find the item in unique stock is not an error; it only means the
					// stock update below is skipped.
					try {
						tempUniqueItem = getScanProcedures().getUniqueItemFromUniqueStock(idCode, (customer!=null)?customer.getID():-1, (customer!=null && customer.getDebtor()!=null)?customer.getDebtor().getID():-1,
								(customer!=null && customer.getMasterAccount()!=null)?customer.getMasterAccount().getID():-1, (customer!=null)?getCommonCustomerID(customer):-1, (customer!=null)?getCommonCustomerID(customer):-1, true, pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()), 9);
					} catch(ServerArchipelException | ScanException e){
						tempUniqueItem = null;
					}
					if (tempUniqueItem == null) {
						fromUniqueStock = false;
					}
					// A single modification not held at standard size marks the stock as modified
					// stock.
					if (fromUniqueStock) {//look if the UniqueStockItem has Modifications
						List modificatons = tempUniqueItem.getAllUniqueItemModifications();
						if (modificatons != null && !modificatons.isEmpty()) {
							Iterator it = modificatons.iterator();
							while (it.hasNext() && !fromModifiedStock) {
								Modification m = (Modification)it.next();
								if (m != null && !m.isStockWithStandardSize()) {
									fromModifiedStock = true;
								}
							}
						}
						uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(tempUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
						updateUniqueStockNoWO(uniqueItem, tempUniqueItem.getSizeDefinition(), fromModifiedStock, tempUniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID(), tempUniqueItem.isCustomerOwned(), tempUniqueItem.getRelatedCustomer(), reasonCodeID, tempUniqueItem.getProduct(), pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()), 21L);
					}
				}
			}
			if (substProduct != null && substProduct.getProduct().isRecordPassiveStock()) {
				//always non-unique
				updateNonUniqueStockNoWO(stockReservations, false, reasonCode.getID(), pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
			}
			// The budget is read again after the issue, and the per-item value found by the
			// earlier check is booked. If the check was skipped, that value is still -1.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
				Customer c = pdCustomer.getCustomerMinimalInfo(customerID);
				//check if customer has wearer budget garments
				if (c.isWearerGarmentsBudget()) {
					long wearerActBudget[] = new long[4];
					wearerActBudget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID, new java.sql.Date(System.currentTimeMillis()), new java.sql.Date(System.currentTimeMillis()));
					pdWearerBudgetTransaction.updateBudgetForIssue(wearerEmploymentID, wearerInventory.getProduct().getID(), -1, wearerGarmentBudgetValue, (int)wearerActBudget[1], (int)wearerActBudget[2], quantity, issueUnique);
				}
			}
	        return valuesToReturn;
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}

	/**
	 * Returns -1 for no layout, or when the workstation has no printer configured for the layout.
	 * In that case a log entry is written and the default printer is used.
	 */
	public long getConfiguredLabelPrinterID(long labelLayoutID) throws ServerArchipelException {
		if (labelLayoutID == -1)
			return -1;
		LabelPrinter labelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(labelLayoutID, getSession().getWorkstation().getID());
		if (labelPrinter != null) {
			return labelPrinter.getID();
		} else {
			LabelLayout labelLayout = new LabelLayout(labelLayoutID);
			pdLabelLayout.loadInfo(labelLayout);
			ExceptionHandlerServer.addToLogOnly(getResourceBundle().getString("msgScanMgr1")  + " " + getSession().getWorkstationCode() + ", " + getResourceBundle().getString("msgScanMgr2") + labelLayout.getCode() + "! " + getResourceBundle().getString("msgScanMgr3"));
			return -1;//call the method with default printer = -1
		}
	}


	public StockReservationPerGrade updateUniqueStockNoWO(UniqueItem uniqueItem, SizeDefinition sdef, boolean fromModifiedStock, long oldQualityGradeID, boolean customerOwned, Customer customerRelated, long reasonCodeID, Product oldProduct, boolean isSales) throws ServerArchipelException{
		// Delegates with -1 as the last argument.
		return updateUniqueStockNoWO(uniqueItem, sdef, fromModifiedStock, oldQualityGradeID, customerOwned, customerRelated, reasonCodeID, oldProduct, isSales, -1);
	}

	}
