package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.teapps.TeappsExport;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.product.IPDWeekStatistics;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDWeekStatistics pdWeekStatistics;
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
	private final SimpleDateFormat sdfTime = new SimpleDateFormat("dd.MM.yyyy HH':'mm':'ss");

	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Runs a revenue forecast as a fixed sequence: generate test invoices, finalize them,
	 * optionally post them to the ledger, optionally write them to WeekStatistics, then remove
	 * them again. It returns false only when step 1 or step 2 throws. Failures in the later steps
	 * are logged and reported, and the method still returns true so that cleanup always gets its
	 * turn.
	 */
	public boolean generateRevenueForecastAndWeekStatistics(CallbackObject pl, BusinessUnit invoiceBU,
			Cluster cluster, InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo,
			boolean allCustomers, long lcutOffDate, long ltoDate, boolean excludeCustomersInCluster,
			boolean pwbCustomers, int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo,
			boolean allClients, Boolean isEndOfYearInvoicing, String dialogName, boolean weekStatistics,
			boolean postRevenueToLedger) throws ServerArchipelException {

		Date dcutOffDate = ABSDateUtils.fromLongToDate(lcutOffDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);

		ArrayList generatedInvoices;
		long clusterID, invoiceFrequencyID;
		long lgenerationDateOfInvoices = -1;
		Date generationDateOfInvoices = null;

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();

		// file logging
		int settingLogDestination = ScheduledProcessLogFile
				.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
		long absLogProcessJobID = -1;
		// A separate log process job is created only for destination values of 0 or 2 and up. For
		// -1 or 1, the job ID stays -1, and ScheduledProcessLogFile gets that -1 as its job ID.
		if (settingLogDestination > -1 && settingLogDestination != 1) {
			//create AbsLogProcessJob Object
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogName);
			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}

		String name = "GenerateRevenueInvoices";
		// The file name suffix is the start time, for example "20240131_14h05". The sdf pattern
		// produces this form.
		ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile(name, sdf.format(ABSCalendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination);
		boolean areRevenueInvoices = true;

		try {
			billingService.showMessage(proxyPL, logProcessing, "STARTED 'STEP1: Generate revenue (test) invoices'. START Time: "  + sdfTime.format(ABSCalendar.getInstance().getTime()));

			InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
			dto.setCallbackobject(pl);
			dto.setInvoiceBU(invoiceBU);
			dto.setCluster(cluster);
			dto.setInvoiceFrequency(invoiceFrequency);
			dto.setMinCustomerNo(minCustomerNo);
			dto.setMaxCustomerNo(maxCustomerNo);
			dto.setAllCustomers(allCustomers);
			dto.setCutOffDate(dcutOffDate);
			dto.setInvoiceDate(toDate);
			dto.setExcludeCustomersInCluster(excludeCustomersInCluster);
			dto.setPwbCustomers(pwbCustomers);
			dto.setPwbSelection(pwbSelection);
			dto.setPwbClients(pwbClients);
			dto.setMinClientNo(minClientNo);
			dto.setMaxClientNo(maxClientNo);
			dto.setAllClients(allClients);
			dto.setProcessingFileName("GenerateTestInvoicesForRevenue");
			dto.setGenerateRevenueInvoices(true);
			generatedInvoices = generatePeriodicalInvoice(dto);
			// This timestamp is taken after generation finishes. Steps 2 and 6 pass it as the
			// from-date filter, with -999 as the to-date. Moving this line changes which invoices
			// those later steps pick up.
			generationDateOfInvoices = new Date(System.currentTimeMillis());
			lgenerationDateOfInvoices = ABSDateUtils.fromDateToLong(generationDateOfInvoices);

			billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP1: Generate revenue (test) invoices'. END Time: " + sdfTime.format(generationDateOfInvoices));

		} catch (Exception ex) {
			billingService.showErrorMessage(proxyPL, logProcessing, "Error while generating " +
					"revenue test invoices: " + ex.getMessage() + "  Check error log!");
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error while generating revenue test invoices.");
			// Nothing has been finalized yet, so returning here skips both the ledger step and the
			// cleanup step.
			return false;
		}

		ArrayList finalizedNormalInvoices = null;
		ArrayList finalizedConsolidatedInvoices = null;

		// A missing cluster or frequency is passed on as -1.
		clusterID = (cluster != null) ? cluster.getID() : -1;
		invoiceFrequencyID = (invoiceFrequency != null) ? invoiceFrequency.getID() : -1;
		try {
			billingService.showMessage(proxyPL, logProcessing, "STARTED 'STEP2: Finalize revenue invoices'. Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));
			//finalize revenue test invoices(normal invoices)
			billingService.showMessage(proxyPL, logProcessing,"FIRST FINALIZE 'NORMAL' INVOICES IF ANY: ");
			// Action type 2 selects status "IN"/"1" and checks consolidated invoices. It goes
			// through the finalize branch of getInvoicesToPrint, so this call returns the
			// finalized invoices rather than the selection. Because finalizeRevenueInvoices is
			// true, that method leaves proxyPL running.
			finalizedNormalInvoices = getInvoicesToPrint(proxyPL, 2, clusterID, invoiceFrequencyID, minCustomerNo,
					maxCustomerNo, -1, -1, lgenerationDateOfInvoices, -999, false, 
					false, true, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, false,
					false, false, invoiceBU, false, areRevenueInvoices, postRevenueToLedger, false);
			if (finalizedNormalInvoices == null || finalizedNormalInvoices.isEmpty())
				billingService.showMessage(proxyPL, logProcessing,"NO FINALIZED NORMAL INVOICES!");

			billingService.showMessage(proxyPL, logProcessing,"NEXT FINALIZE CONSOLIDATED INVOICES IF ANY: ");
			finalizedConsolidatedInvoices = getConsolidatedInvoicesToPrint(proxyPL, false, 
					lgenerationDateOfInvoices, clusterID, invoiceFrequencyID, minCustomerNo, maxCustomerNo, 
					-1, -1, -999, -999, false, -999, false, false, true, false, areRevenueInvoices, postRevenueToLedger, false);
			// Only consolidated invoices allowed for finalizeRevenueInvoices are kept, so the
			// emptiness check below and the later steps see the filtered list.
			InvoiceHeader.filterAllowableFor(finalizedConsolidatedInvoices, InvoiceHeader.ALLOWABLE_FOR.finalizeRevenueInvoices);


			if (finalizedConsolidatedInvoices == null || finalizedConsolidatedInvoices.isEmpty()) 
				billingService.showMessage(proxyPL, logProcessing,"NO FINALIZED CONSOLIDATED INVOICES!");

			billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP2: Finalize revenue (test) invoices'. END Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));

		}catch (Exception ex) {
			billingService.showErrorMessage(proxyPL, logProcessing, "Error while finalizing revenue test invoices." +
					ex.getMessage() + "  Check error log!");
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error while finalizing revenue test invoices.");
			// Returning here also skips step 6.
			return false;
		}

		// An error while posting is only logged, and the run goes on to week statistics and
		// cleanup.
		if (postRevenueToLedger) {
			try {
				//Post the revenue test invoices to the ledger  (normal invoices and consolidate invoices)
				billingService.showMessage(proxyPL, logProcessing,"STARTED 'STEP3: Post the revenue to the ledger'. START Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));
				// Export runs when either list holds invoices. The other list may then be null or
				// empty when it is handed to exportInvoices.
				if ((finalizedNormalInvoices != null) && (!finalizedNormalInvoices.isEmpty()) || (finalizedConsolidatedInvoices != null) && (!finalizedConsolidatedInvoices.isEmpty())) {
					ExportRevenueInvoices exportRevenueInvoices = Main.getBean(ExportRevenueInvoices.class);
					exportRevenueInvoices.exportInvoices(proxyPL, finalizedNormalInvoices, finalizedConsolidatedInvoices);
				} else
					billingService.showMessage(proxyPL, logProcessing, "NO FINALIZED INVOICES FOUND TO EXPORT !");

				billingService.showMessage(proxyPL, logProcessing,"ENDED 'STEP3: Post the revenue to the ledger'. END Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));

			} catch (Exception ex) {
				billingService.showErrorMessage(proxyPL, logProcessing, "Error while Posting the " +
						"revenue to the ledger."
						+ ex.getMessage() + "  Check error log!");
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"Error while Posting the revenue to the ledger.");
			}
		}

		if (weekStatistics) {
			try {
				billingService.showMessage(proxyPL, logProcessing,  "STARTED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. START Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));

				//get all normal invoices from invoicing period and write them in WeekStatistics table
				if (finalizedNormalInvoices != null && !finalizedNormalInvoices.isEmpty())
					runThroughProxy(this).fillWeekStatistics(finalizedNormalInvoices, areRevenueInvoices);
				else
					billingService.showMessage(proxyPL, logProcessing,"NO finalized normal invoices found to write to " + "WEEKSTATISTICS! ");

				// and consolidated invoices
				if (finalizedConsolidatedInvoices != null && !finalizedConsolidatedInvoices.isEmpty())
					runThroughProxy(this).fillWeekStatistics(finalizedConsolidatedInvoices, areRevenueInvoices);
				else
					billingService.showMessage(proxyPL, logProcessing, "NO finalized consolidated invoices found to write to " + "WEEKSTATISTICS! ");

				billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. END Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));
			} catch (Exception ex) {
				billingService.showErrorMessage(proxyPL, logProcessing, "Error while filling WeekStatistics table" +
						ex.getMessage() + "  Check error log!");
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"Error while filling WeekStatistics table");
			}
		}

		// remove the generated revenue invoices again; when finalized invoices exist, cleanup runs with
		// action type 2 and then a second time with action type 1
		if (generatedInvoices != null && (generatedInvoices == null || !generatedInvoices.isEmpty())) {
			// Cleanup uses action type 2 when anything was finalized, followed by a second pass
			// with action type 1. With nothing finalized, only the type 1 pass runs.
			int cleanActionType = ((finalizedNormalInvoices != null && !finalizedNormalInvoices.isEmpty())
					|| (finalizedConsolidatedInvoices != null && !finalizedConsolidatedInvoices.isEmpty())) ? 2 : 1;
			try {
				billingService.showMessage(proxyPL, logProcessing,"Started 'Step6: Remove the revenue invoices'. START Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));
				runThroughProxy(this)
						.cleanupInvoices(proxyPL, cleanActionType, clusterID,
								invoiceFrequencyID, minCustomerNo, maxCustomerNo, -1, -1, lgenerationDateOfInvoices, -999, false,
								false, pwbCustomers, pwbSelection, allCustomers,
								pwbClients, allClients, minClientNo, maxClientNo, areRevenueInvoices);

				// second cleanup pass if necessary
				if (cleanActionType == 2) {
					// The second pass reuses every filter from the first pass, including the same
					// generation timestamp.
					cleanActionType = 1;
					runThroughProxy(this)
							.cleanupInvoices(proxyPL, cleanActionType, clusterID,
							invoiceFrequencyID, minCustomerNo, maxCustomerNo, -1, -1, lgenerationDateOfInvoices, -999, false,
							false, pwbCustomers, pwbSelection, allCustomers,
							pwbClients, allClients, minClientNo, maxClientNo, areRevenueInvoices);
				}

			} catch (Exception ex) {
				billingService.showErrorMessage(proxyPL, logProcessing,"Error while removing the revenue " +
						"invoices"	+ ex.getMessage() + "  Check error log!");
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error while removing the revenue invoices");
			}
		}else {
			billingService.showMessage(proxyPL, logProcessing," 'Step6: Remove the revenue invoices' : No invoices were generated so nothing to clean up! ");
		}
		if (proxyPL != null) {
			// This closes the progress process that getInvoicesToPrint left open because
			// finalizeRevenueInvoices was true.
			proxyPL.endProcess(getSession());
		}
		if (logProcessing != null) {
			logProcessing.end();
		}
		return true;
	}

	/**
	 * This runs in its own committed transaction, so statistics that are written stay written even
	 * if the caller's transaction later fails. Callers go through runThroughProxy(this) because a
	 * plain this-call would bypass the Spring proxy and its transaction settings.
	 */
	@AbsTransactional(doCommit = true,
			propagation = AbsPropagation.REQUIRES_NEW)
	@SuppressWarnings("unchecked")
	public void fillWeekStatistics(ArrayList invoiceHeaders, boolean generateRevenueInvoices) throws ServerArchipelException {
		pdWeekStatistics.fillWeekStatistics(invoiceHeaders, generateRevenueInvoices);
	}

	/**
	 * The action type decides the behaviour. Types 1 and 2 select status "IN"/"1", and the others
	 * select "IN"/"2". Type 2 finalizes and may export. Type 4 only exports. Other types return
	 * the selection unchanged. Any exception is logged, shown on proxyPL, and turned into a null
	 * return.
	 */
	public ArrayList getInvoicesToPrint(ProxyCallbackProgressListener proxyPL,
			int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr,
			long maxInvoiceNr, long lfromDate, long ltoDate,  boolean hasExportSystem, boolean excludeCustInACluster,
			boolean excludeManualInvoices, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients,
			boolean allClients, long minClientNo, long maxClientNo, boolean printInvoices, boolean includeExternalInvoices,
			boolean includePayByInvoices, BusinessUnit startBusinessUnit, boolean fillWeekStatistics, boolean finalizeRevenueInvoices,
			boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {

		// A null business unit defaults to the session's current business unit.
		if (startBusinessUnit == null)
			startBusinessUnit = getSession().getCurrentBusinessUnit();

		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);

		try {
			// This starts the process only if the caller has not already started it, so a
			// caller-run sequence keeps a single progress run.
			if(proxyPL != null && !proxyPL.isProcessStarted()) {
				proxyPL.startProcess();
			}
      
			long statusID = 0;
			if ((actionType == 1) || (actionType == 2)) {
				statusID = appServerCache.getStatusID("IN", "1", getSession()
						.getLocale());
			} else
				statusID = appServerCache.getStatusID("IN", "2", getSession()
						.getLocale());

			// Consolidated invoices are checked only for types 2 and 3.
			boolean checkConsolidatedInvoice = ((actionType == 2) || 
					(actionType == 3));
			boolean consolidatedInvoice = false;
			//is set to true in order to sort by customer number    
			boolean sortByDelToCustomerNumber = (actionType == 1);
			boolean isUnd = CustomerCode.UND.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
			boolean hasTeapps = systemSettingsAndModulesMgr.hasModule(ABSModules.TEAPPS);
			ArrayList data = null;
			// For UND with type 4, the query is skipped and data stays null. The UND export then
			// receives null together with fromDate.
			if (!(isUnd && (actionType == 4))) {
				data = pdInvoiceHeader.getInvoicesToPrint(clusterID,
						invoiceFrequencyID, minCustomerNr, maxCustomerNr,
						minInvoiceNr, maxInvoiceNr, fromDate, toDate,
						statusID, checkConsolidatedInvoice, consolidatedInvoice, 
						sortByDelToCustomerNumber, (actionType == 2), 
						excludeCustInACluster, excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers,
						pwbClients, allClients, minClientNo, maxClientNo,
						includeExternalInvoices, includePayByInvoices, actionType,
						startBusinessUnit.getID(), finalizeRevenueInvoices, downPaymentInvoices);
			}


			if ((actionType == 2) || 
					(actionType == 4)) {
				// export only: UND export, EDI system or TEAPPS
				if (actionType == 4) {
					if (isUnd) {
						proxyPL.setNoOfUnitsBar(1);
						ExportInvoicesToUnd exportInvoicesToUnd  = (ExportInvoicesToUnd) Main.getBean(ExportInvoicesToUnd.class);
						exportInvoicesToUnd.exportInvoices(proxyPL, data, fromDate);
					} else {
						proxyPL.setNoOfUnitsBar(1);
						if (!hasTeapps) {
							EDIFaktSystem ediFaktSystem = (EDIFaktSystem) Main.getBean(EDIFaktSystem.class);
							// In the non-TEAPPS export-only path, the result of the EDI export is
							// returned directly, and data is not used.
							return ediFaktSystem.exportInvoicesToEDI(proxyPL,clusterID,invoiceFrequencyID,minCustomerNr,maxCustomerNr,minInvoiceNr,maxInvoiceNr,fromDate,toDate,excludeCustInACluster,excludeManualInvoices);
						} else {
							TeappsExport teapps = (TeappsExport) Main.getBean(TeappsExport.class);
							teapps.exportToTeapps(proxyPL, data);
							proxyPL.incrementBar();
						}
					}
				} else {
					// Finalization takes invoice IDs, not headers, so the selected headers are
					// reduced to their IDs here.
					ArrayList data2 = new ArrayList();
					Iterator it = data.iterator();
					while(it.hasNext()) {
						data2.add(Long.valueOf(((InvoiceHeader)it.next()).getID()));
					}
					// The bar has one unit for finalization, plus one more when an export follows.
					// Each export path below increments the bar twice within its unit.
					if (!hasExportSystem && !isUnd) {
						proxyPL.setNoOfUnitsBar(1);
					} else {
						proxyPL.setNoOfUnitsBar(2);
					}
					InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);
					ArrayList result = invoiceFinalization.finalizeInvoices(proxyPL, data2, clusterID, 
							invoiceFrequencyID, minCustomerNr, maxCustomerNr, printInvoices, fromDate, toDate,
							pwbCustomers, pwbClients, minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, 
							startBusinessUnit, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics);
					if (isUnd) {
						proxyPL.incrementBar();
						ExportInvoicesToUnd exportInvoicesToUnd = (ExportInvoicesToUnd) Main.getBean(ExportInvoicesToUnd.class);
						// UND export receives the finalized result with no from-date. The
						// export-only path above passes fromDate instead.
						exportInvoicesToUnd.exportInvoices(proxyPL, result,null);
						proxyPL.incrementBar();
					} else if (hasExportSystem) {
						proxyPL.incrementBar();
						if (!hasTeapps) {
							EDIFaktSystem ediFaktSystem = (EDIFaktSystem) Main.getBean(EDIFaktSystem.class);
							ediFaktSystem.exportInvoicesToEDI(proxyPL,clusterID,invoiceFrequencyID,minCustomerNr,maxCustomerNr,minInvoiceNr,maxInvoiceNr,fromDate,toDate,excludeCustInACluster,excludeManualInvoices);
						} else {
							TeappsExport teapps = (TeappsExport) Main.getBean(TeappsExport.class);
							// TEAPPS receives the pre-finalization selection (data), not result.
							teapps.exportToTeapps(proxyPL, data);
						}
						proxyPL.incrementBar();
					}
					// WeekStatistics is filled here only for revenue finalization, and only when
					// something was finalized.
					if (fillWeekStatistics && finalizeRevenueInvoices && result != null && !result.isEmpty()) {
						runThroughProxy(this).fillWeekStatistics(result, finalizeRevenueInvoices);
					}
					return result;
				}
				// After a type 4 export, null is returned rather than the exported list.
				data = null;
			}

			return data;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
			if(proxyPL != null)
				proxyPL.setErrorMessage("ERROR " + e.getMessage());
			return null;
		} finally {
			// During revenue finalization the process is left open, and
			// generateRevenueForecastAndWeekStatistics ends it after step 6.
			if(proxyPL != null && !finalizeRevenueInvoices)
				proxyPL.endProcess(getSession());
		}
	}

	public ArrayList generateInvoices(CallbackObject pl, BusinessUnit invoiceBU, Cluster cluster,
			InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo, boolean allCustomers,
			long lcutOffDate, long lfromDate, long ltoDate, long linvoiceDate, boolean excludeCustomersInCluster,
			long lfromDateInAdvance, long ltoDateInAdvance, boolean onlySales, boolean pwbCustomers, int pwbSelection,
			boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients, boolean onlyGenerateCorectionInv,
			boolean generateCreditInvoice, Boolean isEndOfYearInvoicing, boolean corectionsOnly, String dialogCode, 
			boolean generateRevenueInvoices, boolean closeActivitiesForPeriod, long lDownPaymentsDate)
					throws ServerArchipelException {
		// This overload passes false and three nulls for the extra parameters of the full
		// generateInvoices. The down-payment date is passed through unchanged.
		return generateInvoices(pl, invoiceBU, cluster, invoiceFrequency, minCustomerNo, maxCustomerNo, allCustomers,
				lcutOffDate, lfromDate, ltoDate, linvoiceDate, excludeCustomersInCluster,
				lfromDateInAdvance, ltoDateInAdvance, onlySales, pwbCustomers, pwbSelection,
				pwbClients, minClientNo, maxClientNo, allClients, onlyGenerateCorectionInv,
				generateCreditInvoice, isEndOfYearInvoicing, corectionsOnly, dialogCode,  
				generateRevenueInvoices, closeActivitiesForPeriod, false, null, null, null, lDownPaymentsDate);
	}

}
