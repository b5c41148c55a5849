package obvatia.dal.billing;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.ws.cardconnect.StatementAmountsDTO;
import obvatia.dto.ws.taxhu.DTOCreditedInvoiceInfo;
import obvatia.dto.ws.taxhu.DTOCustomerInfo;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceHeader extends PDGenericInvoiceHeader implements IPDInvoiceHeader, IOpenAmountARTransaction {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Builds the shared export query; callers append further "and" clauses, so the string must
	 * keep ending inside the where clause. Type 1 keeps invoices with neither a parent nor a
	 * credited invoice. Type 2 keeps invoices that are their own parent. Type 3 keeps credit
	 * notes, meaning no parent and a credited invoice set. Any other value adds no extra
	 * condition. The first two placeholders are always status, then document type.
	 */
	private String getSQLStringInvoicesForHUTaxExport(int invoiceType) {
		String conditionForSelect = "";
		switch (invoiceType) {
			case 1: {
				conditionForSelect = 
					  "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n"
					+ "   and nvl(CREDITEDINVOICEHEADER_ID, 0) = 0\n";
				break;
			}
			case 2: {
				conditionForSelect = 
					"   and IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID \n";
				break;
			}
			case 3: {
				conditionForSelect = 
					  "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n"
					+ "   and nvl(IH.CREDITEDINVOICEHEADER_ID, 0) > 0\n";
				break;
			}
		}
		// The column order here is read by position in mapResultSetInvoicesForExportHU, so both
		// must change together. CREDITEDINVOICEHEADER_ID is column 23.
		String sqlString = "select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.ZIPCODE, IH.COUNTY, IH.CITY, IH.STREET,"
				+ "IH.HOUSENUMBER, IH.INVOICEDATE, IH.STARTDATE, IH.ENDDATE, IH.FINALIZATIONTIMESTAMP, IH.PAYTHISAMOUNT, IH.TOTALAMOUNTEXCLVAT, IH.ROUNDINGAMOUNT, \n"
				+ "\t\t\t\t\t\t\t\t(select V.TAXFULLFIMENTDATE from V_INVOICEHEADER_SMG V where V.INVOICEHEADER_ID = IH.INVOICEHEADER_ID), CU.VATNUMBER, CU.LEGALNAME, "
				+ "(select C.CODE from COUNTRY C where C.COUNTRY_ID = CU.COUNTRY_ID) CONTRYCODE,\n" + "\t\t\t\t\t\t\t\tCR.CODE CURRENCYCODE, CR.DECIMALS, CR.INVOICEAMOUNTDECIMALS, IH.CREDITEDINVOICEHEADER_ID\n  from INVOICEHEADER IH, "
				+ "BUSINESSUNIT BU, CUSTOMER CU, CURRENCY CR\n where BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\n"
				+ "   and IH.CURRENCY_ID = CR.CURRENCY_ID\n" + "   and IH.STATUS_ID = ?\n" + "   and IH.DOCUMENTTYPE = ? \n"
				+ "   and IH.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID\n" + conditionForSelect;
		return sqlString;
	}

	/**
	 * getInvoicesForSchedulerHUTaxExport
	 * 
	 * @param PlantProcess
	 *            plantprocess
	 * @param int            invoiceType
	 * @return List<DTOManageInvoiceRequest>
	 * @throws ServerArchipelException
	 */
	@Override
	public List<DTOManageInvoiceRequest> getInvoicesForSchedulerHUTaxExport(PlantProcess plantprocess, int invoiceType)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOManageInvoiceRequest> invoicesToBeExported = new ArrayList<DTOManageInvoiceRequest>();
		try {
			String sqlString = getSQLStringInvoicesForHUTaxExport(invoiceType);
			// These placeholders follow the two in the base query, so plant and country are bound
			// third and fourth. Invoices already present in INVOICEHEADERTAXEXPORT and those with
			// invoice number 0 are left out.
			sqlString += " and BU.PLANT_ID = ? and CU.COUNTRY_ID = ?\n" + "\tand not exists\n"
					+ " (select 1 \n          from INVOICEHEADERTAXEXPORT IHTE\n         where IHTE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID)\n"
					+ "  and IH.INVOICENUMBER <> 0 ";
			stmt = conn.prepareStatement(sqlString);
			int index = 1;
			// Bind order must match the placeholder order: status, document type 1, plant, plant
			// country.
			stmt.setLong(index++, appServerCache.getStatusID("IN", "2", Locale.getDefault()));
			stmt.setInt(index++, 1);
			stmt.setLong(index++, plantprocess.getPlant().getID());
			stmt.setLong(index++, plantprocess.getPlant().getCountry().getID());
			rs = stmt.executeQuery();
			invoicesToBeExported = mapResultSetInvoicesForExportHU(invoiceType, rs);
		} catch (SQLException e) {
			// After a handled SQLException the method still returns, giving an empty list if
			// mapping had not finished.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoicesToBeExported;
	}

	/**
	 * getInvoicesForResendHUTaxExport
	 * 
	 * @param int            invoiceType
	 * @param List<Long>     invoiceIDsList
	 * @return List<DTOManageInvoiceRequest>
	 * @throws ServerArchipelException
	 */
	@Override
	public List<DTOManageInvoiceRequest> getInvoicesForResendHUTaxExport(int invoiceType,
			List<Long> invoiceIDsList) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOManageInvoiceRequest> invoicesToBeExported = new ArrayList<DTOManageInvoiceRequest>();
		String conditionForIds = "";
		// A null or empty ID list adds no ID filter, so every invoice of the type with the given
		// status and document type is returned.
		if (invoiceIDsList != null && !invoiceIDsList.isEmpty()) {
			conditionForIds = " and IH.INVOICEHEADER_ID in (" + getParams(invoiceIDsList.size()) + ") ";
		}
		try {
			String sqlString = getSQLStringInvoicesForHUTaxExport(invoiceType) + conditionForIds;
			stmt = conn.prepareStatement(sqlString);
			int index = 1;
			stmt.setLong(index++, appServerCache.getStatusID("IN", "2", Locale.getDefault()));
			stmt.setInt(index++, 1);
			// The IDs are bound after the two base parameters because their "in" list is appended
			// after the base query. For example, three IDs use placeholders 3 to 5.
			if (!conditionForIds.isEmpty()) {
				for (long id : invoiceIDsList) {
					stmt.setLong(index++, id);
				}
			}
			rs = stmt.executeQuery();
			invoicesToBeExported = mapResultSetInvoicesForExportHU(invoiceType, rs);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoicesToBeExported;
	}

	/**
	 * mapResultSetInvoicesForExportHU
	 * 
	 * @param int       invoiceType
	 * @param ResultSet rs
	 * @return List<DTOManageInvoiceRequest>
	 * @throws SQLException
	 * @throws ServerArchipelException
	 */
	protected List<DTOManageInvoiceRequest> mapResultSetInvoicesForExportHU(int invoiceType, ResultSet rs)
			throws SQLException, ServerArchipelException {
		List<DTOManageInvoiceRequest> invoicesToBeExported = new ArrayList<DTOManageInvoiceRequest>();
		// The index restarts at 1 for each row and must follow the select list column by column.
		while (rs.next()) {
			int index = 1;
			DTOManageInvoiceRequest ih = new DTOManageInvoiceRequest();
			ih.setInvoiceHeaderID(rs.getLong(index++));
			ih.setInvoiceNumber(rs.getLong(index++));
			ih.setZipCode(rs.getString(index++));
			ih.setCountry(rs.getString(index++));
			ih.setCity(rs.getString(index++));
			ih.setStreet(rs.getString(index++));
			ih.setHouseNumber(rs.getString(index++));
			ih.setInvoiceDate(rs.getDate(index++));
			ih.setStartDate(rs.getDate(index++));
			ih.setEndDate(rs.getDate(index++));
			ih.setFinalizationDate(rs.getTimestamp(index++));
			ih.setPayThisAmount(rs.getDouble(index++));
			ih.setTotalAmountExclVAT(rs.getDouble(index++));
			ih.setRoundingAmount(rs.getDouble(index++));
			ih.setTaxFulfilmentDate(rs.getDate(index++));
			DTOCustomerInfo customerInfo = new DTOCustomerInfo();
			customerInfo.setVatNumber(rs.getString(index++));
			customerInfo.setName(rs.getString(index++));
			customerInfo.setCountryCode(rs.getString(index++));
			ih.setCustomerInfo(customerInfo);
			ih.setCurrencyCode(rs.getString(index++));
			ih.setPriceCurrencyDecimals(rs.getInt(index++));
			ih.setInvoiceCurrencyDecimals(rs.getInt(index++));
			// The credited invoice ID is read only for type 3, where the base query guarantees it
			// is greater than zero. This runs one extra query per row on the same transaction
			// connection while this result set is still open. The credited info stays null if that
			// invoice is not found.
			if (invoiceType == 3) {
				ih.setCreditedInvoiceInfo(getCreditedInvoiceForHUTaxExport(rs.getLong(index)));
			}
			invoicesToBeExported.add(ih);
		}
		return invoicesToBeExported;
	}

	/**
	 * getCreditedInvoiceForHUTaxExport
	 * 
	 * @param long creditedInvoiceHeaderID
	 * @return DTOCreditedInvoiceInfo
	 * @throws ServerArchipelException
	 */
	public DTOCreditedInvoiceInfo getCreditedInvoiceForHUTaxExport(long creditedInvoiceHeaderID)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays null when no invoice has the given ID.
		DTOCreditedInvoiceInfo ih = null;
		try {
			String sqlString = "select IH_CREDITED.INVOICEHEADER_ID, IH_CREDITED.INVOICENUMBER,\n"
					+ "       IH_CREDITED.INVOICEDATE, IH_CREDITED.FINALIZATIONTIMESTAMP, IH_CREDITED.CREDITED\n"
					+ "  from INVOICEHEADER IH_CREDITED\n"
					+ " where IH_CREDITED.INVOICEHEADER_ID = ?";
			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(1, creditedInvoiceHeaderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				ih = new DTOCreditedInvoiceInfo();
				ih.setInvoiceHeaderID(rs.getLong(index++));
				ih.setInvoiceNumber(rs.getLong(index++));
				ih.setInvoiceDate(rs.getDate(index++));
				ih.setFinalizationDate(rs.getTimestamp(index++));
				ih.setCredited(rs.getInt(index));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ih;
	}

	/**
	 * getContractCustomersForCustomerID
	 * 
	 * @param long customerID
	 * @return Map<Long, Long>
	 * @throws ServerArchipelException
	 */
	@Override
	public Map<Long, Long> getContractCustomersForCustomerID(long customerID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Long> contractCustomers = new HashMap<Long, Long>();
		try {
			// Returns contract customers whose contract covers a product billed on the customer's
			// invoices, counting only those with no install date. The map is keyed by contract
			// customer, so a later row with the same key replaces the contract ID.
			String sqlString = "select distinct CC.CONTRACTCUSTOMER_ID, CO.CONTRACT_ID\n"
					+ "  from INVOICEHEADER IH\n" + "  join INVOICELINE IL\n"
					+ "    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" + "  join INVOICELINEPRODUCT ILP\n"
					+ "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n" + "  join PRODUCTLISTPERCUSTOMER PLPC\n"
					+ "    on ILP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "  join CONTRACTPRODUCTPLPC CPPLPC\n"
					+ "    on CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "  join CONTRACTPRODUCT CP\n" + "    on CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n"
					+ "  join CONTRACT CO\n" + "    on CP.CONTRACT_ID = CO.CONTRACT_ID\n" + "  join CONTRACTCUSTOMER CC\n"
					+ "    on CO.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ " where CC.CUSTOMER_LINK_ID = IH.BILLTOCUSTOMER_LINK_ID\n"
					+ "   and CC.INSTALLDATE is null\n" + "   and IH.BILLTOCUSTOMER_LINK_ID = ?\n";
			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				contractCustomers.put(rs.getLong(1), rs.getLong(2));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}

	/**
	 * loadInvoicesForEBiz.
	 *
	 * @param invoiceNumberList
	 *            the invoice numbers to load.
	 * @return the invoices keyed by invoice number.
	 * @throws ServerArchipelException
	 *             if any.
	 */
	@Override
	public Map<Long, InvoiceHeader> loadInvoicesForEBiz(List<Long> invoiceNumberList) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, InvoiceHeader> invoiceList = new HashMap<Long, InvoiceHeader>();
		try {
			String sqlString = "select\n" + "       IH.INVOICENUMBER,\n" + "       IH.EMAILADDRESS,\n"+
				"       IH.PURCHASEORDER,\n" + "       IH.PAYTHISAMOUNT,\n" 
					+ "       IH.PAIDAMOUNT,\n" + "       IH.TOTALAMOUNTEXCLVAT,\n" 
				+ "   \t\t(select C.CODE from CURRENCY C where C.CURRENCY_ID = IH.CURRENCY_ID)\n" + "  from INVOICEHEADER IH\n"
					+ " where IH.INVOICENUMBER in ";
			// Builds the "in" list from the numbers themselves. For example, 5 and 7 give "(5,7,",
			// and the last comma then becomes ")" to give "(5,7)".
			StringBuilder invoiceNumbers = new StringBuilder("(");
			for(long invNumber:invoiceNumberList){
				ABSStringUtils.concatenateStringsToStringBuilder(invoiceNumbers, invNumber + ",");
			}
			invoiceNumbers=invoiceNumbers.replace(invoiceNumbers.lastIndexOf(","),invoiceNumbers.lastIndexOf(",") + 1,")");
			sqlString+=invoiceNumbers.toString();
			stmt = conn.prepareStatement(sqlString);
		
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				InvoiceHeader ih = new InvoiceHeader();
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setEmailAddress(rs.getString(idx++));
				ih.setPurchaseOrder(rs.getString(idx++));
				ih.setPayThisAmount(rs.getDouble(idx++));
				ih.setPaidAmount(rs.getDouble(idx++));
				ih.setTotalAmountExclVAT(rs.getDouble(idx++));
				ih.setCurrency(new Currency());
				ih.getCurrency().setCode(rs.getString(idx));
				// Keyed by invoice number; if two rows share a number, the last one read is kept.
				invoiceList.put(ih.getInvoiceNumber(), ih);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceList;
	}
	
	/**
	 * getLastCustomerInvoicedBillingDateForPLPC.
	 *
	 * @param customerID
	 *            a long.
	 * @param productID
	 *            a long.
	 * @param sizeID
	 *            a long.
	 * @param fmID
	 *            a long.
	 * @return a Date.
	 * @throws ServerArchipelException
	 *             if any.
	 */
	@Override
	public Date getLastCustomerInvoicedBillingDateForPLPC(long customerID, long productID, long sizeID, long fmID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The status IDs are placed into the SQL text as numbers rather than bound. Only
		// customerID, productID, sizeID and fmID are placeholders, bound in that order.
		long statusUnSettled = appServerCache.getStatusID("IN", "1", getSession().getLocale());
		long statusSettled = appServerCache.getStatusID("IN", "2", getSession().getLocale());
		// Takes the latest invoice date within the last 56 days, counted from the truncated
		// database date, among non-zero invoices for the delivery customer. The invoice must have
		// an extended line of type 1 for the given product, size and finishing method.
		String sqlString =  "select max(IH.INVOICEDATE) from INVOICEHEADER IH\n" +
							"where IH.DOCUMENTTYPE = 1\n" +
							" and IH.INVOICETYPE = 1\n" +
							"\tand IH.INVOICEFREQUENCY_ID = 0\n" +
							"\tand IH.STATUS_ID in ("+statusUnSettled+", "+statusSettled+")\n" +
							"\tand IH.INVOICEDATE >= trunc(sysdate - 56)\n" +
							" and IH.TOTALAMOUNTEXCLVAT <> 0\n"+
							"\tand IH.DELTOCUSTOMER_LINK_ID = ?\n" +
							"\tand exists\n"+
							"\t\t\t(select 1 from INVOICELINE IL join INVOICELINEPRODUCT ILP on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n"+
							"\t\t\t\t\twhere IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" + 
							"\t\t\t\t\tand IL.INVOICELINETYPE_ID = 1\n" + 
							"\t\t\t\t\tand IL.EXTEND = 'Y'\n" +
							"\t\t\t\t\tand ILP.PRODUCT_LINK_ID = ?\n"+
							"\t\t\t\t\tand ILP.SIZEDEFINITION_LINK_ID = ?\n"+
							"\t\t\t\t\tand ILP.FINISHINGMETHOD_ID = ?)";
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);
			int idx = 1;
			
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx, fmID);	
			rs = stmt.executeQuery();		
			// An aggregate query always returns one row, so "no match" arrives as a null date from
			// getDate, not through the else branch.
			if (rs.next()) {
				return rs.getDate(1);
			}else
				return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * getInvoicesForCustomer
	 * 
	 * @param long customerId
	 * @return List<InvoiceHeader>
	 * @throws ServerArchipelException
	 * @see IPDInvoiceHeader#getInvoicesForCustomer(long)
	 */
	@Override
	public List<InvoiceHeader> getInvoicesForCustomer(long customerId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceHeader> invoiceList = new ArrayList<InvoiceHeader>();
		// Read before the query is built, because the value decides whether the statement-line
		// condition is appended.
		int electronicPayInvStatus = systemSettingsAndModulesMgr.getIntSettingValue("ELECTRONICPAYINVSTATUS");
		try {

			// The third column is the open amount from getSQLForOpenAmountForInvoice, with this
			// row's invoice ID passed in as the correlation.
			String sqlString = "select IH.INVOICEHEADER_ID,"
							+ "        IH.INVOICENUMBER, " 
							+ "\t\t\t (" + getSQLForOpenAmountForInvoice("IH.INVOICEHEADER_ID") + ")" 
							+ "   from INVOICEHEADER IH" 
							+ "  where IH.BILLTOCUSTOMER_LINK_ID = ?"
							+ "    and IH.STATUS_ID = ?"
							+ "    and IH.INVOICEDATE <= ? " 
							+ "\t\tand IH.DOCUMENTTYPE = ? ";
			// With setting value 1, only invoices that have an AR transaction on a statement line
			// are listed.
			if (electronicPayInvStatus == 1) {
				sqlString+= " and exists(select 1 from ARTRANSACTION ART3, STATEMENTLINE SL"
							+ "  where   ART3.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
							+ "  and SL.ARTRANSACTION_ID = ART3.ARTRANSACTION_ID)";
			}
			stmt = conn.prepareStatement(sqlString);
			long statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", getSession().getLocale());
			int idx = 1;
			stmt.setLong(idx++, customerId);
			stmt.setLong(idx++, statusSettledInvoiceID);
			// Only invoices dated up to the current moment are included.
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			stmt.setInt(idx, 1);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setPayThisAmount(rs.getDouble(idx));
				invoiceList.add(ih);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceList;
	}
	
	/**
	 * getStatementOpenAmounts
	 * 
	 * @param long customerId
	 * @return List<StatementAmountsDTO>
	 * @throws ServerArchipelException
	 */
	@Override
	public List<StatementAmountsDTO> getStatementOpenAmounts(long customerId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StatementAmountsDTO> statementList = new ArrayList<>();
		try {
			// Per invoice, the first sum is the total open debit. The second covers the part from
			// type number 3 on line type 13, and the third the part with usage 5. The where clause
			// keeps only those two kinds of rows, so the first sum equals the other two added
			// together unless a row matches both.
			String sqlString = "select IH.INVOICEHEADER_ID,\n" +
							"       IH.INVOICENUMBER,\n" +
							"       sum(DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT),\n" +
							"       sum(case\n" +
							"             when ART.TYPENUMBER = ? and SL.INVOICELINETYPE_ID = ? then\n" +
							"              DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT\n" +
							"             else\n" +
							"              0\n" +
							"           end) SUMFINANCECHARGE,\n" +
							"       sum(case\n" +
							"             when ART.USAGE = ? then\n" +
							"              DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT\n" +
							"             else\n" +
							"              0\n" +
							"           end) SUMNFS\n" +
							"  from ARTRANSACTION DEBIT_AR\n" +
							"  join ARTRANSACTIONTYPE ART\n" +
							"    on DEBIT_AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID\n" +
							"  join STATEMENTLINE SL\n" +
							"    on DEBIT_AR.ARTRANSACTION_ID = SL.ARTRANSACTION_ID\n" +
							"  join INVOICEHEADER IH\n" +
							"    on SL.INVOICEHEADER_ID = DEBIT_AR.INVOICEHEADER_ID\n" +
							" where DEBIT_AR.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
							"   and DEBIT_AR.DEBITCREDIT = 'D'\n" +
							"   and DEBIT_AR.ISOPEN_YN = 'Y'\n" +
							"   and ((ART.TYPENUMBER = ? and SL.INVOICELINETYPE_ID = ?) or\n" +
							"       ART.USAGE = ?)\n" +
							"   and IH.BILLTOCUSTOMER_LINK_ID = ?\n" +
							"   and IH.STATUS_ID = ?\n" +
							"   and IH.INVOICEDATE <= ?\n" +
							"   and IH.DOCUMENTTYPE = ?\n" +
							" group by IH.INVOICEHEADER_ID, IH.INVOICENUMBER\n";
			stmt = conn.prepareStatement(sqlString);
			long statusProcessedStatementID = appServerCache.getStatusID("ST", "2", getSession().getLocale());
			int idx = 1;
			// The type, line type and usage values are bound twice, once for the select sums and
			// once for the where filter, and must stay identical in both places.
			stmt.setInt(idx++,3);
			stmt.setInt(idx++,13);
			stmt.setInt(idx++,5);
			stmt.setInt(idx++,3);
			stmt.setInt(idx++,13);
			stmt.setInt(idx++,5);
			stmt.setLong(idx++, customerId);
			// The status bound here is the statement status "ST"/"2", not an invoice status, and
			// is compared with IH.STATUS_ID.
			stmt.setLong(idx++, statusProcessedStatementID);
			// Uses the JVM default time zone's date. Document type 2 is bound last.
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setInt(idx, 2);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				StatementAmountsDTO statementAmounts = new StatementAmountsDTO();
				statementAmounts.setInvoiceHeaderID(rs.getLong(idx++));
				statementAmounts.setInvoiceNumber(rs.getLong(idx++));
				statementAmounts.setPayThisAmount(rs.getDouble(idx++));
				statementAmounts.setFinanceChargeAmount(rs.getDouble(idx++));
				statementAmounts.setNotSufficientFundsAmount(rs.getDouble(idx));				
				statementList.add(statementAmounts);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return statementList;
	}

}
