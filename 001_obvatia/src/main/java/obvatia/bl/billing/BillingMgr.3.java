package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDClientInvoiceHeader;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Implementation of billing manager
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDClientInvoiceHeader pdClientInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDSoilTicket pdSoilTicket;
	private IPDCurrency pdCurrency;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@AbsTransactional(doCommit = true)
	public <T extends PersistentObject> String updateRouteControlForSelection(List<T> objects, RouteControl routeControl, boolean checkInvoiceDate)
			throws ServerArchipelException {
		return billingService.updateRouteControlForSelection(objects, routeControl, checkInvoiceDate, false);
	}
	
	/**
	 * Retrieves all <code>InvoiceHeader</code>s from the database applying the selection criteria
	 *
	 * @param selectionCriteria selection criteria
	 * @param orderByColumn the column on which to order the results
	 * @param missingPrice missing price filter flag
	 * @param memoryImprove specify if the query results are loaded in memory or not
	 * @return a collection of <code>InvoiceHeader</code>s that match the selection criteria
	 * @throws ServerArchipelException if the operation fails
	 */
	public ArrayList getAllInvoiceHeadersByMissingPrice(SelectionCriteria selectionCriteria, String orderByColumn, boolean missingPrice, int memoryImprove) throws ServerArchipelException {
		// A memoryImprove value of 0 selects the plain query and 1 the memory-improved query; any
		// other value uses the dynamic query with mode 3.
		if(memoryImprove == 0) {
			return pdInvoiceHeader.getCollectionByMissingPrice(selectionCriteria, orderByColumn, missingPrice);
		} else if (memoryImprove == 1){
			return pdInvoiceHeader.getCollectionMemoryImprovByMissingPrice(selectionCriteria, orderByColumn, missingPrice);
		}else{
			return pdInvoiceHeader.dynamicGetCollection(selectionCriteria, orderByColumn, true, null, true, 3, false, null, missingPrice);
		}
	}
	
	/**
	 * Retrieves all <code>InvoiceHeader</code>s from the database applying the selection criteria
	 *
	 * @param selectionCriteria selection criteria
	 * @param orderByColumn the column on which to order the results
	 * @param missingPrice missing price filter flag
	 * @param memoryImprove specify if the query results are loaded in memory or not
	 * @return a collection of <code>InvoiceHeader</code>s that match the selection criteria
	 * @throws ServerArchipelException if the operation fails
	 */
	public ArrayList getAllClientInvoiceHeadersByMissingPrice(SelectionCriteria selectionCriteria, String orderByColumn, boolean missingPrice, int memoryImprove) throws ServerArchipelException {
		if(memoryImprove == 0) {
			return pdClientInvoiceHeader.getCollectionByMissingPrice(selectionCriteria, orderByColumn, missingPrice);
		} else if (memoryImprove == 1){
			return pdClientInvoiceHeader.getCollectionMemoryImprovByMissingPrice(selectionCriteria, orderByColumn, missingPrice);
		}else{
			return pdClientInvoiceHeader.dynamicGetCollection(selectionCriteria, orderByColumn, true, null, true, 3, false, null, missingPrice);
		}
	}
	
	public ArrayList getAllClientInvoiceHeaders(SelectionCriteria selectionCriteria, String orderByColumn) throws ServerArchipelException {
		// The missing price flag is always passed as true here.
		return pdClientInvoiceHeader.getCollectionByMissingPrice(selectionCriteria, orderByColumn, true);
	}
	
	/**
	 * Retrieves all <code>InvoiceHeader</code>s from the database applying the selection criteria
	 *
	 * @param selectionCriteria selection criteria
	 * @param orderByColumn the column on which to order the results
	 * @param filterForRouteControlNotNull flag to see if the filter should be applied only for RouteControl or not
	 * @param memoryImprovement specify if the query results are loaded in memory or not
	 * @return a collection of <code>InvoiceHeader</code>s that match the selection criteria
	 * @throws ServerArchipelException if the operation fails
	 */
	public ArrayList getAllInvoiceHeadersByRouteControlNotNull(SelectionCriteria selectionCriteria, String orderByColumn, boolean filterForRouteControlNotNull, int memoryImprovement) throws ServerArchipelException {
		if(memoryImprovement == 0) {
			return pdInvoiceHeader.getCollectionByRouteControlNotNull(selectionCriteria, orderByColumn, filterForRouteControlNotNull);
		} else if (memoryImprovement == 1){
			return pdInvoiceHeader.getCollectionMemoryImprov(selectionCriteria, orderByColumn, filterForRouteControlNotNull);
		}else{
			// In the dynamic query, mode 1 is used when the route control filter is on and mode 2
			// when it is off.
			return pdInvoiceHeader.dynamicGetCollection(selectionCriteria, orderByColumn, true, null, true, filterForRouteControlNotNull ? 1 : 2, false, null, true);
		}
	}
	
	/**
	 * Change the visit status for the specified stop.
	 * @param unableToDeliver
	 * @param reasonCode - the reason code for delivery (or not)
	 * @throws ServerArchipelException if the operation fails
	 */
	@AbsTransactional(doCommit = true)
	public void changeVisitStatusForStop(Stop stop, boolean unableToDeliver, ReasonCode reasonCode, long routeControlID) throws ServerArchipelException {
		billingService.changeVisitStatusForStop(stop, unableToDeliver, reasonCode, routeControlID, false);
	}
	
	/**
	 * Change the visit status for the specified stop.
	 * @param unableToDeliver
	 * @param reasonCode - the reason code for delivery (or not)
	 * @param rejectRTWearerMaintenance Reject RT Wearer Maintenance > Route Control Maintenance
	 * @throws ServerArchipelException if the operation fails
	 */
	@AbsTransactional(doCommit = true)
	public void changeVisitStatusForStop(Stop stop, boolean unableToDeliver, ReasonCode reasonCode, long routeControlID, boolean rejectRTWearerMaintenance) throws ServerArchipelException {
		billingService.changeVisitStatusForStop(stop, unableToDeliver, reasonCode, routeControlID, rejectRTWearerMaintenance);
	}
	
	/**
	 * Stores the status of the <code>Invoices</code>
	 *
	 * @param obj <code>InvoiceHeader</code> object 
	 * @throws ServerArchipelException if the operation fails
	 */
	@AbsTransactional(doCommit = true)
	public void adjustInvoiceHeader(InvoiceHeader obj) throws ServerArchipelException {
		// The adjustment reason is read from the database before the store on the next line, so it
		// reflects the persisted value rather than the incoming one; moving the read after the
		// store would make a newly set reason look pre-existing.
		long previousAdjReasonID = 0;
		
		previousAdjReasonID = HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "ADJUSTMENTREASON_ID", Long.valueOf(((InvoiceHeader) obj).getID()));
		pdInvoiceHeader.store(obj);
		
		InvoiceHeader pobj = (InvoiceHeader) obj;
		
		// Only a transition from no adjustment reason to an adjustment reason rejects all line
		// adjustments and clears the route control on the soil tickets of this invoice number;
		// changing one reason to another, or clearing it, does neither.
		if(previousAdjReasonID == 0 && pobj.getAdjustmentReason() != null) {
			pdInvoiceLine.rejectAllInvoiceLineAdjustments(pobj.getID());
			pdSoilTicket.updateRouteControl(pobj.getInvoiceNumber(), null, null);
		}
		
		// With no lines attached, the method returns before recalculating the header amounts.
		if(pobj.getInvoiceLines() == null)
			return;
		
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		boolean autoRecalculate = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTAUTORECALC");
		
		Iterator itInvLines = pobj.getInvoiceLines().iterator();
		// New or changed lines are persisted only when the header has no adjustment reason.
		if(pobj.getAdjustmentReason() == null) {
			while(itInvLines.hasNext()) {
				InvoiceLine invLine = (InvoiceLine)itInvLines.next();

				// A line counts as new when it is flagged 'I', or when it is flagged 'U' but still
				// carries a negative id, meaning it has not yet been stored.
				if (invLine.getDbFlag() == 'I' || (invLine.getDbFlag() == 'U' && invLine.getID() < 0)) {
					// Without auto recalculation, new lines go through the manual add path; with
					// it, they only get the next line number for their type and are created
					// directly.
					if(!autoRecalculate) {
						if(invLine instanceof InvoiceLineProduct)
							invoiceManualMaintenance.addManualInvoiceLineProduct((InvoiceLineProduct)invLine, false, false);
						if(invLine instanceof InvoiceLineVarious)
							invoiceManualMaintenance.addManualInvoiceLineVarious((InvoiceLineVarious)invLine, false, false);
					} else {
						int lineNumber = invoiceManualMaintenance.getNextLineNumber(pobj.getID(), invLine.getInvoiceLineType().getType());
						invLine.setLineNumber(lineNumber);
						pdInvoiceLine.create(invLine);
					}
				}
				else if (invLine.getDbFlag() == 'U') {
					pdInvoiceLine.store(invLine);
				}

			}
		}
		
		boolean updateCreditSqueezeAmount = false;
		
		// Without a debtor the credit squeeze amount is never updated; otherwise it is updated
		// only for debtors that do not use consolidated invoices.
		if(pobj.getDebtor() != null) {
			updateCreditSqueezeAmount = !pobj.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice(); 
		}
		
		pdInvoiceHeader.updateInvoiceHeaderAmounts(pobj, true, false, false, updateCreditSqueezeAmount);
	}

	/**
	 * returns a virtual invoice header
	 * @param changedInvoiceLine
	 * @param newLine - flag indicating if changedInvoiceLine is new on edit
	 * @param specialChargesGenerated - flag passed on to the virtual invoice header computation
	 * @return invoice header
	 * @throws ServerArchipelException if the operation fails
	 */
	public InvoiceHeader getVirtualInvoiceHeader(InvoiceLine changedInvoiceLine, boolean newLine, boolean specialChargesGenerated) throws ServerArchipelException{
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		
		// Tax groups for the customer's states are loaded only when the customer has states.
		if(changedInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
			invoiceManualMaintenance.loadStatesTaxGroup(changedInvoiceLine.getInvoiceHeader().getCustomer().getStates());
		}
		
		return invoiceManualMaintenance.getVirtualInvoiceHeader(changedInvoiceLine, newLine, specialChargesGenerated);
	}
	
	/**
	 * returns a virtual invoice header for added invoice lines (edit)
	 * @param changedInvoiceLines - list of invoice lines that are added to the invoice
	 * @param newLine - flag indicating if changedInvoiceLine is new on edit
	 * @return invoice header
	 * @throws ServerArchipelException if the operation fails
	 */
	public InvoiceHeader getVirtualInvoiceHeaderAddedInvoiceLine(ArrayList<InvoiceLine> changedInvoiceLines , boolean newLine) throws ServerArchipelException{
		InvoiceHeader ih = null;
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		
		boolean newObjAdded=false;
		
		for (InvoiceLine changedInvoiceLine : changedInvoiceLines) {
			if (ih != null){
				changedInvoiceLine.setInvoiceHeader(ih);
			}
			
			if(changedInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
				invoiceManualMaintenance.loadStatesTaxGroup(changedInvoiceLine.getInvoiceHeader().getCustomer().getStates());
			}
			
			ih = invoiceManualMaintenance.getVirtualInvoiceHeader(changedInvoiceLine, newLine, false);
			if (!newObjAdded){
				// The first changed line is placed at index 0 of the first computed virtual header
				// and every later line is computed against that same header, so the virtual result
				// accumulates all changed lines. The temporary entry is removed again before
				// returning.
				ih.getInvoiceLines().add(0,changedInvoiceLine);
				newObjAdded=true;
			}
		}
		
		// With an empty list, newObjAdded stays false and the method returns null, so callers must
		// handle a null header.
		if (newObjAdded)
			ih.getInvoiceLines().remove(0);
		
		return ih;
	}
	
	public PersistentObject getInvoiceLine(long id) throws ServerArchipelException{
		return billingService.getInvoiceLine(id);
	}
	
	/**
	 * Method to get the invoice line for the loss charge of the given wearer item id
	 * 
	 * @param wearerItemId
	 * @return the invoice line found for the given wearer item id,
	 * 		   null in case there is no such invoice line,
	 * 		   an empty invoice line product with id -1 if the lookup returns -1
	 * @throws ServerArchipelException
	 */
	public PersistentObject getInvoiceLineForLossCharge(long wearerItemId) throws ServerArchipelException {
		long invId = pdInvoiceLine.getInvoiceLineForLossCharge(wearerItemId);
		
		// The lookup result is read as a code: a positive value is a real invoice line id, 0 means
		// no line, -1 yields a placeholder product line with id -1, and any other negative value
		// also yields null.
		if(invId > 0) {
			return billingService.getInvoiceLine(invId);
		}

		if(invId == 0) {
			return null;
		}
		
		if(invId == -1) {
			return new InvoiceLineProduct(-1);
		}
		
		return null;
	}
		
	public PersistentObject getInvoiceLineExcessAmount(long id) throws ServerArchipelException {
		try{
			InvoiceLine obj = new InvoiceLineExcessAmount(id);
			pdInvoiceLine.load(obj);
			return obj;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
			return null;
		}
	}
	
	/**
	 * Method to delete the invoice line and update invoice header amounts
	 *
	 * @param invoiceLine the invoice line object
	 * @param updateMinInvoiceAmount updates minimum invoice amount directly in edit
	 * @param updateSpecialCharges updates special charges directly in edit
	 * @throws ServerArchipelException if this operation fails
	 */
	@AbsTransactional(doCommit = true)
	public void deleteInvoiceLineWithUpdatingAmounts(InvoiceLine invoiceLine, boolean updateMinInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
		try {
			InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
			InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
			invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
			
			if(invoiceHeader.getCustomer().getStates() != null) {
				invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
			}
			
			boolean isPWBClientInvoice = (invoiceHeader.getInvoiceHeaderClient() != null);
			
			// The cost center is reloaded from the stored line before the line is removed on the
			// following steps, because after the removal it can no longer be read from the
			// database.
			if(!invoiceManualMaintenance.isSettlementActive()) {
				invoiceLine.setCostCenter(pdInvoiceLine.getCostCenter(invoiceLine.getID()));
			}
			// Tax handling for the change runs before the line is removed, while the line still
			// exists in the database.
			actionsForVertexWhenChangingAnInvoice(invoiceLine);
			pdInvoiceLine.remove(invoiceLine.getID());
			
			Currency plantCountryCurrency = null;
			Currency customerInvoiceCurrency = null;
			ArrayList<Currency> currencies = null;
			
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceHeader.getCustomer());
				
				customerInvoiceCurrency = invoiceHeader.getCustomer().getInvoiceCurrency();
				plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceHeader.getInvoiceBusinessUnit().getID());
				
				invoiceManualMaintenance.setCustomerInvoiceCurrency(customerInvoiceCurrency);
				invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
				
				// The order is invoice currency, customer invoice currency, then plant currency;
				// later calls receive this list, so the order must be kept. The list stays null
				// when the INVOICECURRENCY module is absent.
				currencies = new ArrayList<Currency>();
				currencies.add(invoiceHeader.getCurrency());
				currencies.add(customerInvoiceCurrency);
				currencies.add(plantCountryCurrency);
			}
			
			// Client invoices always update the credit squeeze amount; for customer invoices it is
			// skipped only when the debtor uses consolidated invoices and this header is added to
			// a consolidated invoice.
			boolean updateCreditSqueezeAmount = true;
			
			if(!isPWBClientInvoice) {
				updateCreditSqueezeAmount = updateCreditSqueezeAmount &&
					(!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() || !invoiceHeader.isAddtoConsolidatedInv());
			}
			
			// Tax lines are recalculated locally only when the credit squeeze amount is updated,
			// the invoice was not converted from legacy, a tax line type exists for the plant, and
			// the VERTEXTAX module is absent.
			boolean updateTaxLines = updateCreditSqueezeAmount && !invoiceHeader.isConvertedFromLegacy() && (invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant() && !systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX));

			// The removed line is zeroed in memory so that the special charge, minimum amount and
			// tax recalculations below treat it as contributing nothing.
			invoiceLine.setAmount(0);
			invoiceLine.setAdjustmentAmount(0);
			invoiceLine.setAdjustmentReason(null);
			// The timestamp check can raise RecordChangedException, which is rethrown below with
			// the invoice-changed message.
			pdInvoiceHeader.checkTimestamp(invoiceHeader);
			
			// Special charges are recalculated only for customer invoices, never for client
			// invoices.
			if(!isPWBClientInvoice && updateSpecialCharges && invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant()) {
				invoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(invoiceHeader.getCustomer().getID()));
				invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));
				List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 10, invoiceHeader.getEndDate(),  PriceListPerCustomer.class);
				invoiceManualMaintenance.updatePercentageSpecialChargeLines(invoiceLine, true, updateTaxLines, specialChargePriceLists, currencies ,false);
				// Falls back to the invoice business unit when the line has no processing business
				// unit.
				long processBUid = invoiceLine.getProcessingBusinessUnit()==null?  
						invoiceLine.getInvoiceHeader().getInvoiceBusinessUnit().getID():
						invoiceLine.getProcessingBusinessUnit().getID(); 
				invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLine.getInvoiceHeader(),	true, updateTaxLines, specialChargePriceLists, processBUid, false);
				invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceHeader,	true, updateTaxLines, specialChargePriceLists);
			}
			
			// Line type 17 is excluded here, so deleting a line of that type does not trigger the
			// minimum invoice amount update.
			if(updateMinInvoiceAmount && invoiceLine.getInvoiceLineType().getType() != 17 && invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant()) {
				invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceHeader, true, updateTaxLines, false, false, currencies);
			}
			
			// Line type 18 and lines without a tax group are excluded from tax line recalculation.
			// For type 15, the line is cast to InvoiceLineVarious and its cost center is passed
			// along as the old cost center.
			if(updateTaxLines && invoiceLine.getInvoiceLineType().getType() != 18 && invoiceLine.getTaxGroup() != null) {
				CostCenter oldCostCenter = null;
				if(invoiceLine.getInvoiceLineType().getType() == 15 && ((InvoiceLineVarious)invoiceLine).getCostCenter() != null) {
					oldCostCenter = ((InvoiceLineVarious)invoiceLine).getCostCenter();
				}
				
				invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLine, true, !invoiceHeader.isConvertedFromLegacy(), oldCostCenter, currencies);
			}
			// Header totals are recomputed only after every dependent line has been updated, so
			// they include those changes.
			pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLine.getInvoiceHeader(), true, true, true, updateCreditSqueezeAmount);
			
			// The header is reloaded after the amounts update so that the currency header and its
			// lines are built from the stored totals.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				pdInvoiceHeader.load(invoiceHeader);
				invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader, false);
			}
		} catch(RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"));
		}
	}

	public boolean isInvoiceLineTypeDefinedForPlant(int invoiceLineType) throws ServerArchipelException{
		return isInvoiceLineTypeDefinedForPlant(invoiceLineType, true);
	}
	
	public boolean isInvoiceLineTypeDefinedForPlant(int invoiceLineType, boolean refresh) throws ServerArchipelException {
		return billingService.isInvoiceLineTypeDefinedForPlant(invoiceLineType, refresh);
	}
	
	/**
	 * Checks if erasing invoice line leads to creation of minimum invoice amount line
	 * or changing of the duplicate invoice line 
	 * @param invLine
	 * @param isCalledForDelete
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean shouldAddMinInvAmountLine(InvoiceLine invLine, boolean isCalledForDelete) throws ServerArchipelException {
		Customer c = invLine.getInvoiceHeader().getCustomer();
		
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH(c.getID());
		if(!invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant()) {
			return false;
		}
		
		double minInvoiceAmountPerCustomer = 0.0;
		// Customer invoices take the minimum from the customer for this header, and client
		// invoices take it from the client's invoice category.
		if(invLine.getInvoiceHeader().getInvoiceHeaderClient() == null){
			minInvoiceAmountPerCustomer = c.getMinimumInvoiceAmount(invLine.getInvoiceHeader());
		}else{
			Client cl = invLine.getInvoiceHeader().getInvoiceHeaderClient().getClient();
			minInvoiceAmountPerCustomer = cl.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();
		}
		// No line is needed when the minimum is zero or negative, or when this line alone already
		// reaches it.
		if(minInvoiceAmountPerCustomer <= 0 || minInvoiceAmountPerCustomer <= invLine.getAmount()) {
			return false;
		}
		
		return pdInvoiceLine.shouldAddMinInvAmountLine(minInvoiceAmountPerCustomer, invLine, isCalledForDelete);
	}
	
	public double getSumOfInvoiceLineAmountsOrAdjustments(long invoiceHeaderID) throws ServerArchipelException {
		return pdInvoiceLine.getSumOfAmountsOrAdjustments(invoiceHeaderID);
	}
	
	/**
	 * Runs in its own new transaction, so its commit does not depend on the caller's transaction.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList addManualInvoiceHeader(InvoiceHeader invoiceHeader, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, BusinessUnit invoiceBU) throws ServerArchipelException {
		return (ArrayList) Main.getBean(ManualInvoiceService.class).addManualInvoiceHeader(invoiceHeader, updateForMinimumInvoiceAmount, updateSpecialCharges, invoiceBU);
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void callVertexCalculateTax(InvoiceHeader pobj) throws ServerArchipelException {
		Main.getBean(VertexCalculateTaxService.class).processingForNewInvoice((InvoiceHeader) pobj);
	}
	
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateTaxesWithVertex(InvoiceHeader pobj) throws ServerArchipelException {
		Main.getBean(VertexCalculateTaxService.class).processingForExistingInvoice(pobj);
		
	}
	
	
	public InvoiceLineProduct getInfoForInvoiceLineProduct(InvoiceLineProduct invLine, InvoiceLineProduct newInvoiceLine) throws ServerArchipelException{
		billingService.fillInfoForInvoiceLineProduct(invLine, newInvoiceLine);
		return newInvoiceLine;
	}

}
