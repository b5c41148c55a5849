package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractUserGroup;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/** The user groups that may work with a contract (CONTRACTUSERGROUP); the object's id is the user group's id. */
@Repository
public class PDContractUserGroup extends PersistenceDelegate<ContractUserGroup> implements IPDContractUserGroup
{
	public PDContractUserGroup()
	{
		LOAD = "select USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTUSERGROUP where USERGROUP_ID = ? order by TIMESTAMP desc";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractUserGroup group) throws Exception
	{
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
		return GarmentJdbc.queryLong("select count(*) from CONTRACTPRODUCT CP join CONTRACTUSERGROUP CUG on CUG.CONTRACT_ID = CP.CONTRACT_ID "
				+ "join SYSTEMUSER SU on SU.USERGROUP_ID = CUG.USERGROUP_ID where CP.CONTRACTPRODUCT_ID = ? and SU.SYSTEMUSER_ID = ?",
				contractProductID, getSysUserID()) > 0;
	}

	/** The user groups of each of the contracts; a contract without groups is left out. */
	@Override
	public Map<Long, List<ContractUserGroup>> loadAllByContractIds(Set<Long> contractIDs) throws ServerArchipelException
	{
		Map<Long, List<ContractUserGroup>> groups = new HashMap<>();
		if ( contractIDs == null || contractIDs.isEmpty() )
			return groups;
		List<Long> ids = new ArrayList<>(contractIDs);
		for ( Object[] row : GarmentJdbc.queryList("select CONTRACT_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTUSERGROUP where "
				+ prepareConditionsForSqlInSplitted("CONTRACT_ID", ids.size()) + " order by CONTRACT_ID, USERGROUP_ID", rs -> {
					ContractUserGroup group = new ContractUserGroup(rs.getLong(2));
					group.setSystemUserID(rs.getLong(3));
					group.setTimestamp(rs.getTimestamp(4));
					return new Object[] { rs.getLong(1), group };
				}, ids.toArray()) )
			groups.computeIfAbsent((Long) row[0], k -> new ArrayList<>()).add((ContractUserGroup) row[1]);
		return groups;
	}
}
