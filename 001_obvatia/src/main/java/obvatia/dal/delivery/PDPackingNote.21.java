package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

	/**
	 * Returns the first content row of the line whose quantity is exactly 1 when getBoxProduct is
	 * true, and greater than 1 otherwise. Returns null when no row matches or the query fails.
	 */
	private PackContents getPackContentsForWiperStickers(long packingNoteLineID
	, boolean getBoxProduct)
		throws ServerArchipelException
	{
		Connection  conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet   rs = null;
		PackContents pc = null;
		try
		{
			String sqlStatement =
				"select box.product_id, box.finishingmethod_id, box.quantity, "
				+ "\n        (select pd.description from product_desc pd where pd.product_id = box.product_id and pd.language_id = ?), "
				+ "\n        (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = box.finishingmethod_id and fd.language_id = ?) "
				+ "\n from packingnotelinecontent box "
				+ "\n where box.packingnoteline_id = ? and box.quantity "
				+ (getBoxProduct ? " = 1 " : " > 1 ")
				+ " ";
			stmt = conn.prepareStatement(sqlStatement);// Parameters start with 1
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, packingNoteLineID);

			rs = stmt.executeQuery();
			if (rs.next())
			{
				idx = 1;
				pc = new PackContents();
				pc.setProduct(new Product(rs.getLong(idx++)));
				pc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				pc.setAmount(rs.getInt(idx++));
				pc.getProduct().addDescription(
					new DescriptionObject('X'
					, getSession().getCurrentLanguage()
					, rs.getString(idx++)));
				pc.getFinishingMethod().addDescription(
					new DescriptionObject('X'
					, getSession().getCurrentLanguage()
					, rs.getString(idx++)));
			}
		}
		catch (Exception e)
		{
			// If the handler returns rather than throwing, the method returns pc. That is null, or
			// partly filled when the failure came midway through reading the row.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return pc;
	}

	@Override
	public ArrayList getPackingNotesForWiperStickerBDE(ArrayList packingNoteIDs)
		throws ServerArchipelException
	{
		if ((packingNoteIDs == null) || (packingNoteIDs.isEmpty()))
		{
			// A null or empty id list returns null, not an empty list. A query that matches no
			// rows also returns null.
			return null;
		}

		Connection  conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet   rs = null;
		String      sqlStatement;
		ArrayList result = null;
		try
		{
			sqlStatement =
				"select l1.language_id, pl.language_id "
				+ "\n from languages l1, businessunit bu, plant pl "
				+ "\n where l1.code = 'NL_NL' "
				+ "\n       and bu.businessunit_id = ? "
				+ "\n       and bu.plant_id = pl.plant_id "
				+ "";
			stmt = conn.prepareStatement(sqlStatement);// Parameters start with 1
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			long languageID = -1;
			idx = 1;
			if (rs.next())
			{
				// The first column is the language id of the 'NL_NL' language, and the second is
				// the plant's. The plant language is used only when the first is SQL NULL. If
				// there is no row, languageID stays -1, and the description subqueries then return
				// null.
				languageID = rs.getLong(idx++);
				if (rs.wasNull())
				{
					languageID = rs.getLong(idx++);
				}
			}
			// This statement is closed here so that stmt can be reused for the main query. The
			// finally block closes only the last statement.
			DbUtils.close(rs, stmt);

			sqlStatement =
				"select pn.packingnote_id, pn.notenumber, rc.routecontrol_id, rc.drivingdate, "
				+ "\n        r.route_id, r.routenumber, r.drivingday_id, "
				+ "\n        pn.deliverypoint_id, pn.deliverydate, pn.week, pn.daynumber, "
				+ "\n        dp.deliveryaddress_id, c.customer_id, c.customernumber, c.name, "
				+ "\n        a.street, a.zipcode, a.city, a.state, a.county, a.street2, a.housenumber, a.housenumberext, "
				+ "\n        st.status_id, st.code, "
				+ "\n        boxline.packingnoteline_id, boxline.product_id, boxp.code, "
				+ "\n        (select pd.description from product_desc pd where pd.product_id = boxline.product_id and pd.language_id = ?), "
				+ "\n        boxline.finishingmethod_id, "
				+ "\n        (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = boxline.finishingmethod_id and fd.language_id = ?), "
				+ "\n        boxline.tobedeliveredamount, boxline.deliveredamount, "
				+ "\n        wiperline.packingnoteline_id, wiperline.product_id, wiperp.code, "
				+ "\n        (select pd.description from product_desc pd where pd.product_id = wiperline.product_id and pd.language_id = ?), "
				+ "\n        wiperline.finishingmethod_id, "
				+ "\n        (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = wiperline.finishingmethod_id and fd.language_id = ?), "
				+ "\n        wiperline.tobedeliveredamount, wiperline.deliveredamount  "
				+ "\n from packingnote pn, status st, routecontrol rc, route r, deliverypoint dp, address a, customer c, "
				+ "\n      packingnoteline boxline, product boxp, "
				+ "\n      packingnoteline wiperline, product wiperp, finishingmethod wiperfm, sizedefinition wipersz "
				+ "\n where pn.deliverypoint_id = dp.deliverypoint_id "
				+ "\n       and dp.deliveryaddress_id = a.address_id "
				+ "\n       and dp.customer_id = c.customer_id "
				+ "\n       and pn.status_id = st.status_id "
				+ "\n       and pn.routecontrol_id = rc.routecontrol_id "
				+ "\n       and rc.route_id = r.route_id "
				+ "\n       and pn.packingnote_id = boxline.packingnote_id  "
				+ "\n       and boxline.product_id = boxp.product_id "
				+ "\n       and boxp.putuptype = 3 "
				+ "\n       and pn.packingnote_id = wiperline.packingnote_id "
				+ "\n       and wiperline.product_id = wiperp.product_id "
				+ "\n       and wiperline.finishingmethod_id = wiperfm.finishingmethod_id "
				+ "\n       and wiperline.sizedefinition_id = wipersz.sizedefinition_id "
				+ "\n       and wipersz.code = boxp.code "
				// Status 10/20 with an amount still to deliver, or status 30 with a delivered amount
				+ "\n       and ((st.code in ('10', '20') and boxline.tobedeliveredamount > 0) or \n            (st.code = '30' and boxline.deliveredamount > 0)) "
				+ "\n       and boxline.packingnoteline_id != wiperline.packingnoteline_id "
				+ "\n       and pn.packingnote_id in ( "
				// ids
				;
			// The ids are put directly into the SQL text as long values. Every element must be a
			// Long, or the cast throws. For example, [5, 9] becomes "5, 9  ".
			StringBuilder resultSqlStmt = new StringBuilder("");
			// The separator and padding are added inside the loop: every id except the last gets
			// ", ". This keeps the IN list free of a trailing comma.
			for (int i = 0; i < packingNoteIDs.size(); i++)
			{
				if (i < (packingNoteIDs.size() - 1))
				{
					ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt
					, new String[] {
						((Long) packingNoteIDs.get(i)).longValue() + ", "});
				}
				else
				{
					ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt
					, new String[] {
					((Long) packingNoteIDs.get(i)).longValue() + "  "});
				}
			}
			sqlStatement = sqlStatement + resultSqlStmt.toString() + " ) "
				+ " ORDER BY r.routenumber, pn.packingnote_id ";

			stmt = conn.prepareStatement(sqlStatement);// Parameters start with 1
			idx = 1;
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			rs = stmt.executeQuery();

			long prevPackingNoteID = -1;
			long id = -1;
			PackingNote pn = null;
			PackingNoteLine boxLine = null;
			PackingNoteLine wiperLine = null;
			int toBeDelAmt = 0;
			int delAmt = 0;
			while (rs.next())
			{
				idx = 1;
				id = rs.getLong(idx++);
				// Rows come ordered by route number, then packing note id, so all rows of one note
				// are adjacent and a change of id starts a new note. The note's header columns are
				// read only once per note.
				if (id != prevPackingNoteID)
				{
					pn = new PackingNote(id);
					pn.setAllPackingNoteLines(new ArrayList());
					idx = 2;
					pn.setNoteNumber(rs.getLong(idx++));
					pn.setRouteControl(new RouteControl(rs.getLong(idx++)));
					pn.getRouteControl().setDrivingDate(rs.getDate(idx++));
					pn.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
					pn.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
					pn.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
					pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
					pn.setDeliveryDate(rs.getDate(idx++));
					pn.setWeek(rs.getInt(idx++));
					pn.setDayNumber(rs.getInt(idx++));
					pn.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(idx++)));
					pn.getDeliveryPoint().setCustomer(new Customer(rs.getLong(idx++)));
					pn.getDeliveryPoint().getCustomer().setNumber(rs.getLong(idx++));
					pn.getDeliveryPoint().getCustomer().setName(rs.getString(idx++));
					pn.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
					pn.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
					pn.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
					pn.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(idx++));
					pn.getDeliveryPoint().getDeliveryAddress().setCounty(rs.getString(idx++));
					pn.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(idx++));
					// From here on, id holds the house number, not the packing note id. So
					// prevPackingNoteID stays as the note id only for notes whose rows continue on
					// the else branch.
					id = rs.getLong(idx++);
					if (rs.wasNull())
					{
						pn.getDeliveryPoint().getDeliveryAddress().setHouseNr(-1L);
					}
					else
					{
						pn.getDeliveryPoint().getDeliveryAddress().setHouseNr(id);
					}
					pn.getDeliveryPoint().getDeliveryAddress().setHouseNrExt(rs.getString(idx++));
					pn.setStatus(new Status(rs.getLong(idx++)));
					pn.getStatus().setCode(rs.getString(idx++));
				}
				else
				{
					// Column 26 is boxline.packingnoteline_id; the 25 packing-note columns before
					// it are read only for the first row of each note. Adding a column ahead of it
					// means updating this index.
					idx = 26;
				}
				boxLine = new PackingNoteLine(rs.getLong(idx++));
				boxLine.setProduct(new Product(rs.getLong(idx++)));
				boxLine.getProduct().setCode(rs.getString(idx++));
				// The query keeps only box products with putuptype 3, so that value is set
				// directly instead of being read. Wiper lines get 0.
				boxLine.getProduct().setPutUpType(3);
				boxLine.getProduct().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				boxLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				boxLine.getFinishingMethod().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				toBeDelAmt = rs.getInt(idx++);
				delAmt = rs.getInt(idx++);
				// When status PN = 20 or 10, then boxline->ToBeDeliveredAmount = Stickers needed amount.
				// Else the boxline->DeliveredAmount = stickers needed amount.
				if (pn.getStatus().getCode().equals("20")
						|| pn.getStatus().getCode().equals("10"))
				{
					boxLine.setToBeDeliveredAmount(toBeDelAmt);
				}
				else
				{
					boxLine.setToBeDeliveredAmount(delAmt);
				}
				pn.getAllPackingNoteLines().add(boxLine);

				wiperLine = new PackingNoteLine(rs.getLong(idx++));
				wiperLine.setProduct(new Product(rs.getLong(idx++)));
				wiperLine.getProduct().setCode(rs.getString(idx++));
				wiperLine.getProduct().setPutUpType(0);
				wiperLine.getProduct().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				wiperLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wiperLine.getFinishingMethod().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				toBeDelAmt = rs.getInt(idx++);
				delAmt = rs.getInt(idx++);
				// When status PN = 20 or 10, then wiperline->ToBeDeliveredAmount = Stickers needed amount.
				// Else the wiperline->DeliveredAmount = stickers needed amount.
				if (pn.getStatus().getCode().equals("20")
						|| pn.getStatus().getCode().equals("10"))
				{
					wiperLine.setToBeDeliveredAmount(toBeDelAmt);
				}
				else
				{
					wiperLine.setToBeDeliveredAmount(delAmt);
				}
				pn.getAllPackingNoteLines().add(wiperLine);

				if (result == null)
				{
					result = new ArrayList();
				}
				// The same PackingNote object is added again for each further row of that note. A
				// note with three box/wiper pairs appears three times in the result.
				result.add(pn);
				prevPackingNoteID = id;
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
		return result;
	}

	/**
	 * Returns true if another packing note of the same customer with status 10 or 20 exists on the same delivery date.
	 */
	@Override
	public boolean existOtherPNNotCompleted(long packingNoteID
	, List<String> packingNoteForConsignmentFound
	, String pnReferenceNumber)
		throws ServerArchipelException
	{
		Connection  conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet   rs = null;
		try
		{
			String sqlStatement =
				"select c.consignmentnotelevel "
				+ "   from customer c, department dept, distributionpoint dip, packingnote p "
				+ " where p.packingnote_id = ? "
				+ "   and dip.distributionpoint_id = p.distributionpoint_id "
				+ "   and dip.department_id = dept.department_id "
				+ "   and dept.customer_id = c.customer_id "
				+ (pnReferenceNumber != null ? " and p.referencenumber = ? " : "")
				+ "";
			stmt = conn.prepareStatement(sqlStatement);// Parameters start with 1
			stmt.setLong(1, packingNoteID);
			if (pnReferenceNumber != null)
			{
				stmt.setString(2, pnReferenceNumber);
			}

			rs = stmt.executeQuery();
			// If there is no customer row, the method reports true. A reference number that does
			// not match also lands here. A consignment note level of 0 also returns true, before
			// any search is made.
			if (!rs.next())
			{
				return true;
			}
			int consignmentNoteLevel = rs.getInt(1);
			if (consignmentNoteLevel == 0)
			{
				return true;
			}
			DbUtils.close(rs, stmt);

			String packingNoteIDNotIn = "";
			{
				StringBuilder result = new StringBuilder("");
				if ((packingNoteForConsignmentFound != null)
						&& (!packingNoteForConsignmentFound.isEmpty()))
				{
					Iterator<String> it = packingNoteForConsignmentFound.iterator();
					while (it.hasNext())
					{
						// Only numeric ids go into the SQL text
						ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {
								Long.parseLong(it.next().trim()) + ", "});
					}
				}
				// The "-1" ends the list even when it is empty, so "not in (...)" is always valid
				// SQL. For ["12", " 7"] the list becomes "12, 7, -1". Parsing as long means only
				// numeric ids are accepted; a non-numeric entry throws and leads to the catch.
				packingNoteIDNotIn += result.toString() + "-1";
			}

			sqlStatement =
				"select min(other.packingnote_id) "
				+ "  from packingnote orig, packingnote other, department dept, distributionpoint dip, department depto, distributionpoint dipo "
				+ " where orig.packingnote_id = ? "
				+ "   and orig.packingnote_id <> other.packingnote_id "
				+ "   and (other.origin = 0 "
				+           " or other.origin = 2) "
				+ "   and dip.distributionpoint_id = orig.distributionpoint_id "
				+ "   and dip.department_id = dept.department_id "
				+ "   and other.distributionpoint_id = dipo.distributionpoint_id "
				+ "   and dipo.department_id = depto.department_id "
				+ "   and dept.customer_id = depto.customer_id "
				+ "   and orig.deliverydate = other.deliverydate "
				+ (pnReferenceNumber != null ? "and orig.referencenumber = other.referencenumber" : "")
				+ "   and other.status_id in ( "
				+ appServerCache.getStatusID("PN", "10", getSession().getLocale())
				+ " , "
				+ appServerCache.getStatusID("PN", "20", getSession().getLocale())
				+ " ) "
				+ "";
			sqlStatement += " and other.packingnote_id not in (" + packingNoteIDNotIn + ")";
			// Level 2 narrows the match to the same department, and level 3 to the same delivery
			// point. Any other non-zero level matches across the whole customer.
			if (consignmentNoteLevel == 2)
			{
				sqlStatement += " and dept.department_id = depto.department_id ";
			}
			else if (consignmentNoteLevel == 3)
			{
				sqlStatement += " and other.deliverypoint_id = orig.deliverypoint_id ";
			}
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			rs = stmt.executeQuery();
			// min() always yields one row, and it is NULL when nothing matched. getLong then
			// returns 0, so the id > 0 test decides the result.
			if (!rs.next())
			{
				return false;
			}
			long id = rs.getLong(1);
			if (id > 0)
			{
				return true;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// After any failure, the method reports that another unfinished note exists.
			return true;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	private String getTextToExport(String originalText)
	{
	    return ABSStringUtils.formatXMLString(originalText);
	}

	private String getNameValue(String name, String value)
	{
	    if (value == null)
	    {
	        value = "";
	    }
	    value = getTextToExport(value);

	    // The quotes are emitted as backslash plus quote, for example ' code=\"A\"'. The value is
	    // escaped by formatXMLString after null is turned into "".
	    return " " + name + "=\\\"" + value + "\\\"";
	}

	private double getPickQtySER(long serID, PreparedStatement stmt)
		throws ServerArchipelException
	{
		ResultSet result = null;
		// The result stays -1 when the statement returns no row. The caller owns the statement and
		// keeps it open; only the result set is closed here.
		double pickQty = -1;
		try
		{
			stmt.setLong(1, serID);
			result = stmt.executeQuery();
			if (result.next())
			{
				pickQty = result.getDouble(1);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(result);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return pickQty;
	}

}
