/*
 * Bills rent of billing method 6 plpcs from their delivery standards. The direct entry checks the
 * billing method and initializes the rent data. Every other entry point goes straight to
 * doProcess_BM1 without these steps, so they behave alike whichever path reaches them.
 * doProcess_BM1 computes the quantity, builds one product line, tags it with the delivery scheme
 * and may add a delivery-day special charge. It then applies the special size group price and
 * appends the line with the next line number.
 */
package obvatia.bl.invgen.line.rent;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import obvatia.exceptions.ServerArchipelException;

/**
 * Rent of billing method 6: the rent quantity of the delivery standards at the rent price; with
 * more than one delivery day a week the special charge for that number of delivery days is put on
 * the line. Every billing method entry point bills the billing method 6 plpc this way.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentBM6 extends AbstractInvoiceLineRentGenerator {

	/** billing method of this rent */
	public static final int BILLING_METHOD = 6;
	public InvoiceLineRentBM6() {
		super(1, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return InvoiceLineGenerator.RENT_BM6.getName();
	}

	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Only this entry point filters on the billing method.
		if (plpc.getBillingMethod() != BILLING_METHOD) {
			return;
		}
		// On this path the plpc's rent data is initialized just before the line is made.
		initializeRentData(plpc, invoiceHeader);
		doProcess_BM1(plpc, invoiceHeader, invoiceEntities);
	}

	@Override
	public int doProcess_BM1_Frecuency(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO, ProductListPerCustomer plpc) throws ServerArchipelException {
		// The result is the quantity billed, or 0 when no line was made.
		return doProcess_BM1(plpc, invoiceHeader, invoiceEntities);
	}

	@Override
	public void doProcess_otherBM(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO param) throws ServerArchipelException {
		// This path neither checks the billing method nor initializes rent data.
		doProcess_BM1(plpc, invoiceHeader, invoiceEntities);
	}

	@Override
	public void doProcess_BM3(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO param) throws ServerArchipelException {
		doProcess_BM1(plpc, invoiceHeader, invoiceEntities);
	}

	@Override
	public void doProcessGarmentRentInvLinesPerPLPC(InvoiceEntities invoiceEntities, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			InvoiceParametersForCustomerDTO param) throws ServerArchipelException {
		doProcess_BM1(plpc, invoiceHeader, invoiceEntities);
	}

	/** The rent line of the delivery standards; returns the quantity billed. */
	@Override
	protected int doProcess_BM1(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
		Date date = invoiceHeader.getInvoiceDate();
		ArrayList<StandardDeliveryLine> sdls = invoiceEntities.getStandardDeliveryLines(custInvGen, invoiceHeader, plpc);
		int quantity = ivlRentUtilityBean.calculateRentQtyFromSDL(custInvGen, date, sdls);
		// With no quantity there is no line, no delivery scheme, no charge and no line number.
		if (quantity == 0) {
			return 0;
		}
		// With US delivery days, the line is extended only when the plpc is billed on the invoice
		// date; otherwise only for payment method 1.
		boolean extend = settingsAndModules.isDeliveryDaysUS() ? plpc.isBilledOnDate(date) : customer.getPaymentMethod() == 1;
		// Price, discount and tax group are the generator's fields. Price type 3 is passed
		// alongside, and the inventory is the plpc's inventory in circulation.
		InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
				price, discount, 0, quantity, plpc.getInventoryInCirc(), extend,
				taxGroup, specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, false);
		// The delivery scheme code is derived from the same delivery standards at the invoice
		// date.
		line.setDeliverySchemeCode(ivlRentUtilityBean.calculateDelSchemeFromSDL(date, sdls));
		int deliveryDays = ivlRentUtilityBean.countDeliveryDays(sdls, date);
		// A single delivery day adds nothing. With 3 days, the special charge registered for 3
		// delivery days is looked up, and an ID above 0 means one exists.
		if (deliveryDays > 1) {
			long specialChargeID = pdSpecialCharge.existsSpecialChargeForBM6MultipleDeliveryDays(deliveryDays);
			if (specialChargeID > 0) {
				SpecialCharge charge = new SpecialCharge(specialChargeID);
				pdSpecialCharge.loadInfo(charge);
				// The line's charge list is copied before the new charge is appended after the
				// ones already on it.
				List<SpecialCharge> charges = line.getAllSpecialCharges() != null ? new ArrayList<>(line.getAllSpecialCharges()) : new ArrayList<>();
				charges.add(charge);
				line.setAllSpecialCharges(charges);
			}
			// The message is written even when no charge was found, with an ID of 0 or less.
			custInvGen.writeDebugMessage(4, "Billing method 6: " + deliveryDays + " delivery days a week, special charge " + specialChargeID);
		}
		setSpecialSizeGroupPrice(line, plpc, invoiceHeader, 2);
		// Numbers are only taken for lines that are kept, so zero quantities leave no gaps.
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invoiceHeader.getInvoiceLines().add(line);
		return quantity;
	}
}
