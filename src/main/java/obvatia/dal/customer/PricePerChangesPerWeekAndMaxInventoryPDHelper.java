package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.springframework.stereotype.Component;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Rent prices per number of changes a week and maximum inventory: rows of the customer's own rent
 * prices (CUSTOMERRENTPRICE of its product per customer) and of the general rent prices of its
 * active rent price lists, with CHANGESPERWEEK and MAXINVENTORY.
 */
@Component
public class PricePerChangesPerWeekAndMaxInventoryPDHelper implements IPricePerChangesPerWeekAndMaxInventoryPDHelper
{
	/** True when a rent price valid today exists for the product, the number of changes a week and the maximum inventory. */
	public boolean existsRentPriceForCPWMax(int changesPerWeek, int maxInventory, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		// The date has no time part. So STARTDATE <= today includes a price that starts today, and
		// DATEINACTIVE > today leaves out a list on its inactive day.
		Date today = Date.valueOf(LocalDate.now());
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// One row from either the customer's own rent prices or the active general lists
			// answers the question. Duplicates from union all do no harm, and no order is needed.
			stmt = con.prepareStatement("select 1 from CUSTOMERRENTPRICE CRP, PRODUCTLISTPERCUSTOMER PLPC"
					+ " where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ?"
					+ " and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? and CRP.CHANGESPERWEEK = ? and CRP.MAXINVENTORY = ? and CRP.STARTDATE <= ?"
					+ " union all select 1 from GENERALRENTPRICE GRP, PRICELISTPERCUSTOMER PRLPC"
					+ " where GRP.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = ? and PRLPC.PRICETYPE = ?"
					+ " and PRLPC.DATEACTIVE <= ? and PRLPC.DATEINACTIVE > ? and GRP.PRODUCT_ID = ? and GRP.SIZEDEFINITION_ID = ?"
					+ " and GRP.FINISHINGMETHOD_ID = ? and GRP.CHANGESPERWEEK = ? and GRP.MAXINVENTORY = ? and GRP.STARTDATE <= ?");
			// Parameters are bound in the order of the question marks: seven for the own-price
			// part, then ten for the general part. A new condition needs its setter at the same
			// position.
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodID);
			stmt.setInt(idx++, changesPerWeek);
			stmt.setInt(idx++, maxInventory);
			stmt.setDate(idx++, today);
			stmt.setLong(idx++, customerID);
			// Price type 2 selects the customer's rent price lists.
			stmt.setInt(idx++, 2);
			stmt.setDate(idx++, today);
			stmt.setDate(idx++, today);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodID);
			stmt.setInt(idx++, changesPerWeek);
			stmt.setInt(idx++, maxInventory);
			// This is the last parameter, so idx is not incremented.
			stmt.setDate(idx, today);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch ( Exception e)
		{
			// If the handler returns instead of throwing, the method falls through and answers
			// false.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
