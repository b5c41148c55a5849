/*
 * Bills garment rent per wearer, one plpc at a time. Inventories from the customer generator's
 * wearer inventory collection are grouped by wearer employment and summed into one quantity per
 * group, and each group with a positive total becomes one numbered invoice line on the header.
 * Price and discount are stored in inherited fields before any line is created, because line
 * creation reads them. At the end, only the inventories outside every group are passed to
 * reduceDataToProcess.
 */
package obvatia.bl.invgen.line.rent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;
import obvatia.exceptions.ServerArchipelException;

/**
 * Garment rent per wearer (garment rent specification 3): for each garment plpc a line per wearer
 * employment of the inventory of its wearer inventories (max inventory for inventory billing type
 * 2, else what is in circulation and not charged for loss) at the rent price.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentWearer extends AbstractInvoiceLineGenerator_PLPCbased {

	/**
	 * Passes 1 and the per-wearer rent specification 3 to the base generator.
	 */
	public InvoiceLineRentWearer() {
		super(1, RENT_SPECIFICATION_PER_WEARER);
	}

	/** garment rent specification billed per wearer here */
	public static final int RENT_SPECIFICATION_PER_WEARER = 3;

	@SuppressWarnings("unchecked")
	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Only customers on rent specification 3 and products of merchandise type 2 are billed
		// here. Anything else returns before the inventory collection is read.
		if (customer.getGarmentRentSpecification() != RENT_SPECIFICATION_PER_WEARER || plpc.getProduct().getTypeOfMerchandise() != 2) {
			return;
		}
		// Price and discount both use price type 2, the same type the lost-garment rent uses for
		// its rent price.
		price = plpc.getCurrentPriceValue(2);
		discount = plpc.getCurrentDiscountValue(2);
		List<WearerInventory> inventories = (List<WearerInventory>) custInvGen.getInitialCollection(CustomerCollection.WEARERINVENTORIES);
		Map<Long, List<WearerInventory>> perWearer = new LinkedHashMap<>();
		List<WearerInventory> rest = new ArrayList<>();
		// Inventories without a wearer employment, or for another product, size or finishing, go
		// to rest. Grouping by employment ID keeps the order in which each employment first
		// appears.
		for (WearerInventory wInv : inventories) {
			if (wInv.getWearerEmployment() != null
					&& invoiceLineUtilityBean.lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod())) {
				perWearer.computeIfAbsent(wInv.getWearerEmployment().getID(), k -> new ArrayList<>()).add(wInv);
			} else {
				rest.add(wInv);
			}
		}
		// With US delivery days, lines are extended only when the plpc is billed on the invoice
		// date. Otherwise they are extended only for payment method 1.
		boolean extend = settingsAndModules.isDeliveryDaysUS() ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1;
		for (List<WearerInventory> wearerInventories : perWearer.values()) {
			int quantity = 0;
			for (WearerInventory wInv : wearerInventories) {
				// Example: with a billing type other than 2, 5 in circulation and 2 charged for
				// loss give 3; a second inventory of the same wearer giving 4 makes 7.
				quantity += plpc.getInventoryBillingType() == 2 ? wInv.getMaxInventory() : wInv.getCircInventory() - wInv.getLossChargedQty();
			}
			// A group netting 0 or less, such as 1 in circulation and 2 charged for loss, gets no
			// line. Its inventories are not in rest either.
			if (quantity <= 0) {
				continue;
			}
			// Every inventory in a group has the same employment ID, so the first one's employment
			// stands for the whole group.
			WearerInventory first = wearerInventories.get(0);
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(first.getWearerEmployment());
			InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
					plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, 0, quantity,
					quantity, extend, taxGroup, specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc,
					false);
			line.setWearerEmployment(first.getWearerEmployment());
			line.setInvoiceLineSubType(RENT_SPECIFICATION_PER_WEARER);
			// Numbers come from the invoice's shared counter, so each wearer line takes the next
			// number in the order the lines are created.
			line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			invoiceHeader.getInvoiceLines().add(line);
		}
		custInvGen.reduceDataToProcess(CustomerCollection.WEARERINVENTORIES, rest);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return AbstractInvoiceLineGenerator_PLPCbased.InvoiceLineGenerator.RENT_WEARER.getName();
	}
}
