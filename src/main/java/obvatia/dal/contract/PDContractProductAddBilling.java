/*
 * Maps one contract product's additional billing settings to and from a CONTRACTPRODUCTADDBILLING
 * row keyed by the contract product id. The constructor builds the SQL texts that the inherited
 * PersistenceDelegate methods run. create and store both fill their statement through bind, which
 * writes the sixteen COLUMNS in order and the key last, and loadInfo reads the same columns back
 * in the same order. Booleans travel as 'Y'/'N' strings, and the two optional references travel as
 * nullable numeric ids.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The additional billing of a contract product (CONTRACTPRODUCTADDBILLING): residual value scheme, seasonal rent and standard replacement charges, keyed by CONTRACTPRODUCT_ID. */
@Repository
public class PDContractProductAddBilling extends PersistenceDelegate<ContractProductAddBilling> implements IPDContractProductAddBilling
{
	/**
	 * Order matters: bind, loadInfo and the hand-written STORE text all follow this column
	 * sequence, so a column added here must be added at the same position in each of them.
	 */
	private static final String COLUMNS = "CHARGEWASHINACTIVESEASON, COMPLIANCYRULE, DELIVERREPLACEMENTQTY, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, SEASONTYPE_ID, SEASONALRENT, SHOWFOCRENTONINVOICE, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, SYSTEMUSER_ID, TIMESTAMP";

	public PDContractProductAddBilling()
	{
		// getParams(17) covers the 16 columns of COLUMNS plus CONTRACTPRODUCT_ID, which bind sets
		// last.
		CREATE = "insert into CONTRACTPRODUCTADDBILLING (" + COLUMNS + ", CONTRACTPRODUCT_ID) values (" + getParams(17) + ")";
		// The key is not selected, so loadInfo starts reading at column 1 with
		// CHARGEWASHINACTIVESEASON.
		LOAD = "select " + COLUMNS + " from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = ?";
		STORE = "update CONTRACTPRODUCTADDBILLING set CHARGEWASHINACTIVESEASON = ?, COMPLIANCYRULE = ?, DELIVERREPLACEMENTQTY = ?, RESETRVUPONREISSUE = ?, RESIDUALVALUESCHEME_ID = ?, SEASONTYPE_ID = ?, SEASONALRENT = ?, SHOWFOCRENTONINVOICE = ?, SRCCHARGERENT = ?, SRCFREQUENCY = ?, SRCMETHOD = ?, SRCPERCENTAGEBILLEDQTY = ?, SRCPERCENTAGEINVENTORY = ?, SRCPERCENTAGESOILCOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = ? for update";
		TABLENAME = "CONTRACTPRODUCTADDBILLING";
		TABLENAME_ID = "CONTRACTPRODUCT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ContractProductAddBilling po, long sysUserID) throws Exception
	{
		// No id is generated; the row reuses the contract product's id already held by po, which
		// is returned unchanged.
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductAddBilling po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero updated rows means no row exists for this contract product id, and this is reported
		// as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Sets parameters 1 to 17 in COLUMNS order with the id at 17, which fits both CREATE (the id
	 * is the last inserted column) and STORE (the id is the where parameter).
	 */
	private static void bind(PreparedStatement stmt, ContractProductAddBilling po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, po.isChargeWashInactiveSeason() ? "Y" : "N");
		stmt.setInt(i++, po.getCompliancyRule());
		stmt.setString(i++, po.isDeliverReplacementQty() ? "Y" : "N");
		stmt.setInt(i++, po.getResetRVUponReissue());
		// A missing scheme or season type is stored as NULL; otherwise only the referenced
		// object's id is written.
		if ( po.getResidualValueScheme() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getResidualValueScheme().getID());
		if ( po.getSeasonType() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getSeasonType().getID());
		stmt.setInt(i++, po.getSeasonalRent());
		stmt.setString(i++, po.isShowFOCRentOnInvoice() ? "Y" : "N");
		stmt.setInt(i++, po.getSrcChargeRent());
		stmt.setInt(i++, po.getSrcFrequency());
		stmt.setInt(i++, po.getSrcMethod());
		stmt.setFloat(i++, po.getSrcPercentageBilledQty());
		stmt.setFloat(i++, po.getSrcPercentageInventory());
		stmt.setFloat(i++, po.getSrcPercentageSoilCount());
		stmt.setLong(i++, sysUserID);
		// SYSTEMUSER_ID and TIMESTAMP are stamped from the caller's user id and the current time,
		// not taken from po.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductAddBilling po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			int i = 1;
			// Any value other than 'Y', NULL included, reads as false.
			po.setChargeWashInactiveSeason("Y".equals(rs.getString(i++)));
			po.setCompliancyRule(rs.getInt(i++));
			po.setDeliverReplacementQty("Y".equals(rs.getString(i++)));
			po.setResetRVUponReissue(rs.getInt(i++));
			// getLong yields 0 on NULL, so wasNull is checked right after it to restore a null
			// reference; a non-null id becomes a ResidualValueScheme built from the id alone, and
			// the season type below is handled the same way.
			long residualValueSchemeID = rs.getLong(i++);
			po.setResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(residualValueSchemeID));
			long seasonTypeID = rs.getLong(i++);
			po.setSeasonType(rs.wasNull() ? null : new SeasonType(seasonTypeID));
			po.setSeasonalRent(rs.getInt(i++));
			po.setShowFOCRentOnInvoice("Y".equals(rs.getString(i++)));
			po.setSrcChargeRent(rs.getInt(i++));
			po.setSrcFrequency(rs.getInt(i++));
			po.setSrcMethod(rs.getInt(i++));
			po.setSrcPercentageBilledQty(rs.getFloat(i++));
			po.setSrcPercentageInventory(rs.getFloat(i++));
			po.setSrcPercentageSoilCount(rs.getFloat(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** Whether the contract product's additional billing names a residual value scheme. */
	@Override
	public boolean existsResidualValueScheme(long contractProductID) throws ServerArchipelException
	{
		// Counts rows instead of reading one, so a contract product with no add-billing row
		// answers false rather than failing.
		return GarmentJdbc.queryLong("select count(*) from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = ? and RESIDUALVALUESCHEME_ID is not null",
				contractProductID) > 0;
	}
}
