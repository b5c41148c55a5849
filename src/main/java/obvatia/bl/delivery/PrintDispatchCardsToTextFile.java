package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prints the dispatch cards of the delivery scans of a route control as a text file for a text
 * printer: per scan with dispatch cards, that many cards (route, delivery date, customer), each
 * ended by a form feed. The file goes to the PDF export folder (setting PDFEXPORTPATH), else the
 * log folder.
 */
@Service
@Scope("prototype")
public class PrintDispatchCardsToTextFile implements MethodObject
{
	private IPDRouteControl pdRouteControl;
	private IPDCustomer pdCustomer;

	/**
	 * Set by initialize. When it is never set, the DATE field prints empty.
	 */
	private Date deliveryDate;

	public void initialize(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	/** Returns the file written, null when no scan has dispatch cards. */
	public File printDispatchCards(ProxyCallbackProgressListener proxyPL, ArrayList deliveryScans, long routeControlID) throws ServerArchipelException
	{
		if (deliveryScans == null || deliveryScans.isEmpty())
			return null;
		RouteControl rc = null;
		// Without a route control id, no route is loaded and the route number prints as 0.
		if (routeControlID > 0)
		{
			rc = new RouteControl(routeControlID);
			pdRouteControl.loadInfo(rc);
		}
		String folder = null;
		try
		{
			// A setting that cannot be read counts as unset.
			folder = getStringSettingValue("PDFEXPORTPATH");
		}
		catch (ServerArchipelException e)
		{
			// not set: the log folder
		}
		if (folder == null || folder.trim().isEmpty())
			folder = ABSFolders.getInstance().getLogFolder();
		// The name carries the route control id and the time to the second. A second run for the
		// same route in the same second reuses the name, and the writer truncates the existing
		// file.
		File file = new File(folder, "DispatchCards_" + routeControlID + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date()) + ".txt");
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		int cards = 0;
		try
		{
			// Missing folders are made first. If that fails, opening the writer throws the
			// IOException handled below.
			if (file.getAbsoluteFile().getParentFile() != null)
				file.getAbsoluteFile().getParentFile().mkdirs();
			try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
			{
				for (Object o : deliveryScans)
				{
					// An element that is not a DeliveryScan throws a ClassCastException.
					DeliveryScan ds = (DeliveryScan) o;
					if (ds.getNumberOfDispatchCards() <= 0 || ds.getCustomerLink() == null)
						continue;
					// Loaded once per scan and used for all its cards.
					Customer customer = new Customer(ds.getCustomerLink().getID());
					pdCustomer.loadInfo(customer);
					for (int i = 1; i <= ds.getNumberOfDispatchCards(); i++)
					{
						writer.write(String.format("DISPATCH CARD %d/%d", i, ds.getNumberOfDispatchCards()));
						writer.newLine();
						writer.write(String.format("ROUTE %d  DATE %s", rc != null && rc.getRoute() != null ? rc.getRoute().getRouteNumber() : 0,
								deliveryDate != null ? dateFormat.format(deliveryDate) : ""));
						writer.newLine();
						writer.write(String.format("CUSTOMER %d  %s", customer.getNumber(), customer.getName() != null ? customer.getName() : ""));
						writer.newLine();
						// The form feed makes the text printer start each card on a new page.
						writer.write('\f');
						cards++;
					}
				}
			}
		} catch (IOException e)
		{
			throw new ServerArchipelException("Failed to write dispatch cards to " + file.getPath(), e.getMessage());
		}
		if (cards == 0)
		{
			// A file without cards is removed, so a null return leaves no file behind.
			file.delete();
			return null;
		}
		if (proxyPL != null)
			proxyPL.setMessage(cards + " dispatch cards printed to " + file.getPath());
		return file;
	}
}
