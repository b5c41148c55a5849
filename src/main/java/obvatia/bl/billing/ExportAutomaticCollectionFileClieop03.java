package obvatia.bl.billing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFolders;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/**
 * Exports settled invoices paid by automatic collection (direct debit) to a ClieOp03 file, the
 * Dutch banks' batch format of 50-character records: file header (0001A), batch header (0010B), the
 * ordering party (0030B), per invoice a collection (0100A, transaction type 1002) with the payer's
 * name (0110B) and place (0113B), the invoice number as payment reference (0150A) and a description
 * (0160B), then the batch closing (9990A: total amount, account hash, number of collections) and
 * the file closing (9999A). The invoices are selected by IPDInvoiceHeader; each exported one is
 * marked exported. A batch row (CLIEOP03BATCH) numbers the files of a day.
 */
@Service
@Scope("prototype")
public class ExportAutomaticCollectionFileClieop03 extends GenericService
{
	/**
	 * The group goes into the batch header 0010B and the type into every collection record 0100A.
	 */
	public static final String TRANSACTION_GROUP_COLLECTION = "10";
	public static final String TRANSACTION_TYPE_COLLECTION = "1002";

	private IPDInvoiceHeader pdInvoiceHeader;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * These fields hold the state of one export, from the header to the closing lines. Prototype
	 * scope gives each injection its own instance; one instance used by two exports at once would
	 * mix their files and totals.
	 */
	private ProxyCallbackProgressListenerWithLogger proxyPL;
	private java.util.Date processDate;
	private File file;
	private BufferedWriter writer;
	private String laundryAccount;
	private long totalAmountCents;
	private long accountHash;
	private int numberOfCollections;

	public void initialize(ProxyCallbackProgressListenerWithLogger proxyPL)
	{
		this.proxyPL = proxyPL;
	}

	public ProxyCallbackProgressListenerWithLogger getProxyPL()
	{
		return proxyPL;
	}

	/**
	 * Exports the selected invoices (business units, invoice dates and numbers; reSend exports those
	 * exported before once more) for collection on the process date; returns the file, null when
	 * there was nothing to export or the export did not complete.
	 */
	public File startExport(ArrayList selectedBUs, java.util.Date fromInvoiceDate, java.util.Date toInvoiceDate, long fromInvoiceNumber,
			long toInvoiceNumber, java.util.Date processDate, boolean reSend) throws ServerArchipelException
	{
		// Stored before the invoices are collected, because the header record 0030B reads it.
		this.processDate = processDate;
		proxyPL.startProcess();
		try
		{
			pdInvoiceHeader.collectDataAndCallExportClieop03(this, selectedBUs, fromInvoiceDate, toInvoiceDate, fromInvoiceNumber, toInvoiceNumber, reSend);
		}
		finally
		{
			// writeClosingLines closes the writer and sets it to null, so a writer still open here
			// means the 9990A and 9999A records are missing. The file is removed, and the null
			// file tells the caller.
			if (writer != null)
			{
				// the closing lines were not written: the file is incomplete
				closeWriter();
				if (file.delete())
					proxyPL.setErrorMessage("The export did not complete; " + file.getPath() + " removed");
				file = null;
			}
			proxyPL.endProcess(getSession());
		}
		// Also null when the header could not be written.
		if (file == null)
			proxyPL.setMessage("No invoices exported");
		return file;
	}

	/** Opens the file and writes its header, batch header and ordering party; false when it cannot be written. */
	public boolean createAndWriteHeaderFile(DTOExportClieop03 dto) throws ServerArchipelException
	{
		java.util.Date now = new java.util.Date();
		String folder = null;
		try
		{
			folder = systemSettingsAndModulesMgr.getStringSettingValue("PDFEXPORTPATH");
		}
		catch (ServerArchipelException e)
		{
			// not set: the log folder
		}
		if (folder == null || folder.trim().isEmpty())
			folder = ABSFolders.getInstance().getLogFolder();
		// Named by today's date and the day sequence number. The same date and number overwrites
		// the earlier file, since the writer opens it truncated.
		file = new File(folder, "CLIEOP03_" + new SimpleDateFormat("yyyyMMdd").format(now) + "_" + dto.getDaySequenceNo() + ".txt");
		laundryAccount = accountNumber(dto.getLaundryBankAccount());
		// Checked before any file is opened, so an invalid laundry account writes nothing.
		if (laundryAccount == null || (dto.isElevenProofBankInstitution() && !isElevenProof(laundryAccount)))
		{
			proxyPL.setErrorMessage("The bank account of the laundry (" + dto.getLaundryBankAccount() + ") is not valid");
			file = null;
			return false;
		}
		// The batch totals start again for every file.
		totalAmountCents = 0;
		accountHash = 0;
		numberOfCollections = 0;
		try
		{
			if (file.getAbsoluteFile().getParentFile() != null)
				file.getAbsoluteFile().getParentFile().mkdirs();
			// In ISO-8859-1, a character it cannot encode makes the write throw an IOException. In
			// exportInvoice that stops the export.
			writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.ISO_8859_1);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);
			String sender = left(dto.getInvoiceBUCode(), 5);
			// Example: on the 5th with day sequence 103 this writes day "05" and sequence "03";
			// only the last two digits of the sequence are kept. The sender is cut or padded to 5
			// characters.
			write("0001A" + ddmmyy(now) + "CLIEOP03" + sender + zeros(calendar.get(Calendar.DAY_OF_MONTH), 2) + zeros(dto.getDaySequenceNo() % 100, 2) + "1");
			// The laundry account as 10 digits, batch number 0001 and a 3-character currency, EUR
			// when none is given.
			write("0010B" + TRANSACTION_GROUP_COLLECTION + laundryAccount + zeros(1, 4) + left(dto.getCurrencyCode() != null ? dto.getCurrencyCode() : "EUR", 3));
			// A missing process date is written as 000000.
			write("0030B" + "1" + (processDate != null ? ddmmyy(processDate) : "000000") + left(dto.getOriginator(), 35) + "P");
		}
		catch (IOException e)
		{
			proxyPL.setErrorMessage("Cannot write " + file.getPath() + ": " + e.getMessage());
			closeWriter();
			file = null;
			return false;
		}
		recordBatch(dto.getDaySequenceNo(), now);
		proxyPL.setMessage("Export to " + file.getPath());
		return true;
	}

	/**
	 * Writes the collection of one invoice (its amount to pay, from the account of its billing);
	 * an invoice without a valid account is reported and left out. False stops the export.
	 */
	public boolean exportInvoice(DTOExportClieop03 dto) throws ServerArchipelException
	{
		// Counted for every invoice, including the ones left out below.
		proxyPL.incrementBar();
		String payerAccount = accountNumber(dto.getBankAccount());
		// The billing's account is used only when the invoice's own account gives no digits.
		if (payerAccount == null)
			payerAccount = accountNumber(dto.getCustomerBillingInfoBankAccount());
		if (payerAccount == null || (dto.isElevenProofCustomerBillInfo() && !isElevenProof(payerAccount)))
		{
			proxyPL.setWarningMessage("Invoice " + dto.getInvoiceNumber() + " of customer " + dto.getBillToCustomerNumber() + ": no valid bank account, not exported");
			return true;
		}
		// Example: 12.345 is 1234.5, rounded to 1235 cents. An amount of 0 cents or less is
		// skipped without a message and is not marked exported.
		long cents = Math.round(dto.getPayThisAmount() * 100);
		if (cents <= 0)
			return true;
		try
		{
			// The amount as 12 digits of cents, then the payer's account, then the laundry's.
			write("0100A" + TRANSACTION_TYPE_COLLECTION + zeros(cents, 12) + payerAccount + laundryAccount);
			write("0110B" + left(dto.getBillToCustomerName(), 35));
			write("0113B" + left(dto.getCustomerCity(), 35));
			write("0150A" + left(String.valueOf(dto.getInvoiceNumber()), 16));
			write("0160B" + left("Factuur " + dto.getInvoiceNumber() + " klant " + dto.getBillToCustomerNumber(), 32));
		}
		catch (IOException e)
		{
			proxyPL.setErrorMessage("Cannot write " + file.getPath() + ": " + e.getMessage());
			return false;
		}
		// The totals grow and the invoice is marked exported only after all five records are
		// written.
		totalAmountCents += cents;
		// The account hash adds both accounts of each collection and keeps the last 10 digits.
		// Example: 0123456789 + 0987654321 gives 1111111110. Each part is below 10^10, so the sum
		// cannot overflow a long.
		accountHash = (accountHash + Long.parseLong(payerAccount) + Long.parseLong(laundryAccount)) % 10000000000L;
		numberOfCollections++;
		pdInvoiceHeader.updateExportClieop03(dto.getInvoiceHeaderID());
		return true;
	}

	/** Writes the batch and file closing records and closes the file. */
	public void writeClosingLines(int invoiceAmountDecimals) throws ServerArchipelException
	{
		// Nothing to close when the header was never written.
		if (writer == null)
			return;
		try
		{
			// The total is written as 18 digits of cents, the hash as 10 and the count as 7; zeros
			// keeps only the last digits of a longer number.
			write("9990A" + zeros(totalAmountCents, 18) + zeros(accountHash, 10) + zeros(numberOfCollections, 7));
			write("9999A");
		}
		catch (IOException e)
		{
			throw new ServerArchipelException("Cannot write " + file.getPath(), e.getMessage());
		}
		finally
		{
			// The writer is closed and set to null even when a closing record fails.
			closeWriter();
		}
		// Example: 123456 cents shows as 1234.56.
		proxyPL.setMessage(numberOfCollections + " collections, total " + (totalAmountCents / 100) + "." + zeros(totalAmountCents % 100, 2));
	}

	/** Whether the (9 or 10 digit) account number passes the eleven test: its digits weighted 10 down to 1 add up to a multiple of 11. */
	public static boolean isElevenProof(String account)
	{
		// Takes exactly 10 characters, as accountNumber returns them. Numbers starting with 000
		// are rejected, so accounts of 7 digits or fewer fail the test.
		if (account == null || account.length() != 10 || account.startsWith("000"))
			return false;
		int sum = 0;
		for (int i = 0; i < 10; i++)
			sum += (account.charAt(i) - '0') * (10 - i);
		return sum % 11 == 0;
	}

	/** The account's digits as 10 (the last 10 of an IBAN), null without digits or with more than an IBAN's. */
	static String accountNumber(String account)
	{
		if (account == null)
			return null;
		// Everything but the digits is dropped. Example: "NL12 BANK 0123 4567 89" gives
		// 120123456789, and its last 10 digits are 0123456789.
		String digits = account.replaceAll("[^0-9]", "");
		// Only the last 18 digits are parsed, so the zero test cannot overflow a long. All zeros
		// counts as no account.
		if (digits.isEmpty() || Long.parseLong(digits.length() > 18 ? digits.substring(digits.length() - 18) : digits) == 0)
			return null;
		if (digits.length() > 10)
			digits = digits.substring(digits.length() - 10);
		// Padded back to 10 digits, so 123456789 becomes 0123456789.
		return zeros(Long.parseLong(digits), 10);
	}

	/**
	 * One row per file: its day sequence number, creation time, file name and user.
	 */
	private void recordBatch(int sequenceNumber, java.util.Date creationDate) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("insert into CLIEOP03BATCH (CLIEOP03BATCH_ID, SEQUENCENUMBER, CREATIONDATE, FILENAME, "
					+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)");
			stmt.setLong(1, nextBatchID());
			stmt.setInt(2, sequenceNumber);
			stmt.setTimestamp(3, new Timestamp(creationDate.getTime()));
			stmt.setString(4, file.getName());
			stmt.setLong(5, obvatia.bl.session.ServerSessionMgr.getCurrentSysUserID());
			stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private long nextBatchID() throws ServerArchipelException
	{
		return pdInvoiceHeader.getSequenceNextVal("SEQ_CLIEOP03BATCH");
	}

	private void write(String record) throws IOException
	{
		// Every record is cut or padded with spaces to exactly 50 characters and ends with CR LF.
		writer.write(left(record, 50));
		writer.write("\r\n");
	}

	private void closeWriter()
	{
		if (writer == null)
			return;
		try
		{
			writer.close();
		}
		catch (IOException e)
		{
			ExceptionHandlerServer.addToLogOnly("Cannot close " + file.getPath() + ": " + e.getMessage());
		}
		writer = null;
	}

	private static String ddmmyy(java.util.Date date)
	{
		return new SimpleDateFormat("ddMMyy").format(date);
	}

	/** The text cut or padded with spaces to the length. */
	private static String left(String text, int length)
	{
		// Null is written as spaces.
		String value = text == null ? "" : text;
		if (value.length() >= length)
			return value.substring(0, length);
		StringBuilder padded = new StringBuilder(value);
		while (padded.length() < length)
			padded.append(' ');
		return padded.toString();
	}

	/** The number with leading zeros to the length. */
	private static String zeros(long number, int length)
	{
		// The sign is dropped. A longer number keeps its last digits, so zeros(12345, 2) is "45".
		String value = String.valueOf(Math.abs(number));
		if (value.length() > length)
			return value.substring(value.length() - length);
		StringBuilder padded = new StringBuilder();
		while (padded.length() + value.length() < length)
			padded.append('0');
		return padded.append(value).toString();
	}
}
