/*
 * Maps quality grades between QualityGrade objects and QUALITYGRADE rows, keeps their descriptions
 * through DescriptionObjectPDHelper, and computes the prices stock of a grade is valued at. Unlike
 * the other delegates, the id is the first insert parameter and the last update parameter, so bind
 * takes a start index and returns the next free one. Descriptions are written in the after-create
 * and after-store hooks and read after loadInfo and in getAllGradesForRA. The helper must have
 * been initialised for QUALITYGRADE_DESC, which the PostConstruct method does before the bean is
 * used. Price lookups read STOCKVALUEFIFO, STOCKRESERVATIONPERGRADE and the supplier price tables.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The quality grades of stock garments (QUALITYGRADE, descriptions in QUALITYGRADE_DESC) and the
 * prices stock of a grade is valued at: 0 the purchase price of the item (the supplier's price
 * valid today, SUPPLIERPRODUCTPRICE), 1 FIFO (the price of the oldest lot on stock), 2 the
 * average price of the lots on stock, 3 the fixed settle price at the date (the purchase price
 * valid today of the grade's item).
 */
@Repository
public class PDQualityGrade extends PersistenceDelegate<QualityGrade> implements IPDQualityGrade
{
	/**
	 * The aliased columns, in the order read takes them from 1 to 9; LOAD and getAllGradesForRA
	 * both select them from QUALITYGRADE QG.
	 */
	private static final String COLUMNS = "QG.QUALITYGRADE_ID, QG.CODE, QG.NEWGARMENT, QG.PRIORITY, QG.STOCKVALUATIONMETHOD, QG.INTERNALVALUEPERCENTAGE,"
			+ " QG.DEFECTITEM, QG.SYSTEMUSER_ID, QG.TIMESTAMP";

	/**
	 * Shared by every description read and write, and only usable after initialize has bound it to
	 * QUALITYGRADE_DESC.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDQualityGrade(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// The id is first here but last in STORE, which is why create and store start bind at
		// different indexes.
		CREATE = "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY, STOCKVALUATIONMETHOD, INTERNALVALUEPERCENTAGE, DEFECTITEM,"
				+ " SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		LOAD = "select " + COLUMNS + " from QUALITYGRADE QG where QG.QUALITYGRADE_ID = ?";
		STORE = "update QUALITYGRADE set CODE = ?, NEWGARMENT = ?, PRIORITY = ?, STOCKVALUATIONMETHOD = ?, INTERNALVALUEPERCENTAGE = ?, DEFECTITEM = ?,"
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where QUALITYGRADE_ID = ?";
		REMOVE = "delete from QUALITYGRADE where QUALITYGRADE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from QUALITYGRADE where QUALITYGRADE_ID = ? for update";
	}

	@PostConstruct
	public void initialize()
	{
		// Runs after construction and injection, so the helper is set up before the first load or
		// store.
		pdDescriptionObject.initialize("QUALITYGRADE_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, QualityGrade po, long sysUserID) throws Exception
	{
		// The id is bound at 1 and bind fills 2 to 9; the id is set on the grade only after the
		// insert runs, so a failed insert leaves the grade's old id.
		long id = getTableNextID(Transaction.getConnection(), "QUALITYGRADE");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, QualityGrade po, long sysUserID) throws Exception
	{
		// Starting at 1, bind fills 1 to 8 and returns 9, the index of the where clause's id.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Returns the index after the last one set: started at 2 it sets 2 to 9 and returns 10;
	 * started at 1 it returns 9.
	 */
	private static int bind(PreparedStatement stmt, int idx, QualityGrade po, long sysUserID) throws SQLException
	{
		stmt.setString(idx++, po.getCode());
		stmt.setString(idx++, po.isNewGarment() ? "Y" : "N");
		stmt.setInt(idx++, po.getPriority());
		stmt.setInt(idx++, po.getStockValuationMethod());
		stmt.setDouble(idx++, po.getInternalValuePercentage());
		stmt.setString(idx++, po.isDefectItem() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, QualityGrade po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
		// Descriptions are loaded after the result set is closed, in a separate query keyed by the
		// grade's id.
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	private static QualityGrade read(ResultSet rs, QualityGrade po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setCode(rs.getString(2));
		po.setNewGarment("Y".equals(rs.getString(3)));
		po.setPriority(rs.getInt(4));
		po.setStockValuationMethod(rs.getInt(5));
		po.setInternalValuePercentage(rs.getDouble(6));
		po.setDefectItem("Y".equals(rs.getString(7)));
		po.setSystemUserID(rs.getLong(8));
		po.setTimestamp(rs.getTimestamp(9));
		return po;
	}

	@Override
	protected void actionsAfterCreatePO(QualityGrade po) throws ServerArchipelException
	{
		// Descriptions are written after the grade row, using the id that create has just set on
		// the grade.
		storeDescriptions(po);
	}

	@Override
	protected void actionsAfterStorePO(QualityGrade po) throws ServerArchipelException
	{
		storeDescriptions(po);
	}

	private void storeDescriptions(QualityGrade po) throws ServerArchipelException
	{
		try
		{
			// Any SQLException goes to ExceptionHandlerServer.handle instead of being thrown
			// directly from the hook.
			pdDescriptionObject.storeDescriptions(po.getID(), getSysUserID(), po.getAllDescriptions());
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/** The grade of new garments of the highest priority (lowest number); -1 when there is none. */
	@Override
	public long getDefaultQualityGradeID() throws ServerArchipelException
	{
		// Ties in PRIORITY go to the lowest QUALITYGRADE_ID, so the result is the same on every
		// call.
		return GarmentJdbc.queryLong("select QUALITYGRADE_ID from QUALITYGRADE where NEWGARMENT = ? order by PRIORITY, QUALITYGRADE_ID", "Y");
	}

	@Override
	public double calcPriceIncreaseFifo(StockReservationPerGrade srg) throws ServerArchipelException
	{
		// Only lots with stock count, oldest receipt first, with the lowest id breaking same-date
		// ties; the first price is used, and 0 if there are no lots.
		List<Double> prices = GarmentJdbc.queryList("select PRICE from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = ? and QUANTITY > 0"
				+ " order by RECEIPTDATE, STOCKVALUEFIFO_ID", rs -> rs.getDouble(1), srg.getID());
		return prices.isEmpty() ? 0 : prices.get(0);
	}

	@Override
	public double callGetAvgPurchasePrice(StockReservationPerGrade srg) throws ServerArchipelException
	{
		// A quantity-weighted average: 10 at 2.0 and 30 at 4.0 give (20 + 120) / 40 = 3.5; with no
		// lots the sums are NULL and getDouble reads them as 0.
		List<Double> average = GarmentJdbc.queryList("select sum(QUANTITY * PRICE) / sum(QUANTITY) from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = ?"
				+ " and QUANTITY > 0", rs -> rs.getDouble(1), srg.getID());
		return average.isEmpty() ? 0 : average.get(0);
	}

	@Override
	public double callGetFixedSettlePriceAtDate(StockReservationPerGrade srg) throws ServerArchipelException
	{
		// The grade's reservation is traced to its stock item, and only a positive item id is
		// priced; otherwise the result is 0.
		long sdpiID = GarmentJdbc.queryLong("select STOCKDEFINITIONPERITEM_ID from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?", srg.getID());
		return sdpiID > 0 ? callPurchasePrice(new StockDefinitionPerItem(sdpiID)) : 0;
	}

	/** The supplier's purchase price of the item's product and size valid today (of the item's supplier when it has one); 0 when none. */
	@Override
	public double callPurchasePrice(StockDefinitionPerItem sdpi) throws ServerArchipelException
	{
		// Prices whose start date is after today are excluded, and sorting by start date
		// descending makes the most recently started price win; an item without a supplier matches
		// any supplier's product.
		Date today = new Date(System.currentTimeMillis());
		List<Double> prices = GarmentJdbc.queryList("select SPP.PURCHASEPRICE from STOCKDEFINITIONPERITEM SDPI, PRODUCTSIZEPERSUPPRODUCT PSPSP,"
				+ " SUPPLIERPRODUCT SP, SUPPLIERPRODUCTPRICE SPP where SDPI.STOCKDEFINITIONPERITEM_ID = ? and PSPSP.PRODUCT_ID = SDPI.PRODUCT_ID"
				+ " and PSPSP.SIZEDEFINITION_ID = SDPI.SIZEDEFINITION_ID and SP.SUPPLIERPRODUCT_ID = PSPSP.SUPPLIERPRODUCT_ID"
				+ " and (SDPI.SUPPLIER_ID is null or SP.SUPPLIER_ID = SDPI.SUPPLIER_ID) and SPP.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID"
				+ " and SPP.STARTDATE <= ? order by SPP.STARTDATE desc", rs -> rs.getDouble(1), sdpi.getID(), today);
		return prices.isEmpty() ? 0 : prices.get(0);
	}

	@Override
	public List<QualityGrade> getAllGradesForRA() throws ServerArchipelException
	{
		// Grades are ordered by priority, then by code, and each one's descriptions take a
		// separate query.
		List<QualityGrade> grades = GarmentJdbc.queryList("select " + COLUMNS + " from QUALITYGRADE QG order by QG.PRIORITY, QG.CODE",
				rs -> read(rs, new QualityGrade()));
		try
		{
			for (QualityGrade grade : grades)
				grade.setAllDescriptions(pdDescriptionObject.loadDescriptions(grade.getID()));
		}
		catch (SQLException e)
		{
			// If the handler returns instead of throwing, the grades are still returned, and those
			// not reached keep the descriptions they had.
			ExceptionHandlerServer.handle(e);
		}
		return grades;
	}
}
