/*
 * Keeps the set of contract attributes linked to a contract for compliancy and builds, per
 * attribute group, the attribute names and the compliancy rule the contract applies. Rows are
 * keyed by contract and attribute, so create, store and remove bind both, and the child's own id
 * is the attribute id; store only refreshes the audit columns. The loaders share SELECT and read,
 * while loadCompliancyAttributesForContract combines two queries into DTOs.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.CompliancyGroupAttributes;
import obvatia.bl.contract.Contract;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.dal.PDPOChild;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The contract attributes a contract keeps compliancy for (COMPLIANCYGROUPATTRIBUTES, parent the contract, the child's id is the attribute's id). */
@Repository
public class PDCompliancyGroupAttributes extends PDPOChild<CompliancyGroupAttributes> implements IPDCompliancyGroupAttributes
{
	/**
	 * The column order here is the order read expects: attribute id, contract id, user, timestamp;
	 * callers append the join and where clause.
	 */
	private static final String SELECT = "select CGA.CONTRACTATTRIBUTE_ID, CGA.CONTRACT_ID, CGA.SYSTEMUSER_ID, CGA.TIMESTAMP from COMPLIANCYGROUPATTRIBUTES CGA ";

	/** Rule of a group the contract keeps none for. */
	private static final int NO_RULE = 999;

	public PDCompliancyGroupAttributes()
	{
		super("insert into COMPLIANCYGROUPATTRIBUTES (CONTRACT_ID, CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update COMPLIANCYGROUPATTRIBUTES set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ? and CONTRACTATTRIBUTE_ID = ?",
				"delete from COMPLIANCYGROUPATTRIBUTES where CONTRACT_ID = ? and CONTRACTATTRIBUTE_ID = ?");
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		Contract contract = ((CompliancyGroupAttributes) po).getContract();
		// A child with no contract yields -1 as the parent id.
		return contract != null ? contract.getID() : -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long contractID, CompliancyGroupAttributes cga, long sysUserID) throws Exception
	{
		// The child is tied to the parent contract before the insert; the key is the attribute id,
		// so the answered id is the child's own and not a generated one.
		cga.setContract(new Contract(contractID));
		stmt.setLong(1, contractID);
		stmt.setLong(2, cga.getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return cga.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long contractID, CompliancyGroupAttributes cga, long sysUserID) throws Exception
	{
		// Only the system user and timestamp change; contract and attribute form the key and are
		// bound last.
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, contractID);
		stmt.setLong(4, cga.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected void remove(PreparedStatement stmt, long contractID, CompliancyGroupAttributes cga) throws SQLException
	{
		stmt.setLong(1, contractID);
		stmt.setLong(2, cga.getID());
		// Zero rows removed is raised as NO_DATA_FOUND, with the attribute and contract in the
		// message.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException(getClass().getSimpleName() + ": no attribute " + cga.getID() + " of contract " + contractID, "",
					ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static CompliancyGroupAttributes read(ResultSet rs) throws SQLException
	{
		CompliancyGroupAttributes cga = new CompliancyGroupAttributes(rs.getLong(1));
		cga.setContract(new Contract(rs.getLong(2)));
		cga.setSystemUserID(rs.getLong(3));
		cga.setTimestamp(rs.getTimestamp(4));
		return cga;
	}

	@Override
	public ArrayList<CompliancyGroupAttributes> loadAll(long contractID) throws ServerArchipelException
	{
		// Wrapped in an ArrayList to match the declared return type; ordered by attribute id.
		return new ArrayList<>(GarmentJdbc.queryList(SELECT + "where CGA.CONTRACT_ID = ? order by CGA.CONTRACTATTRIBUTE_ID", PDCompliancyGroupAttributes::read, contractID));
	}

	@Override
	public ArrayList<CompliancyGroupAttributes> loadAllForAttributeGroup(long contractID, int groupNumber) throws ServerArchipelException
	{
		// Only attributes whose CONTRACTATTRIBUTE row carries the group number, in the sequence
		// order of that group.
		return new ArrayList<>(GarmentJdbc.queryList(SELECT + "join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID "
				+ "where CGA.CONTRACT_ID = ? and CA.GROUPNUMBER = ? order by CA.SEQUENCENUMBER", PDCompliancyGroupAttributes::read, contractID, groupNumber));
	}

	/** Per group number the internal names of the contract's attributes in it, with the contract's rule for the group (999 when none). */
	@Override
	public HashMap<Integer, DTOCompliancyProductAttributes> loadCompliancyAttributesForContract(long contractID) throws ServerArchipelException
	{
		// The TreeMap keeps groups by ascending number while names are appended in sequence order,
		// so each array lists the group's attributes by sequence number.
		Map<Integer, List<String>> names = new TreeMap<>();
		for ( Object[] row : GarmentJdbc.queryList("select CA.GROUPNUMBER, CA.INTERNALNAME from COMPLIANCYGROUPATTRIBUTES CGA join CONTRACTATTRIBUTE CA "
				+ "on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID where CGA.CONTRACT_ID = ? and CA.GROUPNUMBER is not null order by CA.GROUPNUMBER, CA.SEQUENCENUMBER",
				rs -> new Object[] { rs.getInt(1), rs.getString(2) }, contractID) )
			names.computeIfAbsent((Integer) row[0], k -> new ArrayList<>()).add((String) row[1]);
		Map<Integer, Integer> rules = new HashMap<>();
		// Rules come from CONTRACTCOMPLIANCY for any attribute of the contract, not only the
		// linked ones; rows arrive by sequence number and putIfAbsent keeps the first non-null
		// rule per group. Example: group 11 with rule 1 at sequence 2 and rule 2 at sequence 5
		// gets rule 1.
		for ( int[] row : GarmentJdbc.queryList("select CA.GROUPNUMBER, CC.COMPLIANCYRULE from CONTRACTCOMPLIANCY CC join CONTRACTATTRIBUTE CA "
				+ "on CA.CONTRACTATTRIBUTE_ID = CC.CONTRACTATTRIBUTE_ID where CC.CONTRACT_ID = ? and CA.GROUPNUMBER is not null and CC.COMPLIANCYRULE is not null "
				+ "order by CA.SEQUENCENUMBER", rs -> new int[] { rs.getInt(1), rs.getInt(2) }, contractID) )
			rules.putIfAbsent(row[0], row[1]);
		HashMap<Integer, DTOCompliancyProductAttributes> result = new HashMap<>();
		// Only groups with at least one linked attribute get an entry, so a group with a rule but
		// no linked attribute is left out. Example: names for groups 10 and 12 and a rule only for
		// 10 give group 12 the rule 999.
		for ( Map.Entry<Integer, List<String>> entry : names.entrySet() )
		{
			DTOCompliancyProductAttributes dto = new DTOCompliancyProductAttributes();
			dto.setCompliancyAttributes(entry.getValue().toArray(new String[0]));
			dto.setCompliancyRule(rules.getOrDefault(entry.getKey(), NO_RULE));
			result.put(entry.getKey(), dto);
		}
		return result;
	}
}
