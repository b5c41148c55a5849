package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDResidualValueHistory;
import obvatia.dal.garment.IPDLocationType;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {

	private IPDUniqueItem			pdUniqueItem;
	private IPDRaggedItem			pdRaggedItem;
	private IPDWearerEmployment		pdWearerEmployment;
	private IPDCustomer				pdCustomer;
	private IPDScan					pdScan;
	private IPDResidualValueHistory	pdResidualValueHistory;
	private IPDWorkOrder			pdWorkOrder;
	private IPDWorkOrderLine		pdWorkOrderLine;
	private IPDStockRoomLocation	pdStockRoomLocation;
	private IPDStockRoom			pdStockRoom;
	private IPDWorkOrderStockTransaction	pdWorkOrderStockTransaction;
	private IPDLocationType			pdLocationType;
	private IPDWearer				pdWearer;
	private AppServerCache			appServerCache;
	private SystemSettingsAndModulesMgr	systemSettingsAndModulesMgr;

	/**********************************************
	 * 		Return To Stock Methods
	 **********************************************/

	public ReturnToStockUIPO fillReturnToStockUiPoFromDTO(DTOUniqueItemReturnToStock uniqueitemDTO,
			long replacementWorkOrderID,
			int transactionType,
			boolean createWearerGarmBudgetTrans)
	{
		ReturnToStockUIPO dto = new ReturnToStockUIPO();

		dto.setUniqueItem(uniqueitemDTO.getUniqueItem());
		dto.setSize(uniqueitemDTO.getUniqueItem().getSizeDefinition());
		dto.setCalculatedPercentage(uniqueitemDTO.getResidualValuePercentage() > 0 ?
								uniqueitemDTO.getResidualValuePercentage() : uniqueitemDTO.getUniqueItem().getResidualValue());

		dto.setEnteredPercentage(new ResidualValueAmtPerc(uniqueitemDTO.getResidualValuePercentage() > 0 ?
											uniqueitemDTO.getResidualValuePercentage() : uniqueitemDTO.getUniqueItem().getResidualValue()));

		dto.setQualityGrade(uniqueitemDTO.getUniqueItem().getUniqueItemFixedInfo().getQualityGrade());

		dto.setAction(uniqueitemDTO.getReturnAction());

		dto.setPLPC(uniqueitemDTO.getResidualPlpc());

		dto.setReplacementWorkOrderID(replacementWorkOrderID);

		dto.setTransactionType(transactionType);

		dto.setCreateWearerGarmBudgetTrans(createWearerGarmBudgetTrans);

		return dto;
	}

	public ReturnToStockUIPO fillReturnToStockUiPo(ReasonCode reasonCode,
			int normLifeTime,
			double calculatedPercentage,
			boolean createGarmentBugetTrans,
			UniqueItem uniqueItem,
			SizeDefinition size,
			QualityGrade prevQuality)
	{
		ReturnToStockUIPO dto = new ReturnToStockUIPO();

		dto.setUniqueItem(uniqueItem);
		dto.setSize(size);
		dto.setCalculatedPercentage(calculatedPercentage);
		dto.setEnteredPercentage(new ResidualValueAmtPerc(calculatedPercentage));
		dto.setNormLifeTime(normLifeTime);
		dto.setReasonCode(reasonCode);
		dto.setQualityGrade(prevQuality);
		dto.setCreateWearerGarmBudgetTrans(createGarmentBugetTrans);
		dto.setTransactionType(2);

		return dto;
	}

	/**
	 * Sets a validation error when the ID code already exists, or when the caller's list holds
	 * items for it but the lookup found none. If neither applies, the batch contents are left
	 * untouched.
	 */
	public void validateIDCodeForReceiveItemsInStock(long stockRoomID,
			long businessUnitID,
			String primaryID,
			MultiReadDirectIssuePoolBatchContents batchContents,
			List<UniqueItem> uniqueItemList)
			throws ServerArchipelException
	{
		UniqueItem scannedUniqueItem = null;
		try
		{
			// A lookup failure is treated the same as a null result, and the code falls through to
			// the list check.
			scannedUniqueItem = getUniqueItemForIssue(primaryID);
		}
		catch (ServerArchipelException e)
		{
			// an unknown ID code is handled below as "not found"
		}

		if (scannedUniqueItem != null)
		{//ID code already exists in db
			// Status "10" is the in-stock status that the same-stockroom check compares against.
			long statusUniqueItemInStockID = appServerCache.getStatusID("UI", "10", Locale.getDefault());
			StockRoomLocation stockroomLocation = scannedUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
			StockRoom stockroomReceiveInStock = new StockRoom(stockRoomID);

			// The stockroom is loaded only for a positive ID. Otherwise the stockroom-specific
			// message can never be chosen.
			if (stockRoomID > 0)
				pdStockRoom.loadInfo(stockroomReceiveInStock);

			batchContents.setValidatedOK(false);

			// The specific message is used only for an in-stock item of the same business unit
			// that sits in a different stockroom than the target.
			if (scannedUniqueItem.getBusinessUnit().getID() == businessUnitID
						&& scannedUniqueItem.getStatus().getID() == statusUniqueItemInStockID
						&& stockroomLocation != null
						&& stockroomLocation.getStockRoom() != null
						&& stockRoomID > 0
						&& stockroomLocation.getStockRoom().getID() != stockroomReceiveInStock.getID())
			{
				batchContents.setErrorMessage("IDCodeAlreadyExistsForStockroom");
			}
			else
			{
				batchContents.setErrorMessage("IDCodeAlreadyExists");
			}
		}
		else if (!uniqueItemList.isEmpty())
		{
			batchContents.setValidatedOK(false);
			batchContents.setErrorMessage("IDCodeConnectedToAnotherBusinessUnit");
		}
	}

	public MultiReadDirectIssuePoolBatchContents validateUniqueItemForIssueFromStock(long workOrderLineID,
			long workOrderID,
			String idCode,
			UniqueItem uniqueItem,
			Customer customer)
	{
		MultiReadDirectIssuePoolBatchContents validatedItem = new MultiReadDirectIssuePoolBatchContents();
		validatedItem.setIDCode(idCode);

		if (uniqueItem == null)
		{
			validatedItem.setErrorMessage("IDCodeDoesNotExist");
			validatedItem.setValidatedOK(false);
			return validatedItem;
		}
		String errorMessage = checkValidIssueFromStock(workOrderLineID, workOrderID, uniqueItem, customer);
		if (errorMessage == null)
		{
			validatedItem.setValidatedOK(true);
		}
		else
		{
			validatedItem.setValidatedOK(false);
			validatedItem.setErrorMessage(errorMessage);
		}

		return validatedItem;
	}

	/**
	 * Checks run in order and the first failure wins, so size mismatch outranks the
	 * already-scanned and stock checks. Returns null when the item is accepted.
	 */
	private String checkValidIssueFromStock(long workOrderLineID, long workOrderID, UniqueItem uniqueItem, Customer customer)
	{
		String errorMessage = null;
		try
		{
			WorkOrderLine workOrderLine = new WorkOrderLine(workOrderLineID);
			WorkOrder workOrder = new WorkOrder(workOrderID);
			// The line is locked before loading, so concurrent issues to the same line are
			// serialised for this check.
			pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
			pdWorkOrderLine.loadInfo(workOrderLine);
			pdWorkOrder.load(workOrder);
			workOrderLine.setWorkOrder(workOrder);

			boolean isStockRoomRegisterPickingForStockDeliver =
							pdWorkOrder.isStockroomRegisterPickingFlag(workOrderID, "REGISTERPICKINGFORSTOCKDELIVER");
			int confirmPickNoScan = systemSettingsAndModulesMgr.getIntSettingValue("CONFIRMPICKNOSCAN");
			// Without a customer all IDs are -1, so any customer-owned or related-customer item
			// fails its ownership check.
			long customerID = customer != null ? customer.getID() : -1;
			long billToCustomerID = customer != null ? customer.getDebtor().getID() : -1;
			long masterAccountID = customer != null ? customer.getMasterAccount().getID() : -1;
			long commonCustomerID = customer != null ? getCommonCustomerID(customer) : -1;

			// Size is compared only when both sides have one. A missing size on either side is
			// accepted.
			if (uniqueItem.getSizeDefinition() != null
						&& workOrderLine.getSizeDefinition() != null
						&& uniqueItem.getSizeDefinition().getID() != workOrderLine.getSizeDefinition().getID())
			{
				errorMessage = "ItemNotAcceptedDifferentSize";
			}
			else if (pdWorkOrderStockTransaction.isUniqueItemScannedOnStockTransaction(uniqueItem.getID(), workOrderLineID))
			{
				errorMessage = "ItemNotAcceptedAlreadyScanned";
			}
			else if (!(isStockRoomRegisterPickingForStockDeliver && confirmPickNoScan != 1) &&
							uniqueItem.getStatus().getID() != appServerCache.getStatusID("UI", "10", Locale.getDefault()))
			{
				errorMessage = "ItemNotAcceptedIDCodeNotOnStock";
			}
			else if (uniqueItem.getLeaseWeeks() != null)
			{
				errorMessage = "ItemNotAcceptedItemIsLeaseItemShip";
			}
			else if (uniqueItem.isCustomerOwned() && uniqueItem instanceof UniqueItemNonPool)
			{
				errorMessage = checkValidCustomerOwned(uniqueItem, customerID, billToCustomerID, masterAccountID, commonCustomerID);
			}
			else if (uniqueItem.getRelatedCustomer() != null)
			{
				errorMessage = checkValidRelatedCustomer(uniqueItem, customerID, billToCustomerID, masterAccountID, commonCustomerID);
			}
			else if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
			{
				errorMessage = checkValidStockRoomLocation(uniqueItem, workOrder);
			}
		}
		catch (ServerArchipelException se)
		{
			errorMessage = "IDCodeDoesNotExist";
		}

		return errorMessage;
	}

	private String checkValidStockRoomLocation(UniqueItem uniqueItem, WorkOrder workOrder) throws ServerArchipelException
	{
		StockRoomLocation stockRoomLocation = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();

		LocationType locationType = stockRoomLocation.getLocationType();
		if (locationType == null)
		{
			// The location type is loaded lazily when the stock room location arrives without it.
			// If it is still absent, the item is accepted.
			pdStockRoomLocation.loadInfo(stockRoomLocation);
		}

		locationType = stockRoomLocation.getLocationType();
		if (locationType == null)
			return null;

		pdLocationType.loadInfo(locationType);

		// For work order origins 8 and 9 an item is accepted from any location, not only picking
		// locations.
		boolean acceptPicked = workOrder.getOrigin() == 8
						|| workOrder.getOrigin() == 9;

		if (!acceptPicked && !uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().isPickingLocation())
		{
			return "ItemNotAcceptedItemNonPickingLocation";
		}
		return null;
	}

	/**
	 * The item is accepted when its related customer matches the customer, bill-to, master account
	 * or common customer.
	 */
	private String checkValidRelatedCustomer(UniqueItem uniqueItem, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID) throws ServerArchipelException
	{
		pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
		if (uniqueItem.getRelatedCustomer().getID() != customerID
					&& uniqueItem.getRelatedCustomer().getID() != billToCustomerID
					&& uniqueItem.getRelatedCustomer().getID() != masterAccountID
					&& uniqueItem.getRelatedCustomer().getID() != commonCustomerID)
		{
			return "ItemNotAcceptedItemRelatedToAnotherCustomer";
		}
		return null;
	}

	private String checkValidCustomerOwned(UniqueItem uniqueItem, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID) throws ServerArchipelException
	{
		UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
		pdWearerEmployment.loadInfo(uniqueItemNonPool.getWearerEmployment());
		if (uniqueItem.getCustomer().getID() != customerID && uniqueItem.getCustomer().getID() != billToCustomerID
					&& uniqueItem.getCustomer().getID() != masterAccountID && uniqueItem.getCustomer().getID() != commonCustomerID)
		{
			return "ItemNotAcceptedItemOwnedByAnotherCustomer";
		}
		return null;
	}

	/**
	 * Returns -1 when there is no common customer, which never matches a real ID.
	 */
	private long getCommonCustomerID(Customer customer)
	{
		return customer.getCommonCustomer() != null ? customer.getCommonCustomer().getID() : -1L;
	}


	/**
	 * Pool item 2 items are handed to the non-pool routine and return early, so the plain
	 * percentage/amount copy below applies only to other pool values.
	 */
	public void makeResidualValueForUniqueItem(UniqueItemPool uniqueItem, RaggedItem raggedItem) throws ServerArchipelException
	{
		if (raggedItem.getPoolItem() == 2)
		{
			makeResidualValueForUniqueItemNonPool(uniqueItem, raggedItem);
			return;//because we do no want for it to execute the code bellow
		}

		// The percentage is truncated to a whole number by the long cast, e.g. 37.8 becomes 37,
		// while the amount is copied unrounded.
		uniqueItem.setResidualValue((long) raggedItem.getResidualValuePercentage());
		uniqueItem.setResidualValueAmount(raggedItem.getResidualValue());
	}


	/**
	 * Only pool item 2 is handled here. The guard repeats the caller's check so that a direct call
	 * with any other value changes nothing.
	 */
	private void makeResidualValueForUniqueItemNonPool(UniqueItemPool uniqueItem, RaggedItem raggedItem) throws ServerArchipelException
	{
		if (raggedItem.getPoolItem() != 2)
			return;

		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
		int cogRuleReissuedRaggedItem = systemSettingsAndModulesMgr.getIntSettingValue("COGRULEREISSUEDRAGGEDITEM");

		WearerEmployment we = null;
		long distributionPointID = -1;

		// The current wearer employment link wins over the last one. The same precedence applies
		// to the distribution point below.
		if (raggedItem.getWearerEmploymentLink() != null)
			we = new WearerEmployment(raggedItem.getWearerEmploymentLink().getID());
		else if (raggedItem.getLastWearerEmpLink() != null)
			we = new WearerEmployment(raggedItem.getLastWearerEmpLink().getID());

		if (raggedItem.getDistributionPointLink() != null)
			distributionPointID = raggedItem.getDistributionPointLink().getID();
		else if (raggedItem.getLastDistributionPointLink() != null)
			distributionPointID = raggedItem.getLastDistributionPointLink().getID();

		// A customer is resolved first from the wearer and otherwise from the distribution point.
		// -1 means none was found.
		long customerID = getCustomerIDForMakeResidualValueForUniqueItemNonPool(we, distributionPointID);

		double replacementPrice = 0;

		// Without a resolved customer the replacement price stays 0 and no related customer is
		// set.
		if (customerID > 0)
		{
			replacementPrice = getScanProcedures().determineReplacementPriceForRaggedItem(raggedItem);
			uniqueItem.setRelatedCustomer(new Customer(customerID));
		}

		ResidualValueHistory rvh = null;
		if (hasResidualValueHistory)
		{
			// Only the first history row returned for this unique item is used. An empty or null
			// result leaves rvh null, and the ragged item values are used instead.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("UNIQUEITEM_LINK_ID", 1, uniqueItem.getID(), 9);
			ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(sc);
			if (list != null && !list.isEmpty())
			{
				rvh = list.get(0);
			}
		}

		// With setting 0 the values are always recomputed. Otherwise an item whose residual value
		// was already charged gets all three values zeroed.
		if (cogRuleReissuedRaggedItem == 0)
		{
			this.makeResidualValueAndValueAmountAndReplacementPrice(uniqueItem, raggedItem, hasResidualValueHistory, replacementPrice, rvh);
		}
		else
		{ //RAG BASED ON SS
			if (raggedItem.getResValueCharged() == 0)
			{
				this.makeResidualValueAndValueAmountAndReplacementPrice(uniqueItem, raggedItem, hasResidualValueHistory, replacementPrice, rvh);
			}
			else
			{
				uniqueItem.setResidualValue(0.0);
				uniqueItem.setReplacementPrice(0.0);
				uniqueItem.setResidualValueAmount(0.0);
			}
		}
	}

	/**
	 * A missing wearer employment, wearer or customer is raised as NoDataFoundException so that
	 * the distribution point fallback runs. If that also fails, a warning dialog is shown and -1
	 * is returned.
	 */
	private long getCustomerIDForMakeResidualValueForUniqueItemNonPool(WearerEmployment we, long distributionPointID) throws ServerArchipelException
	{
		long customerID = -1;
		try
		{
			if (we == null)
			{
				// Throwing here routes a null employment into the same fallback as a missing
				// customer.
				throw new NoDataFoundException(getResourceBundle().getString("msgWearerEmploymentNull"), "");
			}
			pdWearerEmployment.loadInfo(we);

			pdWearer.loadInfo(we.getWearer());

			if (we.getWearer() == null || we.getWearer().getCustomer() == null || we.getWearer().getCustomer().getID() <= 0)
			{
				throw new NoDataFoundException(getResourceBundle().getString("msgWearerOrCustomerNull"), "");
			}
			customerID = we.getWearer().getCustomer().getID();
		}
		catch (NoDataFoundException e)
		{
			try
			{
				// Without a distribution point the fallback finds nothing, and -1 is returned
				// silently without the warning.
				if (distributionPointID > 0)
				{
					Customer cust = (Customer) pdCustomer.getCustomerForDistributionPoint(distributionPointID);
					if (cust == null || cust.getID() <= 0)
					{
						throw new NoDataFoundException(getResourceBundle().getString("msgCustomerOnDistributionPointNull"), "");
					}
					customerID = cust.getID();
				}
			}
			catch (NoDataFoundException ex)
			{
				JOptionPane.showMessageDialog(null, getResourceBundle().getString("msgNoLastCustomerZeroReplacementPrice"), getResourceBundle().getString("msgWarning"),
							JOptionPane.WARNING_MESSAGE);
			}
		}
		return customerID;
	}

	/**
	 * Percentages are truncated to whole numbers by the long cast. With history, the amount is
	 * recomputed from the history row, e.g. 40 % of 25.00 gives 10.00.
	 */
	private void makeResidualValueAndValueAmountAndReplacementPrice(UniqueItemPool uniqueItem, RaggedItem raggedItem,
					boolean hasResidualValueHistory, double replacementPrice, ResidualValueHistory rvh)
	{
		if (!hasResidualValueHistory)
		{
			uniqueItem.setResidualValue((long) raggedItem.getResidualValuePercentage());
			uniqueItem.setResidualValueAmount(raggedItem.getResidualValue());
			uniqueItem.setReplacementPrice(replacementPrice);
		}
		else
		{//RAGGED HISTORY
			if (rvh != null)
			{
				uniqueItem.setResidualValue((long) rvh.getResidualValuePercentage());
				uniqueItem.setReplacementPrice(rvh.getReplacementPrice());
				// The amount uses the untruncated history percentage, so it can differ slightly
				// from the stored whole-number percentage.
				uniqueItem.setResidualValueAmount(rvh.getResidualValuePercentage() * rvh.getReplacementPrice() / 100);
			}
			else
			{
				uniqueItem.setResidualValue((long) raggedItem.getResidualValuePercentage());
				uniqueItem.setResidualValueAmount(raggedItem.getResidualValue());
				uniqueItem.setReplacementPrice(replacementPrice);
			}
		}
	}

	/**
	 * Records a scan with status "40" and stay 45, then stores the rag reason on the ragged item
	 * row.
	 */
	public void ragRaggedItem(RaggedItem raggedItem, RagReason ragReason) throws ServerArchipelException
	{
		long statusID = appServerCache.getStatusID("UI", "40", getSession().getLocale());
		long stayID = appServerCache.getStayID(1, 45, getSession().getLocale());

		Scan scan = raggedItem.makeScan(getSession().toUserSession(), 42L, statusID, stayID);

		pdScan.create(scan);

		pdRaggedItem.updateColumn("RAGGEDITEM", "RAGREASON_ID", raggedItem.getID(), ragReason.getID());
	}

	/**
	 * Builds a pool unique item from a ragged item and removes the ragged row. Null input returns
	 * null.
	 */
	public UniqueItem toStockRaggedItemFromRouteReturns(RaggedItem raggedItem) throws ServerArchipelException
	{

		if (raggedItem == null)
			return null;

		// Automatic to-stock items get status "20" and all others get "80".
		Status status = new Status(appServerCache.getStatusID("UI",
						isAutomaticToStock(raggedItem.getPrimaryID()) ? "20" : "80",
						getSession().getLocale()));
		Status prevStatus = new Status(appServerCache.getStatusID("UI", "40", getSession().getLocale()));
		Stay currentStay = new Stay(appServerCache.getStayID(1, 45, getSession().getLocale()));

		UniqueItemPool uniqueItem = raggedItem.makeUniqueItem(status, prevStatus,	currentStay, getSession().getCurrentBusinessUnit());
		uniqueItem.setPoolItem(1);

		makeResidualValueForUniqueItem(uniqueItem, raggedItem);

		UniqueItemFixedInfo uniqueItemFixedInfo = raggedItem.makeFixedInfo();

		uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

		// The unique item is created before the secondary ID, link update and ragged removal.
		// Failures in those later steps are only handled and logged, so the created item remains.
		long id = pdUniqueItem.create(uniqueItem);

		try
		{
			if (raggedItem.getSecondaryID() != null)
			{
				pdUniqueItem.addSecondaryID(
								id,
								raggedItem.getSecondaryID(),
								raggedItem.getPrimaryID(),
								raggedItem.getBusinessUnit().getID());
			}

			pdUniqueItem.updateUniqueItemLinkOnRag(id);

			pdRaggedItem.remove(raggedItem.getID());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}

		return uniqueItem;
	}

	/**
	 * The automatic path needs DEFAULTROUTERETURNACTION set to 2. A 10-character ID with
	 * SMARTBARCODES enabled is excluded.
	 */
	private boolean isAutomaticToStock(String idCode) throws ServerArchipelException
	{
		if (idCode == null || idCode.isEmpty())
			return false;

		int ssDefaultRouteReturnAction = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTROUTERETURNACTION");
		boolean hasSMARTBARCODES = systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES);

		// if hasSMARTBARCODES check if the ID is 10 digits
		boolean isSmartBarcode = hasSMARTBARCODES && idCode.length() == 10;

		return ssDefaultRouteReturnAction == 2 && !isSmartBarcode;
	}

}
