/*
 * Persists the billing settings of a contract product in CONTRACTPRODUCTBILLING, one row per
 * contract product keyed by its id. create and store fill their statement through bind, and read
 * maps a row back; loadInfo and getMinimalInfo share read, and both use the LOAD text. Boolean
 * settings are written as 'Y'/'N' or as 1/0 depending on the column, and flag accepts both forms
 * when reading. The two compliancy rules pass through setRule and getRule, so NO_RULE in the
 * object is NULL in the table. The other methods are ad hoc queries and bulk updates, some of them
 * joining CONTRACTPRODUCT.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The billing settings of the contract products (CONTRACTPRODUCTBILLING, one row per contract product, keyed by its id). */
@Repository
public class PDContractProductBilling extends PersistenceDelegate<ContractProductBilling> implements IPDContractProductBilling
{
	/**
	 * 23 columns; CREATE appends CONTRACTPRODUCT_ID for 24 placeholders, and bind and read follow
	 * this order exactly.
	 */
	private static final String FIELDS = "BILLINGMETHOD, CHANGESPERWEEK, CHARGELOSSFORPOOL_YN, CHARGELOSSUNIQUEPOOLDAYS, CHARGEOVERUSE, "
			+ "CHARGERENTNORETURNPOOLAFTERWKS, CHARGERENTNOTRETURNED, CHARGEWASHESONLYFORCOG, CHARGEWASHESPACK, COMPLIANCYRULE, COMPLIANCYRULEPRICING, "
			+ "INVENTORYBILLINGTYPE, INVOICEFREQRELATEDRENTPRICE, INVWASHBASEDONSOILCOUNT, MINIMUMFREQUENCY, MINIMUMQUANTITY, MINIMUMTURNAROUND, "
			+ "PERCENTAGEAFTERDEPRECIATION, PRICEUSAGE, RENTPRICEPERFREQUENCY, RETURNSTOCKALLOWED, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Marker for an absent compliancy rule, translated by setRule and getRule.
	 */
	private static final int NO_RULE = 999;

	public PDContractProductBilling()
	{
		CREATE = "insert into CONTRACTPRODUCTBILLING (" + FIELDS + ", CONTRACTPRODUCT_ID) values (" + getParams(24) + ")";
		// Selects the key first so read can set the id from column 1; getMinimalInfo relies on
		// this as well.
		LOAD = "select CONTRACTPRODUCT_ID, " + FIELDS + " from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?";
		// The same comma substitution as in the other delegates turns "A, B" into "A = ?, B = ?",
		// leaving the key as parameter 24 in the where clause.
		STORE = "update CONTRACTPRODUCTBILLING set " + FIELDS.replace(",", " = ?,") + " = ? where CONTRACTPRODUCT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ? for update";
		TABLENAME = "CONTRACTPRODUCTBILLING";
		TABLENAME_ID = "CONTRACTPRODUCT_ID";
	}

	/** The row takes the contract product's id; answers 0 so the object keeps it. */
	@Override
	public long create(PreparedStatement stmt, ContractProductBilling cpb, long sysUserID) throws Exception
	{
		bind(stmt, cpb, sysUserID);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductBilling cpb, long sysUserID) throws Exception
	{
		bind(stmt, cpb, sysUserID);
		// Zero updated rows signal a missing billing row for this contract product.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractProductBilling cpb, long sysUserID) throws SQLException
	{
		// Parameters run from 1 to 24 in FIELDS order, with the key at 24 for both insert and
		// update.
		int i = 1;
		stmt.setInt(i++, cpb.getBillingMethod());
		// CHANGESPERWEEK and INVWASHBASEDONSOILCOUNT take 1 or 0 while the other flags take 'Y' or
		// 'N'; read passes all of them through flag, so either form reads back correctly.
		stmt.setInt(i++, cpb.isChangesPerWeek() ? 1 : 0);
		stmt.setString(i++, yn(cpb.isChargeLossForPool()));
		stmt.setInt(i++, cpb.getChargeLossUniquePoolDays());
		stmt.setString(i++, yn(cpb.isChargeOverUse()));
		stmt.setInt(i++, cpb.getChargeRentNoReturnPoolAfterWks());
		stmt.setInt(i++, cpb.getChargeRentNotReturned());
		stmt.setInt(i++, cpb.getChargeWashesOnlyForCOG());
		stmt.setInt(i++, cpb.getChargeWashesPack());
		// Both compliancy rules pass through setRule, so 999 becomes NULL.
		setRule(stmt, i++, cpb.getCompliancyRule());
		setRule(stmt, i++, cpb.getCompliancyRulePricing());
		stmt.setInt(i++, cpb.getInventoryBillingType());
		stmt.setString(i++, yn(cpb.isInvoiceFreqRelatedRentPrice()));
		stmt.setInt(i++, cpb.isInvWashBasedOnSoilCount() ? 1 : 0);
		stmt.setInt(i++, cpb.getMinimumFrequency());
		stmt.setInt(i++, cpb.getMinimumQuantity());
		stmt.setInt(i++, cpb.getMinimumTurnAround());
		stmt.setFloat(i++, cpb.getPercentageAfterDepreciation());
		stmt.setInt(i++, cpb.getPriceUsage());
		stmt.setString(i++, yn(cpb.isRentPricePerFrequency()));
		stmt.setString(i++, yn(cpb.isReturnStockAllowed()));
		stmt.setLong(i++, sysUserID);
		// The audit columns are stamped with the caller's user id and the current time.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, cpb.getID());
	}

	/** 999 stands for "no compliancy rule" and is kept as NULL. */
	private static void setRule(PreparedStatement stmt, int index, int rule) throws SQLException
	{
		if ( rule == NO_RULE )
			stmt.setNull(index, java.sql.Types.NUMERIC);
		else
			stmt.setInt(index, rule);
	}

	/**
	 * Inverse of setRule: NULL reads as NO_RULE, so a rule saved as NO_RULE loads as NO_RULE
	 * again. wasNull is checked immediately after getInt because getInt gives 0 for NULL.
	 */
	private static int getRule(ResultSet rs, int index) throws SQLException
	{
		int rule = rs.getInt(index);
		return rs.wasNull() ? NO_RULE : rule;
	}

	/**
	 * Writes booleans in the 'Y'/'N' form used by most flag columns.
	 */
	private static String yn(boolean value)
	{
		return value ? "Y" : "N";
	}

	/** A flag column kept as 'Y' or as 1. */
	private static boolean flag(String value)
	{
		return "Y".equals(value) || "1".equals(value);
	}

	/**
	 * Reads a LOAD-shaped row into cpb, starting with the id in column 1, and returns cpb, so the
	 * same code serves an existing object (loadInfo) and a fresh one (getMinimalInfo).
	 */
	private static ContractProductBilling read(ResultSet rs, ContractProductBilling cpb) throws SQLException
	{
		int i = 1;
		cpb.setID(rs.getLong(i++));
		cpb.setBillingMethod(rs.getInt(i++));
		// getString on a numeric column holding 1 gives "1", which flag accepts alongside 'Y'.
		cpb.setChangesPerWeek(flag(rs.getString(i++)));
		cpb.setChargeLossForPool(flag(rs.getString(i++)));
		cpb.setChargeLossUniquePoolDays(rs.getInt(i++));
		cpb.setChargeOverUse(flag(rs.getString(i++)));
		cpb.setChargeRentNoReturnPoolAfterWks(rs.getInt(i++));
		cpb.setChargeRentNotReturned(rs.getInt(i++));
		cpb.setChargeWashesOnlyForCOG(rs.getInt(i++));
		cpb.setChargeWashesPack(rs.getInt(i++));
		cpb.setCompliancyRule(getRule(rs, i++));
		cpb.setCompliancyRulePricing(getRule(rs, i++));
		cpb.setInventoryBillingType(rs.getInt(i++));
		cpb.setInvoiceFreqRelatedRentPrice(flag(rs.getString(i++)));
		cpb.setInvWashBasedOnSoilCount(flag(rs.getString(i++)));
		cpb.setMinimumFrequency(rs.getInt(i++));
		cpb.setMinimumQuantity(rs.getInt(i++));
		cpb.setMinimumTurnAround(rs.getInt(i++));
		cpb.setPercentageAfterDepreciation(rs.getFloat(i++));
		cpb.setPriceUsage(rs.getInt(i++));
		cpb.setRentPricePerFrequency(flag(rs.getString(i++)));
		cpb.setReturnStockAllowed(flag(rs.getString(i++)));
		cpb.setSystemUserID(rs.getLong(i++));
		cpb.setTimestamp(rs.getTimestamp(i));
		return cpb;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductBilling cpb) throws Exception
	{
		stmt.setLong(1, cpb.getID());
		try (ResultSet rs = reload(stmt, cpb))
		{
			read(rs, cpb);
		}
	}

	/** True when another product of the contract with the same product and size has the billing method. */
	@Override
	public boolean existsAnotherProductContractBilling(ContractProduct contractProduct, int billingMethod) throws ServerArchipelException
	{
		// A missing contract, product or size becomes -1, and nvl turns a NULL SIZEDEFINITION_ID
		// into -1 too, so a sizeless product matches other sizeless ones (-1 = -1). The contract
		// product's own id is excluded, so only other rows count.
		return GarmentJdbc.queryLong("select count(*) from CONTRACTPRODUCT CP join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID"
				+ " where CP.CONTRACT_ID = ? and CP.PRODUCT_ID = ? and nvl(CP.SIZEDEFINITION_ID, -1) = ? and CP.CONTRACTPRODUCT_ID <> ? and CPB.BILLINGMETHOD = ?",
				contractProduct.getContract() != null ? contractProduct.getContract().getID() : -1,
				contractProduct.getProduct() != null ? contractProduct.getProduct().getID() : -1,
				contractProduct.getSizeDefinition() != null ? contractProduct.getSizeDefinition().getID() : -1L,
				contractProduct.getID(), billingMethod) > 0;
	}

	/** The billing compliancy rule of the contract product; -1 when it keeps none. */
	@Override
	public int getBillingCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException
	{
		// A NULL rule comes back as -1 here, not as NO_RULE as in read.
		return (int) GarmentJdbc.queryLong("select nvl(COMPLIANCYRULE, -1) from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?", contractProductID);
	}

	/** The pricing compliancy rule of the contract product; -1 when it keeps none. */
	@Override
	public int getPricingCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException
	{
		return (int) GarmentJdbc.queryLong("select nvl(COMPLIANCYRULEPRICING, -1) from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?", contractProductID);
	}

	/** Billing method, price usage and the rent price flags, with the product, size and start date of the contract product. */
	@Override
	public ContractProductBilling getInfoForRetrievingRentPriceList(long contractProductID) throws ServerArchipelException
	{
		// Because of the inner join, a contract product without a billing row yields an empty list
		// and therefore null.
		List<ContractProductBilling> list = GarmentJdbc.queryList("select CPB.BILLINGMETHOD, CPB.PRICEUSAGE, CPB.RENTPRICEPERFREQUENCY, "
				+ "CPB.INVOICEFREQRELATEDRENTPRICE, CP.PRODUCT_ID, CP.SIZEDEFINITION_ID, CP.STARTDATE from CONTRACTPRODUCTBILLING CPB "
				+ "join CONTRACTPRODUCT CP on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID where CPB.CONTRACTPRODUCT_ID = ?", rs -> {
					ContractProductBilling cpb = new ContractProductBilling(contractProductID);
					cpb.setBillingMethod(rs.getInt(1));
					cpb.setPriceUsage(rs.getInt(2));
					cpb.setRentPricePerFrequency(flag(rs.getString(3)));
					cpb.setInvoiceFreqRelatedRentPrice(flag(rs.getString(4)));
					long productID = rs.getLong(5);
					// getLong returns 0 for a NULL PRODUCT_ID, so any id not above 0 leaves the
					// product null; the size is handled the same way.
					cpb.setProduct(productID > 0 ? new obvatia.bl.product.Product(productID) : null);
					long sizeID = rs.getLong(6);
					cpb.setSizeDefinition(sizeID > 0 ? new obvatia.bl.product.SizeDefinition(sizeID) : null);
					cpb.setStartDate(rs.getDate(7));
					return cpb;
				}, contractProductID);
		// Only the first row, if any, is used.
		return list.isEmpty() ? null : list.get(0);
	}

	/** The whole billing row of the contract product; null when it has none. */
	@Override
	public ContractProductBilling getMinimalInfo(long contractProductID) throws ServerArchipelException
	{
		// Runs LOAD through GarmentJdbc and builds a new object per row with read, so the id is
		// filled from the row rather than from the argument.
		List<ContractProductBilling> list = GarmentJdbc.queryList(LOAD, rs -> read(rs, new ContractProductBilling()), contractProductID);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public void updateCompliancyRuleFromAddBilling(long contractProductID, int compliancyRule) throws ServerArchipelException
	{
		// The rule is written as given, without setRule's NO_RULE-to-NULL mapping, and
		// SYSTEMUSER_ID and TIMESTAMP are left unchanged.
		GarmentJdbc.update("update CONTRACTPRODUCTBILLING set COMPLIANCYRULE = ? where CONTRACTPRODUCT_ID = ?", compliancyRule, contractProductID);
	}

	@Override
	public void updateCompliancyRulePricingForAllContractProducts(long contractID, int compliancyRule) throws ServerArchipelException
	{
		// Sets the pricing rule in one statement on every billing row whose contract product
		// belongs to the contract; the audit columns are left unchanged and the value is written
		// as given.
		GarmentJdbc.update("update CONTRACTPRODUCTBILLING set COMPLIANCYRULEPRICING = ? where CONTRACTPRODUCT_ID in "
				+ "(select CONTRACTPRODUCT_ID from CONTRACTPRODUCT where CONTRACT_ID = ?)", compliancyRule, contractID);
	}
}
