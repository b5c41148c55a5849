/*
 * Charges loss for wearer inventories that match no plpc of the customer. The per-plpc entry only
 * logs, and the header-level doGenerateDirectLines walks WEARERINVENTORIES_FOR_LOSS once. An
 * inventory is billed when it has uncharged quantity left, its wearer's inactive date is not after
 * the invoice date, and it matches no plpc. For each such inventory, a temporary
 * ProductListPerCustomer carries product, size and finishing method into a price lookup with price
 * type 3, and a product line is added to the header. The inventory is then stamped with the
 * invoice date and its line and queued in the processed loss wearer inventories of
 * invoiceEntities.
 */
package obvatia.bl.invgen.line;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * Loss charges of loaned garments unrelated to the customer's product list: wearer inventories of an
 * inactive wearer whose product, size and finishing method belong to no plpc of the customer, for
 * what is still in circulation, at the replacement price.
 */
@Service
@Scope("prototype")
public class InvoiceLineLossCharge_UnrelatedLoan extends AbstractInvoiceLineGenerator_PLPCbased {

	/** invoice line subtype of loss charges of unrelated loans */
	public static final int SUBTYPE_UNRELATED_LOAN = 37;

	public InvoiceLineLossCharge_UnrelatedLoan() {
		// Passes 9 with SUBTYPE_UNRELATED_LOAN; InvoiceLineLossCharge_oldPLPCforUS and
		// InvoiceLineLossCreditForPool also pass 9.
		super(9, SUBTYPE_UNRELATED_LOAN);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return InvoiceLineGenerator.LOSS_CHARGE_UNRELATED_LOAN.getName();
	}

	/** Not per plpc: the loaned garments are exactly those without one. */
	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Logged at debug level 6 only; no line is made on this path.
		custInvGen.writeDebugMessage(6, "Unrelated loans are not charged per plpc (" + plpc.getID() + ")");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		initializeMainData(invoiceHeader);
		// Nothing is billed when the line type is not defined for this run or the customer is not
		// charged for loss.
		if (!custInvGen.isInvoiceLineTypeDefined(invoiceLineType) || !customer.isChargeLossCharge()) {
			return;
		}
		List<ProductListPerCustomer> plpcs = (List<ProductListPerCustomer>) custInvGen.getInitialCollection(CustomerCollection.PLPC);
		List<WearerInventory> inventories = (List<WearerInventory>) custInvGen.getInitialCollection(CustomerCollection.WEARERINVENTORIES_FOR_LOSS);
		for (WearerInventory wInv : inventories) {
			// Only what is in circulation and not yet loss charged is billed: 5 in circulation
			// with 2 already charged bills 3, and a result of 0 or less is skipped.
			int quantity = wInv.getCircInventory() - wInv.getLossChargedQty();
			// Also skips inventories without wearer employment or wearer, those whose wearer goes
			// inactive after the invoice date, and those matching any plpc by product, size and
			// finishing method; that last test scans every plpc for each inventory.
			if (quantity <= 0 || wInv.getWearerEmployment() == null || wInv.getWearerEmployment().getWearer() == null
					|| ABSDateUtils.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceHeader.getInvoiceDate()) > 0
					|| plpcs.stream().anyMatch(p -> invoiceLineUtilityBean.lineBelongToPLPC(p, wInv.getProduct(), wInv.getSizeDefinition(),
							wInv.getFinishingMethod()))) {
				continue;
			}
			// This ProductListPerCustomer only carries the lookup keys for the price search and is
			// not added to any collection.
			ProductListPerCustomer loan = new ProductListPerCustomer();
			loan.setCustomerID(customer.getID());
			loan.setProduct(wInv.getProduct());
			loan.setSizeDefinition(wInv.getSizeDefinition());
			loan.setFinishingMethod(wInv.getFinishingMethod());
			obvatia.bl.customer.GenericPrice gp = pdPrices.findPrice(3, loan, invoiceHeader.getInvoiceDate(), false);
			custInvGen.loadWearerInvntoryFromLists(wInv);
			// No custom code, description, billing or soil count method and no plpc are given; a
			// missing price becomes -999.0, and the business unit falls back to -1 when the header
			// has none.
			InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod(),
					null, null, 0, 0, gp != null ? gp.getPrice() : -999.0, 0, 0, quantity, quantity, true, taxGroup, specialCharges,
					custSpecChargeAmounts, 0, true, invoiceHeader.getInvoiceBusinessUnit() != null ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
					null, false);
			line.setWearerEmployment(wInv.getWearerEmployment());
			line.setInvoiceLineSubType(invoiceLineSubType);
			line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			invoiceHeader.getInvoiceLines().add(line);
			// The inventory is marked only after its line is on the header, so an exception while
			// building the line leaves it unmarked.
			wInv.setLossChargeDate(invoiceHeader.getInvoiceDate());
			wInv.setLossChargeInvoiceLine(line);
			invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventories().add(wInv);
		}
	}
}
