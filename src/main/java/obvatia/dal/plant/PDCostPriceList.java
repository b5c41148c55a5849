/*
 * Looks up the highest cost price for a product, size and finishing method among the currency's
 * cost price lists that are active today, using one aggregate query.
 */
package obvatia.dal.plant;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.springframework.stereotype.Repository;

import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Reads the prices of the cost price lists (COSTPRICELIST, COSTPRICE). */
@Repository
public class PDCostPriceList implements IPDCostPriceList
{
	private static final String SQL_MAX_PRICE = "select max(CP.PRICE) from COSTPRICE CP, COSTPRICELIST CPL"
			+ " where CPL.COSTPRICELIST_ID = CP.COSTPRICELIST_ID and CPL.CURRENCY_ID = ?"
			+ " and CPL.DATEACTIVE <= ? and (CPL.DATEINACTIVE is null or CPL.DATEINACTIVE >= ?)"
			+ " and CP.PRODUCT_ID = ? and CP.SIZEDEFINITION_ID = ? and CP.FINISHINGMETHOD_ID = ? and CP.PRICETYPE = ?";

	@Override
	public Double getMaxPriceFromActiveCostPriceListForAProduct(long currencyID, long productID, long sizeDefinitionID, long finishingMethodID, int priceType)
			throws ServerArchipelException
	{
		// Today's date is bound twice. A list counts when it became active on or before today and
		// is either open-ended or inactive from today or later, so a list whose DATEINACTIVE
		// equals today still counts.
		Date today = Date.valueOf(LocalDate.now());
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SQL_MAX_PRICE))
		{
			int index = 1;
			stmt.setLong(index++, currencyID);
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setInt(index, priceType);
			try (ResultSet rs = stmt.executeQuery())
			{
				// max() returns one row even when nothing matches, holding NULL; wasNull turns
				// that into null instead of 0.0.
				if ( rs.next() )
				{
					double price = rs.getDouble(1);
					return rs.wasNull() ? null : Double.valueOf(price);
				}
				return null;
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
}
