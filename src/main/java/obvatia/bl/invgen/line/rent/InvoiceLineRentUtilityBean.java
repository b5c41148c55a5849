package obvatia.bl.invgen.line.rent;

import java.sql.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.AmountPerDay;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.util.ABSDateUtils;

/** Rent quantities from the standard delivery lines (delivery standards) of a plpc. */
@Service
@Scope("prototype")
public class InvoiceLineRentUtilityBean {

	/** key separator of the delivered amounts per plpc and delivery scheme */
	public static final String KEY_SEPARATOR = "*";

	/** whether line amounts are worked out from price and quantity */
	private boolean calculateAmount = true;

	public boolean isCalculateAmount() {
		return calculateAmount;
	}

	public void setCalculateAmount(boolean calculateAmount) {
		this.calculateAmount = calculateAmount;
	}

	/** The key of the delivered amount of a plpc on a delivery scheme. */
	public static String getDelAmountKey(long plpcID, String deliverySchemeCode) {
		// A null scheme code gives the same key as having no code. For example, plpc 12 on scheme
		// "W1" gives "12*W1", and plpc 12 without a scheme gives "12*".
		return plpcID + KEY_SEPARATOR + (deliverySchemeCode == null ? "" : deliverySchemeCode);
	}

	/**
	 * Whether the line bills rent on the date: active then, when checkTemporaryStops not stopped
	 * that day or week, and when checkDeliveryWeek in a delivery week of its scheme.
	 */
	public boolean shouldBillRentFromSDL(AbstractCustomerInvoiceGenerator<?> custInvGen, StandardDeliveryLine sdl, Date date,
			boolean checkTemporaryStops, boolean checkDeliveryWeek) {
		// An inactive line is refused before its stops or delivery weeks are looked at.
		if (!sdl.isActive(date)) {
			return false;
		}
		// Any one of the three kinds of stop is enough to refuse the line. The debug message needs
		// a generator, and isDelivered passes null.
		if (checkTemporaryStops && (sdl.hasDateStop(date) || sdl.hasWeekStop(date) || sdl.hasYearWeekStop(date))) {
			if (custInvGen != null) {
				custInvGen.writeDebugMessage(5, "Standard delivery line " + sdl.getID() + " has a temporary stop on " + date);
			}
			return false;
		}
		// A line without a delivery scheme always passes the delivery week check.
		if (checkDeliveryWeek && sdl.getDeliveryScheme() != null) {
			return DeliverySchemeProcedures.isWeekDeliveryWeek(ABSDateUtils.getYearNumberOfWeek(date), ABSDateUtils.getWeekNumber(date),
					sdl.getDeliveryScheme().getFrequency(), sdl.getDeliveryScheme().getOffsetWeek());
		}
		return true;
	}

	/** The standard amount of the line for the weekday of the date; 0 when it is not delivered that day. */
	public long getAmountOnDay(StandardDeliveryLine sdl, Date date) {
		if (sdl.getAllAmounts() == null) {
			return 0;
		}
		// The first amount for the weekday wins, and later entries for the same day are ignored.
		// Every element is cast, so the list may only hold AmountPerDay.
		int day = ABSDateUtils.getABSDayOfWeek(date);
		for (Object o : sdl.getAllAmounts()) {
			AmountPerDay amount = (AmountPerDay) o;
			if (amount.getDayNumber() == day) {
				return amount.getAmount();
			}
		}
		return 0;
	}

	/**
	 * The rent quantity of the lines billing rent on the date: each line's fixed rent quantity, or
	 * without one its standard amount of that weekday.
	 */
	public int calculateRentQtyFromSDL(AbstractCustomerInvoiceGenerator<?> custInvGen, Date date, List<StandardDeliveryLine> sdls) {
		int quantity = 0;
		if (sdls == null) {
			return 0;
		}
		for (StandardDeliveryLine sdl : sdls) {
			if (shouldBillRentFromSDL(custInvGen, sdl, date, true, true)) {
				// A fixed rent quantity above 0 replaces the weekday amount, which is narrowed
				// from long to int. For example, fixed 0 with a Monday amount of 10 adds 10, while
				// fixed 4 adds 4 whatever the amount is.
				quantity += sdl.getFixedRentQuantity() > 0 ? sdl.getFixedRentQuantity() : (int) getAmountOnDay(sdl, date);
			}
		}
		if (custInvGen != null) {
			custInvGen.writeDebugMessage(5, "Rent quantity from standard delivery lines: " + quantity);
		}
		return quantity;
	}

	/** The codes of the delivery schemes of the lines active on the date, comma separated. */
	public String calculateDelSchemeFromSDL(Date date, List<StandardDeliveryLine> sdls) {
		if (sdls == null) {
			return null;
		}
		// First-seen order is kept and duplicate codes are dropped, so lines on W1, W2 and W1 give
		// "W1,W2". Stops and delivery weeks are not checked here.
		Set<String> codes = new LinkedHashSet<>();
		for (StandardDeliveryLine sdl : sdls) {
			if (sdl.isActive(date) && sdl.getDeliveryScheme() != null && sdl.getDeliveryScheme().getCode() != null) {
				codes.add(sdl.getDeliveryScheme().getCode());
			}
		}
		// Gives null, not an empty string, when no active line has a scheme code.
		return codes.isEmpty() ? null : String.join(",", codes);
	}

	/** The number of weekdays the lines active on the date deliver on. */
	public int countDeliveryDays(List<StandardDeliveryLine> sdls, Date date) {
		// Each weekday is counted once across all lines. Two lines delivering on Monday and one on
		// Tuesday give 2. Stops and delivery weeks are not checked.
		Set<Integer> days = new LinkedHashSet<>();
		if (sdls != null) {
			for (StandardDeliveryLine sdl : sdls) {
				if (!sdl.isActive(date) || sdl.getAllAmounts() == null) {
					continue;
				}
				for (Object o : sdl.getAllAmounts()) {
					AmountPerDay amount = (AmountPerDay) o;
					if (amount.getAmount() > 0) {
						days.add(amount.getDayNumber());
					}
				}
			}
		}
		return days.size();
	}

	/** Whether any line active on the date and not stopped delivers something on its weekday. */
	public boolean isDelivered(Date date, List<StandardDeliveryLine> sdls) {
		if (sdls == null) {
			return false;
		}
		for (StandardDeliveryLine sdl : sdls) {
			// Stops are checked, but delivery weeks are not.
			if (shouldBillRentFromSDL(null, sdl, date, true, false) && getAmountOnDay(sdl, date) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The delivered amount of the lines' plpcs on their delivery schemes, from the amounts per key
	 * (see getDelAmountKey); removeCounted takes the counted keys out so they are counted once.
	 */
	public int calculateDeliveredAmount(List<StandardDeliveryLine> sdls, Map<String, Integer> delAmountsPerScheme, boolean removeCounted) {
		// An empty map gives 0 and is left unchanged.
		if (sdls == null || delAmountsPerScheme == null || delAmountsPerScheme.isEmpty()) {
			return 0;
		}
		int amount = 0;
		Set<String> counted = new LinkedHashSet<>();
		for (StandardDeliveryLine sdl : sdls) {
			String key = getDelAmountKey(sdl.getProductListPerCustomerID(),
					sdl.getDeliveryScheme() != null ? sdl.getDeliveryScheme().getCode() : null);
			// Lines with the same plpc and scheme are counted once. Two lines of plpc 12 on W1,
			// with "12*W1" mapped to 5, add 5, not 10.
			if (counted.add(key)) {
				Integer delivered = delAmountsPerScheme.get(key);
				if (delivered != null) {
					amount += delivered;
				}
			}
		}
		// Keys are removed only after summing. A later call with the same map then no longer finds
		// them, whether or not they had a value.
		if (removeCounted) {
			counted.forEach(delAmountsPerScheme::remove);
		}
		return amount;
	}

	/**
	 * Adds the quantity to the invoice line addition of the wearer employment, week and sequence,
	 * making one when there is none.
	 */
	@SuppressWarnings("unchecked")
	public void insertOrUpdateInvoiceLineAddition(List invoiceLineAdditions, WearerEmployment wearerEmployment, int year, int week,
			double quantity, Integer sequence, boolean extended) {
		// A null sequence is stored and matched as 0.
		int seq = sequence == null ? 0 : sequence;
		// Every element is cast, so the list may only hold InvoiceLineAddition.
		for (Object o : invoiceLineAdditions) {
			InvoiceLineAddition addition = (InvoiceLineAddition) o;
			// Wearer employments are compared by ID. Two null wearer employments match each other.
			if (addition.getYear() == year && addition.getWeek() == week && addition.getSequenceNumber() == seq
					&& (addition.getWearerEmployment() == null ? wearerEmployment == null
							: wearerEmployment != null && addition.getWearerEmployment().getID() == wearerEmployment.getID())) {
				addition.setQuantity(addition.getQuantity() + quantity);
				// Once any call sets extended, it stays set.
				addition.setExtended(addition.isExtended() || extended);
				return;
			}
		}
		InvoiceLineAddition addition = new InvoiceLineAddition();
		addition.setWearerEmployment(wearerEmployment);
		addition.setYear(year);
		addition.setWeek(week);
		addition.setSequenceNumber(seq);
		addition.setQuantity(quantity);
		addition.setExtended(extended);
		invoiceLineAdditions.add(addition);
	}
}
