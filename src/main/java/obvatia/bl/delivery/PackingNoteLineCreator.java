package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.BatchJobContent;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes and updates the lines of a delivery note: one line per product, size and finishing
 * method; a new line is flagged 'I', a changed stored line 'U'.
 */
@Service
@Scope("prototype")
public class PackingNoteLineCreator implements MethodObject
{
	/**
	 * Lines for the clean count deliveries: a copy (flag 'U') of the note's line of the same
	 * article with the quantity added, or a new line (flag 'I'). Lines are not added to the note.
	 * bjc: the batch job content the counts were made for (not needed for the lines).
	 */
	public List<PackingNoteLine> createOrUpdateLinesForCCD(PackingNote pn, List<CleanCountDelivery> cleanCountDeliveries, BatchJobContent bjc)
	{
		// A null list of deliveries gives an empty list, not null.
		List<PackingNoteLine> lines = new ArrayList<>();
		if (cleanCountDeliveries == null)
			return lines;
		for (CleanCountDelivery ccd : cleanCountDeliveries)
		{
			// Deliveries without a product or with quantity 0 make no line. A negative quantity
			// still passes and lowers both amounts.
			if (ccd.getProduct() == null || ccd.getQuantity() == 0)
				continue;
			// Looks among the lines made in this call first, so several deliveries of one article
			// add up in one line and the note's line is copied only once.
			PackingNoteLine pnl = findLine(lines, ccd.getProduct(), ccd.getSizeDefinition(), ccd.getFinishingMethod());
			if (pnl == null)
			{
				PackingNoteLine existing = findLine(pn.getAllPackingNoteLines(), ccd.getProduct(), ccd.getSizeDefinition(),
						ccd.getFinishingMethod());
				if (existing != null)
				{
					pnl = (PackingNoteLine) existing.makeCopy();
					pnl.setDbFlag('U');
				} else
				{
					pnl = newLine(pn, ccd.getProduct(), ccd.getSizeDefinition(), ccd.getFinishingMethod());
				}
				lines.add(pnl);
			}
			// Both amounts grow by the count. A copied line with 5 delivered and 5 to be
			// delivered, plus deliveries of 2 and 3, ends at 10 and 10.
			pnl.setDeliveredAmount(pnl.getDeliveredAmount() + ccd.getQuantity());
			pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() + ccd.getQuantity());
		}
		return lines;
	}

	/** Puts the changed line in place of the note's line with the same id (flag 'U'). */
	public void updateLine(PackingNote pn, PackingNoteLine pnl)
	{
		// Only 'X' becomes 'U'; a line flagged 'I' keeps its flag.
		if (pnl.getDbFlag() == 'X')
			pnl.setDbFlag('U');
		List<PackingNoteLine> lines = pn.getAllPackingNoteLines();
		if (lines != null)
		{
			for (int i = 0; i < lines.size(); i++)
			{
				// A line without a positive id never replaces one and is added to the note
				// instead.
				if (lines.get(i).getID() == pnl.getID() && pnl.getID() > 0)
				{
					lines.set(i, pnl);
					return;
				}
			}
		}
		pn.addPackingNoteLine(pnl);
	}

	/** Adds qty delivered items of the article to the note: to its line of the article, else to a new line. */
	public PackingNoteLine addItem(PackingNote pn, Product product, SizeDefinition size, FinishingMethod fm, int qty, boolean scanned)
	{
		// Only the delivered amount and the scanned quantity grow; the to-be-delivered amount
		// stays as it was.
		PackingNoteLine pnl = findLine(pn.getAllPackingNoteLines(), product, size, fm);
		if (pnl == null)
		{
			pnl = newLine(pn, product, size, fm);
			pn.addPackingNoteLine(pnl);
		} else if (pnl.getDbFlag() == 'X')
		{
			pnl.setDbFlag('U');
		}
		pnl.setDeliveredAmount(pnl.getDeliveredAmount() + qty);
		if (scanned)
			pnl.setScannedQty(pnl.getScannedQty() + qty);
		return pnl;
	}

	/**
	 * The line takes its origin from the note and is flagged 'I'. It is not added to the note
	 * here.
	 */
	private static PackingNoteLine newLine(PackingNote pn, Product product, SizeDefinition size, FinishingMethod fm)
	{
		PackingNoteLine pnl = new PackingNoteLine();
		pnl.setPackingNote(pn);
		pnl.setProduct(product);
		pnl.setSizeDefinition(size);
		pnl.setFinishingMethod(fm);
		pnl.setOrigin(pn.getOrigin());
		pnl.setDbFlag('I');
		return pnl;
	}

	/**
	 * The first line with the same product id matches, with size and finishing method compared by
	 * id. Lines without a product never match.
	 */
	private static PackingNoteLine findLine(List<PackingNoteLine> lines, Product product, SizeDefinition size, FinishingMethod fm)
	{
		if (lines == null || product == null)
			return null;
		for (PackingNoteLine pnl : lines)
		{
			if (pnl.getProduct() != null && pnl.getProduct().getID() == product.getID() && sameID(pnl.getSizeDefinition(), size)
					&& sameID(pnl.getFinishingMethod(), fm))
				return pnl;
		}
		return null;
	}

	private static boolean sameID(obvatia.bl.PersistentObject a, obvatia.bl.PersistentObject b)
	{
		// A null counts as id -1, so two nulls match, and a null matches an object whose id is -1.
		return (a == null ? -1L : a.getID()) == (b == null ? -1L : b.getID());
	}
}
