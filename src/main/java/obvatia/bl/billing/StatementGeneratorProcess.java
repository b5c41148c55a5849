/*
 * Runs per-plant billing batch jobs: regenerating finance charges, generating monthly statements,
 * and printing or exporting statements to PDF with copies of their invoices attached. Each
 * plant-level job starts a callback thread and a logging progress listener. It then makes each
 * business unit of the plant the session's current unit in turn and hands the work to a
 * StatementGenerator bean, using a cut-off date from computeCutOffDate. The statement numbers
 * collected in the callback object are then handled one at a time through the printing engine:
 * report rows are stored under a run id, INVOICEHEADER.EMAILSTATUS is updated, and failed
 * statements are logged and skipped. Separate entry points export a single statement for an RA log
 * file, or only create PDFs without printing.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service. Per-run state such as the callback object, progress listener and
 * statement lists lives in locals and parameters. The fields hold only collaborators and the
 * resource bundle.
 */
@Service
public class StatementGeneratorProcess implements MethodObject {

	/**
	 * Report file used for every statement print, PDF export and extra-copy print.
	 */
	public static final String STATEMENT_RPT = "Statement.rpt";
	/**
	 * Report file used for each invoice attached to a statement, one report run per invoice.
	 */
	public static final String DIRECT_INVOICE_RPT = "DirectInvoice.rpt";

	/**
	 * Sent as PARAM_SORTING to the direct invoice report, and only when the UNFCUSTOM module is
	 * present.
	 */
	public static final byte SORT_INVOICE_DATE_CUST = 0;

	/**
	 * Used to separate words in messages, and on its own to write a blank separator line to the
	 * progress log.
	 */
	private static final String SPACE = " ";

	/**
	 * Supplies the localized progress, warning and error texts, looked up by key.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

	/**
	 * Data-access objects for invoice frequencies, business units, finance charges, report rows,
	 * customer billing info, plants, invoice headers and statement lines, in that order. Each is
	 * used only by the methods below.
	 */
	private IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDFinanceCharge pdFinanceCharge;
	private IPDReportParam pdReportParam;
	private IPDCustomerBillingInfo pdCustomerBillingInfo;
	private IPDPlant pdPlant;
	private IPDInvoiceHeader pdInvoiceHeader;
	private PDStatementLine pdStatementLine;

	/**
	 * Supplies AR aging due dates, the invoices that belong to a statement, aging totals per
	 * debtor and the last collected payment.
	 */
	private BillingService billingService;
	private AppServerConfig appServerConfig;
	private CallbackManager callbackManager;
	/**
	 * Checked before every statement report run for the AUJCUSTOM module, which adds
	 * PARAM_REPRINTSTATEMENT=false.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void generateFinanceCharges(PlantProcess plantProcess) throws ServerArchipelException {
		StatementGenerator sg = null;
		// The name is made distinct per bean instance through hashCode. The listener created below
		// reports into this object, and the thread started next serves it.
		CallbackObject callbackObj = new CallbackObject("FinanceChargesGenerator" + hashCode());
		CallbackThreadServer callbackThreadserver = new CallbackThreadServer(
				new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false, callbackManager);
		callbackThreadserver.start();
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(),
					"GenerateFinanceCharges", true);
			// startProcess opens the logged job. The finally block closes it with endProcess even
			// on failure, but only if the listener was created.
			proxyPL.startProcess();
			// read first BU of given plant
			BusinessUnit currentBu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
			// business unit specific properties;
			pdBusinessUnit.loadInfo(currentBu);
			// set this as a current BU; needed for getting correct BU specific
			// customers
			ServerSessionMgr.getCurrentSession().setBusinessUnit(currentBu);
			// Finance charges use the same cut-off rule as the statement jobs, so both run against
			// the same month end.
			Date cutOffDateFinance = computeCutOffDate();
			// Goes through runThroughProxy instead of a plain this-call. A self-call would not
			// pass through a Spring proxy, so the transaction annotation on
			// removeExistingFinanceCharges would not apply.
			runThroughProxy(this).removeExistingFinanceCharges(proxyPL);
			sg = Main.getBean(StatementGenerator.class);
			// Charges are generated for all business units of the plant in one call. The session's
			// business unit stays the first unit, which was loaded above.
			List<BusinessUnit> bus = pdBusinessUnit.getAllBusinessUnitsOfPlant(plantProcess.getPlant()
					.getID());
			sg.generateFinanceChargesOnTrans(proxyPL, cutOffDateFinance, bus);
		} catch (ServerArchipelException e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + " " + e.getMessage());
			}
			throw e;
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
			}
		}
	}

	/**
	 * Annotated to run in its own transaction that commits, separate from the generation that
	 * follows. The proxied call in generateFinanceCharges depends on this.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void removeExistingFinanceCharges(ProxyCallbackProgressListenerWithLogger proxyPL)
			throws ServerArchipelException {
		// check whether outstanding finance charges exist
		Date minCutOffDate = pdFinanceCharge.existOutstandingFinanceChargesForCustomer();
		// A non-null date means outstanding charges exist. The date appears in the warning, and
		// then the charges are removed. A null date means nothing is deleted and no warning is
		// written.
		if (minCutOffDate != null) {
			String msg = res.getString("msgDeleteFinanceCharge1") + " " + minCutOffDate + ". "
					+ res.getString("msgDeleteFinanceCharge2");
			proxyPL.setWarningMessage(msg);
			// A lone space writes a blank line after the warning in the progress log.
			proxyPL.setWarningMessage(StatementGeneratorProcess.SPACE);
			// remove existing finance charges
			pdFinanceCharge.removeFinanceChargesForCustomer();
		}
	}

	/**
	 * Gives the month end the jobs run up to. A job run on the last day of a month uses that day.
	 * Any other day gives the last day of the previous month.
	 */
	private Date computeCutOffDate() {
		Date sysDate = new Date(System.currentTimeMillis());
		Date cutOffDate = ABSDateUtils.getLastMonthDate(sysDate);
		// if system date is not the last day of its month, use the last day of the previous month
		if (0 != ABSDateUtils.compareSQLDates(sysDate, cutOffDate)) {
			cutOffDate = ABSDateUtils.getDateFirstDayOfMonth(sysDate);
			cutOffDate = ABSDateUtils.getDatePlusDays(cutOffDate, -1);
		}
		return cutOffDate;
	}

	/**
	 * Generates the statements of each business unit and prints or exports them before moving on
	 * to the next unit. calledFromProcess is passed unchanged to the generator.
	 */
	public void generatePrintAndExportStatements(int calledFromProcess, PlantProcess plantProcess) throws ServerArchipelException {
		StatementGenerator sg = null;
		CallbackObject callbackObj = new CallbackObject("StatementGenerator" + hashCode());
		CallbackThreadServer callbackThreadServer = new CallbackThreadServer(
				new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false, callbackManager);
		callbackThreadServer.start();
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(),
					"GenerateStatement", true);
			proxyPL.startProcess();
			proxyPL.setMessage(res.getString("msgGenStatementsPlant") + StatementGeneratorProcess.SPACE + plantProcess.getPlant().getCode());
			// Sort order is read per plant. The same value drives generation and is sent as
			// PARAM_SORT_ON for every printed statement.
			int sortOn = getIntSettingValue(plantProcess.getPlant(), "STATEMENTSORTING");
			InvoiceFrequency monthlyFrequency = null;
			// The job needs the plant's monthly invoice frequency. When none is found, the
			// exception thrown below is logged by the catch and rethrown to the caller.
			monthlyFrequency = pdPlantInvoiceFrequency.getMonthlyInvoiceFrequencyForStatementGenerationProcess(
					plantProcess.getPlant().getID(), 2);
			if (monthlyFrequency == null) {
				String msg = res.getString("msgGenStatementsNoMonthlyInvoice1") + " 110 "
						+ res.getString("msgGenStatementsNoMonthlyInvoice2") + StatementGeneratorProcess.SPACE
						+ plantProcess.getPlant().getCode() + "!";
				throw new ServerArchipelException(msg);
			}
			// postfetch plant properties
			pdPlant.load(plantProcess.getPlant());
			Date cutOffDate = computeCutOffDate();
			// statement date is the cut off date
			Date statementDate = cutOffDate;
			// Fixed selection arguments for the generator: customer numbers 0 through
			// 9999999999999, no chain codes, layout -1, and zero-amount statements excluded.
			long minCustNo = 0;
			long maxCustNo = 9999999999999L;
			long frequencyID = monthlyFrequency.getID();
			boolean includeZeroAmount = false;
			String minChainCode = null;
			String maxChainCode = null;
			long layoutID = -1;
			// Starts at -1 and is replaced by each business unit's id inside the loop.
			long defaultBUId = -1;
			// read BUs of given plant
			List<BusinessUnit> allBus = pdBusinessUnit.getAllBusinessUnitsOfPlant(plantProcess.getPlant().getID());
			// A plant without business units ends the job with an informational message, not an
			// error. The finally block still closes the listener.
			if (allBus == null || allBus.isEmpty()) {
				proxyPL.setMessage(res.getString("msgGenStatementsNoBU") + StatementGeneratorProcess.SPACE + plantProcess.getPlant().getCode());
				return;
			}
			BusinessUnit currentBu = null;
			Iterator<BusinessUnit> it = allBus.iterator();
			while (it.hasNext()) {
				currentBu = it.next();
				// Blank line in the log before each business unit's section.
				proxyPL.setMessage(StatementGeneratorProcess.SPACE);
				proxyPL.setMessage(res.getString("msgGenStatementsProcBu") + ": " + currentBu.getCode()
						+ StatementGeneratorProcess.SPACE + currentBu.getDescription());
				// business unit specific properties;
				pdBusinessUnit.loadInfo(currentBu);
				// postfetch plant properties
				currentBu.setPlant(plantProcess.getPlant());
				// set this as a current BU; needed for getting correct BU specific
				// customers
				ServerSessionMgr.getCurrentSession().setBusinessUnit(currentBu);
				sg = Main.getBean(StatementGenerator.class);
				defaultBUId = currentBu.getID();
				// Statements are generated for the current business unit.
				// callbackObj.getProcessedObjects() is then used as the list of statement numbers
				// to print and export.
				sg.generateStatementsOnDifferentTransaction(proxyPL, sortOn, cutOffDate, statementDate,
						minCustNo, maxCustNo, frequencyID, includeZeroAmount, minChainCode, maxChainCode,
						layoutID, defaultBUId, calledFromProcess);
				// printAndExportStatements removes each entry it handles. The reset below then
				// clears the callback object, so the next business unit does not print these
				// statements again.
				printAndExportStatements(proxyPL, callbackObj.getProcessedObjects(), sortOn, null, plantProcess);
				callbackObj.resetProcessedObjects();
				// Removes the handled unit from the list returned by the DAO. After the loop the
				// session still holds the last business unit processed.
				it.remove();
			}
		} catch (ServerArchipelException e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + StatementGeneratorProcess.SPACE + e.getMessage());
			}
			throw e;
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
			}
		}
	}

	/**
	 * Exports one statement for the RA job. The statement itself is never printed, no extra copies
	 * are produced, and progress goes to the RA log rather than a listener.
	 */
	public void exportStatementsToPDFForRA(RALogFile raLog, int statementEmailAndPrint, String pdfExportPath,
			int arAggingMethod, InvoiceHeader statement, int sortingType) throws ServerArchipelException {
		int sortOn = sortingType;
		// The AMM check is passed on to attachment printing, where it suppresses printing of the
		// attached invoices.
		boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(getCompanyShortName());
		int ssMAXSTATEMENTSIZEFOREMAIL = getIntSettingValue("MAXSTATEMENTSIZEFOREMAIL");

		ReportEngineNew ren = null;
		List<ReportParam> parameters = new ArrayList<ReportParam>();
		try {
			PrintingEngineManager.getInstance().setWorkstationServerDescription(
					appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber());
			ren = new ReportEngineNew(StatementGeneratorProcess.STATEMENT_RPT);
			// get info required for exporting
			statement = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(statement);
			boolean attachInvoices = statement.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies();
			parameters.clear();
			// Builds one row with copy number 0. createReportParams stores it and returns the run
			// id the report gets.
			prepareStatementReportParameters(arAggingMethod, parameters, statement.getInvoiceNumber(), statement, 0);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}",
					String.valueOf(createReportParams(parameters)));
			ren.setParameter("{?PARAM_SORT_ON}", String.valueOf(sortOn));
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM)) {
				ren.setParameter("{?PARAM_REPRINTSTATEMENT}", String.valueOf(false));
			}
			ren.setPdfExportPath(pdfExportPath);
			ren.setInvoiceInfo(new ReportInvoiceInfo(statement.getInvoiceNumber(), 2,
					statement.getDebtor().getNumber(), getIntSettingValue("EMAILPDFPREFIX"), 0L));
			// connect to report server
			PrintingEngineManager.getInstance().connectReportServer();
			// export report on server
			String exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
			// EMAILSTATUS is set to 1 only after a successful export. A null file name leaves the
			// status unchanged and writes only a line to the RA log.
			if (exportedFileName != null) {
				pdReportParam.updateColumn("INVOICEHEADER", "EMAILSTATUS",
						statement.getID(), Integer.valueOf(1), 4);
				raLog.write("Export statement " + statement.getInvoiceNumber() + " to " + pdfExportPath);
			} else {
				raLog.write("Statement " + statement.getInvoiceNumber() + " has not been exported...");
			}
			if (attachInvoices) {
				// Uses the private overload, which catches and logs its own errors. An attachment
				// failure is therefore written to the RA log and does not reach the catch below.
				attachAndPrintInvoices(raLog, statementEmailAndPrint, pdfExportPath, statement, isAMM,
						ssMAXSTATEMENTSIZEFOREMAIL);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Runs on every exit path, including after an exception has been handled.
			PrintingEngineManager.getInstance().setWorkstationCode(null);
		}
	}

	/**
	 * Wraps the public attachment method for RA use: no listener and no plant, sendPDFByEmail true
	 * and isMergePDF false. Any error is logged and also written to the RA log.
	 */
	private void attachAndPrintInvoices(RALogFile raLog, int statementEmailAndPrint, String pdfExportPath,
			InvoiceHeader statement, boolean isAMM, int ssMAXSTATEMENTSIZEFOREMAIL) {
		try {
			attachAndPrintInvoices(raLog, null, statement.getInvoiceNumber(), pdfExportPath, true, statementEmailAndPrint, false,
					isAMM, null, ssMAXSTATEMENTSIZEFOREMAIL);
		} catch (Exception e) {
			String msg = "Error attaching invoices for statement " + statement.getInvoiceNumber() + ": "
					+ e.getMessage();
			ExceptionHandlerServer.handleWithLogOnly(e, msg);
			raLog.write(msg, 3);
		}
	}

	/**
	 * Handles the statements in the list one by one: optional printing, optional PDF export, extra
	 * printed copies, attached invoices, then an EMAILSTATUS update. printerName is passed to the
	 * engine unchanged.
	 */
	public void printAndExportStatements(ProxyCallbackProgressListenerWithLogger proxyPL,
			List<Long> statementNumberList, int sortingType, String printerName, PlantProcess plantProcess)
			throws ServerArchipelException {
		// A null or empty list returns before any setting is read.
		if (ABSCollectionsUtils.isEmpty(statementNumberList)) {
			return;
		}
		String pdfExportPath = getStringSettingValue("PDFEXPORTPATH");
		File file = pdfExportPath != null ? new File(pdfExportPath) : null;
		// Validity only decides which EMAILSTATUS value an emailed statement gets after a
		// successful export. The export itself is attempted whenever the path setting is non-null,
		// even if this check fails.
		boolean isExportPathValid = file != null && file.isDirectory() && file.canWrite();
		int statementEmailAndPrint = getIntSettingValue("STATEMENTEMAILANDPRINT");
		boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(getCompanyShortName());
		int arAggingMethod = getIntSettingValue("ARAGINGMETHOD");
		int ssMAXSTATEMENTSIZEFOREMAIL = getIntSettingValue("MAXSTATEMENTSIZEFOREMAIL");
		// In ASCII mode the whole list goes to the text-file printer and the method returns. No
		// PDF, copies or attachments are produced, and an exception there goes to
		// ExceptionHandlerServer.handle.
		if (getBooleanSettingValue("ASCIIPRINTSTATEMENT")) {
			try {
				Main.getBean(PrintStatementToTextFile.class).printStatementsOnTrans(proxyPL, statementNumberList, sortingType);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			return;
		}

		ReportEngineNew ren = null;
		try {
			PrintingEngineManager.getInstance().setWorkstationServerDescription(
					appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber());
			int sortOn = sortingType;
			List<ReportParam> parameters = new ArrayList<ReportParam>();
			Long statementNo = null;
			InvoiceHeader ih;
			boolean sendPDFByEmail;
			boolean attachInvoices;
			boolean isMergePDF;
			int copies;
			String exportedFileName;
			// Each statement is removed from the list whether it succeeds or fails. When proxyPL
			// is non-null, the progress bar advances exactly once per statement, so after a normal
			// return the caller's list is empty.
			for (Iterator it = statementNumberList.iterator(); it.hasNext();) {
				statementNo = (Long) it.next();
				// A fresh engine is made per statement because the run id, export path and invoice
				// info differ for each one.
				ren = new ReportEngineNew(StatementGeneratorProcess.STATEMENT_RPT);
				// get info required for exporting
				ih = (InvoiceHeader) pdInvoiceHeader.getStatementInfoForExport(statementNo);
				sendPDFByEmail = ih.getDebtor().getCustomerBillingInfo().isSendStatementByEMail();
				attachInvoices = ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies();
				isMergePDF = ih.getDebtor().getCustomerBillingInfo().isMergePDF();
				copies = ih.getDebtor().getCustomerBillingInfo().getStatementCopies();
				// A copy count of zero or less is treated as one.
				if (copies < 1) {
					copies = 1;
				}
				parameters.clear();
				prepareStatementReportParameters(arAggingMethod, parameters, statementNo, ih, 0);
				ren.setParameter("{?PARAM_REPORT_RUN_ID}",
						String.valueOf(createReportParams(parameters)));
				ren.setParameter("{?PARAM_SORT_ON}", String.valueOf(sortOn));
				if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM)) {
					ren.setParameter("{?PARAM_REPRINTSTATEMENT}", String.valueOf(false));
				}
				ren.setPrinterName(printerName);
				// Only statements sent by email get the export path and invoice info. Others are
				// still exported below whenever the path setting exists, but without these two
				// values.
				if (sendPDFByEmail) {
					ren.setPdfExportPath(pdfExportPath);
					ren.setInvoiceInfo(new ReportInvoiceInfo(ih.getInvoiceNumber(), 2,
							ih.getDebtor().getNumber(), getIntSettingValue("EMAILPDFPREFIX"), 0L));
				}
				// Printing rule, also used for the copies and attachments: setting 0 or 1 always
				// prints, 2 prints only statements not sent by email, and any other value never
				// prints. AMM never prints.
				if (!isAMM
						&& (statementEmailAndPrint == 0
								|| statementEmailAndPrint == 1
								|| (statementEmailAndPrint == 2 && !sendPDFByEmail))) {
					try {
						PrintingEngineManager.getInstance().print(ren);
					} catch (Exception e) {
						// Each failure branch writes EMAILSTATUS 3, logs the error, removes the
						// statement and moves on. The later steps for that statement are skipped.
						String msg = "Error printing statement " + statementNo + ": " + e.getMessage();
						handleException(proxyPL, ih, e, msg);
						it.remove();
						continue;
					}
				}
				exportedFileName = null;
				// Export comes after printing, so a failed print also skips the export.
				if (pdfExportPath != null) {
					try {
						// connect to report server
						PrintingEngineManager.getInstance().connectReportServer();
						// export report on server
						exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
					} catch (Exception e) {
						String msg = "Error exporting statement " + statementNo + ": " + e.getMessage();
						handleException(proxyPL, ih, e, msg);
						it.remove();
						continue;
					}
				}
				// Extra copies are printed only, never exported. They are all rows of a single new
				// report run.
				if (copies > 1) {
					ren = new ReportEngineNew(StatementGeneratorProcess.STATEMENT_RPT);
					parameters.clear();
					for (int i = 0; i < copies - 1; i++) {
						// Example: copies=3 prints once above with copy number 0. This loop then
						// adds rows with copy numbers 0 and 1 to the second run, so two more
						// copies are printed.
						prepareStatementReportParameters(arAggingMethod, parameters, statementNo, ih, i);
					}
					ren.setParameter("{?PARAM_REPORT_RUN_ID}",
							String.valueOf(createReportParams(parameters)));
					ren.setParameter("{?PARAM_SORT_ON}", String.valueOf(sortOn));
					if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM)) {
						ren.setParameter("{?PARAM_REPRINTSTATEMENT}", String.valueOf(false));
					}
					if (!isAMM && (statementEmailAndPrint == 0
							|| statementEmailAndPrint == 1
							|| (statementEmailAndPrint == 2 && !sendPDFByEmail))) {
						try {
							PrintingEngineManager.getInstance().print(ren);
						} catch (Exception e) {
							String msg = "Error printing " + (copies - 1) + " copies for statement " + statementNo + ": "
									+ e.getMessage();
							handleException(proxyPL, ih, e, msg);
							it.remove();
							continue;
						}
					}
				}
				// An attachment failure marks the statement with EMAILSTATUS 3 even when its own
				// export succeeded. It also skips the status update below.
				if (attachInvoices) {
					try {
						attachAndPrintInvoices(null, proxyPL, statementNo.longValue(), pdfExportPath, sendPDFByEmail,
								statementEmailAndPrint, isMergePDF, isAMM, plantProcess, ssMAXSTATEMENTSIZEFOREMAIL);
					} catch (Exception e) {
						String msg = "Error attaching invoices for statement " + statementNo + ": " + e.getMessage();
						handleException(proxyPL, ih, e, msg);
						it.remove();
						continue;
					}
				}
				// Status changes only for exported statements sent by email: 3 when the export
				// path failed the directory check, otherwise 1.
				if (exportedFileName != null) {
					if (sendPDFByEmail) {
						if (isExportPathValid == false) {
							pdReportParam.updateColumn("INVOICEHEADER", "EMAILSTATUS",
									ih.getID(), Integer.valueOf(3), 4);
						} else {
							pdReportParam.updateColumn("INVOICEHEADER", "EMAILSTATUS",
									ih.getID(), Integer.valueOf(1), 4);
						}
					}
					if (proxyPL != null) {
						proxyPL.setMessage("Export statement " + statementNo + " to " + pdfExportPath);
					}
				} else if (proxyPL != null) {
					proxyPL.setMessage("Statement " + statementNo + " has not been exported...");
				}
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
				// The statement went through every step, so it leaves the list here.
				it.remove();
			}
		} finally {
			PrintingEngineManager.getInstance().setWorkstationCode(null);
		}
	}

	/**
	 * Export-only variant: no printing, copies, attachments or EMAILSTATUS updates. The PDF path
	 * and invoice info are set whenever the path setting exists, whether or not the customer
	 * receives email.
	 */
	public void printAndExportStatementsNeedToCreatePdf(ProxyCallbackProgressListenerWithLogger proxyPL,
			List<Long> statementNumberList, int sortingType) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(statementNumberList)) {
			return;
		}
		String pdfExportPath = getStringSettingValue("PDFEXPORTPATH");
		int arAggingMethod = getIntSettingValue("ARAGINGMETHOD");

		ReportEngineNew ren = null;
		try {
			PrintingEngineManager.getInstance().setWorkstationServerDescription(
					appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber());
			int sortOn = sortingType;
			List<ReportParam> parameters = new ArrayList<ReportParam>();
			Long statementNo = null;
			InvoiceHeader ih;
			String exportedFileName;
			for (Iterator statementListIterator = statementNumberList.iterator(); statementListIterator.hasNext();) {
				statementNo = (Long) statementListIterator.next();
				ren = new ReportEngineNew(StatementGeneratorProcess.STATEMENT_RPT);
				// get info required for exporting
				ih = (InvoiceHeader) pdInvoiceHeader.getStatementInfoForExport(statementNo);
				parameters.clear();
				prepareStatementReportParameters(arAggingMethod, parameters, statementNo, ih, 0);
				ren.setParameter("{?PARAM_REPORT_RUN_ID}",
						String.valueOf(createReportParams(parameters)));
				ren.setParameter("{?PARAM_SORT_ON}", String.valueOf(sortOn));
				if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM)) {
					ren.setParameter("{?PARAM_REPRINTSTATEMENT}", String.valueOf(false));
				}
				if (pdfExportPath != null) {
					ren.setPdfExportPath(pdfExportPath);
					ren.setInvoiceInfo(new ReportInvoiceInfo(ih.getInvoiceNumber(), 2,
							ih.getDebtor().getNumber(), getIntSettingValue("EMAILPDFPREFIX"), 0L));
				}
				exportedFileName = null;
				if (pdfExportPath != null) {
					try {
						// connect to report server
						PrintingEngineManager.getInstance().connectReportServer();
						// export report on server
						exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
					} catch (ServerArchipelException e) {
						String msg = "Error exporting statement " + statementNo + ": " + e.getMessage();
						handleException(proxyPL, ih, e, msg);
						statementListIterator.remove();
						continue;
					}
				}
				if (exportedFileName != null) {
					// A successful export is recorded on the invoice header through
					// updatePdfCreatedStatus, with the arguments -1 and 2 passed as they stand.
					pdInvoiceHeader.updatePdfCreatedStatus(ih.getID(), -1, 2);
					if (proxyPL != null) {
						proxyPL.setMessage("Export statement " + statementNo + " to " + pdfExportPath);
					}
				} else if (proxyPL != null) {
					proxyPL.setMessage("Statement " + statementNo + " has not been exported...");
				}
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
				statementListIterator.remove();
			}
		} finally {
			PrintingEngineManager.getInstance().setWorkstationCode(null);
		}
	}

	/**
	 * Shared failure path for one statement: the status is written first, then the error is
	 * logged, then reported to the listener if there is one.
	 */
	private void handleException(ProxyCallbackProgressListenerWithLogger proxyPL, InvoiceHeader ih, Exception e,
			String msg) throws ServerArchipelException {
		// If this status update throws, the exception leaves the caller's loop and the remaining
		// statements are not processed.
		pdReportParam.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(),
				Integer.valueOf(3), 4);
		ExceptionHandlerServer.handleWithLogOnly(e, msg);
		if (proxyPL != null) {
			proxyPL.setErrorMessage(msg);
			proxyPL.incrementBar();
		}
	}

	/**
	 * Appends one report row for a statement copy. Callers clear the list before the first call of
	 * each report run.
	 */
	private void prepareStatementReportParameters(int arAggingMethod, List<ReportParam> parameters, Long statementNo,
			InvoiceHeader ih, int copyNumber) throws ServerArchipelException {
		ReportParam rp;
		// Aging method 1 uses a blank row. Method 2 derives the date columns from the invoice
		// date. Any other value derives them from the AR aging due date that billingService
		// returns for the header.
		if (arAggingMethod == 1) {
			rp = new ReportParam();
		} else if (arAggingMethod == 2) {
			rp = ABSDateUtils.fillDateValuesForAggingMethodPerMonth(ih.getInvoiceDate(), arAggingMethod, true);
		} else {
			Date dueDate = billingService.getARAgingDueDate(ih.getID());
			rp = ABSDateUtils.fillDateValuesForAggingMethodPerMonth(dueDate, arAggingMethod, true);
		}
		// Every row gets the statement number and copy number, whatever the aging method.
		rp.setNumberValue(statementNo);
		rp.setCopyNumber(copyNumber);
		addStatementReportParametersForSpecificCustomers(rp, ih);
		parameters.add(rp);
	}

	/**
	 * Adds last-payment columns to a statement row: the amount, the remittance id and the AR
	 * transaction date.
	 */
	private void addStatementReportParametersForSpecificCustomers(ReportParam rptParam, InvoiceHeader invHeader) {
		String remitt = "";
		double lastAmt = 0.0;
		Date lastARDate = null;
		// Only the HUE and WMU company codes look up the last payment. For all others the defaults
		// stay zero, empty and null.
		if (CustomerCode.HUE.getCode().equalsIgnoreCase(getCompanyShortName())
				|| CustomerCode.WMU.getCode().equalsIgnoreCase(getCompanyShortName())) {
			ArrayList finData = getLastPaymentInfo(invHeader.getDebtor().getID());
			// A three-element list holds the amount, the remittance id and the date, in the order
			// getLastPaymentInfo adds them. A null list leaves the defaults in place.
			if (finData != null && finData.size() == 3) {
				lastAmt = (Double) finData.get(0);
				remitt = (String) finData.get(1);
				lastARDate = (Date) finData.get(2);
			}
		}
		rptParam.setNumber3Value(lastAmt);
		rptParam.setStringValue(remitt);
		rptParam.setDateValue5(lastARDate);
	}

	/**
	 * Prints or exports each invoice that belongs to the statement. It does nothing when the size
	 * check fails or when no invoices are found. Exceptions are passed to the caller.
	 */
	public void attachAndPrintInvoices(RALogFile raLog, ProxyCallbackProgressListener proxyPL, long statementNr, String pdfExportPath,
			boolean sendPDFByEmail, int statementEmailAndPrint, boolean isMergePDF, boolean isAMM, PlantProcess plantProcess, int ssMAXSTATEMENTSIZEFOREMAIL)
			throws Exception {
		// Size gate applied before any invoice is fetched. A false result ends the method with
		// nothing attached.
		if (!EmailInvoicesProcess.checkSizeForInvoicesToAttach(raLog, proxyPL, null, null, statementNr, ssMAXSTATEMENTSIZEFOREMAIL, pdStatementLine)) {
			return;
		}
		ArrayList<InvoiceHeader> invoices = null;
		ArrayList<Long> nr = new ArrayList<Long>();
		nr.add(statementNr);
		// The lookup takes a list, so the single statement number is wrapped in one.
		invoices = billingService.getInvoicesToPrintForStatement(nr, null);
		if (invoices == null || invoices.isEmpty()) {
			return;
		}
		// print direct invoices for the selected statements
		for (Iterator<InvoiceHeader> it = invoices.iterator(); it.hasNext();) {
			InvoiceHeader h = it.next();
			printDirectInvoiceRptForStatement(h, pdfExportPath, sendPDFByEmail, statementEmailAndPrint, isMergePDF, isAMM,
					plantProcess);
		}
	}

	/**
	 * Runs the direct invoice report for one invoice: it is printed under the same rule as
	 * statements, exported when a path is given, and renamed with its date when PDFs are merged.
	 */
	private void printDirectInvoiceRptForStatement(InvoiceHeader ih, String pdfExportPath, boolean sendPDFByEmail,
			int statementEmailAndPrint, boolean isMergePDF, boolean isAMM, PlantProcess plantProcess) throws Exception {
		// initialize report engine
		ReportEngineNew ren = new ReportEngineNew(StatementGeneratorProcess.DIRECT_INVOICE_RPT);
		// set report params
		List<ReportParam> parameters = new ArrayList<ReportParam>();
		ReportParam rp = null;
		// The language comes from the plant when a plant process exists, otherwise from the
		// current session. It is replaced below by the customer's language when the customer is
		// found.
		String languageCode = plantProcess != null?plantProcess.getPlant().getLanguage().getCode() : getCurrentLanguage().getCode();
		// With a null header no row is added. The report still runs with an empty run, may print,
		// and is never exported.
		if (ih != null) {
			rp = new ReportParam(ih.getInvoiceNumber());
			Customer cust = (Customer)pdInvoiceHeader.getCustomerInfoForPrint(ih);
			if (cust != null) {
				languageCode = cust.getLanguage().getCode();
			}
			// Aging totals are added only for the HUE, SWL, WMU and AMM company codes, and only
			// when customer info was found.
			if ((CustomerCode.HUE.getCode().equalsIgnoreCase(getCompanyShortName())
					|| CustomerCode.SWL.getCode().equalsIgnoreCase(getCompanyShortName())
					|| CustomerCode.WMU.getCode().equalsIgnoreCase(getCompanyShortName())
					|| CustomerCode.AMM.getCode().equalsIgnoreCase(getCompanyShortName())) && cust != null) {
				ArrayList<Double> amnts = getFinancialAmounts(cust.getID());
				double amt00 = amnts.get(0).doubleValue();
				double amt30 = amnts.get(1).doubleValue();
				double amt60 = amnts.get(2).doubleValue();
				double amt90 = amnts.get(3).doubleValue();
				// Mapping from the list built in getFinancialAmounts: 30 days to Number3, 60 to
				// Number5, 90 plus 120 to Number6, and current to Number7.
				rp.setNumber3Value(amt30);
				rp.setNumber5Value(amt60);
				rp.setNumber6Value(amt90);
				rp.setNumber7Value(amt00);
			}
			parameters.add(rp);
		}
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(createReportParams(parameters)));
		ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(true));
		ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		if (hasModule(ABSModules.UNFCUSTOM)) {
			ren.setParameter("{?PARAM_SORTING}",
					String.valueOf(StatementGeneratorProcess.SORT_INVOICE_DATE_CUST));
		}
		// Same printing rule as for the statements. With AMM, attached invoices are exported but
		// never printed.
		if (!isAMM
				&& (statementEmailAndPrint == 0
						|| statementEmailAndPrint == 1
						|| (statementEmailAndPrint == 2 && !sendPDFByEmail))) {
			PrintingEngineManager.getInstance().print(ren);
		}
		if (pdfExportPath != null && ih != null) {
			ren.setPdfExportPath(pdfExportPath);
			ren.setInvoiceInfo(new ReportInvoiceInfo(ih.getInvoiceNumber(), 1, ih
					.getDebtor().getNumber(), getIntSettingValue("EMAILPDFPREFIX"), 0L));
			PrintingEngineManager.getInstance().connectReportServer();
			String exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
			if (exportedFileName != null && isMergePDF) {
				Path source = Paths.get(exportedFileName);
				// Example: an export named INV1.pdf becomes INV1_ followed by the invoice date in
				// java.sql.Date yyyy-mm-dd form, then .pdf. The move replaces any existing file
				// with that name.
				Path target = Paths.get(exportedFileName.replaceFirst("\\.pdf", "_" + ih.getInvoiceDate()) + ".pdf");
				Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);

			}
		}
	}

	/**
	 * Returns exactly four amounts for a debtor: current, 30, 60, and 90 plus 120.
	 */
	private ArrayList<Double> getFinancialAmounts(long debtorID) {
		ArrayList<Double> arr = new ArrayList<Double>(4);
		ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO();
		try {
			SelectionCriteria sc1 = new SelectionCriteria();
			sc1.addCondition("open", 1, "null", 9);
			sc1.addCondition("not_child_consolid", 1, "null", 9);
			int payByCustomerType = pdCustomerBillingInfo.retrievePayByCustomerType(debtorID);
			// Type 0 selects open items by customer. Any other type matches the id as the debtor
			// or pay-by customer.
			if (payByCustomerType == 0) {
				sc1.addCondition("customer", 1, Long.valueOf(debtorID), 9);
			} else {
				sc1.addCondition("debtorOrPayByCust", 1, Long.valueOf(debtorID), 9);
			}
			arAgingControlDTO = billingService.getFinancialAggingInformation(sc1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error retrieveing Financial Amounts when Printing Direct Invoice");
		}
		arr.add(0, arAgingControlDTO.getAmountCurrent());
		arr.add(1, arAgingControlDTO.getAmount30());
		arr.add(2, arAgingControlDTO.getAmount60());
		// The 90 and 120 buckets are added together into the last entry.
		arr.add(3, (arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120()));
		return arr;
	}

	/**
	 * Returns null when there is no collected payment or the lookup fails. Otherwise it returns
	 * amount, remittance id and date, in that order.
	 */
	private ArrayList getLastPaymentInfo(long custID) {
		ARTransaction lastPayment;
		ArrayList result = null;
		try {
			lastPayment = billingService.getLastCollectedARTransaction(custID,
					CustomerCode.WMU.getCode().equalsIgnoreCase(getCompanyShortName()));
			if (lastPayment != null) {
				result = new ArrayList();
				result.add(lastPayment.getAmount());
				result.add(lastPayment.getRemitIdentification());
				result.add(lastPayment.getArtransactionDate());
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return result;
		}
		return result;
	}

	/**
	 * Batch process that only generates statements (no printing or exporting).
	 */
	public void generateStatements(PlantProcess plantProcess) throws ServerArchipelException {
		StatementGenerator sg = null;
		CallbackObject callbackObj = new CallbackObject("StatementGenerator" + hashCode());
		CallbackThreadServer callbackThreadServer = new CallbackThreadServer(
				new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false, callbackManager);
		callbackThreadServer.start();
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(),
					"GenerateStatement", true);
			proxyPL.startProcess();
			proxyPL.setMessage(res.getString("msgGenStatementsPlant") + StatementGeneratorProcess.SPACE + plantProcess.getPlant().getCode());
			// Same setup as generatePrintAndExportStatements, but the statements are only
			// generated.
			int sortOn = getIntSettingValue(plantProcess.getPlant(), "STATEMENTSORTING");
			InvoiceFrequency monthlyFrequency = pdPlantInvoiceFrequency
					.getMonthlyInvoiceFrequencyForStatementGenerationProcess(plantProcess.getPlant().getID(),
							2);
			if (monthlyFrequency == null) {
				String msg = res.getString("msgGenStatementsNoMonthlyInvoice1") + " 110 "
						+ res.getString("msgGenStatementsNoMonthlyInvoice2") + StatementGeneratorProcess.SPACE
						+ plantProcess.getPlant().getCode() + "!";
				throw new ServerArchipelException(msg);
			}
			// postfetch plant properties
			pdPlant.load(plantProcess.getPlant());
			Date cutOffDate = computeCutOffDate();
			// statement date is the cut off date
			Date statementDate = cutOffDate;
			// Same fixed selection arguments as in generatePrintAndExportStatements.
			long minCustNo = 0;
			long maxCustNo = 9999999999999L;
			long frequencyID = monthlyFrequency.getID();
			boolean includeZeroAmount = false;
			String minChainCode = null;
			String maxChainCode = null;
			long layoutID = -1;
			long defaultBUId = -1;
			// read BUs of given plant
			List<BusinessUnit> allBus = pdBusinessUnit.getAllBusinessUnitsOfPlant(plantProcess.getPlant().getID());
			// A plant without business units ends the job with a message, and the finally block
			// still closes the listener.
			if (allBus == null || allBus.isEmpty()) {
				proxyPL.setMessage(res.getString("msgGenStatementsNoBU") + StatementGeneratorProcess.SPACE + plantProcess.getPlant().getCode());
				return;
			}
			BusinessUnit currentBu = null;
			Iterator<BusinessUnit> it = allBus.iterator();
			while (it.hasNext()) {
				currentBu = (BusinessUnit) it.next();
				proxyPL.setMessage(StatementGeneratorProcess.SPACE);
				proxyPL.setMessage(res.getString("msgGenStatementsProcBu") + ": " + currentBu.getCode()
						+ StatementGeneratorProcess.SPACE + currentBu.getDescription());
				// business unit specific properties;
				pdBusinessUnit.loadInfo(currentBu);
				// postfetch plant properties
				currentBu.setPlant(plantProcess.getPlant());
				// set this as a current BU; needed for getting correct BU
				// specific customers
				ServerSessionMgr.getCurrentSession().setBusinessUnit(currentBu);
				sg = Main.getBean(StatementGenerator.class);
				defaultBUId = currentBu.getID();
				// Passes the fixed value 147 where generatePrintAndExportStatements passes its
				// calledFromProcess argument.
				sg.generateStatementsOnTrans(proxyPL, sortOn, cutOffDate, statementDate, minCustNo, maxCustNo,
						frequencyID, includeZeroAmount, minChainCode, maxChainCode, layoutID, defaultBUId,
						147);
				// empty callback object for next BU
				callbackObj.resetProcessedObjects();
				// Removes the handled unit. After the loop the session's business unit is the last
				// one processed.
				it.remove();
			}
		} catch (ServerArchipelException e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + StatementGeneratorProcess.SPACE
						+ e.getMessage());
			}
			throw e;
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
			}
		}
	}

	/**
	 * Stores the rows through the ReportParamCreator bean. Every caller sends the returned id to
	 * its report as PARAM_REPORT_RUN_ID.
	 */
	private long createReportParams(List<ReportParam> parameters) throws ServerArchipelException {
		return Main.getBean(ReportParamCreator.class).createReportParams(parameters);
	}

}
