/*
 * Produces insurance lines from the customer's insured quantities grouped per product, size and
 * finishing method. Each non-zero group becomes one product line whose price is looked up for the
 * invoice date.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/** Garment insurance: for an insured customer, a line per product, size and finishing method of the insured quantity at the insurance price. */
@Service
@Scope("prototype")
public class InvoiceLineGarmentInsurance extends AbstractInvoiceLineGenerator_CollectionBased<CustomerProdSizeFM> {

	public InvoiceLineGarmentInsurance() {
		super(19, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.INSURANCELINES_PER_PSFM;
	}

	@Override
	protected boolean isSkipped() {
		// Customers whose garment insurance setting is zero or below get no insurance lines.
		return customer.getGarmentInsurance() <= 0;
	}

	@Override
	protected InvoiceLine createLine(CustomerProdSizeFM psfm, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (psfm.getQuantity() == 0) {
			return null;
		}
		// The lookup also takes whether the image care module is present, so the same group can
		// get a different price depending on the installed modules.
		GenericPrice price = pdPrices.findInsurancePrice(customer.getID(), psfm.getProduct().getID(), psfm.getSizeDefinition().getID(),
				psfm.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), hasModule(ABSModules.IMAGECARE));
		// When no insurance price exists, the line is still created with -999.0 passed as the
		// price rather than being dropped.
		return createLine(invoiceHeader, psfm.getProduct(), psfm.getSizeDefinition(), psfm.getFinishingMethod(),
				price != null ? price.getPrice() : -999.0, psfm.getQuantity(), isExtend(invoiceHeader, 2), null);
	}
}
