/*
 * Reads and updates the wearer functions of contracts in CONTRACTWEARERFUNCTION, with their
 * budgets and optional special minimum and maximum quality grades. Every read maps rows through
 * one positional reader that follows the shared SELECT. getCollection adds an optional filter by
 * contract customer brand on top of the criteria's own conditions. Also links a contract function
 * to a customer wearer function and loads a function's wearer prices from CONTRACTWEARERFUNCPRICE.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractWearerFunction;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.QualityGrade;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** The wearer functions of the contracts (CONTRACTWEARERFUNCTION) with their wearer prices (CONTRACTWEARERFUNCPRICE). */
@Repository
public class PDContractWearerFunction extends PersistenceDelegate<ContractWearerFunction> implements IPDContractWearerFunction
{
	/**
	 * The column order is what read expects. The alias CWF is relied on by getDBColumnByProperty
	 * and by getCollection's EXISTS subquery.
	 */
	private static final String SELECT = "select CWF.CONTRACTWEARERFUNCTION_ID, CWF.CODE, CWF.DESCRIPTION, CWF.ANNUALWEARERBUDGET, CWF.INITIALWEARERBUDGET, "
			+ "CWF.SPECIALMINIMUMGRADE_ID, CWF.SPECIALMAXIMUMGRADE_ID, CWF.SYSTEMUSER_ID, CWF.TIMESTAMP from CONTRACTWEARERFUNCTION CWF ";

	public PDContractWearerFunction()
	{
		LOAD = SELECT + "where CWF.CONTRACTWEARERFUNCTION_ID = ?";
		STORE = "update CONTRACTWEARERFUNCTION set CODE = ?, DESCRIPTION = ?, ANNUALWEARERBUDGET = ?, INITIALWEARERBUDGET = ?, SPECIALMINIMUMGRADE_ID = ?, "
				+ "SPECIALMAXIMUMGRADE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTWEARERFUNCTION_ID = ?";
		REMOVE = "delete from CONTRACTWEARERFUNCTION where CONTRACTWEARERFUNCTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTWEARERFUNCTION where CONTRACTWEARERFUNCTION_ID = ? for update";
		TABLENAME = "CONTRACTWEARERFUNCTION";
		TABLENAME_ID = "CONTRACTWEARERFUNCTION_ID";
	}

	@Override
	public void store(PreparedStatement stmt, ContractWearerFunction cwf, long sysUserID) throws Exception
	{
		// Placeholders 1 to 8 take the SET values in statement order, and 9 takes the id in the
		// WHERE clause.
		int i = 1;
		stmt.setString(i++, cwf.getCode());
		stmt.setString(i++, cwf.getDescription());
		stmt.setInt(i++, cwf.getAnnualWearerBudget());
		stmt.setInt(i++, cwf.getInitialWearerBudget());
		setGrade(stmt, i++, cwf.getSpecialMinimumGrade());
		setGrade(stmt, i++, cwf.getSpecialMaximumGrade());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, cwf.getID());
		// No updated row means the function is gone, and this is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * A null grade is written as SQL NULL of type NUMERIC, so the column is cleared instead of set
	 * to 0.
	 */
	private static void setGrade(PreparedStatement stmt, int index, QualityGrade grade) throws SQLException
	{
		if ( grade != null )
			stmt.setLong(index, grade.getID());
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	private static ContractWearerFunction read(ResultSet rs, ContractWearerFunction cwf) throws SQLException
	{
		int i = 1;
		cwf.setID(rs.getLong(i++));
		cwf.setCode(rs.getString(i++));
		cwf.setDescription(rs.getString(i++));
		cwf.setAnnualWearerBudget(rs.getInt(i++));
		cwf.setInitialWearerBudget(rs.getInt(i++));
		// getLong gives 0 for a NULL column, so an id of 0 or less is read back as no grade,
		// matching what setGrade writes for null.
		long minGradeID = rs.getLong(i++);
		cwf.setSpecialMinimumGrade(minGradeID > 0 ? new QualityGrade(minGradeID) : null);
		long maxGradeID = rs.getLong(i++);
		cwf.setSpecialMaximumGrade(maxGradeID > 0 ? new QualityGrade(maxGradeID) : null);
		cwf.setSystemUserID(rs.getLong(i++));
		cwf.setTimestamp(rs.getTimestamp(i));
		return cwf;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractWearerFunction cwf) throws Exception
	{
		stmt.setLong(1, cwf.getID());
		// loadInfo binds only the id; reading the row is left to reload and read.
		try (ResultSet rs = reload(stmt, cwf))
		{
			read(rs, cwf);
		}
	}

	/** CONTRACT is the contract's id; FILTERFORCONTRACTCUSTOMERBRAND keeps the functions of a brand of that contract customer. */
	@Override
	public ArrayList<ContractWearerFunction> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Works on a copy, so removing the brand filter below does not change the caller's
		// criteria. A null argument means no conditions.
		SelectionCriteria criteria = sc == null ? new SelectionCriteria() : sc.makeCopy();
		// The brand filter is taken out because it is not a column condition; it is applied below
		// as an EXISTS subquery.
		SelectionCriteria.ConditionObject brandFilter = criteria.getAndRemoveCondition("FILTERFORCONTRACTCUSTOMERBRAND");
		String where = criteria.getWhereClause(this::getDBColumnByProperty);
		// The fixed "1 = 1" lets the criteria clause and the brand filter be appended without
		// first checking for an existing WHERE.
		String sql = SELECT + "where 1 = 1" + (where != null ? where : "");
		if ( brandFilter != null )
			sql += " and exists (select 1 from CONTRACTWEARERFUNCBRAND CWFB join CONTRACTCUSTOMERBRAND CCB on CCB.CONTRACTBRAND_ID = CWFB.CONTRACTBRAND_ID"
					+ " where CWFB.CONTRACTWEARERFUNCTION_ID = CWF.CONTRACTWEARERFUNCTION_ID and CCB.CONTRACTCUSTOMER_ID = ?)";
		sql += " order by CWF.CODE";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractWearerFunction> list = new ArrayList<>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The brand filter's value is bound after any criteria values. For example, with two
			// criteria values at 1 and 2, it goes to 3.
			int index = 1 + (where != null ? criteria.bindVariables(stmt, 1) : 0);
			if ( brandFilter != null )
				stmt.setLong(index, ((Number) brandFilter.value).longValue());
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new ContractWearerFunction()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only CONTRACT maps to a column (case-insensitive). Every other property returns null.
		return "CONTRACT".equalsIgnoreCase(property) ? "CWF.CONTRACT_ID" : null;
	}

	@Override
	public void createContractWearerFunctionCust(long contractWearerFunctionID, long wearerFunctionID) throws ServerArchipelException
	{
		// Stamps the link with the current system user and the current time.
		GarmentJdbc.update("insert into CONTRACTWEARERFUNCCUST (CONTRACTWEARERFUNCTION_ID, WEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				contractWearerFunctionID, wearerFunctionID, getSysUserID(), new Timestamp(System.currentTimeMillis()));
	}

	/** The wearer prices of the function, by start date. */
	@Override
	public void loadPrices(ContractWearerFunction cwf) throws ServerArchipelException
	{
		// Replaces the function's whole price list with a fresh list from the database. An empty
		// result gives an empty list.
		cwf.setWearerPrices(new ArrayList<>(GarmentJdbc.queryList("select CONTRACTWEARERFUNCPRICE_ID, PRICE, STARTDATE, ENDDATE from CONTRACTWEARERFUNCPRICE "
				+ "where CONTRACTWEARERFUNCTION_ID = ? order by STARTDATE", rs -> {
					GenericPrice price = new GenericPrice(rs.getLong(1));
					price.setPrice(rs.getDouble(2));
					price.setStartDate(rs.getDate(3));
					price.setEndDate(rs.getDate(4));
					return price;
				}, cwf.getID())));
	}

	/** The wearer functions of the contract, by code. */
	@Override
	public ArrayList<ContractWearerFunction> getAvailableContractWearerFunctions(long contractID) throws ServerArchipelException
	{
		return new ArrayList<>(GarmentJdbc.queryList(SELECT + "where CWF.CONTRACT_ID = ? order by CWF.CODE", rs -> read(rs, new ContractWearerFunction()), contractID));
	}
}
