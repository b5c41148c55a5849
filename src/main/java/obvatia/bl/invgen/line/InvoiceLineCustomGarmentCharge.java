package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

/** Custom garment charge: for customers charged for custom garments whose garments are not rented per wearer (rent specification 1 or 2 charges it with the rent), for each custom garment plpc on its billing day, its inventory at the replacement price spread over the calculation weeks of its residual value scheme. */
@Service
@Scope("prototype")
public class InvoiceLineCustomGarmentCharge extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineCustomGarmentCharge() {
		super(34, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return InvoiceLineGenerator.CUSTOM_GARMENT_CHARGE.getName();
	}

	/** price type of replacement prices */
	public static final int PRICETYPE_REPLACEMENT = 3;

	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		int rentSpecification = customer.getGarmentRentSpecification();
		// Only rent specifications 1 and 2 are excluded; specification 4 is charged here.
		if (!settingsAndModules.isModuleCustomGarmentCharge() || !customer.isCustomGarmentCharge() || rentSpecification == 1 || rentSpecification == 2
				|| !plpc.getProduct().isCustomGarmentCharge() || plpc.getResidualValueScheme() == null
				|| !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) || plpc.getInventoryInCirc() <= 0) {
			return;
		}
		// Must run before the calculation weeks are read from the scheme.
		pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
		int weeks = plpc.getResidualValueScheme().getCalculationWeeks();
		double price = plpc.getCurrentPriceValue(PRICETYPE_REPLACEMENT);
		// A price of -999.0 stays -999.0, and 0 weeks also give -999.0 instead of a division by
		// zero. For example, 52.00 over 26 weeks at 2 decimals gives 2.00 per piece.
		if (price == -999.0 || weeks == 0) {
			price = -999.0;
		} else {
			price = ABSNumberUtils.round(price / weeks, invoiceHeader.getCurrency().getDecimals());
		}
		InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), 0, price, 0, 0, plpc.getInventoryInCirc(),
				plpc.getInventoryInCirc(), true, taxGroup, specialCharges, custSpecChargeAmounts, 0, true, plpc.getProcessBU_ID(), plpc, false);
		addLine(invoiceHeader, line, invoiceLineSubType);
	}

	/** Numbers the line, marks its subtype and puts it on the header. */
	private void addLine(InvoiceHeader invoiceHeader, InvoiceLineProduct line, long subType) {
		line.setInvoiceLineSubType(subType);
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invoiceHeader.getInvoiceLines().add(line);
	}
}
