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
		spChargeAppliedToSpChargeInvLine = null;
		long specialChargeID = getSpecialChargeIDAppliedToSpecialChargeLines();
		if (specialChargeID > 0)
		{
			for (CustomerSpecialCharge csc : pdCustomerSpecialCharge.loadAll(customerID))
			{
				long cscSpecialChargeID = csc.getSpecialCharge() != null ? csc.getSpecialCharge().getID() : csc.getContractSpecialCharge() != null
						? csc.getContractSpecialCharge().getID() : -1;
				if (cscSpecialChargeID == specialChargeID)
				{
					spChargeAppliedToSpChargeInvLine = csc;
					break;
				}
			}
		}
	}

	/** The country whose tax groups apply to the customer: the taxable country of its own country, else the plant's. */
	public void refreshTaxableCountry(long customerID) throws ServerArchipelException
	{
		Country customerCountry = pdCountry.getCountryOfCustomer(customerID);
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
		List<DTOSpecialChargeCodeForInvoiceLine> codes = pdInvoiceLine.getSpecialChargeCodesForInvoiceHeaderList(
				Collections.singletonList(invoiceLine.getInvoiceHeader().getID()));
		Set<String> lineCodes = codes.stream().filter(c -> c.getInvoiceLineID() == invoiceLine.getID()).map(DTOSpecialChargeCodeForInvoiceLine::getSpecialChargeCode)
				.collect(Collectors.toSet());
		List<SpecialCharge> specialCharges = new ArrayList<>();
		if (lineCodes.isEmpty())
			return specialCharges;
		for (CustomerSpecialCharge csc : pdCustomerSpecialCharge.loadAll(invoiceLine.getInvoiceHeader().getCustomer().getID()))
		{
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
			if (specialCharge.getCode() != null && specialCharge.getCode().equalsIgnoreCase(line.getCode()))
				chargeLine = (InvoiceLineVarious) line;
			else if (!isPartlyCredited || line.isExtend())
				base += line.getAmount();
		}
		if (chargeLine == null)
			return;
		GenericSpecialChargePrice price = pricesPDHelper.findSpecialChargePrice(specialChargePriceLists, specialCharge, invoiceHeader.getCustomer(),
				invoiceHeader.getInvoiceDate());
		double percentage = price != null ? price.getPercentage() : specialCharge instanceof CustomerSpecialCharge
				? ((CustomerSpecialCharge) specialCharge).getActivePercentage(invoiceHeader.getInvoiceDate()) : specialCharge.getNewPercentage();
		double amount = base * percentage / 100;
		double minimum = price != null && price.getMinimumAmount() > 0 ? price.getMinimumAmount() : specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : 0;
		double maximum = price != null && price.getMaximumAmount() > 0 ? price.getMaximumAmount() : specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : 0;
		if (minimum > 0 && Math.abs(amount) < minimum)
			amount = Math.signum(base == 0 ? 1 : base) * minimum;
		if (maximum > 0 && Math.abs(amount) > maximum)
			amount = Math.signum(base) * maximum;
		int decimals = invoiceHeader.getCurrency() != null ? invoiceHeader.getCurrency().getInvoiceAmountDecimals() : 2;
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
				taxLine = (InvoiceLineVarious) line;
				break;
			}
		}
		if (taxLine == null)
			return;
		List<Double> sums = pdInvoiceLine.getAmountForTax(invoiceHeader.getID(), invoiceLine.getTaxType(), taxGroupCode);
		double base = sums.isEmpty() ? 0 : sums.get(0);
		double adjustedBase = sums.size() > 1 ? sums.get(1) : 0;
		int decimals = invoiceHeader.getCurrency() != null ? invoiceHeader.getCurrency().getInvoiceAmountDecimals() : 2;
		double taxAmount = ABSNumberUtils.round(base * taxLine.getPercentage() / 100, decimals);
		taxLine.setOverAmount(base);
		taxLine.setAmount(taxAmount);
		if (store)
		{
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
		if (invoiceHeader.getAllInvoiceHeaderCurrencies() == null)
			invoiceHeader.setAllInvoiceHeaderCurrencies(pdInvoiceHeaderCurrency.loadAll(invoiceHeader.getID()));
		if (invoiceHeader.getAllInvoiceHeaderCurrencies() == null || invoiceHeader.getInvoiceLines() == null)
			return;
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
		invoiceLine.setLineNumber(getNextLineNumber(invoiceHeader.getID(), invoiceLine.getInvoiceLineType() != null ? invoiceLine.getInvoiceLineType().getType() : 0));
		invoiceLine.setID(pdInvoiceLine.create(invoiceLine));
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
		double rate = sameCurrency ? 1 : currency.getExchangeRate();
		int decimals = currency.getInvoiceAmountDecimals();
		InvoiceLineCurrency lineCurrency = new InvoiceLineCurrency(invoiceLine.getID());
		lineCurrency.setCurrency(currency);
		lineCurrency.setInvoiceCurrencyType(invoiceCurrencyType);
		lineCurrency.setAmount(sameCurrency ? invoiceLine.getAmount() : ABSNumberUtils.round(invoiceLine.getAmount() * rate, decimals));
		lineCurrency.setPrice(invoiceLine.getPrice() * rate);
		ArrayList<InvoiceLineCurrency> lineCurrencies = invoiceLine.getAllInvoiceLineCurrency() != null ? invoiceLine.getAllInvoiceLineCurrency()
				: new ArrayList<>();
		lineCurrencies.removeIf(existing -> existing.getInvoiceCurrencyType() == invoiceCurrencyType);
		lineCurrencies.add(lineCurrency);
		invoiceLine.setAllInvoiceLineCurrency(lineCurrencies);
		if (!isNew)
			deleteInvoiceLineCurrency(invoiceLine.getID(), invoiceCurrencyType);
		ArrayList<InvoiceLineCurrency> row = new ArrayList<>();
		row.add(lineCurrency);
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
		if (store && line.getID() > 0)
		{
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
			stmt = Transaction.getConnection().prepareStatement("select ILTC.SPECIALCHARGE_ID from INVOICELINETYPECHARGE ILTC "
					+ "join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = ILTC.INVOICELINETYPE_ID where ILT.TYPE = ? order by ILTC.SPECIALCHARGE_ID");
			stmt.setInt(1, TYPE_SPECIAL_CHARGE);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : -1;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
