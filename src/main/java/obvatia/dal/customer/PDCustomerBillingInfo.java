/*
 * Reads and writes one debtor's billing-info row in CUSTOMERBILLINGINFO, whose key is the debtor's
 * customer id, so no id is generated. The constructor builds the insert, select, update, delete
 * and lock statements from one column list. create and store both fill their statements through
 * bind, and loadInfo reads the columns back in the same order. Links to other objects go to the
 * database as their ids, or NULL for none, and come back as new objects holding only that id. Two
 * narrower statements read who pays and reset payment generation without loading the whole row.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.CustomerCreditHistory;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.FormLayout;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of a debtor's billing info (table CUSTOMERBILLINGINFO, keyed by the debtor's customer id):
 * how its invoices and statements go out, who pays them, its payment terms and credit.
 */
@Repository
public class PDCustomerBillingInfo extends PersistenceDelegate<CustomerBillingInfo> implements IPDCustomerBillingInfo
{
	/** generate payment: payments are entered by hand */
	private static final int GENERATE_PAYMENT_MANUAL = 0;

	/**
	 * The one column order shared by every statement: bind writes and loadInfo reads by position
	 * in exactly this order, with SYSTEMUSER_ID and TIMESTAMP last, so a column added here needs a
	 * matching step in both methods and a higher count in CREATE.
	 */
	private static final String FIELDS = "PAYBYCUSTOMER_LINK_ID, PAYBYCUSTOMER, PRINTINVOICE, SENDSTATEMENT, STATEMENTLAYOUT_ID, SENDSTATEMENTBYEMAIL, "
			+ "STATEMENTPERCUSTOMER, CONSOLIDATEDINVOICE, FINANCECHARGEDAYS, FINANCECHARGEPUTON, GENERATEPAYMENT, SPECSTATEMENTHANDLINGPRICE, "
			+ "STATEMENTCUTOFFDATE, PROFILENUMBER, STATEMENTFREQUENCY_ID, BANKINSTITUTION_ID, LAUNDRYBANKINSTITUTION_ID, CONSOLIDATEDINVOICELAYOUT_ID, "
			+ "CREDITLIMIT, PAYMENTTERMS_ID, SENDINVOICEBY, STATEMENTCOPIES, ATTACHINVOICECOPIES, FULLPAYMENTONDELIVERY, MERGEPDF, "
			+ "SENDDIRECTINVOICEBYEMAIL, CREDITSQUEEZEPERC, DISTRICT, EMAILCONSOLIDATEDINVOICE, STATEMENTFLAGCODE, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerBillingInfo()
	{
		// 33 is the 32 columns of FIELDS plus CUSTOMER_ID, which comes last, as bind puts the id
		// after the fields.
		CREATE = "insert into CUSTOMERBILLINGINFO (" + FIELDS + ", CUSTOMER_ID) values (" + getParams(33) + ")";
		LOAD = "select " + FIELDS + " from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?";
		// Each comma becomes " = ?," and one " = ?" closes the list, so "A, B" turns into "A = ?,
		// B = ? where CUSTOMER_ID = ?": the same 33 parameters in the same order as the insert,
		// which lets store reuse bind.
		STORE = "update CUSTOMERBILLINGINFO set " + FIELDS.replace(",", " = ?,") + " = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBILLINGINFO where CUSTOMER_ID = ? for update";
		TABLENAME = "CUSTOMERBILLINGINFO";
		TABLENAME_ID = "CUSTOMER_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerBillingInfo cbi, long sysUserID) throws Exception
	{
		bind(stmt, cbi, sysUserID);
		stmt.executeUpdate();
		// The row's key is the debtor's id already on the object, so that id is answered
		// unchanged.
		return cbi.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerBillingInfo cbi, long sysUserID) throws Exception
	{
		bind(stmt, cbi, sysUserID);
		// No row updated means the debtor has no billing-info row; this is reported the same way
		// as a missing row on load, as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * A missing link is bound as SQL NULL, which readID turns back into -1 and loadInfo into null.
	 */
	private static void bindID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		if ( po == null )
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	private static String yn(boolean b)
	{
		// Flags are kept as Y or N; on reading, only Y counts as true, so NULL or any other value
		// reads as false.
		return b ? "Y" : "N";
	}

	private static void bind(PreparedStatement stmt, CustomerBillingInfo cbi, long sysUserID) throws SQLException
	{
		int i = 1;
		bindID(stmt, i++, cbi.getPayByCustomer());
		stmt.setInt(i++, cbi.getPayByCustomerType());
		stmt.setInt(i++, cbi.getPrintInvoice());
		stmt.setInt(i++, cbi.getSendStatement());
		bindID(stmt, i++, cbi.getStatementLayout());
		stmt.setString(i++, yn(cbi.isSendStatementByEMail()));
		stmt.setString(i++, yn(cbi.isStatementPerCustomer()));
		stmt.setString(i++, yn(cbi.isConsolidatedInvoice()));
		stmt.setInt(i++, cbi.getFinanceChargeDays());
		stmt.setInt(i++, cbi.getFinanceChargePutOn());
		stmt.setInt(i++, cbi.getGeneratePayment());
		// Unlike the other flags this column holds 1 or 0, and loadInfo counts only 1 as true.
		stmt.setInt(i++, cbi.isSpecStatementHandlingPrice() ? 1 : 0);
		stmt.setDate(i++, cbi.getStatementCutOffDate());
		stmt.setString(i++, cbi.getProfileNumber());
		bindID(stmt, i++, cbi.getStatementFrequency());
		bindID(stmt, i++, cbi.getBankInstitution());
		bindID(stmt, i++, cbi.getLaundryBankInstitution());
		bindID(stmt, i++, cbi.getConsolidatedInvoiceLayout());
		stmt.setDouble(i++, cbi.getCreditLimit());
		bindID(stmt, i++, cbi.getPaymentTerms());
		stmt.setInt(i++, cbi.getSendInvoiceBy());
		stmt.setInt(i++, cbi.getStatementCopies());
		stmt.setString(i++, yn(cbi.isAttachInvoiceCopies()));
		stmt.setString(i++, yn(cbi.isFullPaymentOnDelivery()));
		stmt.setString(i++, yn(cbi.isMergePDF()));
		stmt.setString(i++, yn(cbi.isSendDirectInvoiceByEmail()));
		stmt.setDouble(i++, cbi.getCreditSqueezePerc());
		stmt.setInt(i++, cbi.getDistrict());
		stmt.setInt(i++, cbi.getEmailConsolidatedInvoice());
		stmt.setInt(i++, cbi.getStatementFlagCode());
		stmt.setLong(i++, sysUserID);
		// The stamp is the time of this write, not the timestamp the object holds.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// Parameter 33: CUSTOMER_ID, the last value of the insert and the where key of the update.
		stmt.setLong(i, cbi.getID());
	}

	private static long readID(ResultSet rs, int i) throws SQLException
	{
		long id = rs.getLong(i);
		// getLong gives 0 for NULL, so wasNull is what tells a missing link (-1) from a stored id.
		return rs.wasNull() ? -1 : id;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBillingInfo cbi) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, cbi.getID());
			rs = stmt.executeQuery();
			// A debtor with no row is raised as NO_DATA_FOUND rather than leaving the object
			// unfilled.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 1;
			long id = readID(rs, i++);
			// A negative id means NULL in the column; otherwise the link is a new Customer holding
			// only its id, the same pattern as for each link below.
			cbi.setPayByCustomer(id < 0 ? null : new Customer(id));
			cbi.setPayByCustomerType(rs.getInt(i++));
			cbi.setPrintInvoice(rs.getInt(i++));
			cbi.setSendStatement(rs.getInt(i++));
			id = readID(rs, i++);
			cbi.setStatementLayout(id < 0 ? null : new FormLayout(id));
			cbi.setSendStatementByEMail("Y".equals(rs.getString(i++)));
			cbi.setStatementPerCustomer("Y".equals(rs.getString(i++)));
			cbi.setConsolidatedInvoice("Y".equals(rs.getString(i++)));
			cbi.setFinanceChargeDays(rs.getInt(i++));
			cbi.setFinanceChargePutOn(rs.getInt(i++));
			cbi.setGeneratePayment(rs.getInt(i++));
			cbi.setSpecStatementHandlingPrice(rs.getInt(i++) == 1);
			cbi.setStatementCutOffDate(rs.getDate(i++));
			cbi.setProfileNumber(rs.getString(i++));
			id = readID(rs, i++);
			cbi.setStatementFrequency(id < 0 ? null : new InvoiceFrequency(id));
			id = readID(rs, i++);
			cbi.setBankInstitution(id < 0 ? null : new BankInstitution(id));
			id = readID(rs, i++);
			cbi.setLaundryBankInstitution(id < 0 ? null : new BankInstitution(id));
			id = readID(rs, i++);
			cbi.setConsolidatedInvoiceLayout(id < 0 ? null : new FormLayout(id));
			cbi.setCreditLimit(rs.getDouble(i++));
			id = readID(rs, i++);
			cbi.setPaymentTerms(id < 0 ? null : new PaymentTerms(id));
			cbi.setSendInvoiceBy(rs.getInt(i++));
			cbi.setStatementCopies(rs.getInt(i++));
			cbi.setAttachInvoiceCopies("Y".equals(rs.getString(i++)));
			cbi.setFullPaymentOnDelivery("Y".equals(rs.getString(i++)));
			cbi.setMergePDF("Y".equals(rs.getString(i++)));
			cbi.setSendDirectInvoiceByEmail("Y".equals(rs.getString(i++)));
			cbi.setCreditSqueezePerc(rs.getDouble(i++));
			cbi.setDistrict(rs.getInt(i++));
			cbi.setEmailConsolidatedInvoice(rs.getInt(i++));
			cbi.setStatementFlagCode(rs.getInt(i++));
			// The last two columns are read without readID, so a NULL user id gives 0.
			cbi.setSystemUserID(rs.getLong(i++));
			cbi.setTimestamp(rs.getTimestamp(i));
		}
		finally
		{
			// Only the result set is closed here; the statement was passed in.
			DbUtils.close(rs);
		}
	}

	/** Who pays the debtor's invoices (PAYBYCUSTOMER); 0 when the debtor has no billing info. */
	@Override
	public int retrievePayByCustomerType(long customerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select PAYBYCUSTOMER from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// A debtor without a billing-info row answers 0, the same as a stored 0.
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// Reached only when handle returns instead of throwing.
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updateGeneratePaymentToManual(long customerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(
					"update CUSTOMERBILLINGINFO set GENERATEPAYMENT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?");
			// Only GENERATEPAYMENT is changed, along with the user from getSysUserID and the
			// current time.
			stmt.setInt(1, GENERATE_PAYMENT_MANUAL);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, customerID);
			// Unlike store, zero rows updated is not an error here: a debtor without a row is left
			// as it is.
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The debtor's credit history: the debtor it belongs to (the type holds no more). */
	@Override
	public CustomerCreditHistory getCustomerCreditHistory(long customerID) throws ServerArchipelException
	{
		// Nothing is read from the database.
		return new CustomerCreditHistory(customerID);
	}

	/** Loads what the credit invoice needs of the billing info: its own row. */
	@Override
	public void loadMinimalInfo(CustomerBillingInfo customerBillingInfo) throws ServerArchipelException
	{
		// Delegates to the one-argument loadInfo; this class has no narrower select.
		loadInfo(customerBillingInfo);
	}
}
