package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeaderCurrency;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.billing.DTOSpecialChargeCodeForInvoiceLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;

/**
 * Maintenance of invoices by hand (adding, changing and crediting lines): keeps the lines that
 * depend on others in step, the special charge lines (type 16), the tax lines (type 18) and the
 * amounts in the invoice's other currencies. It holds the database information of one maintenance
 * run (refreshDBInfoForManualIH), so there is one instance per use.
 */
@Service
@Scope("prototype")
public class InvoiceManualMaintenance extends GenericService
{
	/** invoice line type of special charge lines */
	public static final int TYPE_SPECIAL_CHARGE = 16;
	/** invoice line type of minimum invoice amount lines */
	public static final int TYPE_MIN_INVOICE_AMOUNT = 17;
	/** invoice line type of tax lines */
	public static final int TYPE_TAX = 18;
	/** tax lines are numbered from here on, the other lines below it */
	public static final int FIRST_TAX_LINE_NUMBER = 9500;
	/**
	 * Upper bound of the tax line number range; the other lines are searched between 0 and
	 * FIRST_TAX_LINE_NUMBER.
	 */
	public static final int MAX_LINE_NUMBER = 100000;

	/** the customer's special charge that is charged over the other special charge lines; null when none */
	public SpecialCharge spChargeAppliedToSpChargeInvLine;

	private IPDInvoiceLine pdInvoiceLine;
	private IPDPlantInvoiceLineType pdPlantInvoiceLineType;
	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	private IPDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
	private IPDCountry pdCountry;
	private PricesPDHelper pricesPDHelper;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private boolean settlementActive;
	private boolean minInvAmountInvoiceLineTypeDefinedForPlant;
	private boolean specialChargeInvoiceLineTypeDefinedForPlant;
	private boolean taxInvoiceLineTypeDefinedForPlant;
	private Country taxableCountry;
	private Currency customerInvoiceCurrency;
	private Currency plantCountryCurrency;
	/** rounding method of the invoice total (of the customer's invoice currency); 0 none */
	private int roundTotalAmntInvoice;

	/**
	 * Reads the settings of the current plant that maintenance depends on: settlement active
	 * (SETTLEMENTACTIVE) and which of the line types 16, 17 and 18 the plant uses.
	 */
	public void refreshDBInfoForManualIH() throws ServerArchipelException
	{
		settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
		specialChargeInvoiceLineTypeDefinedForPlant = pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(TYPE_SPECIAL_CHARGE);
		minInvAmountInvoiceLineTypeDefinedForPlant = pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(TYPE_MIN_INVOICE_AMOUNT);
		taxInvoiceLineTypeDefinedForPlant = pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(TYPE_TAX);
	}

	/**
	 * As refreshDBInfoForManualIH(), plus the customer's taxable country and its special charge that
	 * is charged over the other special charge lines.
	 */
	public void refreshDBInfoForManualIH(long customerID) throws ServerArchipelException
	{
		refreshDBInfoForManualIH();
		refreshTaxableCountry(customerID);
		// Reset first, so a customer without a matching charge does not keep the one found for the
		// previous customer.
		spChargeAppliedToSpChargeInvLine = null;
		long specialChargeID = getSpecialChargeIDAppliedToSpecialChargeLines();
		if (specialChargeID > 0)
		{
			for (CustomerSpecialCharge csc : pdCustomerSpecialCharge.loadAll(customerID))
			{
				// A customer charge points either to a special charge or to a contract special
				// charge. A charge with neither gets -1, which never matches because
				// specialChargeID is above 0 here.
				long cscSpecialChargeID = csc.getSpecialCharge() != null ? csc.getSpecialCharge().getID() : csc.getContractSpecialCharge() != null
						? csc.getContractSpecialCharge().getID() : -1;
				if (cscSpecialChargeID == specialChargeID)
				{
					spChargeAppliedToSpChargeInvLine = csc;
					// The first matching customer charge wins.
					break;
				}
			}
		}
	}

	/** The country whose tax groups apply to the customer: the taxable country of its own country, else the plant's. */
	public void refreshTaxableCountry(long customerID) throws ServerArchipelException
	{
		Country customerCountry = pdCountry.getCountryOfCustomer(customerID);
		// Falls back to the plant's taxable country when the customer has no country or its
		// country gives none.
		taxableCountry = customerCountry != null ? pdCountry.getTaxableCountry(customerCountry.getID(), false) : null;
		if (taxableCountry == null)
			taxableCountry = pdCountry.getTaxableCountry();
	}

	public Country getTaxableCountry()
	{
		return taxableCountry;
	}

	public boolean isSettlementActive()
	{
		return settlementActive;
	}

	public boolean isMinInvAmountInvoiceLineTypeDefinedForPlant()
	{
		return minInvAmountInvoiceLineTypeDefinedForPlant;
	}

	public boolean isSpecialChargeInvoiceLineTypeDefinedForPlant()
	{
		return specialChargeInvoiceLineTypeDefinedForPlant;
	}

	public boolean isTaxInvoiceLineTypeDefinedForPlant()
	{
		return taxInvoiceLineTypeDefinedForPlant;
	}

	public Currency getCustomerInvoiceCurrency()
	{
		return customerInvoiceCurrency;
	}

	public void setCustomerInvoiceCurrency(Currency customerInvoiceCurrency)
	{
		this.customerInvoiceCurrency = customerInvoiceCurrency;
	}

	public Currency getPlantCountryCurrency()
	{
		return plantCountryCurrency;
	}

	public void setPlantCountryCurrency(Currency plantCountryCurrency)
	{
		this.plantCountryCurrency = plantCountryCurrency;
	}

	/** Takes the rounding of invoice totals from the customer's invoice currency. */
	public void setRoundTotalAmntInvoice(Customer customer)
	{
		// 0 (no rounding) when there is no customer or it has no invoice currency.
		roundTotalAmntInvoice = customer != null && customer.getInvoiceCurrency() != null ? customer.getInvoiceCurrency().getRoundingMethod() : 0;
	}

	public int getRoundTotalAmntInvoice()
	{
		return roundTotalAmntInvoice;
	}

	/**
	 * The special charges charged over the invoice line (its codes in SPECIALCHARGEPERINVLINE), as the
	 * customer of its invoice has them.
	 */
	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException
	{
		if (invoiceLine.getInvoiceHeader() == null || invoiceLine.getInvoiceHeader().getCustomer() == null)
			return new ArrayList<>();
		// The codes are loaded for the whole invoice and then filtered to this line by its id.
		List<DTOSpecialChargeCodeForInvoiceLine> codes = pdInvoiceLine.getSpecialChargeCodesForInvoiceHeaderList(
				Collections.singletonList(invoiceLine.getInvoiceHeader().getID()));
		Set<String> lineCodes = codes.stream().filter(c -> c.getInvoiceLineID() == invoiceLine.getID()).map(DTOSpecialChargeCodeForInvoiceLine::getSpecialChargeCode)
				.collect(Collectors.toSet());
		List<SpecialCharge> specialCharges = new ArrayList<>();
		// Skips loading the customer's charges when the line carries none.
		if (lineCodes.isEmpty())
			return specialCharges;
		for (CustomerSpecialCharge csc : pdCustomerSpecialCharge.loadAll(invoiceLine.getInvoiceHeader().getCustomer().getID()))
		{
			// This match is case-sensitive (Set.contains), unlike the equalsIgnoreCase matches
			// used elsewhere in this class.
			if (lineCodes.contains(csc.getCode()))
				specialCharges.add(csc);
		}
		return specialCharges;
	}

	/**
	 * Recalculates the special charge line of the charge that is charged over the other special
	 * charge lines: its base is the sum of the other special charge lines, its percentage the one of
	 * the customer's price lists on the invoice date (or the charge's own), within its minimum and
	 * maximum. With store the line is written; with updateTaxLines its tax line follows.
	 */
	public void updateSpChargeAppliedToSpecialChargeInvLine(InvoiceHeader invoiceHeader, boolean store, boolean updateTaxLines,
			List<PriceListPerCustomer> specialChargePriceLists, boolean isPartlyCredited) throws ServerArchipelException
	{
		SpecialCharge specialCharge = spChargeAppliedToSpChargeInvLine;
		if (specialCharge == null || invoiceHeader.getInvoiceLines() == null)
			return;
		InvoiceLineVarious chargeLine = null;
		double base = 0;
		for (InvoiceLine line : invoiceHeader.getInvoiceLines())
		{
			if (line.getInvoiceLineType() == null || line.getInvoiceLineType().getType() != TYPE_SPECIAL_CHARGE || !(line instanceof InvoiceLineVarious))
				continue;
			// If several type 16 lines carry the charge's code, the last one becomes chargeLine.
			// On a partly credited invoice only extended lines count in the base.
			if (specialCharge.getCode() != null && specialCharge.getCode().equalsIgnoreCase(line.getCode()))
				chargeLine = (InvoiceLineVarious) line;
			else if (!isPartlyCredited || line.isExtend())
				base += line.getAmount();
		}
		if (chargeLine == null)
			return;
		GenericSpecialChargePrice price = pricesPDHelper.findSpecialChargePrice(specialChargePriceLists, specialCharge, invoiceHeader.getCustomer(),
				invoiceHeader.getInvoiceDate());
		// Precedence: price list price, then the customer charge's percentage active on the
		// invoice date, then the charge's new percentage.
		double percentage = price != null ? price.getPercentage() : specialCharge instanceof CustomerSpecialCharge
				? ((CustomerSpecialCharge) specialCharge).getActivePercentage(invoiceHeader.getInvoiceDate()) : specialCharge.getNewPercentage();
		// For example, a base of 200 at 5% gives 10.
		double amount = base * percentage / 100;
		// A price list minimum or maximum is used only when above 0. Otherwise the charge's own
		// applies when it has one, else 0 (no limit).
		double minimum = price != null && price.getMinimumAmount() > 0 ? price.getMinimumAmount() : specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : 0;
		double maximum = price != null && price.getMaximumAmount() > 0 ? price.getMaximumAmount() : specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : 0;
		// The minimum keeps the base's sign: at 2%, a base of 200 gives 4, which is raised to 10
		// for a minimum of 10; a base of -200 gives -10. A zero base is raised to +minimum.
		if (minimum > 0 && Math.abs(amount) < minimum)
			amount = Math.signum(base == 0 ? 1 : base) * minimum;
		if (maximum > 0 && Math.abs(amount) > maximum)
			amount = Math.signum(base) * maximum;
		// Falls back to 2 decimals when the invoice has no currency.
		int decimals = invoiceHeader.getCurrency() != null ? invoiceHeader.getCurrency().getInvoiceAmountDecimals() : 2;
		// Only the amount is rounded; the base and percentage are kept as computed.
		chargeLine.setOverAmount(base);
		chargeLine.setPercentage(percentage);
		chargeLine.setAmount(ABSNumberUtils.round(amount, decimals));
		if (store)
			pdInvoiceLine.updateAmountForSpecialChargeInvoiceLine(chargeLine, specialCharge, 1, price,
					invoiceHeader.getCostCenter() != null ? invoiceHeader.getCostCenter().getID() : -1, price != null);
		if (updateTaxLines)
			createOrUpdateTaxGroupLines(chargeLine, store, true, null, null);
	}

	/**
	 * Brings the tax line (type 18) of the invoice line's tax group up to date with the lines of the
	 * invoice: its base is the sum of the extended lines of that tax group (tax type for the US tax
	 * definition), its amount the base at the tax line's percentage. With store the tax line is
	 * written (a zero amount removes it). An invoice without a tax line for the group has no tax for
	 * it. The amounts of a line under a cost center that changed (oldCostCenter) count in the same
	 * base, as tax lines are per invoice; the tax line's amounts in the other currencies follow.
	 */
	public void createOrUpdateTaxGroupLines(InvoiceLine invoiceLine, boolean store, boolean recalculate, CostCenter oldCostCenter,
			ArrayList<Currency> currencies) throws ServerArchipelException
	{
		InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
		// With recalculate false, nothing is changed.
		if (invoiceHeader == null || invoiceHeader.getInvoiceLines() == null || !recalculate)
			return;
		String taxGroupCode = invoiceLine.getTaxGroup() != null ? invoiceLine.getTaxGroup().getCode() : null;
		InvoiceLineVarious taxLine = null;
		for (InvoiceLine line : invoiceHeader.getInvoiceLines())
		{
			if (line.getInvoiceLineType() != null && line.getInvoiceLineType().getType() == TYPE_TAX && line instanceof InvoiceLineVarious
					&& (taxGroupCode == null ? line.getTaxType() == invoiceLine.getTaxType()
							: line.getTaxGroup() != null && taxGroupCode.equals(line.getTaxGroup().getCode())))
			{
				// The first matching tax line is used.
				taxLine = (InvoiceLineVarious) line;
				break;
			}
		}
		if (taxLine == null)
			return;
		// The base is read by invoice id, not summed from the lines in memory. Lines changed here
		// therefore count only once stored. Missing values count as 0.
		List<Double> sums = pdInvoiceLine.getAmountForTax(invoiceHeader.getID(), invoiceLine.getTaxType(), taxGroupCode);
		double base = sums.isEmpty() ? 0 : sums.get(0);
		double adjustedBase = sums.size() > 1 ? sums.get(1) : 0;
		int decimals = invoiceHeader.getCurrency() != null ? invoiceHeader.getCurrency().getInvoiceAmountDecimals() : 2;
		// For example, a base of 150 at 8% gives 12.00.
		double taxAmount = ABSNumberUtils.round(base * taxLine.getPercentage() / 100, decimals);
		taxLine.setOverAmount(base);
		taxLine.setAmount(taxAmount);
		if (store)
		{
			// -1 means the tax line is gone, so it is also dropped from the lines in memory to
			// keep them in step.
			long id = pdInvoiceLine.updateAmountForTaxInvoiceLine(taxLine.getID(), taxAmount, base, base + adjustedBase);
			if (id == -1)
				invoiceHeader.getInvoiceLines().remove(taxLine);
			else if (currencies != null && invoiceHeader.getAllInvoiceHeaderCurrencies() != null)
				createOrUpdateInvoiceLineCurrencies(taxLine, invoiceHeader.getAllInvoiceHeaderCurrencies(), true);
		}
	}

	/**
	 * The amounts of the invoice's lines in its other currencies (its header currencies: the
	 * amount times the exchange rate, in that currency's decimals); unless headerOnly they are
	 * written for each line.
	 */
	public void createOrUpdateInvoiceHeaderCurrencyWithLines(InvoiceHeader invoiceHeader, boolean headerOnly) throws ServerArchipelException
	{
		// Loaded once and kept on the invoice for later calls.
		if (invoiceHeader.getAllInvoiceHeaderCurrencies() == null)
			invoiceHeader.setAllInvoiceHeaderCurrencies(pdInvoiceHeaderCurrency.loadAll(invoiceHeader.getID()));
		if (invoiceHeader.getAllInvoiceHeaderCurrencies() == null || invoiceHeader.getInvoiceLines() == null)
			return;
		// With headerOnly, the amounts are set in memory only.
		for (InvoiceLine line : invoiceHeader.getInvoiceLines())
			createOrUpdateInvoiceLineCurrencies(line, invoiceHeader.getAllInvoiceHeaderCurrencies(), !headerOnly);
	}

	/** The next line number of the invoice for a line of the type: tax lines (type 18) from 9500 on, the others below. */
	public int getNextLineNumber(long invoiceHeaderID, int invoiceLineType) throws ServerArchipelException
	{
		return invoiceLineType == TYPE_TAX ? pdInvoiceLine.getMaxLineNumber(invoiceHeaderID, FIRST_TAX_LINE_NUMBER, MAX_LINE_NUMBER)
				: pdInvoiceLine.getMaxLineNumber(invoiceHeaderID, 0, FIRST_TAX_LINE_NUMBER);
	}

	/**
	 * Adds a product line made by hand to its invoice: numbered after the invoice's lines of its
	 * kind and stored, with its amounts in the invoice's other currencies when it has them, and its
	 * tax line brought up to date when updateTaxLines.
	 */
	public InvoiceLineProduct addManualInvoiceLineProduct(InvoiceLineProduct invoiceLine, boolean updateTaxLines, boolean hasInvoiceCurrency) throws ServerArchipelException
	{
		addManualInvoiceLine(invoiceLine, updateTaxLines, hasInvoiceCurrency);
		return invoiceLine;
	}

	/** As addManualInvoiceLineProduct, for a line of another kind (a charge, a discount, ...). */
	public InvoiceLineVarious addManualInvoiceLineVarious(InvoiceLineVarious invoiceLine, boolean updateTaxLines, boolean hasInvoiceCurrency) throws ServerArchipelException
	{
		addManualInvoiceLine(invoiceLine, updateTaxLines, hasInvoiceCurrency);
		return invoiceLine;
	}

	private void addManualInvoiceLine(InvoiceLine invoiceLine, boolean updateTaxLines, boolean hasInvoiceCurrency) throws ServerArchipelException
	{
		InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
		// A line without a type counts as type 0 and is numbered below 9500.
		invoiceLine.setLineNumber(getNextLineNumber(invoiceHeader.getID(), invoiceLine.getInvoiceLineType() != null ? invoiceLine.getInvoiceLineType().getType() : 0));
		// The id is taken before the currencies are written, because line currency rows are keyed
		// by line id and are stored only for an id above 0.
		invoiceLine.setID(pdInvoiceLine.create(invoiceLine));
		// The contains check keeps a line the caller already added from appearing twice.
		if (invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().contains(invoiceLine))
			invoiceHeader.getInvoiceLines().add(invoiceLine);
		if (hasInvoiceCurrency)
		{
			if (invoiceHeader.getAllInvoiceHeaderCurrencies() == null)
				invoiceHeader.setAllInvoiceHeaderCurrencies(pdInvoiceHeaderCurrency.loadAll(invoiceHeader.getID()));
			if (invoiceHeader.getAllInvoiceHeaderCurrencies() != null)
				createOrUpdateInvoiceLineCurrencies(invoiceLine, invoiceHeader.getAllInvoiceHeaderCurrencies(), true);
		}
		if (updateTaxLines)
			createOrUpdateTaxGroupLines(invoiceLine, true, true, null, null);
	}

	/**
	 * The line's amount in one of the invoice's currencies (type 0 the invoice's, 1 the customer's
	 * invoice currency, 2 the plant's): the same amounts in the invoice's own currency, else
	 * converted at the currency's exchange rate; stored in place of the line's row of that type
	 * (only added when the line is new).
	 */
	public void createOrUpdateInvoiceLineCurrency(InvoiceLine invoiceLine, boolean isNew, Currency currency, int invoiceCurrencyType, boolean sameCurrency)
			throws ServerArchipelException
	{
		// currency must not be null. In the invoice's own currency the rate is 1.
		double rate = sameCurrency ? 1 : currency.getExchangeRate();
		int decimals = currency.getInvoiceAmountDecimals();
		InvoiceLineCurrency lineCurrency = new InvoiceLineCurrency(invoiceLine.getID());
		lineCurrency.setCurrency(currency);
		lineCurrency.setInvoiceCurrencyType(invoiceCurrencyType);
		// In the invoice's own currency the amount is copied unrounded. The price is never
		// rounded. For example, 10 at a rate of 1.5 with 2 decimals gives 15.00.
		lineCurrency.setAmount(sameCurrency ? invoiceLine.getAmount() : ABSNumberUtils.round(invoiceLine.getAmount() * rate, decimals));
		lineCurrency.setPrice(invoiceLine.getPrice() * rate);
		ArrayList<InvoiceLineCurrency> lineCurrencies = invoiceLine.getAllInvoiceLineCurrency() != null ? invoiceLine.getAllInvoiceLineCurrency()
				: new ArrayList<>();
		// A line holds one row per currency type; the new one replaces the old.
		lineCurrencies.removeIf(existing -> existing.getInvoiceCurrencyType() == invoiceCurrencyType);
		lineCurrencies.add(lineCurrency);
		invoiceLine.setAllInvoiceLineCurrency(lineCurrencies);
		// A new line has no stored row yet; an existing one has its row of this type deleted
		// before the insert.
		if (!isNew)
			deleteInvoiceLineCurrency(invoiceLine.getID(), invoiceCurrencyType);
		ArrayList<InvoiceLineCurrency> row = new ArrayList<>();
		row.add(lineCurrency);
		// Only this row is written; rows of the other currency types are left as they are.
		pdInvoiceLine.createInvoiceLineCurrency(invoiceLine.getID(), row);
	}

	private void deleteInvoiceLineCurrency(long invoiceLineID, int invoiceCurrencyType) throws ServerArchipelException
	{
		java.sql.PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("delete from INVOICELINECURRENCY where INVOICELINE_ID = ? and INVOICECURRENCYTYPE = ?");
			stmt.setLong(1, invoiceLineID);
			stmt.setInt(2, invoiceCurrencyType);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private void createOrUpdateInvoiceLineCurrencies(InvoiceLine line, List<InvoiceHeaderCurrency> headerCurrencies, boolean store) throws ServerArchipelException
	{
		// Rebuilt from the header currencies, replacing all of the line's currencies in memory.
		// Unlike createOrUpdateInvoiceLineCurrency, every row is converted at the header
		// currency's exchange rate and rounded.
		ArrayList<InvoiceLineCurrency> lineCurrencies = new ArrayList<>();
		for (InvoiceHeaderCurrency headerCurrency : headerCurrencies)
		{
			InvoiceLineCurrency lineCurrency = new InvoiceLineCurrency(line.getID());
			lineCurrency.setCurrency(headerCurrency.getCurrency());
			lineCurrency.setInvoiceCurrencyType(headerCurrency.getInvoiceCurrencyType());
			int decimals = headerCurrency.getCurrency() != null ? headerCurrency.getCurrency().getInvoiceAmountDecimals() : 2;
			lineCurrency.setAmount(ABSNumberUtils.round(line.getAmount() * headerCurrency.getExchangeRate(), decimals));
			lineCurrency.setPrice(line.getPrice() * headerCurrency.getExchangeRate());
			lineCurrencies.add(lineCurrency);
		}
		line.setAllInvoiceLineCurrency(lineCurrencies);
		// A line without an id is updated in memory only.
		if (store && line.getID() > 0)
		{
			// All of the line's rows are deleted before the new set is inserted, so no stale
			// currency type is left.
			deleteInvoiceLineCurrencies(line.getID());
			pdInvoiceLine.createInvoiceLineCurrency(line.getID(), lineCurrencies);
		}
	}

	private void deleteInvoiceLineCurrencies(long invoiceLineID) throws ServerArchipelException
	{
		java.sql.PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("delete from INVOICELINECURRENCY where INVOICELINE_ID = ?");
			stmt.setLong(1, invoiceLineID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The special charge (id) that applies to special charge lines (INVOICELINETYPECHARGE of a type 16 line type); -1 when none. */
	private long getSpecialChargeIDAppliedToSpecialChargeLines() throws ServerArchipelException
	{
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			// Ordered by id, so the lowest charge id is taken when several type 16 line types have
			// a charge.
			stmt = Transaction.getConnection().prepareStatement("select ILTC.SPECIALCHARGE_ID from INVOICELINETYPECHARGE ILTC "
					+ "join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = ILTC.INVOICELINETYPE_ID where ILT.TYPE = ? order by ILTC.SPECIALCHARGE_ID");
			stmt.setInt(1, TYPE_SPECIAL_CHARGE);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : -1;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// A handled failure also gives -1, the same as no charge.
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** the codes of the tax groups whose lines carry no state tax in the state loaded (STATETAXGROUP.SUPPRESSSTATETAX) */
	private final Set<String> statesSuppressedTaxGroupCodes = new java.util.HashSet<>();
	private States states;

	/** Loads the state's tax groups whose lines carry no state tax. */
	public void loadStatesTaxGroup(States states) throws ServerArchipelException
	{
		this.states = states;
		// Cleared before the query, so codes of a state loaded earlier never remain, even when the
		// query fails.
		statesSuppressedTaxGroupCodes.clear();
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select TG.CODE from STATETAXGROUP STG join TAXGROUP TG on TG.TAXGROUP_ID = STG.TAXGROUP_ID "
					+ "where STG.STATES_ID = ? and STG.SUPPRESSSTATETAX = 'Y'");
			stmt.setLong(1, states.getID());
			rs = stmt.executeQuery();
			while (rs.next())
				statesSuppressedTaxGroupCodes.add(rs.getString(1));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	public States getStates()
	{
		return states;
	}

	/** Whether the line carries the state tax of the state loaded. */
	public boolean isStateTaxed(InvoiceLine line)
	{
		// A line without a tax group always carries the state tax.
		return line.getTaxGroup() == null || !statesSuppressedTaxGroupCodes.contains(line.getTaxGroup().getCode());
	}

	/**
	 * The invoice as it would be with the changed line (added when newLine, else in place of the line
	 * with its id), nothing stored: the special charge lines (unless specialChargesGenerated), the
	 * minimum invoice amount line and the tax lines follow, and the sum of the extended lines is set.
	 */
	public InvoiceHeader getVirtualInvoiceHeader(InvoiceLine changedInvoiceLine, boolean newLine, boolean specialChargesGenerated) throws ServerArchipelException
	{
		InvoiceHeader invoiceHeader = changedInvoiceLine.getInvoiceHeader();
		ArrayList<InvoiceLine> lines = invoiceHeader.getInvoiceLines() != null ? invoiceHeader.getInvoiceLines() : new ArrayList<>();
		// A header without lines gets the new, empty list and keeps it afterwards.
		invoiceHeader.setInvoiceLines(lines);
		// Only an added line is taken out again. A replaced line stays in the header's list, and
		// the recalculated amounts of the other lines stay set in memory.
		if (newLine)
			lines.add(changedInvoiceLine);
		else
			for (int i = 0; i < lines.size(); i++)
				if (lines.get(i).getID() == changedInvoiceLine.getID())
					lines.set(i, changedInvoiceLine);
		try
		{
			if (!specialChargesGenerated && specialChargeInvoiceLineTypeDefinedForPlant && invoiceHeader.getCustomer() != null)
			{
				// The price lists are those active on the invoice's end date, while prices within
				// them are looked up on the invoice date.
				List<PriceListPerCustomer> priceLists = pricesPDHelper.getAllActivePriceLists(invoiceHeader.getCustomer(), 10, invoiceHeader.getEndDate(),
						PriceListPerCustomer.class);
				updatePercentageSpecialChargeLines(changedInvoiceLine, false, false, priceLists, null, false);
				updateSpecialChargeInvoiceLineInvAmtDependent(invoiceHeader, false, false, priceLists);
			}
			if (minInvAmountInvoiceLineTypeDefinedForPlant)
				updateMinimumInvoiceAmountLines(invoiceHeader, false, false, false, false, null);
			// The sum covers every extended line, tax lines included.
			double sum = 0;
			for (InvoiceLine line : lines)
				if (line.isExtend())
					sum += line.getAmount();
			invoiceHeader.setSumInvoiceLineAmounts(sum);
		}
		finally
		{
			// Done in finally, so the added line never stays in the header's list, even when a
			// recalculation fails.
			if (newLine)
				lines.remove(changedInvoiceLine);
		}
		return invoiceHeader;
	}

	/**
	 * Recalculates the percentage special charge lines (type 16) of the special charges charged over
	 * the line: the base of each is the sum of the extended lines of the invoice that carry the
	 * charge, its amount the base at the charge's percentage (price list, else the charge's own),
	 * within its minimum and maximum. With store the lines are written; with updateTaxLines their tax
	 * lines follow; with currencies their amounts in the invoice's other currencies.
	 */
	public void updatePercentageSpecialChargeLines(InvoiceLine invoiceLine, boolean store, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists,
			ArrayList<Currency> currencies, boolean isPartlyCredited) throws ServerArchipelException
	{
		InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
		// The line's own charges are used when set; otherwise they are loaded.
		List<SpecialCharge> charges = invoiceLine.getAllSpecialCharges() != null ? invoiceLine.getAllSpecialCharges() : getSpecialChargeCollection(invoiceLine);
		if (invoiceHeader == null || invoiceHeader.getInvoiceLines() == null || charges == null)
			return;
		for (SpecialCharge charge : charges)
		{
			// Fixed amount charges have no base to recalculate.
			if (charge.isFixedAmount())
				continue;
			InvoiceLineVarious chargeLine = specialChargeLine(invoiceHeader, charge.getCode());
			if (chargeLine == null)
				continue;
			double base = 0;
			for (InvoiceLine line : invoiceHeader.getInvoiceLines())
			{
				// The charge line never counts in its own base. On a partly credited invoice,
				// lines with a zero amount are left out.
				if (line == chargeLine || !line.isExtend() || (isPartlyCredited && line.getAmount() == 0))
					continue;
				// For the changed line, the list in hand is used, since its own list may be unset
				// when the charges were loaded.
				List<SpecialCharge> lineCharges = line == invoiceLine ? charges : line.getAllSpecialCharges();
				// Codes match regardless of case.
				if (lineCharges != null && lineCharges.stream().anyMatch(c -> c.getCode() != null && c.getCode().equalsIgnoreCase(charge.getCode())))
					base += line.getAmount();
			}
			setPercentageAmount(invoiceHeader, chargeLine, charge, base, store, updateTaxLines, specialChargePriceLists, currencies);
		}
	}

	/** As updatePercentageSpecialChargeLines, for a line changed by hand. */
	public void updateSpecialChargesForInvoiceLine(InvoiceLine invoiceLine, boolean store, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists,
			boolean isPartlyCredited) throws ServerArchipelException
	{
		updatePercentageSpecialChargeLines(invoiceLine, store, updateTaxLines, specialChargePriceLists, null, isPartlyCredited);
	}

	/** As the five-argument form; the processing business unit of the changed line does not change the charge. */
	public void updateSpChargeAppliedToSpecialChargeInvLine(InvoiceHeader invoiceHeader, boolean store, boolean updateTaxLines,
			List<PriceListPerCustomer> specialChargePriceLists, long processBusinessUnitID, boolean isPartlyCredited) throws ServerArchipelException
	{
		updateSpChargeAppliedToSpecialChargeInvLine(invoiceHeader, store, updateTaxLines, specialChargePriceLists, isPartlyCredited);
	}

	/**
	 * Recalculates the special charge lines that depend on the invoice amount: the percentage charges of
	 * the customer that no line carries, over the invoice's amount (the extended lines other than
	 * special charge, minimum amount and tax lines, with the special charge lines that count).
	 */
	public void updateSpecialChargeInvoiceLineInvAmtDependent(InvoiceHeader invoiceHeader, boolean store, boolean updateTaxLines,
			List<PriceListPerCustomer> specialChargePriceLists) throws ServerArchipelException
	{
		if (invoiceHeader.getCustomer() == null || invoiceHeader.getInvoiceLines() == null)
			return;
		for (CustomerSpecialCharge charge : pdCustomerSpecialCharge.loadAll(invoiceHeader.getCustomer().getID()))
		{
			// The charge that is charged over the other special charge lines is left to
			// updateSpChargeAppliedToSpecialChargeInvLine.
			if (charge.isFixedAmount() || (spChargeAppliedToSpChargeInvLine != null && charge.getCode() != null
					&& charge.getCode().equalsIgnoreCase(spChargeAppliedToSpChargeInvLine.getCode())))
				continue;
			InvoiceLineVarious chargeLine = specialChargeLine(invoiceHeader, charge.getCode());
			// A charge some line carries is a per-line charge, so it is not recalculated here. The
			// code is never null past specialChargeLine.
			if (chargeLine == null || carriedByALine(invoiceHeader, charge.getCode()))
				continue;
			double base;
			// For a stored invoice the base is read by its id. Otherwise it is summed in memory,
			// leaving out every special charge, minimum amount and tax line.
			if (store && invoiceHeader.getID() > 0)
				base = pdInvoiceLine.getOverAmountForInvAmtDependentSpecialCharge(invoiceHeader.getID(), charge.getCode());
			else
			{
				base = 0;
				for (InvoiceLine line : invoiceHeader.getInvoiceLines())
				{
					int type = line.getInvoiceLineType() != null ? line.getInvoiceLineType().getType() : 0;
					if (line.isExtend() && type != TYPE_SPECIAL_CHARGE && type != TYPE_MIN_INVOICE_AMOUNT && type != TYPE_TAX)
						base += line.getAmount();
				}
			}
			// currencies is null, so these lines' other currencies are not rewritten.
			setPercentageAmount(invoiceHeader, chargeLine, charge, base, store, updateTaxLines, specialChargePriceLists, null);
		}
	}

	/**
	 * Brings the minimum invoice amount line (type 17) up to date: the customer's minimum for the
	 * invoice less the sum of the other extended lines, not below 0. With store it is written (its tax
	 * line following with updateTaxLines, its other currencies with currencies).
	 */
	public void updateMinimumInvoiceAmountLines(InvoiceHeader invoiceHeader, boolean store, boolean updateTaxLines, boolean isCalledForDelete, boolean isPartlyCredited,
			ArrayList<Currency> currencies) throws ServerArchipelException
	{
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getCustomer() == null)
			return;
		InvoiceLine minimumLine = null;
		double sum = 0;
		for (InvoiceLine line : invoiceHeader.getInvoiceLines())
		{
			int type = line.getInvoiceLineType() != null ? line.getInvoiceLineType().getType() : 0;
			// The last type 17 line wins. Lines without a type count as type 0 and are summed when
			// extended.
			if (type == TYPE_MIN_INVOICE_AMOUNT)
				minimumLine = line;
			else if (line.isExtend() && type != TYPE_TAX)
				sum += line.getAmount();
		}
		if (minimumLine == null)
			return;
		int decimals = invoiceHeader.getCurrency() != null ? invoiceHeader.getCurrency().getInvoiceAmountDecimals() : 2;
		// For example, a minimum of 100 against a sum of 80 gives 20; against a sum of 120 it
		// gives 0.
		double amount = ABSNumberUtils.round(Math.max(0, invoiceHeader.getCustomer().getMinimumInvoiceAmount(invoiceHeader) - sum), decimals);
		minimumLine.setAmount(amount);
		// The price is set to the same amount as the line.
		minimumLine.setPrice(amount);
		if (store)
		{
			pdInvoiceLine.updateAmount(minimumLine.getID(), amount);
			if (currencies != null && invoiceHeader.getAllInvoiceHeaderCurrencies() != null)
				createOrUpdateInvoiceLineCurrencies(minimumLine, invoiceHeader.getAllInvoiceHeaderCurrencies(), true);
		}
		if (updateTaxLines)
			createOrUpdateTaxGroupLines(minimumLine, store, true, null, currencies);
	}

	/**
	 * The cost center record of the line's invoice and cost center: the amount and quantity of the
	 * invoice's extended lines under that cost center, made when missing, else brought up to date.
	 */
	public void createCostCenterRecords(InvoiceLine invoiceLine) throws ServerArchipelException
	{
		InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
		CostCenter costCenter = invoiceLine.getCostCenter();
		if (invoiceHeader == null || costCenter == null)
			return;
		CostCenterInvoiceLine record = pdInvoiceLine.getCostCenterInvoiceLine(invoiceHeader.getID(), costCenter.getID());
		// An existing record is brought up to date through pdInvoiceLine. The sums below are only
		// for a new one.
		if (record != null)
		{
			pdInvoiceLine.updateCostCenterInvLines(invoiceHeader.getID(), costCenter.getID());
			return;
		}
		record = new CostCenterInvoiceLine();
		record.setCostCenter(costCenter);
		double amount = 0;
		double quantity = 0;
		if (invoiceHeader.getInvoiceLines() != null)
		{
			for (InvoiceLine line : invoiceHeader.getInvoiceLines())
			{
				if (line.isExtend() && costCenter.equals(line.getCostCenter()))
				{
					amount += line.getAmount();
					quantity += line.getBilledQty();
				}
			}
		}
		record.setAmount(amount);
		// The original amount starts equal to the amount.
		record.setOriginalAmount(amount);
		record.setQuantity(quantity);
		List<CostCenterInvoiceLine> records = new ArrayList<>();
		records.add(record);
		pdInvoiceLine.createCostCenterInvoiceLines(invoiceHeader.getID(), records);
	}

	/**
	 * The code and description of a manual line: the customer's own (PRODUCTLISTPERCUSTOMER) when the
	 * line is of a product list line, else the special charge's (type 16) or the product's, in the
	 * session's language.
	 */
	public List<String> getInvoiceLineCodeAndDescription(int type, long itemID, long plpcID, long customerID) throws ServerArchipelException
	{
		List<String> result = new ArrayList<>();
		// Language 0 when there is no session or current language.
		long languageID = getSession() != null && getSession().getCurrentLanguage() != null ? getSession().getCurrentLanguage().getID() : 0;
		if (plpcID > 0)
			result = codeAndDescription("select PLPC.CUSTOMCODE, PLPC.CUSTOMDESCRIPTION from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
		// Falls back when there is no product list row or its code is null.
		if (result.isEmpty() || result.get(0) == null)
		{
			if (type == TYPE_SPECIAL_CHARGE)
				result = codeAndDescription("select SC.CODE, (select D.DESCRIPTION from SPECIALCHARGE_DESC D where D.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID "
						+ "and D.LANGUAGE_ID = ?) from SPECIALCHARGE SC where SC.SPECIALCHARGE_ID = ?", languageID, itemID);
			else
				result = codeAndDescription("select P.CODE, (select D.DESCRIPTION from PRODUCT_DESC D where D.PRODUCT_ID = P.PRODUCT_ID and D.LANGUAGE_ID = ?) "
						+ "from PRODUCT P where P.PRODUCT_ID = ?", languageID, itemID);
		}
		return result;
	}

	private List<String> codeAndDescription(String sql, Object... params) throws ServerArchipelException
	{
		List<String> result = new ArrayList<>();
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// Only the first row is read. The result is empty when there is no row or after a
			// handled failure.
			if (rs.next())
			{
				result.add(rs.getString(1));
				result.add(rs.getString(2));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Fills what a line made by hand takes from its data: its amount (quantity times price, in the
	 * invoice currency's decimals) and, when its tax group has no code, the default tax group.
	 */
	public InvoiceLine fillVirtualInvoiceLineManual(InvoiceLine invoiceLine) throws ServerArchipelException
	{
		InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
		int decimals = invoiceHeader != null && invoiceHeader.getCurrency() != null ? invoiceHeader.getCurrency().getInvoiceAmountDecimals() : 2;
		// For example, 3 at 2.50 gives 7.50. Falls back to 2 decimals without an invoice or
		// currency.
		invoiceLine.setAmount(ABSNumberUtils.round(invoiceLine.getBilledQty() * invoiceLine.getPrice(), decimals));
		if (invoiceLine.getTaxGroup() == null || invoiceLine.getTaxGroup().getCode() == null)
			invoiceLine.fillDefaultValuesTaxGroup();
		return invoiceLine;
	}

	/** The special charge's price of the customer's special charge price lists on the date; with searchPriorTo, else the one of the day before. */
	public GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge, Customer customer, java.sql.Date date, boolean searchPriorTo)
			throws ServerArchipelException
	{
		GenericSpecialChargePrice price = pricesPDHelper.findSpecialChargePrice(pricesPDHelper.getAllActivePriceLists(customer, 10, date, PriceListPerCustomer.class),
				specialCharge, customer, date);
		// The day before is tried only when nothing is found, searchPriorTo is set and there is a
		// date.
		if (price == null && searchPriorTo && date != null)
		{
			// 24 hours earlier, in milliseconds.
			java.sql.Date before = new java.sql.Date(date.getTime() - 24L * 60 * 60 * 1000);
			price = pricesPDHelper.findSpecialChargePrice(pricesPDHelper.getAllActivePriceLists(customer, 10, before, PriceListPerCustomer.class), specialCharge,
					customer, before);
		}
		return price;
	}

	/** The customer's fixed amount special charges (which do not depend on the invoice amount). */
	public ArrayList getAllFANotDepOnInvAmtSpecialCharges(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		ArrayList<CustomerSpecialCharge> result = new ArrayList<>();
		if (invoiceHeader.getCustomer() == null)
			return result;
		for (CustomerSpecialCharge charge : pdCustomerSpecialCharge.loadAll(invoiceHeader.getCustomer().getID()))
			if (charge.isFixedAmount())
				result.add(charge);
		return result;
	}

	/** The customer's fixed amount special charges; with removeManualSpecialCharges without those the invoice already has a line of. */
	public ArrayList getAllFASpecialChargeNoManualSpecCharge(InvoiceHeader invoiceHeader, boolean removeManualSpecialCharges) throws ServerArchipelException
	{
		ArrayList<CustomerSpecialCharge> result = getAllFANotDepOnInvAmtSpecialCharges(invoiceHeader);
		if (removeManualSpecialCharges)
			result.removeIf(charge -> specialChargeLine(invoiceHeader, charge.getCode()) != null);
		return result;
	}

	private static InvoiceLineVarious specialChargeLine(InvoiceHeader invoiceHeader, String code)
	{
		// A null code never matches a line.
		if (code == null || invoiceHeader.getInvoiceLines() == null)
			return null;
		for (InvoiceLine line : invoiceHeader.getInvoiceLines())
			if (line instanceof InvoiceLineVarious && line.getInvoiceLineType() != null && line.getInvoiceLineType().getType() == TYPE_SPECIAL_CHARGE
					&& code.equalsIgnoreCase(line.getCode()))
				return (InvoiceLineVarious) line;
		return null;
	}

	/**
	 * The code must not be null and the invoice must have lines; the caller checks both before.
	 */
	private static boolean carriedByALine(InvoiceHeader invoiceHeader, String code)
	{
		for (InvoiceLine line : invoiceHeader.getInvoiceLines())
			if (line.getAllSpecialCharges() != null && line.getAllSpecialCharges().stream().anyMatch(c -> code.equalsIgnoreCase(c.getCode())))
				return true;
		return false;
	}

	private void setPercentageAmount(InvoiceHeader invoiceHeader, InvoiceLineVarious chargeLine, SpecialCharge charge, double base, boolean store, boolean updateTaxLines,
			List<PriceListPerCustomer> priceLists, ArrayList<Currency> currencies) throws ServerArchipelException
	{
		GenericSpecialChargePrice price = priceLists != null ? pricesPDHelper.findSpecialChargePrice(priceLists, charge, invoiceHeader.getCustomer(),
				invoiceHeader.getInvoiceDate()) : null;
		double percentage = price != null ? price.getPercentage() : charge instanceof CustomerSpecialCharge
				? ((CustomerSpecialCharge) charge).getActivePercentage(invoiceHeader.getInvoiceDate()) : charge.getNewPercentage();
		double amount = base * percentage / 100;
		double minimum = price != null && price.getMinimumAmount() > 0 ? price.getMinimumAmount() : charge.isHasMinim() ? charge.getMinimumAmount() : 0;
		double maximum = price != null && price.getMaximumAmount() > 0 ? price.getMaximumAmount() : charge.isHasMaxim() ? charge.getMaximumAmount() : 0;
		// Unlike updateSpChargeAppliedToSpecialChargeInvLine, a zero base gets no minimum and
		// stays 0.
		if (minimum > 0 && base != 0 && Math.abs(amount) < minimum)
			amount = Math.signum(base) * minimum;
		if (maximum > 0 && Math.abs(amount) > maximum)
			amount = Math.signum(base) * maximum;
		int decimals = invoiceHeader.getCurrency() != null ? invoiceHeader.getCurrency().getInvoiceAmountDecimals() : 2;
		chargeLine.setOverAmount(base);
		chargeLine.setPercentage(percentage);
		chargeLine.setAmount(ABSNumberUtils.round(amount, decimals));
		if (store)
		{
			pdInvoiceLine.updateAmountForSpecialChargeInvoiceLine(chargeLine, charge, 1, price, invoiceHeader.getCostCenter() != null ? invoiceHeader.getCostCenter().getID() : -1,
					price != null);
			// The other currencies are rewritten only when stored and currencies is given.
			if (currencies != null && invoiceHeader.getAllInvoiceHeaderCurrencies() != null)
				createOrUpdateInvoiceLineCurrencies(chargeLine, invoiceHeader.getAllInvoiceHeaderCurrencies(), true);
		}
		if (updateTaxLines)
			createOrUpdateTaxGroupLines(chargeLine, store, true, null, currencies);
	}
}
