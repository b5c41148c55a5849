/*
 * Creates and updates contract purchase orders, keeps their customer links inside the order's
 * period, and moves an invoice's lines from one order to another. Moving lines reads each order's
 * amount on the invoice before the lines change. For settled invoices, it then shifts that amount
 * from the old order's invoiced total to the new one's. Throughout, -1 (any id up to 0) means no
 * order, which the blank list entry relies on.
 */
package obvatia.bl.contract;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractPOCustomer;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;


/**
 * The contract purchase orders: creating and changing them with the links to the contract's
 * customers, and moving invoice lines (and the amounts invoiced on the orders) from one order to
 * another.
 */
@Service
public class ContractPurchaseOrderService
{
	/**
	 * Takes one bind parameter, the order id; takesInvoiceLineTypes runs it once per candidate
	 * order.
	 */
	private static final String LOAD_INVOICE_LINE_TYPES = "select CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? ";

	protected final Logger logger = Logger.getLogger(getClass());

	private IPDContractPurchaseOrder pdContractPurchaseOrder;
	private IPDContractPOCustomer pdContractPOCustomer;
	private IPDContractCustomer pdContractCustomer;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDInvoiceLineType pdInvoiceLineType;
	private AppServerCache appServerCache;

	/** Creates the order and links it to the contract's active customers for the period both share. */
	public long addContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException
	{
		// The order is stored first, so it exists and its id is returned even when no links are
		// made.
		long id = pdContractPurchaseOrder.create(cpo);
		if ( cpo.getContract() == null || cpo.getStartDate() == null || cpo.getExpirationDate() == null )
			return id;
		// Each link's period is the overlap of order and customer. For example, with the order on
		// days 10 to 40 and a customer from day 20 with no end, the link runs from day 20 to day
		// 40.
		for ( ContractCustomer cc : pdContractCustomer.getActiveContractCustomersForContractID(cpo.getContract().getID(), false) )
		{
			ContractPOCustomer link = new ContractPOCustomer(id);
			link.setContractCustomer(new ContractCustomer(cc.getID()));
			link.setStartDateContractPOCustomer(later(cpo.getStartDate(), cc.getStartDate()));
			link.setEndDateContractPOCustomer(earlier(cpo.getExpirationDate(), cc.getEndDate()));
			// Skipped when the periods do not overlap; a one-day overlap is kept, because after is
			// strict.
			if ( link.getStartDateContractPOCustomer().after(link.getEndDateContractPOCustomer()) )
				continue;
			// A unique constraint failure means the link already exists, and the loop goes on; any
			// other exception ends the loop and propagates.
			try
			{
				pdContractPOCustomer.create(link);
			}
			catch ( UniqueConstrainedException e )
			{
				// the customer is linked already
			}
		}
		return id;
	}

	/** Stores the order and keeps the periods of its customer links within the order's period. */
	public void updateContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException
	{
		pdContractPurchaseOrder.store(cpo);
		if ( cpo.getStartDate() == null || cpo.getExpirationDate() == null )
			return;
		// Links are only ever narrowed. An order cut to days 15 to 30 turns a link on days 10 to
		// 40 into 15 to 30, but widening the order leaves links as they are.
		for ( ContractPOCustomer link : pdContractPOCustomer.getContractPOCustomerForContractPurchaseOrderID(cpo.getID()) )
		{
			Date start = later(cpo.getStartDate(), link.getStartDateContractPOCustomer());
			Date end = earlier(cpo.getExpirationDate(), link.getEndDateContractPOCustomer());
			// Unchanged links are not written again.
			if ( start.equals(link.getStartDateContractPOCustomer()) && end.equals(link.getEndDateContractPOCustomer()) )
				continue;
			link.setStartDateContractPOCustomer(start);
			link.setEndDateContractPOCustomer(end);
			pdContractPOCustomer.store(link);
		}
	}

	/**
	 * Moves the lines of the invoice from each order (key) to its replacement (value); a key
	 * without id stands for the lines without an order. On a settled invoice the invoiced amounts
	 * of both orders follow the lines.
	 */
	public void changeContractPO(HashMap<DTOContractPONumber, DTOContractPONumber> contractPoList, long invoiceHeaderID, String invoiceNumber,
			long invoiceStatus, String parentDialog) throws ServerArchipelException
	{
		boolean settled = invoiceStatus == settledInvoiceStatusID();
		for ( Map.Entry<DTOContractPONumber, DTOContractPONumber> entry : contractPoList.entrySet() )
		{
			// A missing key or value counts as no order (-1).
			long oldID = entry.getKey() != null ? entry.getKey().getContractPurchaseOrderID() : -1;
			long newID = entry.getValue() != null ? entry.getValue().getContractPurchaseOrderID() : -1;
			// && binds tighter than ||, so this skips the same order and also any pair where
			// neither side has an order, such as -1 and 0.
			if ( oldID == newID || newID <= 0 && oldID <= 0 )
				continue;
			double amount;
			// Each branch reads the amount before moving the lines, because afterwards the lines
			// belong to the new order.
			if ( oldID <= 0 )
			{
				amount = pdInvoiceLine.getAmountOfInvoiceLinesWithNoAttachedPO(invoiceHeaderID);
				pdInvoiceLine.updateInvoiceLinesWithNewContractPO(newID, invoiceHeaderID);
			}
			else
			{
				amount = pdInvoiceLine.getInvoiceAmountForPO(oldID, invoiceHeaderID);
				pdInvoiceLine.changeContractPO(oldID, newID, invoiceHeaderID);
			}
			// Invoiced amounts shift only for a settled invoice; otherwise only the lines move.
			if ( settled )
				moveInvoicedAmount(oldID, newID, amount);
			logger.info(parentDialog + ": invoice " + invoiceNumber + " moved from purchase order " + orderNumber(entry.getKey()) + " to "
					+ orderNumber(entry.getValue()) + " (" + amount + ")");
		}
	}

	/** Moves the lines of the selected invoices from the old order to the new one; returns the amount moved. */
	public double changeContractPOOnMultipleInvoices(DTOContractPONumber oldContractPurchaseOrder, DTOContractPONumber newContractPurchaseOrder,
			List<DTOContractPurchaseOrderUsage> selectedInvoicesIds) throws ServerArchipelException
	{
		long oldID = oldContractPurchaseOrder.getContractPurchaseOrderID();
		long newID = newContractPurchaseOrder.getContractPurchaseOrderID();
		double total = 0;
		// For the same order, nothing moves and 0 is returned.
		if ( oldID == newID )
			return total;
		for ( DTOContractPurchaseOrderUsage usage : selectedInvoicesIds )
		{
			// Read before the change, as in changeContractPO; the total sums all selected
			// invoices.
			total += pdInvoiceLine.getInvoiceAmountForPO(oldID, usage.getInvoiceHeaderID());
			pdInvoiceLine.changeContractPO(oldID, newID, usage.getInvoiceHeaderID());
		}
		// the usages are settled invoices, whose amounts are counted on the orders
		moveInvoicedAmount(oldID, newID, total);
		return total;
	}

	/** A blank entry (no order) followed by the orders of the customer's contract valid on the invoice date. */
	public ArrayList<DTOContractPONumber> getAllCPOsLinkedToInvoiceIncludingBlank(long invoiceHeaderID, long customerID, long invoiceNumber,
			long lInvoiceDate) throws ServerArchipelException
	{
		// The blank entry comes first with ids -1 and an empty number, which changeContractPO
		// treats as no order.
		ArrayList<DTOContractPONumber> list = new ArrayList<>();
		DTOContractPONumber blank = new DTOContractPONumber();
		blank.setContractPurchaseOrderID(-1);
		blank.setContractPurchaseOrderLineID(-1);
		blank.setPurchaseOrderNumber("");
		list.add(blank);
		ArrayList<DTOContractPONumber> orders = pdContractPurchaseOrder.getListDtoContractPOWithRemainedValues(customerID,
				ABSDateUtils.fromLongToDate(lInvoiceDate));
		// A null result from the store leaves just the blank entry.
		if ( orders != null )
			list.addAll(orders);
		return list;
	}

	/**
	 * The other orders of the existing order's contract that are valid over the invoices' dates and
	 * take every invoice line type the existing order is used for.
	 */
	public ArrayList<DTOContractPONumber> getAllCPOsAvailableForChangingOnMultipleInvoices(long existingCpoId, List<InvoiceLineType> existingCpoInvoiceLineTypes,
			int contractPOType, List<DTOContractPurchaseOrderUsage> invoicesToChange) throws ServerArchipelException
	{
		ArrayList<DTOContractPONumber> result = new ArrayList<>();
		// Only the id is known here; loadMinimalInfo fills in the contract needed below.
		ContractPurchaseOrder existing = new ContractPurchaseOrder(existingCpoId);
		pdContractPurchaseOrder.loadMinimalInfo(existing);
		if ( existing.getContract() == null || invoicesToChange.isEmpty() )
			return result;
		Date from = null;
		Date to = null;
		// From and to span the earliest and latest invoice dates; for example, invoices on days 5,
		// 12 and 9 give 5 to 12.
		for ( DTOContractPurchaseOrderUsage usage : invoicesToChange )
		{
			from = from == null ? usage.getInvoiceDate() : earlier(from, usage.getInvoiceDate());
			to = to == null ? usage.getInvoiceDate() : later(to, usage.getInvoiceDate());
		}
		// A null type list means no type is required, and every order passes.
		Set<Long> neededTypes = existingCpoInvoiceLineTypes == null ? Set.of()
				: existingCpoInvoiceLineTypes.stream().map(InvoiceLineType::getID).collect(Collectors.toSet());
		for ( ContractPurchaseOrder cpo : pdContractPurchaseOrder.getAvailableContractPurchaseOrders(existing.getContract().getID(), from, to, null) )
		{
			if ( cpo.getID() == existingCpoId || !takesInvoiceLineTypes(cpo.getID(), neededTypes) )
				continue;
			DTOContractPONumber dto = new DTOContractPONumber();
			dto.setContractPurchaseOrderID(cpo.getID());
			dto.setContractPurchaseOrderLineID(-1);
			dto.setPurchaseOrderNumber(cpo.getPurchaseOrderNumber());
			dto.setContractPOType(contractPOType);
			// Negative when more is invoiced than the order's value.
			dto.setRemainingValue(cpo.getValue() - cpo.getInvoicedAmount());
			result.add(dto);
		}
		return result;
	}

	private boolean takesInvoiceLineTypes(long contractPurchaseOrderID, Set<Long> neededTypes) throws ServerArchipelException
	{
		// With no required types, the order passes without a query.
		if ( neededTypes.isEmpty() )
			return true;
		List<?> types = pdInvoiceLineType.loadRelatedChildren(LOAD_INVOICE_LINE_TYPES, contractPurchaseOrderID, InvoiceLineType.class.getName());
		Set<Long> ids = types.stream().map(t -> ((InvoiceLineType) t).getID()).collect(Collectors.toSet());
		// The order may take more types than needed: if {3, 7} are needed, it passes with {3, 5,
		// 7} and fails with {3}.
		return ids.containsAll(neededTypes);
	}

	private void moveInvoicedAmount(long oldID, long newID, double amount) throws ServerArchipelException
	{
		if ( amount == 0 )
			return;
		// Ids up to 0 have no stored total and are skipped. Moving 120 from an old order to a new
		// one gives the old order -120 and the new one +120; moving it from no order gives only
		// the new one +120.
		if ( oldID > 0 )
			pdContractPurchaseOrder.updateInvoicedAmount(oldID, -amount);
		if ( newID > 0 )
			pdContractPurchaseOrder.updateInvoicedAmount(newID, amount);
	}

	private long settledInvoiceStatusID() throws ServerArchipelException
	{
		// Without a current session, the JVM default locale is used for the lookup.
		Session session = ServerSessionMgr.getCurrentSession();
		return appServerCache.getStatusID("IN", "2", session != null ? session.getLocale() : Locale.getDefault());
	}

	private static String orderNumber(DTOContractPONumber dto)
	{
		return dto == null || dto.getPurchaseOrderNumber() == null ? "" : dto.getPurchaseOrderNumber();
	}

	/**
	 * For both later and earlier, a must not be null, while a null b counts as open and yields a.
	 * Equal dates yield b, which is the same value.
	 */
	private static Date later(Date a, Date b)
	{
		return b == null || a.after(b) ? a : b;
	}

	private static Date earlier(Date a, Date b)
	{
		return b == null || a.before(b) ? a : b;
	}
}
