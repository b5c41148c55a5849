package obvatia.bl.invgen.line.wash;

import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * Wash charges: for each plpc invoiced for wash, what was delivered on the invoice date (on a
 * periodical invoice: on its delivery notes), free of charge deliveries apart, at its wash price. Plpcs of billing method 4 are noted with whether the
 * invoice date is their billing day; with BM4BILLONBDAYONLY they are only billed on it.
 */
@Service
@Scope("prototype")
public class InvoiceLineWashGenerator extends AbstractInvoiceLineGenerator_PLPCbased {

	/** price type of wash prices */
	public static final int PRICETYPE_WASH = 1;
	/** billing method of wash per delivery */
	public static final int BILLING_METHOD_WASH = 4;

	public InvoiceLineWashGenerator() {
		super(2, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return InvoiceLineGenerator.WASH.getName();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!plpc.shouldInvoice(invoiceLineType, invoiceLineSubType)) {
			return;
		}
		Date date = invoiceHeader.getInvoiceDate();
		// Found before the billing method check, because the extend flag also needs it.
		boolean billingDay = plpc.isBilledOnDate(date);
		if (plpc.getBillingMethod() == BILLING_METHOD_WASH) {
			// Recorded for every billing method 4 plpc, even when it is not billed below.
			invoiceEntities.getBm4PlpcBillingDay().put(plpc.getID(), billingDay);
			if (settingsAndModules.getBm4BillOnBDayOnly() == 1 && !billingDay) {
				return;
			}
		}
		// a direct invoice takes what was delivered on its date, a periodical one its delivery notes of the period
		boolean onlyInvoiceDate = invoiceHeader.getInvoiceFrequency() == null
				|| invoiceHeader.getInvoiceFrequency().getID() == InvoiceEntities.DIRECT_INVOICE_FREQUENCY_ID;
		int delivered = 0;
		int deliveredFree = 0;
		for (PackingNote note : (List<PackingNote>) custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE)) {
			// Notes without lines are skipped. Billing method 4 plpcs take notes of every date,
			// even on a direct invoice.
			if (note.getAllPackingNoteLines() == null
					|| (onlyInvoiceDate && plpc.getBillingMethod() != BILLING_METHOD_WASH && ABSDateUtils.compareSQLDates(note.getDeliveryDate(), date) != 0)) {
				continue;
			}
			for (PackingNoteLine line : note.getAllPackingNoteLines()) {
				if (!invoiceLineUtilityBean.lineBelongToPLPC(plpc, line.getProduct(), line.getSizeDefinition(), line.getFinishingMethod())) {
					continue;
				}
				// Any free of charge reason counts the amount apart.
				if (line.getFreeOfChargeReason() == null) {
					delivered += line.getDeliveredAmount();
				} else {
					deliveredFree += line.getDeliveredAmount();
				}
			}
		}
		// No line is made when nothing at all was delivered.
		if (delivered == 0 && deliveredFree == 0) {
			return;
		}
		boolean extend = settingsAndModules.isDeliveryDaysUS() ? billingDay : customer.getPaymentMethod() == 1;
		// The first quantity includes free deliveries and the second does not. 10 paid and 2 free
		// give 12 and 10.
		InvoiceLineProduct washLine = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
				plpc.getCurrentPriceValue(PRICETYPE_WASH), plpc.getCurrentDiscountValue(PRICETYPE_WASH), delivered + deliveredFree, delivered,
				plpc.getInventoryInCirc(), extend, taxGroup, specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true,
				plpc.getProcessBU_ID(), plpc, false);
		// The size group price is set before the line is numbered and added.
		setSpecialSizeGroupPrice(washLine, plpc, invoiceHeader, PRICETYPE_WASH);
		washLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invoiceHeader.getInvoiceLines().add(washLine);
	}
}
