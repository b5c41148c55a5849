package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * Data-access methods for product list entries per customer: fixed rent quantities,
 * charged-washing checks, minimum quantity updates, manual invoice info loading and
 * lookups of the first active product list entry.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer
{

	/**
	 * This method determines the total quantity for which this customer has received
	 * a rent order with fixed quantity. The result is calculated for a certain week
	 * and allows you to determine if the fixed quantity has been reached. You can
	 * also specify a starting date: if a difinite date is not complied with (in
	 * order for the method to take the order into account for calculation), the
	 * order will not be taken into account if a stop has been put in place that
	 * starts before, or on, the specified date and ends after, or on, the specifiec
	 * date.
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public int getFixedRentQuantity(Date date, long customerID, long productID, long sizeID, long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			String sqlStatement = "select coalesce(sum(SDL.FIXEDRENTQUANTITY), 0)  ";
			sqlStatement = sqlStatement + "from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, STANDARDDELIVERY SD, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP ";
			sqlStatement = sqlStatement + "where SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID ";
			sqlStatement = sqlStatement + "and SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID ";
			sqlStatement = sqlStatement + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID ";
			sqlStatement = sqlStatement + "and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID ";
			sqlStatement = sqlStatement + "and DEP.CUSTOMER_ID = ? ";
			sqlStatement = sqlStatement + "and PLPDP.PRODUCT_ID = ? ";
			sqlStatement = sqlStatement + "and PLPDP.SIZEDEFINITION_ID = ? ";
			sqlStatement = sqlStatement + "and PLPDP.FINISHINGMETHOD_ID = ? ";
			sqlStatement = sqlStatement + "and SDL.DATEACTIVE <= ? ";
			sqlStatement = sqlStatement + "and SDL.DATEINACTIVE >= ? ";
			sqlStatement = sqlStatement + "and (nvl(SDL.SEASON_ID, 0) = 0 or exists (select 1 from SEASONWEEK SW where SW.SEASON_ID = SDL.SEASON_ID and SW.WEEKNUMBER = ?)) ";
			//check temporary Stops of Rent for a week
			sqlStatement += "and not exists (select 1 from temporarydeliverystop ws ";
				sqlStatement += "            where ws.standarddeliveryline_id = sdl.standarddeliveryline_id and ";
					sqlStatement += "                  ws.tempstoprentforweek = 'Y' and ";
					// A week stop whose start week is not above its end week covers that closed
					// range, for example 10 to 14 covers weeks 10 through 14. A larger start week
					// means the stop wraps over the year end.
					sqlStatement += "                  ((ws.temporarystopstartweek <= ws.temporarystopendweek and ";
						sqlStatement += "                   ? between ws.temporarystopstartweek and ws.temporarystopendweek) or ";
					// Wrapped week stop, for example start 50 and end 3: week 51 and week 2 are
					// excluded. Both comparisons are strict, so the start and end weeks themselves
					// are not matched by this branch.
					sqlStatement += "                  (ws.temporarystopstartweek > ws.temporarystopendweek and ";
						sqlStatement += "                   (? > ws.temporarystopstartweek or ? < ws.temporarystopendweek)))) ";
			//check temporary Stops of Rent for a Year
			sqlStatement += "and not exists (select 1 from temporarydeliverystop yws ";
				sqlStatement += "            where yws.standarddeliveryline_id = sdl.standarddeliveryline_id and ";
					sqlStatement += "                  yws.tempstoprentforyearweek = 'Y' and ";
					// The year stop matches when (year, week) falls between (start year, start
					// week) and (end year, end week), both ends inclusive. A stop from year 2,
					// week 48 to year 3, week 5 matches year 3, week 1 but not year 3, week 6.
					sqlStatement += "                  ((? = yws.temporarystopstartyear and ? >= yws.tempstopstartweekforyear) or ? > yws.temporarystopstartyear) and ";
					// No space follows the closing parenthesis. The optional date clause below
					// must keep its leading "and " glued right after it, or the string stops being
					// valid SQL.
					sqlStatement += "                  ((? = yws.temporarystopendyear and ? <= yws.tempstopendweekforyear) or ? < yws.temporarystopendyear))";
			if (checkAlsoForDate)
			{
				sqlStatement += "and not exists (select 1 from temporarydeliverystop ws ";
					sqlStatement += "            where ws.standarddeliveryline_id = sdl.standarddeliveryline_id ";
					    sqlStatement += "              and ws.tempstoprentfordate = 'Y' ";
					    sqlStatement += "              and ws.startdate <= ? ";
					    sqlStatement += "              and ws.enddate >= ? ) ";
			}

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finMethodID);
			stmt.setDate(5, date);
			stmt.setDate(6, date);
			// Slots 7 to 16 must follow the placeholder order of the week-stop and year-stop
			// subqueries. Slot 7 is the season week, slots 8 to 10 the week stop, slots 11 to 16
			// the year stop as year, week, year, then year, week, year.
			stmt.setInt(7, ABSDateUtils.getWeekNumber(date));
			stmt.setInt(8, ABSDateUtils.getWeekNumber(date));
			stmt.setInt(9, ABSDateUtils.getWeekNumber(date));
			stmt.setInt(10, ABSDateUtils.getWeekNumber(date));
			stmt.setInt(11, ABSDateUtils.getYearNumberOfWeek(date));
			stmt.setInt(12, ABSDateUtils.getWeekNumber(date));
			stmt.setInt(13, ABSDateUtils.getYearNumberOfWeek(date));
			stmt.setInt(14, ABSDateUtils.getYearNumberOfWeek(date));
			stmt.setInt(15, ABSDateUtils.getWeekNumber(date));
			stmt.setInt(16, ABSDateUtils.getYearNumberOfWeek(date));
			// Slots 17 and 18 exist only when the date clause was appended. The placeholder count
			// has to match the parameters that are set.
			if (checkAlsoForDate)
			{
				stmt.setDate(17, date);
				stmt.setDate(18, date);
			}
			rs = stmt.executeQuery();
			// The query is an aggregate with coalesce, so it always returns exactly one row. With
			// no matching lines it returns 0, not null.
			rs.next();
			int fixedQty = rs.getInt(1);
			return fixedQty;
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
			// A SQL failure yields 0 fixed quantity after the handler runs, unless the handler
			// throws.
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * This method tells if a certain product belongs to an active or an inactive productlist.
	 * @param date : the date to test
	 * @param customerID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @param weekNo : the week when the product is on order
	 * @return boolean : true if we can put the product on stock and not charge washings,
	 * false otherwise
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean isProductInActiveSeasonChargedWashings(
			Date date,
			long customerID,
			long productID,
			long sizeDefinitionID,
			long finishingMethodID,
			int weekNo)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			String sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
								  "and SIZEDEFINITION_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ? ";
			// The finishing method filter is added only for IDs above 0. With 0 or less, all
			// finishing methods match and slot 6 is never bound.
			if (finishingMethodID > 0)
			{
				// Optimizer hint to use the index on PRODUCTLISTPERCUSTOMER
				sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ " + sqlStatement.substring(7) + " and FINISHINGMETHOD_ID = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setDate(4, date);
			stmt.setDate(5, date);

			if (finishingMethodID > 0)
			{
				stmt.setLong(6, finishingMethodID);
			}

			rs = stmt.executeQuery();
			// If no entry exists for the given size, the same statement is run once more with the
			// special size ID. Every parameter is rebound in the same slot order.
			if (!rs.next())
			{
				// try again, but search for "special size" instead of the specified size => ProductListItem with specialsize found
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				stmt.setLong(3, this.getSpecialSizeID()); // replace the given size with special size, search only once
				stmt.setDate(4, date);
				stmt.setDate(5, date);

				if (finishingMethodID > 0)
				{
					stmt.setLong(6, finishingMethodID);
				}
				DbUtils.close(rs);
				rs = stmt.executeQuery();

				if (!rs.next())
				{
					// With no product list entry for either size, the product is treated as not
					// charged, so the result is true.
					return true;
				}
			}

			// When several entries match, only the first row returned is used. The query has no
			// ORDER BY, so which row comes first is not fixed.
			long id = rs.getLong(1);
			sqlStatement = "select p.chargerentinactiveseason from PRODUCTLISTPERCUSTOMER p, seasontype t, season s, seasonweek w " +
									"where p.productlistpercustomer_id = ? " +
									"and p.seasontype_id = t.seasontype_id " +
									"and s.seasontype_id = t.seasontype_id " +
									"and w.season_id = s.season_id " +
									"and w.weeknumber = ? ";
				
			// The first statement is closed before stmt is reassigned, so the finally block only
			// has to close the second one.
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.setInt(2, weekNo);
			DbUtils.close(rs);
			rs = stmt.executeQuery();
			// If the week is not in any season of the entry's season type, or the flag is anything
			// but "Y", the result is true. Only a "Y" for this week gives false.
			if (!rs.next())
			{
				return true;
			}
			if (!"Y".equals(rs.getString(1)))
			{
				return true;
			}

			return false;
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
			// On SQL failure, the method defaults to not charging washings.
			return true;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Increments the minimum quantity on the productlistpercustomer when the quantity or an order
	 * is modified. The timestamp is also updated.
	 * 
	 * @param customerID
	 * @param productID
	 * @param sizeID
	 * @param finishingID
	 * @param qty
	 * @param dt
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateMinQtyInProductListPerCustomer(
			long customerID,
			long productID,
			long sizeID,
			long finishingID,
			int qty,
			Date dt)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		java.sql.PreparedStatement stmt = null;
		try
		{
			// This updates every active entry matching customer, product, size and finishing
			// method, not just one row. qty is added and may be negative.
			stmt = con.prepareStatement("update productlistpercustomer " +
										  "  set minimumquantity = minimumquantity + ?, systemuser_id = ?, timestamp = ? " +
										  "  where customer_id = ? " +
										    "    and product_id = ? " +
										    "    and sizedefinition_id = ? " +
										    "    and finishingmethod_id = ? " + 
										    "    and ? between dateactive and dateinactive " +
										    "    and minimumquantity != 0 " +  // don't increment minimum quantity if the quantity was previously zero
										    "    and billingmethod = 2 ");  // 2 = by minimum quantity
			stmt.setInt(1, qty);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, customerID);
			stmt.setLong(5, productID);
			stmt.setLong(6, sizeID);
			stmt.setLong(7, finishingID);
			stmt.setDate(8, dt);
			// The affected row count is ignored. When nothing matches, the call does nothing and
			// no error is reported.
			stmt.executeUpdate();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Loads some of the properties of the Product Layer that are being used when a Product List Per Customer item is
	 * being used on a manually created invoice.
	 * @param plpc Is the Product List Per Customer item, along with some of it's dependents,
	 * for which the other properties are loaded, i.e. translations, product group code and ID.
	 * @param plantLanguageID the language used as fallback for the translations
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadAdditionalInfoForManualInvoice (ProductListPerCustomer plpc, long plantLanguageID) throws ServerArchipelException
	{
		String productGroupDescription = null;
		String fmDescr = null;
		String sdDescr = null;
		Connection con = Transaction.getConnection();
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		String sqlStatement = null;
		// A customer without a language throws here, before the try block, so it is not handled by
		// ExceptionHandlerServer.
		long customerLanguageID = plpc.getCustomer().getLanguage().getID();
		// An empty ProductGroup is attached so the code can set values on it and the descriptions
		// can be added after the query without a null check.
		if (plpc.getProduct() != null && plpc.getProduct().getProductGroup() == null)
		{
			plpc.getProduct().setProductGroup(new ProductGroup());
		}
		try
		{
			sqlStatement =  "select PRODUCT.CODE, ";
			sqlStatement += getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(customerLanguageID)) + ", ";
			sqlStatement += getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(plantLanguageID)) + ", ";

			sqlStatement += " PRODUCT.SHORTDESCRIPTION, ";
			sqlStatement += " PRODUCT.RENTTURNOVERGROUP_ID, PRODUCT.WASHTURNOVERGROUP_ID, ";
			sqlStatement += " PRODUCT.REPLACEMENTTURNOVERGROUP_ID, PRODUCT.SALESTURNOVERGROUP_ID, ";

			sqlStatement += " PRODUCT.PRODUCTGROUP_ID, PRODUCTGROUP.CODE, ";

			sqlStatement += getCFsDescriptionSubSelect("PRODUCTGROUP.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(customerLanguageID)) + ", ";
			sqlStatement += getCFsDescriptionSubSelect("PRODUCTGROUP.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(plantLanguageID)) + ", ";

			// The "?" placeholders in these subselects are bound to slots 1 to 4. The finishing
			// method and size IDs must be set in this order: FM, FM, SD, SD. Then slot 5 is the
			// customer and slot 6 is the product.
			sqlStatement += getCFsDescriptionSubSelect("?", "FINISHINGMETHOD", String.valueOf(customerLanguageID)) + ", ";
			sqlStatement += getCFsDescriptionSubSelect("?", "FINISHINGMETHOD", String.valueOf(plantLanguageID)) + ", ";

			sqlStatement += getCFsDescriptionSubSelect("?", "SIZEDEFINITION", String.valueOf(customerLanguageID)) + ", ";
			sqlStatement += getCFsDescriptionSubSelect("?", "SIZEDEFINITION", String.valueOf(plantLanguageID)) + ", ";

			sqlStatement += " PRODUCT.PRODUCTGROUP_ID, PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID, ";
			sqlStatement += " PRODUCTGROUPPERCUSTOMER.CUSTOMCODE, PRODUCTGROUPPERCUSTOMER.CUSTOMDESCRITPION ";

			sqlStatement += " from PRODUCTGROUP, PRODUCT ";
			sqlStatement += " left join PRODUCTGROUPPERCUSTOMER on PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? ";
			sqlStatement += "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ";
			sqlStatement += " where PRODUCT.PRODUCT_ID = ? AND  PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getFinishingMethod().getID());
			stmt.setLong(2, plpc.getFinishingMethod().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, plpc.getSizeDefinition().getID());
			stmt.setLong(5, plpc.getCustomer().getID());
			stmt.setLong(6, plpc.getProduct().getID());

			rs = stmt.executeQuery();
			if (rs.next())
			{
				// Column 18 is the customer-specific product group ID from the left join. A null
				// there means the customer has no override, so the default group code and
				// description are used instead.
				rs.getLong(18);
				if (!rs.wasNull())
				{
					// Customer specific product group code and description
					plpc.getProduct().getProductGroup().setCode(rs.getString(19));
					productGroupDescription = rs.getString(20);
				}
				// Customer-set custom code and description take precedence. Blank values are
				// replaced by the product code, then the customer-language description, then the
				// plant-language description.
				if (plpc.getCustomCode() == null || "".equals(plpc.getCustomCode().trim()))
					plpc.setCustomCode(rs.getString(1));
				if (plpc.getCustomDescription() == null || "".equals(plpc.getCustomDescription().trim()))
					plpc.setCustomDescription(rs.getString(2));
				// Fall back to the plant language description
				if (plpc.getCustomDescription() == null || "".equals(plpc.getCustomDescription().trim()))
					plpc.setCustomDescription(rs.getString(3));
				// If every source is blank, a single space is stored so the custom description is
				// never null or empty.
				if (plpc.getCustomDescription() == null || "".equals(plpc.getCustomDescription()))
					plpc.setCustomDescription(" ");

				plpc.getProduct().setShortDescription(rs.getString(4));
				// Fallback order for the group code: customer override first, then
				// PRODUCTGROUP.CODE. The group description falls back from the override to the
				// customer language, then to the plant language.
				if (plpc.getProduct().getProductGroup().getCode() == null || "".equals(plpc.getProduct().getProductGroup().getCode().trim()))
					plpc.getProduct().getProductGroup().setCode(rs.getString(10));

				if (productGroupDescription == null || "".equals(productGroupDescription.trim()))
					productGroupDescription = rs.getString(11);
				if (productGroupDescription == null || "".equals(productGroupDescription.trim()))
					productGroupDescription = rs.getString(12);

				fmDescr = rs.getString(13);
				if (fmDescr == null || "".equals(fmDescr.trim()))
					fmDescr = rs.getString(14);

				sdDescr = rs.getString(15);
				if (sdDescr == null || "".equals(sdDescr.trim()))
					sdDescr = rs.getString(16);

				plpc.getProduct().getProductGroup().setID(rs.getLong(17));
				rs.close();
				stmt.close();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// This runs even when no row was found or an exception was handled. In that case null
		// descriptions are added.
		plpc.getProduct().getProductGroup().addDescription(new DescriptionObject(' ', null, productGroupDescription));
		plpc.getSizeDefinition().addDescription(new DescriptionObject(' ', null, sdDescr));
		plpc.getFinishingMethod().addDescription(new DescriptionObject(' ', null, fmDescr));
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPDProductListPerCustomer#getFirstActiveProductListPerCustomer(long, long, int, long, long)
	 */
	@Override
	public ProductListPerCustomer getFirstActiveProductListPerCustomer (long customerID, long productID, int billingMethod, long sizeDefinitonID, long fmID) throws ServerArchipelException
	{
		return getFirstActiveProductListPerCustomer(customerID, productID, billingMethod, sizeDefinitonID, fmID, null);
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPDProductListPerCustomer#getFirstActiveProductListPerCustomer(long, long, int, long, long, java.sql.Date)
	 */
	@Override
	public ProductListPerCustomer getFirstActiveProductListPerCustomer (long customerID, long productID, int billingMethod, long sizeDefinitonID, long fmID, Date invoiceDate) throws ServerArchipelException
	{
		// invoiceDate is not passed on; this overload forwards null for it.
		return getFirstActiveProductListPerCustomer(customerID, productID, billingMethod, sizeDefinitonID, fmID, null, false);
	}

}
