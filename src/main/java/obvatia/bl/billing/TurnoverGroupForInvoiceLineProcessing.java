/*
 * Assigns a turnover group to one invoice line according to its line type and subtype, and can
 * write the chosen group back to the INVOICELINE table. updateTurnoverGroupForInvoiceLine is the
 * entry point: it fills the per-line-type defaults, runs processInvoiceLineForTurnoverGroup
 * without caches, enforces the obligation check, lets the data layer apply customer-level groups
 * and then persists the group ID. processInvoiceLineForTurnoverGroup loads the product, weighing
 * category or special-charge group that the type needs. It then dispatches to a per-type branch
 * that picks a group from the product, from subtype tables, from the per-type defaults or from tax
 * authorities, falls back to the line's tax group and records the outcome in caches the caller
 * supplies. The message and lineType builders are instance state that the branches fill, so that a
 * missing group can be reported with a matching label.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.IHelperMgr;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.invgen.InvoiceUtilityBean;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class TurnoverGroupForInvoiceLineProcessing implements MethodObject {

	/**
	 * Compared case-insensitively with the invoice currency code to decide whether a US-style tax
	 * line is handled through the Canadian tax-authority path.
	 */
	private static final String CANADA_CURRENCY_CODE = "CAD";
	private IPDTurnoverGroup pdTurnoverGroup;

	private IPDTaxGroup pdTaxGroup;

	private IPDInvoiceLineType pdInvoiceLineType;

	private IPDInvoiceLine pdInvoiceLine;

	private IPDProduct pdProduct;

	private IPDWeighingCategory pdWeighingCategory;

	private IPDCurrency pdCurrency;

	/**
	 * The message and lineType fields hold the error text and label that
	 * processInvoiceLineForTurnoverGroup leaves behind. The helper methods receive the objects
	 * these fields currently reference and overwrite them in place with replace(), so the fields
	 * see the new text. Some switch branches instead assign fresh builders to the fields.
	 * updateTurnoverGroupForInvoiceLine concatenates both into its exception text when a required
	 * group is missing.
	 */
	private StringBuilder message = new StringBuilder("");
	private StringBuilder lineType = new StringBuilder("");

	public TurnoverGroupForInvoiceLineProcessing() {
	}

	/**
	 * Finds and sets the Turnover Group for Invoice Line
	 *
	 * @param data
	 * @throws ServerArchipelException
	 */
	public void updateTurnoverGroupForInvoiceLine(TurnoverGroupForInvoiceLineProcessingDTO data)
			throws ServerArchipelException {
		// The per-type default map is filled on demand, because many branches below read it with
		// get(typeId). A null map and an empty map are both replaced by the result from
		// InvoiceUtilityBean.
		if (data.getTurnoverGroupsPerLineTypes() == null || data.getTurnoverGroupsPerLineTypes().isEmpty()) {
			data.setTurnoverGroupsPerLineTypes(Main.getBean(InvoiceUtilityBean.class)
					.retrieveTurnoverGroupPerInvoiceLineType());
		}

		// Passing null for all three caches means every product and weighing category is loaded
		// from the data layer, and nothing is recorded for later lines.
		boolean skip = processInvoiceLineForTurnoverGroup(data, null, null, null);

		if (!skip) {

			// A line that was not skipped must carry a group when the DTO says one is obligated.
			// The exception reuses the message and label left by the branch that ran, for example
			// the product code for a rent line.
			if ( data.isTurnoverGroupObligated() && ( data.getInvoiceline().getTurnoverGroup() == null)) {
				throw new ServerArchipelException(message + " " + lineType + ".",
						message + " " + lineType + ".");
			}

			boolean hasTrade = hasModule(ABSModules.TRADE);
			// The customer-level adjustment runs unless the TRADE module is present and the line
			// is type 5 with subtype 5. Those trade sales lines keep the group that
			// setTurnoverGroupForSalesLine chose.
			if (!hasTrade
					|| (data.getInvoiceline().getInvoiceLineType().getID()
							!= 5L || data.getInvoiceline().getInvoiceLineSubType()
							!= 5L)) {

				pdInvoiceLine.fillCustomerTurnoverGroupForInvoiceLine(
						data.getInvoiceline(), data.getCustomer(), data.getCurrency(),
						data.isTaxDefinitionUS(), data.isShouldDetermineTurnoverGroupOnCustomerLevel());
			}

			// Persisting happens only on request, and only after the customer-level step, so the
			// stored ID is the final group on the line.
			if (data.isUpdateInvoiceLine() ) {

				Main.getBean(IHelperMgr.class).updateColumn("INVOICELINE", "TURNOVERGROUP_ID",
								data
								.getInvoiceline().getID(),
								data
										.getInvoiceline().getTurnoverGroup().getID());
			}
		}
	}

	/**
	 * Process the Invoice Line to find the Turnover Group
	 *
	 * @param data
	 * @param cachedProducts
	 * @param cachedWeighingCategories
	 * @param cachedTurnoverGroups
	 * @return skip
	 * @throws ServerArchipelException
	 */
	public boolean processInvoiceLineForTurnoverGroup(TurnoverGroupForInvoiceLineProcessingDTO data,
			Map<Long, Product> cachedProducts, Map<Long, WeighingCategory> cachedWeighingCategories,
			Map<TurnoverGroupKey, TurnoverGroupValue> cachedTurnoverGroups) throws ServerArchipelException {
		// Only one of product, weighingCategory and tgSC is filled, depending on the line type.
		// The later switch reads whichever one belongs to the line's type.
		Product product = null;
		WeighingCategory weighingCategory = null;
		TurnoverGroup tgSC = null;
		boolean skip = false;
		// Module flags are read once here and passed to the helpers, so one run sees a consistent
		// set of licensed modules.
		boolean hasTrade = hasModule(ABSModules.TRADE);
		boolean hasAUSCUSTOM = hasModule(ABSModules.AUSCUSTOM);
		boolean hasBudgetProtection = hasModule(ABSModules.BUDGETPROTECTION);

		ABSResourceBundle settlementResourceBundle = ABSResourceBundle.getBundle("CompleteSettlement_Res");
		ABSResourceBundle serverResourceBundle = ABSResourceBundle.getBundle("ServerMessages_Res");

		try {

			// Load the product, weighing category or special charge turnover group the line type refers to
			switch ((int) data.getInvoiceline().getInvoiceLineType().getID()) {
			case 1:
			case 2:
			case 5:
			case 7:
			case 8:
			case 9:
			case 26:
			case 30:
			// An ID equal to Integer.MAX_VALUE survives the int cast unchanged, so this case
			// matches that exact type ID. It also goes through the product load.
			case Integer.MAX_VALUE:
				product = loadProductFromInvoiceLine(data, cachedProducts);
				break;
			case 3:
			case 4:
				// Types 3 and 4 expect an InvoiceLineProduct. A line of another class throws
				// ClassCastException, which the catch below converts.
				weighingCategory = ((InvoiceLineProduct) data.getInvoiceline()).getWeighingCategory();
				weighingCategory = loadWeighingCategory(weighingCategory, cachedWeighingCategories);
				break;
			case 16:
				// Called for type 16 only. For TRADE subtypes 2 and 3 this call already sets a
				// group on the line as a side effect.
				tgSC = loadTGOfSpecialCharge(data, hasTrade);
				break;
			default:
				break;
			}
		} catch (ClassCastException cce) {
			// A line object whose class does not fit its type, such as a product type on a
			// non-product line, is reported with the settlement bundle's message instead of a raw
			// cast error.
			throw new ServerArchipelException(settlementResourceBundle.getString("msgCompleteSettlement_20"), "");
		}

		// The cache key exists only for product-based lines: it combines product ID, line type and
		// subtype. When no product was loaded the key stays null and nothing is stored at the end.
		TurnoverGroupKey turnoverGroupKey = null;
		long invoiceLineTypeID = data.getInvoiceline().getInvoiceLineType().getID();
		if (product != null) {
			turnoverGroupKey = new TurnoverGroupKey(product.getID(), invoiceLineTypeID,
					data.getInvoiceline().getInvoiceLineSubType());
		}
		// A cache hit returns only the recorded skip flag. Types 5 and 9 are excluded from this
		// shortcut, so they always run their branch again.
		if (cachedTurnoverGroups != null && cachedTurnoverGroups.containsKey(turnoverGroupKey)) {
			if (invoiceLineTypeID != 5L && invoiceLineTypeID != 9L) {
				return cachedTurnoverGroups.get(turnoverGroupKey).isSkip();
			}
		}

		switch ((int) invoiceLineTypeID) {
		case 1:
			// Rent lines pick a group by subtype from the product, or fall back to the type-1
			// default when no product was loaded.
			setTurnoverGroupForRentLine(data, product, serverResourceBundle, message, lineType);
			break;
		case 2:
			if (product != null) {
				lineType = new StringBuilder(product.getCode());
				message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_product"));
				// On wash lines, subtype 15 uses the product's wash COG group and every other
				// subtype uses the plain wash group. Without a product, nothing is set here and
				// the tax fallback below may apply.
				if (data.getInvoiceline().getInvoiceLineSubType() == 15L) {
					data.getInvoiceline().setTurnoverGroup(product.getWashCOGTurnoverGroup());
				} else {
					data.getInvoiceline().setTurnoverGroup(product.getWashTurnoverGroup());
				}
			}
			break;
		case 3:
		case 4:
			if (weighingCategory != null) {
				lineType = new StringBuilder(weighingCategory.getCode());
				message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_weighing_category"));
				// Weighing-category lines take the category's own group. The category was loaded
				// or taken from the cache in the first switch.
				data.getInvoiceline().setTurnoverGroup(weighingCategory.getTurnoverGroup());
			}
			break;
		case 5:
			setTurnoverGroupForSalesLine(data, product, hasTrade, serverResourceBundle, message, lineType);
			break;
		case 6:
			setTurnoverGroupForRepairLine(data, hasAUSCUSTOM, serverResourceBundle, message, lineType);
			break;
		case 7:
			if (product != null) {
				lineType = new StringBuilder(product.getCode());
				message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_product"));
				// Type 7 lines with subtype 1 are routed through the loss logic, and all other
				// subtypes use the product's replacement group.
				if (data.getInvoiceline().getInvoiceLineSubType() != 1L) {
					data.getInvoiceline().setTurnoverGroup(product.getReplacementTurnoverGroup());
				} else {
					setTurnoverGroupForLossLine(data, product, message, lineType);
				}
			}
			break;
		case 8:
			setTurnoverGroupForAutoReplacementLine(data, product, hasAUSCUSTOM, serverResourceBundle, message, lineType);
			break;
		case 9:
			setTurnoverGroupForLossLine(data, product, message, lineType);
			break;
		case 10:
			// Several types (10, 17, 19–21, 23, 27, 29, 32–37) simply take the per-type default
			// keyed by their own type ID, with a label naming the line type.
			lineType = new StringBuilder(serverResourceBundle.getString("msgRESIDUALVALUE"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(10));
			break;
		case 11:
			setTurnoverGroupForOveruseLine(data, hasAUSCUSTOM, hasBudgetProtection, serverResourceBundle, message, lineType);
			break;
		case 12:
			setTurnoverGroupForEmblemLine(data, serverResourceBundle, message, lineType);
			break;
		case 13:
			// Only subtype 1 of type 13 tries a subtype-specific group first. Every other case,
			// and a failed lookup, uses the type-13 default.
			if (data.getInvoiceline().getInvoiceLineSubType() == 1L) {
				TurnoverGroup tg = pdTurnoverGroup.getTurnoverGroupForInvoiceLineSubType(
						13L, (int) data.getInvoiceline().getInvoiceLineSubType());
				if (tg != null) {
					data.getInvoiceline().setTurnoverGroup(tg);
				} else {
					lineType = new StringBuilder(serverResourceBundle.getString("msgFINANCE"));
					message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
					data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(13));
				}
			} else {
				lineType = new StringBuilder(serverResourceBundle.getString("msgFINANCE"));
				message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
				data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(13));
			}
			break;
		case 14:
			// Type 14 lines are always skipped, so the caller performs neither the obligation
			// check nor the update for them.
			skip = true;
			break;
		case 15:
			// The misc helper may switch skip on for zero-amount lines that have no group, so its
			// return value replaces the local flag.
			skip = setTurnoverGroupForMiscLine(data, skip, serverResourceBundle, message, lineType);
			break;
		case 16:
			setTurnoverGroupForSpecialLine(data, tgSC, serverResourceBundle, message, lineType);
			break;
		case 17:
			lineType = new StringBuilder(serverResourceBundle.getString("msgMINIMUMINVOICEAMOUNT"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(17));
			break;
		case 18:
			// With VERTEXTAX licensed, tax lines that Vertex did not generate return true at once.
			// They bypass the tax fallback and the caching below, and the caller treats them as
			// skipped. The cast assumes that type-18 lines are InvoiceLineVarious.
			if (hasModule(ABSModules.VERTEXTAX) && !((InvoiceLineVarious) data.getInvoiceline()).isVertexGeneratedLine()) {
				// Vertex Tax - only do processing for billing (Vertex) tax lines
				return true;
			}
			setTurnoverGroupForTaxLine(data, serverResourceBundle, message, lineType);
			break;
		case 19:
			lineType = new StringBuilder(serverResourceBundle.getString("msgEMBLEMRENT"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(19));
			break;
		case 20:
			lineType = new StringBuilder(serverResourceBundle.getString("msgLOCKERRENT"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(20));
			break;
		case 21:
			lineType = new StringBuilder(serverResourceBundle.getString("msgLOCKERSERVICE"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(21));
			break;
		case 22:
			setTurnoverGroupForLeaseLine(data, hasAUSCUSTOM, serverResourceBundle, message, lineType);
			break;
		case 23:
			lineType = new StringBuilder(serverResourceBundle.getString("msgSTOCKCHARGE"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(23));
			break;
		case 24:
			// Without AUSCUSTOM, type 24 uses its own default. With AUSCUSTOM, the composed-code
			// lookup is run with type 25, and case 25 below does the reverse with type 24.
			if (!hasAUSCUSTOM) {
				lineType = new StringBuilder(serverResourceBundle.getString("msgLOST_CUST_RESVAL_CHARGE"));
				message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
				data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(24));
			} else {
				determineTurnoverGroupForInvoiceLine(25, data,
						serverResourceBundle);
			}
			break;
		case 25:
			if (!hasAUSCUSTOM) {
				lineType = new StringBuilder(serverResourceBundle.getString("msgLOST_REVENUE_CHARGE"));
				message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
				data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(25));
			} else {
				determineTurnoverGroupForInvoiceLine(24, data,
						serverResourceBundle);
			}
			break;
		case 26:
			if (product != null) {
				lineType = new StringBuilder(product.getCode());
				message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_product"));
				data.getInvoiceline().setTurnoverGroup(product.getWashTurnoverGroup());
			}
			break;
		case 27:
			lineType = new StringBuilder(serverResourceBundle.getString("msgRESIDENTIAL_LABELS"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(27));
			break;
		case 28:
			lineType = new StringBuilder(serverResourceBundle.getString("msgSERVICECOSTS"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			// The subtype is used directly as an array index into the service-cost table, so it
			// must fall inside the array's bounds. A null table, or a null entry for that subtype,
			// falls back to the type-28 default.
			if (data.getTurnoverGroupsPerSubtypesServiceCosts() != null
					&& data.getTurnoverGroupsPerSubtypesServiceCosts()[(int) data.getInvoiceline()
							.getInvoiceLineSubType()] != null) {
				data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerSubtypesServiceCosts()[(int) data
						.getInvoiceline().getInvoiceLineSubType()]);
			} else {
				data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(28));
			}

			break;
		case 29:
			lineType = new StringBuilder(serverResourceBundle.getString("msgCAPPED_EXCESS_AMOUNTS"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(29));
			break;
		case 30:
			// Type 30 uses the product's rent group but labels the error with the line-type text,
			// not the product code.
			if (product != null) {
				lineType = new StringBuilder(serverResourceBundle.getString("msgCLIENT_RENT"));
				message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
				data.getInvoiceline().setTurnoverGroup(product.getRentTurnoverGroup());
			}
			break;
		case 31:
			setTurnoverGroupForBudgetLine(data, serverResourceBundle, message, lineType);
			break;
		case 32:
			lineType = new StringBuilder(serverResourceBundle.getString("msgDOWN_PAYMENT"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
					.get(32));
			break;
		case 33:
			lineType = new StringBuilder(serverResourceBundle.getString("msgSTATEMENT_FEE"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
					.get(33));
			break;
		case 34:
			lineType = new StringBuilder(serverResourceBundle.getString("msgCUSTOM_GARMENT_CHARGE"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
					.get(34));
			break;
		case 35:
			lineType = new StringBuilder(serverResourceBundle.getString("msgSERVICE"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
					.get(35));
			break;
		case 36:
			lineType = new StringBuilder(serverResourceBundle.getString("msgContainerBilling"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
					.get(36));
			break;
		case 37:
			lineType = new StringBuilder(serverResourceBundle.getString("msgServiceEventCharge"));
			message = new StringBuilder(serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
					.get(37));
			break;
		case Integer.MAX_VALUE:
			setTurnoverGroupForProductVertexTaxOnlyLine(data, serverResourceBundle, message, lineType);
			break;
		default:
			// Unknown types get a "not implemented" message and have their group cleared. If a
			// group is obligated, the caller then throws with this message.
			message = new StringBuilder(serverResourceBundle.getString("msgInvoice_not_finalized_not_implemented"));
			data.getInvoiceline().setTurnoverGroup(null);
			break;
		}

		// If no Turnover Group is found, try to find it from the Tax
		if (data.getInvoiceline().getInvoiceLineType().getID() != 16L
				&& data.getInvoiceline().getInvoiceLineType().getID() != 18L && !skip
				&& data.getInvoiceline().getTurnoverGroup() == null && data.getInvoiceline().getTaxGroup() != null) {

			data.getInvoiceline().setTurnoverGroup(pdTaxGroup.getTurnoverForTax(data.getTaxes(),
					data.getInvoiceline().getTaxGroup().getCode(), true));
		}

		// The outcome is recorded only for product-based lines and only when the caller passed a
		// cache. Later lines with the same product, type and subtype then return early at the
		// cache check above.
		if (turnoverGroupKey != null && cachedTurnoverGroups != null) {
			cachedTurnoverGroups.put(turnoverGroupKey,
					new TurnoverGroupValue(data.getInvoiceline().getTurnoverGroup(), skip, lineType, message));
		}

		return skip;
	}
	
	/**
	 * The message is always set, but a group is looked for only when the tax definition is US.
	 * Otherwise the line keeps whatever group it already had.
	 */
	private void setTurnoverGroupForProductVertexTaxOnlyLine(
			TurnoverGroupForInvoiceLineProcessingDTO data,
			ABSResourceBundle serverResourceBundle, StringBuilder message, StringBuilder lineType) {
		message.replace(0, message.length(),serverResourceBundle.getString("msqTg_notdef_for"));
		if (data.isTaxDefinitionUS()) {
			setTurnoverGroupForTaxAuthoritiesUS(data, serverResourceBundle, lineType);
		}
	}	

	protected void setTurnoverGroupForLeaseLine(
			TurnoverGroupForInvoiceLineProcessingDTO data, boolean hasAUSCUSTOM,
			ABSResourceBundle serverResourceBundle, StringBuilder message, StringBuilder lineType) throws ServerArchipelException {
		// Without AUSCUSTOM, lease lines take the type-22 default. With AUSCUSTOM, the group code
		// is composed from the line-type and product rent codes.
		if (!hasAUSCUSTOM) {
			lineType.replace(0, lineType.length(), serverResourceBundle.getString("msgLEASE"));
			message.replace(0, message.length(), serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(22));
		} else {
			determineTurnoverGroupForInvoiceLine(22, data, serverResourceBundle);
		}
	}

	protected void setTurnoverGroupForTaxLine(
			TurnoverGroupForInvoiceLineProcessingDTO data,
			ABSResourceBundle serverResourceBundle, StringBuilder message, StringBuilder lineType) throws ServerArchipelException {
		message.replace(0, message.length(), serverResourceBundle.getString("msqTg_notdef_for"));

		// Outside US tax definitions, the line code is looked up as a tax code: first with false,
		// then with true if that found nothing. The label combines the TAX text with the line
		// code.
		if (!data.isTaxDefinitionUS()) {
			
			lineType.replace(0, lineType.length(),
					serverResourceBundle.getString("msgTAX") + " " + data.getInvoiceline().getCode());
			data.getInvoiceline().setTurnoverGroup(
					pdTaxGroup.getTurnoverForTax(data.getTaxes(),
							data.getInvoiceline().getCode(), false));
			if (data.getInvoiceline().getTurnoverGroup() == null) {
				data.getInvoiceline().setTurnoverGroup(
						pdTaxGroup.getTurnoverForTax(data.getTaxes(),
								data.getInvoiceline().getCode(), true));
			}
		} else {
			// invoice is for Canada and Vertex License exists
			if (hasModule(ABSModules.VERTEXTAX) 
					&& CANADA_CURRENCY_CODE.equalsIgnoreCase(
							getCurrencyCodeForInvoice(data.getInvoiceline().getInvoiceHeader()))) {
				// The Canadian path is taken only when VERTEXTAX is licensed and the invoice
				// currency code equals CAD ignoring case. Every other US-definition case uses the
				// US authority matching.
				setTurnoverGroupForTaxAuthoritiesCA(data, serverResourceBundle, lineType);
			} else { // US
				setTurnoverGroupForTaxAuthoritiesUS(data, serverResourceBundle,
						lineType);
			}
		}
	}

	private static void setTurnoverGroupForTaxAuthoritiesCA(
			TurnoverGroupForInvoiceLineProcessingDTO data,
			ABSResourceBundle serverResourceBundle,
			StringBuilder lineType) {

		// The group is cleared first, so a line whose code matches no authority ends with no
		// group, rather than a stale one.
		lineType.replace(0,
				lineType.length(),
				serverResourceBundle.getString("msgSTATE") + "/"
						+ serverResourceBundle.getString("msgCITY") + "/"
						+ serverResourceBundle.getString("msgCOUNTY"));
		InvoiceLine invoiceline = data.getInvoiceline();
		invoiceline.setTurnoverGroup(null);
		if (data.getTaxAuthoritiesUS() != null) {
			States state = data.getTaxAuthoritiesUS().getState();
			CityCounty county = data.getTaxAuthoritiesUS().getCounty();
			String InvoiceLineCode = invoiceline.getCode();
			ABSResourceBundle res = ABSResourceBundle.getBundle(
					"MaintainInvoices_Res");

			// The line code is compared with the localized "State", "Country" and "County" texts
			// from MaintainInvoices_Res, and not with authority codes. Either "Country" or
			// "County" selects the county's group, and cities are not consulted on this path.
			if (state != null
					&& res.getString("State").equalsIgnoreCase(InvoiceLineCode)) {
				lineType.replace(0,
						lineType.length(),
						serverResourceBundle.getString("msgSTATE") + " "
								+ state.getCode());
				invoiceline.setTurnoverGroup(state.getTurnoverGroup());
			} else if (county != null
					&& (res.getString("Country").equalsIgnoreCase(InvoiceLineCode)
							|| res.getString("County").equalsIgnoreCase(InvoiceLineCode))) {
				lineType.replace(0,
						lineType.length(),
						serverResourceBundle.getString("msgCOUNTY") + " "
								+ county.getName());
				invoiceline.setTurnoverGroup(county.getTurnoverGroup());
			}
		}
	}

	private void setTurnoverGroupForTaxAuthoritiesUS(
			TurnoverGroupForInvoiceLineProcessingDTO data,
			ABSResourceBundle serverResourceBundle, StringBuilder lineType)  {
		// As in the Canadian path, the group is cleared first and the label starts as the combined
		// state/city/county text until an authority matches.
		lineType.replace(0,
				lineType.length(),
				serverResourceBundle.getString("msgSTATE") + "/"
						+ serverResourceBundle.getString("msgCITY") + "/"
						+ serverResourceBundle.getString("msgCOUNTY"));
		data.getInvoiceline().setTurnoverGroup(null);
		if (data.getTaxAuthoritiesUS() != null) {
			States state = data.getTaxAuthoritiesUS().getState();
			CityCounty city = data.getTaxAuthoritiesUS().getCity();
			CityCounty county = data.getTaxAuthoritiesUS().getCounty();
			// Authorities are tried in the order state, city, county. Normally the line code must
			// equal the state code or the authority's tax code. With VERTEXTAX licensed, the first
			// authority that is not null wins whatever the code is: if a state exists, every such
			// line gets the state group.
			boolean hasVertexTax = hasModule(ABSModules.VERTEXTAX);
			
			if (state != null
					&& (state.getCode().equals(
							data.getInvoiceline().getCode()) || hasVertexTax)) {
				lineType.replace(0,
						lineType.length(),
						serverResourceBundle.getString("msgSTATE") + " "
								+ state.getCode());
				data.getInvoiceline().setTurnoverGroup(state.getTurnoverGroup());
			} else if (city != null
					&& (city.getTaxAuthorityCode().equals(
							data.getInvoiceline().getCode()) || hasVertexTax)) {
				lineType.replace(0,
						lineType.length(),
						serverResourceBundle.getString("msgCITY") + " "
								+ city.getName());
				data.getInvoiceline().setTurnoverGroup(city.getTurnoverGroup());
			} else if (county != null
					&& (county.getTaxAuthorityCode().equals(
							data.getInvoiceline().getCode()) || hasVertexTax) ) {
				lineType.replace(0,
						lineType.length(),
						serverResourceBundle.getString("msgCOUNTY") + " "
								+ county.getName());
				data.getInvoiceline().setTurnoverGroup(
						county.getTurnoverGroup());
			}
		}
	}

	protected void setTurnoverGroupForSpecialLine(
			TurnoverGroupForInvoiceLineProcessingDTO data, TurnoverGroup tgSC,
			ABSResourceBundle serverResourceBundle, StringBuilder message, StringBuilder lineType) {
		lineType.replace(0,
				lineType.length(),
				serverResourceBundle.getString("msgSPECIALCHARGE") + " "
						+ data.getInvoiceline().getCode());
		// For subtype 2 the label is replaced by a fixed postage/transport text that is shown
		// instead of the line code.
		if (data.getInvoiceline().getInvoiceLineSubType() == 2L) {
			lineType.replace(0,
					lineType.length(),
					serverResourceBundle.getString("msgSPECIALCHARGE") + " SUBTYPE POSTAGE TRANSPORT COSTS");
		}
		message.replace(0,
				message.length(),
				serverResourceBundle.getString("msqTg_notdef_for"));
		// Only generated lines receive tgSC, and they receive it even when it is null, which
		// replaces any group set during loading. Lines that were not generated keep their existing
		// group. The tax fallback in the caller excludes type 16.
		if (data.getInvoiceline().isGenerated()) {
			data.getInvoiceline().setTurnoverGroup(tgSC);
		}
	}

	protected boolean setTurnoverGroupForMiscLine(
			TurnoverGroupForInvoiceLineProcessingDTO data, boolean skip,
			ABSResourceBundle serverResourceBundle, StringBuilder message, StringBuilder lineType) {
		lineType.replace(0,
				lineType.length(),
				serverResourceBundle.getString("msgMISCELLANEOUS"));
		message.replace(0,
				message.length(),
				serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
		// A line that already carries a group keeps it. A non-zero amount without a group takes
		// the type-15 default. Example: amount 12.5 with no group gets the default, while amount
		// 0.0 with no group is skipped, so no group is demanded.
		if (data.getInvoiceline().getTurnoverGroup() == null
				&& data.getInvoiceline().getAmount() != 0.0) {
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(15));
		}
		if (data.getInvoiceline().getTurnoverGroup() == null
				&& data.getInvoiceline().getAmount() == 0.0) {
			skip = true;
		}
		return skip;
	}

	protected void setTurnoverGroupForEmblemLine(
			TurnoverGroupForInvoiceLineProcessingDTO data,
			ABSResourceBundle serverResourceBundle, StringBuilder message, StringBuilder lineType) {
		lineType.replace(0, lineType.length(), serverResourceBundle.getString("msgPREPEMBLEM"));
		message.replace(0, message.length(), serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));

		// The emblem subtype map is keyed by the subtype number. A missing map or entry falls back
		// to the type-12 default.
		if (data.getTurnoverGroupsPerSubtypesEmblem() != null
				&& data.getTurnoverGroupsPerSubtypesEmblem().get(data.getInvoiceline().getInvoiceLineSubType()) != null) {
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerSubtypesEmblem()
					.get(data.getInvoiceline().getInvoiceLineSubType()));
		} else {
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
					.get(12));
		}
	}

	protected void setTurnoverGroupForAutoReplacementLine(
			TurnoverGroupForInvoiceLineProcessingDTO data, Product product,
			boolean hasAUSCUSTOM, ABSResourceBundle serverResourceBundle, StringBuilder message, StringBuilder lineType)
					throws ServerArchipelException {
		// Without AUSCUSTOM, a loaded product supplies its replacement group, otherwise the type-8
		// default is used. With AUSCUSTOM, the composed-code lookup for type 8 decides.
		if (!hasAUSCUSTOM) {
			if (product != null) {
				lineType.replace(0, lineType.length(), product.getCode());
				message.replace(0, message.length(),
						serverResourceBundle.getString("msqTg_notdef_for_product"));
				data.getInvoiceline().setTurnoverGroup(product.getReplacementTurnoverGroup());
			} else {
				lineType.replace(0, lineType.length(), serverResourceBundle.getString("msgAUTOREPLACEMENT"));
				message.replace(0, message.length(), serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
				data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
						.get(8));
			}
		} else {
			determineTurnoverGroupForInvoiceLine(8, data, serverResourceBundle);
		}
	}

	protected void setTurnoverGroupForOveruseLine(TurnoverGroupForInvoiceLineProcessingDTO data,
			boolean hasAUSCUSTOM, boolean hasBudgetProtection, ABSResourceBundle serverResourceBundle,
			StringBuilder message, StringBuilder lineType) throws ServerArchipelException {
		if (!hasAUSCUSTOM) {
			lineType.replace(0, lineType.length(), serverResourceBundle.getString("msgOVERUSE"));
			message.replace(0, message.length(), serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			// With BUDGETPROTECTION, a group defined for type 11 and this subtype takes priority.
			// Otherwise, or when none is defined, the type-11 default applies.
			if (hasBudgetProtection) {
				TurnoverGroup tg = pdTurnoverGroup.getTurnoverGroupForInvoiceLineSubType(
					11L, (int) data.getInvoiceline().getInvoiceLineSubType());
				if (tg != null) {
					data.getInvoiceline().setTurnoverGroup(tg);
				} else {
					data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
							.get(11));
				}

			} else {
				data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
						.get(11));
			}
		} else {
			determineTurnoverGroupForInvoiceLine(11, data, serverResourceBundle);
		}
	}

	protected void setTurnoverGroupForBudgetLine(
			TurnoverGroupForInvoiceLineProcessingDTO data,
			ABSResourceBundle serverResourceBundle, StringBuilder message, StringBuilder lineType) {
		lineType.replace(0, lineType.length(), serverResourceBundle.getString("msgBUDGET"));
		message.replace(0, message.length(), serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
		// Like the service-cost and repair tables, the budget table is indexed by the subtype
		// number and needs the subtype within its bounds. A null entry uses the type-31 default.
		if (data.getTurnoverGroupsPerSubtypesBudget() != null
				&& data.getTurnoverGroupsPerSubtypesBudget()[(int) data.getInvoiceline().getInvoiceLineSubType()] != null) {
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerSubtypesBudget()[(int) data
					.getInvoiceline().getInvoiceLineSubType()]);
		} else {
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(31));
		}
	}

	protected void setTurnoverGroupForRepairLine(
			TurnoverGroupForInvoiceLineProcessingDTO data, boolean hasAUSCUSTOM,
			ABSResourceBundle serverResourceBundle, StringBuilder message, StringBuilder lineType)
	throws ServerArchipelException {
		if (!hasAUSCUSTOM) {
			lineType.replace(0, lineType.length(), serverResourceBundle.getString("msgREPAIR"));
			message.replace(0, message.length(), serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			// Repair lines without AUSCUSTOM prefer the subtype table entry and fall back to the
			// type-6 default. With AUSCUSTOM they use the composed-code lookup.
			if (data.getTurnoverGroupsPerSubtypesRepair() != null
					&& data.getTurnoverGroupsPerSubtypesRepair()[(int) data
					.getInvoiceline().getInvoiceLineSubType()] != null) {
				data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerSubtypesRepair()[(int) data
						.getInvoiceline().getInvoiceLineSubType()]);
			} else {
				data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes().get(
						6));
			}
		} else {
			determineTurnoverGroupForInvoiceLine(6, data, serverResourceBundle);
		}
	}

	protected void setTurnoverGroupForLossLine(
			TurnoverGroupForInvoiceLineProcessingDTO data, Product product,
			StringBuilder message, StringBuilder lineType) throws ServerArchipelException {
		ABSResourceBundle serverResourceBundle = ABSResourceBundle
				.getBundle("ServerMessages_Res");
		// A loaded product always decides through its loss group. Without a product, the subtype
		// map for type 9 is built once, stored on the DTO and reused by later lines that share the
		// same DTO.
		if (product != null) {
			lineType.replace(0, lineType.length(), product.getCode());
			data.getInvoiceline().setTurnoverGroup(product.getLossTurnoverGroup());
			message.replace(0, message.length(), serverResourceBundle.getString("msqTg_notdef_for_product"));
		} else {
			lineType.replace(0, lineType.length(), serverResourceBundle.getString("msgLOSS"));

			if (data.getTurnoverGroupsPerSubtypesLoss() == null) {

				// Collectors.toMap rejects null values, so setTurnOverGroup replaces a missing
				// group with an empty TurnoverGroup before it goes into the map.
				data.setTurnoverGroupsPerSubtypesLoss((HashMap) pdInvoiceLineType.getInvoiceLineSubtypePerType(
					9L ).stream() 
						.collect( Collectors.toMap(InvoiceLineSubType::getSubtype,
						s -> 
							setTurnOverGroup( s.getTurnoverGroup()) )));
			}
			// An entry is used only when it exists and has a positive ID. Any other case,
			// including an entry without a positive ID, falls back to the type-9 default.
			if (data.getTurnoverGroupsPerSubtypesLoss() != null
					&& data.getTurnoverGroupsPerSubtypesLoss().get(data
							.getInvoiceline().getInvoiceLineSubType()) != null
					&& data.getTurnoverGroupsPerSubtypesLoss().get(data
							.getInvoiceline().getInvoiceLineSubType()).getID() > 0) {
				data.getInvoiceline().setTurnoverGroup(
						data.getTurnoverGroupsPerSubtypesLoss().get(data.getInvoiceline()
								.getInvoiceLineSubType()));
			} else {
				data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
						.get(9));
			}
		}
	}

	protected void setTurnoverGroupForSalesLine(
			TurnoverGroupForInvoiceLineProcessingDTO data, Product product,
			boolean hasTRADE, ABSResourceBundle serverResourceBundle, StringBuilder message, StringBuilder lineType)
					throws ServerArchipelException {
		message.replace(0, message.length(), serverResourceBundle.getString("msqTg_notdef_for_product"));
		// The TRADE branch covers sales lines with subtype 5, and any InvoiceLineVarious. Various
		// lines look up type 12 / subtype 10, the others type 5 / subtype 5, and the type-5
		// default is used when no specific group exists.
		if (hasTRADE && (data.getInvoiceline().getInvoiceLineSubType() == 5L
				|| data.getInvoiceline() instanceof InvoiceLineVarious)) {
			TurnoverGroup tg = null;
			if (data.getInvoiceline() instanceof InvoiceLineVarious) {
				tg = pdTurnoverGroup.getTurnoverGroupForInvoiceLineSubType(
						12L, 10L);
			} else {
				tg = pdTurnoverGroup.getTurnoverGroupForInvoiceLineSubType(5L,
						5L);
			}
			if (tg != null) {
				data.getInvoiceline().setTurnoverGroup(tg);
			} else {
				if (product != null) {
					lineType.replace(0, lineType.length(), product.getCode());
				}
				data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
						.get(5));
			}
			// After the tax fallback, the amount is recorded under a
			// "turnoverGroupId||businessUnitId" key. Example: group 42, business unit 7 and amount
			// 100.0 give {"42||7" = 100.0}. This step reads the group's ID, so a group must be
			// present by now.
			Map<String, Double> map = new HashMap<>(1);
			if (data.getInvoiceline().getTurnoverGroup() == null
					&& data.getInvoiceline().getTaxGroup() != null) {
				data.getInvoiceline().setTurnoverGroup(pdTaxGroup.getTurnoverForTax(data.getTaxes(),
						data.getInvoiceline().getTaxGroup().getCode(),true));
			}

			map.put(data.getInvoiceline().getTurnoverGroup().getID() + "||"
					+ data.getInvoiceline().getProcessingBusinessUnit().getID(), data.getInvoiceline().getAmount());
			data.getInvoiceline().setAmountPerCustomerTurnoverGroupAndBU(map);

		} else {
			// Outside the TRADE branch the product is dereferenced directly.
			// loadProductFromInvoiceLine returns null for type 5 only in the TRADE case above, so
			// here the product comes from the line itself.
			lineType.replace(0, lineType.length(), product.getCode());
			data.getInvoiceline().setTurnoverGroup(product.getSalesTurnoverGroup());
		}
	}

	protected void setTurnoverGroupForRentLine(
			TurnoverGroupForInvoiceLineProcessingDTO data, Product product,
			ABSResourceBundle serverResourceBundle, StringBuilder message, StringBuilder lineType) {
		if (product != null) {
			lineType.replace(0, lineType.length(), product.getCode());
			message.replace(0, message.length(),
					serverResourceBundle.getString("msqTg_notdef_for_product"));
			// Rent subtypes map onto product groups: 7 gives advance; 8 gives corrections; 4 or 0
			// give corrections when the invoice header has a next-period start date; 41 and 42
			// give loan; 44 gives rent-not-returned; every other subtype gives the plain rent
			// group.
			if (data.getInvoiceline().getInvoiceLineSubType() == 7L) {
				data.getInvoiceline().setTurnoverGroup(product.getAdvanceTurnoverGroup());
			} else if (data.getInvoiceline().getInvoiceLineSubType() == 8L
					|| ((data.getInvoiceline().getInvoiceLineSubType() == 4L
							|| data.getInvoiceline().getInvoiceLineSubType() == 0)
							&& data.getInvoiceline().getInvoiceHeader() != null
							&& data.getInvoiceline().getInvoiceHeader().getNextPeriodStartDate() != null)) {
				// Subtype 8, or subtype 4 or 0 with a next period start date on the invoice header
				data.getInvoiceline().setTurnoverGroup(product.getCorrectionsTurnoverGroup());

			} else if (data.getInvoiceline().getInvoiceLineSubType() == 41L
					|| data.getInvoiceline().getInvoiceLineSubType() == 42L) {
				data.getInvoiceline().setTurnoverGroup(product.getLoanTurnoverGroup()); 
			} else if (data.getInvoiceline().getInvoiceLineSubType() == 44L) {
				data.getInvoiceline().setTurnoverGroup(product.getRentNotRetTurnoverGroup());
			} else {
				// Remaining rent lines
				data.getInvoiceline().setTurnoverGroup(product.getRentTurnoverGroup());
			}
		} else {
			// Without a product, rent lines use the type-1 default and the message names the line
			// type instead of a product.
			lineType.replace(0, lineType.length(), serverResourceBundle.getString("msgRENT"));
			message.replace(0, message.length(), serverResourceBundle.getString("msqTg_notdef_for_invlinetype"));
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
					.get(1));
		}
	}
	protected TurnoverGroup loadTGOfSpecialCharge(
			TurnoverGroupForInvoiceLineProcessingDTO data, boolean hasTRADE) throws ServerArchipelException {
		TurnoverGroup tgSC;
		// For TRADE subtypes 2 and 3, the group is defined per subtype of type 16 and is placed on
		// the line here, with the type-16 default as fallback. Other special charges look up the
		// group configured on the special charge whose code equals the line code.
		if (hasTRADE && (data.getInvoiceline().getInvoiceLineSubType() == 2L
				|| data.getInvoiceline().getInvoiceLineSubType() == 3L)) {
			tgSC = pdTurnoverGroup.getTurnoverGroupForInvoiceLineSubType(
					16L, data.getInvoiceline().getInvoiceLineSubType());
			if (tgSC != null) {
				data.getInvoiceline().setTurnoverGroup(tgSC);
			} else {
				data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroupsPerLineTypes()
						.get(16));
			}
		} else {
			tgSC = getTGOfSpecialCharge(data.getInvoiceline().getCode());
		}
		return tgSC;
	}

	public Product loadProductFromInvoiceLine(TurnoverGroupForInvoiceLineProcessingDTO data,
			Map<Long, Product> cachedProducts) throws ServerArchipelException {
		Product product;
		// Trade sales lines with subtype 5, or InvoiceLineVarious, return null before any cast,
		// because their group does not come from a product.
		if (hasModule(ABSModules.TRADE)
				&& data.getInvoiceline().getInvoiceLineType().getID() == 5L
				&& (data.getInvoiceline().getInvoiceLineSubType() == 5L
						|| data.getInvoiceline() instanceof InvoiceLineVarious)) {
			return null;
		}

		// Type 9 lines with subtype 31 also return null, which sends them to the subtype-based
		// loss logic.
		if (data.getInvoiceline().getInvoiceLineType().getID() == 9L
				&& data.getInvoiceline().getInvoiceLineSubType() == 31L) {
			return null;
		}

		product = ((InvoiceLineProduct) data.getInvoiceline()).getProduct();
		// When isLoadProduct is false, the product attached to the line is returned without being
		// loaded. A model product is swapped for its parent, and the parent goes through the same
		// load and cache.
		if (product != null && data.isLoadProduct()) {
			product = loadProduct(product, cachedProducts);
			if (product.isModel()) {
				product = product.getParentProduct();
				product = loadProduct(product, cachedProducts);
			}
		}
		return product;
	}

	private Product loadProduct(
			Product product, Map<Long, Product> cachedProducts) throws ServerArchipelException {
		// On a cache hit the cached instance replaces the argument. On a miss the argument is
		// filled in place by the data layer, and then cached under its ID when a cache exists.
		if (cachedProducts != null && cachedProducts.containsKey(product.getID())) {
			product = cachedProducts.get(product.getID());
		} else {
			pdProduct.loadInfo(product);
			if (cachedProducts != null) {
				cachedProducts.put(product.getID(), product);
			}
		}
		return product;
	}

	private WeighingCategory loadWeighingCategory(
			WeighingCategory weighingCategory,
			Map<Long, WeighingCategory> cachedWeighingCategories) throws ServerArchipelException {
		// Uses the same cache-or-load pattern as loadProduct, keyed by weighing category ID. It is
		// called only for types 3 and 4.
		if (cachedWeighingCategories != null
				&& cachedWeighingCategories.containsKey(weighingCategory.getID())) {
			weighingCategory = cachedWeighingCategories.get(weighingCategory.getID());
		} else {
			pdWeighingCategory.loadInfo(weighingCategory);
			if (cachedWeighingCategories != null) {
				cachedWeighingCategories.put(
						weighingCategory.getID(), weighingCategory);}
		}
		return weighingCategory;
	}



	private void determineTurnoverGroupForInvoiceLine(int invLineType,
			TurnoverGroupForInvoiceLineProcessingDTO data, ABSResourceBundle serverResourceBundle)
					throws ServerArchipelException {
		// Both codes are read from the data layer. tgCodeB stays empty unless the line is an
		// InvoiceLineProduct that carries a product.
		String tgCodeA = pdTurnoverGroup.getTurnoverGroupCodeForInvoiceLineType(invLineType);
		String tgCodeB = "";
		if (data.getInvoiceline() instanceof InvoiceLineProduct && ((InvoiceLineProduct) data.getInvoiceline()).getProduct() != null) {
			tgCodeB = pdTurnoverGroup.getRentTurnoverGroupCodeForProduct( 
				((InvoiceLineProduct)data.getInvoiceline()).getProduct().getID());
		}

		// Combine the first 5 characters of the line type code with the last 4 of the product rent code
		String newTgCode = "";

		// Example: a line-type code "10000X" gives "10000", and a rent code "R-2040" adds ".2040",
		// for "10000.2040". A line-type code shorter than 5 characters contributes nothing, and a
		// missing rent code leaves only the 5-character prefix.
		if (tgCodeA.length()>=5) {
			newTgCode = tgCodeA.substring(0, 5);
		}
		if (tgCodeB.length()>=4) {
			newTgCode += "." + tgCodeB.substring(tgCodeB.length() - 4);
		}

		long tgID = -1;
		try {
			// The composed code is resolved to an ID in TURNOVERGROUP. Any exception from that
			// lookup uses the DTO's turnover group array entry at the requested type index and
			// logs the missing code.
			tgID = HelperService.getIDByCode("TURNOVERGROUP",
					"CODE", "TURNOVERGROUP_ID", newTgCode);
			data.getInvoiceline().setTurnoverGroup(new TurnoverGroup(tgID));
		} catch (Exception ex) {
			data.getInvoiceline().setTurnoverGroup(data.getTurnoverGroups()[invLineType]);
			ExceptionHandlerServer.addToLog("Turnover group " + newTgCode
					+ " not defined ");
		}
	}


	private TurnoverGroup getTGOfSpecialCharge(String specialChargeCode) throws ServerArchipelException {
		long tg_id = 0;
		try {
			// A special charge with no matching row returns null. A found ID that is zero or
			// negative also yields null, so callers only ever get a group with a positive ID.
			tg_id = Main.getBean(IHelperMgr.class).getIDByCode(
				"SPECIALCHARGE", "CODE", "TURNOVERGROUP_ID", specialChargeCode);
		} catch (NoDataFoundException e) {
			return null;
		}
		if (tg_id > 0) {
			TurnoverGroup tg = new TurnoverGroup(tg_id);
			return tg;
		} else {
			return null;
		}
	}

	/**
	 * Gives every loss subtype a non-null map value. The placeholder TurnoverGroup is created with
	 * its no-argument constructor.
	 */
	private TurnoverGroup setTurnOverGroup( TurnoverGroup tg ) {
		if( tg == null ) {
			return new TurnoverGroup();
		}
		return tg;
	}

	/**
	 * Get currency code for invoice.
	 * The currency is only loaded when its code is not known yet.
	 *
	 * @throws ServerArchipelException
	 * @return currencycode
	 */
	private String getCurrencyCodeForInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A header without a currency object gets one built from the CURRENCY_ID stored on its
		// INVOICEHEADER row. The currency is then loaded only when its code is still unknown.
		Currency currency = invoiceHeader.getCurrency();
		if (currency == null) {
			currency = new Currency(HelperService.getIDByCode(
					"INVOICEHEADER", "INVOICEHEADER_ID", "CURRENCY_ID", invoiceHeader.getID()));
		}
		if ( currency.getCode() == null ) {
			pdCurrency.loadInfo(currency);
		}
		return currency.getCode();
	}

}
