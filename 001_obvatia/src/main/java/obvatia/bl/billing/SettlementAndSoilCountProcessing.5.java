package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceUtilityBean;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject {

	private IPDInvoiceLine pdInvoiceLine;
	private IPDARTransaction pdARTransaction;
	private IPDARTransactionType pdARTransactionType;
	private IPDTaxGroup pdTaxGroup;
	private IPDWearerInventory pdWearerInventory;
	private IPDCreditCardTransaction pdCreditCardTransaction;
	private IPDCashApplication pdCashApplication;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	private double processReChargeLossAfterCreditingNonGarment(InvoiceLineProduct invoiceline, boolean hasToUpdateProductListPerCustomerForProcessLossInvoiceLine) throws ServerArchipelException {
		// The default is the net quantity. For example, billed 5 with adjustment -2 gives 3.
		double quantityReturned = invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty();

		if(hasToUpdateProductListPerCustomerForProcessLossInvoiceLine) {
			// The setting is only consulted for credited lines, meaning a negative adjustment or a
			// full credit.
			if (invoiceline.getAdjustmentBilledQty() < 0 || invoiceline.isFullCreditAmount()) {
	         	switch (getIntSettingValue("RECHARGELOSSAFTERCREDITNG")) {
	         		case 0:
	         			// Mode 0: a full credit gives 0; otherwise the billed quantity is used and
	         			// the adjustment ignored. Billed 5 with adjustment -2 gives 5.
	         			quantityReturned = invoiceline.isFullCreditAmount() ? 0 : invoiceline.getBilledQty();break;
	         		
	         		case 1:
	         			// Mode 1: a full credit gives 0; otherwise the net quantity is kept.
	         			// Billed 5 with adjustment -2 gives 3.
	         			quantityReturned = invoiceline.isFullCreditAmount() ? 0 : invoiceline.getBilledQty() +	invoiceline.getAdjustmentBilledQty();break;
	         					
	         		case 2:
	         			// Mode 2: the billed quantity is used even when the line is fully
	         			// credited.
	         			quantityReturned = invoiceline.getBilledQty();break;
	         		
	         		// An unknown setting value is only logged, and the net quantity from above is
	         		// returned.
	         		default: ExceptionHandlerServer.handleWithLogOnly(new Exception(), "SystemSetting.RECHARGELOSSAFTERCREDITNG");
	         	}
	        }			
		}
		
		return quantityReturned;
	}

	private void createCreditCardTransaction(InvoiceHeader invoice, ARTransaction ar) throws ServerArchipelException {
		CreditCardTransaction cct = new CreditCardTransaction();
		cct.setCreationDate(new java.sql.Date(System.currentTimeMillis()));
		cct.setBusinessUnit(getCurrentBusinessUnit());
		// The origin and status codes are fixed values; the null export timestamp marks the record
		// as not yet exported.
		cct.setOrigin(5);
		cct.setInvoiceHeader(invoice);
		cct.setArtransaction(ar);

		cct.setProfileNumber(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getProfileNumber());
		cct.setMerchantID(getCurrentBusinessUnit().getMerchantId());

		cct.setStatus(0);
		cct.setLastExportTimestamp(null);
		pdCreditCardTransaction.create(cct);
	}

	private ARTransaction createARTransactionForPaymentWhenPaymentIsNotClosed(InvoiceHeader invoice) throws ServerArchipelException {
		ARTransaction ar = new ARTransaction();
		ar.setBusinessUnit(getCurrentBusinessUnit());
		ar.setBillToCustomerLinK(new CustomerLink(invoice.getCustomer().getDebtor().getID()));
		ar.setDelToCustomerLink(null);
		ar.setArtransactionDate(invoice.getInvoiceDate());
		ar.setDebitCredit("C");
		// The transaction type is looked up by debit/credit "C" together with code 5, matching the
		// credit set on the line above.
		ARTransactionType arTransactionType = new ARTransactionType(pdARTransactionType.getARTransactionTypeID("C", 5));
		ar.setARTransactionType(arTransactionType);
		ar.setCurrency(invoice.getCustomer().getDebtor().getCurrency());
		
		if(invoice.getPaymentDiscount() == 0)
			ar.setAmount(invoice.getPayThisAmount());
		else
			ar.setAmount(invoice.getPayThisAmount() - ABSNumberUtils.round(invoice.getPayThisAmount() * (invoice.getPaymentDiscount() / 100), ar.getCurrency().getInvoiceAmountDecimals()));
		
		ar.setRoute(null);
		ar.setPaymenttype(invoice.getCustomer().getDebtor().getPaymentMethod());
		// The invoice is referenced only through the remit identification text. The invoice number
		// is 0 and the header is null.
		ar.setRemitIdentification(String.valueOf(invoice.getInvoiceNumber()));
		ar.setInvoiceNumber(0L);
		
		ar.setRemark(null);
		ar.setRemitBatch(null);
		ar.setInvoiceHeader(null);
		ar.setOrigin(3);
		ar.setIsOpen_YN(true);
		// The generated ID is stored on the object so the returned transaction can be linked to
		// other records.
		ar.setID(pdARTransaction.create(ar));
		return ar;
	}

	private void processResetFlags(InvoiceHeader invoice, InvoiceLineProduct invoiceline) throws ServerArchipelException {
		List<Long> wearerInventoriesChargedForLoss = pdInvoiceLine.getWearerInventoriesToCreditLossChargeLine(invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(),
																											  (invoiceline.getWearerEmployment()  != null ? invoiceline.getWearerEmployment().getID() : 0L));
		// With no inventories charged for loss there is nothing to reset, so the inventory lookup
		// is skipped.
		if (wearerInventoriesChargedForLoss == null || wearerInventoriesChargedForLoss.isEmpty()) {
			return;
		}

		// Lost Charged ?
		int rechargeLossAfterCredit = getIntSettingValue("RECHARGELOSSAFTERCREDIT");
		// Setting 1 resets flags for any credited line. Setting 0 resets them only when the net
		// quantity reaches 0. Any other value resets nothing.
		if  ((rechargeLossAfterCredit == 1 && (invoiceline.getAdjustmentBilledQty() < 0 || invoiceline.isFullCreditAmount())) ||
			 (rechargeLossAfterCredit == 0 && (invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty()) == 0))	   {

			List<WearerInventory> wearerInv = pdWearerInventory.fillInfoForWearerInv(wearerInventoriesChargedForLoss);
			resetFlags(invoice, invoiceline, wearerInv);
		}
	}
	
	private void processApplyOpenPaymentToInvoice(ProxyCallbackProgressListenerWithLogger proxyPL, InvoiceHeader invoice, long arTransID, ABSResourceBundle resSettlement) throws ServerArchipelException {
		// Nothing to apply when no open payment value is used
		if(invoice.getOpenPaymentValueUsed() <= 0)
			return;

		// A setting value of 0 turns off automatic use of open payments.
		if(getIntSettingValue("RAAUTOUSECODOPENPAYMENT") == 0)
			return;

		proxyPL.setMessage(resSettlement.getString("msgProcessApplyOpenPaymentToInvoiceStarted"));

		List<ARTransaction> customerOpenPaymentsList = pdARTransaction.getOpenPaymentsARTransactionListForCustomerID(invoice.getCustomer().getID());

		// loop the open payments
		double totalAmountToBeApplied = invoice.getOpenPaymentValueUsed();
		for(ARTransaction openPaymentARTransaction : customerOpenPaymentsList) {
			// Each payment applies the smaller of its open amount and what remains. For example,
			// remaining 100 with open 60 applies 60, leaving 40 for the next payment.
			double toApply = openPaymentARTransaction.getAmountOpenDifference() <= totalAmountToBeApplied ? openPaymentARTransaction.getAmountOpenDifference() : totalAmountToBeApplied;
			// The cash application reads its amount from this field, so it must be set before the
			// call below.
			openPaymentARTransaction.setTotalAppliedAmount(toApply);
			
			// Each applied open payment creates one cash application against the invoice's AR
			// transaction.
			createCashApplicationForOpenPayment(proxyPL, openPaymentARTransaction, arTransID, resSettlement);

			
			totalAmountToBeApplied -= openPaymentARTransaction.getAmountOpenDifference();
			if (totalAmountToBeApplied <= 0)
				break;
		}
		
		proxyPL.setMessage(resSettlement.getString("msgProcessApplyOpenPaymentToInvoiceFinished"));
	}

	private void createCashApplicationForOpenPayment(ProxyCallbackProgressListenerWithLogger proxyPL, ARTransaction openPayment, long arTransID, ABSResourceBundle resSettlement) throws ServerArchipelException {

		// Create the Cash Application
		CashApplication cashApplication = new CashApplication();
		// The credit side is the open payment and the debit side is the invoice's AR transaction
		// given by ID.
		cashApplication.setCreditARTransaction(openPayment);			// the open payment
		cashApplication.setDebitARTransaction(new ARTransaction(arTransID));
		cashApplication.setApplyDate(new java.sql.Date(System.currentTimeMillis()));
		cashApplication.setAmount(openPayment.getTotalAppliedAmount());
		cashApplication.setUnapplyDate(null);
		cashApplication.setUnapplyTimestamp(null);
		// -1 stands for "no unapply user", consistent with unapplied being false and the unapply
		// dates being null.
		cashApplication.setUnapplySystemUserID(-1L);
		cashApplication.setUnapplied_YN(false);
		cashApplication.setApplyTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		cashApplication.setApplySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		cashApplication.setOrigin((byte) 2);
		pdCashApplication.create(cashApplication);

		proxyPL.setMessage(MessageFormat.format(resSettlement.getString("msgProcessApplyOpenPaymentToInvoiceCashApplicationCreated"), cashApplication.getID()));
	}

	public void updateTurnoverGroupForInvoiceLineWithLoadedTurnoverGroups(ProxyCallbackProgressListenerWithLogger proxyPL, TaxAuthoritiesDTO taxAuthoritiesUS, InvoiceHeader invoiceHeader) throws ServerArchipelException {

		TurnoverGroup[] turnoverGroupsPerSubtypesRepair;
		HashMap turnoverGroupsPerSubtypesEmblem;
		TurnoverGroup[] turnoverGroups;

		SettlementUtilityBean settlementUtilityBean = Main.getBean(SettlementUtilityBean.class);
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
		boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
		boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);
		// invoice line types and their turnover groups
		Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes = Main.getBean(InvoiceUtilityBean.class).retrieveTurnoverGroupPerInvoiceLineType();

		List<InvoiceHeader> invoiceHeaders = new ArrayList<>();
		invoiceHeaders.add(invoiceHeader);
		// Turnover groups are checked for this single invoice before the groups per subtype are
		// loaded.
		settlementUtilityBean.checkTurnOverGroups(isUseTurnoverGroup, hasVertexTax(), isTaxDefinitionUS, invoiceHeaders, ServerSessionMgr.getCurrentSession());

		turnoverGroupsPerSubtypesRepair = settlementUtilityBean.getTurnOverGroupsForRepair(hasVariableServices);
		turnoverGroupsPerSubtypesEmblem = settlementUtilityBean.getTurnOverGroupsForEmblem();
		turnoverGroups = settlementUtilityBean.getTurnOverGroups();
	
		List<TaxGroup> taxGroups = pdTaxGroup.loadTaxGroupsForCountry(invoiceHeader.getCustomer().getCountry().getID());

		// Object used to process an Invoice Line for switching the Turnover Group
	    TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing = Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);

		try {
			// The cast requires the invoice lines to be held in an ArrayList.
			for (InvoiceLine il : (ArrayList<InvoiceLine>)invoiceHeader.getInvoiceLines()) {
				updateTurnoverGroupForInvoiceLine(proxyPL, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, taxGroups, taxAuthoritiesUS, il, turnoverGroupForInvoiceLineProcessing,
													turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableServices);
	     	}	
			
		} catch (Exception e) {
			// Any failure on a line is passed to the handler here instead of being thrown to the
			// caller; lines after the failing one are not processed.
			ExceptionHandlerServer.handle(e);
		}
	}

	private void updateTurnoverGroupForInvoiceLines(ProxyCallbackProgressListenerWithLogger proxyPL, TurnoverGroup[] turnoverGroupsPerSubtypesRepair, HashMap turnoverGroupsPerSubtypesEmblem,
			TurnoverGroup[] turnoverGroups, List<TaxGroup> taxGroups, TaxAuthoritiesDTO taxAuthoritiesUS, TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing,
			List<InvoiceLine> invoiceLines, Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes, boolean isTaxDefinitionUS, boolean hasVariableServices) throws ServerArchipelException {

		// These caches are shared across all lines, so each product, weighing category and key is
		// resolved once per call.
		Map<Long, Product> cachedProducts = new HashMap<>();
		Map<Long, WeighingCategory> cachedWeighingCategories = new HashMap<>();
		Map<TurnoverGroupKey, TurnoverGroupValue> cachedTurnoverGroups = new HashMap<>();
		// Fallback turnover groups per line type for lines whose data has none
		InvoiceUtilityBean invoiceUtilityBean = Main.getBean(InvoiceUtilityBean.class);
		Map<Integer, TurnoverGroup> turnoverGroupPerLineTypes = invoiceUtilityBean.retrieveTurnoverGroupPerInvoiceLineType();
		
		List<TurnoverGroupForInvoiceLineProcessingDTO> turnoverGroupForInvoiceLineProcessingList = new ArrayList<>();
		for (InvoiceLine invoiceLine : invoiceLines) {

			try {
				TurnoverGroupForInvoiceLineProcessingDTO data = extractTurnoverGroupForInvoiceLineProcessing(turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, taxGroups,
																												taxAuthoritiesUS, invoiceLine, turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableServices);
				// if we don't have set any of tg per line types we will set this now
				if(data.getTurnoverGroupsPerLineTypes() == null || data.getTurnoverGroupsPerLineTypes().isEmpty())
					data.setTurnoverGroupsPerLineTypes(turnoverGroupPerLineTypes);
				
				// Processing fills cachedTurnoverGroups, which the second loop reads by key.
				turnoverGroupForInvoiceLineProcessing.processInvoiceLineForTurnoverGroup(data, cachedProducts, cachedWeighingCategories, cachedTurnoverGroups);
				turnoverGroupForInvoiceLineProcessingList.add(data);

			} catch (Exception ex) {
				if (proxyPL != null) {
					proxyPL.setMessage("\t\t" + ex.getMessage());	
				}
				// The error is reported to the progress listener first, then rethrown. This stops
				// the whole batch, and nothing is written to the database.
				throw ex;
			}
		}
		
		// Update collected turnover groups for invoice lines
		Map<Long, List<Long>> invoiceLinesForTurnoverGroup = new HashMap<>();
		for(TurnoverGroupForInvoiceLineProcessingDTO turnoverGroupForInvoiceLine : turnoverGroupForInvoiceLineProcessingList) {
		
			// we need to load product as all is cached in same place, so we just load product when needed
			Product product = extractProductFromInvoiceLine(turnoverGroupForInvoiceLineProcessing, cachedProducts, turnoverGroupForInvoiceLine);
			// Line types without a product keep the turnover group already set on the line, and
			// that group is stored as is.
			if (product == null) {
				// No product for this line: store the turnover group already set on the line
				if(turnoverGroupForInvoiceLine.getInvoiceline() == null || turnoverGroupForInvoiceLine.getInvoiceline().getTurnoverGroup() == null)
					continue;
				
				pdInvoiceLine.updateTurnoverGroupForOneInvoiceLine(turnoverGroupForInvoiceLine.getInvoiceline().getTurnoverGroup().getID(), turnoverGroupForInvoiceLine.getInvoiceline().getID());
			}
			else {
				// The key must match what the processing step stored: product, line type and
				// subtype. A missing value leaves the line unchanged.
				TurnoverGroupKey turnoverGroupKey = new TurnoverGroupKey(product.getID(), turnoverGroupForInvoiceLine.getInvoiceline().getInvoiceLineType().getID(), turnoverGroupForInvoiceLine.getInvoiceline().getInvoiceLineSubType());
				TurnoverGroupValue turnoverGroupValue = cachedTurnoverGroups.get(turnoverGroupKey);
								
				if (turnoverGroupValue == null) {
					continue;
				}				
				
				turnoverGroupForInvoiceLine.getInvoiceline().setTurnoverGroup(turnoverGroupValue.getTurnoverGroup());
				
				// Skipped lines are not checked nor stored
				if(!turnoverGroupValue.isSkip()) {
					// A line that must have a turnover group but resolved to none aborts the batch
					// with a message naming the line type.
					if (turnoverGroupForInvoiceLine.isTurnoverGroupObligated() && turnoverGroupValue.getTurnoverGroup() == null) {
						String message = turnoverGroupValue.getMessage() + " " + turnoverGroupValue.getLineType() + ".";
						if (proxyPL != null) {
							proxyPL.setMessage("\t\t" + message);	
						}
						throw new ServerArchipelException(message, message);
					}
					
					// update it only when needed
					if(turnoverGroupForInvoiceLine.isUpdateInvoiceLine())
						invoiceLinesForTurnoverGroup.compute(turnoverGroupValue.getTurnoverGroup().getID(), (turnoverGroupID, invoiceLineIDs) -> addInvoiceLineToList(invoiceLineIDs, turnoverGroupForInvoiceLine.getInvoiceline().getID()));
				}
			}		
			
			invoiceLinesForTurnoverGroup.entrySet().stream().forEach(this::updateTurnoverGroupForInvoiceLines);
		}
	}

	private Product extractProductFromInvoiceLine(TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing, Map<Long, Product> cachedProducts, TurnoverGroupForInvoiceLineProcessingDTO turnoverGroupForInvoiceLine) throws ServerArchipelException {
		// Only these invoice line types carry a product
		long invoiceLineTypeID = turnoverGroupForInvoiceLine.getInvoiceline().getInvoiceLineType().getID();
		// Only line types 1, 2, 5, 7, 8, 9, 26 and 30 are looked up for a product; every other
		// type yields null.
		if(invoiceLineTypeID != 1L
			&& invoiceLineTypeID != 2L 
			&& invoiceLineTypeID != 5L
			&& invoiceLineTypeID != 7L 
			&& invoiceLineTypeID != 8L
			&& invoiceLineTypeID != 9L
			&& invoiceLineTypeID != 26L
			&& invoiceLineTypeID != 30L) {
			return null;
		}

		return turnoverGroupForInvoiceLineProcessing.loadProductFromInvoiceLine(turnoverGroupForInvoiceLine, cachedProducts);
	}

	private void updateTurnoverGroupForInvoiceLines(Map.Entry<Long, List<Long>> entry) {
		try {
			pdInvoiceLine.updateTurnoverGroupForInvoiceLines(entry.getKey(), entry.getValue());
		} catch (ServerArchipelException ex) {
			// A failed bulk update is only logged, so the remaining groups are still updated.
			ExceptionHandlerServer.handleWithLogOnly(ex, "Could not update turnover group " + entry.getKey() + " for lines: " + Arrays.toString(entry.getValue().toArray()));
		}
	}

	/**
	 * Creates the list on first use, as compute passes null for a new key.
	 */
	private List<Long> addInvoiceLineToList(List<Long> invoiceLineIDs, long invoiceLineID) {
		if (invoiceLineIDs == null)
				invoiceLineIDs = new ArrayList<>();
		invoiceLineIDs.add(invoiceLineID);
		return invoiceLineIDs;
	}

	private void updateTurnoverGroupForInvoiceLine(ProxyCallbackProgressListenerWithLogger proxyPL, TurnoverGroup[] turnoverGroupsPerSubtypesRepair, HashMap turnoverGroupsPerSubtypesEmblem,
		 TurnoverGroup[] turnoverGroups, List<TaxGroup> taxGroups, TaxAuthoritiesDTO taxAuthoritiesUS, InvoiceLine line, TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing,
		Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes, boolean isTaxDefinitionUS, boolean hasVariableService) throws Exception {
		
		try {
			TurnoverGroupForInvoiceLineProcessingDTO data = extractTurnoverGroupForInvoiceLineProcessing(turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, taxGroups,taxAuthoritiesUS, line, turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableService);
			turnoverGroupForInvoiceLineProcessing.updateTurnoverGroupForInvoiceLine(data);
		} catch (Exception ex) {
			if (proxyPL != null) {
				proxyPL.setMessage("\t\t" + ex.getMessage());	
			}
			throw ex;
		}	
	}
}
