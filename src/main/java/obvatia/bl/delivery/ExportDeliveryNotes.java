package obvatia.bl.delivery;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.time.format.DateTimeFormatter;

/** The export of delivered quantities of processed delivery notes to the DELNOTE file. */
public class ExportDeliveryNotes
{
	/**
	 * Field separator between the seven fields of each DELNOTE record.
	 */
	public static final String SEPARATOR = ";";

	/**
	 * Writes one export record of the note (delivery date, customer number, legacy customer
	 * number, legacy size code in the reference number, product code in the remark, note number,
	 * delivered amount in the total) to the export stream and the same line to the log.
	 */
	public static void writeLineinLogs(DateTimeFormatter dateFormat, PackingNote packingNote, OutputStreamWriter export, FileWriter log) throws IOException
	{
		// Precondition: the note has a delivery point with a customer, or this throws
		// NullPointerException before anything is written.
		StringBuilder line = new StringBuilder();
		// A missing delivery date leaves the first field empty while the other fields still
		// follow.
		line.append(packingNote.getDeliveryDate() == null ? "" : dateFormat.format(packingNote.getDeliveryDate().toLocalDate()));
		line.append(SEPARATOR).append(packingNote.getDeliveryPoint().getCustomer().getNumber());
		line.append(SEPARATOR).append(nullToEmpty(packingNote.getDeliveryPoint().getCustomer().getLegacyCustomerNumber()));
		line.append(SEPARATOR).append(nullToEmpty(packingNote.getReferenceNumber()));
		line.append(SEPARATOR).append(nullToEmpty(packingNote.getRemark()));
		line.append(SEPARATOR).append(packingNote.getNoteNumber());
		// The total is cut toward zero to a whole number: 12.9 is written as 12 and -3.7 as -3.
		line.append(SEPARATOR).append((long) packingNote.getTotalAmount());
		line.append(System.lineSeparator());
		// Nothing is flushed here; the caller owns both writers.
		export.write(line.toString());
		// The log is optional, and a null log skips the copy.
		if (log != null)
			log.write(line.toString());
	}

	private static String nullToEmpty(String text)
	{
		return text == null ? "" : text;
	}
}
