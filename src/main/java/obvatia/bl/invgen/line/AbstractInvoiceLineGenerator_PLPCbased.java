package obvatia.bl.invgen.line;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SessionCache;

/**
 * A line generator that goes through the customer's product list (plpc) and makes the lines of one
 * plpc at a time, with the customer's tax group and special charges of its invoice line type.
 */
public abstract class AbstractInvoiceLineGenerator_PLPCbased extends AbstractInvoiceLineGenerator {

	/** The line generators by the name they log their work under. */
	public enum InvoiceLineGenerator {
		RENT("Rent"),
		RENT_BM6("Rent billing method 6"),
		RENT_WEARER("Rent per wearer"),
		RENT_AUTO_REPLACEMENT("Rent auto replacement"),
		RENTAL_CHARGE_LOST_GARMENTS("Rental charge for lost garments"),
		WASH("Wash"),
		REPLACE("Replacement"),
		REPLACE_LOSS("Replacement of loss"),
		AUTO_REPLACE("Auto replacement"),
		LOSS_CHARGE_GARMENTS("Loss charge garments"),
		LOSS_CHARGE_OLD_PLPC("Loss charge of inactive plpcs"),
		LOSS_CHARGE_UNRELATED_LOAN("Loss charge unrelated loan"),
		LOSS_OLD_PLPC("Loss"),
		IMAGE_CARE("Image care"),
		BUDGET_PROTECTION("Budget protection"),
		GARMENT_INSURANCE("Garment insurance"),
		CUSTOM_GARMENT_CHARGE("Custom garment charge"),
		OVERUSE("Overuse");

		private final String name;

		InvoiceLineGenerator(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	protected Customer customer;
	protected TaxGroup taxGroup;
	protected List<SpecialCharge> specialCharges;
	protected HashMap<SpecialCharge, Double> custSpecChargeAmounts;
	/** depreciation percentage applied to loss prices when no depreciation scheme applies */
	protected double amountToMinus = 100.0;
	protected double price;
	protected double discount;

	protected AbstractInvoiceLineGenerator_PLPCbased(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	/** The name the generator logs its work under. */
	protected abstract String getInvoiceLineGeneratorName();

	/** Makes the lines of one plpc. */
	public abstract void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** The customer collection holding the plpcs the generator goes through. */
	protected CustomerCollection getPLPCCollection() {
		return CustomerCollection.PLPC;
	}

	/** Makes the lines of each plpc of the customer active on the invoice date. */
	@SuppressWarnings("unchecked")
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		initializeMainData(invoiceHeader);
		if (!custInvGen.isInvoiceLineTypeDefined(invoiceLineType)) {
			return;
		}
		custInvGen.writeDebugMessage(1, "Create " + getInvoiceLineGeneratorName() + " lines");
		// The cast is unchecked. An override of getPLPCCollection naming a collection of another
		// element type fails in the loop.
		List<ProductListPerCustomer> plpcs = (List<ProductListPerCustomer>) custInvGen.getInitialCollection(getPLPCCollection());
		// A copy is iterated so that line generation may change the collection while it runs.
		for (ProductListPerCustomer plpc : new ArrayList<>(plpcs)) {
			// The active-on-date filter applies only to the default PLPC collection. Generators
			// naming another collection get every plpc, inactive ones included.
			if (getPLPCCollection() == CustomerCollection.PLPC && !plpc.isActive(invoiceHeader.getInvoiceDate())) {
				continue;
			}
			loggingPLPCDetails(plpc);
			doGenerateDirectLines(plpc, invoiceHeader);
		}
	}

	/**
	 * Takes up the customer invoice generator of the session and the customer of the header, with
	 * the tax group and special charges of the generator's invoice line type.
	 */
	public void initializeMainData(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// the customer invoice generator of the session is the one whose invoice is being made
		AbstractCustomerInvoiceGenerator<?> current = (AbstractCustomerInvoiceGenerator<?>) SessionCache.getSessionVariable(
				AbstractCustomerInvoiceGenerator.class, AbstractCustomerInvoiceGenerator.SESSION_VARIABLE);
		// The session's generator replaces any set earlier. An earlier one is kept only when the
		// session holds none.
		if (current != null) {
			custInvGen = current;
		}
		if (custInvGen == null) {
			throw new ServerArchipelException("No customer invoice generator for the " + getClass().getSimpleName());
		}
		invoiceEntities = custInvGen.getInvoiceEntities();
		settingsAndModules = custInvGen.getSettingOrModule();
		customer = invoiceHeader.getCustomer();
		// This stays null when the customer has no tax group for this line type.
		taxGroup = getTaxGroupOfLineType(invoiceHeader);
		List<SpecialCharge> charges = invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(invoiceLineType);
		specialCharges = charges != null ? charges : new ArrayList<>();
		custSpecChargeAmounts = new HashMap<>();
		for (SpecialCharge charge : specialCharges) {
			custSpecChargeAmounts.put(charge, getSpecialChargeValue(charge, invoiceHeader.getInvoiceDate()));
		}
	}

	private TaxGroup getTaxGroupOfLineType(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		InvoiceLineTaxes invoiceLineTaxes = getBean(InvoiceLineTaxes.class);
		HashMap<Integer, TaxGroup> taxGroups = invoiceLineTaxes.getTaxGroupPerInvoiceLineType(custInvGen, null, invoiceHeader.getCustomer().getID(),
				invoiceHeader.getCustomer().getCountry() != null ? invoiceHeader.getCustomer().getCountry().getID() : -1, false);
		return taxGroups != null ? taxGroups.get(invoiceLineType) : null;
	}

	/** The special charge's amount (fixed charges) or percentage on the date: the new value from its start date on, else the old one. */
	protected static double getSpecialChargeValue(SpecialCharge charge, Date date) {
		// A null start date always gives the new value. A start date equal to the invoice date
		// also gives the new value: with a start on the 1st, an invoice on the 1st takes the new
		// value and one on the day before takes the old.
		boolean newValue = charge.getStartDate() == null || ABSDateUtils.compareSQLDates(charge.getStartDate(), date) <= 0;
		// Fixed charges yield amounts and others yield percentages. Both end up in the same map,
		// so users must check isFixedAmount to read the value.
		if (charge.isFixedAmount()) {
			return newValue ? charge.getNewAmount() : charge.getOldAmount();
		}
		return newValue ? charge.getNewPercentage() : charge.getOldPercentage();
	}
}
