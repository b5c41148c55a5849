/*
 * Bills loss charges for the plpcs of the OLD_PLPC collection by handing each plpc to an
 * InvoiceLineLossCharge_Garments bean, so the lines are built the way that generator builds them.
 * The delegate is fetched once per instance through Main.getBean and is re-initialized with every
 * header. That initialization has to happen before the per-plpc calls that use it.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/** Loss charges of garments of the customer's inactive plpcs, made as the loss charges of active plpcs. */
@Service
@Scope("prototype")
public class InvoiceLineLossCharge_oldPLPCforUS extends AbstractInvoiceLineGenerator_PLPCbased {

	/**
	 * Delegate; it stays null until the first initializeMainData, so doGenerateDirectLines depends
	 * on that call having run.
	 */
	private InvoiceLineLossCharge_Garments lossCharge;

	public InvoiceLineLossCharge_oldPLPCforUS() {
		super(9, 33);
	}

	@Override
	protected CustomerCollection getPLPCCollection() {
		return CustomerCollection.OLD_PLPC;
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return InvoiceLineGenerator.LOSS_CHARGE_OLD_PLPC.getName();
	}

	@Override
	public void initializeMainData(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		super.initializeMainData(invoiceHeader);
		if (lossCharge == null) {
			lossCharge = Main.getBean(InvoiceLineLossCharge_Garments.class);
		}
		// Re-initialized for each header so the delegate works on the same header as this
		// generator.
		lossCharge.initializeMainData(invoiceHeader);
	}

	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		lossCharge.doGenerateDirectLines(plpc, invoiceHeader);
	}
}
