package obvatia.bl.invgen.line;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.VertexBatchControl;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDVertexBatchControl;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/** What the line generators share: special charges on lines, line checks, the product data lists, the Vertex tax batch. */
@Service
public class InvoiceLineUtilityBean {

	/** batch status of a new Vertex batch */
	public static final int VERTEX_BATCH_NEW = 0;
	/** tax status of invoices taken into a Vertex batch */
	public static final int TAXSTATUS_IN_BATCH = 1;

	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDProductGroup pdProductGroup;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDVertexBatchControl pdVertexBatchControl;

	/**
	 * These caches live as long as this bean and are keyed by ID. The first object loaded for an
	 * ID is the one kept, and later objects with that ID get its code and descriptions copied onto
	 * them.
	 */
	private final Map<Long, Product> products = new HashMap<>();
	private final Map<Long, SizeDefinition> sizeDefinitions = new HashMap<>();
	private final Map<Long, FinishingMethod> finishingMethods = new HashMap<>();

	/**
	 * Puts the special charges on the line, each with the customer's amount or percentage of the map
	 * when it has one.
	 */
	public void addSpecialChargesToInvLine(InvoiceLine invoiceLine, List<?> specialCharges, Map<SpecialCharge, Double> amounts,
			boolean settlementActive) {
		List<SpecialCharge> lineCharges = new ArrayList<>();
		if (specialCharges != null) {
			for (Object o : specialCharges) {
				// Every element must be a SpecialCharge, or the cast throws.
				SpecialCharge charge = (SpecialCharge) o;
				Double amount = amounts != null ? amounts.get(charge) : null;
				// Only charges with a customer amount are changed. The change goes onto the result
				// of makeCopy, not onto the charge in the list.
				if (amount != null) {
					charge = (SpecialCharge) charge.makeCopy();
					// A fixed-amount charge takes the value as its amount, and any other charge
					// takes it as a percentage.
					if (charge.isFixedAmount()) {
						charge.setNewAmount(amount);
					} else {
						charge.setNewPercentage(amount);
					}
				}
				lineCharges.add(charge);
			}
		}
		// A null charge list leaves the line with an empty list.
		invoiceLine.setAllSpecialCharges(lineCharges);
	}

	/**
	 * Whether a line can be made: product, size and finishing method must be known. A missing price
	 * (-999.0) is logged as a warning; the line is then made with price 0.
	 */
	public boolean checkInvoiceLineData(AbstractCustomerInvoiceGenerator<?> custInvGen, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, double price, double quantity, String kind, Object customerNumber) {
		if (product == null || sizeDefinition == null || finishingMethod == null) {
			// custInvGen must not be null, since every outcome here is logged through it.
			custInvGen.writeErrorLOG("\t\tCustomer " + customerNumber + ": " + kind + " line without product, size or finishing method");
			return false;
		}
		// Only the exact value -999.0 is treated as "no price". The line is still accepted.
		if (price == -999.0) {
			custInvGen.writeWarningLOG("\t\tCustomer " + customerNumber + ": " + kind + " price not found for Product " + product.getCode()
					+ ", Size " + sizeDefinition.getCode() + ", Finishing Method " + finishingMethod.getCode() + ", Quantity " + quantity);
		}
		return true;
	}

	/** Whether the item belongs to the plpc: same product and finishing method, same size or a plpc of every size ("*"). */
	public boolean lineBelongToPLPC(ProductListPerCustomer plpc, Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod) {
		if (product == null || finishingMethod == null || sizeDefinition == null) {
			return false;
		}
		// plpc and its product, finishing method and size definition must not be null. Only the
		// item passed in is checked for null.
		if (plpc.getProduct().getID() != product.getID() || plpc.getFinishingMethod().getID() != finishingMethod.getID()) {
			return false;
		}
		// A plpc size code of "*" matches every size.
		return plpc.getSizeDefinition().getID() == sizeDefinition.getID() || "*".equals(plpc.getSizeDefinition().getCode());
	}

	/**
	 * The position in lines of the wearer's line for the invoice column, or -1: a product line of the
	 * same wearer employment in that column, one of the same product first.
	 */
	public int findMatchingLineNumber(InvoiceSettingAndModulesReader settings, WearerEmployment wearerEmployment, ArrayList<InvoiceLine> lines,
			int column, long productID) {
		if (wearerEmployment == null || lines == null) {
			return -1;
		}
		int found = -1;
		for (int i = 0; i < lines.size(); i++) {
			if (!(lines.get(i) instanceof InvoiceLineProduct)) {
				continue;
			}
			InvoiceLineProduct line = (InvoiceLineProduct) lines.get(i);
			if (line.getWearerEmployment() == null || line.getWearerEmployment().getID() != wearerEmployment.getID()
					|| line.getInvoiceQtyColumn() != column) {
				continue;
			}
			// A line with the same product returns at once. Otherwise the first line of this
			// wearer in the column is kept as the fallback.
			if (line.getProduct() != null && line.getProduct().getID() == productID) {
				return i;
			}
			if (found == -1) {
				found = i;
			}
		}
		return found;
	}

	/**
	 * The date the loss charge will be billed: the first delivery day of the plpc on or after the
	 * invoice date plus the weeks still to go.
	 */
	public String getLossChargeDate(Date invoiceDate, int weeksToGo, List<DeliveryDay> deliveryDays) {
		// Negative weeks count as 0. For example, weeksToGo 2 moves the date 14 days, and then the
		// first of the next 7 days that is a delivery day is chosen.
		Date date = ABSDateUtils.getDatePlusDays(invoiceDate, Math.max(weeksToGo, 0) * 7);
		// Seven candidates cover each weekday once, so any delivery day in the list is found.
		for (int i = 0; i < 7; i++) {
			Date candidate = ABSDateUtils.getDatePlusDays(date, i);
			int day = ABSDateUtils.getABSDayOfWeek(candidate);
			// deliveryDays must not be null. When it is empty, or no day matches, the shifted date
			// itself is returned.
			for (DeliveryDay deliveryDay : deliveryDays) {
				if (deliveryDay.getDayNumber() == day) {
					return ABSDateUtils.getDefaultDateFormat().format(candidate);
				}
			}
		}
		return ABSDateUtils.getDefaultDateFormat().format(date);
	}

	/** Fills the product from the kept list, reading it the first time. */
	public void loadProductFromList(Product product) throws ServerArchipelException {
		if (product == null) {
			return;
		}
		Product known = products.get(product.getID());
		// On first sight of an ID, the object passed in is loaded and becomes the cached entry
		// itself.
		if (known == null) {
			pdProduct.loadInfo(product);
			products.put(product.getID(), product);
		} else if (known != product) {
			product.setCode(known.getCode());
			product.setAllDescriptions(known.getAllDescriptions());
			product.setProductGroup(known.getProductGroup());
		}
	}

	/** Fills the size definition from the kept list, reading it the first time. */
	public void loadSizeDefinitionFromList(SizeDefinition sizeDefinition) throws ServerArchipelException {
		if (sizeDefinition == null) {
			return;
		}
		SizeDefinition known = sizeDefinitions.get(sizeDefinition.getID());
		if (known == null) {
			pdSizeDefinition.loadInfo(sizeDefinition);
			sizeDefinitions.put(sizeDefinition.getID(), sizeDefinition);
		} else if (known != sizeDefinition) {
			sizeDefinition.setCode(known.getCode());
			sizeDefinition.setAllDescriptions(known.getAllDescriptions());
		}
	}

	/** Fills the finishing method from the kept list, reading it the first time. */
	public void loadFinishingMethodFromList(FinishingMethod finishingMethod) throws ServerArchipelException {
		if (finishingMethod == null) {
			return;
		}
		FinishingMethod known = finishingMethods.get(finishingMethod.getID());
		if (known == null) {
			pdFinishingMethod.loadInfo(finishingMethod);
			finishingMethods.put(finishingMethod.getID(), finishingMethod);
		} else if (known != finishingMethod) {
			finishingMethod.setCode(known.getCode());
			finishingMethod.setAllDescriptions(known.getAllDescriptions());
		}
	}

	/**
	 * Makes the description in the language (else the plant language, else the first one) the
	 * object's only description, so it is printed on the invoice.
	 */
	public void updateStrDescription(PersistentObjectDesc po, Language language, InvoiceEntities invoiceEntities) throws ServerArchipelException {
		if (po == null) {
			return;
		}
		// Descriptions are reloaded only for size definitions and product groups. Other types
		// without descriptions are left as they are.
		if (po.getAllDescriptions() == null || po.getAllDescriptions().isEmpty()) {
			if (po instanceof SizeDefinition) {
				po.setAllDescriptions(pdSizeDefinition.getAllDescriptions(po.getID()));
			} else if (po instanceof ProductGroup) {
				po.setAllDescriptions(pdProductGroup.getAllDescriptions(po.getID()));
			}
		}
		DescriptionObject description = findDescription(po, language);
		if (description == null && invoiceEntities != null) {
			description = findDescription(po, invoiceEntities.getPlantLanguage());
		}
		// The last fallback is the first description held, whatever its language.
		if (description == null && po.getAllDescriptions() != null && !po.getAllDescriptions().isEmpty()) {
			description = po.getAllDescriptions().get(0);
		}
		if (description != null) {
			// The chosen description replaces all the others on the object.
			po.setAllDescriptions(description.getLanguage(), description.getDescription());
		}
	}

	private static DescriptionObject findDescription(PersistentObjectDesc po, Language language) {
		if (language == null || po.getAllDescriptions() == null) {
			return null;
		}
		for (DescriptionObject d : po.getAllDescriptions()) {
			if (d.getLanguage() != null && d.getLanguage().getID() == language.getID()) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Takes the untaxed invoices of the route control into a new Vertex batch (batchType 1 a
	 * quotation, 0 the posting). Returns the batch id, 0 when there is nothing to tax, -2 when the
	 * batch cannot be made.
	 */
	public long createVertexBatchAndLines(RouteControl routeControl, int batchType, boolean routeOnlyDeliveryInvoices,
			ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {
		// When there are no new untaxed invoices, 0 is returned before any batch is created.
		if (!pdInvoiceHeader.hasNewUntaxedInvoices(routeControl.getID())) {
			return 0;
		}
		try {
			VertexBatchControl batch = new VertexBatchControl();
			batch.setBatchStatus(VERTEX_BATCH_NEW);
			// Only batchType 0 marks a distribution batch. Every other value, not only 1, leaves
			// it unmarked.
			batch.setDistributionBatch(batchType == 0);
			// Without a current session, no plant ID is set on the batch.
			if (ServerSessionMgr.getCurrentSession() != null) {
				batch.setPlantID(ServerSessionMgr.getCurrentSession().getCurrentPlantID());
			}
			long batchID = pdVertexBatchControl.create(batch);
			batch.setBatchID(batchID);
			// The invoices are marked only after the batch row exists. If marking throws, -2 is
			// returned with the batch already created.
			pdInvoiceHeader.updateTaxStatusForRouteControlID(routeControl.getID(), TAXSTATUS_IN_BATCH, routeOnlyDeliveryInvoices);
			if (proxyPL != null) {
				proxyPL.setMessage("Vertex batch " + batchID + " for route control " + routeControl.getID());
			}
			return batchID;
		} catch (ServerArchipelException e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage("Vertex batch for route control " + routeControl.getID() + " cannot be made: " + e.getMessage());
			}
			return -2;
		}
	}
}
