/*
 * Declares invoice selection for print jobs and the exports of invoice and receivable data to
 * outside finance and e-invoicing formats. It does not extend IPersistenceDelegate, so these
 * methods are all it offers. Several exports return a map keyed by Integer, and some also declare
 * SQLException next to ServerArchipelException, so callers must handle both.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Map;
import obvatia.exceptions.ServerArchipelException;

public interface IPDGenericInvoiceHeaderForExport
{

	/**
	 * Takes the id of a consolidated invoice and returns an untyped list of its child invoices for
	 * the print job.
	 */
	ArrayList getChildInvoicesForPrintInvoiceJob(long consInvoiceID) throws ServerArchipelException;

	/**
	 * The four codes, the id and the two dates are positional selection parameters, so keep their
	 * order when calling.
	 */
	ArrayList getInvoicesForPrintInvoiceJob(String code1, String code2, String code3, String code4, long id5, Date date6, Date date7) throws ServerArchipelException;

	void exportInvoiceData(boolean notExported, String minBUCode, String maxBUCode, long minCustomer, long maxCustomer, Date minDate, Date maxDate, long absLogProcessJobID) throws ServerArchipelException;

	Map<Integer, Object> exportARExchecker(long reportRunID, String divisionCode, long systemUserID) throws ServerArchipelException, java.sql.SQLException;

	Map<Integer, Object> exportToBGG(long systemUserID, int period) throws ServerArchipelException;

	Map<Integer, Object> exportARToMamut(long systemUserID) throws ServerArchipelException;

	Map<Integer, Object> exportToFinanceSun(long systemUserID, int period) throws ServerArchipelException;

	void exportToPocWin4(long systemUserID, String exportCustomers, String exportInvoices) throws ServerArchipelException, java.sql.SQLException;

	/**
	 * Takes an untyped list of the selected invoices and returns nothing; the result is the
	 * updated header EDI info.
	 */
	void updateInvoiceHeaderEdiInfoForResendOIOUBL(ArrayList selectedInvoices) throws ServerArchipelException;

	void exportInvoicesOIOUBL(long absLogProcessJobPartID) throws ServerArchipelException, java.sql.SQLException;
}
