package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import java.util.HashMap;
import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/** Weighed laundry: per weighing category of the customer a line of the net weight of its weighing ticket lines, soil weights for categories invoiced on soil weight (method 1), clean weights for those on clean weight (method 2), at the category's price. */
@Service
@Scope("prototype")
public class InvoiceLineSoilClean_Weighing extends AbstractInvoiceLineGenerator_CollectionBased<InvoiceHeader> {

	public InvoiceLineSoilClean_Weighing() {
		super(14, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return null;
	}

	/** invoice method of weighing categories invoiced on the soil weight */
	public static final int INVOICEMETHOD_SOIL = 1;
	/** invoice method of weighing categories invoiced on the clean weight */
	public static final int INVOICEMETHOD_CLEAN = 2;

	@Override
	protected InvoiceLine createLine(InvoiceHeader record, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// There is no collection; a line is built per weighing category of the customer.
		List<?> wcpcs = custInvGen.getInitialCollection(CustomerCollection.WEIGHINGCATEGORYPERCUSTOMER);
		InvoiceLine last = null;
		for (Object o : wcpcs) {
			WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) o;
			// Categories with an invoice method other than soil or clean weight are skipped.
			CustomerCollection lines = wcpc.getInvoiceMethod() == INVOICEMETHOD_SOIL ? CustomerCollection.SOILTICKETLINES
					: wcpc.getInvoiceMethod() == INVOICEMETHOD_CLEAN ? CustomerCollection.CLEANTICKETLINES : null;
			if (lines == null) {
				continue;
			}
			double weight = 0;
			for (Object l : custInvGen.getInitialCollection(lines)) {
				WeighingTicketLine line = (WeighingTicketLine) l;
				// Ticket lines without a category are ignored; categories are matched by ID.
				if (line.getWeighingCategory() != null && line.getWeighingCategory().getID() == wcpc.getWeighingCategory().getID()) {
					// Net weight is gross minus tare: 52.5 gross with 2.5 tare adds 50.
					weight += line.getGrossWeight() - line.getTareWeight();
				}
			}
			// Only an exact net weight of zero skips the category.
			if (weight == 0) {
				continue;
			}
			// When the category has no current wash price, -999.0 is passed as the price.
			GenericPrice price = wcpc.getCurrentPrice(PRICETYPE_WASH);
			InvoiceLineProduct invoiceLine = createProductInvoiceLineUS(invoiceHeader, null, null, null, wcpc.getWeighingCategory().getCode(),
					wcpc.getWeighingCategory().getDescription(), 0, 0, price != null ? price.getPrice() : -999.0, 0, weight, weight, 0, true, null,
					specialCharges, custSpecChargeAmounts, 0, true, processBusinessUnitID(invoiceHeader), null, false);
			invoiceLine.setWeighingCategory(wcpc.getWeighingCategory());
			// The subtype is the invoice method, so 1 marks soil weight and 2 clean weight.
			invoiceLine.setInvoiceLineSubType(wcpc.getInvoiceMethod());
			// Only one line can be returned, so each earlier line is added once a later one
			// exists.
			if (last != null) {
				addLine(invoiceHeader, last);
			}
			last = invoiceLine;
		}
		return last;
	}
}
