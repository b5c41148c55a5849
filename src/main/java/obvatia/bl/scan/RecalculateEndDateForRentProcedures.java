package obvatia.bl.scan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.SimpleDateFormat;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * The process that recalculates until when rent is charged for unique items, item by item: each
 * item whose end date of full rent changes gets the new date (unless only simulated) and a line
 * in the process's log file.
 */
@Component
@Scope("prototype")
public class RecalculateEndDateForRentProcedures
{
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;

	/**
	 * This is non-null only while doRecalculate is inside its try block. At any other time write()
	 * drops lines without error.
	 */
	private OutputStreamWriter log;
	private boolean onlySimulate;
	private int itemsChanged;

	/**
	 * Recalculates the end dates of the items of the customer, product, size and issue date ranges
	 * (a null or absent bound: no limit) under the residual value scheme (-1: any); returns the
	 * number of items whose end date changed.
	 */
	public int doRecalculate(ProxyCallbackProgressListener proxyPL, long minCustomer, long maxCustomer, String minProduct, String maxProduct,
			String minSize, String maxSize, Date minDate, Date maxDate, boolean onlySimulate, long residualValueSchemeID)
			throws ServerArchipelException
	{
		// Both fields must be set before the recalculation starts, because the header and every
		// processed item read them during the call below.
		this.onlySimulate = onlySimulate;
		this.itemsChanged = 0;
		File file = new File(ABSFolders.getInstance().getLogFolder(),
				"RecalculateEndDateForRent_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date()) + ".log");
		try ( OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8) )
		{
			// The writer is published through the field so that the callbacks made during the
			// recalculation write into this run's file.
			log = writer;
			// This object is passed in so the data layer can call back into it.
			pdUniqueItem.recalculateEndDateForRent(minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, minDate, maxDate,
					residualValueSchemeID, this);
			// The total comes last, after the header and all item lines.
			writer.write("Items changed: " + itemsChanged + "\r\n");
		}
		catch (IOException e)
		{
			// An IOException is handled here and the method still returns the count. Items updated
			// before the failure stay updated.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// The field is cleared after try-with-resources has closed the writer, so a later
			// write() does nothing instead of writing to a closed stream.
			log = null;
		}
		return itemsChanged;
	}

	/** Writes the head of the log: the run's moment, whether it only simulates, and the rows fetched at a time. */
	public void writeHeaderInformationoLogFile(int fetchSize) throws IOException
	{
		write("Recalculate end date for rent " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())
				+ (onlySimulate ? " (simulation)" : "") + ", fetch size " + fetchSize);
		// The columns are separated by semicolons. Each item line in processOneUniqueItem must
		// keep this order.
		write("Customer;Wearer;Product;Size;Finishing method;ID code;Old end date;New end date");
	}

	/**
	 * Stores the item's new end date of full rent (unless simulating) and logs it; the item's
	 * fixed info holds the old end date as last issue date and the new one as end date.
	 */
	public void processOneUniqueItem(UniqueItemNonPool ui) throws ServerArchipelException, IOException
	{
		UniqueItemFixedInfo uifi = ui.getUniqueItemFixedInfo();
		// A simulation skips only the database update. The item is still counted and logged.
		if ( !onlySimulate )
			pdUniqueItemFixedInfo.updateColumn("UNIQUEITEMFIXEDINFO", "UNIQUEITEM_ID", ui.getID(), "ENDDATEFULLRENT",
					uifi.getEndDateFullRent(), java.sql.Types.DATE);
		itemsChanged++;
		// Every item needs a wearer employment with wearer and customer, a product, a size
		// definition and a finishing method, or this line throws a NullPointerException.
		write(ui.getWearerEmployment().getWearer().getCustomer().getNumber() + ";" + ui.getWearerEmployment().getWearer().getWearerNumber()
				+ ";" + ui.getProduct().getCode() + ";" + ui.getSizeDefinition().getCode() + ";" + ui.getFinishingMethod().getCode() + ";"
				+ ui.getPrimaryID() + ";" + uifi.getLastIssueDate() + ";" + uifi.getEndDateFullRent());
	}

	private void write(String line) throws IOException
	{
		if ( log != null )
		{
			log.write(line + "\r\n");
			// Each line is flushed at once, so the log on disk is complete up to the last item
			// even if the run fails partway.
			log.flush();
		}
	}
}
