/*
 * Reads and writes the CONTRACTPRODUCTPRICING row of a contract product through the SQL strings
 * set in the constructor. create and store share one bind method because both statements put the
 * key last. A separate report collects, per contract product, the contract's charge percentages
 * beside those of the customer's product list line, for callers that compare the two.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractProductPricing;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The charge percentages of a contract product (CONTRACTPRODUCTPRICING): loss charge and standard replacement charge, keyed by CONTRACTPRODUCT_ID. */
@Repository
public class PDContractProductPricing extends PersistenceDelegate<ContractProductPricing> implements IPDContractProductPricing
{
	private static final String COLUMNS = "LOSSCHARGEPERCENTAGE, SRCHARGEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";

	public PDContractProductPricing()
	{
		// CREATE lists the key after COLUMNS, matching STORE's trailing key, so the same
		// five-parameter bind fits both.
		CREATE = "insert into CONTRACTPRODUCTPRICING (" + COLUMNS + ", CONTRACTPRODUCT_ID) values (" + getParams(5) + ")";
		LOAD = "select " + COLUMNS + " from CONTRACTPRODUCTPRICING where CONTRACTPRODUCT_ID = ?";
		STORE = "update CONTRACTPRODUCTPRICING set LOSSCHARGEPERCENTAGE = ?, SRCHARGEPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTPRICING where CONTRACTPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTPRICING where CONTRACTPRODUCT_ID = ? for update";
		TABLENAME = "CONTRACTPRODUCTPRICING";
		TABLENAME_ID = "CONTRACTPRODUCT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ContractProductPricing po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductPricing po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the two percentages, the user and the current time in COLUMNS order, then the key as
	 * parameter 5.
	 */
	private static void bind(PreparedStatement stmt, ContractProductPricing po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setDouble(i++, po.getLossChargePercentage());
		stmt.setDouble(i++, po.getSrChargePercentage());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	/**
	 * Reads in COLUMNS order. getDouble gives 0.0 for a NULL percentage.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductPricing po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			int i = 1;
			po.setLossChargePercentage(rs.getDouble(i++));
			po.setSrChargePercentage(rs.getDouble(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}

	/**
	 * Per contract product of the contract that has charge percentages and a product line of the
	 * customer (CONTRACTPRODUCTPLPC): the standard replacement charge of the contract and of the
	 * product line, then the loss charge of both; lines without charge percentages are left out.
	 */
	@Override
	public Map<Long, Double[]> getContractProductChargeValuesForCompliancy(long contractID, long customerID) throws ServerArchipelException
	{
		// The map is filled inside the row mapper, and the list that queryList builds is not used.
		// When several product list lines link to one contract product, each row puts under the
		// same id, and the last row read replaces the earlier ones. The inner joins leave out
		// contract products that lack any of the joined rows.
		Map<Long, Double[]> values = new HashMap<>();
		GarmentJdbc.queryList("select CP.CONTRACTPRODUCT_ID, CPP.SRCHARGEPERCENTAGE, PCP.SRCHARGEPERCENTAGE, CPP.LOSSCHARGEPERCENTAGE, PCP.LOSSCHARGEPERCENTAGE"
				+ " from CONTRACTPRODUCT CP join CONTRACTPRODUCTPRICING CPP on CPP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID"
				+ " join CONTRACTPRODUCTPLPC CPL on CPL.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID"
				+ " join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = CPL.PRODUCTLISTPERCUSTOMER_ID"
				+ " join PLPCCHARGEPERCENTAGE PCP on PCP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID"
				+ " where CP.CONTRACT_ID = ? and PLPC.CUSTOMER_ID = ?", rs -> {
					// The array order is contract SR charge, line SR charge, contract loss charge,
					// line loss charge. getDouble turns a NULL into 0.0, so a missing percentage
					// looks the same as 0.
					Double[] row = { rs.getDouble(2), rs.getDouble(3), rs.getDouble(4), rs.getDouble(5) };
					values.put(rs.getLong(1), row);
					return row;
				}, contractID, customerID);
		return values;
	}
}
