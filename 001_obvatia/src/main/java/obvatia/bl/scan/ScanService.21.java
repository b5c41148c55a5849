package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SendOnSiteScansByEmail;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockroomShippingScan;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.garment.IPDStockroomShippingScan;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.IPDWorkOrderLinePreparation;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.ors.IPDCart;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.ors.IPDCleanroomBatchContent;
import obvatia.dal.ors.IPDCleanroomBatchCountContent;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.scan.IPDMultiReadScanBatchContents;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemImage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {

	private IPDUniqueItem pdUniqueItem;
	private IPDRaggedItem pdRaggedItem;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDCustomer pdCustomer;
	private IPDScan pdScan;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDWorkOrderLineReservation pdWorkOrderLineReservation;
	private IPDDepartment pdDepartment;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDUniqueItemImage pdUniqueItemImage;
	private IPDCleanroomBatch pdCleanroomBatch;
	private IPDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private IPDCart pdCart;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDCleanroomBatchCountContent pdCleanroomBatchCountContent;
	private IPDCleanroomBatchCustomer pdCleanroomBatchCustomer;
	private IPDCleanroomBatchContent pdCleanroomBatchContent;
	private IPDStockroomShippingScan pdStockroomShippingScan;
	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private IPDWorkOrderLinePreparation pdWorkOrderLinePreparation;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Moves a rejected cleanroom batch onto a new batch: marks the rejected one, frees its
	 * internal cart, creates the clone, then copies every batch customer with its count and item
	 * contents. Returns the new batch ID, which the caller gets even when it is not positive.
	 */
	public long cloneCleanroomBatchFromRejected(CleanroomBatch rejectedCleanroomBatch,
			CleanroomBatch clonedCleanroomBatch) throws ServerArchipelException {

		// The rejected batch is updated before anything is copied, so it is marked even if a later
		// step throws partway through the clone.
		pdCleanroomBatch.updateRejectedCleanroomBatch(rejectedCleanroomBatch);

		// Without an internal cart on the rejected batch there is nothing to release.
		if (rejectedCleanroomBatch.getInternalCart() != null) {
			pdCleanroomBatch.clearInternalCartForCleanroomBatch(rejectedCleanroomBatch);

			// The cart is detached from the rejected batch before the clone exists, so connecting
			// it to the clone below never leaves one cart linked to two batches.
			pdCart.disconnectCartFromCleanroombatch(rejectedCleanroomBatch.getInternalCart().getID(), -1L);
		}

		long clonedCleanroomBatchID = pdCleanroomBatch.create(clonedCleanroomBatch);

		// The clone must carry an internal cart; if it has none this line throws after the clone
		// row was already created.
		pdCart.connectCartToCleanroombatch(clonedCleanroomBatchID, clonedCleanroomBatch.getInternalCart().getID());

		SelectionCriteria scCleanroomBatchCustomer = new SelectionCriteria();
		scCleanroomBatchCustomer.addCondition("CLEANROOMBATCH", 1,
				rejectedCleanroomBatch.getID(), 9);

		List<CleanroomBatchCustomer> cleanroomBatchCustomer = Collections.emptyList();
		cleanroomBatchCustomer = pdCleanroomBatchCustomer.getCollection(scCleanroomBatchCustomer);

		// Each customer row is re-created under the clone, but its old ID is read before create so
		// its child rows can still be looked up by the rejected parent.
		for (CleanroomBatchCustomer batchCustomer : cleanroomBatchCustomer) {
			long rejectedCustomerBatchId = batchCustomer.getID();
			batchCustomer.setCleanroomBatch(clonedCleanroomBatch);
			long cleanroomBatchCustomerID = pdCleanroomBatchCustomer.create(batchCustomer);
			// Child rows are copied only when create returned a positive ID; otherwise that
			// customer's counts and items stay with the rejected batch.
			if (cleanroomBatchCustomerID > 0) {

				// CLEANROOMBATCHCOUNTCONTENT
				cloneCleanroomBatchCountContents(cleanroomBatchCustomerID, rejectedCustomerBatchId);

				cloneCleanroomBatchContents(rejectedCleanroomBatch, clonedCleanroomBatch, cleanroomBatchCustomerID,
						rejectedCustomerBatchId);
			}
		}

		// UPDATE CLEANROOMBATCH_ID at DeliveryVariations
		if (clonedCleanroomBatchID > 0) {

			pdDeliveryVariations.updateColumn("DELIVERYVARIATIONS", "CLEANROOMBATCH_ID",
					rejectedCleanroomBatch.getID(), "CLEANROOMBATCH_ID", clonedCleanroomBatchID,
					1);

			// The batch number is stored as a number in the reference column, so it must parse as
			// a long or Long.valueOf throws.
			pdDeliveryVariations.updateColumn("DELIVERYVARIATIONS", "CLEANROOMBATCH_ID", clonedCleanroomBatchID,
					"REFERENCE", Long.valueOf(clonedCleanroomBatch.getCleanRoomBatchNumber()), 1);
		}
		return clonedCleanroomBatchID;
	}

	/**
	 * Copies the item contents that belong to both the rejected batch and the given rejected
	 * customer row, and points them at the clone and its new customer row.
	 */
	private void cloneCleanroomBatchContents(CleanroomBatch rejectedCleanroomBatch,
			CleanroomBatch clonedCleanroomBatch, long cloneCleanroomBatchCustomerID, long rejectedCleanroomBatchCustomerID)
			throws ServerArchipelException {

		SelectionCriteria scForBatchContent = new SelectionCriteria();
		scForBatchContent.addCondition("CLEANROOMBATCH", 1, rejectedCleanroomBatch.getID(),
				9);
		scForBatchContent.addCondition("CLEANROOMBATCHCUSTOMER", 1,
				rejectedCleanroomBatchCustomerID, 9);

		List<CleanroomBatchContent> cleanroomBatchContents = Collections.emptyList();
		cleanroomBatchContents = pdCleanroomBatchContent.getCollection(scForBatchContent);
		for (CleanroomBatchContent cbc : cleanroomBatchContents) {
			cbc.setCleanroomBatch(clonedCleanroomBatch);
			cbc.setCleanroomBatchCustomer(new CleanroomBatchCustomer(cloneCleanroomBatchCustomerID));
			pdCleanroomBatchContent.create(cbc);
			// The inscan record of each copied item gets the clone's batch number as text, so
			// scans read the new batch and not the rejected one.
			pdScan.updateBatchNumberForScan(cbc.getInscanRecord().getID(),
					String.valueOf(clonedCleanroomBatch.getCleanRoomBatchNumber()));

		}
	}

	/**
	 * Copies the count contents of one rejected customer row onto the new customer row; a null
	 * collection copies nothing.
	 */
	private void cloneCleanroomBatchCountContents(long cloneCleanroomBatchCustomerID,
			long rejectedCleanroomBatchCustomerID) throws ServerArchipelException {

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CLEANROOMBATCHCUSTOMER_ID", 1, rejectedCleanroomBatchCustomerID,
				9);

		List<CleanroomBatchCountContent> cleanroomBatchCountContents = pdCleanroomBatchCountContent.getCollection(sc);
		if (cleanroomBatchCountContents != null) {

			for (CleanroomBatchCountContent cbcount : cleanroomBatchCountContents) {
				cbcount.setCleanroomBatchCustomer(new CleanroomBatchCustomer(cloneCleanroomBatchCustomerID));
				pdCleanroomBatchCountContent.create(cbcount);

			}
		}

	}

	/**
	 * Looks up route and date in falling order of precision: exact item match, then same product,
	 * size and FM, then count contents, then batch customer. Only the first non-null result is
	 * used; null comes back if all four miss.
	 */
	public Map<java.sql.Date, Long> getRouteAndDateForUniqueItemOutscan(long cleanroomBatchID, UniqueItem uniqueItem)
			throws ServerArchipelException {

		Map<java.sql.Date, Long> result = pdCleanroomBatchContent.getRouteAndDateForUniqueItem(cleanroomBatchID,
				uniqueItem);
		if (result == null) {
			result = pdCleanroomBatchContent.getRouteAndDateForUniqueItemWithSameProductSizeFM(cleanroomBatchID,
					uniqueItem);
		}

		if (result == null) {
			result = pdCleanroomBatchCountContent.getRouteAndDateForUniqueItem(cleanroomBatchID, uniqueItem);
		}

		if (result == null) {
			result = pdCleanroomBatchCustomer.getRouteAndDateForUniqueItem(cleanroomBatchID, uniqueItem);
		}
		return result;

	}

	/**
	 * For each batch holding the rag, a status 2 batch keeps its content rows and only relinks
	 * them to the given unique item. Any other status drops the rag's content rows.
	 */
	public void updateCleanroomBatchContentForRaggedItem(long uniqueitemID, RaggedItem rag)
			throws ServerArchipelException {

		List<CleanroomBatch> cleanroomBatchList = pdCleanroomBatch.getCleanroomBatchForRaggedItem(rag.getID());

		for (CleanroomBatch cleanroomBatch : cleanroomBatchList) {
			if (cleanroomBatch.getBatchStatus() == 2) {
				pdCleanroomBatchContent.updateCleanroomBatchContentForRaggedItem(uniqueitemID, rag.getID(),
						cleanroomBatch.getID());
			} else {
				// The affected customer IDs are read before the delete; after it they could no
				// longer be found by the rag.
				List<Long> cleanroomBatchCustomerList = pdCleanroomBatchContent
						.getCleanroomBatchCustomerForRaggedItem(rag.getID(), cleanroomBatch.getID());

				pdCleanroomBatchContent.deleteCleanroomBatchContentForRaggedItem(rag.getID(), cleanroomBatch.getID());

				for (long cleanroomBatchCustomerId : cleanroomBatchCustomerList) {

					boolean areStillCountsConnectedToCustomer = pdCleanroomBatchCountContent
							.areStillRecordsForCleanroomBatchCustomer(cleanroomBatchCustomerId);
					boolean areStillUniqueItemsConnectedToCustomer = pdCleanroomBatchContent
							.areStillRecordsForCleanroomBatchCustomer(cleanroomBatchCustomerId);

					// A batch customer is removed only when neither count rows nor item rows refer
					// to it any more, so a customer with counts alone is kept.
					if (!areStillCountsConnectedToCustomer && !areStillUniqueItemsConnectedToCustomer) {
						pdCleanroomBatchCustomer.remove(cleanroomBatchCustomerId);
					}
				}

			}
		}
	}

	/**
	 * Returns null when the ID code matches no ragged item, which the lookup signals with -1.
	 */
	private RaggedItem getRaggedItem(String idCodeStr, boolean loadBUInfo) throws ServerArchipelException {

		RaggedItem raggedItem = null;
		long itemID = pdRaggedItem.getUniqueItemID(idCodeStr);

		if (itemID != -1) {
			raggedItem = new RaggedItem(itemID);

			pdRaggedItem.load(raggedItem);

			if (systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGEVIEWER)) {
				// Get the number of images for the raggeditem
				raggedItem.setNumberOfImages(pdUniqueItemImage.getNumberOfImages(raggedItem.getID()));
			}

			// The business unit is swapped for a lighter code and description copy only on request
			// and only when one is set.
			if (loadBUInfo && raggedItem.getBusinessUnit() != null) {
				raggedItem.setBusinessUnit(
						pdBusinessUnit.getBusinessUnitCodeAndDesc(raggedItem.getBusinessUnit().getID()));
			}
		}
		return raggedItem;
	}

	/**
	 * Any failure is passed to the exception handler and not rethrown, so a lookup error can still
	 * return a partly loaded point or null.
	 */
	public DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode)
			throws ServerArchipelException {

		DistributionPoint distributionPoint = null;
		try {
			distributionPoint = pdDistributionPoint.getDistributionPointForPrimaryOrSecondaryID(idCode);

			if (distributionPoint != null) {
				pdDistributionPoint.loadInfo(distributionPoint);
				pdDepartment.loadInfo(distributionPoint.getDepartment());
				pdCustomer.loadInfo(distributionPoint.getDepartment().getCustomer());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return distributionPoint;
	}

	public MultiReadStackCheckStackGroupedContents getBatchContentsForStackCheck(long multiScanBatchID,
			int subBatchNumber, boolean grouped) throws ServerArchipelException {

		MultiReadStackCheckStackGroupedContents contents = new MultiReadStackCheckStackGroupedContents();

		// Grouped mode reads the whole batch and also loads exception lines; ungrouped reads one
		// sub batch with no exception lines.
		if (grouped) {
			contents.setContents(pdMultiReadScanBatchContents.getBatchContentsForStackCheckGrouped(multiScanBatchID));
			contents.setExceptions(pdMultiReadScanBatchContents.getExceptionLinesForStackCheckGrouped(multiScanBatchID));
		} else {
			contents.setContents(
					pdMultiReadScanBatchContents.getBatchContentsForStackCheck(multiScanBatchID, subBatchNumber));
		}
		return contents;
	}

	/**
	 * Records a stockroom shipping scan plus a matching scan row, and returns the work order line
	 * it was booked on. A substitute line on the item wins over the lookup.
	 */
	public long processStockroomShippingScan(UniqueItem uniqueItem, Workstation workstation, long workOrderID)
			throws ServerArchipelException {
		StockroomShippingScan stockroomShippingScan = new StockroomShippingScan();
		// Set Stockroom Shipping Scan
		stockroomShippingScan.setWorkstation(workstation);
		stockroomShippingScan.setUniqueItem(new UniqueItemLink(uniqueItem.getID()));
		if (uniqueItem.getSubstituteWorkOrderLine() != null) {
			stockroomShippingScan.setWorkOrderLine(uniqueItem.getSubstituteWorkOrderLine());
		} else {
			WorkOrderLine wol = pdWorkOrderLine.getWorkOrderLineForStockroomShippingScan(workOrderID,
					uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), workstation.getID());
			// When no open line fits the work order, product, size and workstation, this stops
			// with a localized message before anything is written.
			if (wol == null) {
				ABSResourceBundle res = ABSResourceBundle.getBundle("StockroomShipping_Res",
						getSession().getLocale());
				throw new ServerArchipelException(res.getString("msgNotRegisterStockroomShippingScan"));
			}
			stockroomShippingScan.setWorkOrderLine(wol);
		}
		pdStockroomShippingScan.create(stockroomShippingScan);

		// Create scan for stockroomshipping
		Scan scan = new Scan();
		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
		scan.setBusinessUnit(uniqueItem.getBusinessUnit());
		scan.setPrimaryID(uniqueItem.getPrimaryID());
		scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		scan.setSecondaryID(uniqueItem.getSecondaryID());
		if (uniqueItem.getRelatedCustomer() != null) {
			scan.setCustomerLink(new CustomerLink(uniqueItem.getRelatedCustomer().getID()));
		}
		scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
		scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		scan.setStay(uniqueItem.getStay());
		scan.setPrevStay(uniqueItem.getPrevStay());
		scan.setScanStation(workstation.getCode());
		scan.setStatus(uniqueItem.getStatus());
		scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
		// Week, year and day come from the same moment so a scan around midnight or new year stays
		// consistent with itself.
		scan.setTransactionType(new TransactionType(38L));
		if (uniqueItem.getUniqueItemRoute() != null) {
			scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
		}
		scan.setCustomerOwned(uniqueItem.isCustomerOwned());
		scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		java.util.Date today = new java.util.Date(System.currentTimeMillis());
		scan.setYear(ABSDateUtils.getYearNumberOfWeek(today));
		scan.setWeek(ABSDateUtils.getWeekNumber(today));
		scan.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
		pdScan.create(scan);

		return stockroomShippingScan.getWorkOrderLine().getID();

	}

	public void registerOutscanForStockroomShippingScan(long workOrderID, long businessUnitID)
			throws ServerArchipelException, ScanException {

		ArrayList<String> uniqueItemIDCodes = pdUniqueItem.getAllUniqueItemsForOutscanStockroomShipping(workOrderID)
				.stream().collect(Collectors.toCollection(ArrayList::new));

		// Each item is loaded and out-scanned one by one, so an exception stops the loop with the
		// earlier items already out-scanned.
		for (String IDCode : uniqueItemIDCodes) {
			UniqueItem ui = getScanProcedures().getUniqueItemForOutScan(businessUnitID, IDCode);
			getScanProcedures().processOutScan(ui, null, true, false, 2L, 2);
		}

	}

	/**
	 * addSecondaryID reports an existing chip code by returning true; that case is turned into an
	 * exception with the same localized text twice.
	 */
	public void marryChipCodeToUniqueItem(UniqueItem uniqueItem, String newChipCode) throws ServerArchipelException {
		ABSResourceBundle stockroomShippingRes = ABSResourceBundle.getBundle("StockroomShipping_Res",
				getSession().getLocale());
		boolean alreadyExistingChip = pdUniqueItem.addSecondaryID(uniqueItem.getID(), newChipCode, null,
				uniqueItem.getBusinessUnit().getID());

		if (alreadyExistingChip) {
			throw new ServerArchipelException(stockroomShippingRes.getString("msgChipAlreadyExisting"),
					stockroomShippingRes.getString("msgChipAlreadyExisting"));
		}
	}

	/**
	 * A new ScanProcesses bean is taken and initialized on every call.
	 */
	public boolean processOnSiteScans(RALogFile log, ArrayList idCodes, long stopID, String mobileDeviceCode,
			double raVersion) throws ServerArchipelException {

		ScanProcesses scanProcesses = Main.getBean(ScanProcesses.class);
		scanProcesses.initialize(null);
		return scanProcesses.processOnSiteSoilScan(log, idCodes, stopID, mobileDeviceCode, raVersion);

	}

	/**
	 * Per stop, a PDF is made and then the mail is sent. A failure for one stop is only logged
	 * with level 3, and the loop goes on with the next stop.
	 */
	public void exportOnSiteScansPDFAndSendMail(RALogFile log, Map<Long, Integer> stops)
			throws ServerArchipelException {

		ScanProcesses scanProcesses = Main.getBean(ScanProcesses.class);
		String msg = "";
		for (Map.Entry<Long, Integer> entry : stops.entrySet()) {
			try {
				msg = "Error while creating PDF file." + "Please check ServerErrorLog file.";
				scanProcesses.onsiteScanListPDF(getSession().getCurrentBusinessUnit().getPlant(), entry.getKey(),
						entry.getValue());

				scanService.sendOnSiteScansEmail(log, entry.getKey());
			} catch (ServerArchipelException ex) {
				scanProcesses.writeInLog(log, msg, 3);
			} catch (Exception e) {
				scanProcesses.writeInLog(log, e.getMessage(), 3);
			}
		}
	}

	/**
	 * Sends the on-site scan report for one stop. Errors are written to the log and never thrown;
	 * if no sender bean exists nothing is sent.
	 */
	public void sendOnSiteScansEmail(RALogFile log, long stopID) {

		ScanProcesses scanProcesses = Main.getBean(ScanProcesses.class);

		try {
			SendOnSiteScansByEmail sendReportsByEmail = Main.getBean(SendOnSiteScansByEmail.class);
			if (sendReportsByEmail != null) {
				ArrayList<Long> stopIdL = new ArrayList<>(1);
				stopIdL.add(stopID);
				sendReportsByEmail.sendReportsByEmail(null, getSession().getCurrentBusinessUnit().getPlant(), null,
						stopIdL, log, false, false);

			}
		} catch (ServerArchipelException ex) {
			scanProcesses.writeInLog(log, ex.getMessage(), 3);
		} catch (Exception e) {
			scanProcesses.writeInLog(log, e.getMessage(), 3);
		}

	}

	public boolean hasModuleNoDeliveryReasons() {

		return systemSettingsAndModulesMgr.hasModule(ABSModules.NODELIVERYREASONS);
	}

	/**
	 * Loads the lines plus their emblems, changes, reserved and prepared-not-issued counts; a null
	 * or empty result gives an empty list and not null.
	 */
	public List<WorkOrderLine> getAllWorkOrderLineForIssueSDO(SelectionCriteria sc) throws ServerArchipelException {

		List<WorkOrderLine> woLines = pdWorkOrderLine.getCollection(sc);

		if (woLines != null && !woLines.isEmpty()) {
			for (WorkOrderLine workorderline : woLines) {
				workorderline.setAllEmblems(pdWorkOrderLineEmblem.loadAll(workorderline.getID()));
				workorderline.setAllWorkOrderLineModification(pdWorkOrderLine.loadAllModifications(workorderline.getID()));
				workorderline.setQtyReserved(pdWorkOrderLineReservation.getQuantityReservedPerWOL(workorderline.getID()));
				workorderline.setQtyPrepared(pdWorkOrderLinePreparation.getQuantityPreparedNotIssued(true,
						workorderline.getID()));
			}

			return woLines;
		}
		return Collections.emptyList();
	}

	/**
	 * Fails the content when the scanned item is not in status code 35, or when it is already in
	 * this transfer as accepted. Both checks use the same message key, and an item without status
	 * passes.
	 */
	public void validateIDCodeForTransferStock(long stockTransferHeaderID, String primaryID,
			MultiReadDirectIssuePoolBatchContents cont) throws ServerArchipelException {

		UniqueItem scannedUniqueItem = getUniqueItemForIssue(primaryID);
		if (scannedUniqueItem != null && scannedUniqueItem.getStatus() != null) {
			Status status = genericLoad(scannedUniqueItem.getStatus().getID(), Status.class);
			// ACCEPTED
			if (!"35".equals(status.getCode())) {
				cont.setValidatedOK(false);
				cont.setErrorMessage("msgUniqueItemNotAccepted");
			}
			// CREATED
			if (isCreatedStockTransferUniqueItem(stockTransferHeaderID, primaryID, true)) {
				cont.setValidatedOK(false);
				cont.setErrorMessage("msgUniqueItemNotAccepted");
			}
		}
	}

	/**
	 * Tells whether a stock transfer unique item with the given ID code and
	 * accepted flag exists for the stock transfer header; false on lookup errors.
	 */
	public boolean isCreatedStockTransferUniqueItem(long stockTransferHeaderId, String idCode, boolean accepted)
			throws ServerArchipelException {

		UniqueItem ui = null;
		long id = 0L;
		try {
			String[] fieldNames = { "STOCKTRANSFERHEADER_ID", "PRIMARY_ID", "ACCEPTED" };
			// Accepted is stored as a Y or N flag.
			Object[] values = new Object[] { stockTransferHeaderId, idCode, (accepted) ? "Y" : "N" };

			id = HelperService.getIDByCode("STOCKTRANSFERUNIQUEITEM", "STOCKTRANSFERUNIQUEITEM_ID",
					3, fieldNames, values);
			return (id > 0);
		} catch (ServerArchipelException e) {
			return false;
		}
	}
}
