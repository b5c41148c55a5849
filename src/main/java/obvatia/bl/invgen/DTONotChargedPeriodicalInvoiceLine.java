package obvatia.bl.invgen;

import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.customer.CostCenter;

/** A not charged invoice line of a periodical invoice with the cost center it is booked on. */
public class DTONotChargedPeriodicalInvoiceLine {

	/**
	 * One not charged line and its cost center; either is null until set.
	 */
	private NotChargedInvoiceLine notChargedInvoiceLine;
	private CostCenter costCenter;

	public NotChargedInvoiceLine getNotChargedInvoiceLine() {
		return notChargedInvoiceLine;
	}

	public void setNotChargedInvoiceLine(NotChargedInvoiceLine notChargedInvoiceLine) {
		this.notChargedInvoiceLine = notChargedInvoiceLine;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}
}
