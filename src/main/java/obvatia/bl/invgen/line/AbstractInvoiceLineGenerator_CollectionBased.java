package obvatia.bl.invgen.line;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SessionCache;

/**
 * A line generator that makes a line of each record of a customer collection (issues, repairs,
 * charges, ...), numbered and with the tax group of its line type.
 *
 * @param <E> the kind of record
 */
public abstract class AbstractInvoiceLineGenerator_CollectionBased<E> extends AbstractInvoiceLineGenerator {

	/** price type of wash prices */
	public static final int PRICETYPE_WASH = 1;
	/** price type of rent prices */
	public static final int PRICETYPE_RENT = 2;
	/** price type of replacement (loss) prices */
	public static final int PRICETYPE_REPLACEMENT = 3;
	/** price type of sales prices */
	public static final int PRICETYPE_SALES = 4;

	/**
	 * These fields are filled anew by initializeCustomerData on each call and keep the last
	 * invoice's values until the next call.
	 */
	protected Customer customer;
	protected List<SpecialCharge> specialCharges;
	protected HashMap<SpecialCharge, Double> custSpecChargeAmounts;

	protected AbstractInvoiceLineGenerator_CollectionBased(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	/** the collection whose records are invoiced; null for a generator that makes at most one line for the invoice itself (E is then InvoiceHeader) */
	protected abstract CustomerCollection getCollection();

	/** The line of the record, not yet on the header; null when the record gives no line. */
	protected abstract InvoiceLine createLine(E record, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** Whether the lines are left to a later invoice (handling charge settings). */
	protected boolean isSkipped() {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// This must run before the defined check, because custInvGen comes from the session here.
		initializeCustomerData(invoiceHeader);
		if (!custInvGen.isInvoiceLineTypeDefined(invoiceLineType) || isSkipped()) {
			return;
		}
		// With no collection, the header itself is the only record, so createLine receives the
		// header cast to E.
		List<?> records = getCollection() != null ? custInvGen.getInitialCollection(getCollection()) : Collections.singletonList(invoiceHeader);
		custInvGen.writeDebugMessage(1, getClass().getSimpleName() + ": " + records.size() + " records");
		// A copy is iterated so that createLine may change the customer collection without a
		// ConcurrentModificationException.
		for (Object record : new ArrayList<>(records)) {
			// The cast is unchecked. A record of the wrong type fails with a ClassCastException
			// inside createLine, not here.
			InvoiceLine line = createLine((E) record, invoiceHeader);
			if (line != null) {
				addLine(invoiceHeader, line);
			}
		}
	}

	/** Takes up the customer invoice generator of the session, the customer and its special charges of the line type. */
	protected void initializeCustomerData(InvoiceHeader invoiceHeader) throws ServerArchipelException {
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
		List<SpecialCharge> charges = invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(invoiceLineType);
		// A line type with no special charges gets an empty list, so later loops need no null
		// check.
		specialCharges = charges != null ? charges : new ArrayList<>();
		custSpecChargeAmounts = new HashMap<>();
		for (SpecialCharge charge : specialCharges) {
			// Amounts are fixed once per call for the invoice date, not for each line.
			custSpecChargeAmounts.put(charge, AbstractInvoiceLineGenerator_PLPCbased.getSpecialChargeValue(charge, invoiceHeader.getInvoiceDate()));
		}
	}

	/** Numbers the line, gives it the tax group of its type and puts it on the header (once). */
	protected void addLine(InvoiceHeader invoiceHeader, InvoiceLine line) throws ServerArchipelException {
		// A subtype already set on the line is kept. Zero counts as unset and takes the
		// generator's subtype.
		line.setInvoiceLineSubType(line.getInvoiceLineSubType() != 0 ? line.getInvoiceLineSubType() : invoiceLineSubType);
		// A number is taken on every call, so adding a line already on the header renumbers it and
		// uses up a number.
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		if (line.getTaxGroup() == null) {
			attachTaxGroupToInvoiceLine(invoiceHeader, line);
		}
		// The contains check keeps a line added twice from appearing twice on the header.
		if (!invoiceHeader.getInvoiceLines().contains(line)) {
			invoiceHeader.getInvoiceLines().add(line);
		}
	}

	/**
	 * Whether lines of the merchandise type (1 linen, 2 garments) are billed now: with US delivery
	 * days on the customer's billing days of that type, else for payment method 1.
	 */
	protected boolean isExtend(InvoiceHeader invoiceHeader, int typeOfMerchandise) {
		Date date = invoiceHeader.getInvoiceDate();
		// With US delivery days the decision follows the billing days for the type. Otherwise only
		// payment method 1 bills, whatever the type.
		if (settingsAndModules.isDeliveryDaysUS()) {
			return typeOfMerchandise == 1 ? customer.isBilledLinenOnDate(date) : customer.isBilledGarmOnDate(date);
		}
		return customer.getPaymentMethod() == 1;
	}

	/** A product line of the generator's type at the price for the quantity (not yet on the header). */
	protected InvoiceLineProduct createLine(InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, double price, double quantity, boolean extend, ProductListPerCustomer plpc) throws ServerArchipelException {
		invoiceLineUtilityBean.loadProductFromList(product);
		invoiceLineUtilityBean.loadSizeDefinitionFromList(sizeDefinition);
		invoiceLineUtilityBean.loadFinishingMethodFromList(finishingMethod);
		// With no plpc there is no custom code or description, and the billing method is 0. The
		// quantity is passed for both quantity arguments.
		return createProductInvoiceLineUS(invoiceHeader, product, sizeDefinition, finishingMethod, plpc != null ? plpc.getCustomCode() : null,
				plpc != null ? plpc.getCustomDescription() : null, plpc != null ? plpc.getBillingMethod() : 0, 0, price, 0, quantity, quantity,
				0, extend, null, specialCharges, custSpecChargeAmounts, 0, true, processBusinessUnitID(invoiceHeader), plpc, false);
	}

	/** The price of the type for the customer's product, size and finishing method on the invoice date; -999.0 when none. */
	protected double findPrice(int priceType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod) throws ServerArchipelException {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setCustomerID(customer.getID());
		plpc.setProduct(product);
		plpc.setSizeDefinition(sizeDefinition);
		plpc.setFinishingMethod(finishingMethod);
		obvatia.bl.customer.GenericPrice price = pdPrices.findPrice(priceType, plpc, invoiceHeader.getInvoiceDate(), false);
		// -999.0 marks "no price". Callers must test for it before using the result as a price.
		return price != null ? price.getPrice() : -999.0;
	}

	protected long processBusinessUnitID(InvoiceHeader invoiceHeader) {
		if (invoiceHeader.getInvoiceBusinessUnit() != null) {
			return invoiceHeader.getInvoiceBusinessUnit().getID();
		}
		// The result is -1 when neither the header nor the session has a business unit.
		return session != null && session.getCurrentBusinessUnit() != null ? session.getCurrentBusinessUnit().getID() : -1;
	}

	/** the first day (ABS day 1) of the week of the date */
	protected static Date weekStart(Date date) {
		// For example, a date whose ABS day of week is 3 moves 1 - 3 = -2 days, onto day 1. A
		// day-1 date stays as it is.
		return ABSDateUtils.getDatePlusDays(date, 1 - ABSDateUtils.getABSDayOfWeek(date));
	}
}
