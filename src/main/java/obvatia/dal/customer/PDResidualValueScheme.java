/*
 * Persists residual value schemes together with their translated descriptions, and builds a report
 * of a customer's pool garments that still carry a residual value. create and store write the
 * scheme row and then the descriptions through DescriptionObjectPDHelper, which is pointed at
 * RESIDUALVALUESCHEME_DESC once the bean is built, and loadInfo reads both back. The scheme's
 * range definitions are loaded separately by loadDetails through PDResValSchemeDefinition. The
 * report query joins garments to their product and size codes and adds the criteria's conditions,
 * with property names mapped to garment columns by getPoolItemColumn.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The residual value schemes (RESIDUALVALUESCHEME, descriptions in RESIDUALVALUESCHEME_DESC);
 * load reads the scheme with its definitions (PDResValSchemeDefinition).
 */
@Repository
public class PDResidualValueScheme extends PersistenceDelegate<ResidualValueScheme> implements IPDResidualValueScheme
{
	/**
	 * Ten columns; together with the id they give the eleven placeholders of the insert, and bind
	 * fills them in this order.
	 */
	private static final String COLUMNS = "CODE, CALCULATIONBASIS, CALCULATIONWEEKS, DECLININGBALANCEFACTOR, DECLININGBALANCEINTERVAL, DECLININGBALANCEMINIMUM, "
			+ "REPLACEMENTPRICETYPE, INTERNALVALUEMAXWEEKS, SYSTEMUSER_ID, TIMESTAMP";

	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Set by setter injection, not through the constructor. loadDetails calls it and fails with a
	 * NullPointerException if it was never set.
	 */
	private PDResValSchemeDefinition pdResValSchemeDefinition;

	@Autowired
	public PDResidualValueScheme(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into RESIDUALVALUESCHEME (" + COLUMNS + ", RESIDUALVALUESCHEME_ID) values (" + getParams(11) + ")";
		// Selects the id first, so loadInfo starts reading at column 2.
		LOAD = "select RESIDUALVALUESCHEME_ID, " + COLUMNS + " from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ?";
		STORE = "update RESIDUALVALUESCHEME set CODE = ?, CALCULATIONBASIS = ?, CALCULATIONWEEKS = ?, DECLININGBALANCEFACTOR = ?, DECLININGBALANCEINTERVAL = ?, "
				+ "DECLININGBALANCEMINIMUM = ?, REPLACEMENTPRICETYPE = ?, INTERNALVALUEMAXWEEKS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESIDUALVALUESCHEME_ID = ?";
		REMOVE = "delete from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ? for update";
		TABLENAME = "RESIDUALVALUESCHEME";
		TABLENAME_ID = "RESIDUALVALUESCHEME_ID";
	}

	@PostConstruct
	public void initialize()
	{
		// Runs after construction and injection, pointing the helper at the description table
		// before create, store or loadInfo use it.
		pdDescriptionObject.initialize("RESIDUALVALUESCHEME_DESC");
	}

	@Autowired
	public void setPdResValSchemeDefinition(PDResValSchemeDefinition pdResValSchemeDefinition)
	{
		this.pdResValSchemeDefinition = pdResValSchemeDefinition;
	}

	@Override
	public long create(PreparedStatement stmt, ResidualValueScheme po, long sysUserID) throws Exception
	{
		// The id is needed both by bind and by the description store that follows.
		po.setID(getTableNextID(Transaction.getConnection(), "RESIDUALVALUESCHEME"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		// Descriptions are stored only after the insert, under the new id.
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ResidualValueScheme po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// If no row was updated, the exception is thrown before the descriptions are written.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
	}

	private static void bind(PreparedStatement stmt, ResidualValueScheme po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, po.getCode());
		stmt.setInt(i++, po.getCalculationBasis());
		stmt.setInt(i++, po.getCalculationWeeks());
		stmt.setDouble(i++, po.getDecliningBalanceFactor());
		stmt.setInt(i++, po.getDecliningBalanceInterval());
		stmt.setDouble(i++, po.getDecliningBalanceMinimum());
		stmt.setInt(i++, po.getReplacementPriceType());
		stmt.setInt(i++, po.getInternalValueMaxWeeks());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidualValueScheme po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			// Column 1 is the id, which the object already holds, so reading starts at 2.
			int i = 2;
			po.setCode(rs.getString(i++));
			po.setCalculationBasis(rs.getInt(i++));
			po.setCalculationWeeks(rs.getInt(i++));
			po.setDecliningBalanceFactor(rs.getDouble(i++));
			po.setDecliningBalanceInterval(rs.getInt(i++));
			po.setDecliningBalanceMinimum(rs.getDouble(i++));
			po.setReplacementPriceType(rs.getInt(i++));
			po.setInternalValueMaxWeeks(rs.getInt(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
		// Descriptions are loaded by id through the helper after the result set is closed.
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	/** The scheme's definitions, by range. */
	@Override
	public void loadDetails(ResidualValueScheme po) throws ServerArchipelException
	{
		// Replaces the scheme's definitions with a freshly loaded list, which is empty when the
		// scheme has none.
		po.setDefinitions(pdResValSchemeDefinition.loadAll(po.getID()));
	}

	/**
	 * The report's rows: the customer's pool garments (UNIQUEITEM, POOLITEM 1, related to the
	 * customer) that still carry a residual value, by primary id, each with its product and size
	 * codes, residual value, residual value amount and replacement price. The criteria's conditions
	 * are on the garment's columns (primaryID, product, sizeDefinition, businessUnit, status by
	 * their property names, other fields as columns).
	 */
	@Override
	public ArrayList getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customerID) throws ServerArchipelException
	{
		// With no criteria, or no clause from them, only the fixed conditions apply. The clause is
		// appended right after those conditions, so its text must bring its own leading connector.
		String where = sc == null ? null : sc.getWhereClause(PDResidualValueScheme::getPoolItemColumn);
		// Left joins keep garments that have no product or size row, and their codes then come
		// back null. Rows are sorted by primary id, then by unique item id, which orders garments
		// that share a primary id.
		String sql = "select UI.UNIQUEITEM_ID, UI.PRIMARYID, UI.PRODUCT_ID, P.CODE, UI.SIZEDEFINITION_ID, SD.CODE, UI.RESIDUALVALUE, UI.RESIDUALVALUEAMOUNT, UI.REPLACEMENTPRICE "
				+ "from UNIQUEITEM UI left join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID "
				+ "where UI.RELATEDCUSTOMER_ID = ? and UI.POOLITEM = 1 and UI.RESIDUALVALUEAMOUNT > 0" + (where == null ? "" : where) + " order by UI.PRIMARYID, UI.UNIQUEITEM_ID";
		ArrayList<UniqueItemPool> rows = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, customerID);
			// The customer id is parameter 1, so the criteria's variables are bound from 2 on, and
			// only when a clause was added.
			if ( where != null )
				sc.bindVariables(stmt, 2);
			rs = stmt.executeQuery();
			while ( rs.next())
			{
				int i = 1;
				// Columns are read by position in the select's order: id, primary id, product id
				// and code, size id and code, then the three amounts.
				UniqueItemPool item = new UniqueItemPool(rs.getLong(i++));
				item.setPrimaryID(rs.getString(i++));
				// A NULL product or size id reads as 0, and the object and code pair are still
				// built, with id 0.
				long productID = rs.getLong(i++);
				item.setProduct(new Product(productID));
				item.setDTOProd(new DTOCodeDesc(productID, rs.getString(i++)));
				long sizeID = rs.getLong(i++);
				item.setSizeDefinition(new SizeDefinition(sizeID));
				item.setDTOSize(new DTOCodeDesc(sizeID, rs.getString(i++)));
				item.setResidualValue(rs.getDouble(i++));
				item.setResidualValueAmount(rs.getDouble(i++));
				item.setReplacementPrice(rs.getDouble(i));
				rows.add(item);
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Runs on success and on failure, handing both resources, which may still be null, to
			// DbUtils.close.
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	private static String getPoolItemColumn(String property)
	{
		// Maps the five criteria property names to UNIQUEITEM columns under the UI alias; any
		// other name gives null.
		switch ( property)
		{
			case "primaryID":
				return "UI.PRIMARYID";
			case "product":
				return "UI.PRODUCT_ID";
			case "sizeDefinition":
				return "UI.SIZEDEFINITION_ID";
			case "businessUnit":
				return "UI.BUSINESSUNIT_ID";
			case "status":
				return "UI.STATUS_ID";
			default:
				return null;
		}
	}
}
