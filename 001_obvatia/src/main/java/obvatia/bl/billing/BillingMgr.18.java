package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CurrencyExchangeRate;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.invgen.InvoiceGeneratorDownPayment;
import obvatia.bl.invgen.InvoiceGeneratorForCorrections;
import obvatia.bl.invgen.InvoiceGeneratorPeriodical;
import obvatia.bl.invgen.InvoiceGeneratorSampleDirectUS;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantTaxExportSettings;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceHeaderCurrency;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCurrencyExchangeRate;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerDownPayment;
import obvatia.dal.customer.IPDCustomerDownPaymentInvLine;
import obvatia.dal.database.IPDDatabaseScriptCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.CreditCardTransactionUSAEPayWebProcessException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

// Service methods that pass billing, invoice, customer down-payment, route and
// tax-export requests on to the persistence objects and the invoice generators.
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	private IPDSpecialCharge pdSpecialCharge;

	private IPDCustomerBillingComment pdCustomerBillingComment;

	private IPDInvoiceLineType pdInvoiceLineType;

	private IPDRouteControl pdRouteControl;

	private IPDPlantInvoiceLineType pdPlantInvoiceLineType;

	private IPDInvoiceHeader pdInvoiceHeader;

	private IPDInvoiceLine pdInvoiceLine;

	private IPDCustomer pdCustomer;

	private IPDStatementLine pdStatementLine;

	private IPDCustomerActivities pdCustomerActivities;

	private IPDStop pdStop;

	private IPDCurrency pdCurrency;

	private IPDPackingNote pdPackingNote;

	private IPDBusinessUnit pdBusinessUnit;

	private IPDRouteTransaction pdRouteTransaction;

	private IPDLegalEntity pdLegalEntity;

	private IPDCustomerDownPayment pdCustomerDownPayment;

	private IPDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;

	private IPDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;

	private IPDCurrencyExchangeRate pdCurrencyExchangeRate;

	private IPDDatabaseScriptCustomer pdDatabaseScriptCustomer;
	
	private PDRouteReturns pdRouteReturns;
	
	private IPDSysUserProfile pdSysUserProfile;

	private HelperService helperService;

	@Override
	public boolean existsInvoiceFinalized(final ArrayList invoiceHeaderIDs) throws ServerArchipelException {
		return this.pdInvoiceHeader.existsInvoiceFinalized(invoiceHeaderIDs);
	}

	@Override
	public String getEmailAddressForInvoiceHeader(final long invoiceHeaderID) throws ServerArchipelException {
		return this.pdInvoiceHeader.getEmailAddressForInvoiceHeader(invoiceHeaderID);
	}

	@Override
	public TaxGroup getDefaultMiscTaxGroup(final long invLineTypeID) throws ServerArchipelException {
		return this.pdInvoiceLineType.getDefaultMiscTaxGroup(invLineTypeID);
	}

	@Override
	public TurnoverGroup getDefaultMiscTurnoverGroup() throws ServerArchipelException {

		// The turnover group always comes from invoice line type 15; no parameter changes it.
		final TurnoverGroup turnOverGroup = this.pdInvoiceLineType
				.getTurnoverGroupOfInvoiceLineType(15);

		return turnOverGroup;
	}

	@Override
	public int hasRouteTransactionInPending(final long routeControlID, final long routeTransCategoryID)
			throws ServerArchipelException {

		final int rowCount = this.pdRouteTransaction.hasRouteTransactionInPending(routeControlID, routeTransCategoryID);

		return rowCount;
	}

	@Override
	public boolean existsInvoiceLineForContractPOCustomer(
			final long contractPurchaseOrderID,
			final long customerID) throws ServerArchipelException {

		return this.pdInvoiceLine.existsInvoiceLineForContractPOCustomer(contractPurchaseOrderID, customerID);
	}

	@Override
	public ArrayList getAllStops(final SelectionCriteria sc, final boolean minimalInfo, final long deliveredForRcID,
			final boolean isToBeDeliveredStop, final boolean isSettlementActive) throws ServerArchipelException {

		return this.pdStop.getCollection(sc, minimalInfo, deliveredForRcID, isToBeDeliveredStop, isSettlementActive);
	}

	@Override
	public ArrayList<Boolean> existNotesForCancelStop(final long stopId) throws ServerArchipelException {
		return this.pdPackingNote.existNotesForCancelStop(stopId);
	}

	@Override
	public boolean existsLegalEntity() throws ServerArchipelException {
		return this.pdLegalEntity.existsLegalEntity();
	}

	/**
	 * Commits the stop. When the flag is set, it also marks the route control's email CNT usage
	 * report in the same transaction, so the stop must have a route control or the call throws.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void updateStop(final Stop stop, final boolean updateRouteControlEmailStatusCNT)
			throws ServerArchipelException {

		this.pdStop.store(stop);

		// The stop is stored first, so a failure in the route control update rolls back the stop
		// change as well.
		if (updateRouteControlEmailStatusCNT) {
			this.pdRouteControl.updateEmailCNTUsageRpt(stop.getRouteControl().getID(), true);
		}
	}

	@Override
	public boolean areRoutesUnlinked(final ArrayList routes) throws ServerArchipelException {
		return this.pdRouteControl.calculateDnNotLinked(routes);
	}

	/**
	 * Builds a key-only object from the customer and down-payment IDs, fills it with load, then
	 * adds its details with loadDetails; the same instance is returned.
	 */
	@Override
	public PersistentObject getCustomerDownPayment(final long customerID, final long customerDownPaymentID)
			throws ServerArchipelException {

		final CustomerDownPayment obj = new CustomerDownPayment();
		obj.setCustomer(new Customer(customerID));
		obj.setID(customerDownPaymentID);
		this.pdCustomerDownPayment.load(obj);
		this.pdCustomerDownPayment.loadDetails(obj);
		return obj;
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void deleteCustomerDownPayment(final long customerDownPaymentID) throws ServerArchipelException {
		this.pdCustomerDownPayment.remove(customerDownPaymentID);
	}

	@Override
	public boolean isInvoiceLineTypeDefinedPerPlant(final int type) throws ServerArchipelException {
		return this.pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(type);
	}

	@Override
	public ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(final SelectionCriteria sc)
			throws ServerArchipelException {
		return this.pdCustomerDownPaymentInvLine.getCustomerDownPaymentHistoryLines(sc);
	}

	/**
	 * The start and end dates arrive as longs and are converted to SQL dates before the overlap
	 * check. The down-payment ID is passed along with the customer and cost centre.
	 */
	@Override
	public boolean existsCustomerDownPaymentOverlap(
			final long customerDownPaymentID,
			final long customerID,
			final long costCenterID,
			final long lStartDate,
			final long lEndDate) throws ServerArchipelException {

		final java.sql.Date startDate = ABSDateUtils.fromLongToDate(lStartDate);
		final java.sql.Date endDate = ABSDateUtils.fromLongToDate(lEndDate);

		return this.pdCustomerDownPayment.existsCustomerDownPaymentOverlap(customerDownPaymentID, customerID,
				costCenterID, startDate, endDate);
	}

	@Override
	public boolean existsMultiplePaymentTerms(
			final long customerDownPaymentID,
			final long customerID,
			final long paymentTermsID) throws ServerArchipelException {
		return this.pdCustomerDownPayment.existsMultiplePaymentTerms(customerDownPaymentID, customerID,
				paymentTermsID);
	}

	@Override
	public boolean isCustDebtor(final long custID) throws ServerArchipelException {
		return this.pdCustomer.isCustDebtor(custID);
	}

	/**
	 * Commits the new close date on the business unit and the customer-activity cut-off dates
	 * together, so the two stay on the same date. Both calls convert the same long value.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void updateBusinessUnitInvoicePeriodCloseDate(final long buId, final long invoicePeriodCloseDate)
			throws ServerArchipelException {

		this.pdBusinessUnit.updateBusinessUnitInvoicePeriodCloseDate(buId,
				ABSDateUtils.fromLongToDate(invoicePeriodCloseDate));
		this.pdCustomerActivities.updateCutOffDateForCustomerActivities(
				ABSDateUtils.fromLongToDate(invoicePeriodCloseDate), buId);
	}

	@Override
	public boolean areThereCustomerActivitiesNotInvoced(final long buId, final long invoicePeriodCloseDate)
			throws ServerArchipelException {

		final ArrayList<CustomerActivities> custActiv = this.pdCustomerActivities.getCustomerActivitiesNotInvoced(buId,
				ABSDateUtils.fromLongToDate(invoicePeriodCloseDate));

		// A null list means no un-invoiced activities were found. Any non-null list, even an empty
		// one, is logged and counts as true.
		if (custActiv == null) {
			return false;
		} else {
			this.billingService.logCustomerActivitiesNotInvoced(custActiv);
			return true;
		}
	}

	@Override
	public long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException {
		return this.pdCustomerActivities.getMinimumCutOffDateForCurrentBusinessUnit();
	}

	@Override
	public ArrayList<StatementLine> getStatementLinesForInvoiceHeaderID(final long id) throws ServerArchipelException {
		final SelectionCriteria sc1 = new SelectionCriteria();
		// Filters statement lines on their statementHeader field using the given ID; the numeric
		// arguments 1 and 9 are passed through to SelectionCriteria unchanged.
		sc1.addCondition("statementHeader", 1, Long.valueOf(id), 9);
		return this.pdStatementLine.getCollection(sc1);
	}

	@Override
	public ArrayList<InvoiceHeaderCurrency> getInvoiceHeaderCurrencies(final SelectionCriteria sc)
			throws ServerArchipelException {

		// Any exception is passed to ExceptionHandlerServer.handle. If that returns without
		// throwing, the method returns null, not an empty list.
		ArrayList<InvoiceHeaderCurrency> list = null;

		try {
			list = this.pdInvoiceHeaderCurrency.getInvoiceHeaderCurrencies(sc);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}

		return list;
	}

	@Override
	public ArrayList<SpecialCharge> getAllSpecialChargesForSpecialChargeControl(final long customerID)
			throws ServerArchipelException {
		ArrayList<SpecialCharge> specialCharges = null;

		try {
			specialCharges = this.pdSpecialCharge.getAllSpecialChargesForSpecialChargeControl(customerID);
		} catch (final Exception ex) {
			// Failures are only logged, and the caller gets null instead of an exception. A null
			// result therefore cannot be told apart from a failed lookup.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			specialCharges = null;
		}

		return specialCharges;
	}

	@Override
	public double getExchangeRateForCurrency(final CurrencyExchangeRate currentExchangeRate) throws ServerArchipelException {
		return this.pdCurrencyExchangeRate.getExchangeRateForCurrency(currentExchangeRate);
	}

	@Override
	public boolean hasTestInvoices(final long customerID) throws ServerArchipelException {
		return this.pdInvoiceHeader.hasTestInvoices(customerID);
	}

	/**
	 * Batch-mode transaction. Returns false only when the user cancels the process through the
	 * callback; any other failure propagates as an exception.
	 */
	@AbsTransactional(batchMode = true)
	@Override
	public boolean generateSampleInvoices(
			final CallbackObject pl,
			final long minCustomerNumber,
			final long maxCustomerNumber,
			final long chainID,
			final long masterAccountID,
			final long deliveryDate) throws ServerArchipelException {

		try {
			// generate sample invoices for DIRECT invoice generation process US
			// version
			final InvoiceGeneratorSampleDirectUS invoiceGeneratorSample = Main
					.getBean(InvoiceGeneratorSampleDirectUS.class);

			final InvoiceParametersForDirectDTO invoiceParam = new InvoiceParametersForDirectDTO();
			invoiceParam.setCallbackobject(pl);

			invoiceParam.setInvoices(true);
			invoiceParam.setDialogcode("GenerateSampleInvoices");
			invoiceParam.setProcessingFileName("GenerateSampleInvoices");
			invoiceParam.setMinCustomerNo(minCustomerNumber);
			invoiceParam.setMaxCustomerNo(maxCustomerNumber);
			invoiceParam.setChainID(chainID);
			invoiceParam.setMasterAccountID(masterAccountID);

			// The route controls are selected by customer number range, chain, master account and
			// delivery date. The same list is both stored on the parameters and passed to the
			// generator.
			final ArrayList<RouteControl> routeControls = this.pdRouteControl
					.getCollectionForSampleInvoices(minCustomerNumber, maxCustomerNumber, chainID, masterAccountID,
							ABSDateUtils.fromLongToDate(deliveryDate));

			invoiceParam.setRouteControls(routeControls);

			invoiceGeneratorSample.doGenerate(routeControls, invoiceParam);

			return true;
		} catch (final ProcessCancelledException bpce) {
			return false;
		}

	}

	@Override
	public List<Long> getSampleInvoicesForRouteControls(final List<RouteControl> routeControls)
			throws ServerArchipelException {
		return this.pdInvoiceHeader.getSampleInvoicesForRouteControls(routeControls);
	}

	@Override
	public List<RouteControl> getCollectionForSampleInvoices(
			final long minCustomerNumber,
			final long maxCustomerNumber,
			final long chainID,
			final long masterAccountID,
			final long deliveryDateDate) throws ServerArchipelException {

		return this.pdRouteControl.getCollectionForSampleInvoices(minCustomerNumber, maxCustomerNumber, chainID,
				masterAccountID, ABSDateUtils.fromLongToDate(deliveryDateDate));
	}

	@Override
	public InvoiceHeader getSampleInvoiceHeaderByNumber(final long nr) throws ServerArchipelException {

		// The document type argument 8 restricts the number lookup to one kind of header; only
		// that kind of header is returned by this method.
		return this.pdInvoiceHeader.getDocumentHeaderByNumber(nr, 8);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void removeAllSampleInvoices() throws ServerArchipelException {
		this.pdInvoiceHeader.removeAllSampleInvoices();
	}

	/**
	 * Progress reporting is optional: with a null callback no proxy listener is created and the
	 * script runs without one. Cancellation and any other exception both yield false; other
	 * exceptions go to ExceptionHandlerServer first.
	 */
	@Override
	public boolean runInvoiceScript(
			final CallbackObject pl,
			final InvoiceHeader invoiceHeader,
			final String languageCode,
			final String reference,
			final String comment,
			final String filePath,
			final char fileSeparatorFromClientEnv) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = null;

		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}

		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
			}

			return Main.getBean(RunInvoiceDatabaseScripts.class).runInvoiceScript(
					proxyPL,
					invoiceHeader,
					languageCode,
					reference,
					comment,
					filePath, fileSeparatorFromClientEnv);

		} catch (final ProcessCancelledException pce) {
			return false;

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;

		} finally {
			// Ends the progress process whether the script succeeded, was cancelled or failed, but
			// only if startProcess had a listener to start.
			if (proxyPL != null) {
				proxyPL.endProcess(this.getSession());
			}
		}
	}

	@Override
	public List<DatabaseScript> getDatabaseScriptsForInvoice(final long customerID) throws ServerArchipelException {
		return this.pdDatabaseScriptCustomer.getDatabaseScriptsForInvoice(customerID);
	}

	@Override
	public Currency getCurrencyForCurrentBU() throws ServerArchipelException {
		// Uses the business unit of the current session, so this needs an active session with a
		// current business unit.
		return this.pdCurrency.getPlantCurrencyByBU(this.getSession().getCurrentBusinessUnit().getID());
	}
	
	/**
	 * The dialog code and invoice frequency select which customers get a down-payment invoice. The
	 * result of doGenerate is discarded, so this always returns null.
	 */
	@Override
	public ArrayList generateDownPaymentInvoice(
			final CallbackObject pl,
			final String dialogCode,
			final InvoiceFrequency invoiceFrequency,
			final long minCustomerNo,
			final long maxCustomerNo,
			final boolean allCustomers,
			final long lInvoiceDate,
			final long lDownPaymentsDate,
			final BusinessUnit invoiceBU) throws ServerArchipelException {

		final InvoiceGeneratorDownPayment invoiceGenerator = Main.getBean(InvoiceGeneratorDownPayment.class);

		final java.sql.Date downPaymentsDate = ABSDateUtils.fromLongToDate(lDownPaymentsDate);
		final java.sql.Date invoiceDate = ABSDateUtils.fromLongToDate(lInvoiceDate);

		final InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
		
		dto.setCallbackobject(pl);
		dto.setInvoiceDate(invoiceDate);
		dto.setDownPaymentsDate(downPaymentsDate);
		dto.setInvoiceBU(invoiceBU);
		dto.setDialogcode(dialogCode);
		// The processing file name is fixed to "GenerateTestInvoices" whatever the dialog code is.
		dto.setProcessingFileName("GenerateTestInvoices");

		// The customers are chosen from the invoice business unit, the frequency and the customer
		// number range, or from all customers when allCustomers is set; the remaining arguments
		// are fixed to null, false and 0.
		final ArrayList customers = invoiceGenerator
				.getCustomersToInvoice(invoiceBU, null, invoiceFrequency, minCustomerNo, maxCustomerNo, allCustomers,
						false, 0, false,false, null);

		invoiceGenerator.doGenerate(customers, dto);

		return null;
	}

	/**
	 * Generate invoices for Periodical invoice
	 * 
	 * @param dto The parameter to do the generation based on this
	 * 
	 * @return A list of InvoiceHeaders
	 * 
	 * @throws ServerArchipelException In case of an exception
	 */
	@Override
	public ArrayList generatePeriodicalInvoice(final InvoiceParametersForPeriodicalInvoiceDTO dto)
			throws ServerArchipelException {

		final InvoiceGeneratorPeriodical invoiceGenerator = Main.getBean(InvoiceGeneratorPeriodical.class);

		// The flag is reset to false because the same DTO type also drives correction invoices,
		// and a caller could pass in a DTO that still has it set.
		dto.setCalledFromCreateCorrectionInvoice(false);

		return invoiceGenerator.doGenerate(null, dto);
	}

		/**
		 * Generate correction invoices for all selected invoices
		 * 
		 * @param dto The Parameter to do the generation based on this
		 * 
		 * @return Always null
		 * 
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public ArrayList generateCorrectionInvoice(final InvoiceParametersForPeriodicalInvoiceDTO dto)
				throws ServerArchipelException {
	
			final InvoiceGeneratorForCorrections invoiceGenerator = Main.getBean(InvoiceGeneratorForCorrections.class);
	
			// The flag tells the generator that the run belongs to correction-invoice creation.
			// The generator's result is discarded, so callers always get null back.
			dto.setCalledFromCreateCorrectionInvoice(true);
	
			invoiceGenerator.doGenerate(null, dto);
	
			return null;
		}
	
		@Override
		public String testHuTaxToken(final PlantTaxExportSettings taxSettings) throws ServerArchipelException {
			return Main.getBean(HungarianTaxExportTest.class).testToken(taxSettings);
		}
	
		/**
		 * Re-send the Hungarian tax export for the given invoices.
		 * 
		 * @param callbackObject progress dialog
		 * @param invIDs a list of IDs to process
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public void resendHuTaxInvoices(final CallbackObject callbackObject, final ArrayList<Long> invIDs)
				throws ServerArchipelException {
			Main.getBean(HungarianTaxExport.class).doProcessForResend(callbackObject, invIDs);
		}
	
		/**
		 * Get all possible Business units of a customer considering the Customer Activities.
		 * 
		 * @param customerID The customer
		 * 
		 * @return A list of Business units
		 * 
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public List<BusinessUnit> getAllProcessingBUForCustomer(final long customerID) throws ServerArchipelException {
			return this.pdCustomerActivities.getAllProcessingBUForCustomer(customerID);
		}
	
		/**
		 * Load a customer billing comment for the given parent id
		 * 
		 * @param parentID Parent ID
		 * 
		 * @return The customer billing comment
		 * 
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public CustomerBillingComment loadInvoiceComment(final long parentID) throws ServerArchipelException {
			return this.pdCustomerBillingComment.loadInvoiceComment(parentID);
		}
	
		/**
		 * Get the USAePay eBizCharge WebLink for payment
		 * 
		 * @param dtoCardPaymentRequest DTO with data required for payment
		 * 
		 * @return the WebLink
		 * 
		 * @throws CreditCardTransactionUSAEPayWebProcessException If the request fails
		 */
		@AbsTransactional(doCommit = true)
		@Override
		public DTONumber getEbizWebFormURL(final DTOCardPaymentRequest dtoCardPaymentRequest)
				throws CreditCardTransactionUSAEPayWebProcessException {
			return Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class).getEbizWebFormURL(dtoCardPaymentRequest);
		}
	
		@Override
		public DTOCardPaymentInfo getPaymentInfo(final DTOCardPaymentRequest dtoCardPaymentRequest)
				throws ServerArchipelException {
			return Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class).getPaymentInfo(dtoCardPaymentRequest);
		}
	
		/**
		 * Commits the payment result in this call's transaction.
		 */
		@AbsTransactional(doCommit = true)
		@Override
		public DTOPaymentInfo processEBIZPayment(final Customer customer, final long transactionLookupKey, final long webUserId)
				throws ServerArchipelException {
			return Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class)
					.processEBIZPayment(customer, transactionLookupKey, webUserId);
		}
	
		/**
		 * Get the number of items scanned for return
		 * 
		 * @param routeControlID the ID of the processing route control
		 * 
		 * @return The number of items
		 * 
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public int getNumberOfItemsScannedForReturn(final long routeControlID) throws ServerArchipelException {
	
			return this.pdRouteTransaction.getNumberOfItemsScannedForReturn(routeControlID);
		}
	
		/**
		 * Return the number of products processed on Route Returns
		 * 
		 * @param routeControlID the ID of the processing route control
		 * 
		 * @return The number of items
		 * 
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public int getNumberOfItemsProcessedForRouteReturns(final long routeControlID) throws ServerArchipelException {
	
			return this.pdRouteReturns.getNumberOfItemsProcessedForRouteReturns(routeControlID);
		}
	
		/**
		 * Get the list of products displayed to scan for Route returns
		 * 
		 * @param routeControlID the ID of the processing route control
		 * 
		 * @return A list of DTONumber objects
		 * 
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public List<DTONumber> getDisplayedToScanProductsForRouteReturns(final long routeControlID)
				throws ServerArchipelException {
	
			return this.pdRouteReturns.getDisplayedToScanProductsForRouteReturns(routeControlID);
		}
	
		@Override
		public List<RouteControl> getRouteControlWithPAStatusImported(
				final long drivingDate,
				final long plantID,
				final long depotID) throws ServerArchipelException {
	
			return this.pdRouteControl
					.getRouteControlWithPAStatusImported(ABSDateUtils.fromLongToDate(drivingDate), plantID, depotID);
		}
	
		@AbsTransactional(doCommit = true)
		@Override
		public void updateRouteTransactionForRouteReturns(final long routeTransactionId, final int numberValue3)
				throws ServerArchipelException {
	
			this.pdRouteReturns.updateRouteTransactionForRouteReturns(routeTransactionId, numberValue3);
		}
		
		@Override
		public List<DTOLossChargesMonitor> getCollectionForLossChargesMonitor(final SelectionCriteria sc) 
				throws ServerArchipelException {
			return this.billingService.getCollectionForLossChargesMonitor(sc);
		}
		
		@Override
		public boolean isReadOnlyAccesToDialog(final String dlgName) throws ServerArchipelException {
			return this.pdSysUserProfile.isReadOnlyAccesToDialog(dlgName);
		}
		
		/**
		 * Has no commit of its own; every item is committed separately by cancelOneLossCharge, in
		 * list order. An empty list does nothing, and a null list throws before any item is
		 * touched.
		 */
		@Override
		public void cancelLossCharges(final List<DTOLossChargesMonitor> lossChargesMonitorDTOs) throws ServerArchipelException {
			for(final DTOLossChargesMonitor dto : lossChargesMonitorDTOs) {
				// The call goes through runThroughProxy(this) rather than this.cancelOneLossCharge
				// so that the transactional annotation on cancelOneLossCharge is applied; a plain
				// self-call would skip the proxy and run every item in the caller's transaction.
				this.runThroughProxy(this).cancelOneLossCharge(dto);
			}
		}
		
		/**
		 * Runs in its own transaction and commits on return, so each loss charge is cancelled or
		 * rolled back on its own; a failure on one DTO leaves the charges already cancelled by
		 * earlier calls committed.
		 */
		@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
		public void cancelOneLossCharge(final DTOLossChargesMonitor dtoLossChargesMonitor) throws ServerArchipelException {
			final LossChargesService service = Main.getBean(LossChargesService.class);
			// The items are marked as charged for loss before ragOrMakeCOGItems runs on the same
			// DTO ID, and the invoice line is stamped last, so all three steps share the one new
			// transaction.
			service.markItemsChargedForLoss(dtoLossChargesMonitor);
			service.ragOrMakeCOGItems(dtoLossChargesMonitor.getID());
			// Records who cancelled the loss recharge and when, on the INVOICELINE row whose
			// INVOICELINE_ID is the DTO's invoice line ID. The user comes from the current server
			// session and the time is the server's local clock.
			this.helperService.updateColumns("INVOICELINE", "INVOICELINE_ID", 
					dtoLossChargesMonitor.getInvoiceLineID(), 
					 new HashMap<Object, Object>() {{
						 this.put("LOSSRECHARGECANCELUSER_ID", ServerSessionMgr.getCurrentSysUserID());
						 this.put("LOSSRECHARGECANCELTIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
					 }}
					);
		}
		
		@AbsTransactional(doCommit = true)
		@Override
		public void manuallyExportInvoices(final CallbackObject callbackObject, final List<Long> invoiceIDsList) throws ServerArchipelException {
			
			Main.getBean(HungarianTaxExportXML.class).manuallyExportInvoices(callbackObject,invoiceIDsList);
		}

}
