package obvatia.bl.invgen;

import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;

/** Rent of billing method 2 on the max inventory: the minimum turn around percentage of the max inventory, or what was delivered when more. */
@Service
public class RentBasedOnMaxInventoryCalculator {

	/** E.g. max inventory 10 at a minimum turn around of 50 percent with 3 delivered gives 5; with 7 delivered 7. */
	public int calcMinQtyOnMaxInventoryBM2(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, WearerInventory wearerInventory, int deliveredQty) {
		// The result is rounded up. For example, a max inventory of 7 at 50 percent gives 3.5,
		// which becomes 4. Dividing by 100.0 keeps the fraction until it is rounded.
		int minimum = (int) Math.ceil(wearerInventory.getMaxInventory() * plpc.getMinimumTurnAround() / 100.0);
		return Math.max(minimum, deliveredQty);
	}
}
