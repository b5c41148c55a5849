package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceHeaderCurrency;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDCurrency pdCurrency;
	private IPDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@SuppressWarnings("unused")
	@AbsTransactional(doCommit = true)
	public long addManualCreditInvoiceHeader(List<InvoiceHeader> invoiceHeaders, boolean restoreCutOff) throws ServerArchipelException {
		// -1 is the return value when no credit header is created.
		long id = -1;
		List<InvoiceHeader> temp = new ArrayList<InvoiceHeader>();

		// in case @invoiceHeaders have been created by invoking a credit from a
		// split invoice than the split invoice must be removed from the
		// selection
		Iterator itH1 = invoiceHeaders.iterator();
		boolean restoreCutOffDate = false;
		String invoiceRemark = null;
		String internalRemark = null;
		ReasonCode creditReasonCode = null;
		while (itH1.hasNext()) {
			InvoiceHeader originalInvoiceHeader = (InvoiceHeader) itH1.next();
			// These values are captured before load() because reloading the header overwrites them
			// with the stored values; they are written back right after, so the caller's paid
			// flag, comments and credit reason survive the reload.
			restoreCutOffDate = originalInvoiceHeader.isAlreadyPaid();
			invoiceRemark = originalInvoiceHeader.getInvoiceComments();
			internalRemark = originalInvoiceHeader.getInternalRemark();
			creditReasonCode = originalInvoiceHeader.getInvoiceHeaderReason() != null ? originalInvoiceHeader.getInvoiceHeaderReason().getCreditReasonCode() : null;
			
			//this line must reset totals from @originalInvoiceHeader
			pdInvoiceHeader.load(originalInvoiceHeader);
			//restore the cutoff date
			originalInvoiceHeader.setAlreadyPaid(restoreCutOffDate);
			
			originalInvoiceHeader.setInvoiceComments(invoiceRemark);
			originalInvoiceHeader.setInternalRemark(internalRemark);
			//restore the credit reason
			if (creditReasonCode != null) {
				// A reason object is created only when a credit reason has to be carried over; a
				// header without a reason and without a captured code stays without one.
				if (originalInvoiceHeader.getInvoiceHeaderReason() == null) {
					originalInvoiceHeader.setInvoiceHeaderReason(new InvoiceHeaderReason());
				}
				originalInvoiceHeader.getInvoiceHeaderReason().setCreditReasonCode(creditReasonCode);
			}
			temp.add(originalInvoiceHeader);
		}

		Set<InvoiceHeader> splitInvoicesToRemove = new HashSet<InvoiceHeader>();
		// Every ordered pair is tested, including each header against itself, so a header is
		// dropped whenever any selected header reports it as a split-up of itself; removal happens
		// after the scan so indexes stay valid during both loops.
		for (int i = 0; i < temp.size(); i++) {
			for (int j = 0; j < temp.size(); j++) {
				if (billingService.isSplitUpInvoice(temp.get(i),temp.get(j)))
					splitInvoicesToRemove.add(temp.get(j));
			}
		}
		if (!splitInvoicesToRemove.isEmpty()) {
			temp.removeAll(splitInvoicesToRemove);
		}

		
		Iterator itH = temp.iterator();
		long childInvoiceID;
		List<String> comments = new ArrayList<String>();
		while (itH.hasNext()) {
			InvoiceHeader originalInvoiceHeader = (InvoiceHeader) itH.next();
			comments.clear();
			comments.add(originalInvoiceHeader.getInvoiceComments());
			comments.add(originalInvoiceHeader.getInternalRemark());
			creditReasonCode = null;
			if (originalInvoiceHeader.getInvoiceHeaderReason() != null && originalInvoiceHeader.getInvoiceHeaderReason().getCreditReasonCode() != null) {
				creditReasonCode = originalInvoiceHeader.getInvoiceHeaderReason().getCreditReasonCode();
			}
			// A header whose parent id equals its own id is treated as a consolidated parent: each
			// child is credited first, then the parent itself is credited with the third argument
			// false instead of true.
			if (originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID()) {
				@SuppressWarnings("rawtypes")
				ArrayList childInvoices = pdInvoiceHeader.getChildsOfConsolidatedInvoice(originalInvoiceHeader.getID());
				if (childInvoices != null && !childInvoices.isEmpty()) {
					@SuppressWarnings("unchecked")
					Iterator<Long> it = childInvoices.iterator();
					List<String> childComments;
					while (it.hasNext()) {
						childInvoiceID = it.next();
						// the list holds id and invoice number pairs; the number is skipped
						it.next();
						InvoiceHeader originalChildInvoiceHeader = new InvoiceHeader(childInvoiceID);
						pdInvoiceHeader.load(originalChildInvoiceHeader);
						childComments = new ArrayList<String>();
						//must set similar comments of the child credit
						String invoiceCommentsChild = originalInvoiceHeader.getInvoiceComments().replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(originalChildInvoiceHeader.getInvoiceNumber()));
						String internalCommentsChild = originalInvoiceHeader.getInternalRemark().replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(originalChildInvoiceHeader.getInvoiceNumber()));
						childComments.add(invoiceCommentsChild);
						childComments.add(internalCommentsChild);
						
						billingService.addManualCreditInvoiceHeaderAndAddInvoices(originalChildInvoiceHeader, originalInvoiceHeader.isAlreadyPaid(), true, childComments, creditReasonCode);
					}
				}
				// Only the id from the last credit created in the loop is returned; -1 comes back
				// when every header was filtered out or the input list was empty.
				id = billingService.addManualCreditInvoiceHeaderAndAddInvoices(originalInvoiceHeader,originalInvoiceHeader.isAlreadyPaid(), false, comments, creditReasonCode);
  
			} else
				id = billingService.addManualCreditInvoiceHeaderAndAddInvoices(originalInvoiceHeader, originalInvoiceHeader.isAlreadyPaid(), true, comments, creditReasonCode);
		}
		return id;
	}
	
	/**
	 * Stores a changed invoice line and then recalculates dependent data in a fixed order:
	 * currencies, cost centers, special charges, minimum amount, tax lines, Vertex actions, header
	 * amounts and header currency. Later steps read amounts written by earlier ones.
	 */
	@AbsTransactional(doCommit = true)
	public void updateManualInvoiceLine(InvoiceLine obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateTaxLines, boolean updateCreditSqueezeAmount) throws ServerArchipelException {
		try {
			InvoiceLine invoiceLine = obj;
			InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
			invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceLine.getInvoiceHeader().getCustomer().getID());
			if(invoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
				invoiceManualMaintenance.loadStatesTaxGroup(invoiceLine.getInvoiceHeader().getCustomer().getStates());
			}
			// The timestamp check runs before any write, so a header changed by another user ends
			// in RecordChangedException, reported below with the msgInvoiceChanged text.
			pdInvoiceHeader.checkTimestamp(invoiceLine.getInvoiceHeader());
			
			boolean isPWBClientInvoice = invoiceLine.getInvoiceHeader().getInvoiceHeaderClient() != null;
			CostCenter oldCostCenter = null;
			//if product type is Activity check if cost center was changed and is not null
			if(!isPWBClientInvoice && !invoiceManualMaintenance.isSettlementActive() && invoiceLine.getInvoiceLineType().getType() == 15) {
				// The old cost center is read before store() overwrites it; it is passed on to the
				// tax group update below.
				oldCostCenter = pdInvoiceLine.getCostCenter(invoiceLine.getID());
				if(oldCostCenter != null
						&& invoiceLine.getCostCenter() != null
						&& !oldCostCenter.equals(invoiceLine.getCostCenter())){
					//if yes, delete the cost center info of the invoice line
					pdInvoiceLine.deleteCostCenterInfo(invoiceLine.getID());
				}
			}
			
			// update Invoice Line
			pdInvoiceLine.store(invoiceLine);

			Currency plantCountryCurrency = null;
			Currency customerInvoiceCurrency = null;
			ArrayList<Currency> currencies = null;
			
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				customerInvoiceCurrency = invoiceLine.getInvoiceHeader().getCustomer().getInvoiceCurrency();
				plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceLine.getInvoiceHeader().getInvoiceBusinessUnit().getID());
				invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceLine.getInvoiceHeader().getCustomer());
				invoiceManualMaintenance.setCustomerInvoiceCurrency(customerInvoiceCurrency);
				invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
				currencies = new ArrayList<Currency>();
				currencies.add(invoiceLine.getInvoiceHeader()
						.getCurrency());
				currencies.add(customerInvoiceCurrency);
				currencies.add(plantCountryCurrency);
				boolean sameCurrency;
				Currency currency;
				// Indexes 0 to 2 are the invoice currency type values: header currency, customer
				// invoice currency and plant currency, in the order they were added. Null entries
				// are skipped, but the index still matches the position.
				for (int i = 0; i <= 2; i++) {
					currency = currencies.get(i);
					if(currency!=null) {
						sameCurrency = currency.equals(invoiceLine.getInvoiceHeader().getCurrency());
						InvoiceHeaderCurrency ihc = new InvoiceHeaderCurrency(invoiceLine.getInvoiceHeader().getID());
						ihc.setCurrency(currency);
						ihc.setInvoiceCurrencyType(i);
						pdInvoiceHeaderCurrency.load(ihc);
						// The exchange rate comes from the stored header currency record of the
						// same type, so the line currency is built with the rate already saved for
						// this invoice.
						currency.setExchangeRate(ihc.getExchangeRate());								
						
						invoiceManualMaintenance.createOrUpdateInvoiceLineCurrency(invoiceLine, false, currency, i, sameCurrency);
					}
				}
			}
			
			if(!isPWBClientInvoice){
				// create cost center records when a cost center is set
				if (!invoiceManualMaintenance.isSettlementActive()) {
					if (invoiceLine.getCostCenter() != null) {
						invoiceManualMaintenance.createCostCenterRecords(invoiceLine);
					}
				}
				
				// set all special charges collection of the IL
				invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));
				
				// Update Special Charge
				if (updateSpecialCharges) {
					// Special charge price lists are fetched with the fixed code 10 for the
					// customer, valid at the invoice end date.
					List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(
							PricesPDHelper.class).getAllActivePriceLists(
									invoiceLine.getInvoiceHeader().getCustomer(),
									10,
									invoiceLine.getInvoiceHeader().getEndDate(),
									PriceListPerCustomer.class);
					invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine, true, updateTaxLines, specialChargePriceLists, false);
					boolean isPartialCredit = false;
					if (invoiceLine.getInvoiceHeader()
							.getCreditedInvoiceHeader() != null) {
						// The line counts as a partial credit only when the credited header has
						// credited value 3.
						isPartialCredit = invoiceLine.getInvoiceHeader().getCreditedInvoiceHeader().getCredited() == 3;
					}
					// The processing business unit falls back to the invoice business unit when
					// the line has none.
					long processBUid = (invoiceLine.getProcessingBusinessUnit() == null) ? 
							invoiceLine.getInvoiceHeader().getInvoiceBusinessUnit().getID() : invoiceLine.getProcessingBusinessUnit().getID();
					invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLine.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists, processBUid, isPartialCredit);
					invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceLine.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
				}
			}			
			
			// Update Minimum Invoice Amount
			if (updateForMinimumInvoiceAmount) {
				// currencies stays null when the invoice currency module is off.
				invoiceManualMaintenance.updateMinimumInvoiceAmountLines(
						invoiceLine.getInvoiceHeader(), true,
						updateTaxLines, false, false, currencies);
			}
			
			// Cost center records are created again after the special charge and minimum amount
			// updates, with the same conditions as the first call.
			if(!isPWBClientInvoice){
				// create cost center records when a cost center is set
				if (!invoiceManualMaintenance.isSettlementActive()) {
					if (invoiceLine.getCostCenter() != null) {
						invoiceManualMaintenance.createCostCenterRecords(invoiceLine);
					}
				}
			}
			
			if (updateTaxLines) {
				invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLine, true, true, oldCostCenter, currencies);
			}
			
			actionsForVertexWhenChangingAnInvoice(invoiceLine);
			
			// update Invoice Header Amounts
			pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLine.getInvoiceHeader(), true, true, true, updateCreditSqueezeAmount);
			InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
			
			// Update invoiceheadercurrency
			if (systemSettingsAndModulesMgr
					.hasModule(ABSModules.INVOICECURRENCY)) {
				// The header is reloaded so the currency records are built from the amounts that
				// were just updated.
				pdInvoiceHeader.load(invoiceHeader);
				invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(
						invoiceHeader, false);
			}
			

		} catch (RecordChangedException ex) {
			// The exception is rethrown with the localized msgInvoiceChanged message; any other
			// ServerArchipelException passes through unchanged.
			throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"));
		} 
	}
	
	/**
	 * Next actions must be performed by Vertex Module when changing manually an invoice header
	 * @param invoiceLine, has al data of the modified invoice line and invoice header
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("unused")
	public void actionsForVertexWhenChangingAnInvoice(InvoiceLine invoiceLine) throws ServerArchipelException {
		// Nothing happens unless the VERTEXTAX module is active.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
			Main.getBean(VertexCalculateTaxService.class).actionsWhenChangingAnInvoice(invoiceLine.getInvoiceHeader().getID());
		}
	}
	
	/**
	 * Method for inserting a new invoice line.
	 * 
	 * @param valueObject
	 * @param updateForMinimumInvoiceAmount
	 * @param updateSpecialCharges
	 * @param updateTaxLines
	 * @return the added invoice line product
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public InvoiceLineProduct addManualInvoiceLineProduct(
			InvoiceLineProduct valueObject,
			boolean updateForMinimumInvoiceAmount,
			boolean updateSpecialCharges,
			boolean updateTaxLines
			) throws ServerArchipelException {

		InvoiceLineProduct ilp = null;
		ArrayList<Currency> currencies = null;
		try {
			
			// The timestamp is checked before anything is written, so a concurrent change aborts
			// the insert with RecordChangedException.
			pdInvoiceHeader.checkTimestamp(valueObject.getInvoiceHeader());
			boolean isPWBClientInvoice = valueObject.getInvoiceHeader()
					.getInvoiceHeaderClient() != null;
			
			InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
			invoiceManualMaintenance.refreshDBInfoForManualIH(valueObject.getInvoiceHeader().getCustomer().getID());
			if (systemSettingsAndModulesMgr
					.hasModule(ABSModules.INVOICECURRENCY)) {
				invoiceManualMaintenance.setRoundTotalAmntInvoice(valueObject.getInvoiceHeader().getCustomer());
				// Plant and customer currencies are set only when the maintenance bean has no
				// plant currency yet; an existing value is reused.
				if (invoiceManualMaintenance.getPlantCountryCurrency() == null) {
					Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(valueObject.getInvoiceHeader().getInvoiceBusinessUnit().getID());
					invoiceManualMaintenance.setCustomerInvoiceCurrency(valueObject.getInvoiceHeader().getCustomer().getInvoiceCurrency());
					invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
				}
				currencies = new ArrayList<Currency>();
				currencies
						.add(valueObject.getInvoiceHeader().getCurrency());
				currencies.add(invoiceManualMaintenance
						.getCustomerInvoiceCurrency());
				currencies.add(invoiceManualMaintenance.getPlantCountryCurrency());
			}
			if(valueObject.getInvoiceHeader().getCustomer().getStates() != null) {
				invoiceManualMaintenance.loadStatesTaxGroup(valueObject.getInvoiceHeader().getCustomer().getStates());
			}
			// The third argument reports whether the invoice currency module is active, so
			// currency lines are only handled when it is.
			ilp = invoiceManualMaintenance.addManualInvoiceLineProduct(valueObject, updateTaxLines, systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY));
			
			// Update Special Charge
			if(!isPWBClientInvoice && updateSpecialCharges){
				
				List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(
						PricesPDHelper.class).getAllActivePriceLists(
								valueObject.getInvoiceHeader().getCustomer(),
								10,
								valueObject.getInvoiceHeader().getEndDate(),
								PriceListPerCustomer.class);
											
				invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(ilp, true, updateTaxLines, specialChargePriceLists, false);
				invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(valueObject.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists, false);
				invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(valueObject.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
			}
			
			// Update Minimum Invoice Amount
			if (updateForMinimumInvoiceAmount) {
				invoiceManualMaintenance.updateMinimumInvoiceAmountLines(
						valueObject.getInvoiceHeader(), true,
						updateTaxLines, false, false, currencies);
			}
			
			if (updateTaxLines) {
				invoiceManualMaintenance.createOrUpdateTaxGroupLines(valueObject, true,
						updateTaxLines, null, currencies);
			}
			
			actionsForVertexWhenChangingAnInvoice(valueObject);
			
			// The header is reloaded before the amounts are recomputed, so the update works on
			// stored values that include the new line and its charges.
			pdInvoiceHeader.load(valueObject.getInvoiceHeader());
			// updateTaxLines is passed in the position that updateManualInvoiceLine fills with
			// updateCreditSqueezeAmount.
			pdInvoiceHeader.updateInvoiceHeaderAmounts(valueObject.getInvoiceHeader(), true, true, true, updateTaxLines);
			
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)){
				invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(valueObject.getInvoiceHeader(),false);
			}
			
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(),
					getResourceBundle().getString("msgInvoiceChanged"));
		} catch (SeqNextValFailure snvfe){
			throw snvfe;
		}
		return ilp;
	}
	
}
