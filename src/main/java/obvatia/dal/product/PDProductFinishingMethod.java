/*
 * Maps a product's finishing methods to PRODUCTFINISHINGMETHOD rows joined with FINISHINGMETHOD,
 * and manages the special charges linked to a product and finishing method pair. A link row is
 * keyed by the pair (product id, finishing method id), so create, store and remove bind both ids,
 * and create returns the finishing method's own id instead of drawing a new one. loadAll builds
 * its where clause and its parameter list side by side, so each placeholder it appends gets its
 * value in the same order. updateRelatedSpecialCharges runs statements supplied by the caller,
 * chosen per charge by its db flag.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The finishing methods offered for a product (PRODUCTFINISHINGMETHOD, parent the product, the child's id is the finishing method's id). */
@Repository
public class PDProductFinishingMethod extends PDPOChild<ProductFinishingMethod> implements IPDProductFinishingMethod
{
	/**
	 * Columns 1 to 7 come from FINISHINGMETHOD and columns 8 and 9 from the link row; read depends
	 * on these positions, so a new column belongs at the end or read must be renumbered.
	 */
	private static final String SELECT = "select FM.FINISHINGMETHOD_ID, FM.CODE, FM.CREDITFOAPALCODE, FM.ACTIVE, FM.PRICEFACTOR, FM.WASHTYPE, FM.COLOR, "
			+ "PFM.SYSTEMUSER_ID, PFM.TIMESTAMP from PRODUCTFINISHINGMETHOD PFM join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PFM.FINISHINGMETHOD_ID ";

	/**
	 * Used only when loadAll is asked for descriptions, to fill each loaded item.
	 */
	private IPDFinishingMethod pdFinishingMethod;
	/**
	 * Loads the details of each charge id that loadRelatedSpecialCharges finds.
	 */
	private IPDSpecialCharge pdSpecialCharge;

	public PDProductFinishingMethod()
	{
		// Insert, update and delete statements in that order; create, store and remove bind values
		// in the order of these placeholders, and in the update the key pair comes last.
		super("insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update PRODUCTFINISHINGMETHOD set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?",
				"delete from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?");
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		Product product = ((ProductFinishingMethod) po).getProduct();
		// -1 when the item has no product set.
		return product != null ? product.getID() : -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long productID, ProductFinishingMethod pfm, long sysUserID) throws Exception
	{
		// The parent is set on the item so that it matches the row written; the id bound second is
		// the finishing method's id, which must already be set on the item, and it is also the
		// returned key.
		pfm.setProduct(new Product(productID));
		stmt.setLong(1, productID);
		stmt.setLong(2, pfm.getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return pfm.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long productID, ProductFinishingMethod pfm, long sysUserID) throws Exception
	{
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, productID);
		stmt.setLong(4, pfm.getID());
		// An update that touches no row means the link is gone; this is reported as a SQLException
		// carrying NO_DATA_FOUND as its error code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected void remove(PreparedStatement stmt, long productID, ProductFinishingMethod pfm) throws SQLException
	{
		stmt.setLong(1, productID);
		stmt.setLong(2, pfm.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException(getClass().getSimpleName() + ": no finishing method " + pfm.getID() + " of product " + productID, "",
					ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static ProductFinishingMethod read(ResultSet rs, long productID) throws SQLException
	{
		ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(1));
		pfm.setCode(rs.getString(2));
		pfm.setCreditFoapalCode(rs.getString(3));
		// A null ACTIVE or any value other than N counts as active, the same rule as the
		// nvl(FM.ACTIVE, 'Y') <> 'N' filter in loadAll.
		pfm.setActive(!"N".equals(rs.getString(4)));
		// PRICEFACTOR and WASHTYPE read as 0 when they are NULL, as getInt does for SQL NULL.
		pfm.setPriceFactor(rs.getInt(5));
		pfm.setWashType(rs.getInt(6));
		pfm.setColor(rs.getString(7));
		pfm.setSystemUserID(rs.getLong(8));
		pfm.setTimestamp(rs.getTimestamp(9));
		pfm.setProduct(new Product(productID));
		return pfm;
	}

	@Override
	public ArrayList<ProductFinishingMethod> loadAll(long productID) throws ServerArchipelException
	{
		// No filters: every finishing method of the product, without descriptions; -1 for customer
		// and size turns both of those conditions off.
		return loadAll(productID, false, false, -1, -1);
	}

	/**
	 * The product's finishing methods by code; onlyActive leaves out inactive methods; with a customer only those of a product
	 * line of the customer (of the size when given).
	 */
	@Override
	public ArrayList<ProductFinishingMethod> loadAll(long productID, boolean onlyActive, boolean withDescriptions, long customerID, long sizeDefinitionID)
			throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		params.add(productID);
		StringBuilder sql = new StringBuilder(SELECT).append("where PFM.PRODUCT_ID = ?");
		if ( onlyActive )
			sql.append(" and nvl(FM.ACTIVE, 'Y') <> 'N'");
		// The size only narrows the customer check, so a size given without a positive customer id
		// has no effect.
		if ( customerID > 0 )
		{
			// Example: customer 7 and size 3 give params [productID, 7, 3] and an exists test on
			// PRODUCTLISTPERCUSTOMER that matches product, finishing method, customer and size;
			// with a size of 0 or less, both the size condition and its parameter are left out.
			sql.append(" and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = PFM.PRODUCT_ID"
					+ " and PLPC.FINISHINGMETHOD_ID = PFM.FINISHINGMETHOD_ID");
			params.add(customerID);
			if ( sizeDefinitionID > 0 )
			{
				sql.append(" and PLPC.SIZEDEFINITION_ID = ?");
				params.add(sizeDefinitionID);
			}
			sql.append(")");
		}
		sql.append(" order by FM.CODE");
		ArrayList<ProductFinishingMethod> list = new ArrayList<>(GarmentJdbc.queryList(sql.toString(), rs -> read(rs, productID), params.toArray()));
		if ( withDescriptions )
			for ( ProductFinishingMethod pfm : list )
			{
				// The product is set again after loadInfo, so the item keeps its parent whatever
				// loadInfo fills in.
				pdFinishingMethod.loadInfo(pfm);
				pfm.setProduct(new Product(productID));
			}
		return list;
	}

	/** True when the finishing method is offered for the product and the product has sizes. */
	@Override
	public boolean existsFinMethodSize(long productID, long finishingMethodID) throws ServerArchipelException
	{
		// A link counts only when at least one PRODUCTSIZE row exists for the product, so a
		// product without sizes gives false even when the method is linked to it.
		return GarmentJdbc.queryLong("select count(*) from PRODUCTFINISHINGMETHOD PFM where PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = ?"
				+ " and exists (select 1 from PRODUCTSIZE PS where PS.PRODUCT_ID = PFM.PRODUCT_ID)", productID, finishingMethodID) > 0;
	}

	/** The special charges linked to the product and finishing method (PRODUCTFINISHINGMETHODCHARGE), kind 1; no other kind is kept there. */
	@Override
	public ArrayList loadRelatedSpecialCharges(long productID, long finishingMethodID, int kind) throws ServerArchipelException
	{
		ArrayList<SpecialCharge> charges = new ArrayList<>();
		// Any kind other than 1 returns an empty list without running a query.
		if ( kind != 1 )
			return charges;
		// Charge ids come in ascending order; each charge is then loaded through the special
		// charge delegate, one load per charge.
		for ( long id : GarmentJdbc.queryList("select SPECIALCHARGE_ID from PRODUCTFINISHINGMETHODCHARGE where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?"
				+ " order by SPECIALCHARGE_ID", rs -> rs.getLong(1), productID, finishingMethodID) )
		{
			SpecialCharge charge = new SpecialCharge(id);
			pdSpecialCharge.loadInfo(charge);
			charges.add(charge);
		}
		return charges;
	}

	/**
	 * The remove statement (charge, product, finishing method) for the charges flagged D, the add statement (charge, product,
	 * finishing method, user, timestamp) for those flagged I or without a flag.
	 */
	@Override
	public void updateRelatedSpecialCharges(String addSqlStatement, String removeSqlStatement, Long productID, Long finishingMethodID, List specialCharges)
			throws ServerArchipelException
	{
		// A null list changes nothing; each statement is prepared only when the first charge that
		// needs it turns up, and both are closed in finally.
		if ( specialCharges == null )
			return;
		PreparedStatement add = null;
		PreparedStatement remove = null;
		try
		{
			for ( Object charge : specialCharges )
			{
				// An item is either a persistent object, whose id is used, or a plain number that
				// is taken as the charge id.
				long chargeID = charge instanceof PersistentObject ? ((PersistentObject) charge).getID() : ((Number) charge).longValue();
				// Items without a db flag count as additions; any flag other than D or I, such as
				// X, writes nothing.
				char flag = charge instanceof IPOChild ? ((IPOChild) charge).getDbFlag() : 'I';
				if ( flag == 'D' )
				{
					if ( remove == null )
						remove = Transaction.getConnection().prepareStatement(removeSqlStatement);
					remove.setLong(1, chargeID);
					remove.setLong(2, productID);
					remove.setLong(3, finishingMethodID);
					remove.executeUpdate();
				}
				else if ( flag == 'I' )
				{
					if ( add == null )
						add = Transaction.getConnection().prepareStatement(addSqlStatement);
					add.setLong(1, chargeID);
					add.setLong(2, productID);
					add.setLong(3, finishingMethodID);
					add.setLong(4, getSysUserID());
					add.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
					add.executeUpdate();
				}
				// Flagged items are marked X after their turn, so calling again with the same list
				// repeats no add or remove for them.
				if ( charge instanceof IPOChild )
					((IPOChild) charge).setDbFlag('X');
			}
		}
		catch ( SQLException e)
		{
			// SQL failures go to the central handler; statements that already ran are not undone
			// here.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(add, remove);
		}
	}
}
