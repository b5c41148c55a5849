package obvatia.bl.billing;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.InvoiceGeneratorDirectClientInvoicesForBatches;
import obvatia.bl.invgen.InvoiceParametersForDirectInvoiceEUDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceCorrectionType;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceJobSchedule;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
/**
 * Business logic manager for billing: invoices, AR transactions, remittance
 * batches and related lookups.
 */
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr
{
	private IPDRouteControl pdRouteControl;
	private IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private IPDStatus pdStatus;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDARTransaction pdARTransaction;
	private IPDRemitBatch pdRemitBatch;
	private IPDARTransactionType pdARTransactionType;
	private IPDCustomer pdCustomer;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDInvoiceJobSchedule pdInvoiceJobSchedule;
	private IPDBankInstitution pdBankInstitution;
	private IPDStop pdStop;
	private IPDRoute pdRoute;
	private IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	private IPDInvoiceCorrectionType pdInvoiceCorrectionType;
	private IPDWorkOrder pdWorkOrder;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns the pending deliveries together with stop and route info for
	 * the delivery date. A stop number only identifies a stop together with
	 * the delivery date, delivery point and customer.
	 * 
	 * @param sc
	 * @param distributionPointID
	 * @param customerID
	 * @param deliveryPointID
	 * @param dateL
	 * @param customerNextVisitL
	 * @return
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings(value =
	{ "unchecked", })
	public ArrayList getPendingDeliveries(SelectionCriteria sc, long distributionPointID, long customerID, long deliveryPointID, long dateL, long customerNextVisitL) throws ServerArchipelException
	{
		ArrayList data = null;
		// Both slots start as empty strings, so an empty string means that no stop or route was
		// found.
		ArrayList stopRouteInfo = new ArrayList(2); // 0 ->stop info for
													// delivery date and
													// delivery point
													// 1 -> route info for
													// delivery date ->
													// multiple routes/empty
													// for 1 route
		stopRouteInfo.add(""); // format: <multiple> or stop number
		stopRouteInfo.add(""); // format <multiple> or route

		ArrayList result = new ArrayList(2); // = final result
												// 0 pending deliveries
												// 1 stopRouteInfo
		Date deliveryDate = ABSDateUtils.fromLongToDate(dateL);
		Date customerNextVisitDate = ABSDateUtils.fromLongToDate(customerNextVisitL);
		data = pdProductListPerCustomer.getPendingDeliveries(sc, distributionPointID, customerID, deliveryDate, customerNextVisitDate);

		// The date goes through a Date and back to long, which is the same conversion
		// getStopsForPendingDeliveries then applies.
		ArrayList stopInfo = getStopsForPendingDeliveries(ABSDateUtils.fromDateToLong(deliveryDate), customerID, deliveryPointID);
		// A single stop gives its number. More than one stop gives the "<multiple>" marker, and
		// none leaves the empty string.
		if (stopInfo != null && !stopInfo.isEmpty())
		{
			if (stopInfo.size() == 1)
			{
				Stop s = (Stop) stopInfo.get(0);
				stopRouteInfo.set(0, String.valueOf(s.getStopNumber()));
			}
			else
			{
				stopRouteInfo.set(0, "<multiple>");
			}
		}

		// Unlike the stop slot, a single route is stored as the Route object itself, not as a
		// string.
		ArrayList routeInfo = getRoutesForPendingDeliveries(dateL, customerID, deliveryPointID);
		if (routeInfo != null && !routeInfo.isEmpty())
		{
			if (routeInfo.size() == 1)
			{
				Route r = (Route) routeInfo.get(0);
				stopRouteInfo.set(1, r);
			}
			else
			{
				stopRouteInfo.set(1, "<multiple>");
			}
		}
		// Position 0 holds the pending deliveries and position 1 holds the stop and route info.
		// Callers read them by position.
		result.add(data);
		result.add(stopRouteInfo);

		return result;
	}

	/**
	 * This method returns company's default laundry bank institution
	 * 
	 * @return BankInstitution
	 * @throws ServerArchipelException
	 */
	public BankInstitution getDefaultLaundryBankInstitution() throws ServerArchipelException
	{
		return pdBankInstitution.getDefaultLaundryBankInstitution();
	}

	/**
	 * Returns the child invoices of a consolidated invoice for the print
	 * invoice job
	 * 
	 * @param consInvoiceID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getChildInvoicesForPrintInvoiceJob(long consInvoiceID) throws ServerArchipelException
	{
		return pdGenericInvoiceHeaderForExport.getChildInvoicesForPrintInvoiceJob(consInvoiceID);
	}

	/**
	 * Returns invoices for the print invoice job
	 * 
	 * @param minInvoiceJobCode
	 * @param maxInvoiceJobCode
	 * @param minBUCode
	 * @param maxBUCode
	 * @param minDateL
	 * @param maxDateL
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getInvoicesForPrintInvoiceJob(String minInvoiceJobCode, String maxInvoiceJobCode, String minBUCode, String maxBUCode, long minDateL, long maxDateL) throws ServerArchipelException
	{
		Date minDate = ABSDateUtils.fromLongToDate(minDateL);
		Date maxDate = ABSDateUtils.fromLongToDate(maxDateL);

		return pdGenericInvoiceHeaderForExport.getInvoicesForPrintInvoiceJob(minInvoiceJobCode, maxInvoiceJobCode, minBUCode, maxBUCode, getSession().getSysUserProfile().getID(),
				minDate, maxDate);
	}

	/**
	 * Invoice Batch processing
	 * 
	 * @return
	 */
	public ArrayList getInvoiceJobSchedules(SelectionCriteria sc, long processingDate, boolean onlyScheduledJobs) throws ServerArchipelException
	{
		return pdInvoiceJobSchedule.getInvoiceJobSchedules(sc, ABSDateUtils.fromLongToDate(processingDate), onlyScheduledJobs);
	}

	public boolean existsARTransactionsForCustomer(long customerID) throws ServerArchipelException
	{
		return pdARTransaction.existsARTransactionsForCustomer(customerID);
	}

	/**
	 * Checks for open AR transactions of the customer
	 * 
	 * @param customerID
	 * @return
	 * @throws ServerArchipelException
	 */
	public int checkOpenARTransactionsForCustomer(long customerID) throws ServerArchipelException
	{
		return pdARTransaction.checkOpenARTransactionsForCustomer(customerID);
	}

	public ArrayList getStopsForPendingDeliveries(long deliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException
	{
		return pdStop.getStopsForPendingDeliveries(ABSDateUtils.fromLongToDate(deliveryDate), customerID, deliveryPointID);
	}

	/**
	 * method called by invoice print job to change flags for invoices
	 * 
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings(value=
	{ "unchecked", })
	public void updatePrintDate(ArrayList invoiceHeaders, boolean updateExternalRUN) throws ServerArchipelException
	{
		ArrayList allStops = null;
		// The inner update is called through the proxy so that its own transactional settings take
		// effect. A plain self-call would run inside the caller's transaction and ignore the
		// REQUIRES_NEW setting.
		runThroughProxy(this).innerUpdatePrintDate(invoiceHeaders, updateExternalRUN);
	}

	/**
	 * This runs in a new transaction that commits on its own, so the print flags stay committed
	 * even if the caller's transaction later rolls back.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void innerUpdatePrintDate(ArrayList invoiceHeaders, boolean updateExternalRUN) throws ServerArchipelException
	{
		pdInvoiceHeader.updatePrintDate(invoiceHeaders, updateExternalRUN);
	}

	public long getNoOfCreditedChildrenForConsolidatedInvoices(long parentInvoiceID) throws ServerArchipelException
	{
		try
		{
			return pdInvoiceHeader.getNoOfCreditedChildrenForConsolidatedInvoices(parentInvoiceID);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			// Any failure is only logged and reported as 0 credited children, so callers cannot
			// tell an error from a real zero.
			return 0;
		}
	}

	/**
	 * checks that no not finalized invoices are found for the customer,
	 * business unit and invoice frequency
	 * 
	 * @param customerID
	 * @param fromBUID
	 * @param invoiceFrequencyID
	 * @return true if no not finalized invoices were found
	 * @throws ServerArchipelException
	 */
	public boolean checkNotFinalizedInvoices(long customerID, long fromBUID, long invoiceFrequencyID) throws ServerArchipelException
	{
		ArrayList lst = pdInvoiceHeader.getNotFinalizedInvoices(customerID, fromBUID, invoiceFrequencyID);
		// A null result counts the same as an empty one, meaning no unfinalized invoices.
		return lst == null || lst.isEmpty();
	}

	/**
	 * Checks whether are or aren't not finalized invoices for the customer,
	 * business unit and activity
	 * 
	 * @param customerID
	 *            - the id customer
	 * @param fromBUID
	 *            - the id business unit
	 * @param activityID
	 *            - the id activity
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean getNotFinalizedInvoicesPerActivity(long customerID, long fromBUID, long activityID) throws ServerArchipelException
	{
		return pdInvoiceHeader.getNotFinalizedInvoicesPerActivity(customerID, fromBUID, activityID);
	}

	/**
	 * method checks other invoices whose endDate > cutOffDate, and have the
	 * same customer, invoice freq, bu
	 * 
	 * @param cutOffDate
	 * @param customerID
	 * @param invoiceFreqID
	 * @param buID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsInvoiceWithEndDateBiggerThanCutOffDate(long cutOffDate, long customerID, long invoiceFreqID, long buID) throws ServerArchipelException
	{
		return pdInvoiceHeader.existsInvoiceWithEndDateBiggerThanCutOffDate(ABSDateUtils.fromLongToDate(cutOffDate), customerID, invoiceFreqID, buID);
	}

	/**
	 * method checks other invoices whose endDate > cutOffDate, and have the
	 * same customer, activity, bu
	 * 
	 * @param cutOffDate
	 * @param customerID
	 * @param activityID
	 * @param buID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsInvoicePerActivWithEndDateBiggerThanCutOffDate(long cutOffDate, long customerID, long activityID, long buID) throws ServerArchipelException
	{
		return pdInvoiceHeader.existsInvoicePerActivWithEndDateBiggerThanCutOffDate(ABSDateUtils.fromLongToDate(cutOffDate), customerID, activityID, buID);
	}

	/**
	 * Update sorting status of the route controls
	 * 
	 * @param routes
	 * @param option
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void updateRouteControlSortingStatus(ArrayList routes, int option) throws ServerArchipelException
	{
		pdRouteControl.updateRouteControlSortingStatus(routes, option);
	}

	public PersistentObject getInvoiceCorrectionType(long id) throws ServerArchipelException
	{
		// Only the ID is set before loading; the rest comes from loadInfo.
		InvoiceCorrectionType ilt = new InvoiceCorrectionType(id);
		pdInvoiceCorrectionType.loadInfo(ilt);
		return ilt;
	}

	/**
	 * @param invCorrectionTypes
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void swapSequence(ArrayList invCorrectionTypes) throws ServerArchipelException
	{
		pdInvoiceCorrectionType.swapSequence(invCorrectionTypes);
	}

	public long getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException
	{
		return ABSDateUtils.fromDateToLong(billingService.getARAgingDueDate(invoiceHeaderID));
	}

	public List<ReportParam> calculateCancellationFee(long dateCancellation, long custID, long minDepartmentCode, long maxDepartmentCode, long minDistPoinCode, long maxDistPoinCode, String minProdCode, String maxProdCode, String minSizeCode, String maxSizeCode, String minFMCode, String maxFMCode) throws ServerArchipelException
	{
		List<ReportParam> result = new ArrayList<ReportParam>();
		try
		{
			result = Main.getBean(CalculateCancellationFee.class).calculateCancellationFee(dateCancellation, custID, minDepartmentCode, maxDepartmentCode, minDistPoinCode, maxDistPoinCode, minProdCode, maxProdCode, minSizeCode, maxSizeCode, minFMCode, maxFMCode);
		}
		catch (Exception e)
		{
			// On failure the error is only logged and an empty list is returned.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return result;
	}

	/**
	 * @param arTransactionID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getPaymentForUnapply(long arTransactionID) throws ServerArchipelException
	{
		return pdARTransaction.getPaymentForUnapply(arTransactionID);
	}

	/**
	 * @param artransactionID
	 * @param paymentID
	 * @throws ServerArchipelException 
	 */
	@AbsTransactional(doCommit = true)
	public void unapplySelectedPayment(long artransactionID, long paymentID, HashMap debitTransWithNeutralizingWriteOffs, long cashApplicationID) throws ServerArchipelException
	{
		pdARTransaction.unapplySelectedPayment(artransactionID, paymentID, debitTransWithNeutralizingWriteOffs, cashApplicationID);
	}
	

	/**
	 * @param invoiceHeader
	 * @return
	 * @throws ServerArchipelException 
	 */
	public CostCenter getFirstCostCenterInvLineForInvHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		return pdInvoiceLine.getFirstCostCenterInvLineForInvHeader(invoiceHeader);
		
	}

	/**
	 * @param invoiceHeaderID
	 * @param costCenterID
	 * @throws ServerArchipelException 
	 */
	@AbsTransactional(doCommit = true)
	public void updateCostCenterInvLines(long invoiceHeaderID, long costCenterID) throws ServerArchipelException
	{
		pdInvoiceLine.updateCostCenterInvLines(invoiceHeaderID, costCenterID);
	}
	
	public List<ReportParam> paramReportsPrintDirectInvoice(ArrayList invoices, boolean passNumbers, boolean useInvoiceCopies, boolean sampleInvoice) throws ServerArchipelException
	{
		// This overload passes 0 copies, so the customer's own copy count applies when copies are
		// used.
		return paramReportsPrintDirectInvoice(invoices, passNumbers, useInvoiceCopies, 0, sampleInvoice);
	}

	public List<ReportParam> paramReportsPrintDirectInvoice(ArrayList invoices, boolean passNumbers, boolean useInvoiceCopies, int noOfCopies, boolean sampleInvoice) throws ServerArchipelException
	{
		List<ReportParam> parameters = new ArrayList<ReportParam>();
		Iterator it = invoices.iterator();
		InvoiceHeader invoiceHeader = null;
		HashMap<Long, ArrayList> custListAR = new HashMap<Long, ArrayList>();
		ReportParam rp = null;

		// The setting and the company name are read once per call, not once per invoice.
		boolean isBillingTabEU = systemSettingsAndModulesMgr.getIntSettingValue("BILLINGTAB") == 1;
		String companyName = databaseSettingsCache.getCompanyShortName();

		while (it.hasNext())
		{
			// The header is reset on each pass so that a null entry in number mode is skipped
			// rather than reusing the previous header.
			invoiceHeader = null;
			// When passNumbers is set, the list holds Long invoice numbers; otherwise it holds
			// InvoiceHeader objects.
			if (!passNumbers)
			{
				invoiceHeader = (InvoiceHeader) it.next();
			}
			else
			{
				Long invNr = (Long) it.next();
				if (invNr != null)
				{
					invoiceHeader = new InvoiceHeader();
					invoiceHeader.setInvoiceNumber(invNr.longValue());
				}
			}
			if (invoiceHeader != null)
			{
				int invoiceCopies = 0;
				// The report parameter is keyed by the invoice number from the input, before the
				// header is reloaded below.
				rp = new ReportParam(invoiceHeader.getInvoiceNumber(), 0);
				if (sampleInvoice)
				{
					// Sample invoices are loaded as documents by number; all others are loaded as
					// invoice headers.
					invoiceHeader = pdInvoiceHeader.getDocumentHeaderByNumber(invoiceHeader.getInvoiceNumber(), 8);
				}
				else
				{
					invoiceHeader = pdInvoiceHeader.getInvoiceHeaderByNumber(invoiceHeader.getInvoiceNumber());
				}

				Customer cust = (Customer)pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeader);
				CustomerBillingInfo customerBillingInfo = cust.getCustomerBillingInfo();
				
				// Real invoices are skipped when the customer has no print copies configured. With
				// the BILLINGTAB setting equal to 1, they are also skipped when the billing info
				// disables printing. Sample invoices are never skipped, and neither check applies
				// when the customer has no billing info.
				if (!sampleInvoice && customerBillingInfo != null && ((isBillingTabEU && customerBillingInfo.getPrintInvoice() == 0) || cust.getInvoiceCopies() == 0))
				{
					continue;
				}
				
				// An explicit noOfCopies above zero overrides the customer's own count. For
				// example, noOfCopies 0 with 3 customer copies gives 3, and noOfCopies 2 gives 2.
				// Without useInvoiceCopies only the single original entry is produced.
				invoiceCopies = useInvoiceCopies ? ((noOfCopies > 0) ? noOfCopies : cust.getInvoiceCopies()) : 0;
				// The aging amounts are added to the report parameters only for these company
				// codes.
				if (CustomerCode.HUE.getCode().equalsIgnoreCase(companyName) || CustomerCode.WMU.getCode().equalsIgnoreCase(companyName) || CustomerCode.AMM.getCode().equalsIgnoreCase(companyName))
				{
					ArrayList amnts;
					Long key = cust.getID();

					// Financial amounts are fetched once per customer and reused for that
					// customer's other invoices in the same call.
					if (!custListAR.containsKey(key))
					{
						amnts = billingService.getFinancialAmounts(cust.getID());
						custListAR.put(key, amnts);
					}
					else
						amnts = (ArrayList) custListAR.get(key);

					// The amounts list is read by position: 0 is the current amount, then 30, 60
					// and 90. It must hold at least four Double values.
					double amt00 = ((Double) amnts.get(0)).doubleValue();
					double amt30 = ((Double) amnts.get(1)).doubleValue();
					double amt60 = ((Double) amnts.get(2)).doubleValue();
					double amt90 = ((Double) amnts.get(3)).doubleValue();

					rp.setNumber3Value(amt30);
					rp.setNumber5Value(amt60);
					rp.setNumber6Value(amt90);
					rp.setNumber7Value(amt00);
				}

				parameters.add(rp);

				// The original entry already counts as one copy, so k starts at 1. For example,
				// invoiceCopies 3 yields the original plus copies numbered 1 and 2, and a value of
				// 0 or 1 yields the original only.
				if (invoiceCopies > 1)
				{
					for (int k = 1; k < invoiceCopies; k++)
					{
						ReportParam rpCopy = (ReportParam) rp.makeCopy();
						rpCopy.setCopyNumber(k);
						parameters.add(rpCopy);
					}
				}
			}
		}
		return parameters;
	}

	
	public ArrayList getFinancialAmountsForInvoice(long invoiceNumber) throws ServerArchipelException
	{
		Customer cust = pdInvoiceHeader.getCustInfoForFinancialDetails(invoiceNumber);
		return billingService.getFinancialAmounts(cust);
	}

	/**
	 * @param customerID
	 * @return
	 */
	public boolean checkInvoicesForPayByCustomer(long customerID) throws ServerArchipelException {
		return pdInvoiceHeader.checkInvoicesForPayByCustomer(customerID);
	}

	public ArrayList<String> getWorkOrdersAndPackNotesForCancelStop(long stopID) throws ServerArchipelException
	{
		return pdWorkOrder.getWorkOrdersAndPackNotesForCancelStop(stopID);
	}

	/**
	 * 
	 * @param credit
	 * @return
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings(value = "unchecked")
	public ArrayList getARTransactionTypesForWriteOff(boolean credit) throws ServerArchipelException
	{
		return pdARTransactionType.getARTransactionTypesForWriteOff(credit);
	}

	/**
	 * 
	 * @param deliveryDate
	 * @param customerID
	 * @param deliveryPointID
	 * @return
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings(value = "unchecked")
	public ArrayList getRoutesForPendingDeliveries(long deliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException
	{
		return pdRoute.getRoutesForPendingDeliveries(ABSDateUtils.fromLongToDate(deliveryDate), customerID, deliveryPointID);
	}

	@SuppressWarnings("unchecked")
	public ArrayList getInfoForComboBox(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdPlantInvoiceFrequency.getInfoForComboBox(sc);
	}

	/**
	 * Get BillingToCustomerID given DeliveryToCustomerID
	 * 
	 * @param delToCustomerID
	 * @return
	 */
	public long getBillToCustomerID(long delToCustomerID) throws ServerArchipelException
	{
		try
		{
			return pdCustomer.getBillToCustomerID(delToCustomerID);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			// Any failure is only logged and returned as -1 in place of a customer ID.
			return -1;
		}
	}

	public ArrayList getARTransSimpleCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdARTransaction.getARTransSimpleCollection(sc);
	}

	public Customer getCustomerFromInvoiceNumber(long invoiceNr) throws ServerArchipelException
	{
		return pdInvoiceHeader.getCustomerFromInvoiceNumber(invoiceNr);
	}

	/**
	 * Check if there are any ARTransactions corresponding to the given
	 * combination
	 * 
	 * @param sc
	 * @return true = no ARTransactions exist with the given combination; false
	 *         otherwise
	 * @throws ServerArchipelException
	 */
	public boolean isValidCombination(SelectionCriteria sc) throws ServerArchipelException
	{
		// The result is inverted: a combination is valid only when no AR transactions match it.
		return !pdARTransaction.existsARTransactions(sc);
	}

	public ArrayList getSimpleCollection(SelectionCriteria sc, long customerID, boolean allBusinessUnits) throws ServerArchipelException
	{
		return pdInvoiceHeader.getSimpleCollection(sc, customerID, allBusinessUnits);
	}

	/*
	 * REMITTANCE BATCH Methods
	 */

	/**
	 * Add and get a remittance batch
	 * 
	 * @param statusID
	 * @return the created RemitBatch with its info and status loaded
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public RemitBatch addAndGetRemitBatch(long statusID) throws ServerArchipelException
	{
		long id;
		RemitBatch rb = new RemitBatch();

		rb.setBusinessUnit(getSession().getCurrentBusinessUnit());
		rb.setStatus(new Status(statusID));
		// The batch date is the current time from ABSCalendar, stored as a java.sql.Date.
		rb.setBatchDate(new Date(ABSCalendar.getInstance().getTime().getTime())); // add
																					// current
																					// date
		rb.setTotalAmount(0); // total amount=0 at creation time
		id = 0;
		// The generated ID must be set before loadInfo, which reads the batch back by that ID.
		id = pdRemitBatch.create(rb);
		rb.setID(id);
		pdRemitBatch.loadInfo(rb);
		// The status object holds only its ID until it is loaded here.
		pdStatus.loadInfo(rb.getStatus());
		return rb;
	}

	/**
	 * get a remittance batch object with its minimum route loaded
	 * 
	 * @param remitBatchID
	 * @return
	 * @throws ServerArchipelException
	 */
	public RemitBatch getRemitBatchWithRoute(long remitBatchID) throws ServerArchipelException
	{
		RemitBatch rb = new RemitBatch(remitBatchID);
		pdRemitBatch.load(rb);
		// The minimum route is loaded into the same batch object after the base load.
		pdRemitBatch.getMinRouteForRemitBatch(rb);
		return rb;
	}
	
	public ArrayList generateDirectClientInvoicesForBatches(CallbackObject pl, BusinessUnit invoiceBU, ArrayList batches,
			long linvoiceDate, String calledFromDialog) throws ServerArchipelException
	{
		try
		{			
			InvoiceGeneratorDirectClientInvoicesForBatches invoiceGenerator = Main.getBean(InvoiceGeneratorDirectClientInvoicesForBatches.class);
			InvoiceParametersForDirectInvoiceEUDTO invoiceParametersDTO = new InvoiceParametersForDirectInvoiceEUDTO();
			invoiceParametersDTO.setCallbackobject(pl);
			invoiceParametersDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(linvoiceDate));
			// The processing file name is fixed for every run of this generator.
			invoiceParametersDTO.setProcessingFileName("GenerateTestInvoices");
			invoiceParametersDTO.setInvoiceBU(invoiceBU);
			invoiceParametersDTO.setDialogcode(calledFromDialog);
			
			invoiceGenerator.doGenerate(batches, invoiceParametersDTO);
			// The invoices are read from the generator after doGenerate has filled them.
			return invoiceGenerator.getInvoices();
			
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			// The exception goes to the handler; if the handler returns normally, the caller
			// receives null.
			return null;
		}
	}
	
	public ArrayList getInvoicesToPrintForBatches(ArrayList batches) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoicesToPrintForBatches(batches);
	}
	
	/**
	 * Returns the write off transactions per debit transaction: for a payment,
	 * those of all applied debits, otherwise those of the given debit only
	 * @param artransID
	 * @param isPayment
	 * @param debitARTransactionID
	 * @return
	 * @throws ServerArchipelException
	 */
	public HashMap getWriteOffTransForUnappyPayment(long artransID, boolean isPayment, long debitARTransactionID)	throws ServerArchipelException 
	{

		HashMap debitTransWithWriteOffs = null;
		ArrayList arWriteOffs = null;

		// For a payment, the map is always created and may stay empty. It only gets entries for
		// applied debits that have at least one write-off.
		if (isPayment)
		{
			debitTransWithWriteOffs = new HashMap();

			ArrayList appliedDebits = pdARTransaction.getAppliedDebits(artransID, 0);
			if (appliedDebits != null)
			{
				Iterator it = appliedDebits.iterator();
				while (it.hasNext())
				{
					ARTransaction at = (ARTransaction) it.next();
					arWriteOffs = pdARTransaction.getWriteOffTransaction(at.getID(), false);
					if (arWriteOffs != null && !arWriteOffs.isEmpty())
					{
						debitTransWithWriteOffs.put(at.getID(), arWriteOffs);
					}
				}
			}
		}
		else
		{
			// For a single debit, the map is null when the lookup returns null. It is created even
			// for an empty list.
			ArrayList atCredit = pdARTransaction.getWriteOffTransaction(debitARTransactionID, false);
			if (atCredit != null)
			{
				debitTransWithWriteOffs = new HashMap();
				debitTransWithWriteOffs.put(debitARTransactionID, atCredit);
			}
		}
		return debitTransWithWriteOffs;
	}
	
	/**
	 * Return the AR transactions for open charges in apply cash
	 * @param sc
	 * @return
	 */
	public ArrayList getARTransactionsForOpenChargesInApplyCash(SelectionCriteria sc) throws ServerArchipelException {
		return pdARTransaction.getARTransactionsForOpenChargesInApplyCash(sc);
	}

	/**
	 * Prepares the export of the invoice appendixes to csv
	 * @param invoiceHeader
	 * @param csvExportSessionNo
	 * @param decimals: - no of decimals to be used for price and qty fields
	 * @param appendixCsvType
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void prepareCSVExport(InvoiceHeader invoiceHeader,
								 long csvExportSessionNo,
								 int decimals,
								 int appendixCsvType) throws ServerArchipelException {
		
		ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = Main.getBean(ExportInvoiceAppendixToCSV.class);
		exportInvoiceAppendixToCSV.prepareExport(invoiceHeader, csvExportSessionNo, decimals, appendixCsvType);
	}
}
