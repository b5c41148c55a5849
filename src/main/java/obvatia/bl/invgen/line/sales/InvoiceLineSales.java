/*
 * Generates sales invoice lines in two passes. The first makes direct lines for sales and credit
 * note work order lines, priced from the customer's sales price. The second makes lines from the
 * garment sales history. Both passes end in addLine, which attaches the tax group and takes the
 * next number from invoiceEntities, so lines are numbered in creation order.
 */
package obvatia.bl.invgen.line.sales;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.invgen.line.DTODirectLineGeneration;
import obvatia.exceptions.ServerArchipelException;

/**
 * Sales: a line per sales or credit note line to invoice directly (filled quantity, negative on a
 * credit note, at the customer's sales price) and per garment sold to a wearer (at its sales
 * price and discount).
 */
@Service
@Scope("prototype")
public class InvoiceLineSales extends AbstractInvoiceLineGenerator {

	/** price type of sales prices */
	public static final int PRICETYPE_SALES = 4;

	public InvoiceLineSales() {
		super(5, 0);
	}

	/**
	 * Runs the full generation, so garment sales history lines are also added unless the skip flag
	 * stops them.
	 */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		doGenerateLines(invoiceHeader);
	}

	/** The sales lines of the invoice. */
	@SuppressWarnings("unchecked")
	public void doGenerateLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isInvoiceLineTypeDefined(invoiceLineType)) {
			return;
		}
		DTODirectLineGeneration direct = prepareDirectLineGeneration(invoiceHeader);
		if (direct.isDirectLineGenerationResult()) {
			for (WorkOrderLine wol : direct.getSalesAndCreditNotesLines()) {
				InvoiceLineProduct line = createSalesLine(invoiceHeader, wol);
				// A null line means a zero quantity, and such a work order line is not recorded as
				// invoiced.
				if (line != null) {
					invoiceEntities.getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced().add(wol);
				}
			}
		}
		// Returning here skips the garment sales history but keeps any direct lines already added.
		if (invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			return;
		}
		for (GarmentSalesHistory sale : (List<GarmentSalesHistory>) custInvGen.getInitialCollection(CustomerCollection.SALESHISTORYLINES)) {
			// A zero-quantity sale gives no line. Otherwise the sale's own price and discount are
			// used with no price lookup, and its quantity fills both quantity arguments.
			if (sale.getQuantity() == 0) {
				continue;
			}
			InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, sale.getProduct(), sale.getSizeDefinition(), null, null, null, 0, 0,
					sale.getSalesPrice(), sale.getDiscountPercentage(), sale.getQuantity(), sale.getQuantity(), 0, true, null, null, null, 0, false,
					invoiceHeader.getInvoiceBusinessUnit() != null ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, null, false);
			line.setWearerEmployment(sale.getWearerEmployment());
			addLine(invoiceHeader, line);
		}
	}

	/** The line of the sales or credit note line; a credit note (credit work order) gives a negative quantity. */
	public InvoiceLineProduct createSalesLine(InvoiceHeader invoiceHeader, WorkOrderLine wol) throws ServerArchipelException {
		// A work order of origin 7 is a credit note, so a filled quantity of 3 becomes -3.
		int quantity = (wol.getWorkOrder() != null && wol.getWorkOrder().getOrigin() == 7) ? -wol.getQuantityFilled() : wol.getQuantityFilled();
		if (quantity == 0) {
			return null;
		}
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setCustomerID(invoiceHeader.getCustomer().getID());
		plpc.setProduct(wol.getProduct());
		plpc.setSizeDefinition(wol.getSizeDefinition());
		plpc.setFinishingMethod(wol.getFinishingMethod());
		// Looks up the sales price for the customer, product, size and finishing method on the
		// invoice date. When no price is found, -999.0 is passed as the price.
		GenericPrice price = pdPrices.findPrice(PRICETYPE_SALES, plpc, invoiceHeader.getInvoiceDate(), false);
		InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, wol.getProduct(), wol.getSizeDefinition(), wol.getFinishingMethod(), null,
				null, 0, 0, price != null ? price.getPrice() : -999.0, 0, quantity, quantity, 0, true, null, null, null, 0, false,
				invoiceHeader.getInvoiceBusinessUnit() != null ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, null, false);
		if (wol.getWorkOrder() != null) {
			line.setWearerEmployment(wol.getWorkOrder().getWearerEmployment());
			// The remark holds the work order number, which ties the line back to its work order.
			line.setRemark(String.valueOf(wol.getWorkOrder().getWorkOrderNumber()));
		}
		addLine(invoiceHeader, line);
		return line;
	}

	/**
	 * Attaches the tax group before numbering the line, then numbers it from the counter shared
	 * across this generation.
	 */
	private void addLine(InvoiceHeader invoiceHeader, InvoiceLineProduct line) throws ServerArchipelException {
		attachTaxGroupToInvoiceLine(invoiceHeader, line);
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invoiceHeader.getInvoiceLines().add(line);
	}
}
