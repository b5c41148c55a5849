package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineExtraInfo;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {

	private IPDStates pdStates;
	private IPDCityCounty pdCityCounty;
	private IPDTaxGroup pdTaxGroup;
	private IPDInvoiceLineType pdInvoiceLineType;
	private IPDRouteControl pdRouteControl;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDARTransaction pdARTransaction;
	private IPDCustomer pdCustomer;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDSoilTicket pdSoilTicket;
	private IPDCountry pdCountry;
	private IPDUnrelatedLoan pdUnrelatedLoan;
	private IPDPackingNote pdPackingNote;
	private IPDProduct pdProduct;
	private IPDWearerInventory pdWearerInventory;
	private IPDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;
	private IPDRouteControlExtraInfo pdRouteControlExtraInfo;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private void setArAgingControlAmountsMethodLinear(long age, double amount, ARAgingControlDTO arAgingControlDTO, ARTransaction at) {

		// Only debit transactions are aged; credits leave every bucket unchanged.
		if ("D".equals(at.getDebitCredit())) {
			// break down to buckets
			arAgingControlDTO.setAmountCurrent(arAgingControlDTO.getAmountCurrent() + (age < 30 ? amount : 0));
			arAgingControlDTO.setAmount30(arAgingControlDTO.getAmount30() + (age >= 30 && age < 60 ? amount : 0));
			arAgingControlDTO.setAmount60(arAgingControlDTO.getAmount60() + (age >= 60 && age < 90 ? amount : 0));
			arAgingControlDTO.setAmount90(arAgingControlDTO.getAmount90() + (age >= 90 && age < 120 ? amount : 0));
			arAgingControlDTO.setAmount120(arAgingControlDTO.getAmount120() + (age >= 120 ? amount : 0));
		}
	}

	public ArrayList getARTransForAragingControl(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList data = null;
		try {
			data = pdARTransaction.getARTransForAragingControl(sc);
		} catch (ServerArchipelException e) {
			// On a data-access failure the error is handed to the handler and null is returned
			// instead of a list.
			data = null;
			ExceptionHandlerServer.handle(e);
		}
		return data;
	}

	public List<ARTransaction> getARTransForAragingControlForWebRCI(SelectionCriteria sc) throws ServerArchipelException {
		List<ARTransaction> data = null;
		try {
			data = pdARTransaction.getARTransForAragingControlForWebRCI(sc);
		} catch (ServerArchipelException e) {
			data = null;
			ExceptionHandlerServer.handle(e);
		}
		return data;
	}

	public int getARAggingMethod() throws ServerArchipelException {
		// Method 1 is the default when reading the ARAGINGMETHOD setting fails.
		int method = 1;

		try {
			method = systemSettingsAndModulesMgr.getIntSettingValue("ARAGINGMETHOD");

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "Error getting ARAGINGMETHOD System setting");
			method = 1;
		}
		return method;
	}

	public Date getStartDate(int minus, int currentMonth, int currentYear) {
		// Steps back minus months from the current month and wraps into the previous year; e.g.
		// month 2 minus 3 gives -1, which becomes month 11 of the prior year. Only one year of
		// wrap is handled, so minus must stay below currentMonth + 12.
		int month = currentMonth - minus;
		int year = currentYear;
		if (month <= 0) {
			month = 12 + month;
			year = currentYear - 1;
		}
		// The month passed on is zero-based, hence month - 1; the day is always the first.
		return ABSDateUtils.getDateFromYearMonthDay(year, month - 1, 1);
	}

	public void writeInLog(RALogFile log, String msg, int priority) {
		if (log != null) {
			log.write(msg, priority);
		}
	}

	public RouteControl getRouteControlForRouteAndDate(long routeID, Date deliveryDate) throws ServerArchipelException {
		RouteControl routecontrol = pdRouteControl.getRouteControlForRouteAndDate(routeID, deliveryDate);
		if (routecontrol != null) {
			/* 
			 * Additional information for RouteControl will be populated in other query
			 * Populate truckLoadNumber and finalizationStatus
			 */
			RouteControlExtraInfo routeControlExtraInfo = pdRouteControlExtraInfo.getTruckloadAndFinalizationStatus(routecontrol.getID());
			routecontrol.setRouteControlExtraInfo(routeControlExtraInfo);

			/* 
			 * Data from InvoiceHeader for RouteControl will be populated in other query
			 */
			routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(
					Transaction.getConnection(), routecontrol);
		}//end if
		return routecontrol;
	}//end method getRouteControlForRouteAndDate     

	public PersistentObject getInvoiceLine(long id) throws ServerArchipelException {
		InvoiceLine obj = pdInvoiceLine.getInvoiceLine(id);

		if (obj == null) {
			throw new NoDataFoundException("Invoice line does not exist!", "Invoice line does not exist!");
		}

		//reload Invoice Line Subtype Description
		if (obj.getInvoicelineSubTypeDescription() == null) {
			obj.setInvoicelineSubTypeDescription(pdInvoiceLine.getInvoiceLineSubTypeDescription(obj.getID()));
		}

		// if the invoice settlement is active the cost center is not loaded
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		// The manual-IH DB info is refreshed before the settlement flag is read, so the check sees
		// current data.
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		if (!invoiceManualMaintenance.isSettlementActive()) {
			obj.setCostCenter(pdInvoiceLine.getCostCenter(obj.getID()));
		}

		// Populate Taxgroup from the taxable country, unless the tax definition is US
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
		// The tax group is swapped for the one with the same code in the taxable country, only
		// outside the US tax definition and only when such a group exists.
		if (obj.getTaxGroup() != null && !isTaxDefinitionUS) {
			Country country = pdCountry.getTaxableCountry();
			if (country != null) {
				TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(obj.getTaxGroup().getCode(), country.getID());
				if (taxGroup != null) {
					obj.setTaxGroup(taxGroup);
				}
			}
		}//if - there is a taxgroup

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
			obj.setTotalTaxInvoiceLineExtraInfo(pdInvoiceLineExtraInfo.getTotalTax(id));
		}

		return obj;
	}//end method getInvoiceLine

	/**
	 * Checks if invoice line type is defined for the plant
	 * @param type
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isInvoiceLineTypeDefinedForPlant(int type) throws ServerArchipelException {
		return isInvoiceLineTypeDefinedForPlant(type, true);
	}//end method isInvoiceLineTypeDefinedForPlant

	/**
	 * Checks if invoice line type is defined for the plant
	 * @param type
	 * @param refresh True if the DB info for manual IH is refreshed
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isInvoiceLineTypeDefinedForPlant(int type, boolean refresh) throws ServerArchipelException {
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		if (refresh) {
			invoiceManualMaintenance.refreshDBInfoForManualIH();
		}
		// Only types 16, 17 and 18 are accepted; any other type throws.
		if (type == 17) {
			return invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant();
		} else if (type == 16) {
			return invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant();
		} else if (type == 18) {
			return invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant();
		} else {
			throw new ServerArchipelException("Wrong parameter: invoice line type " + type + "!", "Wrong parameter: invoice line type " + type + "!");
		}

	}//end method isInvoiceLineTypeDefinedForPlant

	/**
	 * Fills a new product invoice line from the given invoice line.
	 * @param invLine
	 * @param newInvoiceLine
	 * @throws ServerArchipelException
	 */
	public void fillInfoForInvoiceLineProduct(InvoiceLineProduct invLine, InvoiceLineProduct newInvoiceLine) throws ServerArchipelException {
		// inv header
		newInvoiceLine.setInvoiceHeader(invLine.getInvoiceHeader());
		// inv line type
		newInvoiceLine.setInvoiceLineType(pdInvoiceLineType.getInvoiceLineTypeForType(8));
		newInvoiceLine.setInvoiceLineSubType(0L);
		// code
		newInvoiceLine.setCode(invLine.getPLPC().getCustomCode() != null ? invLine.getPLPC().getCustomCode() : invLine.getPLPC().getProduct().getCode());
		// descr
		if (invLine.getPLPC().getCustomDescription() != null) {
			newInvoiceLine.setDescription(invLine.getPLPC().getCustomDescription());
		} else {
			// The product is loaded only when its description for the session language is missing,
			// so the next line can read it.
			if (invLine.getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()) == null) {
				pdProduct.load(invLine.getPLPC().getProduct());
			}
			newInvoiceLine.setDescription(invLine.getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()).getDescription());
		}
		// extend
		newInvoiceLine.setExtend(true);
		// discount %
		newInvoiceLine.setDiscountPercentage(0.0);
		// price
		PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		// The price is looked up as of today; without a price found, the new line keeps its
		// existing price.
		GenericPrice genericPrice = pdPrices.findPrice(3, invLine.getPLPC(), new java.sql.Date(System
				.currentTimeMillis()), false);
		if (genericPrice != null) {
			newInvoiceLine.setPrice(genericPrice.getPrice());
		}
		pdCustomer.load(newInvoiceLine.getInvoiceHeader().getCustomer());

		// States and tax authorities are loaded only when present with an empty code, i.e. when
		// only a reference is held.
		if (newInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null && "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getStates().getCode())) {
			pdStates.load(newInvoiceLine.getInvoiceHeader().getCustomer().getStates());
		}
		if (newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority() != null
				&& "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority().getTaxAuthorityCode())) {
			pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority());
		}
		if (newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority() != null
				&& "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority().getTaxAuthorityCode())) {
			pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority());
		}
		// The PLPC gets the fully loaded customer before it is used for tax group and special
		// charge lookups.
		invLine.getPLPC().setCustomer(newInvoiceLine.getInvoiceHeader().getCustomer());
		double billedQty;

		// Billing method 6 takes its percentage from the current BM6 inventory maintenance factor
		// instead of the PLPC source percentage; with no factor, level or percentage, the
		// percentage is 0 and the billed quantity becomes 0.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6) && invLine.getBillingMethod() == 6) {
			FactorsBM6 factorsBM6PLPCLevel = pdProductListPerCustomer.getBM6CurrentFactors(invLine.getPLPC().getID());
			double srcPercentageInventory = 0.0;
			if (factorsBM6PLPCLevel != null && factorsBM6PLPCLevel.getLevelBM6() != null && factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc() != null) {
				srcPercentageInventory = factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc().doubleValue();
			}
			billedQty = (invLine.getBilledQty() * srcPercentageInventory) / 100.0;
		} else {
			billedQty = (invLine.getBilledQty() * invLine.getPLPC().getSrcPercentageBilledQty()) / 100.0;
		}
		// The scaled quantity is a percentage of the source line's billed quantity, e.g. 7 billed
		// at 50% gives 3.5, which roundUpAutoReplQty turns into the whole quantity stored on the
		// new line.
		newInvoiceLine.setBilledQty(ABSNumberUtils.roundUpAutoReplQty(billedQty));
		// amount
		newInvoiceLine.setAmount(ABSNumberUtils.round(newInvoiceLine.getBilledQty() * newInvoiceLine.getPrice(), newInvoiceLine.getInvoiceHeader().getCustomer()
				.getCurrency().getInvoiceAmountDecimals()));
		newInvoiceLine.setAdjustmentReason(invLine.getAdjustmentReason());
		if (invLine.getAdjustmentReason() != null) {
			// The adjustment is worked out on the remaining items (billed plus adjustment
			// quantity), scaled by the same source percentage, and stored as the difference from
			// the already rounded billed quantity, so billed plus adjustment equals the scaled
			// remaining count.
			double noRemainingItems = invLine.getBilledQty() + invLine.getAdjustmentBilledQty();
			long noSrcItems = ABSNumberUtils.roundUpAutoReplQty((noRemainingItems * invLine.getPLPC().getSrcPercentageBilledQty()) / 100.0);
			newInvoiceLine.setAdjustmentBilledQty(noSrcItems - newInvoiceLine.getBilledQty());
			newInvoiceLine.setAdjustmentAmount(ABSNumberUtils.round(
					(newInvoiceLine.getBilledQty() + newInvoiceLine.getAdjustmentBilledQty()) * newInvoiceLine.getPrice(), newInvoiceLine.getInvoiceHeader().getCustomer()
							.getCurrency().getInvoiceAmountDecimals()));
		} else {
			newInvoiceLine.setAdjustmentBilledQty(0.0);
			newInvoiceLine.setAdjustmentAmount(0.0);
		}
		newInvoiceLine.setTaxGroup(pdTaxGroup.getRelatedTaxGroupForAutoReplacementInvoiceLineType(newInvoiceLine.getInvoiceHeader().getCustomer().getID(), invLine
				.getPLPC().getProduct().getID(), newInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID(), newInvoiceLine.getInvoiceLineType().getID()));
		// EU tax definitions, and US ones for non-taxable customers, get tax type 0; otherwise the
		// line type's tax type applies.
		String taxDefinition = "";
		taxDefinition = systemSettingsAndModulesMgr.getStringSettingValue("TAXDEFINITION");

		// no tax for EU, or for US when the customer is not taxable
		if ("EU".equals(taxDefinition) || ("US".equals(taxDefinition) && !newInvoiceLine.getInvoiceHeader().getCustomer().isTaxable())) {
			newInvoiceLine.setTaxType(0);
		} else {
			newInvoiceLine.setTaxType(newInvoiceLine.getInvoiceLineType().getTaxType());
		}
		newInvoiceLine.setSubjectToMinimum(invLine.getInvoiceLineType().isIncludeInMinimumCalc());

		newInvoiceLine.setRemark(null);
		newInvoiceLine.setProcessingBusinessUnit(invLine.getProcessingBusinessUnit());
		newInvoiceLine.setTurnoverGroup(invLine.getProduct().getReplacementTurnoverGroup());

		//special charges
		newInvoiceLine.setAllSpecialCharges(getSpecialChargeCollection(newInvoiceLine));

		//relation: PLPC & product
		newInvoiceLine.setPLPC(invLine.getPLPC());
		newInvoiceLine.setProduct(invLine.getPLPC().getProduct());

		//finishing method
		newInvoiceLine.setFinishingMethod(invLine.getPLPC().getFinishingMethod());
		//size definition
		newInvoiceLine.setSizeDefinition(invLine.getPLPC().getSizeDefinition());

		newInvoiceLine.setProductListPerCustomer(new ProductListPerCustomer(invLine.getPLPC().getID()));
		newInvoiceLine.setWeighingCategory(null);
		//wearer employment
		newInvoiceLine.setWearerEmployment(null);

		newInvoiceLine.setInventoryQty(0.0);
		newInvoiceLine.setInvoiceQtyColumn(0L);

		newInvoiceLine.setDeliveredQty(0.0);

		newInvoiceLine.setProductGroup(invLine.getProductGroup());
		newInvoiceLine.setAbusedQuantity(0L);
		newInvoiceLine.setSoilQuantity(0L);
		newInvoiceLine.setSoilCountMethod(0);
		newInvoiceLine.setDelayedEvenExchange(0);
		newInvoiceLine.setReplacementPrice(0.0);

		newInvoiceLine.setQtyOverUnderUse(0.0);
		newInvoiceLine.setPriceFactor(invLine.getPriceFactor());
		newInvoiceLine.setBillingMethod(invLine.getBillingMethod());
		newInvoiceLine.setTimestamp(new Timestamp(System.currentTimeMillis()));
		newInvoiceLine.setSystemUserID(getSession().getSysUserProfile().getID());
	}//end method fillInfoForInvoiceLineProduct

	/**
	 * Retrieves all special charges that have been checked and created for the given invoiceline
	 * @param invoiceLine The invoice line for which to create the list of special charges
	 * @return List of special charges
	 * @throws ServerArchipelException
	 */
	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException {
		return getSpecialChargeCollection(invoiceLine, true);
	}//end method getSpecialChargeCollection

	/**
	 * Retrieves all special charges that have been checked and created for the given invoiceline
	 * @param invoiceLine The invoice line for which to create the list of special charges
	 * @param refresh True if the DB info for manual IH is refreshed
	 * @return List of special charges
	 * @throws ServerArchipelException
	 */
	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine, boolean refresh) throws ServerArchipelException {
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		if (refresh) {
			invoiceManualMaintenance.refreshDBInfoForManualIH();
		}

		return invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine);

	}//end method getSpecialChargeCollection

	/**
	 * Cancels an invoice header together with its split-up invoices and deletes the
	 * unrelated loans that belong to their packing notes.
	 * @param invoiceHeaderToCancel
	 * @throws ServerArchipelException
	 */
	public void cancelInvoiceHeader(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
		ArrayList routeControls = new ArrayList();
		ArrayList addInvoices = null;
		// Split-up invoices are looked up only when the header has a split-up code and a customer;
		// the lookup then also reads frequency and business unit, which must be set.
		if (invoiceHeaderToCancel.getSplitUpCode() != null && invoiceHeaderToCancel.getCustomer() != null) {
			addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(
					invoiceHeaderToCancel.getID(), invoiceHeaderToCancel.getCustomer().getID(),
					invoiceHeaderToCancel.getInvoiceDate(),
					invoiceHeaderToCancel.getInvoiceFrequency().getID(),
					invoiceHeaderToCancel.getInvoiceBusinessUnit().getID());
		}
		if (addInvoices == null) {
			addInvoices = new ArrayList();
		}
		// The header being cancelled is always added last, so the list holds at least one invoice
		// even when no split-up invoices exist or the split-up lookup is skipped.
		addInvoices.add(invoiceHeaderToCancel);

		for (Iterator it = addInvoices.iterator(); it.hasNext();) {
			InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
			// Route controls are collected without duplicates, since several split-up invoices can
			// share one route control.
			if (invoiceHeader.getRouteControl() != null && (!routeControls.contains(invoiceHeader.getRouteControl()))) {
				routeControls.add(invoiceHeader.getRouteControl());
			}
			//delete the unrelated loans linked to the invoice's packing note
			long packingNoteID = -1;
			try {
				packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(), 5);
			} catch (ExhaustedResultSetException e) {
				//no packing note for this invoice
			}
			// Only a positive ID counts as a packing note; -1 stays when the lookup finds none
			// (ExhaustedResultSetException), so invoices without a packing note skip the loan
			// cleanup.
			if (packingNoteID > 0) {
				PackingNote packingNote = new PackingNote(packingNoteID);
				pdPackingNote.loadInfo(packingNote);
				//get reference to an invoice, in case if it is null, use invoice header number
				String referenceNumber = packingNote.getReferenceNumber();
				// A blank or whitespace-only reference falls back to the invoice number, so loans
				// are deleted by the same reference either way.
				if (referenceNumber == null || "".equals(referenceNumber.trim())) {
					referenceNumber = String.valueOf(invoiceHeader.getInvoiceNumber());
				}
				//delete the unrelated loans for this reference number and customer
				if (invoiceHeader.getCustomer() != null) {
					pdUnrelatedLoan.deleteUnrelatedLoans(packingNote.getDeliveryDate(), referenceNumber, invoiceHeader.getCustomer().getID());
				}
			}
		}
		// Additional info is cleaned before the headers are cancelled, and the route control
		// amounts and statuses are updated after it, all over the same invoice list.
		pdInvoiceHeader.cleanAdditionalInfo(addInvoices, false);
		pdInvoiceHeader.cancelInvoiceHeader(addInvoices);
		// The credit-line links and rebill adjustments are reset only for the header passed in,
		// not for its split-up invoices.
		pdInvoiceLine.removeCreditInvoiceLineIDFromOriginalLines(invoiceHeaderToCancel.getID());
		pdInvoiceLine.resetReBillAdjustmentLinesForCancelInvoice(invoiceHeaderToCancel.getID());
		pdInvoiceHeader.updateRCPrebillAndPayThisAmount(addInvoices);

		pdSoilTicket.deleteSoilTickets(invoiceHeaderToCancel.getInvoiceNumber());
		if (pdInvoiceHeader.existsInvoiceLinesFinanceCharge(invoiceHeaderToCancel.getID())) {
			pdInvoiceHeader.updateFinanceChargeForCancel(invoiceHeaderToCancel);
		}
		//perform the updates in the routecontrol statuses related to the invoices that are canceled
		pdInvoiceHeader.resetRCInvoiceStatus(addInvoices);

		pdWearerInventory.updateWearerInventoryForSwingSuitInvoicing(invoiceHeaderToCancel.getID());
	}
}
