/*
 * Reads the system settings and licensed modules an invoice run uses and hands them out through
 * typed getters. The constructor binds the settings manager and the current session's plant. load
 * then reads every setting the run needs into fields in one pass. getSetting serves all reads from
 * a map, so a code whose value is not null goes to the manager once per reader. The int and
 * boolean reads trim and convert the text, while module checks go to the manager on each call.
 * load must run before the field getters, which until then return 0, false or null descriptions.
 */
package obvatia.bl.invgen.cust;

import java.util.HashMap;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

/**
 * The system settings and licensed modules an invoice generation run works with, read once when the
 * run starts (the plant's own values first). Settings read later by code are read on the first call
 * and kept.
 */
public class InvoiceSettingAndModulesReader {

	/** number of invoice quantity columns of a product */
	public static final int NO_OF_INVOICE_COLUMNS = 10;

	/**
	 * Source of both setting values and licensed modules; the constructor takes it from the
	 * application's bean lookup rather than receiving it from the caller.
	 */
	private final SystemSettingsAndModulesMgr mgr;
	/**
	 * Plant whose own values are asked for. It is -1 when the constructor found no current
	 * session, and getSetting then asks for the general value instead.
	 */
	private final long plantID;
	/**
	 * Setting code to raw text, filled by getSetting and shared by the int, boolean and string
	 * reads, so a code read as two types is fetched only once.
	 */
	private final HashMap<String, String> settings = new HashMap<>();

	/**
	 * Every field from here down is set only by load; before it runs, the ints are 0 and the
	 * booleans false.
	 */
	private int debugLevel;
	private boolean settlementActive;
	private boolean deliveryDaysUS;
	private boolean recOnSiteInventory;
	private boolean fullUseDeliveryNote;
	private boolean packingNoteObligated;
	private boolean chargeReplacedProduct;
	private boolean setPricePerChange;
	private boolean zeroLines;
	private boolean forCompanyWMU;
	private int coefficientCalculationSS;
	private int sizeSpecialChargeOptions;
	private int weeksWarnLossCharge;
	private int lossChargeInventoryType;
	private int bm4BillOnBDayOnly;
	private int bm2TemporaryStopRentSetting;
	private int changesPerWeekPricing;
	private int chargeReplacement;
	private int directInvoiceHandlingCharges;
	private int insuranceLossWarningSS;
	private int invoiceInsuranceMethod;
	private int lossForPoolMethod;
	private int settingEmblemsOnSalesNote;
	private int useLossWarnPeriodEndCust;
	private int warnLossPeriod;
	/**
	 * Both arrays are fixed at NO_OF_INVOICE_COLUMNS entries, and load fills every index of each.
	 */
	private final int[] lineNoForColumn = new int[NO_OF_INVOICE_COLUMNS];
	private final String[] descColumn = new String[NO_OF_INVOICE_COLUMNS];

	/**
	 * Plant values are only used when this runs on a thread with a current server session; without
	 * one, plantID becomes -1 and every read falls back to the general setting.
	 */
	public InvoiceSettingAndModulesReader() {
		mgr = Main.getBean(SystemSettingsAndModulesMgr.class);
		Session session = ServerSessionMgr.getCurrentSession();
		plantID = session != null ? session.getCurrentPlantID() : -1;
	}

	/** Reads the settings the invoice generation needs; a setting without a value stops the run. */
	public InvoiceSettingAndModulesReader load() throws ServerArchipelException {
		// Each read may throw, which ends load at that setting and leaves the later fields unset;
		// a non-numeric int setting, for instance, stops all reads after it.
		debugLevel = getIntSystemSetting("DEBUG_LEVEL");
		settlementActive = getBooleanSystemSetting("SETTLEMENTACTIVE");
		deliveryDaysUS = getBooleanSystemSetting("DELIVERYDAYS_US");
		recOnSiteInventory = getBooleanSystemSetting("RECORDONSITEINVENTORY");
		fullUseDeliveryNote = getBooleanSystemSetting("FULLUSEDELIVERYNOTE");
		packingNoteObligated = getBooleanSystemSetting("PACKINGNOTEOBLIGATED");
		chargeReplacedProduct = getBooleanSystemSetting("CHARGEREPLACEDPRODUCT");
		setPricePerChange = getBooleanSystemSetting("SETPRICEPERCHANGE");
		zeroLines = getBooleanSystemSetting("ZEROAMOUNTINVOICELINES");
		forCompanyWMU = getBooleanSystemSetting("FORCOMPANYWMU");
		coefficientCalculationSS = getIntSystemSetting("COEFFICIENTCALCULATION");
		sizeSpecialChargeOptions = getIntSystemSetting("SIZESPECIALCHARGEOPTIONS");
		weeksWarnLossCharge = getIntSystemSetting("WEEKSWARNLOSSCHARGE");
		lossChargeInventoryType = getIntSystemSetting("LOSSCHARGEINVENTORYTYPE");
		bm4BillOnBDayOnly = getIntSystemSetting("BM4BILLONBDAYONLY");
		bm2TemporaryStopRentSetting = getIntSystemSetting("BM2TEMPSTOPRENT");
		changesPerWeekPricing = getIntSystemSetting("CHANGESPERWEEKPRICING");
		chargeReplacement = getIntSystemSetting("CHARGEREPLACEMENT");
		directInvoiceHandlingCharges = getIntSystemSetting("DIRECTINVHANDLINGCHARGES");
		insuranceLossWarningSS = getIntSystemSetting("INSURANCELOSSWARNING");
		invoiceInsuranceMethod = getIntSystemSetting("INVOICEINSURANCEMETHOD");
		lossForPoolMethod = getIntSystemSetting("LOSSFORPOOLMETHOD");
		settingEmblemsOnSalesNote = getIntSystemSetting("EMBLEMSONSALESNOTE");
		useLossWarnPeriodEndCust = getIntSystemSetting("USELOSSWARNPERIODENDCUST");
		warnLossPeriod = getIntSystemSetting("WARNLOSSPERIOD");
		// Runs over columns 0 to 9.
		for (int column = 0; column < NO_OF_INVOICE_COLUMNS; column++) {
			// column n is printed on line n of a wearer's block
			lineNoForColumn[column] = column;
			// Column 0 gets an empty description and no setting read, so only INVOICECOLUMN1 to
			// INVOICECOLUMN9 are asked for; their text is kept untrimmed.
			descColumn[column] = column == 0 ? "" : getStringSystemSetting("INVOICECOLUMN" + column);
		}
		// Returning this lets a caller create and load the reader in one expression: new
		// InvoiceSettingAndModulesReader().load().
		return this;
	}

	/**
	 * Shared lookup behind every typed read: the map is tried first, the manager is asked on a
	 * miss, and the answer is stored under its code.
	 */
	private String getSetting(String code) throws ServerArchipelException {
		String value = settings.get(code);
		// A stored null looks the same as a miss, so a code the manager answers with null is asked
		// for again on each call.
		if (value == null) {
			// With a known plant the plant-specific lookup is used; otherwise the lookup without a
			// plant is used.
			value = plantID != -1 ? mgr.getStringSettingValue(plantID, code) : mgr.getStringSettingValue(code);
			settings.put(code, value);
		}
		return value;
	}

	public int getIntSystemSetting(String code) throws ServerArchipelException {
		// Spaces around the number are dropped first, so " 3 " gives 3.
		String value = getSetting(code).trim();
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// The message carries the code and the trimmed text, e.g. "System setting
			// WARNLOSSPERIOD is not a number: 2a".
			throw new ServerArchipelException("System setting " + code + " is not a number: " + value);
		}
	}

	public boolean getBooleanSystemSetting(String code) throws ServerArchipelException {
		String value = getSetting(code).trim();
		// After trimming, Y or TRUE in any letter case and the text 1 give true; any other text,
		// such as N, 0, YES or 2, gives false.
		return "Y".equalsIgnoreCase(value) || "1".equals(value) || "TRUE".equalsIgnoreCase(value);
	}

	/**
	 * Returns the raw text without trimming, unlike the int and boolean reads, but goes through
	 * the same cache.
	 */
	public String getStringSystemSetting(String code) throws ServerArchipelException {
		return getSetting(code);
	}

	/**
	 * Not cached: each call, including the shorthand checks below, asks the manager again.
	 */
	public boolean hasModule(ABSModules module) {
		return mgr.hasModule(module);
	}

	public boolean hasUnderUseModule() {
		return hasModule(ABSModules.UNDERUSE);
	}

	public boolean isModuleBudgetProtection() {
		return hasModule(ABSModules.BUDGETPROTECTION);
	}

	public boolean isModuleCUSTOMERAUDITREPORTS() {
		return hasModule(ABSModules.CUSTOMERAUDITREPORTS);
	}

	public boolean isModuleChargeSpecialSize() {
		return hasModule(ABSModules.CHARGESPECIALSIZE);
	}

	public boolean isModuleCustomGarmentCharge() {
		return hasModule(ABSModules.CUSTOMGARMENTCHARGE);
	}

	public boolean isModuleDeliveredQtyPerInventory() {
		return hasModule(ABSModules.DELIVEREDQTYPERINVENTORY);
	}

	public boolean isModuleMERCHANDISEBUYOUTCHARGE() {
		return hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
	}

	public boolean isModuleSRCRENT() {
		return hasModule(ABSModules.SRCRENT);
	}

	public boolean isModuleUNFCustom() {
		return hasModule(ABSModules.UNFCUSTOM);
	}

	public int getDEBUG_LEVEL() {
		return debugLevel;
	}

	public boolean isSettlementActive() {
		return settlementActive;
	}

	/**
	 * CustomerInvoice_UtillityBean.defineSkipVariables leaves every skip flag false unless this is
	 * true.
	 */
	public boolean isDeliveryDaysUS() {
		return deliveryDaysUS;
	}

	public boolean isRecOnSiteInventory() {
		return recOnSiteInventory;
	}

	public boolean isFullUseDeliveryNote() {
		return fullUseDeliveryNote;
	}

	public boolean isPackingNoteObligated() {
		return packingNoteObligated;
	}

	public boolean isChargeReplacedProduct() {
		return chargeReplacedProduct;
	}

	public boolean isSetPricePerChange() {
		return setPricePerChange;
	}

	/** whether lines with a zero amount are kept on the invoice */
	public boolean isZeroLines() {
		return zeroLines;
	}

	public boolean isForCompanyWMU() {
		return forCompanyWMU;
	}

	public int getCoefficientCalculationSS() {
		return coefficientCalculationSS;
	}

	public int getSizeSpecialChargeOptions() {
		return sizeSpecialChargeOptions;
	}

	public int getWeeksWarnLossCharge() {
		return weeksWarnLossCharge;
	}

	public int getlossChargeInventoryType() {
		return lossChargeInventoryType;
	}

	public int getBm4BillOnBDayOnly() {
		return bm4BillOnBDayOnly;
	}

	public int getBm2TemporaryStopRentSetting() {
		return bm2TemporaryStopRentSetting;
	}

	public int getChangesPerWeekPricing() {
		return changesPerWeekPricing;
	}

	public int getChargeReplacement() {
		return chargeReplacement;
	}

	/**
	 * In CustomerInvoice_UtillityBean.defineSkipVariables only the values 1 and 2 change the skip
	 * flags; any other value skips nothing.
	 */
	public int getDirectInvoiceHandlingCharges() {
		return directInvoiceHandlingCharges;
	}

	public int getInsuranceLossWarningSS() {
		return insuranceLossWarningSS;
	}

	public int getInvoiceInsuranceMethod() {
		return invoiceInsuranceMethod;
	}

	public int getLossForPoolMethod() {
		return lossForPoolMethod;
	}

	public int getSettingEmblemsOnSalesNote() {
		return settingEmblemsOnSalesNote;
	}

	public int getUseLossWarnPeriodEndCust() {
		return useLossWarnPeriodEndCust;
	}

	public int getWarnLossPeriod() {
		return warnLossPeriod;
	}

	/** the line of a wearer's block each invoice column is printed on */
	public int[] getLineNoForColumn() {
		// Hands out the reader's own array, so writes by a caller change what later callers see.
		return lineNoForColumn;
	}

	/** the description of each invoice column */
	public String[] getDescColumn() {
		// Also the live array, not a copy; index 0 holds the empty string that load puts there.
		return descColumn;
	}
}
