package obvatia.dal.billing.bm6;

import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.bm6.BasicPersistentObjectBM6;
import obvatia.bl.billing.bm6.BasicPersistentObjectBM6DelDays;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.billing.bm6.ProductGroupBM6;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/**
 * The billing method 6 factors of a product group (PRODUCTGROUPBM6, keyed by PRODUCTGROUP_ID);
 * with the product's and the product line's (PLPCBM6) they make the levels the factors are taken
 * from.
 */
@Repository
public class PDProductGroupBM6 extends PersistenceDelegate<ProductGroupBM6> implements IPDProductGroupBM6
{
	public PDProductGroupBM6()
	{
		LOAD = "select PRODUCTGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTGROUPBM6 where PRODUCTGROUP_ID = ?";
		TABLENAME = "PRODUCTGROUPBM6";
		TABLENAME_ID = "PRODUCTGROUP_ID";
	}

	@Override
	public void loadInfo(java.sql.PreparedStatement stmt, ProductGroupBM6 po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (java.sql.ResultSet rs = reload(stmt, po))
		{
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		}
	}

	/**
	 * The factors at the level: those of the product line (levelID, with its delivery days) where
	 * it has them, else those of the product, else those of its product group (productGroupID, or
	 * the product's group with -1). A level without factors leaves them empty.
	 */
	@Override
	public FactorsBM6 getFactorsBM6Levels(FactorsBM6.BM6Levels level, long levelID, long productID, long productGroupID) throws ServerArchipelException
	{
		FactorsBM6 factors = new FactorsBM6();
		// A product line row whose factors are null still counts as found and stops the fallback.
		// The fallback goes by whether a row exists, not by its values.
		List<BasicPersistentObjectBM6> found = GarmentJdbc.queryList("select " + BM6Rows.FACTORS + " from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = ?", rs -> {
			BasicPersistentObjectBM6 row = new BasicPersistentObjectBM6(levelID);
			BM6Rows.readFactors(rs, 1, row);
			return row;
		}, levelID);
		// No product line row, so the product's own row is tried.
		if ( found.isEmpty() )
			found = GarmentJdbc.queryList("select " + BM6Rows.FACTORS + " from PRODUCTBM6 where PRODUCT_ID = ?", rs -> {
				BasicPersistentObjectBM6 row = new BasicPersistentObjectBM6(productID);
				BM6Rows.readFactors(rs, 1, row);
				return row;
			}, productID);
		if ( found.isEmpty() )
			found = GarmentJdbc.queryList("select " + BM6Rows.FACTORS + " from PRODUCTGROUPBM6 where PRODUCTGROUP_ID = coalesce(nullif(?, -1), "
					+ "(select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = ?))", rs -> {
						// The group row gets no id.
						BasicPersistentObjectBM6 row = new BasicPersistentObjectBM6();
						BM6Rows.readFactors(rs, 1, row);
						return row;
					}, productGroupID, productID);
		if ( !found.isEmpty() )
			factors.setLevelBM6(found.get(0));
		// Delivery days are loaded from the product line whenever levelID is positive, whichever
		// level supplied the factors.
		if ( levelID > 0 )
			factors.getListBM6DelDays().addAll(BM6Rows.deliveryDays(levelID, BasicPersistentObjectBM6DelDays::new));
		return factors;
	}
}
