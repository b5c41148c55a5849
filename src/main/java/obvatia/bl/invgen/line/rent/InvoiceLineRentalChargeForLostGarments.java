package obvatia.bl.invgen.line.rent;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SessionCache;

/** Rent still charged for garments charged for loss (RENTALCHARGEFORLOSTGRMT): the lost quantity at the plpc's rent price. */
@Service
@Scope("prototype")
public class InvoiceLineRentalChargeForLostGarments extends AbstractInvoiceLineGenerator {

	/** invoice line subtype of rent of lost garments */
	public static final int SUBTYPE_LOST_GARMENTS = 31;
	/** price type of rent prices */
	public static final int PRICETYPE_RENT = 2;

	/**
	 * When set, this replaces the size of the plpc on the line.
	 */
	private SizeDefinition sizeDefinition;
	/**
	 * A value of zero or below gives no line.
	 */
	private int billQuantity;
	private WearerEmployment wearerEmployment;

	public InvoiceLineRentalChargeForLostGarments() {
		super(1, SUBTYPE_LOST_GARMENTS);
	}

	/** Takes up the customer invoice generator of the session and its invoice data. */
	public void initializeMainData(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// the customer invoice generator of the session is the one whose invoice is being made
		AbstractCustomerInvoiceGenerator<?> current = (AbstractCustomerInvoiceGenerator<?>) SessionCache.getSessionVariable(
				AbstractCustomerInvoiceGenerator.class, AbstractCustomerInvoiceGenerator.SESSION_VARIABLE);
		// The session's generator replaces any generator already held. Without one in the session,
		// the earlier generator is kept.
		if (current != null) {
			custInvGen = current;
		}
		// Without any generator there are no invoice entities or settings to read.
		if (custInvGen == null) {
			throw new ServerArchipelException("No customer invoice generator for the rental charge of lost garments");
		}
		invoiceEntities = custInvGen.getInvoiceEntities();
		settingsAndModules = custInvGen.getSettingOrModule();
	}

	/** The rent line of the lost quantity, numbered and on the header. */
	public void createDetailsAndGenerateDirectLines(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException {
		if (billQuantity <= 0 || !isInvoiceLineTypeDefined(invoiceLineType)) {
			return;
		}
		// Uses the rent price and discount of the plpc. The bill quantity fills both quantity
		// fields.
		InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), sizeDefinition != null ? sizeDefinition : plpc.getSizeDefinition(),
				plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
				plpc.getCurrentPriceValue(PRICETYPE_RENT), plpc.getCurrentDiscountValue(PRICETYPE_RENT), 0, billQuantity, billQuantity, true, null, null,
				null, 0, false, plpc.getProcessBU_ID(), plpc, false);
		line.setWearerEmployment(wearerEmployment);
		line.setInvoiceLineSubType(invoiceLineSubType);
		// No tax group is passed when the line is made, so it is attached here.
		attachTaxGroupToInvoiceLine(invoiceHeader, line);
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invoiceHeader.getInvoiceLines().add(line);
	}

	/**
	 * These fields keep their values between calls, so set all three before each line.
	 */
	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setBillQuantity(int billQuantity) {
		this.billQuantity = billQuantity;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}
}
