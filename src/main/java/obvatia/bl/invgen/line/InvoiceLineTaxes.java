package obvatia.bl.invgen.line;

import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.exceptions.ServerArchipelException;

/**
 * Puts the tax group on the invoice lines: the one of the line's type and subtype in the customer's
 * country, else the one of its type; the tax type comes from the invoice line type.
 */
@Service
@Scope("prototype")
public class InvoiceLineTaxes extends AbstractInvoiceLineGenerator {

	/** invoice line type of tax lines */
	public static final int INVOICELINETYPE_TAXES = 10;

	public InvoiceLineTaxes() {
		super(INVOICELINETYPE_TAXES, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// With no lines there is nothing to tag, and no tax groups are read.
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()) {
			return;
		}
		// A customer without a country is looked up with country -1.
		long countryID = invoiceHeader.getCustomer().getCountry() != null ? invoiceHeader.getCustomer().getCountry().getID() : -1;
		HashMap<Integer, TaxGroup> perType = getTaxGroupPerInvoiceLineType(custInvGen, null, invoiceHeader.getCustomer().getID(), countryID, false);
		HashMap<String, TaxGroup> perSubType = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(countryID);
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			InvoiceLineType type = line.getInvoiceLineType();
			if (type == null) {
				continue;
			}
			// A tax group already on the line is kept.
			if (line.getTaxGroup() == null) {
				// The subtype key is "type*subtype". For example, type 1 with subtype 2 gives
				// "1*2". Without a subtype match, the type's group is used, and that group may
				// itself be null.
				TaxGroup taxGroup = perSubType != null ? perSubType.get(type.getType() + "*" + line.getInvoiceLineSubType()) : null;
				line.setTaxGroup(taxGroup != null ? taxGroup : perType.get(type.getType()));
			}
			// A tax type of 0 counts as unset and takes the line type's tax type.
			if (line.getTaxType() == 0) {
				line.setTaxType(type.getTaxType());
			}
		}
		if (custInvGen != null) {
			custInvGen.writeDebugMessage(3, "Tax groups set on " + invoiceHeader.getInvoiceLines().size() + " lines");
		}
	}

	/**
	 * The tax group of each invoice line type (by type number) in the country, added to taxGroups
	 * (a new map when null); an entry already there is only replaced when overwrite.
	 */
	public HashMap<Integer, TaxGroup> getTaxGroupPerInvoiceLineType(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
			HashMap<Integer, TaxGroup> taxGroups, long customerID, long countryID, boolean overwrite) throws ServerArchipelException {
		HashMap<Integer, TaxGroup> result = taxGroups != null ? taxGroups : new HashMap<>();
		// A generator passed in takes precedence over this generator's own.
		AbstractCustomerInvoiceGenerator<?> gen = customerInvoiceGenerator != null ? customerInvoiceGenerator : custInvGen;
		if (gen == null || gen.getInvoiceEntities() == null || gen.getInvoiceEntities().getInvoiceLineTypes() == null) {
			return result;
		}
		for (InvoiceLineType type : gen.getInvoiceEntities().getInvoiceLineTypes().values()) {
			// With overwrite false, an existing entry is kept even when its value is null.
			if (!overwrite && result.containsKey(type.getType())) {
				continue;
			}
			String code = pdTaxGroup.getTaxGroupCodeByInvoiceLineType(type.getID(), countryID);
			// A type without a tax group code is stored as null, so its key still counts as
			// present on a later call without overwrite.
			result.put(type.getType(), code != null ? pdTaxGroup.getTaxGroupForCode(code, countryID) : null);
		}
		gen.writeDebugMessage(6, "Tax groups per invoice line type of customer " + customerID + ": " + result.size());
		return result;
	}
}
