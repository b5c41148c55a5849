/*
 * Stores history rows that record how a garment's residual value was calculated. Each row holds
 * the scheme and definition used, with the scheme code kept as text, and the inputs such as washes
 * and weeks in circulation and on stock. It also holds the range and percentages, the replacement
 * price, and the resulting percentage and amount. create and store both go through bind, whose
 * parameter order must match COLUMNS with the id last, and loadInfo reads the same columns back in
 * that order. All eleven reference columns are mapped through setNull and wasNull, while number
 * columns are written as given.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** The residual values a garment was given over its life, with the scheme, definition and prices they were worked out by (RESIDUALVALUEHISTORY). */
@Repository
public class PDResidualValueHistory extends PersistenceDelegate<ResidualValueHistory> implements IPDResidualValueHistory
{
	/**
	 * Thirty-five columns. bind and loadInfo walk them in this exact order, so a column added,
	 * removed or moved here must also change in both methods and in STORE.
	 */
	private static final String COLUMNS = "CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, WEAREREMPLOYMENT_LINK_ID, FINISHINGMETHOD_ID, RESIDUALVALUESCHEME_ID, RESIDUALVALUESCHEMECODE, RESVALSCHEMEDEFINITION_ID, DEFINITIONTYPE, CALCULATIONBASIS, CALCULATIONWEEKS, BASECALCULATIONWEEKS, CALCULATIONDATE, TRANSACTIONTYPE, YEAR, WEEK, WASHES, WEEKSINCIRC, WEEKSONSTOCK, ONPASSIVESTOCK, STARTRANGE, ENDRANGE, STARTPERCENTAGE, ENDPERCENTAGE, FIXEDPERCENTAGE, REPLACEMENTPRICETYPE, REPLACEMENTPRICE, RESIDUALVALUEPERCENTAGE, RESIDUALVALUEAMOUNT, CURRENCY_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, UNIQUEITEM_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDResidualValueHistory()
	{
		// Thirty-six placeholders, for the 35 columns plus the id.
		CREATE = "insert into RESIDUALVALUEHISTORY (" + COLUMNS + ", RESIDUALVALUEHISTORY_ID) values (" + getParams(36) + ")";
		LOAD = "select " + COLUMNS + " from RESIDUALVALUEHISTORY where RESIDUALVALUEHISTORY_ID = ?";
		// Uses the same column order as COLUMNS, with the id as the where parameter, so one bind
		// serves both the insert and the update.
		STORE = "update RESIDUALVALUEHISTORY set CUSTOMER_LINK_ID = ?, DEPARTMENT_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, FINISHINGMETHOD_ID = ?, RESIDUALVALUESCHEME_ID = ?, RESIDUALVALUESCHEMECODE = ?, RESVALSCHEMEDEFINITION_ID = ?, DEFINITIONTYPE = ?, CALCULATIONBASIS = ?, CALCULATIONWEEKS = ?, BASECALCULATIONWEEKS = ?, CALCULATIONDATE = ?, TRANSACTIONTYPE = ?, YEAR = ?, WEEK = ?, WASHES = ?, WEEKSINCIRC = ?, WEEKSONSTOCK = ?, ONPASSIVESTOCK = ?, STARTRANGE = ?, ENDRANGE = ?, STARTPERCENTAGE = ?, ENDPERCENTAGE = ?, FIXEDPERCENTAGE = ?, REPLACEMENTPRICETYPE = ?, REPLACEMENTPRICE = ?, RESIDUALVALUEPERCENTAGE = ?, RESIDUALVALUEAMOUNT = ?, CURRENCY_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, UNIQUEITEM_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESIDUALVALUEHISTORY_ID = ?";
		REMOVE = "delete from RESIDUALVALUEHISTORY where RESIDUALVALUEHISTORY_ID = ?";
		// Selects the row with for update, which holds a lock on it for the rest of the
		// transaction while its user and timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RESIDUALVALUEHISTORY where RESIDUALVALUEHISTORY_ID = ? for update";
		TABLENAME = "RESIDUALVALUEHISTORY";
		TABLENAME_ID = "RESIDUALVALUEHISTORY_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ResidualValueHistory po, long sysUserID) throws Exception
	{
		// The id is taken before bind, since bind sets it as parameter 36.
		po.setID(getTableNextID(Transaction.getConnection(), "RESIDUALVALUEHISTORY"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ResidualValueHistory po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// When no row has this id, nothing is updated and the failure is raised as an SQLException
		// with NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ResidualValueHistory po, long sysUserID) throws SQLException
	{
		int i = 1;
		// The links to customer, department, distribution point and wearer employment are each
		// optional. A missing one is bound as a NUMERIC NULL and the index still advances, so
		// later positions stay fixed.
		if ( po.getCustomerLink() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getCustomerLink().getID());
		if ( po.getDepartmentLink() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getDepartmentLink().getID());
		if ( po.getDistributionPointLink() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getDistributionPointLink().getID());
		if ( po.getWearerEmploymentLink() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getWearerEmploymentLink().getID());
		if ( po.getFinishingMethod() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getFinishingMethod().getID());
		if ( po.getResidualValueScheme() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getResidualValueScheme().getID());
		// The code is bound as given, even when the scheme reference above is null.
		stmt.setString(i++, po.getResidualValueSchemeCode());
		if ( po.getResValSchemeDefinition() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getResValSchemeDefinition().getID());
		// Definition type, the on-passive-stock flag and the replacement price type go through
		// setByte here and getByte in loadInfo, so their values stay within -128 to 127.
		stmt.setByte(i++, po.getDefinitionType());
		stmt.setInt(i++, po.getCalculationBasis());
		stmt.setInt(i++, po.getCalculationWeeks());
		stmt.setInt(i++, po.getBaseCalculationWeeks());
		// The calculation date comes from the object, unlike TIMESTAMP below, which is set to the
		// current time on every create and store.
		stmt.setTimestamp(i++, po.getCalculationDate());
		stmt.setInt(i++, po.getTransactionType());
		stmt.setInt(i++, po.getYear());
		stmt.setInt(i++, po.getWeek());
		stmt.setInt(i++, po.getWashes());
		stmt.setInt(i++, po.getWeeksInCirc());
		stmt.setInt(i++, po.getWeeksOnStock());
		stmt.setByte(i++, po.getOnPassiveStock());
		stmt.setInt(i++, po.getStartRange());
		stmt.setInt(i++, po.getEndRange());
		stmt.setDouble(i++, po.getStartPercentage());
		stmt.setDouble(i++, po.getEndPercentage());
		stmt.setDouble(i++, po.getFixedPercentage());
		stmt.setByte(i++, po.getReplacementPriceType());
		stmt.setDouble(i++, po.getReplacementPrice());
		stmt.setDouble(i++, po.getResidualValuePercentage());
		stmt.setDouble(i++, po.getResidualValueAmount());
		// Currency, product, size definition and unique item links follow the same NULL rule as
		// the references above.
		if ( po.getCurrency() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getCurrency().getID());
		if ( po.getProductLink() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getProductLink().getID());
		if ( po.getSizeDefinitionLink() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getSizeDefinitionLink().getID());
		if ( po.getUniqueItemLink() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getUniqueItemLink().getID());
		// Parameter 34 is the user and parameter 35 the current time. Parameter 36, the id, closes
		// both the insert's value list and the update's where clause.
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidualValueHistory po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			// Starts at 1 because LOAD selects only COLUMNS, without the id, which the object
			// already holds.
			int i = 1;
			long customerLinkID = rs.getLong(i++);
			// getLong returns 0 on NULL, so wasNull right after it decides between a null
			// reference and an object built from the id; the same pattern repeats for every
			// reference column.
			po.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
			long departmentLinkID = rs.getLong(i++);
			po.setDepartmentLink(rs.wasNull() ? null : new DepartmentLink(departmentLinkID));
			long distributionPointLinkID = rs.getLong(i++);
			po.setDistributionPointLink(rs.wasNull() ? null : new DistributionPointLink(distributionPointLinkID));
			long wearerEmploymentLinkID = rs.getLong(i++);
			po.setWearerEmploymentLink(rs.wasNull() ? null : new WearerEmploymentLink(wearerEmploymentLinkID));
			long finishingMethodID = rs.getLong(i++);
			po.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
			long residualValueSchemeID = rs.getLong(i++);
			po.setResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(residualValueSchemeID));
			po.setResidualValueSchemeCode(rs.getString(i++));
			long resValSchemeDefinitionID = rs.getLong(i++);
			po.setResValSchemeDefinition(rs.wasNull() ? null : new ResValSchemeDefinition(resValSchemeDefinitionID));
			po.setDefinitionType(rs.getByte(i++));
			// Plain number columns are read without a wasNull check, so a NULL comes back as 0.
			po.setCalculationBasis(rs.getInt(i++));
			po.setCalculationWeeks(rs.getInt(i++));
			po.setBaseCalculationWeeks(rs.getInt(i++));
			po.setCalculationDate(rs.getTimestamp(i++));
			po.setTransactionType(rs.getInt(i++));
			po.setYear(rs.getInt(i++));
			po.setWeek(rs.getInt(i++));
			po.setWashes(rs.getInt(i++));
			po.setWeeksInCirc(rs.getInt(i++));
			po.setWeeksOnStock(rs.getInt(i++));
			po.setOnPassiveStock(rs.getByte(i++));
			po.setStartRange(rs.getInt(i++));
			po.setEndRange(rs.getInt(i++));
			po.setStartPercentage(rs.getDouble(i++));
			po.setEndPercentage(rs.getDouble(i++));
			po.setFixedPercentage(rs.getDouble(i++));
			po.setReplacementPriceType(rs.getByte(i++));
			po.setReplacementPrice(rs.getDouble(i++));
			po.setResidualValuePercentage(rs.getDouble(i++));
			po.setResidualValueAmount(rs.getDouble(i++));
			long currencyID = rs.getLong(i++);
			po.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
			long productLinkID = rs.getLong(i++);
			po.setProductLink(rs.wasNull() ? null : new ProductLink(productLinkID));
			long sizeDefinitionLinkID = rs.getLong(i++);
			po.setSizeDefinitionLink(rs.wasNull() ? null : new SizeDefinitionLink(sizeDefinitionLinkID));
			long uniqueItemLinkID = rs.getLong(i++);
			po.setUniqueItemLink(rs.wasNull() ? null : new UniqueItemLink(uniqueItemLinkID));
			po.setSystemUserID(rs.getLong(i++));
			// Read without advancing the index, matching TIMESTAMP at position 35.
			po.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** The criteria name the table's columns themselves (e.g. UNIQUEITEM_LINK_ID). */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// No mapping or check is done, and any string comes back exactly as given.
		return property;
	}
}
