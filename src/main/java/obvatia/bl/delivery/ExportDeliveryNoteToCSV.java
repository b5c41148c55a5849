/*
 * Builds each row as a list of values, twelve note header values followed by fourteen line values.
 * Values are joined with the separator and written to a Writer that the caller owns; it is flushed
 * per note but never closed here. Null values become empty fields, so every row keeps the same
 * number of columns.
 */
package obvatia.bl.delivery;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.exceptions.ServerArchipelException;

import java.io.IOException;
import java.io.Writer;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes delivery notes to a CSV stream: one row per packing note line, the note's header fields
 * first, separated by semicolons.
 */
public class ExportDeliveryNoteToCSV
{
	public static final String SEPARATOR = ";";

	private final Writer writer;

	public ExportDeliveryNoteToCSV(Writer writer)
	{
		this.writer = writer;
	}

	/** Writes the rows of the loaded packing note (none when it has no lines). */
	public void exportPackingNote(PackingNote packingNote) throws ServerArchipelException
	{
		// A null line list writes nothing and skips the flush; an empty list also writes no rows
		// but still flushes.
		if (packingNote.getAllPackingNoteLines() == null)
			return;
		try
		{
			for (PackingNoteLine line : packingNote.getAllPackingNoteLines())
			{
				List<Object> row = new ArrayList<>();
				// The header values are repeated on every row, so a note with three lines gives
				// three rows that start with the same twelve values.
				addHeaderFields(row, packingNote);
				row.add(line.getProduct() == null ? null : line.getProduct().getCode());
				row.add(line.getSizeDefinition() == null ? null : line.getSizeDefinition().getCode());
				row.add(line.getCustomCode());
				row.add(line.getCustomDesc());
				row.add(line.getPackingSequence());
				row.add(line.getStandardAmount());
				row.add(line.getVariationAmount());
				row.add(line.getToBeDeliveredAmount());
				row.add(line.getDeliveredAmount());
				row.add(line.getDeliveredCogQty());
				row.add(line.getPrice());
				row.add(line.getDiscount());
				row.add(line.getAmount());
				row.add(line.getTaxGroupCode());
				writeRow(row);
			}
			writer.flush();
		}
		catch (IOException e)
		{
			// Only IOException is wrapped, with the note number in the text; rows written before
			// the failure remain in the writer.
			throw new ServerArchipelException("Writing delivery note " + packingNote.getNoteNumber() + " failed", e.getMessage());
		}
	}

	private static void addHeaderFields(List<Object> row, PackingNote packingNote)
	{
		DeliveryPoint deliveryPoint = packingNote.getDeliveryPoint();
		DistributionPoint distributionPoint = packingNote.getDistributionPoint();
		row.add(packingNote.getNoteNumber());
		row.add(packingNote.getSequenceNumber());
		row.add(packingNote.getReferenceNumber());
		row.add(packingNote.getCorrectedNoteNumber());
		row.add(packingNote.getProductionDate());
		row.add(packingNote.getDeliveryDate());
		// The customer number comes from the delivery point's customer and the department number
		// from the distribution point's department; any missing link gives an empty field.
		row.add(deliveryPoint == null || deliveryPoint.getCustomer() == null ? null : deliveryPoint.getCustomer().getNumber());
		row.add(distributionPoint == null || distributionPoint.getDepartment() == null ? null : distributionPoint.getDepartment().getNumber());
		row.add(distributionPoint == null ? null : distributionPoint.getDistributionPointNumber());
		row.add(deliveryPoint == null ? null : deliveryPoint.getCode());
		row.add(packingNote.getRoute() == null ? null : packingNote.getRoute().getRouteNumber());
		row.add(packingNote.getStopNumber());
	}

	private void writeRow(List<Object> row) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.size(); i++)
		{
			if (i > 0)
				sb.append(SEPARATOR);
			sb.append(format(row.get(i)));
		}
		// Rows end with the platform line separator, so the line endings depend on the server's
		// operating system.
		sb.append(System.lineSeparator());
		writer.write(sb.toString());
	}

	/** Empty for none; texts quoted when they hold the separator, a quote or a line break. */
	private static String format(Object value)
	{
		if (value == null)
			return "";
		// Dates use java.sql.Date.toString, which gives yyyy-mm-dd, and they are never quoted.
		if (value instanceof Date)
			return value.toString();
		String text = value.toString();
		// A text with a semicolon, a quote or a newline is wrapped in quotes and its inner quotes
		// are doubled, so a;b"c is written as "a;b""c".
		if (text.contains(SEPARATOR) || text.contains("\"") || text.contains("\n"))
			return "\"" + text.replace("\"", "\"\"") + "\"";
		return text;
	}
}
