/*
 * Imports garment return scans sent by the route assistant mobile app. Each transaction becomes a
 * route transaction, and the returned unique item is found or created. The item's status and stay
 * are moved, flags and a scan record are written, and the wearer inventory is adjusted when
 * routeReturnItemReduction is 0. processAllGarmentScanReturnTransactions drives the loop and hands
 * each route transaction to the three-argument createRouteTransAndProcessUniqueItemAndWearerInv,
 * which picks a path by ID code: a new smart barcode, a smart barcode already on file for the
 * wearer, or a plain ID code resolved through a business unit. One ScanProcedures instance is
 * shared by the whole batch, and fields not declared here, such as the pd* objects, session and
 * mobileDevice, are inherited.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.RouteReturnsProcedures;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup of this bean a new instance, so the per-device fields set on
 * it are not shared between callers.
 */
@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RAMobileGarmentScanReturn extends RouteAssistantMobileBasicWS {

	/**
	 * Works through the transactions in list order; a null or empty list only logs a message and
	 * returns.
	 */
	public void processAllGarmentScanReturnTransactions(final List<TransactionDTO> allScanReturnItemsTrans) throws Exception {
		if (allScanReturnItemsTrans == null || allScanReturnItemsTrans.isEmpty()) {
			writeMessage("No Garment Scan Return Items Transactions found to import!", 1);
			return;
		}

		writeMessage("Start Processing Garment Scan Return Transactions", 2);
		// The ScanProcedures bean is fetched and initialized once, before the loop, and reused for
		// every transaction's wearer inventory update.
		final ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);

		RouteTransaction rt;
		for (final TransactionDTO scanRetItemTrans : allScanReturnItemsTrans) {
			writeMessage("Start Processing Garment Scan Return Transaction " + scanRetItemTrans.toString(), 2);
			// A fresh RouteTransaction per DTO keeps values such as the reason code or ID code
			// from carrying over from the previous transaction.
			rt = new RouteTransaction();
			final LocalDateTime nowTS = LocalDateTime.now();
			rt.setRouteTransactionType(new RouteTransactionType(804L));
			rt.setRouteControl(new RouteControl(scanRetItemTrans.getRouteID()));
			rt.setMobileDevice(mobileDevice);
			rt.setStop(new Stop(scanRetItemTrans.getStopID()));
			rt.setWearer(new Wearer(scanRetItemTrans.getWearerID()));
			rt.setWearerInventory(new WearerInventory(scanRetItemTrans.getWearerInvID()));
			rt.setCreationSystemUserID(scanRetItemTrans.getCreationSystemUserID());
			rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(scanRetItemTrans.getCreationTimestamp(),
					MobileAppCode.RA, getRAVersion()));
			rt.setImportedTimestamp(nowTS);
			rt.setDeviceTransaction_ID(scanRetItemTrans.getTransactionDtoID());

			// A null or zero reason code leaves the route transaction without one.
			if (scanRetItemTrans.getReasonCodeID() != null && scanRetItemTrans.getReasonCodeID() > 0) {
				rt.setReasonCode(new ReasonCode(scanRetItemTrans.getReasonCodeID()));
			}

			// IDCode
			if (scanRetItemTrans.getString1() != null) {
				rt.setStringValue1(scanRetItemTrans.getString1());
			}

			if (scanRetItemTrans.getLongDate1() != null) {
				rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(scanRetItemTrans.getLongDate1(),
						MobileAppCode.RA, getRAVersion()));
			}

			// The transaction is approved at import by the current session user, while process
			// status 0 stays until the success call below marks it processed.
			rt.setApprovalStatus(1);
			rt.setApprovalTimestamp(nowTS);
			rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
			rt.setProcessStatus(0);
			rt.setSystemUserID(scanRetItemTrans.getCreationSystemUserID());
			rt.setProcessErrorMessage(null);

			// Failures are caught per transaction, so one bad transaction is logged and the loop
			// moves on to the next.
			try {
				createRouteTransAndProcessUniqueItemAndWearerInv(rt, scanRetItemTrans, scanProcedures);
				// The transaction is marked as processed only when nothing above threw, a failed
				// route transaction insert included.
				pdRouteTransaction.updateRouteTransactionStatusAsProcessed(rt.getID());
				writeMessage("END Processing Garment Scan Return Transaction ID: " + scanRetItemTrans.getTransactionDtoID(),
						2);
			} catch (final Exception ex) {
				// The route transaction fields used here are all set before the try, so this
				// message can be built whatever step failed.
				writeError("Error occurred while processing Scan Return Transaction with type " + rt.getRouteTransactionType().getID()
						+ ", route control " + rt.getRouteControl().getID() + ", stop " + rt.getStop().getID() + ", ID code " + rt.getStringValue1(),
						ex);
			}
		}
		writeMessage("End Processing Garment Scan Return Transactions", 2);
	}


	/**
	 * Dispatches on the ID code kept in stringValue1. A ten-digit code, with smart barcodes
	 * enabled, takes one of the smart barcode paths; any other code is looked up as an ordinary
	 * unique item.
	 */
	private void createRouteTransAndProcessUniqueItemAndWearerInv(final RouteTransaction rt, final TransactionDTO scanRetItemTrans,
			final ScanProcedures scanProcedures)
			throws ServerArchipelException {
		if (isSmartBarcodeFormat(rt.getStringValue1())) {
			// When no non-pool item for this code and wearer exists yet, a new one is built and
			// stored here; otherwise the else branch reuses the stored items.
			if (!pdUniqueItemNonPool.existsUINPForWearerCreatedByTheReplaceProcess(rt.getStringValue1(), rt.getWearer().getID())) {
				final RAMobileSmartBarcodeHelper raMobileSmartBarcodeHelper = Main.getBean(RAMobileSmartBarcodeHelper.class);
				// The helper is a separate bean, so it receives this instance's PDA version and
				// mobile device before any of its methods run.
				raMobileSmartBarcodeHelper.versionPDA = versionPDA;
				raMobileSmartBarcodeHelper.setMobileDevice(getMobileDevice());
				final UniqueItemNonPool uinp = raMobileSmartBarcodeHelper.createUniqueItemNonPool(rt, scanRetItemTrans, true);
				final UniqueItemFixedInfo uifi = raMobileSmartBarcodeHelper.createUniqueItemFixedInfo(rt, scanRetItemTrans, uinp);
				uinp.setUniqueItemFixedInfo(uifi);
				// The ID returned by create is stored on the object because the flag, route
				// transaction and scan steps after it all key on it.
				uinp.setID(pdUniqueItem.create(uinp));
				// A positive return value is taken as a flag ID to attach to the new item, dated
				// from dateValue1 or, when that is null, today.
				final long flagID = Main.getBean(RouteReturnsProcedures.class).deleteOneNonUniqueItemForWearerInventory(uinp.getWearerInventory().getID(), uinp.getID(), true);
				if (flagID > 0){
					pdUniqueItemFlag.addUniqueItemFlagRA(uinp.getID(), flagID, (rt.getDateValue1() != null ? Date.valueOf(rt.getDateValue1().toLocalDate())
							: new java.sql.Date(System.currentTimeMillis())), "");
				}
				createRouteTransBasedOnUI(rt, scanRetItemTrans, uinp);
				addAutomaticFlag(rt, uinp);
				raMobileSmartBarcodeHelper.createScanForSmartBarcodeItem(rt, scanRetItemTrans, uinp);
				if (routeReturnItemReduction == 0) {
					createOrUpdateWearerInventory(scanRetItemTrans, scanProcedures, uinp);
				}
			} else {
				// Every smart barcode item in the session's business unit with this primary ID and
				// wearer inventory is processed; a null or empty result does nothing.
				final List<UniqueItem> allSmartBarcodesHavingPrimaryID = pdUniqueItem.getAllSmartBarcodesHavingPrimaryID(session.getCurrentBusinessUnit().getID(),
						scanRetItemTrans.getString1(), scanRetItemTrans.getWearerInvID());
				if (allSmartBarcodesHavingPrimaryID != null && !allSmartBarcodesHavingPrimaryID.isEmpty()) {
					// Each item gets its own route transaction insert from the same rt, and no
					// scan record is created on this path.
					for (final UniqueItem ui : allSmartBarcodesHavingPrimaryID) {
						pdUniqueItem.load(ui);
						if (ui instanceof UniqueItemNonPool) {
							pdUniqueItemNonPool.load((UniqueItemNonPool) ui);
						}
						loadUIDetails(ui);
						createRouteTransBasedOnUI(rt, scanRetItemTrans, ui);
						updateUniqueItemForReturnItem(rt, scanRetItemTrans, ui);
						if (routeReturnItemReduction == 0) {
							createOrUpdateWearerInventory(scanRetItemTrans, scanProcedures, ui);
						}
					}
				}
			}
		} else {
			// The product is read from the wearer inventory, and together with the customer it
			// picks the business unit in which the ID code is searched.
			final long productID = HelperService.getIDByCode("WEARERINVENTORY", "PRODUCT_ID",
					1, new String[] { "WEARERINVENTORY_ID" }, new Object[] { rt.getWearerInventory().getID() });
			final long businessUnitID = pdBusinessUnit.getBusinessUnitByProductAndCustomer(productID, scanRetItemTrans.getCustomerID()).getID();
			final UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(businessUnitID, scanRetItemTrans.getString1());
			// An ID code with no matching unique item creates no route transaction and no scan.
			if (ui != null) {
				createRouteTransAndProcessUniqueItemAndWearerInv(rt, scanRetItemTrans, scanProcedures, ui);
			}
		}
	}

	/**
	 * Handles one resolved item. Details are loaded first because the update and scan steps read
	 * its stay, status and fixed info.
	 */
	private void createRouteTransAndProcessUniqueItemAndWearerInv(final RouteTransaction rt, final TransactionDTO scanRetItemTrans,
			final ScanProcedures scanProcedures, final UniqueItem ui)
			throws ServerArchipelException {
		loadUIDetails(ui);
		createRouteTransBasedOnUI(rt, scanRetItemTrans, ui);
		updateUniqueItemForReturnItem(rt, scanRetItemTrans, ui);
		createScanForReturnedItem(rt, scanRetItemTrans, ui);
		if (routeReturnItemReduction == 0) {
			createOrUpdateWearerInventory(scanRetItemTrans, scanProcedures, ui);
		}
	}

	/**
	 * Links the route transaction to the item through numberValue1 before inserting it. A failed
	 * insert is logged and rethrown, which stops the remaining steps for that item.
	 */
	private void createRouteTransBasedOnUI(final RouteTransaction rt, final TransactionDTO scanRetItemTrans, final UniqueItem ui)
			throws ServerArchipelException {
		try {
			rt.setNumberValue1(ui.getID());
			// creating route transaction
			pdRouteTransaction.create(rt);
		} catch (final Exception ex) {
			writeError("Error occurred while updating RouteTransaction for transaction SCAN_GARMENT_RETURNED for UI " + scanRetItemTrans.getString1(),
					ex);
			throw ex;
		}
	}

	/**
	 * Replaces the item's fixed info with one keyed by the item's own ID before loading it; the
	 * stay loaded is whichever stay object the item already holds.
	 */
	private void loadUIDetails(final UniqueItem ui) throws ServerArchipelException {
		final UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(ui.getID());
		ui.setUniqueItemFixedInfo(uniqueItemFixedInfo);

		pdUniqueItemFixedInfo.loadInfo(ui.getUniqueItemFixedInfo());
		pdStay.loadInfo(ui.getStay());
	}

	/**
	 * Returns without change unless the item is a non-pool item that has a wearer inventory.
	 */
	private void createOrUpdateWearerInventory(final TransactionDTO scanRetItemTrans, final ScanProcedures scanProcedures, final UniqueItem ui)
			throws ServerArchipelException {
		final Date currentDate = new Date(System.currentTimeMillis());
		if (ui instanceof UniqueItemNonPool) {
			if (((UniqueItemNonPool) ui).getWearerInventory() == null) {
				return;
			}
		} else {
			return;
		}
		// The customer comes from the stop's customer link, and today's date selects the product
		// list entry; a missing finishing method is passed as -1.
		final long custID = HelperService.getIDByCode("STOP", "STOP_ID", "CUSTOMER_LINK_ID", scanRetItemTrans.getStopID());
		final ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(currentDate, custID,
				ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod() == null ? -1 : ui.getFinishingMethod().getID());
		scanProcedures.createOrUpdateWearerInventory(ui, plpc.getID(), 2, currentDate);
	}

	/**
	 * For example, with smart barcodes enabled "0123456789" matches, while "012345678" (nine
	 * digits) and "A123456789" do not; with them disabled nothing matches and idCode is not read.
	 */
	private boolean isSmartBarcodeFormat(final String idCode) {
		return hasSmartBarcodes && idCode.matches("\\d{10}");
	}

	/**
	 * Status and stay move only when no scan later than this transaction's creation time exists,
	 * so an older return cannot overwrite newer item state; the automatic flag is added either
	 * way.
	 */
	private void updateUniqueItemForReturnItem(final RouteTransaction rt, final TransactionDTO scanRetItemTrans, final UniqueItem ui)
			throws ServerArchipelException {
		final Timestamp creationTimestamp = fromLongToTimestampForRA(scanRetItemTrans.getCreationTimestamp());
		if (!pdScan.existsLaterScan(ui.getID(), creationTimestamp)) {
			// The database update must run before the object update, because it reads the current
			// status and stay as the previous ones; reversed, both previous columns would get the
			// new values.
			updateUiDBInfo(ui, creationTimestamp);
			updateUIObjectInfo(ui, creationTimestamp);
		}

		addAutomaticFlag(rt, ui);
	}

	/**
	 * Adds the flag configured for event type 26 once per item. A flag ID of 0 or less, or a flag
	 * already present, adds nothing, and the date is dateValue1 or today.
	 */
	private void addAutomaticFlag(RouteTransaction rt, UniqueItem ui) throws ServerArchipelException {
		final long flagID = pdAutomaticFlag.getFlagIDForEventType(26);
		if(flagID > 0 && !pdUniqueItemFlag.existsFlagForUniqueItem((int)flagID, ui.getID())) {
			final long time = System.currentTimeMillis();
			pdUniqueItemFlag.addUniqueItemFlagRA(ui.getID(), flagID, rt.getDateValue1() != null ? Date.valueOf(rt.getDateValue1().toLocalDate())
					: new Date(time), "");
		}
	}

	/**
	 * Mirrors the database update on the loaded object, so the scan record built afterwards sees
	 * the new status and stay and the previous ones.
	 */
	private void updateUIObjectInfo(final UniqueItem ui, final Timestamp creationTimestamp)
			throws ServerArchipelException {
		// Update the previous status and the new one.
		ui.setPrevStatus(ui.getStatus());
		ui.setStatus(new obvatia.bl.delivery.Status(appServerCache.getStatusID("UI", "70", session.getLocale())));

		ui.setStatusChangeDate(creationTimestamp);

		// Update the previous stay and the new one.
		ui.setPrevStay(ui.getStay());
		ui.setStay(new Stay(pdStay.getStayID(1, 29)));

		ui.setStayChangeDate(creationTimestamp);
		ui.setLastScanDate(creationTimestamp);
	}

	/**
	 * Writes the move in one column update: previous status and stay come from the item's current
	 * ones, and all change dates use the transaction's creation time.
	 */
	private void updateUiDBInfo(final UniqueItem ui, final Timestamp creationTm) throws ServerArchipelException {
		final HashMap<String, Object> uniqueItemUpdatableFields = new HashMap<>();
		uniqueItemUpdatableFields.put("prevstatus_id", ui.getStatus().getID());
		uniqueItemUpdatableFields.put("status_id",
				appServerCache.getStatusID("UI", "70",session.getLocale()));
		uniqueItemUpdatableFields.put("statuschangedate", creationTm);
		uniqueItemUpdatableFields.put("prevstay_id", ui.getStay().getID());
		uniqueItemUpdatableFields.put("stay_id", pdStay.getStayID(1, 29));
		uniqueItemUpdatableFields.put("staychangedate", creationTm);
		uniqueItemUpdatableFields.put("lastscandate", creationTm);
		uniqueItemUpdatableFields.put("systemuser_id", session.getSysUserProfile().getID());
		uniqueItemUpdatableFields.put("timestamp", new java.sql.Timestamp(System.currentTimeMillis()));
		helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", ui.getID(), uniqueItemUpdatableFields);
	}

	/**
	 * Builds the scan history record for a returned item from the item's current, already updated,
	 * state.
	 */
	private void createScanForReturnedItem(final RouteTransaction rt, final TransactionDTO scanRetItemTrans, final UniqueItem ui)
			throws ServerArchipelException {
		final Scan scan = new Scan();
		scan.setBusinessUnit(ui.getBusinessUnit());
		scan.setPrimaryID(ui.getPrimaryID());
		scan.setUniqueItemLink(new UniqueItemLink(ui.getID()));
		// The scan time is taken from longDate1 for a smart barcode ID code and from the creation
		// timestamp otherwise.
		scan.setScanTimestamp(fromLongToTimestampForRA(isSmartBarcodeFormat(rt.getStringValue1()) ? scanRetItemTrans.getLongDate1() : scanRetItemTrans.getCreationTimestamp()));
		scan.setSecondaryID(ui.getSecondaryID());
		final long custID = HelperService.getIDByCode("STOP", "STOP_ID", "CUSTOMER_LINK_ID", scanRetItemTrans.getStopID());
		scan.setCustomerLink(new CustomerLink(custID));
		// Pool item value 2 is cast to a non-pool item to link the wearer employment, 1 links the
		// distribution point, and any other value links neither.
		if (ui.getPoolItem() == 2) {
			final long wearEmpID = ((UniqueItemNonPool) ui).getWearerEmployment().getID();
			scan.setWearerEmploymentLink(new WearerEmploymentLink(wearEmpID));
		} else if (ui.getPoolItem() == 1) {
			scan.setDistributionPointLink(new DistributionPointLink(ui.getDistributionPointID()));
		}
		scan.setProductLink(new ProductLink(ui.getProduct().getID()));
		scan.setSizeDefinitionLink(new SizeDefinitionLink(ui.getSizeDefinition().getID()));
		scan.setStay(ui.getStay());
		scan.setPrevStay(ui.getPrevStay());
		if (ui.getPrevStay() != null) {
			scan.getPrevStay().setTimestamp(ui.getPrevStay().getTimestamp());
		}
		String wsCode = "";
		try {
			// A failed workstation lookup is logged and leaves the scan station empty rather than
			// stopping the scan.
			wsCode = pdMobileDevice.getWorkstationCodeForMobileDevice(scanRetItemTrans.getStopDtoID(), mobileDevice.getCode());
		} catch (Exception e) {
			writeMessage("Could not get workstation for " + mobileDevice.getCode(), 1);
		}
		scan.setScanStation(wsCode); // TODO find another
		// way
		// to link
		// mobile
		// device
		// with workstation
		scan.setStatus(ui.getStatus());
		scan.setIssueDate(null);
		scan.setTransactionType(new TransactionType(18L));
		scan.setDaysLate(0);
		if (scanRetItemTrans.getReasonCodeID() != null && scanRetItemTrans.getReasonCodeID() > 0) {
			scan.setReasonCode(new ReasonCode(scanRetItemTrans.getReasonCodeID()));
		}
		final long routeID = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "ROUTE_ID", rt.getRouteControl().getID());
		scan.setRoute(new Route(routeID));
		scan.setCustomerOwned(ui.isCustomerOwned());
		scan.setQualityGrade(ui.getUniqueItemFixedInfo().getQualityGrade());
		// dateValue1 is read here without a null check. ISO day numbering runs from Monday = 1 to
		// Sunday = 7, so a Wednesday gives dayNo 3.
		scan.setYear(ABSDateUtils.getYearNumberOfWeek(rt.getDateValue1().toLocalDate()));
		scan.setWeek(ABSDateUtils.getWeekNumber(rt.getDateValue1().toLocalDate()));
		scan.setDayNo(rt.getDateValue1().toLocalDate().getDayOfWeek().getValue());
		// A failed scan insert is only logged, so the route transaction is still marked processed
		// by the caller.
		try {
			pdScan.create(scan);
		} catch (final Exception ex) {
			writeError("Error occurred while creating scan record for SCAN_GARMENT_RETURNED transaction for UI " + ui.getPrimaryID(), ex);
		}
	}
}
