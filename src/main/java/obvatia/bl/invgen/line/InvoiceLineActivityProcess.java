package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;

/** The invoice line activities: the part of an invoice line processed by each business unit. */
@Service
public class InvoiceLineActivityProcess {

	/**
	 * Puts the activities on the line, one per processing business unit (activities of the same unit
	 * are added up), each with its share of the line's amount by quantity.
	 */
	public void createInvoiceLineActivitiesPerProcBU(List<InvoiceLineActivity> invoiceLineActivitiesPerProcBU, InvoiceLine invoiceLine) {
		ArrayList<InvoiceLineActivity> perBU = new ArrayList<>();
		double totalQty = 0;
		for (InvoiceLineActivity activity : invoiceLineActivitiesPerProcBU) {
			totalQty += activity.getBilledQty();
			InvoiceLineActivity same = null;
			// An activity without a processing business unit never matches, so each such activity
			// gets an entry of its own.
			for (InvoiceLineActivity a : perBU) {
				if (a.getProcessingBusinessUnit() != null && activity.getProcessingBusinessUnit() != null
						&& a.getProcessingBusinessUnit().getID() == activity.getProcessingBusinessUnit().getID()) {
					same = a;
					break;
				}
			}
			if (same == null) {
				same = new InvoiceLineActivity();
				same.setProcessingBusinessUnit(activity.getProcessingBusinessUnit());
				// Year and week come from the first activity of the unit. Later activities of that
				// unit only add their quantity.
				same.setYear(activity.getYear());
				same.setWeek(activity.getWeek());
				perBU.add(same);
			}
			same.setBilledQty(same.getBilledQty() + activity.getBilledQty());
		}
		for (InvoiceLineActivity a : perBU) {
			a.setInvoiceLine(invoiceLine);
			// Example: a line amount of 100 with units holding 3 and 1 of 4 pieces gives 75 and
			// 25. A total quantity of 0 gives amounts of 0 instead of a division by zero.
			a.setAmount(totalQty != 0 ? invoiceLine.getAmount() * a.getBilledQty() / totalQty : 0);
		}
		// Replaces the line's activities with the merged ones. The input activities are not put on
		// the line.
		invoiceLine.setAllInvoiceLineActivities(perBU);
	}
}
