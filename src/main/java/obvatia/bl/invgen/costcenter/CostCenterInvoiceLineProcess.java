package obvatia.bl.invgen.costcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.util.ABSNumberUtils;

/** The cost center invoice lines of an invoice line: its quantity and amount per cost center. */
@Service
public class CostCenterInvoiceLineProcess {

	/** Adds the quantity to the cost center's line, making one when there is none. */
	public void insertOrUpdateCostCenterInvoice(List costCenterInvoiceLines, CostCenter costCenter, double quantity) {
		// The delivered quantity is left as it is.
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, 0, false);
	}

	/** Adds the quantity, and when updateDelQty the delivered quantity, to the cost center's line. */
	@SuppressWarnings("unchecked")
	public void insertOrUpdateCostCenterInvoice(List costCenterInvoiceLines, CostCenter costCenter, double quantity, double deliveredQty,
			boolean updateDelQty) {
		for (Object o : costCenterInvoiceLines) {
			CostCenterInvoiceLine line = (CostCenterInvoiceLine) o;
			// Lines match on cost center ID, and two null cost centers match each other. Only the
			// first matching line is updated.
			if (CostCenterReportProcess.sameCostCenter(line.getCostCenter(), costCenter)) {
				line.setQuantity(line.getQuantity() + quantity);
				if (updateDelQty) {
					// The delivered quantity is cut to an int, so 2.9 adds 2.
					line.setDeliveredQuantity(line.getDeliveredQuantity() + (int) deliveredQty);
				}
				return;
			}
		}
		CostCenterInvoiceLine line = new CostCenterInvoiceLine();
		line.setCostCenter(costCenter);
		line.setQuantity(quantity);
		if (updateDelQty) {
			line.setDeliveredQuantity((int) deliveredQty);
		}
		costCenterInvoiceLines.add(line);
	}

	/**
	 * As insertOrUpdateCostCenterInvoice, in the list of the price and budget code; amount is added to
	 * the line's amount when addAmount.
	 */
	@SuppressWarnings("unchecked")
	public void insertOrUpdateCostCenterInvoiceHTBudget(HashMap costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity,
			double price, double deliveredQty, boolean updateDelQty, boolean addAmount, double amount, String budget, String extraKey) {
		// Null parts are taken as empty: price 12.5 with budget B1 and no extra key gives
		// "12.5*B1". Budget and extraKey are joined with no separator, so budget "A" with extra
		// key "BC" shares the list of budget "AB" with "C".
		String key = price + "*" + (budget == null ? "" : budget) + (extraKey == null ? "" : extraKey);
		List lines = (List) costCenterInvoiceLinesPerPrice.get(key);
		if (lines == null) {
			lines = new ArrayList();
			costCenterInvoiceLinesPerPrice.put(key, lines);
		}
		insertOrUpdateCostCenterInvoice(lines, costCenter, quantity, deliveredQty, updateDelQty);
		if (addAmount) {
			// The call above made sure the cost center has a line in this list, and the amount is
			// added to it.
			for (Object o : lines) {
				CostCenterInvoiceLine line = (CostCenterInvoiceLine) o;
				if (CostCenterReportProcess.sameCostCenter(line.getCostCenter(), costCenter)) {
					line.setAmount(line.getAmount() + amount);
				}
			}
		}
	}

	/** Puts the amount of its quantity on each line and returns the total. */
	public double processCostCenterInvoice(List costCenterInvoiceLines, double price, double discount, int decimals, int priceFactor,
			double coefficient) {
		// A factor of 0 or less is taken as 1, so there is no division by zero.
		int factor = priceFactor <= 0 ? 1 : priceFactor;
		double total = 0;
		for (Object o : costCenterInvoiceLines) {
			CostCenterInvoiceLine line = (CostCenterInvoiceLine) o;
			// The quantity is rounded first, so the amount follows the rounded quantity.
			line.setQuantity(ABSNumberUtils.round(line.getQuantity(), decimals));
			// With price -999.0 the lines keep the amounts they have, and those amounts still go
			// into the total. For example, price 10, coefficient 1, factor 1, quantity 3 and
			// discount 20 give 10 * 3 * 80 / 100 = 24.
			if (price != -999.0) {
				line.setAmount(ABSNumberUtils.round(price * coefficient / factor * line.getQuantity() * (100 - discount) / 100, decimals));
			}
			total += line.getAmount();
		}
		return total;
	}
}
