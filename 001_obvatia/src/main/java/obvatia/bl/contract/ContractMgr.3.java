package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.LostBusiness;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.contract.IPDContractPrimaryToSecLink;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDFreeOfChargeAdjustment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.serviceevent.IPDServiceEventCharge;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

	private IPDProductListPerCustomer		pdProductListPerCustomer;
	private IPDResidualValueScheme			pdResidualValueScheme;
	private IPDRentalQuantityAdjustment		pdRentalQuantityAdjustment;
	private IPDProductListPerDistributionPoint		pdProductListPerDistributionPoint;
	private IPDContractsPerCustomer					pdContractsPerCustomer;
	private IPDCustomer 					pdCustomer;
	private IPDProductSize					pdProductSize;
	private IPDSizeDefinition				pdSizeDefinition;
	private IPDFreeOfChargeAdjustment		pdFreeOfChargeAdjustment;
	private IPDWorkOrder					pdWorkOrder;
	private IPDStatus						pdStatus;
	private IPDContractPrimaryToSecLink		pdContractPrimaryToSecLink;
	private IPDServiceEventCharge			pdServiceEventCharge;

	@Override
	@AbsTransactional(doCommit=true)
	public DTONumber addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, 
			List sdlLines, MatOrderingInfo matInfo, long routeAssistantTransaction_ID, 
			boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException 
	{
		return contractService.addProductListPerCustomerAndSDL(plpc, sdlLines, matInfo, 
				routeAssistantTransaction_ID, updateActualCostReportPrice, loadContractCode);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public long addProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean createPgpcAndCustomerActivities) throws ServerArchipelException {

		long id = 0 ;

		if (createPgpcAndCustomerActivities) {
			// Customer details are loaded before the activities are created from them.
			pdCustomer.loadInfo(productListPerCustomer.getCustomer());
			customerService.createPgpcAndCustomerActivities(productListPerCustomer.getProduct(), productListPerCustomer.getCustomer());
		}
		
		// When this entry is flagged as the standard product, any existing standard entry for the
		// same customer and product loses that status first. This keeps at most one standard per
		// customer and product.
		if (productListPerCustomer.getClientFilterStandardProductFm() == 1) {
			long standardPLPCID = pdProductListPerCustomer.getExistingStandardProduct(productListPerCustomer.getCustomer().getID(), 
					productListPerCustomer.getProduct().getID());
			if (standardPLPCID > 0) {
				pdProductListPerCustomer.removeStandardFromProduct(standardPLPCID);
			}
		}
		
		id = pdProductListPerCustomer.create(productListPerCustomer);

		return id;
	}

	@AbsTransactional(doCommit=true)
	public String updateProductListPerCustomer(ProductListPerCustomer obj, boolean updateUnderlyingSDLEndDate, boolean quitMat, boolean updateActualCostReportPrice) throws ServerArchipelException {
		return contractService.updateProductListPerCustomer(obj, updateUnderlyingSDLEndDate, quitMat, updateActualCostReportPrice);
	}

	@Override
	public int getFixedRentQuantity(long ldate, long customerID, long productID,
			long sizeID, long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdProductListPerCustomer.getFixedRentQuantity(date, customerID, productID, sizeID, finMethodID, checkAlsoForDate);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void deleteProductListPerCustomer(long id) throws ServerArchipelException {
		contractService.deleteProductListPerCustomer(id);
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerAndActivePrices(
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long ldate, boolean getDummy) throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(ldate);
		return contractService.getProductListPerCustomerAndActivePrices(customerID, productID, sizeDefinitionID, finishingMethodID, date, getDummy);
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerForReplacementRenewal(
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long ldate) throws ServerArchipelException {
		final Date date = ABSDateUtils.fromLongToDate(ldate);

		ProductListPerCustomer plpc = null;
		// The literal -1 and the boolean flags select the lookup variant used for replacement
		// renewal. The residual value scheme and size definition are loaded only when an entry is
		// found; otherwise null is returned.
		plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, true, true, false, false);
		if (plpc != null) {
			if (plpc.getResidualValueScheme() != null) {
				pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
			}
			pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
		}
		return plpc;
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerSmallInfo(long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long ldate) throws ServerArchipelException
	{
		ProductListPerCustomer plpc = null;
		Date date = ABSDateUtils.fromLongToDate(ldate);
		plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);
		return plpc;
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerAndProductSize(long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException{

		Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = null;;

		// Each lookup is timed and logged in milliseconds. The size definition is replaced with
		// the product-specific size only when an entry is found.
		LocalDateTime checkpointStart1 = LocalDateTime.now();
		plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);
		LocalDateTime checkpointEnd1 = LocalDateTime.now();
		logger.info("getProductListPerCustomer() took: " + checkpointStart1.until(checkpointEnd1, ChronoUnit.MILLIS) + " milliseconds (" + checkpointStart1 + "->" + checkpointEnd1 + ").");

		if (plpc != null) {
			LocalDateTime checkpointStart2 = LocalDateTime.now();
			plpc.setSizeDefinition(pdProductSize.getProductSize(productID, sizeDefinitionID));
			LocalDateTime checkpointEnd2 = LocalDateTime.now();
			logger.info("getSizeDefinition() took: " + checkpointStart2.until(checkpointEnd2, ChronoUnit.MILLIS) + " milliseconds (" + checkpointStart2 + "->" + checkpointEnd2 + ").");
		}

		return plpc;
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerForResValue(
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long ldate) throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = null;;
		plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(date, customerID, productID, sizeDefinitionID, finishingMethodID);
		return plpc;
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerForIssue(
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long ldate) throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForIssue(date, customerID, productID, sizeDefinitionID, finishingMethodID);
		// The residual value scheme is optional, so its details are loaded only when the entry has
		// one.
		if (plpc != null && plpc.getResidualValueScheme() != null) {
			pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
		}
		return plpc;
	}

	@Override
	public boolean isProductInActiveSeasonChargedWashings(long ldate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int weekNo) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(date, customerID, productID, sizeDefinitionID, finishingMethodID, weekNo);
	}

	@Override
	public long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
			boolean lookForStopMovedin, long addNrDays, long deliveryPointID) throws ServerArchipelException
	{
		// The date crosses the interface as a long and is converted to and from java.sql.Date
		// around the lookup.
		Date nextDeliveryDate = contractService.getNextDeliveryDateWithinTrans(
				ABSDateUtils.fromLongToDate(date),
				customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, lookForStopMovedin, addNrDays, deliveryPointID);
		return ABSDateUtils.fromDateToLong(nextDeliveryDate);
	}

	@Override
	public RouteStop getNextRouteStopForCustomer(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
		// Fetched from the container on each call, not injected as a field.
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		return deliverySchemesProcedures.getNextRouteStopForCustomer(
				ABSDateUtils.fromLongToDate(date),
				customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
	}


	@Override
	public PersistentObject getRentalQuantityAdjustment(long id) throws ServerArchipelException {

		// Only the id is set before loading; the loader fills in the rest. The mounting order and
		// its status are loaded only when one is linked.
		RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
		rqa.setID(id);
		pdRentalQuantityAdjustment.load(rqa);
		if (rqa.getMountingOrder() != null) {
			pdWorkOrder.load(rqa.getMountingOrder());
			pdStatus.load(rqa.getMountingOrder().getStatus());
		}
		return rqa;
	}

	@Override
	@AbsTransactional (doCommit=true)
	public long addRentalQuantityAdjustment(PersistentObject obj, long routeAssistantTransaction_ID) throws ServerArchipelException {

		long rentalQuantityAdjustmentID = contractService.addRentalQuantityAdjustment(obj, routeAssistantTransaction_ID);

		// The autosoil recalculation runs after the adjustment is stored, so it includes the new
		// quantity.
		productService.updateAutosoilForPLPC(((RentalQuantityAdjustment)obj).getProductListPerDistributionPoint().getID());

		return rentalQuantityAdjustmentID;
	}

	@Override
	@AbsTransactional (doCommit=true)
	public void updateRentalQuantityAdjustment(PersistentObject obj, ReasonCode initialReasonCode) throws ServerArchipelException {
		// Store the adjustment before recalculating autosoil and charges, since both read the
		// updated quantity and reason code.
		genericUpdate(obj);

		RentalQuantityAdjustment rentalQuantityAdjustment = (RentalQuantityAdjustment)obj;
		productService.updateAutosoilForPLPC(rentalQuantityAdjustment.getProductListPerDistributionPoint().getID());

		ReasonCode newReasonCode = rentalQuantityAdjustment.getReasonCode();

		// An edited adjustment gains or loses its service event charge only when the change of
		// reason code flips the flag that applies to its sign. For a negative quantity that is the
		// restocking fee flag; for a positive quantity it is the prep charge flag. A quantity of 0
		// matches neither branch, so existing charges stay as they are. initialReasonCode and the
		// new reason code must both be non-null.
		if (initialReasonCode.isChargeRestockingFee() && rentalQuantityAdjustment.getQuantity() < 0 && !newReasonCode.isChargeRestockingFee() ||
				initialReasonCode.isAllowPrepCharges() && rentalQuantityAdjustment.getQuantity() > 0 && !newReasonCode.isAllowPrepCharges())
		{
			// The old reason code allowed the charge and the new one does not, so the existing
			// charge is removed.
			pdServiceEventCharge.deleteServiceEventChargeForRQA(rentalQuantityAdjustment.getID());
		} else if (!initialReasonCode.isChargeRestockingFee() && rentalQuantityAdjustment.getQuantity() < 0 && newReasonCode.isChargeRestockingFee() ||
				!initialReasonCode.isAllowPrepCharges() && rentalQuantityAdjustment.getQuantity() > 0 && newReasonCode.isAllowPrepCharges())
		{
			// The new reason code allows a charge the old one did not, so a charge is created for
			// this adjustment.
			pdRentalQuantityAdjustment.createServiceEventChargeForRQA(rentalQuantityAdjustment);
		}
	}

	@Override
	@AbsTransactional (doCommit=true)
	public void deleteRentalQuantityAdjustment(long rentalQuantityAdjustmentID) throws ServerArchipelException {

		// The distribution point link has to be read before the row is deleted. Once the row is
		// gone, the autosoil recalculation would have nothing to look it up from.
		String sqlStatement = "select PRODUCTLISTPERDISTRIBPOINT_ID from RENTALQTYADJUSTMENT where 1 = 1";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("RENTALQTYADJUSTMENT_ID", 1, Long.valueOf(rentalQuantityAdjustmentID), 9);

		// A missing row or a null column becomes -1, which skips the autosoil update below.
		long productListPerDistributionPointID = ABSNumberUtils.toLong(pdRentalQuantityAdjustment.selectOneColumnGeneric(sqlStatement, sc), -1);

		genericDelete(rentalQuantityAdjustmentID, RentalQuantityAdjustment.class);

		if (productListPerDistributionPointID > 0) {
			productService.updateAutosoilForPLPC(productListPerDistributionPointID);
		}
	}

	@Override
	public PersistentObject getFreeOfChargeAdjustment(long id) throws ServerArchipelException
	{
		FreeOfChargeAdjustment fca = new FreeOfChargeAdjustment();
		fca.setID(id);
		pdFreeOfChargeAdjustment.load(fca);
		return fca;
	}

	@Override
	public ArrayList getAllPLPDPForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return pdProductListPerDistributionPoint.getAllPLPDP(customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	@Override
	@AbsTransactional (doCommit=true)
	public POUpdateInfo swapPLPDPCountSequences(long plpdpID1, long plpdpID2) throws ServerArchipelException {
		return pdProductListPerDistributionPoint.swapRows(plpdpID1, plpdpID2);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void swapPLPDPCountSequencesForWeb(long[] originalPlpdpIdOrder, long[] newPlpdpIdOrder, long webUserId) throws ServerArchipelException {
		if (originalPlpdpIdOrder != null && originalPlpdpIdOrder.length > 0) {
			// Walks the positions in order and swaps rows until position i holds the id the new
			// order wants there. Each pass fixes one position, like a selection sort, so n
			// positions need at most n-1 swaps. Example: original [A,B,C], new [C,A,B]. Position 0
			// swaps A and C, giving [C,B,A]. Position 1 swaps B and A, giving [C,A,B]. Position 2
			// already matches. newPlpdpIdOrder must be at least as long as originalPlpdpIdOrder
			// and hold the same ids. The original array is changed in place.
			for (int i = 0; i < originalPlpdpIdOrder.length; i++) {
				long plpdpId1 = originalPlpdpIdOrder[i];
				long plpdpId2 = newPlpdpIdOrder[i];
				if (plpdpId1 != plpdpId2) {
					pdProductListPerDistributionPoint.swapRows(plpdpId1, plpdpId2, webUserId);
					// keep the local order in step with the swap just stored
					int idx = -1;
					for (int j = 0; j < originalPlpdpIdOrder.length; j++) {
						if (originalPlpdpIdOrder[j] == plpdpId2) {
							idx = j;
							break;
						}
					}
					// Mirror the stored swap in the local array. The row that was at position i
					// now sits at idx, so later iterations compare against the real current order,
					// not the caller's original one.
					originalPlpdpIdOrder[i] = plpdpId2;
					originalPlpdpIdOrder[idx] = plpdpId1;
				}
			}
		}
	}


	@Override
	public List getAllContractsPerCustomers(long customerID) throws ServerArchipelException {
		return pdContractsPerCustomer.loadAll(customerID);
	}

	@Override
	public long getRelatedEndDate(long valContractID, long valDate, int queryForCategory) throws ServerArchipelException {
		return pdContractPrimaryToSecLink.getRelatedEndDate(valContractID, valDate, queryForCategory);
	}

	@Override
	public PersistentObject getActiveContract(long customerID, long lDate) throws ServerArchipelException {
		Date dDate = ABSDateUtils.fromLongToDate(lDate);
		return pdContractsPerCustomer.getActiveContract(customerID, dDate);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void recordLostBusiness(CallbackObject pl, Customer customer, LostBusiness lostBusiness) throws ServerArchipelException {
		contractService.recordLostBusiness(pl, customer, lostBusiness);
	}
}
