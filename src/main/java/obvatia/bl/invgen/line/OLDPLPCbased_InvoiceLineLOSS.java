/*
 * Runs over the customer's old plpcs and hands the loss line of each qualifying one to an
 * InvoiceLineLossCharge_Garments instance, which makes it as on a periodical invoice.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/**
 * Loss of linen of the customer's inactive plpcs: what is still in circulation and not returned is
 * charged (or registered as not charged) as on a periodical invoice.
 */
@Service
@Scope("prototype")
public class OLDPLPCbased_InvoiceLineLOSS extends AbstractInvoiceLineGenerator_PLPCbased {

	/**
	 * The delegate is fetched once and reused for every invoice this generator handles.
	 */
	private InvoiceLineLossCharge_Garments lossCharge;

	public OLDPLPCbased_InvoiceLineLOSS() {
		super(9, 0);
	}

	@Override
	protected CustomerCollection getPLPCCollection() {
		return CustomerCollection.OLD_PLPC;
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return InvoiceLineGenerator.LOSS_OLD_PLPC.getName();
	}

	@Override
	public void initializeMainData(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		super.initializeMainData(invoiceHeader);
		if (lossCharge == null) {
			lossCharge = Main.getBean(InvoiceLineLossCharge_Garments.class);
		}
		// It is re-initialized on every call so it works on the current header.
		// doGenerateDirectLines depends on this call having run first, since lossCharge is null
		// before it.
		lossCharge.initializeMainData(invoiceHeader);
	}

	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Only plpcs of merchandise type 1 that are not on billing method 5 are passed on.
		if (plpc.getProduct().getTypeOfMerchandise() != 1 || plpc.getBillingMethod() == 5) {
			return;
		}
		lossCharge.createPeriodicalInvoiceLineNonGarment(invoiceHeader, plpc);
	}
}
