/*
 * Exports billing, order, delivery and weighing reports to PDF on a remote report server, driven
 * from server-side code. Each export builds a ReportEngineNew for a named .rpt template and calls
 * resetReportEngineNew, which sets the PDF export path and points the PrintingEngineManager
 * singleton at the report server. The export then fills the template parameters, connects and asks
 * the manager to export. Many templates take a report run ID, either passed in or created here by
 * storing ReportParam rows through ReportParamCreator. initialize must run first so the export
 * path, export type and e-mail PDF prefix are set, while the server host and RMI port sit in
 * static fields shared by every instance. The invoice, statement, appendix and cover page exports
 * return the exported file name and record the page count; the void exports pass failures to
 * ExceptionHandlerServer.
 */
package obvatia.util;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.WebOrder;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDLanguage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Use this class if you want to trigger the printing of a report FROM SERVER
 * side.
 *
 */

@Service
@Scope("prototype")
public class SendReportsFromServer implements MethodObject {

	/**
	 * Template file names passed to ReportEngineNew; each export picks one, and
	 * exportConsolidatedInvoice chooses among the three layout variants by company code and
	 * invoice layout.
	 */
	public static final String DIRECT_INVOICE_RPT = "DirectInvoice.rpt";
	public static final String DIRECT_INVOICE_EU_RPT = "DirectInvoiceEU.rpt";
	public static final String INVOICE_RPT = "Invoice.rpt";
	public static final String CONSOLIDATED_INVOICE_RPT = "ConsolidatedInvoice.rpt";
	public static final String CONSOLIDATED_INVOICE_LAYOUT1_RPT = "ConsolidatedInvoice.Layout1.rpt";
	public static final String CONSOLIDATED_INVOICE_LAYOUT2_RPT = "ConsolidatedInvoice.Layout2.rpt";
	public static final String CONSOLIDATED_INVOICE_LAYOUT3_RPT = "ConsolidatedInvoice.Layout3.rpt";
	public static final String INVOICE_COVER_PAGE_RPT = "InvoiceCoverPage.rpt";
	public static final String WORK_ORDER_RPT = "WorkOrder.rpt";
	public static final String INTERNER_ORDER_RPT = "NewWebOrder.rpt";
	public static final String WEB_ORDER_RPT = "WebReportOrder.rpt";
	public static final String DELIVERY_NOTE_RPT = "DeliveryNote.rpt";
	public static final String WEIGHING_TICKET_CORRECTION_RPT = "WeightCorrectionTicket.rpt";
	public static final String WEIGHING_TICKET_SOIL_RPT = "SoilWeighingTicket.rpt";
	public static final String WEIGHING_TICKET_CLEAN_RPT = "CleanWeighingTicket.rpt";
	public static final String CLIENT_DELIVERY_NOTE_RPT = "ClientDeliveryNote.rpt";
	public static final String SALES_NOTE_RPT = "SalesNote.rpt";
	public static final String CWS_INVOICE_RPT = "Invoice_CWS.rpt";
	public static final String ONSITE_SOIL_SCAN_RPT = "ReportOnsiteSoilScan.rpt";
	public static final String CONSIGNMENT_NOTE_RPT = "ConsignmentNote.rpt";
	public static final String ORDER_FORM_RPT = "OrderForm.rpt";
	public static final String ONSITESOILSCANDETAILRPT = "ReportOnSiteSoilScanDetail.rpt";

	// errors
	public static final int ERROR_TYPE_PORT_NOT_CONFIGURED = -2;
	public static final int ERROR_TYPE_PORT_NOT_NUMBER = -1;
	public static final int ERROR_TYPE_PDFPATH_NOT_SPECIFIED = -3;

	/**
	 * Return values of getInvoiceType, telling the caller which invoice export fits an invoice
	 * header.
	 */
	public static final int TYPE_CONSOLIDATE = 1;
	public static final int TYPE_DIRECT_EU = 2;
	public static final int TYPE_DIRECT_US = 3;
	public static final int TYPE_NORMAL_INVOICE = 4;

	/**
	 * Sent as PARAM_SORTING by exportDirectInvoiceUS when the UNFCUSTOM module is active.
	 */
	public final static byte SORT_INVOICE_DATE_CUST = 0;

	/**
	 * Read once, when the instance is built; with prototype scope Spring builds a new instance per
	 * lookup, so each instance holds the session that was current at its creation. Only
	 * exportInvoiceAppendix reads it, for the current business unit.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	/**
	 * Folder the PDFs go to; set by initialize, copied onto every engine by resetReportEngineNew,
	 * and used as the parent folder in exportOnsiteScanList.
	 */
	private String pdfExportPath;
	private String reportPath;
	/**
	 * Passed unchanged as the last argument of each exportReportOnServerAndReturnPageCount call;
	 * set by initialize.
	 */
	private int exportType;
	/**
	 * Page count of the last export parsed by getFileNameAndParsePageCount; a failed or short
	 * response leaves the previous value in place.
	 */
	private int pageCount;

	/**
	 * Data access for layout lookups (pdInvoiceHeader) and customer language lookups (pdLanguage).
	 */
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDLanguage pdLanguage;
	/**
	 * serverMgr supplies the report server host and ports, and systemSettingsAndModulesMgr answers
	 * module checks and integer settings such as EMAILPDFPREFIX and SOILREPORTFORMAT. Both must be
	 * present before any export runs, because resetReportEngineNew and the invoice-info builders
	 * dereference them.
	 */
	private ServerMgr serverMgr;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Prefix handed to ReportInvoiceInfo by the periodical, consolidated, child, direct and
	 * appendix exports. It is 0 when it is switched off through setEmailPdfPrefixNeeded(false) or
	 * when the setting cannot be read. The other exports read EMAILPDFPREFIX afresh on each call,
	 * so that switch has no effect on them.
	 */
	private int emailPdfPrefix;

	/**
	 * Must be called before any export: without it the export path is null, exportType is 0 and
	 * the prefix stays 0. It also switches the e-mail prefix on by reading the setting.
	 */
	public void initialize(String pdfExportPath, int exportType) {
		this.pdfExportPath = pdfExportPath;
		this.exportType = exportType;
		setEmailPdfPrefixNeeded(true);
	}

	/**
	 * Shared first step of every export. PrintingEngineManager is a singleton, so the host and RMI
	 * port set here apply to all later connections until something overrides them. Most note,
	 * order and ticket exports do override them right after this call, using the static values.
	 */
	public void resetReportEngineNew(ReportEngineNew ren) {
		ren.setPdfExportPath(pdfExportPath);
		PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
		PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());
	}

	/**
	 * Static, so one host and port pair is shared by every instance; set through either
	 * setReportServerRMIportAndHost overload. Until set they are null and 0, and the methods that
	 * copy them onto the manager would then replace the serverMgr values placed there by
	 * resetReportEngineNew.
	 */
	private static String reportServerHost;
	private static int reportServerRMIPort;

	public static void setReportServerRMIportAndHost(String host, int port) {
		reportServerHost = host;
		reportServerRMIPort = port;
	}

	/**
	 * Refreshes the shared static host and port from serverMgr. testConnection calls it, so a
	 * connection test also changes the values used by every other instance.
	 */
	public void setReportServerRMIportAndHost() {
		reportServerHost = serverMgr.getReportServerHost();
		reportServerRMIPort = serverMgr.getReportServerRMIPort();
	}

	/**
	 * Classifies an invoice, with -999 as the no-parent marker. Traces: ihID 5 with parentID 5
	 * gives TYPE_CONSOLIDATE; ihID 6 with parentID 5 gives TYPE_NORMAL_INVOICE; parentID -999,
	 * settlement active, frequency 200 gives TYPE_DIRECT_US; parentID -999, settlement inactive,
	 * frequency 0 gives TYPE_DIRECT_EU; parentID -999, settlement inactive, frequency 200 falls
	 * through to TYPE_NORMAL_INVOICE.
	 */
	public static int getInvoiceType(long ihID, long parentID, int invoiceFrequencyNumber, boolean isSettlementActive) {
		if (parentID != -999 && ihID == parentID) {
			return TYPE_CONSOLIDATE;
		}

		if (parentID != -999 && parentID != ihID) {
			return TYPE_NORMAL_INVOICE;
		}

		// With settlement active, frequencies 0 and 200 both count as direct; any other frequency
		// ends as a normal invoice.
		boolean printDirect = (isSettlementActive && ((invoiceFrequencyNumber == 0) || (invoiceFrequencyNumber == 200)));

		if (printDirect) {
			return TYPE_DIRECT_US;
		}

		if (!isSettlementActive && (invoiceFrequencyNumber == 0)) {
			return TYPE_DIRECT_EU;
		}

		return TYPE_NORMAL_INVOICE;
	}

	/**
	 * These checks compare the company short name with a CustomerCode, ignoring case, and steer
	 * template and parameter choices in the exports.
	 */
	public boolean isBNL() {
		return CustomerCode.BNL.getCode().equalsIgnoreCase(getCompanyShortName());
	}

	public boolean isBDE() {
		return CustomerCode.BDE.getCode().equalsIgnoreCase(getCompanyShortName());
	}

	public boolean isHPL() {
		return CustomerCode.HPL.getCode().equalsIgnoreCase(getCompanyShortName());
	}

	/**
	 * Stores one ReportParam row for the invoice header and copy number, and returns its ID as the
	 * run ID that the invoice exports take as reportRunID. Any failure is only logged and becomes
	 * -1, so callers must check for it.
	 */
	public long createReportParamForPeriodicalInvoice(long invoiceHeaderID, int copyNumber) {
		long id = -1;
		try {
			java.util.List<ReportParam> params = new ArrayList<ReportParam>();
			ReportParam rp = new ReportParam(invoiceHeaderID, copyNumber);
			params.add(rp);
			id = createReportParams(params);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			id = -1;
		}
		return id;
	}

	/**
	 * Invoice
	 *
	 * @param ih
	 * @param reportRunID
	 * @param languageCode
	 * @param sortOnCustomer
	 * @return file name including path
	 * @throws Exception
	 */
	public String exportPeriodicalInvoice(InvoiceHeader ih, long reportRunID, String languageCode, boolean sortOnCustomer) throws Exception {
		// Delegates with no export file name, so setFileNameForExport is never called.
		return exportPeriodicalInvoice(ih, reportRunID, languageCode, sortOnCustomer, null);
	}

	/**
	 * Exports Invoice.rpt for the run ID and returns the file path from the server response. It
	 * returns null when ih is null or when the response holds fewer than two entries.
	 */
	public String exportPeriodicalInvoice(InvoiceHeader ih, long reportRunID, String languageCode, boolean sortOnCustomer, String fileNameForExport) throws Exception {
		if (ih == null)
			return null;

		ReportEngineNew ren = new ReportEngineNew(INVOICE_RPT);
		resetReportEngineNew(ren);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		ren.setParameter("{?PARAM_SORT_ON_CUSTOMER}", String.valueOf(sortOnCustomer));
		// For the HPL company code the template receives PARAM_MENTION_COPY as false.
		if (isHPL()) {
			ren.setParameter("{?PARAM_MENTION_COPY}", String.valueOf(false));
		}

		// ih must have a debtor and a customer, since their numbers go into ReportInvoiceInfo
		// together with the prefix.
		ren.setInvoiceInfo(new ReportInvoiceInfo(ih.getInvoiceNumber(), 1, ih.getDebtor().getNumber(), emailPdfPrefix,
				ih.getCustomer().getNumber()));
		if (fileNameForExport != null)
			ren.setFileNameForExport(fileNameForExport);
		PrintingEngineManager.getInstance().connectReportServer();

		return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType));

	}

	/**
	 * Exports Statement.rpt for the run ID. Unlike the invoice exports it reads EMAILPDFPREFIX on
	 * each call and passes 0 as the customer number, so setEmailPdfPrefixNeeded(false) has no
	 * effect here.
	 */
	public String exportStatement(InvoiceHeader ih, long reportRunID, String fileNameForExport, boolean sortOnCustomer) throws Exception {
		if (ih == null)
			return null;
		ReportEngineNew ren = new ReportEngineNew("Statement.rpt");
		resetReportEngineNew(ren);

		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_SORT_ON}", String.valueOf(sortOnCustomer));
		// The reprint flag is sent, as false, only when the AUJCUSTOM module is present.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM)) {
			ren.setParameter("{?PARAM_REPRINTSTATEMENT}", String.valueOf(false));
		}

		ren.setInvoiceInfo(new ReportInvoiceInfo(ih.getInvoiceNumber(), 2, ih.getDebtor().getNumber(), systemSettingsAndModulesMgr
				.getIntSettingValue("EMAILPDFPREFIX"), 0L));
		if (fileNameForExport != null)
			ren.setFileNameForExport(fileNameForExport);
		PrintingEngineManager.getInstance().connectReportServer();
		return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType));
	}

	/**
	 * Exports the appendix template named by ia; ih is not null-checked and must be set.
	 * PrintAppendixesReportsUtilsServer fills the parameters for the appendix type and reports
	 * whether any records exist. With none, null is returned before the server is contacted, and
	 * pageCount is left alone.
	 */
	public String exportInvoiceAppendix(InvoiceHeader ih, InvoiceAppendix ia, Language language, boolean filterOnCustLanguage, long debtorNr, String sysSettingWEIGHTUNIT,
			String fileNameForExport) throws Exception {
		ReportEngineNew ren = new ReportEngineNew(ia.getReportName());
		resetReportEngineNew(ren);

		// Note: do fill report parameters
		boolean hasRecords = Main.getBean(PrintAppendixesReportsUtilsServer.class).fillReportParameters(ren, ia.getInvoiceAppendixType(), ih,
				session.getCurrentBusinessUnit(), language.getCode(), language, filterOnCustLanguage, sysSettingWEIGHTUNIT, -1, getCompanyShortName());

		if (!hasRecords)
			return null;

		// The e-mail prefix applies only when the invoice frequency ID is not 0; for frequency 0
		// the prefix argument is 0. The debtor number comes from the argument, not from ih.
		ren.setInvoiceInfo(new ReportInvoiceInfo(ih.getInvoiceNumber(), 3, debtorNr, (ih.getInvoiceFrequency().getID() != 0) ? emailPdfPrefix
				: 0, ih.getCustomer().getNumber()));

		if (fileNameForExport != null)
			ren.setFileNameForExport(fileNameForExport);
		PrintingEngineManager.getInstance().connectReportServer();

		return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType));

	}

	/**
	 * The cover page is selected directly by invoice header ID rather than by a run ID.
	 * String.valueOf on a null languageCode sends the text "null".
	 */
	public String exportInvoiceCoverPage(long invoiceHeaderId, long invoiceNumber, long debtorNr, String languageCode, String fileNameForExport) throws Exception {
		ReportEngineNew ren = new ReportEngineNew(INVOICE_COVER_PAGE_RPT);
		resetReportEngineNew(ren);

		ren.setInvoiceInfo(new ReportInvoiceInfo(invoiceNumber, 3, debtorNr, systemSettingsAndModulesMgr
				.getIntSettingValue("EMAILPDFPREFIX"), 0L));

		if (fileNameForExport != null)
			ren.setFileNameForExport(fileNameForExport);

		ren.setParameter("{?PARAM_INVOICEHEADERID}", String.valueOf(invoiceHeaderId));
		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));

		PrintingEngineManager.getInstance().connectReportServer();
		return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType));

	}

	/**
	 * Reads the list returned by exportReportOnServerAndReturnPageCount: element 0 is the file
	 * name and element 1 an Integer page count. Example: a list of a name and 3 sets pageCount to
	 * 3 and returns the name. A null or one-element list returns null and leaves pageCount
	 * unchanged, and a non-Integer at index 1 throws ClassCastException.
	 */
	private String getFileNameAndParsePageCount(ArrayList response) {
		if (response != null && response.size() > 1) {
			setPageCount(((Integer) response.get(1)).intValue());
			return (String) response.get(0);
		}
		return null;
	}

	/**
	 * Consolidated Invoice
	 *
	 * @param ih
	 * @param reportRunID
	 * @param languageCode
	 * @return file name including path
	 */
	public String exportConsolidatedInvoice(InvoiceHeader ih, long reportRunID, String languageCode) throws Exception {
		// Delegates with no export file name.
		return exportConsolidatedInvoice(ih, reportRunID, languageCode, null);
	}

	/**
	 * Picks the consolidated template from the company code and the invoice's form layout, then
	 * exports it for the run ID; a null ih gives null.
	 */
	public String exportConsolidatedInvoice(InvoiceHeader ih, long reportRunID, String languageCode, String fileNameForExport) throws Exception {
		if (ih == null)
			return null;
		String reportFileName = CONSOLIDATED_INVOICE_RPT;

		String layout = ih.getFormLayoutCode();

		// A null layout becomes empty, so the equals and startsWith checks below cannot throw.
		if (layout == null)
			layout = "";

		// BNL: layout "1" gives Layout1, "2" gives Layout2, and anything else, including empty,
		// gives Layout3.
		if (isBNL()) {
			reportFileName = CONSOLIDATED_INVOICE_LAYOUT3_RPT;
			if ("1".equals(layout)) {
				reportFileName = CONSOLIDATED_INVOICE_LAYOUT1_RPT;
			} else if ("2".equals(layout)) {
				reportFileName = CONSOLIDATED_INVOICE_LAYOUT2_RPT;
			}
		}

		// LTS matches by prefix: "2EU" gives Layout2, "1" or "13" gives Layout1, and any other
		// layout keeps the Layout1 default.
		if (CustomerCode.LTS.getCode().equalsIgnoreCase(getCompanyShortName())) {
			reportFileName = CONSOLIDATED_INVOICE_LAYOUT1_RPT;

			if (layout.startsWith("1")) {
				reportFileName = CONSOLIDATED_INVOICE_LAYOUT1_RPT;
			}

			if (layout.startsWith("2")) {
				reportFileName = CONSOLIDATED_INVOICE_LAYOUT2_RPT;
			}
		}

		// BDE: only an exact "1" gives Layout1, and every other layout gives Layout2. A company
		// matching none of the three codes keeps ConsolidatedInvoice.rpt.
		if (isBDE()) {
			reportFileName = CONSOLIDATED_INVOICE_LAYOUT2_RPT;
			if ("1".equals(layout)) {
				reportFileName = CONSOLIDATED_INVOICE_LAYOUT1_RPT;
			} else if ("2".equals(layout)) {
				reportFileName = CONSOLIDATED_INVOICE_LAYOUT2_RPT;
			}
		}

		ReportEngineNew ren = new ReportEngineNew(reportFileName);
		resetReportEngineNew(ren);

		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

		// For consolidated invoices the invoice info carries 0 as the customer number.
		ren.setInvoiceInfo(new ReportInvoiceInfo(ih.getInvoiceNumber(), 12, ih.getDebtor().getNumber(), emailPdfPrefix, 0L));
		if (fileNameForExport != null)
			ren.setFileNameForExport(fileNameForExport);
		PrintingEngineManager.getInstance().connectReportServer();

		return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType));
	}

	/**
	 * Decides whether a child of a consolidated invoice is printed with its own invoice template.
	 * Because && binds tighter than ||, a null layout returns true before startsWith is reached.
	 * Traces: BNL with "1" gives true, BNL with "2EU" gives false, LTS with "25" gives false
	 * through the prefix check, BDE with "1" gives false, BDE with "3" gives true, and any other
	 * company gives false.
	 */
	public static boolean shouldPrintInvoiceRpt(String companyShortName, String layout) {
		if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName) || CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName)) {
			return (layout == null) || (!("2".equals(layout) || "3".equals(layout) || "2EU".equals(layout) || "3EU".equals(layout))) &&
					!(CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName) && layout.startsWith("2"));
		}

		if (CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName)) {
			return (layout == null) || !"1".equals(layout);
		}

		return false;
	}

	/**
	 * Never returns null: a null from the data layer, or any exception (only logged), becomes an
	 * empty string.
	 */
	public String getConsolidatedInvoiceLayout(long consInvoiceID) {
		String layout = "";
		try {
			layout = pdInvoiceHeader.getConsolidatedInvoiceLayout(consInvoiceID);
			if (layout == null)
				layout = "";
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			layout = "";
		}
		return layout;
	}

	/**
	 * Same contract as getConsolidatedInvoiceLayout, but for the invoice's own layout; "CWS"
	 * selects the CWS template in exportConsolidatedInvoiceChild.
	 */
	public String getInvoiceLayout(long invoiceID) {
		String layout = "";
		try {
			layout = pdInvoiceHeader.getInvoiceLayout(invoiceID);
			if (layout == null)
				layout = "";
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			layout = "";
		}
		return layout;
	}

	/**
	 * Consolidated Child Invoice. Used to print Child invoices of a parent
	 * invoice.
	 *
	 * @param childInvoice
	 * @param reportRunID
	 * @param languageCode
	 * @return file name including path
	 */
	public String exportConsolidatedInvoiceChild(InvoiceHeader childInvoice, long reportRunID, String languageCode) throws Exception {
		if (childInvoice == null)
			return null;

		// For BNL, BDE and LTS the child is skipped when shouldPrintInvoiceRpt rejects its
		// consolidated layout; a BDE child with layout "1", for example, yields null.
		if (CustomerCode.BNL.getCode().equalsIgnoreCase(getCompanyShortName()) || CustomerCode.BDE.getCode().equalsIgnoreCase(getCompanyShortName())
				|| CustomerCode.LTS.getCode().equalsIgnoreCase(getCompanyShortName())) {
			String layout = getConsolidatedInvoiceLayout(childInvoice.getID());
			if (!shouldPrintInvoiceRpt(getCompanyShortName(), layout)) {
				return null;
			}
		}

		if (CustomerCode.RRA.getCode().equalsIgnoreCase(getCompanyShortName())) {
			String layout = getConsolidatedInvoiceLayout(childInvoice.getID());

			if (layout != null) {
				return null;
			}
		}

		String custInvoiceLayout = getInvoiceLayout(childInvoice.getID());
		ReportEngineNew ren = null;

		if ("CWS".equals(custInvoiceLayout)) {
			ren = new ReportEngineNew(CWS_INVOICE_RPT);
			resetReportEngineNew(ren);
		} else {
			ren = new ReportEngineNew(INVOICE_RPT);
			resetReportEngineNew(ren);
		}

		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		// Children are never sorted on customer, whereas in exportPeriodicalInvoice the caller
		// decides.
		ren.setParameter("{?PARAM_SORT_ON_CUSTOMER}", String.valueOf(false));
		if (isHPL()) {
			ren.setParameter("{?PARAM_MENTION_COPY}", String.valueOf(false));
		}

		ren.setInvoiceInfo(new ReportInvoiceInfo(childInvoice.getInvoiceNumber(), 13, childInvoice.getDebtor().getNumber(),
				emailPdfPrefix, childInvoice.getCustomer().getNumber()));

		PrintingEngineManager.getInstance().connectReportServer();

		return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType));
	}

	/**
	 * Direct Invoice EU
	 *
	 * @param ih
	 * @param reportRunID
	 * @param languageCode
	 * @param ascending
	 * @return file name including path
	 */
	public String exportDirectInvoiceEU(InvoiceHeader ih, long reportRunID, String languageCode, boolean ascending) throws Exception {
		return exportDirectInvoiceEU(ih, reportRunID, languageCode, ascending, null);
	}

	/**
	 * Exports DirectInvoiceEU.rpt for the run ID, in the order given by ascending.
	 */
	public String exportDirectInvoiceEU(InvoiceHeader ih, long reportRunID, String languageCode, boolean ascending, String fileNameForExport) throws Exception {
		if (ih == null)
			return null;
		ReportEngineNew ren = new ReportEngineNew(DIRECT_INVOICE_EU_RPT);

		resetReportEngineNew(ren);
		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(ascending));
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

		ren.setInvoiceInfo(new ReportInvoiceInfo(ih.getInvoiceNumber(), 11, ih.getDebtor().getNumber(), emailPdfPrefix, 0L));
		if (fileNameForExport != null)
			ren.setFileNameForExport(fileNameForExport);
		// If the first connect fails, the manager is re-pointed at the serverMgr host, RMI port
		// and HTTP port and one more attempt is made; a second failure propagates. No other method
		// here sets the HTTP port.
		try {
			PrintingEngineManager.getInstance().connectReportServer();
		} catch (Exception e) {
			PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
			PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());
			PrintingEngineManager.getInstance().setReportServerPort(serverMgr.getReportServerHttpPort());
			PrintingEngineManager.getInstance().connectReportServer();
		}

		return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType));

	}

	/**
	 * Direct Invoice US
	 *
	 * @param ih
	 * @param reportRunID
	 * @param languageCode
	 * @param ascending
	 * @return file name including path
	 */
	public String exportDirectInvoiceUS(InvoiceHeader ih, long reportRunID, String languageCode, boolean ascending) throws Exception {
		return exportDirectInvoiceUS(ih, reportRunID, languageCode, ascending, null);
	}

	/**
	 * Same flow as the EU variant, with DirectInvoice.rpt and no retry on connect.
	 */
	public String exportDirectInvoiceUS(InvoiceHeader ih, long reportRunID, String languageCode, boolean ascending, String fileNameForExport) throws Exception {
		if (ih == null)
			return null;
		ReportEngineNew ren = new ReportEngineNew(DIRECT_INVOICE_RPT);
		resetReportEngineNew(ren);
		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(ascending));
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

		// With the UNFCUSTOM module the template receives PARAM_SORTING as 0, the
		// invoice-date-and-customer ordering constant.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM))
			ren.setParameter("{?PARAM_SORTING}", String.valueOf(SORT_INVOICE_DATE_CUST));

		ren.setInvoiceInfo(new ReportInvoiceInfo(ih.getInvoiceNumber(), 11, ih.getDebtor().getNumber(), emailPdfPrefix, 0L));
		if (fileNameForExport != null)
			ren.setFileNameForExport(fileNameForExport);
		PrintingEngineManager.getInstance().connectReportServer();
		return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType));
	}

	/**
	 * WorkOrder
	 *
	 * @param plant
	 * @param workorders
	 * @param reportRunID
	 * @param oneWONumber
	 * @param languageCode
	 * @return file name including path
	 */
	public String exportWorkOrder(Plant plant, List<WorkOrder> workorders, long reportRunID, long oneWONumber, String languageCode) throws Exception {
		if ((workorders == null) || (workorders.isEmpty()))
			return null;

		ReportEngineNew ren = new ReportEngineNew(WORK_ORDER_RPT);

		resetReportEngineNew(ren);

		// The static host and port replace the serverMgr values that resetReportEngineNew has just
		// set.
		PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
		PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		ren.setParameter("{?PARAM_PLANT}", plant.getName());
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(false));

		ren.setInvoiceInfo(new ReportInvoiceInfo(oneWONumber, 4, 0L, systemSettingsAndModulesMgr
				.getIntSettingValue("EMAILPDFPREFIX"), 0L));

		PrintingEngineManager.getInstance().connectReportServer();
		return PrintingEngineManager.getInstance().exportReportOnServer(ren, null, true);
	}

	/**
	 * InternetOrder
	 *
	 * @param customer
	 * @param webOrders
	 * @param reportRunID
	 * @param showCounts
	 *            true = display counts; if showOrders true too, display
	 *            both
	 * @param showOrders
	 *            true = show order details
	 * @return file name including path
	 */
	public String exportInternetOrder(Customer customer, java.util.ArrayList webOrders, long reportRunID, String languageCode, boolean showCounts, boolean showOrders, Date countDate,
			int showLevelInt, boolean pagePerConsPoint, boolean showWebOrderTotals, String dayDesc, boolean productDescriptionOnly) throws Exception {
		if ((webOrders == null) || (webOrders.isEmpty()))
			return null;
		ReportEngineNew ren = new ReportEngineNew(INTERNER_ORDER_RPT);

		resetReportEngineNew(ren);

		PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
		PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

		ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		// PARAM_METHOD encoding: counts with orders gives "0", counts only gives "1", and orders
		// only or neither gives "2".
		if (showCounts && showOrders) {
			ren.setParameter("{?PARAM_METHOD}", "0");
		} else if (showCounts) {
			ren.setParameter("{?PARAM_METHOD}", "1");
		} else {
			ren.setParameter("{?PARAM_METHOD}", "2");
		}

		ren.setParameter("{?PARAM_SHOWWEBORDERTOTALS}", String.valueOf(showWebOrderTotals));

		// java.sql.Date prints as yyyy-mm-dd, and a null countDate sends the text "null".
		ren.setParameter("{?PARAM_DATE}", String.valueOf(countDate));

		// Only show level 2 honours pagePerConsPoint and switches the customer level off; any
		// other level forces page-per-level off and customer level on.
		if (showLevelInt == 2) {
			ren.setParameter("{?PARAM_PAGE_PER_LEVEL}", String.valueOf(pagePerConsPoint));
			ren.setParameter("{?PARAM_CUSTOMER_LEVEL}", String.valueOf(false));
		} else {
			ren.setParameter("{?PARAM_PAGE_PER_LEVEL}", String.valueOf(false));
			ren.setParameter("{?PARAM_CUSTOMER_LEVEL}", String.valueOf(true));
		}
		ren.setParameter("{?PARAM_DAY_DESC}", dayDesc);
		ren.setParameter("{?PARAM_CUSTOMER_NUMBER}", customer.getNumber() + "");
		ren.setParameter("{?PARAM_CUSTOMER_NAME}", customer.getName());
		ren.setParameter("{?PARAM_PRODUCTDESC_ONLY}", String.valueOf(productDescriptionOnly));

		// Here the customer number fills the invoice-number slot of ReportInvoiceInfo.
		ren.setInvoiceInfo(new ReportInvoiceInfo(customer.getNumber(), 4, 0L, systemSettingsAndModulesMgr
				.getIntSettingValue("EMAILPDFPREFIX"), 0L));

		PrintingEngineManager.getInstance().connectReportServer();
		return PrintingEngineManager.getInstance().exportReportOnServer(ren, null, true);
	}

	/**
	 * WebOrder
	 *
	 * @param customer
	 * @param plant
	 * @param webUserID
	 * @param webOrders
	 * @param reportRunID
	 * @param languageCode
	 * @param deliveryDate
	 * @param webSessionID
	 * @param showLevelInt
	 * @param pagePerConsPoint
	 * @param allDepartments
	 * @return file name including path
	 */
	public String exportWebOrder(Customer customer, Plant plant, long webUserID, java.util.ArrayList webOrders, long reportRunID, String languageCode, Date deliveryDate,
			String webSessionID, int showLevelInt, boolean pagePerConsPoint, boolean allDepartments) throws Exception {
		if ((webOrders == null) || (webOrders.isEmpty()))
			return null;
		ReportEngineNew ren = new ReportEngineNew(WEB_ORDER_RPT);

		resetReportEngineNew(ren);

		PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
		PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

		ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_PLANT}", plant.getCode() + " " + plant.getName());
		ren.setParameter("{?PARAM_WEBUSERID}", "" + webUserID);

		ren.setParameter("{?PARAM_WEBSESSION_ID}", webSessionID);
		ren.setParameter("{?PARAM_WEBUSER_ALLDEPARTMENTS}", String.valueOf(allDepartments));

		ren.setParameter("{?PARAM_CUSTOMER_ID}", "" + customer.getID());
		ren.setParameter("{?PARAM_CUSTOMER_NAME}", "" + customer.getName());
		ren.setParameter("{?PARAM_CUSTOMER_NUMBER}", "" + customer.getNumber());
		ren.setParameter("{?PARAM_DELIVERYDATE}", String.valueOf(deliveryDate));
		ren.setParameter("{?PARAM_WEBORDER_ALL}", String.valueOf(false));

		Iterator iter = webOrders.iterator();
		while (iter.hasNext()) {
			WebOrder webOrder = (WebOrder) iter.next();
			ren.setParameter("{?PARAM_WEBORDER_LIST}", String.valueOf(webOrder.getID()));
		}

		// Departments are not filtered: all-departments is true and the list carries -1.
		ren.setParameter("{?PARAM_DEPARTMENT_ALL}", String.valueOf(true));
		ren.setParameter("{?PARAM_DEPARTMENT_LIST}", "-1");

		ren.setParameter("{?PARAM_SHOW_LEVEL}", "" + showLevelInt);
		ren.setParameter("{?PARAM_PAGEBREAK_PER_CONSPOINT}", String.valueOf(pagePerConsPoint));

		ren.setInvoiceInfo(
				new ReportInvoiceInfo(customer.getNumber(), 6, 0L, systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"), 0L));

		PrintingEngineManager.getInstance().connectReportServer();
		return PrintingEngineManager.getInstance().exportReportOnServer(ren, null, true);
	}

	/**
	 * DeliveryNote
	 *
	 * @param plant
	 * @param note
	 */
	public void exportDeliveryNote(Plant plant, PackingNote note, String filename) throws ServerArchipelException {
		ReportEngineNew ren = null;
		try {
			ren = new ReportEngineNew(DELIVERY_NOTE_RPT);
			resetReportEngineNew(ren);
			ren.setFileNameForExport(filename);

			PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
			PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

			String languageCode = getLanguageCodeForCustomer(note.getCustomer().getID());

			List<ReportParam> parameters = new ArrayList<ReportParam>();
			ReportParam rp = new ReportParam(note.getNoteNumber(), 1, languageCode);

			// String value 1 is "Y" when the plant has the POINTOFSALE module and "N" otherwise;
			// number value 1 is fixed at 0.
			rp.setStringValue1(
					systemSettingsAndModulesMgr.hasModuleForPlant(
							plant.getCode(), ABSModules.POINTOFSALE) ? "Y"
							: "N");
			rp.setNumber1Value(0L);
			parameters.add(rp);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(createReportParams(parameters)));
			ren.setParameter("{?REPRINT}", String.valueOf(false));
			ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(false));
			ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

			ren.setPdfExportPath(pdfExportPath);
			ren.setInvoiceInfo(new ReportInvoiceInfo(1L, 7, 1L, systemSettingsAndModulesMgr
					.getIntSettingValue("EMAILPDFPREFIX"), 0L));

			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Tries the customer's language first and falls back to getLanguageCode for the same ID. It
	 * returns null when both lookups find nothing, and callers pass that null on as the language
	 * parameter.
	 */
	public String getLanguageCodeForCustomer(long customerID) throws ServerArchipelException {

		Language l = pdLanguage.getLanguageForCustomer(customerID);
		String languageCode = null;
		if (l != null) {
			languageCode = l.getCode();
		} else {
			l = pdLanguage.getLanguageCode(customerID);
			if (l != null) {
				languageCode = l.getCode();
			}
		}

		return languageCode;
	}

	/**
	 * ConsignmentNote
	 *
	 * @param note
	 */
	public void exportConsignmentNote(ConsignmentNote note, String filename) throws ServerArchipelException {

		// Stores one ReportParam row for the note ID and language, then delegates to the long
		// overload with corrections on. A note without a customer gets a null language code.
		String languageCode = null;
		try {
			if (note.getCustomer() != null)
				languageCode = getLanguageCodeForCustomer(note.getCustomer().getID());

			List<ReportParam> parameters = new ArrayList<ReportParam>();
			ReportParam rp = new ReportParam(note.getID(), 1, languageCode);
			parameters.add(rp);

			// Fixed outer bounds for the business unit, department and delivery point range
			// parameters of the consignment template.
			String minBU = " ";
			String maxBU = "ZZZZZZZZZZZZ";
			String minDP = " ";
			String maxDP = "ZZZZZZZZZZZZ";
			long minDep = 0;
			long maxDep = 999999;

			// A missing external order number is sent as an empty string.
			String externalOrderNr = note.getExternalOrder() != null ? note.getExternalOrder() : "";
			exportConsignmentNote(createReportParams(parameters),
					note.getNoteNumber(), note.getCustomer().getNumber(), true, minBU, maxBU, minDep, maxDep, minDP, maxDP, externalOrderNr, languageCode, filename);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Sales Note print
	 *
	 * @param plant
	 * @param salesNote
	 */
	public void exportSalesNote(Plant plant, WorkOrder salesNote, String filename) throws ServerArchipelException {
		// Exports SalesNote.rpt for a work order used as a sales note, in the plant's language.
		// Engine creation and the plant.getLanguage read happen before the try, so failures there
		// propagate instead of reaching the handler.
		ReportEngineNew ren = new ReportEngineNew(SALES_NOTE_RPT);
		resetReportEngineNew(ren);
		ren.setFileNameForExport(filename);

		PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
		PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

		List<ReportParam> parameters = new ArrayList<ReportParam>();
		ReportParam rp = null;
		rp = new ReportParam(salesNote.getID());
		parameters.add(rp);

		long languageID = plant.getLanguage().getID();

		String languageCode = null;
		try {
			// Reads the code column of the languages table by language_id and casts the result to
			// String.
			languageCode = (String) HelperService.getObjectByCode("languages", "code", 1, new String[]{"language_id"}, new Object[]{languageID});
			ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(createReportParams(parameters)));
			ren.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(false));
			ren.setParameter("{?PARAM_PLANT}", plant.getName());

			ren.setInvoiceInfo(new ReportInvoiceInfo(1L, 9, 1L, systemSettingsAndModulesMgr
					.getIntSettingValue("EMAILPDFPREFIX"), 0L));
			ren.setPdfExportPath(pdfExportPath);

			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * WeightingTicket print
	 *
	 */

	public void exportWeighingTicket(Plant plant, WeighingTicket ticket, String filename) throws ServerArchipelException {
		// Origin 2 takes precedence over the soil flag; for any other origin, the soil flag
		// chooses between the soil and clean templates.
		ReportEngineNew ren = null;
		// origin 2 marks a weight correction ticket
		if (ticket.getOrigin() == 2) {
			ren = new ReportEngineNew(WEIGHING_TICKET_CORRECTION_RPT);
			resetReportEngineNew(ren);
		} else if (ticket.isSoilTicket()) {
			ren = new ReportEngineNew(WEIGHING_TICKET_SOIL_RPT);
			resetReportEngineNew(ren);
		} else {
			ren = new ReportEngineNew(WEIGHING_TICKET_CLEAN_RPT);
			resetReportEngineNew(ren);
		}

		ren.setFileNameForExport(filename);

		PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
		PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

		List<ReportParam> parameters = new ArrayList<ReportParam>();
		ReportParam rp = null;
		rp = new ReportParam(ticket.getTicketNumber());

		// The param row depends on the ticket kind: a correction ticket stores 1 (soil) or 0
		// (clean) in number value 1, and any other ticket stores its process business unit ID in
		// number value 9. Example: an origin 2 soil ticket gets WeightCorrectionTicket.rpt,
		// number1 1 and PARAM_SOIL "true"; an origin 1 clean ticket gets CleanWeighingTicket.rpt
		// with the BU ID and no PARAM_SOIL.
		if (ticket.getOrigin() == 2) {
			if (ticket.isSoilTicket()) {
				rp.setNumber1Value(1L);
			} else {
				rp.setNumber1Value(0L);
			}
		} else {
			rp.setNumber9Value(ticket.getProcessBU().getID());
		}

		parameters.add(rp);

		long languageID = plant.getLanguage().getID();

		String languageCode = null;
		try {
			languageCode = (String) HelperService.getObjectByCode("languages", "code", 1, new String[]{"language_id"}, new Object[]{languageID});
			ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
			ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(Boolean.FALSE));
			ren.setParameter("{?REPRINT}", String.valueOf(Boolean.FALSE));
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(createReportParams(parameters)));

			if (ticket.getOrigin() == 2) {
				if (ticket.isSoilTicket()) {
					ren.setParameter("{?PARAM_SOIL}", String.valueOf(Boolean.TRUE));
				} else {
					ren.setParameter("{?PARAM_SOIL}", String.valueOf(Boolean.FALSE));
				}
			}

			ren.setInvoiceInfo(new ReportInvoiceInfo(1L, 8, 1L, systemSettingsAndModulesMgr
					.getIntSettingValue("EMAILPDFPREFIX"), 0L));
			ren.setPdfExportPath(pdfExportPath);

			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * ClientDeliveryNote
	 *
	 * @param note
	 */
	public void exportClientDeliveryNote(ClientDeliveryNote note, String filename) throws ServerArchipelException {
		// Exports ClientDeliveryNote.rpt for one note. The range parameters get fixed wide values,
		// and only the note ID, its process business unit and the customer language are specific
		// to the note.
		ReportEngineNew ren = new ReportEngineNew(CLIENT_DELIVERY_NOTE_RPT);
		resetReportEngineNew(ren);
		ren.setFileNameForExport(filename);

		PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
		PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

		List<ReportParam> parameters = new ArrayList<ReportParam>();
		ReportParam rp = null;

		rp = new ReportParam(note.getID());
		parameters.add(rp);

		try {
			String languageCode = getLanguageCodeForCustomer(note.getCustomer()
					.getID());

			ren.setParameter("{?PARAM_CLIENTDELIVERYNOTE_ID}",
					String.valueOf(note.getID()));

			ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

			ren.setParameter("{?PARAM_CUSTOMER_ID}", String.valueOf(-1));
			ren.setParameter("{?PARAM_FROM_DEPARTMENT}", String.valueOf(0));
			ren.setParameter("{?PARAM_TO_DEPARTMENT}", String.valueOf(999999));
			ren.setParameter("{?PARAM_FROM_CLIENT}", String.valueOf(0));
			ren.setParameter("{?PARAM_TO_CLIENT}", String.valueOf(999999));
			ren.setParameter("{?PARAM_YEAR}", String.valueOf(0));
			ren.setParameter("{?PARAM_WEEK}", String.valueOf(0));
			ren.setParameter("{?PARAM_FROM_BATCHNR}", String.valueOf(0));
			ren.setParameter("{?PARAM_TO_BATCHNR}", String.valueOf(999999));
			ren.setParameter("{?PARAM_FROM_NOTENR}", String.valueOf(0));
			ren.setParameter("{?PARAM_TO_NOTENR}", String.valueOf(999999999999L));
			// Delivery dates span the ABSDateUtils minimum to maximum date.
			ren.setParameter("{?PARAM_FROM_DELIVERYDATE}",
					String.valueOf(ABSDateUtils.getABSMinDate()));
			ren.setParameter("{?PARAM_TO_DELIVERYDATE}",
					String.valueOf(ABSDateUtils.getABSMaxDate()));
			ren.setParameter("{?PARAM_BUSINESSUNIT_ID}",
					String.valueOf(note.getProcessBU().getID()));
			ren.setParameter("{?PARAM_WORKSTATION_ID}", String.valueOf(-1));
			ren.setParameter("{?PARAM_REPORT_RUN_ID}",
					String.valueOf(createReportParams(parameters)));

			ren.setPdfExportPath(pdfExportPath);
			ren.setInvoiceInfo(new ReportInvoiceInfo(1L,
					10, 1L,
					systemSettingsAndModulesMgr
							.getIntSettingValue("EMAILPDFPREFIX"),
					0L));

			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance()
					.exportReportOnServerAndReturnPageCount(ren, null, "PDF",
							null, exportType);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * exportConsignmentNote
	 *
	 * @param reportRunID
	 * @param noteNumber
	 * @param customerNumber
	 * @param corrections
	 * @param minBU
	 * @param maxBU
	 * @param minDep
	 * @param maxDep
	 * @param languageCode
	 */
	public void exportConsignmentNote(long reportRunID, long noteNumber, long customerNumber, boolean corrections, String minBU, String maxBU, long minDep, long maxDep, String minDp,
			String maxDp, String externalOrderNr, String languageCode, String filename) throws ServerArchipelException {
		// Exports ConsignmentNote.rpt for an existing run ID. String.valueOf on a null String
		// sends "null", so callers pass explicit bounds, as exportConsignmentNote(note, filename)
		// does.
		ReportEngineNew ren = new ReportEngineNew(CONSIGNMENT_NOTE_RPT);
		resetReportEngineNew(ren);
		ren.setFileNameForExport(filename);
		PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
		PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

		try {
			ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
			ren.setParameter("{?PARAM_CORRECTIONTICKETS}", String.valueOf(corrections));
			ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(minBU));
			ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf(maxBU));
			ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(minDep));
			ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(maxDep));
			ren.setParameter("{?PARAM_MIN_DELIVERYPOINT}", String.valueOf(minDp));
			ren.setParameter("{?PARAM_MAX_DELIVERYPOINT}", String.valueOf(maxDp));
			ren.setParameter("{?PARAM_EXTERNAL_ORDER_NUMBER}", String.valueOf(externalOrderNr));
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

			// The note and customer numbers fill the invoice-number and debtor slots of
			// ReportInvoiceInfo.
			ren.setInvoiceInfo(new ReportInvoiceInfo(noteNumber, 4, customerNumber, systemSettingsAndModulesMgr
					.getIntSettingValue("EMAILPDFPREFIX"), 0L));
			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Exports OrderForm.rpt for a run ID, adding the plant's name, address and contact details;
	 * distribution points are fixed to 0 through 999999.
	 */
	public void exportOrderForm(Plant plant, long reportRunID, long noteNumber, long customerNumber, String minBU, String maxBU, long minDep, long maxDep, String languageCode,
			String filename) throws ServerArchipelException {
		ReportEngineNew ren = new ReportEngineNew(ORDER_FORM_RPT);
		resetReportEngineNew(ren);
		ren.setFileNameForExport(filename);

		PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
		PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

		try {
			ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
			ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(minBU));
			ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf(maxBU));
			ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(minDep));
			ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(maxDep));
			ren.setParameter("{?PARAM_MIN_DISTRIBUTIONPOINT}", String.valueOf(0));
			ren.setParameter("{?PARAM_MAX_DISTRIBUTIONPOINT}", String.valueOf(999999));
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

			ren.setInvoiceInfo(new ReportInvoiceInfo(noteNumber, 4, customerNumber, systemSettingsAndModulesMgr
					.getIntSettingValue("EMAILPDFPREFIX"), 0L));

			// A null street, phone or fax is replaced with an empty string on the passed Plant
			// itself, so the caller's object changes; city, zip code and state are sent as they
			// are.
			if (plant.getAddress().getStreet() == null) {
				plant.getAddress().setStreet("");
			}

			if (plant.getPhoneNo() == null) {
				plant.setPhoneNo("");
			}

			if (plant.getFaxNo() == null) {
				plant.setFaxNo("");
			}

			ren.setParameter("{?PARAM_PLANT}", plant.getName());
			ren.setParameter("{?PARAM_PLANT_CITY}", plant.getAddress().getCity());
			ren.setParameter("{?PARAM_PLANT_ZIPCODE}", plant.getAddress().getZipCode());
			ren.setParameter("{?PARAM_PLANT_STATE}", plant.getAddress().getState());

			String hlpStr = "";
			if (plant.getAddress().getStreet() != null)
				hlpStr = plant.getAddress().getStreet();
			ren.setParameter("{?PARAM_PLANT_ADDRESS}", hlpStr);

			hlpStr = "";
			if (plant.getPhoneNo() != null)
				hlpStr = plant.getPhoneNo();
			ren.setParameter("{?PARAM_PLANT_PHONE}", hlpStr);

			hlpStr = "";
			if (plant.getFaxNo() != null)
				hlpStr = plant.getFaxNo();
			ren.setParameter("{?PARAM_PLANT_FAX}", hlpStr);

			// Page per department is off and the delivery date is printed.
			ren.setParameter("{?PARAM_PAGE_PER_DEPARTMENT}", String.valueOf(false));
			ren.setParameter("{?PARAM_PRINTDELIVERYDATE}", String.valueOf(true));

			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * prints the on-site soil scan report
	 *
	 * @param stopID
	 */
	public boolean exportOnsiteScanList(Plant plant, long stopID, long customerNR, int scanType) throws ServerArchipelException {

		// Exports the on-site soil scan for one stop into a subfolder of pdfExportPath named after
		// the customer number. It returns true when the response holds a file name and a page
		// count, and false after any exception, which is passed to the handler.
		try {
			// SOILREPORTFORMAT 0 selects the summary template with file name ReportOnSiteScan; any
			// other value selects the detail template with ReportOnSiteScanDetail.
			int soilReportFormatSetting = systemSettingsAndModulesMgr.getIntSettingValue("SOILREPORTFORMAT");
			ReportEngineNew ren = new ReportEngineNew((soilReportFormatSetting == 0) ? ONSITE_SOIL_SCAN_RPT : ONSITESOILSCANDETAILRPT);
			resetReportEngineNew(ren);
			ren.setFileNameForExport((soilReportFormatSetting == 0) ? "ReportOnSiteScan" : "ReportOnSiteScanDetail");

			PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
			PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

			String languageCode = plant.getLanguage().getCode();

			ren.setParameter("{?PARAM_STOP_ID}", String.valueOf(stopID));
			ren.setParameter("{?PARAM_LANGUAGE_CODE}", languageCode);
			ren.setParameter("{?PARAM_SCANTYPE}", String.valueOf(scanType));

			// Example: export path /pdf and customer 1234 give /pdf/1234 on Unix. mkdir creates
			// only that last folder, so pdfExportPath must already exist; an existing folder is
			// reused.
			String path = pdfExportPath + File.separatorChar + customerNR;
			File dir = new File(path);

			if (!dir.isDirectory()) {
				dir.mkdir();
			}

			ren.setInvoiceInfo(new ReportInvoiceInfo(1L, 4, 1L, systemSettingsAndModulesMgr
					.getIntSettingValue("EMAILPDFPREFIX"), 0L));
			ren.setPdfExportPath(path);

			PrintingEngineManager.getInstance().connectReportServer();
			return PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, exportType).size() > 1;

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return false;
	}

	/**
	 * Meaningful only after an export whose response went through getFileNameAndParsePageCount.
	 */
	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public String getReportPath() {
		return reportPath;
	}

	/**
	 * Checks that the report server answers: it refreshes the shared host and port from serverMgr,
	 * connects, and always disconnects in the finally block. A failure is only logged and returns
	 * false.
	 */
	public boolean testConnection() {
		boolean b = false;

		setReportServerRMIportAndHost();
		PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
		PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

		try {
			PrintingEngineManager.getInstance().connectReportServer();
			b = true;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Send Reports");
			b = false;
		} finally {
			PrintingEngineManager.getInstance().disconnectReportServer();
		}

		return b;
	}

	/**
	 * Persists the rows through the ReportParamCreator bean and returns the ID that the templates
	 * take as PARAM_REPORT_RUN_ID.
	 */
	private long createReportParams(List<ReportParam> parameters) throws ServerArchipelException {
		return Main.getBean(ReportParamCreator.class).createReportParams(parameters);
	}

	/**
	 * false sets the prefix to 0 without reading settings; true reads EMAILPDFPREFIX and falls
	 * back to 0 when the read throws ServerArchipelException.
	 */
	public void setEmailPdfPrefixNeeded(boolean emailPdfPrefixNeeded) {
		if (!emailPdfPrefixNeeded) {
			this.emailPdfPrefix = 0;
			return;
		}

		try {
			this.emailPdfPrefix = systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX");
		} catch (ServerArchipelException e) {
			this.emailPdfPrefix = 0;
		}
	}
}
