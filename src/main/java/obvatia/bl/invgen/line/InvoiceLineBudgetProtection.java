package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;

/** Budget protection (BUDGETPROTECTION): for each plpc protected by the customer's budget protection, on its billing day, a line per protected component (1 loss, 2 maintenance, 3 repair, 4 setup, 5 emblem) of its inventory in circulation at the component's price. */
@Service
@Scope("prototype")
public class InvoiceLineBudgetProtection extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineBudgetProtection() {
		// Subtype 20 is a base: each component's line gets 20 plus the component number, so 21 to
		// 25.
		super(11, 20);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return InvoiceLineGenerator.BUDGET_PROTECTION.getName();
	}

	/** components of a budget protection */
	public static final int LOSS = 1;
	public static final int MAINTENANCE = 2;
	public static final int REPAIR = 3;
	public static final int SETUP = 4;
	public static final int EMBLEM = 5;

	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		PLPCBudgetProtection protection = plpc.getPlpcBudgetProtection();
		if (!hasModule(ABSModules.BUDGETPROTECTION) || customer.getCustomerBudgetProtection() == null || protection == null
				|| !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) || plpc.getInventoryInCirc() <= 0) {
			return;
		}
		// Index 0 is a filler, so the array index equals the component number.
		boolean[] components = { false, protection.isGarmentLoss(), protection.isGarmentMaintenance(), protection.isGarmentRepair(),
				protection.isGarmentSetup(), protection.isGarmentEmblem() };
		for (int component = LOSS; component <= EMBLEM; component++) {
			if (!components[component]) {
				continue;
			}
			// When no price is found the line is still made, at -999.0.
			Double price = getBudgetProtectionPrice(customer, invoiceHeader, plpc, component);
			InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(),
					plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
					price != null ? price : -999.0, 0, 0, plpc.getInventoryInCirc(), plpc.getInventoryInCirc(), true, taxGroup, specialCharges,
					custSpecChargeAmounts, 0, true, plpc.getProcessBU_ID(), plpc, false);
			addLine(invoiceHeader, line, invoiceLineSubType + component);
		}
	}

	/** The customer's budget protection price of the component for the plpc's product and size on the invoice date; null when none. */
	public Double getBudgetProtectionPrice(Customer customer, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, int budgetProtectionType)
			throws ServerArchipelException {
		GenericPrice price = pdPrices.findBudgetProtectionPrice(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
				budgetProtectionType, invoiceHeader.getInvoiceDate());
		// Returns null, not 0, when there is no price, so callers must check for null before
		// unboxing.
		return price != null ? price.getPrice() : null;
	}

	/** Numbers the line, marks its subtype and puts it on the header. */
	private void addLine(InvoiceHeader invoiceHeader, InvoiceLineProduct line, long subType) {
		line.setInvoiceLineSubType(subType);
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invoiceHeader.getInvoiceLines().add(line);
	}
}
