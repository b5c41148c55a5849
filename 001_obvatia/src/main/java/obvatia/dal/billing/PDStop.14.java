package obvatia.dal.billing;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for stops. Holds queries that look up stops, invoice headers and
 * route details for route controls, customers and delivery notes, plus a few update and
 * existence checks.
 */
@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop
{
	
	/**
	 * Sets the route that was selected manually for an undelivered stop, read from the stop's route transaction.
	 */
	private void setRouteControlSelectedFromRouteTransaction(Stop stop)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"select r.ROUTENUMBER, r.ROUTECODE, rc.DRIVINGDATE, r.DESCRIPTION \n" +
				"  from routetransaction rt, routetransactiontype rtt, routeControl rc, route r\n" +
				" where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
				"   and rtt.routetransactiontype_id = ?\n" +				
				"   and rt.stop_id = ?\n" +
				"   and rt.numbervalue3 = rc.routecontrol_id \n" +
				"    and rc.route_id = r.route_id";
			stmt = con.prepareStatement(sqlStatement);			
			// Route transaction type 202 is the type whose numbervalue3 holds the route control of
			// the manual selection.
			stmt.setLong(1, 202L);
			stmt.setLong(2, stop.getID());
			rs = stmt.executeQuery();
			// Only the first row is used; with no row the stop is left unchanged.
			if (rs.next())
			{
				// The DTO gets id -1 and only carries display values of the route.
				DTORoute dtoRoute = new DTORoute(-1L);
				dtoRoute.setNumber(rs.getInt(1));
				dtoRoute.setRouteCode(rs.getString(2));
				Date drivingDate = rs.getDate(3);
				if (drivingDate != null)
				{
					String dayOfTheWeek = ABSDateUtils.getDayOfTheWeek(ABSDateUtils.getABSDayOfWeek(drivingDate));
					// Capitalises the first letter and lowercases the rest, e.g. "MONDAY" becomes
					// "Monday"; an empty day name would throw here.
					dayOfTheWeek = dayOfTheWeek.substring(0, 1).toUpperCase() + dayOfTheWeek.substring(1).toLowerCase();
					dtoRoute.setDrivingDateDayOfWeek(dayOfTheWeek);
				}
				else
				{
					dtoRoute.setDrivingDateDayOfWeek("");
				}
				dtoRoute.setDescription(rs.getString(4));
				stop.setManualRouteSelectedInRouteCheckInForUndeliveredStop(dtoRoute);
			}
		}
		catch (RuntimeException re)
		{
			throw re;		
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);		
			return;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public Stop getFirstStopForRouteControlAndCustomer(long customerID, long routeControlID) 
	throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"select st.stop_id, st.stopnumber\n" +
				"  from stop st, routecontrol rc\n" +
				" where st.routecontrol_id = rc.routecontrol_id\n" +
				"   and st.customer_link_id = ?\n" +
				"   and rc.routecontrol_id = ?\n" +
				" order by st.stop_id\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeControlID);
			rs = stmt.executeQuery();
			// Rows are ordered by stop_id, so the stop with the lowest id is taken as the first
			// one.
			if (!rs.next())
				return null;
			Stop stop = new Stop(rs.getLong(1));
			stop.setStopNumber(rs.getInt(2));
			return stop;
		}
		catch (RuntimeException re)
		{
			throw re;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * Laden der Kunden Informationen zu einem stop
	 * @param stopID  stop_id
	 * @return stop mit den Kundeninformationen
	 * @throws ServerArchipelException
	 */
	@Override
	public Stop getCustomerForStop(long stopID) throws ServerArchipelException
	{
		// Ids of zero or below are not looked up and give null.
		if (stopID <= 0)
			return null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"select st.stopnumber, cl.customer_link_id, cl.customernumber, cl.name from stop st, customer_link cl\n" +
				"where st.customer_link_id = cl.customer_link_id\n" +
				"and st.customer_link_id = cl.customer_link_id\n" +
				"and st.stop_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);			 
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;		
			Stop st = new Stop(stopID);
			st.setStopNumber(rs.getInt(1));			
			st.setCustomer(new Customer(rs.getLong(2)));
			st.getCustomer().setNumber(rs.getLong(3));
			st.getCustomer().setName(rs.getString(4));
			return st;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);		
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	

	@Override
	public void updateStopsForReplacedPerson(long contactPersonID, long replaceContactPersonID) 
	throws ServerArchipelException 
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try
		{
			sqlStatement = "update stop r\n" +
					"   set r.contactperson_id = ?\n" +
					" where r.contactperson_id = ?\n" +
					"   and r.routecontrol_id in\n" +
					"       (select routecontrol_id\n" +
					"          from routecontrol r\n" +
					"         where r.drivingdate > trunc(sysdate))";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);		
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}	
	
	private List<InvoiceHeader> getInvoiceHeaderForStopAndCustomer(long routeControlID, long customerID)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		List<InvoiceHeader> invoiceHeaderList = new ArrayList<InvoiceHeader>();
		try
		{
			String sqlStatement = 
				"select IH.INVOICEHEADER_ID, " +
		       	"       IH.INVOICENUMBER, " +
		       	"       IH.SETTLEMENTREJECTREASON, " +
		       	"       IH.STATUS_ID, " +
		       	"       (select S.CODE " +
				"\t\t\t\t\t from STATUS S " +
				"\t\t\t\t\twhere S.STATUS_ID = IH.STATUS_ID), " +
				getCFsDescriptionSubSelect("IH.STATUS_ID", "STATUS", String.valueOf(getSession().getCurrentLanguage().getID())) +
				"  from INVOICEHEADER IH " +
				" where IH.ROUTECONTROL_ID = ? " +   
				"   and IH.DELTOCUSTOMER_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				int index = 1;
				InvoiceHeader invoiceHeader = new InvoiceHeader(rs.getLong(index++));
				invoiceHeader.setInvoiceNumber(rs.getLong(index++));
				int settlementRejectReason = rs.getInt(index++);
				// A null settlement reject reason is stored as -999 so it is not confused with 0.
				invoiceHeader.setSettlementRejectReason(!rs.wasNull() ? settlementRejectReason : -999);
				invoiceHeader.setStatus(new Status(rs.getLong(index++)));
				invoiceHeader.getStatus().setCode(rs.getString(index++));
				// The description column is the last one, so index is read without increment; the
				// description is tied to the session's current language, the same one used in the
				// sub-select.
				invoiceHeader.getStatus().setAllDescriptions(Arrays.asList(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index))));
				invoiceHeaderList.add(invoiceHeader);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);		
			// On a handled error the rows read so far are still returned.
			return invoiceHeaderList;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}			
		return invoiceHeaderList;
	}


	private int getNumberOfInvoiceHeadersForStopAndCustomer(long routeControlID, long customerID)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		try
		{
			String sqlStatement = 
				"select count(IH.INVOICEHEADER_ID) " +
				"  from INVOICEHEADER IH " +
				" where IH.ROUTECONTROL_ID = ? " +   
				"   and IH.DELTOCUSTOMER_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			// count always yields one row, so the zero branch only covers an empty result set.
			return rs.getInt(1);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);		
			return 0;		
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}	
	}
	

	@Override
	public ArrayList<InvoiceHeader> getInvoiceHeadersForChangePO(long routeControlID, long customerID)
	throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Capacity 2 is only an initial size; more headers are still added.
		ArrayList<InvoiceHeader> invoiceHeaders = new ArrayList<InvoiceHeader>(2);
		try
		{
			final String sqlStatement = 
			  "select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, IH.PAYTHISAMOUNT, IH.PREBILLAMOUNT, IH.STATUS_ID, IH.TOTALAMOUNTEXCLVAT, " +
			  " IHEI.LOCKANDAUTOSETTLEONRA, IH.ADJUSTMENTREASON_ID, IH.TIMESTAMP " +
			  "  from INVOICEHEADER IH left outer join INVOICEHEADEREXTRAINFO IHEI " + 
			  "  on IH.INVOICEHEADER_ID = IHEI.INVOICEHEADER_ID " +
			  " where IH.ROUTECONTROL_ID = ? " +   
			  "   and IH.DELTOCUSTOMER_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			
			IPDContractPurchaseOrder pdContractPurchaseOrder = (IPDContractPurchaseOrder) getPersistenceDelegateByPO(ContractPurchaseOrder.class);
			while (rs.next())
			{
				index = 1;
				InvoiceHeader invoiceHeader = new InvoiceHeader(rs.getLong(index++));
				invoiceHeader.setInvoiceNumber(rs.getLong(index++));
				invoiceHeader.setInvoiceDate(rs.getDate(index++));
				invoiceHeader.setPayThisAmount(rs.getDouble(index++));
				invoiceHeader.setPreBilledAmount(rs.getDouble(index++));
				invoiceHeader.setStatus(new Status(rs.getLong(index++)));
				invoiceHeader.setTotalAmountExclVAT(rs.getDouble(index++));
				// A missing extra-info row (outer join) reads as null and so counts as not locked.
				invoiceHeader.setLockAndAutoSettleOnRA("Y".equals(rs.getString(index++)));

				long reasonId = rs.getLong(index++);
				// A null adjustment reason becomes ReasonCode -1.
				if (rs.wasNull())
					reasonId = -1L;
				invoiceHeader.setAdjustmentReason(new ReasonCode(reasonId));
				invoiceHeader.setTimestamp(rs.getTimestamp(index));
				// One more query per invoice header, run while this result set is still open.
				invoiceHeader.setDummyPurchaseOrder(pdContractPurchaseOrder.getPurchaseOrderForInvoice(invoiceHeader.getID()));
				invoiceHeaders.add(invoiceHeader);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			// On a handled error the caller gets null, not the partial list.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return invoiceHeaders;
	}	
	
	/**
	 * Read the stop that belongs to the given route control and the customer of the delivery note.
	 * @param rc
	 * @param cdn
	 * @return the stop, or null if none is found
	 * @throws ServerArchipelException
	 */
	@Override
	public Stop getStopForCDN(RouteControl rc, ClientDeliveryNote cdn) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		//Dies wird benoetigt, um in einem ersten SQL Statement einen Stop zu finden,
		//der Mehrere CDNs haben darf aber nur einer Lieferadresse (DP) zugeordnet ist
		String sqlStatement =
			"SELECT s.stop_id, s.stopnumber " +
			"  FROM stop s " +
			" WHERE s.routecontrol_id = ? " +
			"   AND S.CUSTOMER_LINK_ID = ? " +
			"   AND S.DELIVERYPOINT_ID = ? " +
			"UNION SELECT s.stop_id, s.stopnumber " +
			"  FROM stop s " +
			" WHERE s.routecontrol_id = ? " +
			"   AND S.CUSTOMER_LINK_ID = ? " +
			"   AND S.DELIVERYPOINT_ID IS NULL ";
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, rc.getID());
			stmt.setLong(idx++, cdn.getCustomer().getID());
			// The delivery note must have a customer and a delivery point; a null one throws
			// inside the try and ends in the handler, returning null.
			stmt.setLong(idx++, cdn.getDeliveryPoint().getID());
			
			// The second branch repeats the route control and customer values, so the parameters
			// are five, not three.
			stmt.setLong(idx++, rc.getID());
			stmt.setLong(idx++, cdn.getCustomer().getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new Exception("Could not find stop for cdn");
			
			final Stop stop = new Stop(rs.getLong(1));
			stop.setStopNumber(rs.getInt(2));
			return stop;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);		
			return null;		
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}	
	}


	@Override
	public ArrayList<SendReportsByEmail.POEmailEntity> getStopsForContainerUsageReport(long plantID)
	throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<SendReportsByEmail.POEmailEntity> stops = new ArrayList<SendReportsByEmail.POEmailEntity>();
		try
		{
			final String sqlStatement = 
				"select s.stop_id, " +
				"       s.stopnumber, " +
				"       s.emailstatuscntusagerpt, " +
				"       nvl(dp.contactperson_id, c.cntusagereportcontactperson_id), " +
				"       rc.routecontrol_id, " +
				"\t\t\t\tc.customer_id, " +
				"       c.customernumber, " +
				"       c.name " +
				"  from stop s " +
				"  left outer join deliverypoint dp on s.deliverypoint_id = dp.deliverypoint_id " +
				"  , routecontrol rc, route r, customer c " +
				" where s.routecontrol_id = rc.routecontrol_id " +
				"   and rc.route_id = r.route_id " +
				"   and s.customer_link_id = c.customer_id " +
				"   and s.emailstatuscntusagerpt in (?, ?) " +
				"   and rc.pocketpcstatus = ? " +
				"   and rc.emailstatuscntusagerpt in (?, ?) " +
				"   and s.status not in (?, ?) " +
				"   and rc.plant_id = ? " +
        " order by rc.drivingdate, r.routenumber, s.stopnumber";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Seven status values in the order of the placeholders: stop email status 1 or 2,
			// route control pocket PC status 2, route control email status 1 or 2, and stop status
			// not 1 or 2.
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			stmt.setLong(idx++, plantID);
			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				idx = 1;
				long id = rs.getLong(idx++);
				int stopNumber = rs.getInt(idx++);
				int emailStatusCNTUsageRpt = rs.getInt(idx++);
				long contactPersonId = rs.getLong(idx++);
				ContactPerson contactPerson = null;
				// wasNull refers to the contact person column just read, so the check must stay
				// directly after that getLong.
				if (!rs.wasNull())
				{
					contactPerson = new ContactPerson(contactPersonId);
					genericLoadInfo(contactPerson);
				}
				long routeControlID = rs.getLong(idx++);
				long customerID = rs.getLong(idx++);
				long customerNumber = rs.getLong(idx++);
				String customerName = rs.getString(idx++);
				SendReportsByEmail.POEmailEntity stopEmailEntity = new SendReportsByEmail.POEmailEntity(
						id,
						stopNumber,
						customerNumber,
						customerName,
						contactPerson == null ? -999L: contactPerson.getContactPersonNumber(), 
						contactPerson == null ? null: contactPerson.getName(), 
						contactPerson == null ? null: contactPerson.getEMail(), 
						emailStatusCNTUsageRpt == 2, 
						-1);
				stopEmailEntity.setRouteControlID(routeControlID);
				stopEmailEntity.setCustomerID(customerID);
				stops.add(stopEmailEntity);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			// On a handled error the caller gets null, not an empty list.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return stops;
	}

	@Override
	public void updateStopForPDFCntUsageReportGeneration(long stopId, String pdfDocCntRpt) 
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try
		{
			sqlStatement =
				"update stop s " +
        "   set s.emailstatuscntusagerpt = ?, " +
        "       s.pdfdoccntrpt = ?, " +
        "       s.systemuser_id = ?, " +
        "       s.timestamp =? " +
        "  where s.stop_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Sets the stop's email status to 2, the value the container usage report query
			// matches together with 1.
			stmt.setInt(idx++, 2);
			stmt.setString(idx++, pdfDocCntRpt);
			stmt.setLong(idx++, getSysUserID());
			// The timestamp is the application server's clock, not the database time.
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, stopId);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}	

	@Override
	public boolean existsManualStopForRouteStop(long routeStopID, long routeControlID) 
	throws ServerArchipelException 
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"select 1\n" +
				" from stop s " +
				"  join routecontrol rc on s.routecontrol_id=rc.routecontrol_id " +
				" and s.routestop_id = ? " +
				" and s.routecontrol_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStopID);
			stmt.setLong(2, routeControlID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e); 
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}


	@Override
	public boolean routeControlHasOnlyPickUpStops(long routeControlID)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"SELECT ST.STOPTYPE  " +
				" FROM STOP ST " +
				" WHERE ST.ROUTECONTROL_ID = ? " +
   			"   AND ST.STATUS NOT IN (?, ?, ?) ";
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			// Statuses 1, 2 and 4 are left out, so stops in those states do not decide the answer.
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// stop type 2 is a pick-up stop
				if (rs.getInt(1) != 2)
					return false; 
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e); 
			// On a handled error the answer is false, the same as when a non-pick-up stop is
			// found.
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// An empty result (no stops in the route control, or all filtered out by status) also
		// yields true, so a route control with no counted stops reports as pick-up only.
		return true;
	}
}
