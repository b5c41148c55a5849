/*
 * Maps the standard inventory lines of a contract wearer function to CONTRACTSTDINVENTORY rows, as
 * PDPOChild children whose parent id is passed into create and store instead of being read from
 * the line. Both the insert and the update put the line id last, so one bind fills either
 * statement. Single and list reads share SELECT, which joins the emblem template to get its code,
 * and read, which maps its columns. The class also checks a customer's product list and deletes
 * customer standard inventory that came from the contract.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractStdInventory;
import obvatia.bl.product.Product;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/**
 * The standard inventory lines (default garments) of a contract wearer function
 * (CONTRACTSTDINVENTORY), children of the contract wearer function, each with its product and
 * contract emblem template.
 */
@Repository
public class PDContractStdInventory extends PDPOChild<ContractStdInventory> implements IPDContractStdInventory
{
	/**
	 * The left outer join keeps lines without an emblem template; their CET.CODE is NULL. read
	 * maps these six columns by position. The trailing space lets "where" follow.
	 */
	private static final String SELECT = "select CSI.CONTRACTSTDINVENTORY_ID, CSI.PRODUCT_ID, CSI.CONTRACTEMBTEMP_ID, CET.CODE, CSI.SYSTEMUSER_ID, CSI.TIMESTAMP"
			+ " from CONTRACTSTDINVENTORY CSI left outer join CONTRACTEMBTEMP CET on CET.CONTRACTEMBTEMP_ID = CSI.CONTRACTEMBTEMP_ID ";

	public PDContractStdInventory()
	{
		// The insert lists CONTRACTSTDINVENTORY_ID last, where STORE has its where-clause id, so
		// bind's six parameters fit both statements.
		super("insert into CONTRACTSTDINVENTORY (CONTRACTWEARERFUNCTION_ID, PRODUCT_ID, CONTRACTEMBTEMP_ID, SYSTEMUSER_ID, TIMESTAMP, CONTRACTSTDINVENTORY_ID) values ("
				+ getParams(6) + ")",
				"update CONTRACTSTDINVENTORY set CONTRACTWEARERFUNCTION_ID = ?, PRODUCT_ID = ?, CONTRACTEMBTEMP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTSTDINVENTORY_ID = ?",
				"delete from CONTRACTSTDINVENTORY where CONTRACTSTDINVENTORY_ID = ?");
		LOAD = SELECT + "where CSI.CONTRACTSTDINVENTORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTSTDINVENTORY where CONTRACTSTDINVENTORY_ID = ? for update";
		TABLENAME = "CONTRACTSTDINVENTORY";
		TABLENAME_ID = "CONTRACTSTDINVENTORY_ID";
	}

	/** The line knows no contract wearer function of its own; storeAll and loadAll hand it on. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		return -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long contractWearerFunctionID, ContractStdInventory po, long sysUserID) throws Exception
	{
		// The id is set on po before bind, because bind writes po.getID() as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "CONTRACTSTDINVENTORY"));
		bind(stmt, contractWearerFunctionID, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long contractWearerFunctionID, ContractStdInventory po, long sysUserID) throws Exception
	{
		bind(stmt, contractWearerFunctionID, po, sysUserID);
		stmt.executeUpdate();
	}

	/**
	 * Parameters are 1 the parent, 2 the product id or NULL, 3 the template id or NULL, 4 the
	 * user, 5 the clock and 6 the line id.
	 */
	private static void bind(PreparedStatement stmt, long contractWearerFunctionID, ContractStdInventory po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, contractWearerFunctionID);
		if ( po.getProduct() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getProduct().getID());
		if ( po.getContractEmbTemp() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getContractEmbTemp().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractStdInventory po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	/**
	 * wasNull must follow each getLong right away, because getLong gives 0 for NULL. The product
	 * carries only its id; the template carries its id and code.
	 */
	private static ContractStdInventory read(ResultSet rs, ContractStdInventory po) throws SQLException
	{
		po.setID(rs.getLong(1));
		long productID = rs.getLong(2);
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		long contractEmbTempID = rs.getLong(3);
		if ( rs.wasNull() )
			po.setContractEmbTemp(null);
		else
		{
			ContractEmbTemp contractEmbTemp = new ContractEmbTemp(contractEmbTempID);
			contractEmbTemp.setCode(rs.getString(4));
			po.setContractEmbTemp(contractEmbTemp);
		}
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
		return po;
	}

	/** The standard inventory lines of the contract wearer function. */
	@Override
	public ArrayList<ContractStdInventory> loadAll(long contractWearerFunctionID) throws ServerArchipelException
	{
		// Lines come ordered by their id. The result is copied into an ArrayList to match the
		// return type.
		return new ArrayList<>(GarmentJdbc.queryList(SELECT + "where CSI.CONTRACTWEARERFUNCTION_ID = ? order by CSI.CONTRACTSTDINVENTORY_ID",
				rs -> read(rs, new ContractStdInventory()), contractWearerFunctionID));
	}

	/** Whether the customer has a product line for the line's product. */
	@Override
	public boolean existsPLPC(long customerID, ContractStdInventory contractStdInventory) throws ServerArchipelException
	{
		// The line's product must be set, since its id is read here. Any matching row makes the
		// result true.
		return GarmentJdbc.queryLong("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?", customerID,
				contractStdInventory.getProduct().getID()) > 0;
	}

	/** A contract's standard inventory line has no prices of its own (no table keeps them): its default prices are none. */
	@Override
	public void loadPrices(ContractStdInventory contractStdInventory) throws ServerArchipelException
	{
		contractStdInventory.setDefaultPrices(new ArrayList<>());
	}

	/**
	 * Removes from the customer's wearer functions that were made from the contract's wearer
	 * functions the standard inventory of the products those contract wearer functions hold.
	 */
	@Override
	public void removeContractCustomerStandardInventory(long contractID, long customerID) throws ServerArchipelException
	{
		// A STANDARDINVENTORY row is deleted only when its wearer function is linked to one of the
		// contract's wearer functions, that wearer function belongs to the customer, and its
		// product is in that contract wearer function's standard inventory. Rows that fail any of
		// these tests stay.
		GarmentJdbc.update("delete from STANDARDINVENTORY SI where exists (select 1 from CONTRACTWEARERFUNCCUST CWFC"
				+ " join CONTRACTWEARERFUNCTION CWF on CWF.CONTRACTWEARERFUNCTION_ID = CWFC.CONTRACTWEARERFUNCTION_ID"
				+ " join WEARERFUNCTION WF on WF.WEARERFUNCTION_ID = CWFC.WEARERFUNCTION_ID"
				+ " join CONTRACTSTDINVENTORY CSI on CSI.CONTRACTWEARERFUNCTION_ID = CWF.CONTRACTWEARERFUNCTION_ID"
				+ " where CWF.CONTRACT_ID = ? and WF.CUSTOMER_ID = ? and CWFC.WEARERFUNCTION_ID = SI.WEARERFUNCTION_ID and CSI.PRODUCT_ID = SI.PRODUCT_ID)", contractID, customerID);
	}
}
