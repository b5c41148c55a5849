/*
 * Keeps one CONTRACTPRODUCTMISCELLANEOUS row per contract product. A shared bind fills both insert
 * and update, and a shared read fills an object for loadInfo and getMinimalInfo. Both follow the
 * FIELDS order. References and numbers that are missing or not positive are written as NULL, and
 * NULL is read back as a null reference or 0, so values round-trip. The remaining methods check
 * EAN and NAN numbers for uniqueness within a contract and update BRANDLESS, the number columns or
 * the lost reason and competitor for all of a contract's products, stamping the delegate's system
 * user and the current time.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.plant.Employee;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The miscellaneous settings of the contract products (CONTRACTPRODUCTMISCELLANEOUS, one row per contract product, keyed by its id). */
@Repository
public class PDContractProductMiscellaneous extends PersistenceDelegate<ContractProductMiscellaneous> implements IPDContractProductMiscellaneous
{
	/**
	 * There are 18 columns. CREATE adds the key as parameter 19, LOAD selects the key first, and
	 * STORE binds it last.
	 */
	private static final String FIELDS = "BRANDLESS, COMMISSIONPAYABLE, COMPLIANCYRULE, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, CUSTOMCODE, "
			+ "CUSTOMDESCRIPTION, EANNUMBER, NANNUMBER, GAINCOMPETITOR_ID, GAINREASON_ID, LOSTCOMPETITOR_ID, LOSTREASON_ID, REMARK, SALESEMPLOYEE_ID, "
			+ "SALESEMPLOYEE2_ID, SYSTEMUSER_ID, TIMESTAMP";

	/** 999 stands for "no compliancy rule" and is kept as NULL. */
	private static final int NO_RULE = 999;

	/** The contract products of the contract. */
	private static final String OF_CONTRACT = "CONTRACTPRODUCT_ID in (select CONTRACTPRODUCT_ID from CONTRACTPRODUCT where CONTRACT_ID = ?)";

	public PDContractProductMiscellaneous()
	{
		CREATE = "insert into CONTRACTPRODUCTMISCELLANEOUS (" + FIELDS + ", CONTRACTPRODUCT_ID) values (" + getParams(19) + ")";
		LOAD = "select CONTRACTPRODUCT_ID, " + FIELDS + " from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ?";
		// The replace turns "BRANDLESS, COMMISSIONPAYABLE" into "BRANDLESS = ?, COMMISSIONPAYABLE
		// = ?", and the appended " = ?" covers TIMESTAMP. The result is 18 set parameters followed
		// by the key, the same order bind uses for CREATE.
		STORE = "update CONTRACTPRODUCTMISCELLANEOUS set " + FIELDS.replace(",", " = ?,") + " = ? where CONTRACTPRODUCT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ? for update";
		TABLENAME = "CONTRACTPRODUCTMISCELLANEOUS";
		TABLENAME_ID = "CONTRACTPRODUCT_ID";
	}

	/** The row takes the contract product's id; answers 0 so the object keeps it. */
	@Override
	public long create(PreparedStatement stmt, ContractProductMiscellaneous cpm, long sysUserID) throws Exception
	{
		bind(stmt, cpm, sysUserID);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductMiscellaneous cpm, long sysUserID) throws Exception
	{
		bind(stmt, cpm, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * A null reference, or an object whose id is 0 or negative (for example one not yet saved), is
	 * written as NULL.
	 */
	private static void setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(index, po.getID());
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	/**
	 * EAN and NAN numbers of 0 or below become NULL. read gets 0 back from getLong for NULL, so a
	 * 0 survives a store and load unchanged.
	 */
	private static void setNumber(PreparedStatement stmt, int index, long number) throws SQLException
	{
		if ( number > 0 )
			stmt.setLong(index, number);
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	/**
	 * Sets 19 parameters: the 18 FIELDS in order, then the key. A field added to FIELDS needs a
	 * matching line here at the same position.
	 */
	private static void bind(PreparedStatement stmt, ContractProductMiscellaneous cpm, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, cpm.isBrandless() ? "Y" : "N");
		stmt.setString(i++, cpm.isCommissionPayable() ? "Y" : "N");
		// A NO_RULE value is stored as NULL. read turns NULL back into NO_RULE.
		if ( cpm.getCompliancyRule() == NO_RULE )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setInt(i++, cpm.getCompliancyRule());
		setID(stmt, i++, cpm.getContractPurchaseOrder());
		setID(stmt, i++, cpm.getContractPurchaseOrderLine());
		stmt.setString(i++, cpm.getCustomCode());
		stmt.setString(i++, cpm.getCustomDescription());
		setNumber(stmt, i++, cpm.getEanNumber());
		setNumber(stmt, i++, cpm.getNanNumber());
		setID(stmt, i++, cpm.getGainCompetitor());
		setID(stmt, i++, cpm.getGainReason());
		setID(stmt, i++, cpm.getLostCompetitor());
		setID(stmt, i++, cpm.getLostReason());
		stmt.setString(i++, cpm.getRemark());
		setID(stmt, i++, cpm.getSalesEmployee());
		setID(stmt, i++, cpm.getSalesEmployee2());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, cpm.getID());
	}

	/**
	 * Follows LOAD's column order, with the key at column 1 and FIELDS from column 2. Any query
	 * passed to this method must select the same columns.
	 */
	private static ContractProductMiscellaneous read(ResultSet rs, ContractProductMiscellaneous cpm) throws SQLException
	{
		int i = 1;
		cpm.setID(rs.getLong(i++));
		// Any value other than "Y", NULL included, reads as false.
		cpm.setBrandless("Y".equals(rs.getString(i++)));
		cpm.setCommissionPayable("Y".equals(rs.getString(i++)));
		// getInt returns 0 for NULL, so wasNull is what separates "no rule" from a real rule 0.
		int rule = rs.getInt(i++);
		cpm.setCompliancyRule(rs.wasNull() ? NO_RULE : rule);
		// getLong returns 0 for NULL, so the id > 0 test turns a missing reference back into null,
		// mirroring setID. The objects built here carry only the id.
		long id = rs.getLong(i++);
		cpm.setContractPurchaseOrder(id > 0 ? new ContractPurchaseOrder(id) : null);
		id = rs.getLong(i++);
		cpm.setContractPurchaseOrderLine(id > 0 ? new ContractPurchaseOrderLine(id) : null);
		cpm.setCustomCode(rs.getString(i++));
		cpm.setCustomDescription(rs.getString(i++));
		cpm.setEanNumber(rs.getLong(i++));
		cpm.setNanNumber(rs.getLong(i++));
		id = rs.getLong(i++);
		cpm.setGainCompetitor(id > 0 ? new Competitor(id) : null);
		id = rs.getLong(i++);
		cpm.setGainReason(id > 0 ? new GainLostReason(id) : null);
		id = rs.getLong(i++);
		cpm.setLostCompetitor(id > 0 ? new Competitor(id) : null);
		id = rs.getLong(i++);
		cpm.setLostReason(id > 0 ? new GainLostReason(id) : null);
		cpm.setRemark(rs.getString(i++));
		id = rs.getLong(i++);
		cpm.setSalesEmployee(id > 0 ? new Employee(id) : null);
		id = rs.getLong(i++);
		cpm.setSalesEmployee2(id > 0 ? new Employee(id) : null);
		cpm.setSystemUserID(rs.getLong(i++));
		cpm.setTimestamp(rs.getTimestamp(i));
		return cpm;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductMiscellaneous cpm) throws Exception
	{
		stmt.setLong(1, cpm.getID());
		try (ResultSet rs = reload(stmt, cpm))
		{
			read(rs, cpm);
		}
	}

	/** The whole row of the contract product; null when it has none. */
	@Override
	public ContractProductMiscellaneous getMinimalInfo(long contractProductID) throws ServerArchipelException
	{
		// Reuses LOAD with the id as its only parameter and the same read, taking the first row.
		List<ContractProductMiscellaneous> list = GarmentJdbc.queryList(LOAD, rs -> read(rs, new ContractProductMiscellaneous()), contractProductID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** True when no other product of the contract has the EAN number. */
	@Override
	public boolean isEANNumberUnique(long contractID, long contractProductID, long eanNumber) throws ServerArchipelException
	{
		// Parameters bind in order: the contract id for OF_CONTRACT, the contract product to skip,
		// then the number. For example, if the only row with the number belongs to the contract
		// product being checked, the count is 0 and the answer is true.
		return GarmentJdbc.queryLong("select count(*) from CONTRACTPRODUCTMISCELLANEOUS where " + OF_CONTRACT + " and CONTRACTPRODUCT_ID <> ? and EANNUMBER = ?",
				contractID, contractProductID, eanNumber) == 0;
	}

	/** True when no contract product of the contract for another product has the NAN number (sizes of one product may share it). */
	@Override
	public boolean isNANNumberUnique(long contractID, long productID, long contractProductID, long nanNumber) throws ServerArchipelException
	{
		// Rows of the same product are skipped through PRODUCT_ID <> ?, so another size of that
		// product may hold the same NAN number without making it non-unique.
		return GarmentJdbc.queryLong("select count(*) from CONTRACTPRODUCTMISCELLANEOUS CPM join CONTRACTPRODUCT CP on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID "
				+ "where CP.CONTRACT_ID = ? and CP.PRODUCT_ID <> ? and CPM.CONTRACTPRODUCT_ID <> ? and CPM.NANNUMBER = ?",
				contractID, productID, contractProductID, nanNumber) == 0;
	}

	@Override
	public boolean existsCPMWithEANNumberOfNANNumberNotNull(long contractID) throws ServerArchipelException
	{
		// True as soon as one of the contract's rows has either column set.
		return GarmentJdbc.queryLong("select count(*) from CONTRACTPRODUCTMISCELLANEOUS where " + OF_CONTRACT + " and (EANNUMBER is not null or NANNUMBER is not null)",
				contractID) > 0;
	}

	@Override
	public void setEANNumberAndNANNumberToNullForCPM(long contractID) throws ServerArchipelException
	{
		// Clears both numbers on every row of the contract's products, not only on rows that have
		// them.
		GarmentJdbc.update("update CONTRACTPRODUCTMISCELLANEOUS set EANNUMBER = null, NANNUMBER = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + OF_CONTRACT,
				getSysUserID(), new Timestamp(System.currentTimeMillis()), contractID);
	}

	@Override
	public void updateContractProductsMiscForBrandless(Contract contract, boolean isBrandless) throws ServerArchipelException
	{
		GarmentJdbc.update("update CONTRACTPRODUCTMISCELLANEOUS set BRANDLESS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + OF_CONTRACT,
				isBrandless ? "Y" : "N", getSysUserID(), new Timestamp(System.currentTimeMillis()), contract.getID());
	}

	/** Gives the contract's products still running after the termination date the lost reason and competitor. */
	@Override
	public void updateContractProductsMiscForTerminatedContract(Contract contract, long terminationDate, long lostReasonCodeID, long lostCompetitorID)
			throws ServerArchipelException
	{
		// The termination time in milliseconds becomes an SQL date. Products with no end date, or
		// one after that date, are updated. A reason or competitor id of 0 or below is bound as
		// null and clears the column; for example, lostCompetitorID 0 sets LOSTCOMPETITOR_ID to
		// NULL.
		Date end = new Date(terminationDate);
		GarmentJdbc.update("update CONTRACTPRODUCTMISCELLANEOUS set LOSTREASON_ID = ?, LOSTCOMPETITOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID in "
				+ "(select CONTRACTPRODUCT_ID from CONTRACTPRODUCT where CONTRACT_ID = ? and (ENDDATE is null or ENDDATE > ?))",
				lostReasonCodeID > 0 ? lostReasonCodeID : null, lostCompetitorID > 0 ? lostCompetitorID : null, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), contract.getID(), end);
	}

	/** Clears the lost reason and competitor of the contract's products. */
	@Override
	public void updateContractProductsMiscForReactivatedContract(Contract contract) throws ServerArchipelException
	{
		GarmentJdbc.update("update CONTRACTPRODUCTMISCELLANEOUS set LOSTREASON_ID = null, LOSTCOMPETITOR_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + OF_CONTRACT,
				getSysUserID(), new Timestamp(System.currentTimeMillis()), contract.getID());
	}

	/** The rule kept for the contract product; -1 when it keeps none. */
	@Override
	public int getMiscellaneousCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException
	{
		// nvl maps NULL to -1. Because bind stores NO_RULE as NULL, an object saved with rule 999
		// comes back here as -1.
		return (int) GarmentJdbc.queryLong("select nvl(COMPLIANCYRULE, -1) from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ?", contractProductID);
	}
}
