/*
 * Reads and writes the CONTRACTPRODUCTIMAGECARE row of a contract product through the SQL strings
 * set in the constructor. One bind method fills both the insert and the update, because both
 * statements put the key last. A separate query reads just the compliancy rule, falling back to
 * 999 when the row is missing.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractProductImageCare;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The image care of a contract product (CONTRACTPRODUCTIMAGECARE) and its compliancy rule, keyed by CONTRACTPRODUCT_ID. */
@Repository
public class PDContractProductImageCare extends PersistenceDelegate<ContractProductImageCare> implements IPDContractProductImageCare
{
	private static final String COLUMNS = "COMPLIANCYRULE, IMAGECARE, SYSTEMUSER_ID, TIMESTAMP";

	public PDContractProductImageCare()
	{
		// COLUMNS is followed by CONTRACTPRODUCT_ID here, just as STORE ends with the key. That
		// keeps the five parameters in the same order for both statements.
		CREATE = "insert into CONTRACTPRODUCTIMAGECARE (" + COLUMNS + ", CONTRACTPRODUCT_ID) values (" + getParams(5) + ")";
		LOAD = "select " + COLUMNS + " from CONTRACTPRODUCTIMAGECARE where CONTRACTPRODUCT_ID = ?";
		STORE = "update CONTRACTPRODUCTIMAGECARE set COMPLIANCYRULE = ?, IMAGECARE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTIMAGECARE where CONTRACTPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTIMAGECARE where CONTRACTPRODUCT_ID = ? for update";
		TABLENAME = "CONTRACTPRODUCTIMAGECARE";
		TABLENAME_ID = "CONTRACTPRODUCT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ContractProductImageCare po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductImageCare po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the four COLUMNS values in order and then the key as parameter 5. This fits both
	 * CREATE and STORE. The timestamp is the moment of binding, not of commit.
	 */
	private static void bind(PreparedStatement stmt, ContractProductImageCare po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setInt(i++, po.getCompliancyRule());
		stmt.setInt(i++, po.getImageCare());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	/**
	 * Reads the result set from reload in COLUMNS order. The key is only bound and is not read
	 * back.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductImageCare po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			int i = 1;
			po.setCompliancyRule(rs.getInt(i++));
			po.setImageCare(rs.getInt(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** The compliancy rule of the contract product's image care; 999 (none) when it has no image care row. */
	@Override
	public int getImageCareCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException
	{
		List<Integer> rules = GarmentJdbc.queryList("select COMPLIANCYRULE from CONTRACTPRODUCTIMAGECARE where CONTRACTPRODUCT_ID = ?", rs -> rs.getInt(1), contractProductID);
		// Only the first rule found is used. A contract product with no row gives an empty list
		// and so 999.
		return rules.isEmpty() ? 999 : rules.get(0);
	}
}
