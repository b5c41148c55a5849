package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactFollowUpNote;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransTypeReasonCode;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDRouteTransactionForWebX;
import obvatia.dal.billing.IPDSoilBagTag;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	private IPDRouteControl pdRouteControl;

	private IPDEmployee pdEmployee;

	private IPDCustomerActivities pdCustomerActivities;

	private IPDStop pdStop;

	private IPDContact pdContact;

	private IPDReasonCode pdReasonCode;

	private IPDEmailSetting pdEmailSetting;

	private IPDBusinessUnit pdBusinessUnit;

	private IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;

	private IPDRouteTransTypeReasonCode pdRouteTransTypeReasonCode;

	private IPDRouteTransaction pdRouteTransaction;

	private IPDRouteTransactionForWebX pdRouteTransactionForWebX;

	private IPDSoilBagTag pdSoilBagTag;

	private IPDContactFollowUpNote pdContactFollowUpNote;

	private ServerMgr serverMgr;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Looks up the invoicing business unit configured for the debtor. -1 from the lookup means
	 * none is configured.
	 */
	@Override
	public BusinessUnit getInvoiceBUForCustomer(long debtorID) throws ServerArchipelException {

		long invoiceBUID = pdCustomerActivities.getInvoiceBUForCustomer(debtorID);

		if (invoiceBUID != -1) {
			return pdBusinessUnit.loadMinimalInfoWithDescription(invoiceBUID);
		} else { // return the specified BU
			return pdBusinessUnit.loadMinimalInfoWithDescription(debtorID);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ReasonCode> getAvailableReasonCodesForRouteTrans(long routeTransactionTypeID) throws ServerArchipelException {
		return pdRouteTransTypeReasonCode.getAvailableReasonCodesForRouteTrans(routeTransactionTypeID);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ReasonCode> getReasonCodesForSpecificRouteTransactionType(long routeTransactionTypeID) throws ServerArchipelException {
		return pdRouteTransTypeReasonCode.getReasonCodesForSpecificRouteTransactionType(routeTransactionTypeID);
	}
	

	@Override
	@SuppressWarnings("unchecked")
	public Map<Long, List<ReasonCode>> getReasonCodesForSpecificRouteTransactionTypes(List<Long> routeTransactionTypeIDList) throws ServerArchipelException {
		return pdReasonCode.getReasonCodesForSpecificRouteTransactionTypes(routeTransactionTypeIDList);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<RouteControl> getRoutesForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteControl.getRoutesForCheckInScreen(conditions);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getStopsPerRouteForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdStop.getStopsPerRouteForCheckInScreen(conditions);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteTransaction.getInvoiceAdjustmentsTransactionsForCheckInScreen(conditions);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteTransaction.getContractAdjustmentsTransactionsForCheckInScreen(conditions);
	}

	@Override
	public RouteTransaction getContractAdjustmentsTransaction(long routeControlID, long routeTransactionID) throws ServerArchipelException {
		
		// Returns null when no row matches. Otherwise it returns the first row, so only one match
		// is expected for a control and transaction pair.
		RouteTransaction rt = null;
		SelectionCriteria conditions = new SelectionCriteria();
		conditions.addCondition("ROUTECONTROL_ID", 1, routeControlID, 9);
		conditions.addCondition("route_transaction_ID", 1, routeTransactionID, 9);
		
		ArrayList<RouteTransaction> rtList = pdRouteTransaction.getContractAdjustmentsTransactionsForCheckInScreen(conditions);

		if (rtList != null && !rtList.isEmpty()) {
			rt = rtList.get(0);
		}
		return rt;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getCollectionForRouteDistrictManagerCombo(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteControl.getCollectionForRouteDistrictManagerCombo(conditions);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportInvoicesOIOUBL(CallbackObject pl, ArrayList selectedInvoices) throws ServerArchipelException {

		//BL Logging
		long absLogProcessJobID = -1;
		int settingLogDestination = -1;
		ScheduledProcessLogFile logProcessing = null;
		String folderName = null;
		Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
		try {
			proxyPL.startProcess();

			// The whole export counts as a single progress unit, incremented once after the export
			// call.
			proxyPL.setNoOfUnitsBar(1);

			//Get the settings
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			folderName = systemSettingsAndModulesMgr.getStringSettingValue("FINEXPORTDIRECTORY");
			
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);

			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("MaintainInvoices");

			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);

			if (absLogProcessJob != null)
				absLogProcessJobID = absLogProcessJob.getID();

			// A failure to create the log file is only logged and does not stop the export. In
			// that case logProcessing stays null and the part ID below falls back to -1.
			try {
				logProcessing = new ScheduledProcessLogFile("Export OIOUBL", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, folderName);
			} catch (ServerArchipelException se) {
				ExceptionHandlerServer.handleWithLogOnly(se, "");
			}	

			long absLogProcessJobPartID = logProcessing != null ? logProcessing.getAbsLogProcessJobPartID() : -1;
			
			// Selected invoices are flagged for resending first, so the export call that follows
			// picks them up. With a null or empty selection, only invoices already pending are
			// exported.
			if (selectedInvoices != null && !selectedInvoices.isEmpty()) {
				pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEdiInfoForResendOIOUBL(selectedInvoices);
			}

			pdGenericInvoiceHeaderForExport.exportInvoicesOIOUBL(absLogProcessJobPartID);

			proxyPL.incrementBar();

		} catch (ProcessCancelledException pce) {
			ExceptionHandlerServer.addToLog("Process ExportInvoicesOIOUBL cancelled by user!");
			throw pce;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
				// Always closes the progress listener, including after a cancellation or an error.
				proxyPL.endProcess(getSession());
		}
	}

	@Override
	public void exportCommissionBySalesPersonReport(CallbackObject pl, long plantID, long minDate, long maxDate, long minRoute, long maxRoute,
							boolean showDrivers, boolean showSalesPersons, boolean showAccountManagers, int showLevel, boolean showTotalsPerEmployee,
							boolean preview, boolean printSelections, String langCode, boolean showInvoiceDetails, boolean emailReport, boolean exportReport)
	throws ServerArchipelException{
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
				
		try {
			long absLogProcessJobID = -1;
			int settingLogDestination = -1;
			ScheduledProcessLogFile logProcessing = null;
			String folderName = null;
			
			proxyPL.startProcess();
			
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			folderName = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR");
			
			//create logprocess, job, parts
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);

			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ReportCommissionBySalesPerson");

			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);

			if (absLogProcessJob != null)
				absLogProcessJobID = absLogProcessJob.getID();

			// As in the OIOUBL export, a failure to create the log file is only logged.
			// logProcessing may then be null when it is passed to showMessage.
			try {
				logProcessing = new ScheduledProcessLogFile("Email_Export_CommissionReport", "", null, 0, absLogProcessJobID, settingLogDestination, folderName);
			} catch (ServerArchipelException se) {
				ExceptionHandlerServer.handleWithLogOnly(se, "");
			}
			

			ArrayList<Employee> employeeList = pdEmployee.getAllEmployeeForCommissionReport(plantID, langCode, ABSDateUtils.fromLongToDate(minDate), ABSDateUtils.fromLongToDate(maxDate));
			
			if (!employeeList.isEmpty()) {
				// One progress unit per employee, incremented at the end of each loop pass.
				proxyPL.setNoOfUnitsBar(employeeList.size());
				Iterator it = employeeList.iterator();
								
				String pathExportPDF = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR") + File.separatorChar + "COMMISSION";
				
				File dir = new File(pathExportPDF);
				boolean folderCreated = false;
				
				// The commission export folder is created up front. Failure to create it aborts
				// the whole run before any report is produced.
				if (!dir.isDirectory()) {
					folderCreated = dir.mkdirs();

					if (!folderCreated)
						throw new Exception("Failed to create file!");
				}
						
				MailSender mailSender = billingService.getMailSender(plantID);
				
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("PLANT_ID", 1, plantID, 9); 
				// Email settings are filtered by plant and by document type 15.
				sc.addCondition("documentType", 1, 15L, 9);
				ArrayList alEmailSettings = pdEmailSetting.getCollection(sc);
				
				// Exactly one matching email setting is required, even when only exporting and not
				// emailing. Zero or several matches abort the run.
				if (alEmailSettings != null && alEmailSettings.size() == 1){
					EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);
					
					while (it.hasNext()){
						
						Employee empl = (Employee) it.next();
						ReportEngineNew ren = new ReportEngineNew("CommissionBySalesPerson.rpt");
					
						ren.setParameter("{?PARAM_EXPORT}", String.valueOf(true)); 
						ren.setParameter("{?PARAM_EMPLOYEENUMBER}", String.valueOf(empl.getEmployeeNumber()));
						ren.setParameter("{?PARAM_PLANT}", String.valueOf(plantID));
						ren.setParameter("{?PARAM_STARTDATE}", String.valueOf(minDate));
						ren.setParameter("{?PARAM_ENDDATE}", String.valueOf(maxDate));
						ren.setParameter("{?PARAM_FROM_ROUTE}", String.valueOf(minRoute));
						ren.setParameter("{?PARAM_TO_ROUTE}", String.valueOf(maxRoute));
						ren.setParameter("{?PARAM_SHOW_DRIVERS}", String.valueOf(showDrivers));
						ren.setParameter("{?PARAM_SHOW_SALESPERSONS}", String.valueOf(showSalesPersons));
						ren.setParameter("{?PARAM_SHOW_ACCOUNTMANAGERS}", String.valueOf(showAccountManagers));
						// The turnover-group totals flag is true only when showLevel is 2. Any
						// other level passes false.
						ren.setParameter("{?PARAM_TOTALS_PER_TURNOVERGROUP}", String.valueOf(showLevel == 2));
						ren.setParameter("{?PARAM_TOTALS_PER_EMPLOYEE}", String.valueOf(showTotalsPerEmployee));						
						ren.setParameter("{?PARAM_PRINT_SELECTIONS}", String.valueOf(printSelections));
						ren.setParameter("{?PARAM_LANGUAGE_CODE}", String.valueOf(langCode));
						ren.setParameter("{?PARAM_SHOW_INVOICE_DETAILS}", String.valueOf(showInvoiceDetails));

						// The report server connection is set up again for every employee, before
						// each export.
						PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
						PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());
						PrintingEngineManager.getInstance().connectReportServer();

						if (emailReport) {
							
							billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgEmailEmployee") + empl.getEmployeeNumber() + "\r\n");
							
							String pathExportPDFEmail = systemSettingsAndModulesMgr.getStringSettingValue("PDFEXPORTPATH") + File.separatorChar + "COMMISSION";
							// The timestamp makes each file name unique per second. Calendar
							// months are zero-based, hence the +1. The six parts are concatenated
							// without separators.
							Calendar cal = ABSCalendar.getInstance();
							String nameDate = ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSStringUtils.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH)))+ 
											  ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))+ ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))+
											  ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))+ ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));
							String path = pathExportPDFEmail + File.separatorChar+String.valueOf(empl.getEmployeeNumber());
							ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber()+ " - "+nameDate));
							ren.setPdfExportPath(path);
							ren.setInvoiceInfo(new ReportInvoiceInfo(1, 4, 1, systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"), 0));
							// The PDF is written on the report server into a subfolder named after
							// the employee number under PDFEXPORTPATH.
							PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, getSession().getWorkstationCode(), "PDF", null, 2);
							
							// This path must match the folder and file name set on the report
							// engine above, plus ".pdf". If either side changes, the existence
							// check below fails and no email is sent.
							String fileName = path + File.separatorChar+ String.valueOf(empl.getEmployeeNumber()) + " - " + nameDate + ".pdf";
							File fileToSend = new File(fileName);
							
							// When the exported file is not found, this employee gets no email and
							// no message.
							if (fileToSend.exists()) {
																	   
								String employeeMailAddress = pdEmployee.getEmployeeEmailAddressForEmpNumberAndPlant(empl.getEmployeeNumber(), plantID);
								
								// An employee without an email address is reported in the log and
								// skipped.
								if (employeeMailAddress == null){

									billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgNotSentToEmployee") + String.valueOf(empl.getEmployeeNumber()) + " because there is no email address specified.\r\n");

									proxyPL.incrementBar();
								} else {
									// Send the email.
									String[] to = { employeeMailAddress };
									// The CC and BCC addresses come from the plant email setting,
									// so the same addresses receive every employee's report.
									String[] cc = { emailSetting.getToCC() };
									String[] bcc = { emailSetting.getToBCC() };								
									
									// The configured delay in milliseconds is applied before every
									// message, which slows the loop by that amount per employee.
									if (emailSetting.getDelay() != 0){
										Thread.sleep(emailSetting.getDelay());
									}
									
									mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileName);
									
									billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgSuccessfulSentToEmployee") + empl.getEmployeeNumber() + "\r\n");
								}
							} 
						}
						
						if (exportReport) {
							billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgExportEmployee") + empl.getEmployeeNumber() + "\r\n");
							
							// The export copy goes under COMMISSIONEXPORTDIR, the folder created
							// above. The email copy goes under PDFEXPORTPATH instead.
							String pathExportPDFEmail = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR") + File.separatorChar + "COMMISSION";
							String path = pathExportPDFEmail + File.separatorChar+String.valueOf(empl.getEmployeeNumber());
							Calendar cal = ABSCalendar.getInstance();
							String nameDate = ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSStringUtils.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH)))+ 
											  ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))+ ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))+
											  ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))+ ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));
							// The exported file name adds the employee name and uses "-"
							// separators, unlike the emailed file.
							ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber()) + "-" + empl.getName() + "-" + nameDate);
							ren.setPdfExportPath(path);
							ren.setInvoiceInfo(new ReportInvoiceInfo(1, 4, 1, systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"), 0));
							PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, getSession().getWorkstationCode(), "PDF", null, 2);
							
							billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgSuccessfulExportedToEmployee") + empl.getEmployeeNumber() + "\r\n");
							billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgFolder") + path + "\r\n");					
						}															
						
						proxyPL.incrementBar();
					}
				}  else {
					billingService.showMessage(proxyPL, logProcessing, "There is no email setting defined for commission document type!\r\n");
					// Throws to stop the run. The catch below hands this to the server exception
					// handler.
					throw new Exception();
				}
			} else {
				// With no employees, a single unit is shown so the progress bar can complete.
				proxyPL.setNoOfUnitsBar(1);
				billingService.showMessage(proxyPL, logProcessing, "No Employee to send email / export.\r\n");						
				proxyPL.incrementBar();
			}										
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				proxyPL.endProcess(getSession());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getOrderTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteTransaction.getOrderTransactionsForCheckInScreen(conditions);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getServiceTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteTransactionForWebX.getServiceTransactionsForCheckInScreen(conditions);
	}

	@Override
	public int countRouteTransPerCategory(long routeControlID, long routeTransCategoryID, boolean approveManually) throws ServerArchipelException {
		
		return pdRouteTransaction.countRouteTransPerCategory(routeControlID, routeTransCategoryID, approveManually);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void storeAllRouteTransactions(ArrayList<RouteTransaction> routeTransactionList) throws ServerArchipelException {		
		for(RouteTransaction rt : routeTransactionList) {			
			pdRouteTransaction.updateRouteTransaction(rt);
			
			// wearer transfer transactions (type 350) that were approved or rejected
			if(rt.getRouteTransactionType().getID() == 350L
					&& rt.getApprovalStatus() > 0
					&& rt.getNumberValue11() > 0) {
				
				pdContactFollowUpNote.createFollowUpNoteForApprovedOrRejectedWearerTransferTransaction(rt.getNumberValue11(), rt.getApprovalStatus());
				
				// Approval status 2 also updates the wearer contact, in addition to the note.
				if(rt.getApprovalStatus() == 2) {
					pdContact.updateWearerContactForRejectedWearerTransferTransaction(rt.getNumberValue11());
				}
			}
		}
	}

	@Override
	public PersistentObject getSoilBagTag(String soilBagTagNumber) throws ServerArchipelException {
		SoilBagTag sbt = null;
		// Any lookup exception is handed to the server handler, and the method then returns null.
		// Callers cannot tell a failed lookup from a missing tag by the return value alone.
		try{
			sbt = pdSoilBagTag.getSoilBagTag(soilBagTagNumber);

		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		return sbt;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getSoilBagTagNumbersForSoilTicket(long soilTicketID) throws ServerArchipelException {
		return pdSoilBagTag.getSoilBagTagNumbersForSoilTicket(soilTicketID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateStatus(String scannedSoilBagTag) throws ServerArchipelException {
		pdSoilBagTag.updateStatus(scannedSoilBagTag);

	}

}
