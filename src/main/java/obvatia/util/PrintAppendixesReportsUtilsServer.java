package obvatia.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.ReportEngineNew;

/**
 * Fills the parameters of an invoice appendix report: the invoice goes to the report as a report
 * run (REPORTPARAM), with the appendix type, business unit, language and weight unit.
 */
@Service
public class PrintAppendixesReportsUtilsServer
{
	private ReportParamCreator reportParamCreator;

	/**
	 * Sets the report's parameters for the invoice's appendix; reportRunID below 0 makes a run for
	 * the invoice. Answers whether there is anything to print: false for an invoice without lines.
	 */
	public boolean fillReportParameters(ReportEngineNew ren, int appendixType, InvoiceHeader invoiceHeader, BusinessUnit businessUnit, String languageCode,
			Language language, boolean filterOnCustLanguage, String weightUnit, long reportRunID, String companyShortName) throws ServerArchipelException
	{
		// Checked first, so no report run is created for an invoice with nothing to print.
		if (!hasInvoiceLines(invoiceHeader.getID()))
			return false;
		long runID = reportRunID;
		// A reportRunID of 0 or more is used as given; only a negative one makes a new run.
		if (runID < 0)
		{
			List<ReportParam> params = new ArrayList<>();
			// The run holds only this invoice, with the language code.
			params.add(new ReportParam(invoiceHeader.getID(), 1, languageCode));
			runID = reportParamCreator.createReportParams(params);
		}
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(runID));
		ren.setParameter("{?PARAM_APPENDIXTYPE}", String.valueOf(appendixType));
		// A missing business unit or language goes to the report as -1.
		ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(businessUnit != null ? businessUnit.getID() : -1));
		ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		ren.setParameter("{?PARAM_LANGUAGE_ID}", String.valueOf(language != null ? language.getID() : -1));
		// Passed as "true" or "false".
		ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(filterOnCustLanguage));
		ren.setParameter("{?PARAM_WEIGHTUNIT}", weightUnit);
		ren.setParameter("{?PARAM_COMPANY}", companyShortName);
		return true;
	}

	/**
	 * True only when the count query returns a row with a count above 0.
	 */
	private static boolean hasInvoiceLines(long invoiceHeaderID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select count(*) from INVOICELINE where INVOICEHEADER_ID = ?");
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		}
		catch (SQLException e)
		{
			throw new ServerArchipelException("Failed to read the lines of invoice " + invoiceHeaderID, e.getMessage());
		}
		finally
		{
			// Closes the result set and statement; the connection comes from Transaction and is
			// left open here.
			DbUtils.close(rs, stmt);
		}
	}
}
