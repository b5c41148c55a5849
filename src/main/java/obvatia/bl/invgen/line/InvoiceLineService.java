package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;

/** Service charges: for each plpc invoiced on the service line type, on its billing day, its inventory in circulation (its minimum quantity without one) at its wash (service) price. */
@Service
@Scope("prototype")
public class InvoiceLineService extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineService() {
		super(24, 0);
	}


	/** price type of wash and service prices */
	public static final int PRICETYPE_WASH = 1;

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Service";
	}

	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Only plpcs invoiced on this line type and subtype, and billed on the invoice date, get a
		// line.
		if (!plpc.shouldInvoice(invoiceLineType, invoiceLineSubType) || !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
			return;
		}
		// Inventory in circulation wins; at zero or less the minimum quantity is used, so
		// inventory 0 with minimum 20 bills 20.
		int quantity = plpc.getInventoryInCirc() > 0 ? plpc.getInventoryInCirc() : plpc.getMinimumQuantity();
		// No line when both give nothing.
		if (quantity <= 0) {
			return;
		}
		// Inventory in circulation is passed as it stands, even when the billed quantity came from
		// the minimum.
		InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
				plpc.getCurrentPriceValue(PRICETYPE_WASH), plpc.getCurrentDiscountValue(PRICETYPE_WASH), 0, quantity, plpc.getInventoryInCirc(), true,
				taxGroup, specialCharges, custSpecChargeAmounts, 0, true, plpc.getProcessBU_ID(), plpc, false);
		addLine(invoiceHeader, line, invoiceLineSubType);
	}

	/** Numbers the line, marks its subtype and puts it on the header. */
	private void addLine(InvoiceHeader invoiceHeader, InvoiceLineProduct line, long subType) {
		line.setInvoiceLineSubType(subType);
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invoiceHeader.getInvoiceLines().add(line);
	}
}
