package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ServerArchipelException;

/**
 * Special orders: a packing note invoiced by hand (invoice status 2), its invoice made as a manual
 * invoice and tied to the note through its packing note lines (PACKINGNOTELINE.INVOICEHEADER_ID). The
 * invoice's lines are added, changed and removed as lines of a manual invoice are, with the special
 * charges, the minimum invoice amount and the tax lines following.
 */
@Service
public class SpecialOrderMaintenance implements MethodObject
{
	/** invoice status of a packing note that is a special order */
	public static final int INVOICE_STATUS_SPECIAL_ORDER = 2;

	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDInvoiceHeader pdInvoiceHeader;
	private AppServerCache appServerCache;

	/** Makes the special order: its invoice (as a manual invoice), the packing note and its lines tied to the invoice. */
	public PackingNote createSpecialOrderAndCommitChanges(PackingNote packingNote, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges)
			throws ServerArchipelException
	{
		// The packing note must carry an invoice header, or this throws before anything is stored.
		// The header is flagged special before the manual invoice is made from it.
		InvoiceHeader invoiceHeader = packingNote.getInvoiceHeaderShortCut();
		invoiceHeader.setSpecial(true);
		// Only a new header (ID 0 or less) is created, on the note's invoice business unit or else
		// the current one. An existing header is not stored again here.
		if (invoiceHeader.getID() <= 0)
			Main.getBean(ManualInvoiceService.class).addManualInvoiceHeader(invoiceHeader, updateForMinimumInvoiceAmount, updateSpecialCharges,
					packingNote.getInvoiceBU() != null ? packingNote.getInvoiceBU() : getCurrentBusinessUnit());
		// Status 2 is set before the store because getSpecialOrderID finds special orders by it.
		packingNote.setInvoiceStatus(INVOICE_STATUS_SPECIAL_ORDER);
		if (packingNote.getID() <= 0)
			packingNote.setID(pdPackingNote.create(packingNote));
		else
			pdPackingNote.store(packingNote);
		// A note without lines gets one empty line. The invoice is tied to the note only through
		// its lines, and getSpecialOrderID finds the note only by joining them.
		List<PackingNoteLine> lines = packingNote.getAllPackingNoteLines() != null ? packingNote.getAllPackingNoteLines() : new ArrayList<>();
		if (lines.isEmpty())
		{
			lines.add(new PackingNoteLine());
			packingNote.setAllPackingNoteLines(lines);
		}
		for (PackingNoteLine line : lines)
		{
			// The note was stored above, so it has its ID when each line is created or stored.
			line.setPackingNote(packingNote);
			line.setInvoiceHeader(invoiceHeader);
			if (line.getID() <= 0)
				line.setID(pdPackingNoteLine.create(line));
			else
				pdPackingNoteLine.store(line);
		}
		return packingNote;
	}

	/** Stores the packing note and its invoice header. */
	public void updateSpecialOrder(PackingNote packingNote) throws ServerArchipelException
	{
		pdPackingNote.store(packingNote);
		// A header that has not been saved yet (ID 0 or less) is not created here; only the note
		// is stored.
		if (packingNote.getInvoiceHeaderShortCut() != null && packingNote.getInvoiceHeaderShortCut().getID() > 0)
			pdInvoiceHeader.store(packingNote.getInvoiceHeaderShortCut());
	}

	/** Adds the line to the special order's invoice. */
	public InvoiceLine createSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges)
			throws ServerArchipelException
	{
		// The line is moved to the note's invoice header, whatever header it had before.
		invoiceLine.setInvoiceHeader(packingNote.getInvoiceHeaderShortCut());
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		// Any line that is not an InvoiceLineProduct is cast to InvoiceLineVarious. A line of
		// another kind throws ClassCastException.
		if (invoiceLine instanceof InvoiceLineProduct)
			return billingMgr.addManualInvoiceLineProduct((InvoiceLineProduct) invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges, updateTaxLines());
		return billingMgr.addManualInvoiceLineVarious((InvoiceLineVarious) invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges, updateTaxLines());
	}

	/** Stores the changed line of the special order's invoice. */
	public void updateSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges)
			throws ServerArchipelException
	{
		invoiceLine.setInvoiceHeader(packingNote.getInvoiceHeaderShortCut());
		Main.getBean(BillingMgr.class).updateManualInvoiceLine(invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges, updateTaxLines(), true);
	}

	/** Removes the line from the special order's invoice (with the minimum invoice amount following). */
	public void deleteSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateSpecialCharges) throws ServerArchipelException
	{
		invoiceLine.setInvoiceHeader(packingNote.getInvoiceHeaderShortCut());
		// Unlike create and update, the caller cannot turn off the minimum invoice amount update
		// here.
		Main.getBean(BillingMgr.class).deleteInvoiceLineWithUpdatingAmounts(invoiceLine, true, updateSpecialCharges);
	}

	/** Gives the packing note the packing note status (type PN) of the code. */
	public void updateSpecialOrderStatus(PackingNote packingNote, String statusCode) throws ServerArchipelException
	{
		// The status ID is looked up by type PN, the code and the current locale. A new Status
		// with that ID replaces the note's status, then the note is stored.
		packingNote.setStatus(new Status(appServerCache.getStatusID("PN", statusCode, getCurrentLocale())));
		pdPackingNote.store(packingNote);
	}

	/** The special order (packing note) of the customer with the delivery date and reference number; 0 when none. */
	public long getSpecialOrderID(long customerID, Date deliveryDate, String referenceNumber) throws ServerArchipelException
	{
		// Only notes with at least one line on an invoice are found. With several matches,
		// distinct and the order by ID return the lowest ID.
		List<Long> ids = BillingExportFile.selectIDs("select distinct PN.PACKINGNOTE_ID from PACKINGNOTE PN "
				+ "join PACKINGNOTELINE PNL on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID join INVOICEHEADER IH on IH.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID "
				+ "join CUSTOMER_LINK CL on CL.CUSTOMER_LINK_ID = IH.DELTOCUSTOMER_LINK_ID where PN.INVOICESTATUS = ? and CL.CUSTOMER_ID = ? "
				+ "and PN.DELIVERYDATE = ? and PN.REFERENCENUMBER = ? order by PN.PACKINGNOTE_ID", INVOICE_STATUS_SPECIAL_ORDER, customerID,
				deliveryDate != null ? new java.sql.Date(deliveryDate.getTime()) : null, referenceNumber);
		return ids.isEmpty() ? 0 : ids.get(0);
	}

	/** Tax lines follow the lines unless taxes come from the Vertex tax service. */
	private boolean updateTaxLines()
	{
		return !hasModule(ABSModules.VERTEXTAX);
	}
}
