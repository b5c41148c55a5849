/*
 * Not driven by a collection: it is called with a rent line already built. It derives a
 * replacement quantity from that line's billed quantity and the plpc's source percentage, then
 * appends a product line at the plpc's replacement price directly to the invoice.
 */
package obvatia.bl.invgen.line.rent;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.exceptions.ServerArchipelException;

/**
 * Auto replacement charged with the rent (source method 4): the plpc's source percentage of the
 * billed rent quantity at the replacement price, next to the extended rent line.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentAutoReplacement extends AbstractInvoiceLineGenerator {

	/** price type of replacement prices */
	public static final int PRICETYPE_REPLACEMENT = 3;

	public InvoiceLineRentAutoReplacement() {
		super(8, 0);
	}

	public void doProcessBasedOnRent(ProductListPerCustomer plpc, InvoiceLineProduct rentLine, InvoiceEntities invoiceEntities, List<?> specialCharges,
			Map<SpecialCharge, Double> custSpecChargeAmounts, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		this.invoiceEntities = invoiceEntities;
		// Nothing is made when this generator's line type is not defined.
		if (!isInvoiceLineTypeDefined(invoiceLineType)) {
			return;
		}
		// A billed quantity of 37 at 8 percent gives round(2.96) = 3. A billed quantity of 5 gives
		// round(0.4) = 0, which returns without a line.
		int quantity = (int) Math.round(rentLine.getBilledQty() * plpc.getSrcPercentageBilledQty() / 100);
		if (quantity <= 0) {
			return;
		}
		double price = plpc.getCurrentPriceValue(PRICETYPE_REPLACEMENT);
		// The size and wearer come from the rent line rather than the plpc. The replacement price
		// is also passed as the later price argument, and the rent line's inventory is truncated
		// to an int.
		InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), rentLine.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0, 0, quantity,
				(int) rentLine.getInventoryQty(), true, null, specialCharges, custSpecChargeAmounts, price, true, plpc.getProcessBU_ID(), plpc, false);
		line.setWearerEmployment(rentLine.getWearerEmployment());
		// The tax group is attached here because the line skips the usual add path and goes
		// straight into the invoice lines.
		attachTaxGroupToInvoiceLine(invoiceHeader, line);
		// The number comes from the shared counter of the invoice entities, so it follows the rent
		// line's numbering.
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invoiceHeader.getInvoiceLines().add(line);
	}
}
