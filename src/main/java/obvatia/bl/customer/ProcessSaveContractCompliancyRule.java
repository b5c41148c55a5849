/*
 * Runs three statements on the transaction's connection in a fixed order. First it deletes the
 * contract's rules for the attributes the template covers. Then it copies each template line in as
 * a new rule, stamped with the session user and one shared timestamp. Last it reads back every
 * rule of the contract, ordered by attribute. Rules for attributes outside the template are left
 * in place and are returned too.
 */
package obvatia.bl.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractAttribute;
import obvatia.bl.contract.ContractCompliancy;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Applies a compliancy template to a contract: each template line's compliancy rule for a
 * contract attribute becomes the contract's rule for that attribute (COMPLIANCYTEMPLATELINE to
 * CONTRACTCOMPLIANCY, replacing the rule it had).
 */
@Component
public class ProcessSaveContractCompliancyRule
{
	/** Applies the template and returns the contract's compliancy rules per attribute afterwards. */
	public List<ContractCompliancy> applyCompliancyTemplateToContract(long contractID, long compliancyTemplateID) throws ServerArchipelException
	{
		// The connection is not closed in this method; only the statements and the result set are.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContractCompliancy> result = new ArrayList<ContractCompliancy>();
		try
		{
			long sysUserID = ServerSessionMgr.getCurrentSysUserID();
			// One timestamp is taken for the whole insert, so every copied row gets the same
			// TIMESTAMP.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Removes the old rule of each attribute the template covers, so the insert below
			// replaces those rules rather than adding to them.
			stmt = con.prepareStatement("delete from CONTRACTCOMPLIANCY where CONTRACT_ID = ? and CONTRACTATTRIBUTE_ID in"
					+ " (select CONTRACTATTRIBUTE_ID from COMPLIANCYTEMPLATELINE where COMPLIANCYTEMPLATE_ID = ?)");
			stmt.setLong(1, contractID);
			stmt.setLong(2, compliancyTemplateID);
			stmt.executeUpdate();
			// Each statement is closed before stmt is reassigned, because the finally block closes
			// only the last one.
			DbUtils.close(stmt);
			// Writes one row per template line, and the sequence gives each row its own id.
			stmt = con.prepareStatement("insert into CONTRACTCOMPLIANCY (CONTRACTCOMPLIANCY_ID, CONTRACT_ID, CONTRACTATTRIBUTE_ID, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP)"
					+ " select SEQ_CONTRACTCOMPLIANCY.nextval, ?, CONTRACTATTRIBUTE_ID, COMPLIANCYRULE, ?, ? from COMPLIANCYTEMPLATELINE where COMPLIANCYTEMPLATE_ID = ?");
			stmt.setLong(1, contractID);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, now);
			stmt.setLong(4, compliancyTemplateID);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			// Example: the template has lines for attributes 10 and 20, and the contract had rules
			// for 10 and 30. The delete removes 10, the insert adds 10 and 20, and this query
			// returns 10, 20 and 30.
			stmt = con.prepareStatement("select CONTRACTCOMPLIANCY_ID, CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPLIANCY where CONTRACT_ID = ?"
					+ " order by CONTRACTATTRIBUTE_ID");
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			// One Contract instance is shared by every returned rule.
			Contract contract = new Contract(contractID);
			while ( rs.next() )
			{
				ContractCompliancy cc = new ContractCompliancy(rs.getLong(1));
				cc.setContract(contract);
				cc.setContractAttribute(new ContractAttribute(rs.getLong(2)));
				cc.setSystemUserID(rs.getLong(3));
				cc.setTimestamp(rs.getTimestamp(4));
				result.add(cc);
			}
		}
		catch ( Exception e)
		{
			// Any exception, SQL or other, goes to ExceptionHandlerServer.handle. If that returns,
			// the method still returns whatever was collected up to that point.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
