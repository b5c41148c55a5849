package obvatia.dal.billing.bm6;

import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.bm6.ProductBM6;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/** The billing method 6 row of a product (PRODUCTBM6, keyed by PRODUCT_ID), whose factors product lines of the product start from. */
@Repository
public class PDProductBM6 extends PersistenceDelegate<ProductBM6> implements IPDProductBM6
{
	public PDProductBM6()
	{
		// Column 1 is only selected. loadInfo reads the user from column 2 and the timestamp from
		// column 3.
		LOAD = "select PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTBM6 where PRODUCT_ID = ?";
		REMOVE = "delete from PRODUCTBM6 where PRODUCT_ID = ?";
		TABLENAME = "PRODUCTBM6";
		TABLENAME_ID = "PRODUCT_ID";
	}

	@Override
	public void loadInfo(java.sql.PreparedStatement stmt, ProductBM6 po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (java.sql.ResultSet rs = reload(stmt, po))
		{
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		}
	}

	/** Marks the product's row as written now, inserting it when the product has none. */
	@Override
	public void createOrStoreProductBM6(ProductBM6 productBM6) throws ServerArchipelException
	{
		// The update and the insert share this one timestamp.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Updates first so an existing row is kept, and inserts only when no row was changed. Only
		// the user and timestamp are written, never the factor columns.
		if ( GarmentJdbc.update("update PRODUCTBM6 set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?", getSysUserID(), now, productBM6.getID()) == 0 )
			GarmentJdbc.update("insert into PRODUCTBM6 (PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)", productBM6.getID(), getSysUserID(), now);
	}
}
