package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.exceptions.ServerArchipelException;

/** Remaining value charges: a line per garment out of circulation at the part of its residual value to charge. */
@Service
@Scope("prototype")
public class InvoiceLineRemainValue extends AbstractInvoiceLineGenerator_CollectionBased<OutOfCirculationHistory> {

	public InvoiceLineRemainValue() {
		super(12, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.REMAINING_VALUE;
	}

	@Override
	protected boolean isSkipped() {
		// Residual value lines are dropped according to the DIRECTINVHANDLINGCHARGES setting.
		return invoiceEntities.isSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES();
	}

	@Override
	protected InvoiceLine createLine(OutOfCirculationHistory history, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A quantity below 1 is billed as 1.
		int quantity = Math.max(history.getQuantity(), 1);
		// the percentage to charge, the whole residual value when none is set
		double percentage = history.getToBeChargePercentage() > 0 ? history.getToBeChargePercentage() : 100.0;
		// A residual value of 40 at 25% gives a price of 10.
		double price = history.getResidualValue() * percentage / 100;
		InvoiceLineProduct line = createLine(invoiceHeader, history.getProduct(), history.getSizeDefinition(), null, price, quantity,
				isExtend(invoiceHeader, 2), null);
		line.setWearerEmployment(history.getWearerEmployment());
		return line;
	}
}
