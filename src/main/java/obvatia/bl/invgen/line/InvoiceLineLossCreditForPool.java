/*
 * Bills pool item losses in two passes when the LOSSFORPOOL module is on. First, the base class
 * turns each UILOSSFORPOOL record into a quantity 1 line through createLine. Then the override
 * walks UICREDITFORPOOL and adds a quantity -1 credit line with SUBTYPE_CREDIT for each record.
 * Every loss goes to getUiLossForPool and every credit to getUiLossCredit in the processed invoice
 * entities.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.dto.invgen.DTOUniqueItemLoss;
import obvatia.exceptions.ServerArchipelException;

/** Loss for pool (LOSSFORPOOL): a loss line per lost pool item at its loss price, and a credit line per item found again. */
@Service
@Scope("prototype")
public class InvoiceLineLossCreditForPool extends AbstractInvoiceLineGenerator_CollectionBased<DTOUniqueItemLoss> {

	public InvoiceLineLossCreditForPool() {
		super(9, 40);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.UILOSSFORPOOL;
	}

	/** invoice line subtype of the credit of a pool item found again */
	public static final int SUBTYPE_CREDIT = 41;

	@Override
	protected boolean isSkipped() {
		return !hasModule(ABSModules.LOSSFORPOOL);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// The loss pass runs first, so credit lines follow the loss lines on the header.
		super.doGenerateDirectLines(invoiceHeader);
		// The credit pass checks the module and the line type on its own before reading its
		// collection.
		if (isSkipped() || !custInvGen.isInvoiceLineTypeDefined(invoiceLineType)) {
			return;
		}
		for (Object o : custInvGen.getInitialCollection(CustomerCollection.UICREDITFORPOOL)) {
			DTOUniqueItemLoss loss = (DTOUniqueItemLoss) o;
			// Quantity -1 at the item's loss price offsets one quantity 1 loss line for the same
			// item.
			InvoiceLineProduct line = createLine(invoiceHeader, loss.getProduct(), loss.getSizeDefinition(), loss.getFinishingMethod(),
					loss.getPrice(), -1, true, null);
			line.setWearerEmployment(loss.getWearerEmployment());
			line.setInvoiceLineSubType(SUBTYPE_CREDIT);
			addLine(invoiceHeader, line);
			invoiceEntities.getProcessedInvoiceEntities().getUiLossCredit().add(loss);
		}
	}

	@Override
	protected InvoiceLine createLine(DTOUniqueItemLoss loss, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		InvoiceLineProduct line = createLine(invoiceHeader, loss.getProduct(), loss.getSizeDefinition(), loss.getFinishingMethod(),
				loss.getPrice(), 1, true, null);
		line.setWearerEmployment(loss.getWearerEmployment());
		// Each loss is recorded as processed as soon as its line is built.
		invoiceEntities.getProcessedInvoiceEntities().getUiLossForPool().add(loss);
		return line;
	}
}
