package obvatia.bl.invgen.line;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.rent.InvoiceLineRentUtilityBean;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * Rent lines of a plpc by its billing method: 1 on the delivery standards (or per wearer for
 * garments), 2 on the delivered quantity with a minimum, 3 on the inventory. Before the plpc's lines
 * are made, its rent price, delivered quantities and delivery standards are read into the fields.
 */
public abstract class AbstractInvoiceLineRentGenerator extends AbstractInvoiceLineGenerator_PLPCbased {

	/** price type of rent prices */
	public static final int PRICETYPE_RENT = 2;

	/**
	 * The rent utility bean used for this plpc, chosen anew in initializeRentData.
	 */
	protected InvoiceLineRentUtilityBean iLR_UtilityBean;
	protected ArrayList<StandardDeliveryLine> standardDeliveryLines;
	protected ArrayList<PackingNote> deliveryNotes;
	/** billable quantity delivered on the invoice date */
	protected double deliveredAmount;
	/** quantity delivered on the invoice date, free of charge deliveries included */
	protected int deliveredAmountIncludingNoCharge;
	/** quantity delivered as auto replacement on the invoice date */
	protected double autoReplaceAmount;
	protected int deliveredQtyPerInventory;
	protected boolean isDeliveredQtyPerInventory;
	protected String delSchemeCode;
	protected boolean bExtend;
	/** whether the delivered quantity is still to be shown, on the first extended line */
	protected boolean firstLineExtend;
	protected Date startDayOfWeek;
	protected Date endDayOfWeek;

	protected AbstractInvoiceLineRentGenerator(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	/** Billing method 1 with rent price frequency: rent per changes per week; returns the quantity billed. */
	public abstract int doProcess_BM1_Frecuency(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO, ProductListPerCustomer plpc) throws ServerArchipelException;

	/** Billing method 1 on the delivery standards; returns the quantity billed. */
	protected abstract int doProcess_BM1(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities)
			throws ServerArchipelException;

	/** Billing methods 2 and 3. */
	public abstract void doProcess_otherBM(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO param) throws ServerArchipelException;

	/** Billing method 3 on the on-site inventory. */
	public abstract void doProcess_BM3(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO param) throws ServerArchipelException;

	/** Garment rent per wearer inventory. */
	public abstract void doProcessGarmentRentInvLinesPerPLPC(InvoiceEntities invoiceEntities, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, InvoiceParametersForCustomerDTO param) throws ServerArchipelException;

	@Override
	protected String getInvoiceLineGeneratorName() {
		return InvoiceLineGenerator.RENT.getName();
	}

	/**
	 * Garments of a customer billed per wearer (rent specification 1, 2 or 4) are billed per wearer
	 * inventory; other plpcs by billing method.
	 */
	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A plpc not invoiced for this type and subtype gets no rent line, and the fields still
		// hold the values of the plpc read before it.
		if (!plpc.shouldInvoice(invoiceLineType, invoiceLineSubType)) {
			return;
		}
		// Must run before any billing method, so the fields hold this plpc's price, deliveries and
		// standards and not the previous plpc's.
		initializeRentData(plpc, invoiceHeader);
		InvoiceParametersForCustomerDTO param = custInvGen.getParam();
		int rentSpecification = customer.getGarmentRentSpecification();
		// The garment rule comes before the billing method. Other rent specifications, such as 3,
		// fall through to the switch below.
		if (plpc.getProduct().getTypeOfMerchandise() == 2 && (rentSpecification == 1 || rentSpecification == 2 || rentSpecification == 4)) {
			doProcessGarmentRentInvLinesPerPLPC(invoiceEntities, invoiceHeader, plpc, param);
			return;
		}
		switch (plpc.getBillingMethod()) {
		case 1:
			if (plpc.isRentPriceFrequency()) {
				doProcess_BM1_Frecuency(invoiceHeader, invoiceEntities, param, plpc);
			} else {
				doProcess_BM1(plpc, invoiceHeader, invoiceEntities);
			}
			break;
		case 2:
			doProcess_otherBM(plpc, invoiceHeader, invoiceEntities, param);
			break;
		case 3:
			// Billing method 3 goes to doProcess_BM3 only with inventory billing type 3. Any other
			// inventory billing type is handled like billing method 2.
			if (plpc.getInventoryBillingType() == 3) {
				doProcess_BM3(plpc, invoiceHeader, invoiceEntities, param);
			} else {
				doProcess_otherBM(plpc, invoiceHeader, invoiceEntities, param);
			}
			break;
		// An unknown billing method makes no line and is only written to the debug log at level 4.
		default:
			custInvGen.writeDebugMessage(4, "No rent for billing method " + plpc.getBillingMethod());
		}
	}

	/** Reads the plpc's rent price, delivery standards and what was delivered on the invoice date into the fields. */
	@SuppressWarnings("unchecked")
	protected void initializeRentData(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Date invoiceDate = invoiceHeader.getInvoiceDate();
		// ivlRentUtilityBean is used when it is set; otherwise invoiceLineRentUtilityBean is used.
		iLR_UtilityBean = ivlRentUtilityBean != null ? ivlRentUtilityBean : invoiceLineRentUtilityBean;
		price = plpc.getCurrentPriceValue(PRICETYPE_RENT);
		discount = plpc.getCurrentDiscountValue(PRICETYPE_RENT);
		standardDeliveryLines = invoiceEntities.getStandardDeliveryLines(custInvGen, invoiceHeader, plpc);
		// The notes are put into a new list, so adding to or removing from deliveryNotes leaves
		// the customer collection unchanged.
		deliveryNotes = new ArrayList<>((List<PackingNote>) custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE));
		// The totals are reset for each plpc because the fields outlive this call.
		deliveredAmount = 0;
		deliveredAmountIncludingNoCharge = 0;
		autoReplaceAmount = 0;
		for (PackingNote note : deliveryNotes) {
			// Only notes delivered on the invoice date count. A note without lines is skipped.
			if (note.getAllPackingNoteLines() == null || ABSDateUtils.compareSQLDates(note.getDeliveryDate(), invoiceDate) != 0) {
				continue;
			}
			for (PackingNoteLine line : note.getAllPackingNoteLines()) {
				if (!invoiceLineUtilityBean.lineBelongToPLPC(plpc, line.getProduct(), line.getSizeDefinition(), line.getFinishingMethod())) {
					continue;
				}
				deliveredAmountIncludingNoCharge += line.getDeliveredAmount();
				// A free of charge line counts only in deliveredAmountIncludingNoCharge. For
				// example, 10 charged and 3 free give deliveredAmount 10 and 13 including no
				// charge. Auto replacement quantities are added either way.
				if (line.getFreeOfChargeReason() == null) {
					deliveredAmount += line.getDeliveredAmount();
				}
				autoReplaceAmount += line.getAutoReplacementQty();
			}
		}
		isDeliveredQtyPerInventory = settingsAndModules.isModuleDeliveredQtyPerInventory();
		// Stays 0 when the module is off.
		deliveredQtyPerInventory = 0;
		if (isDeliveredQtyPerInventory) {
			for (Object o : custInvGen.getInitialCollection(CustomerCollection.WEARERINVENTORIES)) {
				WearerInventory wi = (WearerInventory) o;
				if (invoiceLineUtilityBean.lineBelongToPLPC(plpc, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod())) {
					deliveredQtyPerInventory += wi.getDeliveredQtyPerInventory();
				}
			}
		}
		delSchemeCode = null;
		// With US delivery days, the rent is extended when the plpc is billed on the invoice date.
		// Otherwise it is extended when the customer's payment method is 1.
		bExtend = settingsAndModules.isDeliveryDaysUS() ? plpc.isBilledOnDate(invoiceDate) : customer.getPaymentMethod() == 1;
		firstLineExtend = true;
		// The week runs from ABS day 1 to day 7. For example, an invoice date on ABS day 3 gives a
		// start 2 days earlier and an end 6 days after the start.
		startDayOfWeek = ABSDateUtils.getDatePlusDays(invoiceDate, 1 - ABSDateUtils.getABSDayOfWeek(invoiceDate));
		endDayOfWeek = ABSDateUtils.getDatePlusDays(startDayOfWeek, 6);
		custInvGen.writeDebugMessage(4, "Rent: price=" + price + ", discount=" + discount + ", delivered=" + deliveredAmount
				+ ", delivered incl. no charge=" + deliveredAmountIncludingNoCharge + ", auto replacement=" + autoReplaceAmount);
	}
}
