package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.invgen.InvoiceGeneratorDirectEU;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDVertexTransactionLog;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCurrencyExchangeRate;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Service
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDARTransaction pdARTransaction;
	private IPDARTransactionType pdARTransactionType;
	private IPDCurrency pdCurrency;
	private IPDCreditCardTransaction pdCreditCardTransaction;
	private IPDCurrencyExchangeRate pdCurrencyExchangeRate;
	private IPDRouteControlExtraInfo pdRouteControlExtraInfo;
	private IPDVertexTransactionLog pdVertexTransactionLog;
	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@AbsTransactional(doCommit = true)
	public InvoiceLineVarious addManualInvoiceLineVarious(InvoiceLineVarious invoiceLineVarious, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateTaxLines) throws ServerArchipelException {
		InvoiceLineVarious ilv = null;
		try {
			// An invoice that has a client header is a PWB client invoice and never gets the
			// special charge updates below.
			boolean isPWBClientInvoice = invoiceLineVarious.getInvoiceHeader().getInvoiceHeaderClient() != null;
			// Checks the header timestamp before any change, so a header changed by someone else
			// raises RecordChangedException, which is rethrown with the localized invoice-changed
			// message.
			pdInvoiceHeader.checkTimestamp(invoiceLineVarious.getInvoiceHeader());
			InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
			invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceLineVarious.getInvoiceHeader().getCustomer().getID());
			// Currency conversion
			ArrayList<Currency> currencies = null;
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceLineVarious.getInvoiceHeader().getCustomer());

				// Plant and customer currencies are looked up only on the first pass, while the
				// maintenance bean has no plant currency yet; on later calls currencies stays null
				// and is passed on as null to the update steps below.
				if (invoiceManualMaintenance.getPlantCountryCurrency() == null) {
					Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceLineVarious.getInvoiceHeader().getInvoiceBusinessUnit().getID());
					invoiceManualMaintenance.setCustomerInvoiceCurrency(invoiceLineVarious.getInvoiceHeader().getCustomer().getInvoiceCurrency());
					invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
					// Order of this list is header currency, customer invoice currency, then plant
					// currency.
					currencies = new ArrayList<>();
					currencies.add(invoiceLineVarious.getInvoiceHeader().getCurrency());
					currencies.add(invoiceLineVarious.getInvoiceHeader().getCustomer().getInvoiceCurrency());
					currencies.add(plantCountryCurrency);
				}
			}

			if (invoiceLineVarious.getInvoiceHeader().getCustomer().getStates() != null) {
				invoiceManualMaintenance.loadStatesTaxGroup(invoiceLineVarious.getInvoiceHeader().getCustomer().getStates());
			}
			// Adds the line first; special charges, minimum amount and tax group lines are
			// recalculated from it afterwards, so this call must come before them.
			ilv = invoiceManualMaintenance.addManualInvoiceLineVarious(invoiceLineVarious, updateTaxLines, systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY));
			if (!isPWBClientInvoice && updateSpecialCharges) {
				// Loads the customer's active price lists of type 10 valid at the invoice end
				// date; they feed all three special charge updates below.
				List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceLineVarious.getInvoiceHeader().getCustomer(), 10, invoiceLineVarious.getInvoiceHeader().getEndDate(), PriceListPerCustomer.class);
				invoiceManualMaintenance.updatePercentageSpecialChargeLines(ilv, true, updateTaxLines, specialChargePriceLists, currencies, false);
				// Uses the line's processing business unit when set, otherwise the invoice
				// business unit.
				long processBUid = invoiceLineVarious.getProcessingBusinessUnit() == null ? invoiceLineVarious.getInvoiceHeader().getInvoiceBusinessUnit().getID() : invoiceLineVarious.getProcessingBusinessUnit().getID();
				invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLineVarious.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists, processBUid, false);
				invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceLineVarious.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
			}
			if (updateForMinimumInvoiceAmount) {
				invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceLineVarious.getInvoiceHeader(), true, updateTaxLines, false, false, currencies);
			}
			if (updateTaxLines) {
				invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLineVarious, true, updateTaxLines, null, currencies);
			}

			// Vertex actions and the header amount totals run after all line changes, so the
			// totals include the special charge, minimum amount and tax lines created above.
			this.actionsForVertexWhenChangingAnInvoice(invoiceLineVarious);
			pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLineVarious.getInvoiceHeader(), true, true, true, updateTaxLines);

			// With invoice currencies on, the header is reloaded so the currency header and lines
			// are rebuilt from the totals just stored.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				InvoiceHeader invoiceHeader = invoiceLineVarious.getInvoiceHeader();
				pdInvoiceHeader.load(invoiceHeader);
				invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader, false);
			}
			return ilv;
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), this.getResourceBundle().getString("msgInvoiceChanged"));
		} catch (SeqNextValFailure snvfe) {
			throw snvfe;
		}
	}

	@AbsTransactional(doCommit = true)
	public void cancelInvoiceHeader(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
		// Cancels first; the Vertex batch check then sees this invoice with cancelled status, and
		// the route control totals are recomputed without it.
		billingService.cancelInvoiceHeader(invoiceHeaderToCancel);
		this.updateVertexBatchStatus(invoiceHeaderToCancel);
		List<RouteControl> routeControls = new ArrayList<>();
		// An invoice without a route control passes an empty list to the totals update.
		if (invoiceHeaderToCancel.getRouteControl() != null) {
			routeControls.add(invoiceHeaderToCancel.getRouteControl());
		}
		pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(routeControls);
	}

	/**
	 * Clears the Vertex batch of the invoice once every invoice in its Vertex transaction log is cancelled
	 *
	 * @param invoiceHeaderToCancel cancelled invoice
	 * @throws ServerArchipelException
	 */
	public void updateVertexBatchStatus(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
			// Resolves the cancelled invoice status ID once, so the filter below compares IDs
			// rather than status objects.
			long invoiceStatusIdCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());
			List<InvoiceHeader> listOfInvoicesFromVertexTransactionLog = pdVertexTransactionLog.getListOfInvoicesFromVertexTransactionLog(invoiceHeaderToCancel);
			List<InvoiceHeader> filteredInvoicesList = listOfInvoicesFromVertexTransactionLog.stream()
					.filter(invoice -> invoice.getStatus().getID() == invoiceStatusIdCancelled)
					.collect(Collectors.toList());
			// Clears the batch only when the log has at least one invoice and every logged invoice
			// is cancelled; an empty log list leaves the batch untouched, and a single invoice
			// still open keeps it.
			if (!filteredInvoicesList.isEmpty() && filteredInvoicesList.size() == listOfInvoicesFromVertexTransactionLog.size()) {
				pdInvoiceHeader.updateVertexBatchStatus(List.of(Long.valueOf(invoiceHeaderToCancel.getInvoiceNumber())));
				if (invoiceHeaderToCancel.getRouteControl() != null) {
					// Nulls VERTEXQUOTEBATCHID in the route control extra info row keyed by the
					// invoice's route control ID; skipped when the invoice has no route control.
					pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", Long.valueOf(invoiceHeaderToCancel.getRouteControl().getID()), "VERTEXQUOTEBATCHID", null, 1);
				}
			}
		}
	}

	public List<String> getInvoiceLineCodeAndDescription(int type, long itemID, long plpcID, long customerID) throws ServerArchipelException {
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		// Refreshes the cached database info before each lookup so values are current.
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		return invoiceManualMaintenance.getInvoiceLineCodeAndDescription(type, itemID, plpcID, customerID);
	}

	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException {
		return this.getSpecialChargeCollection(invoiceLine, true);
	}

	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine, boolean refresh) throws ServerArchipelException {
		return billingService.getSpecialChargeCollection(invoiceLine, refresh);
	}

	public InvoiceLine fillVirtualInvoiceLineManual(InvoiceLine invLine) throws ServerArchipelException {
		InvoiceLine ret = null;
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		ret = invoiceManualMaintenance.fillVirtualInvoiceLineManual(invLine);
		return ret;
	}

	public ArrayList getARTransactionsForCustomerFinancialDetails(SelectionCriteria sc, Language language, boolean allBusinessUnits) throws ServerArchipelException {
		return pdARTransaction.getARTransactionsForCustomerFinancialDetails(sc, allBusinessUnits, language);
	}

	/**
	 * Adds a payment document
	 *
	 * @param obj payment
	 * @param payments payment application
	 * @param difference cash payment or payment difference
	 * @param discount whether the difference is applied as discount
	 * @return long payment ID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public long addARTransaction(ARTransaction obj, List<ARTransaction> payments, double difference, boolean discount)
			throws ServerArchipelException {
		// Creates the payment before applying cash, because applyCash needs the ID that
		// addARTransaction sets on obj.
		long parentID = this.addARTransaction(obj);
		billingService.applyCash(payments, obj.getID(), difference, discount, null, (byte) 1);
		return parentID;
	}

	/**
	 * Adds payment document
	 *
	 * @param obj PyamentDocument object
	 * @throws ServerArchipelException
	 * @return Payment id
	 */
	@AbsTransactional(doCommit = true)
	public long addARTransaction(ARTransaction obj) throws ServerArchipelException {
		// The new ID is set back on obj so callers and the credit card record can use it.
		long id = pdARTransaction.create(obj);
		obj.setID(id);
		if (obj.getCreditCardTransaction() != null) {
			pdCreditCardTransaction.create(obj.getCreditCardTransaction());
		}
		return id;
	}

	@AbsTransactional(doCommit = true)
	public long addCreditCardOnDemandTransaction(BusinessUnit businessUnit, String profileNumber, double amount) throws ServerArchipelException {
		CreditCardTransaction cct = new CreditCardTransaction();
		cct.setBusinessUnit(businessUnit);
		cct.setCreationDate(new Date(System.currentTimeMillis()));
		cct.setOrigin(6);
		cct.setStatus(0);
		cct.setProfileNumber(profileNumber);
		cct.setMerchantID(businessUnit.getMerchantId());
		cct.setAmount(amount);
		return pdCreditCardTransaction.create(cct);

	}


	@AbsTransactional(doCommit = true)
	public void updateARTransaction(PersistentObject obj) throws ServerArchipelException {
		ARTransaction at = (ARTransaction) obj;
		pdARTransaction.store((ARTransaction) obj);
		if (at.getCreditCardTransaction() != null) {
			// A credit card record flagged 'D' is removed; one with an ID of zero or less is new
			// and is created; any other is stored.
			if (at.getCreditCardTransaction().getDBFlag() == 'D') {
				pdCreditCardTransaction.remove(at.getCreditCardTransaction().getID());
			} else if (at.getCreditCardTransaction().getID() <= 0) {
				pdCreditCardTransaction.create(at.getCreditCardTransaction());
			} else {
				pdCreditCardTransaction.store(at.getCreditCardTransaction());
			}
		}
	}

	/**
	 * Returns list of debit payments within a given range
	 *
	 * @param filterOpen only open debit payments, ignoring the date range
	 * @param customerID customer ID
	 * @param lFromDate from date as long
	 * @param lToDate to end date as long
	 * @return ArrayList collections of ARTransactions objects
	 * @throws ServerArchipelException
	 */
	public ArrayList getDebitARTransactions(boolean filterOpen, long customerID, long lFromDate, long lToDate, boolean allBusinessUnits)
			throws ServerArchipelException {
		java.sql.Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
		java.sql.Date toDate = ABSDateUtils.fromLongToDate(lToDate);
		try {
			// With filterOpen the date range is ignored and all open debits are returned.
			if (filterOpen) {
				return pdARTransaction.getOpenDebitARTransactions(customerID, allBusinessUnits, true, false, true, -1);
			} else {
				return pdARTransaction.getDebitARTransactions(customerID, fromDate, toDate, allBusinessUnits, true, false, true, -1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return null;
	}

	/**
	 * Returns list of credit payments for specifc customer for a given range
	 *
	 * @param customerID customer ID
	 * @param lFromDate from date as long
	 * @param lToDate to end date as long
	 * @return ArrayList collections of ARTransactions objects
	 * @throws ServerArchipelException
	 */
	public ArrayList getCreditARTransactions(long customerID, long lFromDate, long lToDate, boolean allBusinessUnits)
			throws ServerArchipelException {
		java.sql.Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
		java.sql.Date toDate = ABSDateUtils.fromLongToDate(lToDate);
		try {
			return pdARTransaction.getCreditARTransactions(customerID, fromDate, toDate, allBusinessUnits, true);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return null;
	}

	/**
	 * Returns list of credit payments for specifc customer from a given date for usage in WEB
	 *
	 * @param customerLinkID customer ID
	 * @param lFromDate from date as long
	 * @return ArrayList collections of ARTransactions objects
	 * @throws ServerArchipelException
	 */
	public ArrayList getFromDateCreditARTransactionsForWeb(long customerLinkID, long lFromDate) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
		// get payments
		ArrayList transactions = pdARTransaction.getCreditARTransactions(customerLinkID, fromDate, null, true, false);

		// get payment details for each transaction.
		if (transactions != null && !transactions.isEmpty()) {
			Iterator it = transactions.iterator();
			// for each credit payment get details
			while (it.hasNext()) {
				ARTransaction at = (ARTransaction) it.next();

				String savRemitt = at.getRemitIdentification();
				// get payments details for credit.
				List<CashApplication> data = pdARTransaction.getDebitsForCredit(at.getID(), at.getBillToCustomerLinK().getID(), savRemitt, at.getArtransactionDate(), -1);

				if (data != null && !data.isEmpty()) {
					Iterator<CashApplication> itt = data.iterator();
					while (itt.hasNext()) {
						CashApplication detCA = itt.next();
						ARTransaction det = detCA.getDebitARTransaction();
						InvoiceHeader ih = (InvoiceHeader) det.getInvoiceHeader();
						// Keeps only applied details whose debit has no invoice, has no parent
						// invoice, or is itself the parent; unapplied details and child invoices
						// are dropped.
						if (!(detCA.isUnapplied_YN()) && (ih == null || ih.getParentInvoiceHeaderID() <= 0
								|| ih.getID() == ih.getParentInvoiceHeaderID())) {
							// get type for details of arTransaction (= debit payment for credit)
							if (det.getARTransactionType() != null) {
								pdARTransactionType.loadInfo(det.getARTransactionType());
							}
						} else {
							itt.remove();
						}
					}
					at.setPayments(data);
				} else {
					// Credits without any debit details get null payments rather than an empty
					// list.
					at.setPayments(null);
				}
			}
			return transactions;
		}
		return null;
	}

	/**
	 * Returns list of all open credit payments for specifc customer
	 *
	 * @param customerLinkID customer ID in customer link table
	 * @return ArrayList collections of ARTransactions objects or null on error
	 * @throws ServerArchipelException
	 */
	public List<ARTransaction> getOpenCreditARTransactions(long customerLinkID, boolean allBusinessUnits)
			throws ServerArchipelException {
		try {
			return pdARTransaction.getOpenCreditARTransactions(customerLinkID, allBusinessUnits);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return null;
	}

	/**
	 * Get all debit application data for the CREDIT
	 *
	 * @param paymentID CREDIT payment document ID
	 * @param businessUnitID plant ID
	 * @param custID customer id
	 * @param remitID additional information for search
	 * @param ldate date
	 * @return List<CashApplication> list of details paying selected credit
	 * @throws ServerArchipelException
	 */
	public List<CashApplication> getDebitsForCredit(long paymentID, long custID, String remitID,
			long ldate, long businessUnitID) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		try {
			return pdARTransaction.getDebitsForCredit(paymentID, custID, remitID, date, businessUnitID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return null;
	}

	/**
	 * Returns list of debit payments from a given date, filtered by age
	 *
	 * @param custID customer ID
	 *
	 * @param lFromDate from date as long
	 * @param type -1 for all debit payments, otherwise open ones filtered by age (0, 30, 60, 90)
	 * @param languageID language code
	 * @param webUserID Web-user id
	 * @return ArrayList collections of ARTransactions objects (debit AR transactions)
	 * @throws ServerArchipelException
	 */
	public List<ARTransaction> getDebitARTransactionsForWEB(long custID, long lFromDate, int type, long languageID, long webUserID)
			throws ServerArchipelException {

		java.sql.Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
		List<ARTransaction> transactions = null;
		// A type of -1 lists all debits from the start date; any other type lists open debits and
		// then filters them by age.
		if (type == -1) {
			transactions = pdARTransaction.getDebitARTransactions(custID, fromDate, null, true, false, true, false, webUserID);
		} else {
			transactions = pdARTransaction.getOpenDebitARTransactions(custID, true, false, true, false, webUserID);
		}

		if (transactions != null && !transactions.isEmpty()) {
			int arAgingMethod = billingService.getARAggingMethod();
			// age is declared outside the loop, so a date matching no branch keeps the value from
			// the previous transaction.
			int age = 0;
			java.sql.Date startDate = null;
			java.sql.Date startDate30 = null;
			java.sql.Date startDate60 = null;
			java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
			int currentMonth = ABSDateUtils.getMonthNumber(currentDate);
			int currentYear = ABSDateUtils.getYearNumber(currentDate);

			// aging by month: start dates of the current and the two previous periods
			if (arAgingMethod == 2) {
				startDate = billingService.getStartDate(1, currentMonth, currentYear);
				startDate30 = billingService.getStartDate(2, currentMonth, currentYear);
				startDate60 = billingService.getStartDate(3, currentMonth, currentYear);
			}

			// now filter by age and get details
			Iterator<ARTransaction> it = transactions.iterator();
			while (it.hasNext()) {
				ARTransaction at = it.next();

				boolean ok = true;
				// first check age
				if (fromDate != null) {
					// evaluate age
					if (arAgingMethod == 1) {
						if (type == 0) {
							// Debits with an open amount of zero are filtered out for every type
							// except -1.
							ok = at.getAge() <= 30 && at.getAmountOpen() != 0;
						}
						if (type == 30) {
							ok = at.getAge() > 30 && at.getAmountOpen() != 0;
						}
						if (type == 60) {
							ok = at.getAge() > 60 && at.getAmountOpen() != 0;
						}
						if (type == 90) {
							ok = at.getAge() > 90 && at.getAmountOpen() != 0;
						}

					} else {
						// Maps the period into a day-like age: after startDate gives 1, after
						// startDate30 gives 31, after startDate60 gives 61, otherwise 91, so the
						// same thresholds as method 1 apply.
						if(ABSDateUtils.compareSQLDates(at.getArtransactionDate(),startDate) > 0){
							age = 1;
						} else if(ABSDateUtils.compareSQLDates(at.getArtransactionDate(),startDate30) > 0 && ABSDateUtils.compareSQLDates(at.getArtransactionDate(),startDate) <= 0){
							age = 31;
						} else if(ABSDateUtils.compareSQLDates(at.getArtransactionDate(),startDate60) > 0 && ABSDateUtils.compareSQLDates(at.getArtransactionDate(),startDate30) <= 0){
							age = 61;
						} else if(ABSDateUtils.compareSQLDates(at.getArtransactionDate(),startDate60) <= 0){
							age = 91;
						}

						if (type == 0) {
							ok = age <= 30 && at.getAmountOpen() != 0;
						}
						if (type == 30) {
							ok = age > 30 && at.getAmountOpen() != 0;
						}
						if (type == 60) {
							ok = age > 60 && at.getAmountOpen() != 0;
						}
						if (type == 90) {
							ok = age > 90 && at.getAmountOpen() != 0;
						}
					}
				}
				// Removal goes through the iterator so the list can be changed while it is walked.
				if (!ok) {
					it.remove();
					continue;
				}

				List<CashApplication> data = pdARTransaction.getCreditsForDebit(at.getID(), languageID);
				if (data != null && !data.isEmpty()) {
					Iterator<CashApplication> itt = data.iterator();
					while (itt.hasNext()) {
						// remove unapplied
						CashApplication detCA = itt.next();
						// Unapplied cash applications are dropped from the details.
						if (detCA.isUnapplied_YN()) {
							itt.remove();
						}
					}
					at.setPayments(data);
				} else {
					at.setPayments(null);
				}
			}
		}
		return transactions;
	}


	/**
	 * Get all credit application data for the DEBIT
	 *
	 * @param arTransactionID DEBIT payment document id
	 * @return List<CashApplication> list of cash applied to selected debit
	 * @throws ServerArchipelException
	 */
	public List<CashApplication> getCreditsForDebit(long arTransactionID) throws ServerArchipelException {

		try {
			return pdARTransaction.getCreditsForDebit(arTransactionID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return null;
	}

	public boolean generateRCInvoices(InvoiceParametersForDirectDTO invoiceParametersForDirectDTO) throws ServerArchipelException {
		RCInvoicesProcessing rcInvoicesProcessing = Main.getBean(RCInvoicesProcessing.class);
		return rcInvoicesProcessing.generateRCInvoices(invoiceParametersForDirectDTO);
	}

	@AbsTransactional
	public ArrayList generateDirectEUInvoices(CallbackObject pl, BusinessUnit invoiceBU, List<RouteControl> routeControls, int sortingType, boolean routeList,
	                                          String dialogCode) throws ServerArchipelException {
		try {
			InvoiceGeneratorDirectEU invoiceGeneratorDirectEU = Main.getBean(InvoiceGeneratorDirectEU.class);
			InvoiceParametersForDirectDTO invoiceParametersForGlobalUseDTO = new InvoiceParametersForDirectDTO();
			invoiceParametersForGlobalUseDTO.setCallbackobject(pl);
			invoiceParametersForGlobalUseDTO.setSorttype(sortingType);
			invoiceParametersForGlobalUseDTO.setRoutelist(routeList);
			invoiceParametersForGlobalUseDTO.setInvoiceBU(invoiceBU);
			invoiceParametersForGlobalUseDTO.setDialogcode(dialogCode);
			invoiceParametersForGlobalUseDTO.setProcessingFileName("GenerateTestInvoices");
			return invoiceGeneratorDirectEU.doGenerate(routeControls, invoiceParametersForGlobalUseDTO);
		} catch (ProcessCancelledException pce) {
			// A cancelled generation is only logged, and the method then returns null.
			ExceptionHandlerServer.handleWithLogOnly(pce, dialogCode);
		}
		return null;
	}
	
	@Override
	public boolean existsCurrency(long currencyID, long customerInvoiceCurrencyID, long startdate) throws ServerArchipelException {
		Date d = ABSDateUtils.fromLongToDate(startdate);
		try {
			// True when at least one exchange rate exists for the two currencies at the given
			// date; on error the exception is handled and false is returned.
			return !pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(currencyID, customerInvoiceCurrencyID, d).isEmpty();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return false;
	}

}
