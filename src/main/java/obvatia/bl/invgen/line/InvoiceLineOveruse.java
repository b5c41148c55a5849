/*
 * Adds material billing lines for a plpc under budget protection. The caller passes in the
 * customer generator, invoice entities, plpc, bill quantity and rent price; no collection or plpc
 * loop drives it. doProcess stores the caller's objects in the inherited fields and then makes up
 * to two lines. Material maintenance uses the plpc's specific percentage or else the customer's,
 * and material loss uses the plpc's percentage. Each price is that percentage of the rent price
 * rounded to the currency's decimals, and each line is taxed, numbered and appended to the header.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

/**
 * Material billing of budget protection on rented linen: the material maintenance percentage (the
 * plpc's own, else the customer's) and the plpc's material loss percentage of the rent price, for
 * the rent quantity.
 */
@Service
@Scope("prototype")
public class InvoiceLineOveruse extends AbstractInvoiceLineGenerator {

	/** invoice line subtype of material maintenance */
	public static final int SUBTYPE_MATERIAL_MAINTENANCE = 19;
	/** invoice line subtype of material loss */
	public static final int SUBTYPE_MATERIAL_LOSS = 26;

	public InvoiceLineOveruse() {
		super(11, SUBTYPE_MATERIAL_MAINTENANCE);
	}

	public void doProcess(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
			ProductListPerCustomer plpc, int billQuantity, double rentPrice) throws ServerArchipelException {
		// createMaterialLine reads custInvGen and invoiceEntities from these fields, so they are
		// set before anything else.
		this.custInvGen = custInvGen;
		this.invoiceEntities = invoiceEntities;
		this.settingsAndModules = custInvGen.getSettingOrModule();
		// A rent price of -999.0, the value used here for a missing price, stops both lines.
		if (!custInvGen.isInvoiceLineTypeDefined(invoiceLineType) || rentPrice == -999.0) {
			return;
		}
		PLPCBudgetProtection protection = plpc.getPlpcBudgetProtection();
		// A plpc maintenance percentage of -999.0 falls back to the customer's budget protection
		// percentage.
		double maintenance = protection.getMmpSpecificPercentage() != -999.0 ? protection.getMmpSpecificPercentage()
				: invoiceHeader.getCustomer().getCustomerBudgetProtection().getMaterialMaintenancePercentage();
		createMaterialLine(invoiceHeader, plpc, billQuantity, rentPrice, maintenance, SUBTYPE_MATERIAL_MAINTENANCE);
		createMaterialLine(invoiceHeader, plpc, billQuantity, rentPrice, protection.getMlpSpecificPercentage(), SUBTYPE_MATERIAL_LOSS);
	}

	private void createMaterialLine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, int billQuantity, double rentPrice, double percentage,
			int subType) throws ServerArchipelException {
		// A percentage of 0 or less makes no line, so each of the two lines can be turned off on
		// its own.
		if (percentage <= 0) {
			return;
		}
		// For example, a rent price of 20.00 at 7.5% with 2 currency decimals gives a price of
		// 1.50.
		double price = ABSNumberUtils.round(rentPrice * percentage / 100, invoiceHeader.getCurrency().getDecimals());
		// No tax group or charges are passed here; the tax group is attached right after by
		// attachTaxGroupToInvoiceLine.
		InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0, 0, billQuantity,
				plpc.getInventoryInCirc(), true, null, null, null, 0, false, plpc.getProcessBU_ID(), plpc, false);
		line.setInvoiceLineSubType(subType);
		attachTaxGroupToInvoiceLine(invoiceHeader, line);
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invoiceHeader.getInvoiceLines().add(line);
		custInvGen.writeDebugMessage(4, "Material billing " + percentage + "% of " + rentPrice + " for " + billQuantity);
	}
}
