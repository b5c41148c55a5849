/*
 * Keeps the links between contracts and user groups in CONTRACTUSERGROUP, one row per contract and
 * group, stamped with the acting system user and the current time. Inserts and deletes are driven
 * by the PDPOChild base class, which hands in the contract id. Reads for one or many contracts go
 * through a single batched query whose rows are grouped by contract. isQualifiedUser asks whether
 * the current system user belongs to a group of the contract that owns a contract product.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractUserGroup;
import obvatia.dal.PDPOChild;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/**
 * The user groups that may work with a contract (CONTRACTUSERGROUP), children of the contract;
 * the object's id is the user group's id.
 */
@Repository
public class PDContractUserGroup extends PDPOChild<ContractUserGroup> implements IPDContractUserGroup
{
	public PDContractUserGroup()
	{
		// The four insert placeholders are bound by create in column order: contract, group, user,
		// time. The delete matches on both contract and group, so it removes one link and leaves
		// the group's other contracts alone.
		super("insert into CONTRACTUSERGROUP (CONTRACT_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")", null,
				"delete from CONTRACTUSERGROUP where CONTRACT_ID = ? and USERGROUP_ID = ?");
		// LOAD filters on the user group only, not the contract, and sorts newest first. When a
		// group is linked to several contracts, the first row returned is its most recent link.
		LOAD = "select USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTUSERGROUP where USERGROUP_ID = ? order by TIMESTAMP desc";
	}

	/** The group knows no contract of its own; storeAll, loadAll and removeAll hand it on. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		return -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long contractID, ContractUserGroup group, long sysUserID) throws Exception
	{
		// Binds in the insert's column order. The contract id comes from the caller because
		// getParentID gives none.
		stmt.setLong(1, contractID);
		stmt.setLong(2, group.getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The row has no key of its own, so the group's id is returned as the object's id.
		return group.getID();
	}

	@Override
	protected void remove(PreparedStatement stmt, long contractID, ContractUserGroup group) throws SQLException
	{
		stmt.setLong(1, contractID);
		stmt.setLong(2, group.getID());
		stmt.executeUpdate();
	}

	/** The user groups of the contract. */
	@Override
	public ArrayList<ContractUserGroup> loadAll(long contractID) throws ServerArchipelException
	{
		// A single-element set reuses the batch query. getOrDefault yields an empty list because
		// the map leaves out contracts without groups.
		Map<Long, List<ContractUserGroup>> groups = loadAllByContractIds(Collections.singleton(contractID));
		return new ArrayList<>(groups.getOrDefault(contractID, new ArrayList<>()));
	}

	/** Removes every user group from the contract. */
	@Override
	public void removeAll(long contractID) throws ServerArchipelException
	{
		// Deletes every row with this CONTRACT_ID in one statement, whatever the number of groups.
		removeRecords("CONTRACTUSERGROUP", "CONTRACT_ID", contractID);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractUserGroup group) throws Exception
	{
		// Column 1 (USERGROUP_ID) is not read back because it is already the object's id; only the
		// user and timestamp are refreshed.
		stmt.setLong(1, group.getID());
		try (ResultSet rs = reload(stmt, group))
		{
			group.setSystemUserID(rs.getLong(2));
			group.setTimestamp(rs.getTimestamp(3));
		}
	}

	@Override
	public boolean isQualifiedUser(long contractProductID) throws ServerArchipelException
	{
		// Follows contract product to contract, then to the contract's groups, then to system
		// users in those groups. The count is above zero only if the current user (getSysUserID)
		// is among them.
		return GarmentJdbc.queryLong("select count(*) from CONTRACTPRODUCT CP join CONTRACTUSERGROUP CUG on CUG.CONTRACT_ID = CP.CONTRACT_ID "
				+ "join SYSTEMUSER SU on SU.USERGROUP_ID = CUG.USERGROUP_ID where CP.CONTRACTPRODUCT_ID = ? and SU.SYSTEMUSER_ID = ?",
				contractProductID, getSysUserID()) > 0;
	}

	/** The user groups of each of the contracts; a contract without groups is left out. */
	@Override
	public Map<Long, List<ContractUserGroup>> loadAllByContractIds(Set<Long> contractIDs) throws ServerArchipelException
	{
		Map<Long, List<ContractUserGroup>> groups = new HashMap<>();
		// A null or empty set returns an empty map without touching the database.
		if ( contractIDs == null || contractIDs.isEmpty() )
			return groups;
		// Copied to a list so the bound values keep one fixed order, matching the conditions
		// generated for ids.size() values.
		List<Long> ids = new ArrayList<>(contractIDs);
		for ( Object[] row : GarmentJdbc.queryList("select CONTRACT_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTUSERGROUP where "
				+ prepareConditionsForSqlInSplitted("CONTRACT_ID", ids.size()) + " order by CONTRACT_ID, USERGROUP_ID", rs -> {
					// Each row becomes a pair of contract id and group, so the loop below can
					// group the groups by contract.
					ContractUserGroup group = new ContractUserGroup(rs.getLong(2));
					group.setSystemUserID(rs.getLong(3));
					group.setTimestamp(rs.getTimestamp(4));
					return new Object[] { rs.getLong(1), group };
				}, ids.toArray()) )
			groups.computeIfAbsent((Long) row[0], k -> new ArrayList<>()).add((ContractUserGroup) row[1]);
		return groups;
	}
}
