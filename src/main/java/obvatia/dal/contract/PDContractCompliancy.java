/*
 * Reads and writes the compliancy rows that link a contract to a contract attribute. It also runs
 * direct SQL that reads or sets compliancy rules on the contract and on its products, emblem
 * templates and wearer functions. The persistence base class runs the insert, update and delete
 * SQL set in the constructor through create, store and loadInfo, which share bind and read.
 * Contract and attribute are held as object references built from an id alone and stored as
 * nullable foreign keys. getCompliancy and getContractCompliancyForContractAttributeName share one
 * rule lookup by attribute internal name.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractAttribute;
import obvatia.bl.contract.ContractCompliancy;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** The compliancy rules a contract keeps per contract attribute (CONTRACTCOMPLIANCY). */
@Repository
public class PDContractCompliancy extends PersistenceDelegate<ContractCompliancy> implements IPDContractCompliancy
{
	private static final String SELECT = "select CONTRACTCOMPLIANCY_ID, CONTRACT_ID, CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPLIANCY ";

	/** The contract's rule for the attribute with the internal name. */
	private static final String RULE_FOR_ATTRIBUTE = "select CC.COMPLIANCYRULE from CONTRACTCOMPLIANCY CC join CONTRACTATTRIBUTE CA "
			+ "on CA.CONTRACTATTRIBUTE_ID = CC.CONTRACTATTRIBUTE_ID where CC.CONTRACT_ID = ? and CA.INTERNALNAME = ? and CC.COMPLIANCYRULE is not null";

	public PDContractCompliancy()
	{
		// The id goes last in the insert, as in the update, so one bind fills both statements:
		// contract, attribute, user, timestamp and id at 1 to 5.
		CREATE = "insert into CONTRACTCOMPLIANCY (CONTRACT_ID, CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP, CONTRACTCOMPLIANCY_ID) values (" + getParams(5) + ")";
		LOAD = SELECT + "where CONTRACTCOMPLIANCY_ID = ?";
		STORE = "update CONTRACTCOMPLIANCY set CONTRACT_ID = ?, CONTRACTATTRIBUTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCOMPLIANCY_ID = ?";
		REMOVE = "delete from CONTRACTCOMPLIANCY where CONTRACTCOMPLIANCY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPLIANCY where CONTRACTCOMPLIANCY_ID = ? for update";
		TABLENAME = "CONTRACTCOMPLIANCY";
		TABLENAME_ID = "CONTRACTCOMPLIANCY_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ContractCompliancy cc, long sysUserID) throws Exception
	{
		// The id must be set on the object before bind, because bind reads it for parameter 5.
		cc.setID(getTableNextID(Transaction.getConnection(), "CONTRACTCOMPLIANCY"));
		bind(stmt, cc, sysUserID);
		stmt.executeUpdate();
		return cc.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractCompliancy cc, long sysUserID) throws Exception
	{
		bind(stmt, cc, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractCompliancy cc, long sysUserID) throws SQLException
	{
		int i = 1;
		// A missing reference, or an id of 0 or below, is stored as NULL through setID.
		setID(stmt, i++, cc.getContract() != null ? cc.getContract().getID() : 0);
		setID(stmt, i++, cc.getContractAttribute() != null ? cc.getContractAttribute().getID() : 0);
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, cc.getID());
	}

	/**
	 * Binds ids above 0 and binds NULL otherwise, so 0 never reaches the foreign key column.
	 */
	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException
	{
		if ( id > 0 )
			stmt.setLong(index, id);
		else
			stmt.setNull(index, java.sql.Types.NUMERIC);
	}

	private static ContractCompliancy read(ResultSet rs, ContractCompliancy cc) throws SQLException
	{
		cc.setID(rs.getLong(1));
		// getLong answers 0 for a NULL column, and 0 turns back into a null reference, mirroring
		// setID.
		long contractID = rs.getLong(2);
		// The reference is built from the id alone; no contract row is read here.
		cc.setContract(contractID > 0 ? new Contract(contractID) : null);
		long attributeID = rs.getLong(3);
		cc.setContractAttribute(attributeID > 0 ? new ContractAttribute(attributeID) : null);
		cc.setSystemUserID(rs.getLong(4));
		cc.setTimestamp(rs.getTimestamp(5));
		return cc;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractCompliancy cc) throws Exception
	{
		stmt.setLong(1, cc.getID());
		// read is called without next(), so placing the cursor on the row is left to reload.
		try (ResultSet rs = reload(stmt, cc))
		{
			read(rs, cc);
		}
	}

	/** The rows matching the criteria (fields are column names, e.g. contract_id). */
	@Override
	public ArrayList<ContractCompliancy> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : sc.getWhereClause(null);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCompliancy> list = new ArrayList<>();
		try
		{
			// where 1 = 1 lets the criteria clause be appended as is, so that clause must begin
			// with a connector such as and. Without criteria, all rows come back ordered by id.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 1 = 1" + (where != null ? where : "") + " order by CONTRACTCOMPLIANCY_ID");
			if ( where != null )
				sc.bindVariables(stmt, 1);
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new ContractCompliancy()));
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
	public void deleteContractCompliancyForContractIDAndContractAttributeName(long contractID, String contractAttributeName) throws ServerArchipelException
	{
		// Attributes are matched by internal name through a subquery, so every row of the contract
		// for an attribute with that name is removed.
		GarmentJdbc.update("delete from CONTRACTCOMPLIANCY where CONTRACT_ID = ? and CONTRACTATTRIBUTE_ID in "
				+ "(select CONTRACTATTRIBUTE_ID from CONTRACTATTRIBUTE where INTERNALNAME = ?)", contractID, contractAttributeName);
	}

	/** True when a contract product linked to the product list line keeps a billing or pricing compliancy rule of its own. */
	@Override
	public boolean existContractProductCompliancyRuleForPLPC(long productListPerCustomerID) throws ServerArchipelException
	{
		return GarmentJdbc.queryLong("select count(*) from CONTRACTPRODUCTPLPC CPP join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID = CPP.CONTRACTPRODUCT_ID "
				+ "where CPP.PRODUCTLISTPERCUSTOMER_ID = ? and (CPB.COMPLIANCYRULE is not null or CPB.COMPLIANCYRULEPRICING is not null)", productListPerCustomerID) > 0;
	}

	/** Group number of the attribute to the contract's rule, for the attributes that are groups. */
	@Override
	public HashMap<Integer, Integer> getCompliancyRulesForContractProductGroups(long contractID) throws ServerArchipelException
	{
		HashMap<Integer, Integer> rules = new HashMap<>();
		// Rows arrive in attribute sequence order and putIfAbsent keeps the first rule per group.
		// For example, group 2 on sequence 1 with rule 1 and on sequence 3 with rule 0 leaves the
		// map holding 2 -> 1.
		for ( int[] row : GarmentJdbc.queryList("select CA.GROUPNUMBER, CC.COMPLIANCYRULE from CONTRACTCOMPLIANCY CC join CONTRACTATTRIBUTE CA "
				+ "on CA.CONTRACTATTRIBUTE_ID = CC.CONTRACTATTRIBUTE_ID where CC.CONTRACT_ID = ? and CA.GROUPNUMBER is not null and CC.COMPLIANCYRULE is not null "
				+ "order by CA.SEQUENCENUMBER", rs -> new int[] { rs.getInt(1), rs.getInt(2) }, contractID) )
			rules.putIfAbsent(row[0], row[1]);
		return rules;
	}

	/** The rule asked for; when it is negative (none of its own), the contract's rule for the attribute, else -1. */
	@Override
	public int getCompliancy(long contractID, int compliancyRule, String contractAttributeName) throws SQLException
	{
		// Zero counts as a rule of its own, so only negative values fall through to the database.
		if ( compliancyRule >= 0 )
			return compliancyRule;
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(RULE_FOR_ATTRIBUTE))
		{
			stmt.setLong(1, contractID);
			stmt.setString(2, contractAttributeName);
			try (ResultSet rs = stmt.executeQuery())
			{
				// The first matching row wins; the answer is -1 when the contract keeps no
				// non-null rule for the attribute.
				return rs.next() ? rs.getInt(1) : -1;
			}
		}
	}

	/** The contract's rule for the attribute; -1 when it keeps none. */
	@Override
	public int getContractCompliancyForContractAttributeName(long contractID, String contractAttributeName) throws ServerArchipelException
	{
		// Same lookup as in getCompliancy, but run through GarmentJdbc and narrowed to int.
		return (int) GarmentJdbc.queryLong(RULE_FOR_ATTRIBUTE, contractID, contractAttributeName);
	}

	/** Sets the rule on the rows of the group table (keyed by CONTRACTPRODUCT_ID) of all products of the contract. */
	@Override
	public void updateCompliancyRuleForAllContractProducts(long contractID, int compliancyRule, String groupAttributeTableName) throws ServerArchipelException
	{
		// The table name is concatenated into the SQL, not bound, so it must name a table that has
		// COMPLIANCYRULE and CONTRACTPRODUCT_ID columns.
		GarmentJdbc.update("update " + groupAttributeTableName + " set COMPLIANCYRULE = ? where CONTRACTPRODUCT_ID in "
				+ "(select CONTRACTPRODUCT_ID from CONTRACTPRODUCT where CONTRACT_ID = ?)", compliancyRule, contractID);
	}

	@Override
	public void updateCompliancyRuleForEmblemTemplates(long contractID, int compliancyRule) throws ServerArchipelException
	{
		// Sets the rule on every emblem template row of the contract.
		GarmentJdbc.update("update CONTRACTEMBTEMP set COMPLIANCYRULE = ? where CONTRACT_ID = ?", compliancyRule, contractID);
	}

	@Override
	public void updateCompliancyRuleForWearerFunctions(long contractID, int compliancyRule) throws ServerArchipelException
	{
		// Sets the rule on every wearer function row of the contract.
		GarmentJdbc.update("update CONTRACTWEARERFUNCTION set COMPLIANCYRULE = ? where CONTRACT_ID = ?", compliancyRule, contractID);
	}
}
