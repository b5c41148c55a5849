/*
 * Persists the link that picks a residual value scheme for a customer's product list and a reason
 * code. create, store and loadInfo share one column order, with the id bound last. Each of the
 * three references may be absent, and is then written and read as SQL NULL. Lookups either fetch
 * the scheme for one product list and reason code pair, or load every link of a product list one
 * at a time through loadInfo.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The residual value scheme a customer's product line uses for a reason code (RESVALSCHEMEPERPLPCREASONCODE). */
@Repository
public class PDResValSchemePerPLPCReasonCode extends PersistenceDelegate<ResValSchemePerPLPCReasonCode> implements IPDResValSchemePerPLPCReasonCode
{
	private static final String COLUMNS = "PRODUCTLISTPERCUSTOMER_ID, REASONCODE_ID, RESIDUALVALUESCHEME_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDResValSchemePerPLPCReasonCode()
	{
		// Six placeholders, for the five columns and then the id, matching bind.
		CREATE = "insert into RESVALSCHEMEPERPLPCREASONCODE (" + COLUMNS + ", RESVALSCHEMEPERPLPCREASONCODE_ID) values (" + getParams(6) + ")";
		LOAD = "select " + COLUMNS + " from RESVALSCHEMEPERPLPCREASONCODE where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
		STORE = "update RESVALSCHEMEPERPLPCREASONCODE set PRODUCTLISTPERCUSTOMER_ID = ?, REASONCODE_ID = ?, RESIDUALVALUESCHEME_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
		REMOVE = "delete from RESVALSCHEMEPERPLPCREASONCODE where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
		// Selects the row with for update, so the row stays locked for the rest of the transaction
		// while its user and timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RESVALSCHEMEPERPLPCREASONCODE where RESVALSCHEMEPERPLPCREASONCODE_ID = ? for update";
		TABLENAME = "RESVALSCHEMEPERPLPCREASONCODE";
		TABLENAME_ID = "RESVALSCHEMEPERPLPCREASONCODE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ResValSchemePerPLPCReasonCode po, long sysUserID) throws Exception
	{
		// Set before bind, which uses the id as its last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "RESVALSCHEMEPERPLPCREASONCODE"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ResValSchemePerPLPCReasonCode po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ResValSchemePerPLPCReasonCode po, long sysUserID) throws SQLException
	{
		int i = 1;
		// A missing reference is bound as a NUMERIC NULL. The index still advances, so later
		// parameters keep their positions.
		if ( po.getProductListPerCustomer() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getProductListPerCustomer().getID());
		if ( po.getReasonCode() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getReasonCode().getID());
		if ( po.getResidualValueScheme() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getResidualValueScheme().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResValSchemePerPLPCReasonCode po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			// Starts at 1 because LOAD, unlike the insert, selects no id column; the id is already
			// on the object.
			int i = 1;
			long productListPerCustomerID = rs.getLong(i++);
			// getLong returns 0 both for a NULL and for a real 0, so wasNull right after it tells
			// them apart, and a NULL becomes a null reference.
			po.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
			long reasonCodeID = rs.getLong(i++);
			po.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
			long residualValueSchemeID = rs.getLong(i++);
			po.setResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(residualValueSchemeID));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** The scheme the product line uses for the reason code, loaded; null when it names none. */
	@Override
	public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long plpcID, long reasonCodeID) throws ServerArchipelException
	{
		long id = GarmentJdbc.queryLong("select RESIDUALVALUESCHEME_ID from RESVALSCHEMEPERPLPCREASONCODE where PRODUCTLISTPERCUSTOMER_ID = ? and REASONCODE_ID = ?", plpcID, reasonCodeID);
		// An id of zero or less is taken as no scheme for this pair, and null is returned instead
		// of a scheme.
		if ( id <= 0 )
			return null;
		ResidualValueScheme scheme = new ResidualValueScheme(id);
		// Loads the scheme by its id before it is returned.
		genericLoadInfo(scheme);
		return scheme;
	}

	/** The product line's schemes per reason code. */
	@Override
	public ArrayList<ResValSchemePerPLPCReasonCode> loadAllResValSchemePerPLPCReasonCodes(long plpcID) throws ServerArchipelException
	{
		ArrayList<ResValSchemePerPLPCReasonCode> all = new ArrayList<>();
		// Ids are fetched first, ordered by reason code. Each is then loaded separately through
		// loadInfo, so the returned list keeps the reason code order.
		for ( Long id : GarmentJdbc.queryList("select RESVALSCHEMEPERPLPCREASONCODE_ID from RESVALSCHEMEPERPLPCREASONCODE where PRODUCTLISTPERCUSTOMER_ID = ? order by REASONCODE_ID",
				rs -> rs.getLong(1), plpcID))
		{
			ResValSchemePerPLPCReasonCode po = new ResValSchemePerPLPCReasonCode(id);
			loadInfo(po);
			all.add(po);
		}
		return all;
	}
}
