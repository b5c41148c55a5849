package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SoilReasonability;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/** Auto replacement charge (source replacement charge): for each plpc with a source method, on its billing day, the part (its source percentage) of the quantity the method names at the replacement price: 1 the rent billed, 2 the delivered quantity, 3 the inventory, 5 the soil count, 6 a fixed quantity. Method 4 is charged with the rent line. */
@Service
@Scope("prototype")
public class InvoiceLineAutoReplace extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineAutoReplace() {
		super(8, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return InvoiceLineGenerator.AUTO_REPLACE.getName();
	}

	/** price type of replacement prices */
	public static final int PRICETYPE_REPLACEMENT = 3;

	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Source methods below 1 and method 4 make no line here, nor do days the plpc is not
		// billed.
		if (plpc.getSrcMethod() <= 0 || plpc.getSrcMethod() == 4 || !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
			return;
		}
		double base;
		float percentage;
		switch (plpc.getSrcMethod()) {
		case 1:
			// Reads rent lines already on the header, so the rent lines must be generated first;
			// otherwise the base is 0 and no line is made.
			base = billedRent(plpc, invoiceHeader);
			percentage = plpc.getSrcPercentageBilledQty();
			break;
		case 2:
			base = delivered(plpc, invoiceHeader);
			percentage = plpc.getSrcPercentageDeliveredQty();
			break;
		case 3:
			base = plpc.getInventoryInCirc();
			percentage = plpc.getSrcPercentageInventory();
			break;
		case 5:
			// The soil count is taken for the current business unit and the invoice date's ABS day
			// of week. Without a record the base is 0.
			SoilReasonability soil = pdSoilTicketLine.getSoilReasonability(session.getCurrentBusinessUnit().getID(), customer.getID(),
					plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					ABSDateUtils.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));
			base = soil != null ? soil.getCurrentQty() : 0;
			percentage = plpc.getSrcPercentageSoilCount();
			break;
		case 6:
			base = plpc.getSrcQuantity();
			// Method 6 charges the fixed quantity in full.
			percentage = 100;
			break;
		default:
			return;
		}
		// Rounded half up to whole pieces. For example, a base of 7 at 15% is 1.05, giving 1; a
		// base of 3 at 10% is 0.3, giving 0 and no line.
		int quantity = (int) Math.round(base * percentage / 100);
		if (quantity <= 0) {
			return;
		}
		InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
				plpc.getCurrentPriceValue(PRICETYPE_REPLACEMENT), 0, 0, quantity, plpc.getInventoryInCirc(), true, taxGroup, specialCharges,
				custSpecChargeAmounts, plpc.getCurrentPriceValue(PRICETYPE_REPLACEMENT), true, plpc.getProcessBU_ID(), plpc, false);
		addLine(invoiceHeader, line, invoiceLineSubType);
	}

	/** the rent quantity billed on this invoice for the plpc */
	private double billedRent(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) {
		double quantity = 0;
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			// Only product lines of type 1 with this plpc's ID count. Lines without a plpc are
			// left out.
			if (line instanceof InvoiceLineProduct && line.getInvoiceLineType() != null && line.getInvoiceLineType().getType() == 1
					&& ((InvoiceLineProduct) line).getProductListPerCustomer() != null
					&& ((InvoiceLineProduct) line).getProductListPerCustomer().getID() == plpc.getID()) {
				quantity += line.getBilledQty();
			}
		}
		return quantity;
	}

	/** the quantity of the plpc delivered on the invoice date */
	@SuppressWarnings("unchecked")
	private double delivered(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		double quantity = 0;
		// Free of charge lines count here as well, because no free of charge reason is checked.
		for (PackingNote note : (java.util.List<PackingNote>) custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE)) {
			if (note.getAllPackingNoteLines() == null || ABSDateUtils.compareSQLDates(note.getDeliveryDate(), invoiceHeader.getInvoiceDate()) != 0) {
				continue;
			}
			for (PackingNoteLine line : note.getAllPackingNoteLines()) {
				if (invoiceLineUtilityBean.lineBelongToPLPC(plpc, line.getProduct(), line.getSizeDefinition(), line.getFinishingMethod())) {
					quantity += line.getDeliveredAmount();
				}
			}
		}
		return quantity;
	}

	/** Numbers the line, marks its subtype and puts it on the header. */
	private void addLine(InvoiceHeader invoiceHeader, InvoiceLineProduct line, long subType) {
		line.setInvoiceLineSubType(subType);
		// The number comes from the shared counter of invoiceEntities, so lines are numbered in
		// the order all generators add them.
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invoiceHeader.getInvoiceLines().add(line);
	}
}
