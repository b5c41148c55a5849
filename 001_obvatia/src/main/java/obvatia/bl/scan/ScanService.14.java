package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.garment.IPDStandardLocationPerProduct;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemEmblem;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

/**
 * Service for scan-side changes to unique items and emblems: buyouts, emblem detach with return to
 * stock, and thin delegations to the scan procedures.
 */
@Service
public class ScanService extends GenericService {

	private IPDUniqueItem pdUniqueItem;

	private IPDDistributionPoint pdDistributionPoint;

	private IPDWearerEmployment pdWearerEmployment;

	private IPDCustomer pdCustomer;

	private IPDProduct pdProduct;

	private IPDOutOfCirculationHistory pdOutOfCirculationHistory;

	private IPDStockReservationPerGrade pdStockReservationPerGrade;

	private IPDUniqueItemEmblem pdUniqueItemEmblem;

	private IPDStandardLocationPerProduct pdStandardLocationPerProduct;

	private IPDStockTransaction pdStockTransaction;

	private IPDStockQuantity pdStockQuantity;

	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Performs a buyout for the UniqueItems from a productListPerCustomer or a
	 * wearerInventory The percentage used will be the residual value saved for each
	 * UniqueItem in a productListPerCustomer or the residual value saved for a
	 * WearerInventory The buyout will set the sizedefinition properly
	 * 
	 * @param proxyPL           Progress listener
	 * @param productListPerCus The productListPerCustomer of the buyout
	 * @param wearerInventory   The wearerInventory of the buyout
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("rawtypes")
	public void buyOut(ProxyCallbackProgressListener proxyPL,
			ProductListPerCustomer productListPerCus, WearerInventory wearerInventory) throws ServerArchipelException {

		// Status IDs are looked up by code: "20" is compared against the item status as in
		// circulation, and "10" as in stock.
		long statusUICirc = appServerCache.getStatusID("UI", "20", getSession().getLocale());
		long statusUIStock = appServerCache.getStatusID("UI", "10", getSession().getLocale());

		long productID = -1;
		long customerID = -1;
		java.util.Date currentDate = new java.util.Date(System.currentTimeMillis());

		try {
			ArrayList uniqueItems = pdUniqueItem.getUniqueItemsForBuyOut(productListPerCus, wearerInventory);
			// An empty or null selection ends the buyout silently, without touching the progress
			// bar.
			if (uniqueItems == null || uniqueItems.size() < 1)
				return;

			proxyPL.setNoOfSubunitsBar(uniqueItems.size());

			OutOfCirculationHistory outOfCircHistory = new OutOfCirculationHistory();
			// The product and customer come from the product list when one is given; otherwise the
			// wearer inventory is dereferenced and must be non-null, together with its employment
			// chain up to the customer.
			if (productListPerCus != null) {
				productID = productListPerCus.getProduct().getID();
				customerID = productListPerCus.getCustomer().getID();
			} else {
				productID = wearerInventory.getProduct().getID();
				customerID = wearerInventory.getWearerEmployment().getDistributionPoint().getDepartment().getCustomer()
						.getID();
			}
			outOfCircHistory.setProduct(new Product(productID));
			outOfCircHistory.setCustomer(new Customer(customerID));
			// Fixed values for a buyout row: status 5 and charge type 4. The comment on the emblem
			// rows lists charge type 4 as an invoice.
			outOfCircHistory.setStatus(5);
			outOfCircHistory.setChargeType(4);
			outOfCircHistory.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
			// Each unique item is written as its own history row with a quantity of 1.
			outOfCircHistory.setQuantity(1);
			outOfCircHistory.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
			outOfCircHistory.setOutOfCircWeek(ABSDateUtils.getWeekNumber(currentDate));
			outOfCircHistory.setOutOfCircDay(ABSDateUtils.getABSDayOfWeek(currentDate));
			outOfCircHistory.setNormLifeTime(0);
			outOfCircHistory.setInvoiceNumber(0L);
			outOfCircHistory.setEnteredPercentage(0.0);
			outOfCircHistory.setWorkstationCode(getSession().getWorkstationCode());

			// These placeholder objects are created once so the loop can set only their IDs for
			// each item.
			outOfCircHistory.setForBusinessUnit(new BusinessUnit());
			outOfCircHistory.setReasonCode(new ReasonCode());
			outOfCircHistory.setDistributionPoint(new DistributionPoint());
			WearerEmployment we = new WearerEmployment();
			DistributionPoint dip = new DistributionPoint();

			outOfCircHistory.setCurrency(new Currency());
			outOfCircHistory.setSizeDefinition(new SizeDefinition());

			for (Iterator it = uniqueItems.iterator(); it.hasNext();) {
				UniqueItem ui = (UniqueItem) it.next();

				// The history object is built once before the loop and reused for every unique
				// item, so every per-item field must be set again here. Only the
				// out-of-circulation date is a fresh timestamp per row; the year, week and day
				// come from the single currentDate taken at the start.
				outOfCircHistory.setOutOfCircDate(new Timestamp(System.currentTimeMillis()));

				outOfCircHistory.setResidualValue(ui.getResidualValueAmount());
				outOfCircHistory.setAmount(ui.getResidualValueAmount());

				outOfCircHistory.getForBusinessUnit().setID(ui.getBusinessUnit().getID());

				outOfCircHistory.setInCircDate(ui.getUniqueItemFixedInfo().getLastIssueDate());
				outOfCircHistory.getReasonCode().setID(ui.getUniqueItemFixedInfo().getReasonCode().getID());

				// Weeks in use of the previous issue, rounded up
				outOfCircHistory
						.setWeeksInUsePrevIssue((int) ABSNumberUtils.roundUp(ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0));

				// Reset to 0 for every item, because the shared history object would otherwise
				// carry the previous item's weeks into a pool item or a non-circulating item.
				outOfCircHistory.setWeeksInUseThisIssue(0);

				// Link to unique item
				UniqueItem newUI;
				// Pool or Non pool
				if (ui instanceof UniqueItemNonPool) {
					// Weeks in this issue are counted only for non-pool items that are still in
					// circulation. The value is rounded to the nearest week, for example 10 days
					// gives 10/7 = 1.43, which becomes 1. The previous-issue weeks above are
					// rounded up instead, so 10 days there gives 2.
					if (ui.getStatus().getID() == statusUICirc)
						outOfCircHistory.setWeeksInUseThisIssue((int) ABSNumberUtils.round(
								ABSDateUtils.getDaysBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(),
										new Date(currentDate.getTime())) / 7.0, 0));

					// Only an ID-only copy of the item is linked to the history row, not the
					// loaded instance.
					newUI = new UniqueItemNonPool(ui.getID());
					// The same WearerEmployment and DistributionPoint instances are reused for
					// every item and only get new IDs each pass. This keeps working only because
					// each history row is created before the next iteration overwrites them.
					we.setID(((UniqueItemNonPool) ui).getWearerEmployment().getID());
					we.setDistributionPoint(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint());
					outOfCircHistory.setWearerEmployment(we);

					dip.setID(we.getDistributionPoint().getID());
					outOfCircHistory.setDistributionPoint(dip);
					// Inverse link
					((UniqueItemNonPool) ui).getWearerEmployment().setWearer(new Wearer());
					((UniqueItemNonPool) ui).getWearerEmployment().getWearer().setCustomer(new Customer(customerID));
				} else {
					newUI = new UniqueItemPool(ui.getID());
					// Pool items have no wearer, so the employment is cleared explicitly.
					// Otherwise the one set for an earlier non-pool item in the loop would remain.
					outOfCircHistory.setWearerEmployment(null);
					dip.setID(((UniqueItemPool) ui).getDistributionPoint().getID());
					outOfCircHistory.setDistributionPoint(dip);
				}
				// We can create a link for each UI, so this variable can be a
				// 'global' variable in the for loop
				outOfCircHistory.setUniqueItem(newUI);

				outOfCircHistory.setPrimaryID(ui.getPrimaryID());
				outOfCircHistory.setCustomerOwned(ui.isCustomerOwned());
				outOfCircHistory.setCustomerRelated(ui.getRelatedCustomer() != null);
				outOfCircHistory.getCurrency().setID(ui.getUniqueItemFixedInfo().getCurrency().getID());
				outOfCircHistory.setTheoreticalPercentage(ui.getResidualValue());

				ArrayList resValues = null;
				// hier wordt uitgegaan van de restwaarde bepalingsmethode
				if (productListPerCus != null)
					resValues = getScanProcedures().determineResidualValue(ui,
							new Date(currentDate.getTime()), productListPerCus);
				else
					resValues = getScanProcedures().determineResidualValue(ui,
							new Date(currentDate.getTime()));
				// Index 1 of the residual value result is read as a Double for the percentage to
				// be charged. The list must therefore hold at least two entries, with a Double at
				// position 1.
				outOfCircHistory.setToBeChargePercentage(((Double) resValues.get(1)).doubleValue());
				outOfCircHistory.setEndDateFullRent(ui.getUniqueItemFixedInfo().getEndDateFullRent());
				// The stock room is only overwritten when the item has a location with a room. An
				// item without one keeps the previous item's stock room on the reused history
				// object.
				if (ui.getUniqueItemFixedInfo().getStockRoomLocation() != null && ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom() != null)
					outOfCircHistory.setStockRoom(new StockRoom(ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID()));

				outOfCircHistory.getSizeDefinition().setID(ui.getSizeDefinition().getID());

				// The history row is written before the unique item is reset. It must be created
				// first, because it records the residual amount that the lines below set to zero.
				pdOutOfCirculationHistory.create(outOfCircHistory);

				// Now update UniqueItem, residual value will be reset
				ui.setLeaseWeeks(null);
				ui.setResidualValueAmount(0.0);
				ui.setResidualValue(0.0);
				ui.setCustomerOwned(true);

				pdUniqueItem.updateResidualValueForLease(ui);

				// Only items still in stock (status "10") are moved between stock kinds, and only
				// when the MAG module is present. Circulating items keep their position.
				if (ui.getStatus().getID() == statusUIStock && systemSettingsAndModulesMgr.hasModule(ABSModules.MAG)) {
					stockRoomService.moveUIFromCustomerRelatedStockToCustomerOwnedStock(ui, customerID);
				}

				proxyPL.setMessage(getResourceBundle().getString("msgBuyOut") + " " + ui.getPrimaryID());
				proxyPL.incrementSubUnitsBar();
			}
		} catch (Exception e) {
			// Any failure stops the loop at the current item. Rows already written for earlier
			// items are not rolled back here; the error goes to the progress listener and the
			// exception handler.
			proxyPL.setErrorMessage(getResourceBundle().getString("msgFailed_buy_out") + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Detach of emblem for unique item and pool code
	 * 
	 * @param uniqueitem Uniqueitem
	 * @param embl       ItemEmblem
	 * @param ragReason  RAG reason
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("unused")
	public void detachUniqueEmblem(UniqueItem uniqueitem, UniqueItemEmblem embl, RagReason ragReason)
			throws ServerArchipelException {
		if (!embl.isDetach())
			return;
		// Transaction type 15 is used here for return to stock, in the stock transaction and its
		// update below.
		long transactionTypeID = 15;// transactiontare 15 is return to
																// stock

		Date today = new Date(System.currentTimeMillis());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// A pool flag of 1 means a pool item, and the code below then casts to UniqueItemPool. In
		// the non-pool branch, a value of 2 means the item is cast to UniqueItemNonPool; any other
		// value falls back to the last links.
		boolean pool = uniqueitem.getPoolItem() == 1;
		// The quality grade is the one whose PRIORITY is 1. Every returned emblem is booked at
		// that grade.
		long qualitygradeID = HelperService.getIDByCode("QUALITYGRADE", "PRIORITY", "QUALITYGRADE_ID",
				Integer.valueOf(1));

		if (embl.getProduct() != null) { // emblem must have a product
			if (embl.isReturnToStock()) {
				OutOfCirculationHistory oh = new OutOfCirculationHistory();
				oh.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
				oh.setForBusinessUnit(uniqueitem.getBusinessUnit());
				oh.setOutOfCircDate(timestamp);
				oh.setReasonCode(embl.getReturnReason());
				oh.setQuantity((int) embl.getQuantity());

				oh.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(today));
				oh.setOutOfCircWeek(ABSDateUtils.getWeekNumber(today));
				oh.setOutOfCircDay(ABSDateUtils.getABSDayOfWeek(today));

				oh.setRagReason(ragReason);

				// The customer is resolved in order: the item's own customer for non-pool items,
				// then the pool's distribution point, then the last distribution point link, then
				// the related customer. It may still be null here.
				if (!pool)
					oh.setCustomer(uniqueitem.getCustomer());
				else if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
					oh.setCustomer(((UniqueItemPool) uniqueitem).getDistributionPoint().getDepartment().getCustomer());
				} else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null)
					oh.setCustomer(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDepartmentLink()
							.getCustomerLink().getCustomer());
				else
					oh.setCustomer(uniqueitem.getRelatedCustomer());
				oh.setStatus(1);
				if (!pool) {
					if (uniqueitem.getPoolItem() == 2) {
						oh.setWearerEmployment(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
						oh.setDistributionPoint(
								((UniqueItemNonPool) uniqueitem).getWearerEmployment().getDistributionPoint());
					} else if (uniqueitem.getLastWearerEmpLink() != null) {
						WearerEmployment we = new WearerEmployment(uniqueitem.getLastWearerEmpLink().getID());
						pdWearerEmployment.loadWithoutWearerInventories(we);
						oh.setWearerEmployment(we);
						oh.setDistributionPoint(we.getDistributionPoint());
						// The customer is only filled from the loaded employment or distribution
						// point when the earlier lookup left it null.
						if (oh.getCustomer() == null)
							oh.setCustomer(we.getDistributionPoint().getDepartment().getCustomer());
					} else if (uniqueitem.getLastDistributionPoint() != null) {
						DistributionPoint dp = uniqueitem.getLastDistributionPoint();
						pdDistributionPoint.loadRelatedInfo(dp);
						oh.setDistributionPoint(dp);
						if (oh.getCustomer() == null)
							oh.setCustomer(dp.getDepartment().getCustomer());
					}
				} else {
					oh.setWearerEmployment(null);
					if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
						oh.setDistributionPoint(((UniqueItemPool) uniqueitem).getDistributionPoint());
					} else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
						oh.setDistributionPoint(
								((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDistributionPoint());
					} else if (uniqueitem.getRelatedCustomer() != null)
						oh.setDistributionPoint(new DistributionPoint(
								pdCustomer.getLastDistibutionOfLastDepartment(uniqueitem.getRelatedCustomer().getID())));
				}
				oh.setProduct(embl.getProduct());
				oh.setSizeDefinition(embl.getSizeDefinition());
				oh.setWorkstationCode(getSession().getWorkstationCode());
				oh.setCustomerOwned(false);
				oh.setCustomerRelated(false);
				oh.setQualityGrade(new QualityGrade(qualitygradeID));
				oh.setStockRoom(embl.getReturnStockRoom());
				oh.setChargeType(1);// 0) no charge, 1) rental charge, 2)
														// percentage charge, 3) purchase
														// charge, 4) invoice
				if (oh.getCustomer() != null) { // emblem must have a
																					// customer
					pdOutOfCirculationHistory.create(oh);
				}
			}

		}

		// Stock is only booked for products that record passive stock. This is independent of
		// whether a history row was written above.
		if (embl.isDetach() && embl.isReturnToStock() && embl.getProduct() != null
				&& embl.getProduct().isRecordPassiveStock()) {
			long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(
					embl.getReturnStockRoom().getID(), embl.getProduct().getID(), embl.getSizeDefinition().getID(), 0,
					false, true, pdProduct.getSupplierInfo(embl.getProduct().getID()).getID());

			long stockReservationPerGradeID = stockRoomService
					.createOrGetStockReservationPerGrade(stockDefinitionPerItemID, qualitygradeID, true);

			// With a location, the quantity is booked on that location. Without one, it goes onto
			// the reservation-per-grade total instead.
			if (embl.getStockRoomLocation() != null) {
				StockRoomLocation srl = null;
				srl = embl.getStockRoomLocation();

				pdStockQuantity.getOrCreateStockQuantityPerLocation(srl.getID(), stockReservationPerGradeID);
				pdStockQuantity.updateQtyNONUniqueSQ(stockReservationPerGradeID, (int) embl.getQuantity(), srl.getID(),
						true);
			} else {
				StockReservationPerGrade srpg = new StockReservationPerGrade(stockReservationPerGradeID);
				pdStockReservationPerGrade.loadInfo(srpg);
				srpg.setQtyNonUnique(srpg.getQtyNonUnique() + embl.getQuantity());
				pdStockReservationPerGrade.storeInfo(srpg);
			}

			long stockTransactionID = stockRoomService.createOrStoreStockTransaction(stockReservationPerGradeID,
					embl.getReturnReason().getID(), embl.getQuantity(), false, transactionTypeID, false, today,
					timestamp, -1L, embl.getStockRoomLocation() != null ? embl.getStockRoomLocation().getID() : -1L, -1L,
					"");

			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID,
					stockReservationPerGradeID);

			// A standard location is looked up only when the emblem has no location. Then the
			// first match gets a stock quantity record of 0 added, so that the location exists.
			ArrayList locations = new ArrayList();
			if (embl.getStockRoomLocation() == null) {
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("stockRoom", 1, Long.valueOf(embl.getReturnStockRoom().getID()), 9);
				sc.addCondition("customer", 1, Long.valueOf(0), 9);
				sc.addCondition("product", 1, Long.valueOf(embl.getProduct().getID()), 9);
				sc.addCondition("customerOwned", 1, "N", 9);
				locations = pdStandardLocationPerProduct.getCollection(sc);
			}

			if (locations != null && !locations.isEmpty()) {
				StockRoomLocation srl = ((StandardLocationPerProduct) locations.get(0)).getStockRoomLocation();
				stockRoomService.createOrStoreStockQuantity(stockReservationPerGradeID, srl.getID(), 0, false);
			}
		}

		// Now remove the emblem
		pdUniqueItemEmblem.remove(embl.getID());
	}

	/**
	 * Detach emblem for non unique item
	 * 
	 * @param embl
	 * @param dto
	 * @param ragReason
	 * @throws ServerArchipelException
	 */
	public void detachNonUniqueEmblem(EmblemTemplateLine embl, ReturnToStockNonUIPO dto, RagReason ragReason)
			throws ServerArchipelException {
		if (!embl.isDetach())
			return;

		Date today = new Date(System.currentTimeMillis());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		long transactionTypeID = 15;// transactiontare 15 is return to
																// stock
		long qualitygradeID = HelperService.getIDByCode("QUALITYGRADE", "PRIORITY", "QUALITYGRADE_ID",
				Integer.valueOf(1));

		if (embl.getProduct() != null && embl.isReturnToStock()) {
			OutOfCirculationHistory oh = new OutOfCirculationHistory();
			oh.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());

			oh.setForBusinessUnit(getSession().getCurrentBusinessUnit());
			oh.setOutOfCircDate(timestamp);
			oh.setReasonCode(embl.getReturnReason());
			// The quantity is the emblems per garment times the garments returned, for example 2
			// per garment × 5 garments = 10. The same product is used for the stock booking.
			oh.setQuantity(embl.getQtyPerGarment() * dto.getQuantity());

			oh.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(today));
			oh.setOutOfCircWeek(ABSDateUtils.getWeekNumber(today));
			oh.setOutOfCircDay(ABSDateUtils.getABSDayOfWeek(today));

			oh.setRagReason(ragReason);

			oh.setCustomer(new Customer(dto.getCustomerID()));
			oh.setStatus(1);
			oh.setWearerEmployment(new WearerEmployment(dto.getwEmplID()));
			oh.setDistributionPoint(new DistributionPoint(dto.getDipID()));
			oh.setProduct(embl.getProduct());
			oh.setSizeDefinition(embl.getSizeDefinition());
			oh.setWorkstationCode(getSession().getWorkstationCode());

			oh.setCustomerOwned(false);
			oh.setCustomerRelated(false);
			oh.setQualityGrade(new QualityGrade(qualitygradeID));
			oh.setStockRoom(embl.getReturnStockRoom());
			oh.setChargeType(1);// 0) no charge, 1) rental charge, 2)
													// percentage charge, 3) purchase
													// charge, 4) invoice

			pdOutOfCirculationHistory.create(oh);

		}

		if (embl.isDetach() && embl.isReturnToStock() && embl.getProduct() != null
				&& embl.getProduct().isRecordPassiveStock()) {
			long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(
					embl.getReturnStockRoom().getID(), embl.getProduct().getID(), embl.getSizeDefinition().getID(), 0,
					false, true, pdProduct.getSupplierInfo(embl.getProduct().getID()).getID());

			long stockReservationPerGradeID = stockRoomService
					.createOrGetStockReservationPerGrade(stockDefinitionPerItemID, qualitygradeID, true);

			if (embl.getStockRoomLocation() != null) {
				StockRoomLocation srl = null;
				srl = embl.getStockRoomLocation();

				pdStockQuantity.getOrCreateStockQuantityPerLocation(srl.getID(), stockReservationPerGradeID);
				pdStockQuantity.updateQtyNONUniqueSQ(stockReservationPerGradeID,
						embl.getQtyPerGarment() * dto.getQuantity(), srl.getID(), true);
			} else {
				StockReservationPerGrade srpg = new StockReservationPerGrade(stockReservationPerGradeID);
				pdStockReservationPerGrade.loadInfo(srpg);
				srpg.setQtyNonUnique(srpg.getQtyNonUnique() + embl.getQtyPerGarment() * dto.getQuantity());
				pdStockReservationPerGrade.storeInfo(srpg);
			}

			long stockTransactionID = stockRoomService.createOrStoreStockTransaction(stockReservationPerGradeID,
					embl.getReturnReason().getID(), ((long) embl.getQtyPerGarment()) * dto.getQuantity(), false,
					transactionTypeID, false, today, timestamp, -1L,
					embl.getStockRoomLocation() != null ? embl.getStockRoomLocation().getID() : -1L, -1L, "");

			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID,
					stockReservationPerGradeID);

			ArrayList locations = new ArrayList();
			if (embl.getStockRoomLocation() == null) {
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("stockRoom", 1, Long.valueOf(embl.getReturnStockRoom().getID()), 9);
				sc.addCondition("customer", 1, Long.valueOf(0), 9);
				sc.addCondition("product", 1, Long.valueOf(embl.getProduct().getID()), 9);
				sc.addCondition("customerOwned", 1, "N", 9);
				locations = pdStandardLocationPerProduct.getCollection(sc);
			}
			if (locations != null && !locations.isEmpty()) {
				StockRoomLocation srl = ((StandardLocationPerProduct) locations.get(0)).getStockRoomLocation();
				stockRoomService.createOrStoreStockQuantity(stockReservationPerGradeID, srl.getID(), 0, false);
			}
		}
	}

	/**
	 * Calls undoOutscanSortBatch of ScanProcedures with outscan delivery 0.
	 * 
	 * @param outscanNo the outscan code
	 * @return int returnCode
	 */
	public int undoOutscanSortBatch(String outscanNo) throws ServerArchipelException {
		// A delivery number of 0 is passed when the caller gives none.
		return getScanProcedures().undoOutscanSortBatch(outscanNo, 0);
	}

	/**
	 * Calls undoOutscanSortBatch of ScanProcedures.
	 * 
	 * @param outscanNo         the outscan code
	 * @param outscanNoDelivery the outscan delivery
	 * @return int returnCode
	 */
	public int undoOutscanSortBatch(String outscanNo, int outscanNoDelivery) throws ServerArchipelException {
		return getScanProcedures().undoOutscanSortBatch(outscanNo, outscanNoDelivery);
	}

	/**
	 * Undoes the RAG residual value history of a {@link UniqueItem}; delegates to
	 * the overload with a trailing argument of 1.
	 * 
	 * @param uniqueItem                          The {@link UniqueItem}.
	 * @param productListPerCustomer              The product list per customer.
	 * @param outOfCircHistRequest                The {@link OutOfCirculationHistory}.
	 * @param residualValueHistoryTransactionType The transaction type.
	 * @param enteredDTO                          The entered {@link ResidualValueAmtPerc}.
	 * @param calculatedRV                        The calculated residual value.
	 * @throws ServerArchipelException
	 */
	public void undoRagResidualValueHistory(UniqueItem uniqueItem,
																					ProductListPerCustomer productListPerCustomer,
																					OutOfCirculationHistory outOfCircHistRequest,
																					int residualValueHistoryTransactionType,
																					ResidualValueAmtPerc enteredDTO,
																					double calculatedRV)
			throws ServerArchipelException {
		undoRagResidualValueHistory(uniqueItem, productListPerCustomer, outOfCircHistRequest,
				residualValueHistoryTransactionType, enteredDTO, calculatedRV, 1);
	}
}
