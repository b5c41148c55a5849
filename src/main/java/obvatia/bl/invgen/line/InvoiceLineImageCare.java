/*
 * Bills image care per plpc. Nothing is billed unless the IMAGECARE module is on and the plpc has
 * image care, is billed on the invoice date and has inventory in circulation. When all of these
 * hold, one product line is made for that inventory at the price from findInsurancePrice. addLine
 * then numbers the line from the counter in invoiceEntities and appends it to the header.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;

/** Image care (IMAGECARE): for each plpc with image care, on its billing day, its inventory in circulation at the image care price. */
@Service
@Scope("prototype")
public class InvoiceLineImageCare extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineImageCare() {
		// Passes 11 and 19, the same pair InvoiceLineOveruse passes with
		// SUBTYPE_MATERIAL_MAINTENANCE.
		super(11, 19);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return InvoiceLineGenerator.IMAGE_CARE.getName();
	}

	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Any failing condition ends the call without a line; image care of 0 or less and a
		// circulating inventory of 0 or less both mean nothing to bill.
		if (!hasModule(ABSModules.IMAGECARE) || plpc.getImageCare() <= 0 || !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
				|| plpc.getInventoryInCirc() <= 0) {
			return;
		}
		// The price is looked up for this customer and the plpc's product, size and finishing
		// method on the invoice date.
		GenericPrice price = pdPrices.findInsurancePrice(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
				plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), true);
		// A missing price becomes -999.0 and the line is still made; the circulating inventory
		// fills both the billed quantity and the inventory argument.
		InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
				price != null ? price.getPrice() : -999.0, 0, 0, plpc.getInventoryInCirc(), plpc.getInventoryInCirc(), true, taxGroup,
				specialCharges, custSpecChargeAmounts, 0, true, plpc.getProcessBU_ID(), plpc, false);
		addLine(invoiceHeader, line, invoiceLineSubType);
	}

	/** Numbers the line, marks its subtype and puts it on the header. */
	private void addLine(InvoiceHeader invoiceHeader, InvoiceLineProduct line, long subType) {
		line.setInvoiceLineSubType(subType);
		// Every generator here numbers lines from the same invoiceEntities counter, so numbers
		// follow the order lines are added.
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invoiceHeader.getInvoiceLines().add(line);
	}
}
