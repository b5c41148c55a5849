package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {
	private IPDDistributionPoint	pdDistributionPoint;
	private IPDWearerEmpPrice		pdWearerEmpPrice;
	
	/**
	 * An overloaded version that accepts a Connection.
	 */
	public void createLink(Connection		con,
						   WearerEmployment wearerEmployment,
						   long				sysUserID)
	throws ServerArchipelException {
		PreparedStatement stmt = null;
		
		try {
			stmt = con.prepareStatement
				("insert into weareremployment_link ( "
					+ "	weareremployment_link_id, "
					+ "	weareremployment_id, "
					+ "	distributionpoint_link_id, "
					+ "	sequencenumber, "
					+ "	wearernumber, "
					+ "	wearername, "
					+ "	wearersearchname, "
					+ "	systemuser_id, "
					+ "	timestamp) "
					+ "	values ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ");
			createLink (stmt, wearerEmployment, sysUserID);
		} catch (Exception e) {
			// Notify exception handler
			ExceptionHandlerServer.handle(e);
		} finally {
			// Cleanup
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				// Notify exception handler
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * Binds the nine insert parameters in column order. The employment ID fills both the link ID
	 * and the employment ID. The statement is executed and closed here, so each statement serves
	 * one insert only.
	 */
	public void createLink(PreparedStatement stmt, WearerEmployment wearerEmployment, long sysUserID)
	throws SQLException {
		stmt.setLong		(1, wearerEmployment.getID());
		stmt.setLong		(2, wearerEmployment.getID());
		stmt.setLong		(3, wearerEmployment.getDistributionPoint().getID());
		stmt.setShort		(4, wearerEmployment.getSequenceNumber());
		stmt.setLong		(5, wearerEmployment.getWearer().getWearerNumber());
		stmt.setString		(6, wearerEmployment.getWearer().getFullName());
		stmt.setString		(7, wearerEmployment.getWearer().getSearchName());
		stmt.setLong		(8, sysUserID);
		// The timestamp is taken from the application server clock at bind time.
		stmt.setTimestamp	(9, new Timestamp(System.currentTimeMillis()));
		
		// Execute update
		stmt.executeUpdate();
		// Closing here means the caller's later DbUtils.close gets a statement that is already
		// closed.
		stmt.close();
	}
	
	/**
	 * Returns an ArrayList of WearerEmployment objects.
	 * 
	 * @param wearerID	ID of the wearer
	 */
	@Override
	public ArrayList getInfoCollection(long wearerID)
	throws ServerArchipelException {
		return getInfoCollection(wearerID, false);
	}
	
	/**
	 * Overloading method - returns an ArrayList of WearerEmployment
	 * objects.
	 * 
	 * @param wearerID			ID of the wearer
	 * @param loadMainCustDP	- DeliveryPoint object for
	 * 							the Main Customer is loaded, if true
	 */
	@Override
	public ArrayList getInfoCollection(long wearerID, boolean loadMainCustDP)
	throws ServerArchipelException {
		// Builds a Wearer holding only the ID; this object is attached to every loaded employment
		// and has no customer.
		return getInfoCollection(new Wearer(wearerID), loadMainCustDP, null);
	}
	
	/**
	 * Overloading method - returns an ArrayList of WearerEmployment
	 * objects.
	 * 
	 * @param loadMainCustDP	- DeliveryPoint object for
	 * 							the Main Customer is loaded, if true
	 */
	@Override
	public ArrayList getInfoCollection(Wearer wearer, boolean loadMainCustDP, Customer customer)
	throws ServerArchipelException {
		Connection		con = Transaction.getConnection();
		PreparedStatement	stmt = null;
		ResultSet			rs = null;
		ArrayList			al = null;
		
		try {
			String sqlStatement =
				"SELECT "
				+ "WEAREREMPLOYMENT_ID, "
				+ "SEQUENCENUMBER, "
				+ "DISTRIBUTIONPOINT_ID, "
				+ "WEARERFUNCTION_ID, "
				+ "FLAG_ID, "
				+ "DELIVERYPOINT_ID, "
				+ "LOCKER_ID, "
				+ "GARMENTDISPENSER_ID, "
				+ "DISPENSECREDIT, "
				+ "FLAGSTARTDATE, "
				+ "SYSTEMUSER_ID, "
				+ "TIMESTAMP, "
				+ "CARDNUMBER, "
				+ "GARMENTSBUDGETCHANGEDATE, "
				+ "EMBROIDERYLETTERINGLINE1, "
				+ "EMBROIDERYLETTERINGLINE2, "
				+ "EMBROIDERYLETTERINGLINE3, "
				+ "EXTERNALLOCKER_ID "
				+ "FROM "
				+ "WEAREREMPLOYMENT "
				+ "WHERE WEARER_ID = ? order by sequencenumber ";
				
			stmt = con.prepareStatement(sqlStatement);
			
			// Bind wearer ID
			stmt.setLong(1, wearer.getID());
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list still grows to hold every row.
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
				WearerEmployment	weareremployment;
				DistributionPoint	dip;
				int					index = 1;
				long				id = rs.getLong(index++);
				long 				externalLockerID = -1;
				
				// Instantiate and set indicator
				weareremployment = new WearerEmployment(id);
				// Marks each object with 'X' as its database state indicator.
				weareremployment.setDbFlag('X');
				// The customer argument is assigned to the wearer once per row, so a null customer
				// clears any customer already set on the wearer whenever at least one row is
				// returned.
				wearer.setCustomer(customer);
				weareremployment.setSequenceNumber(rs.getShort(index++));
				dip = new DistributionPoint(rs.getLong(index++));
				weareremployment.setDistributionPoint(dip);
				
				// A zero ID is treated as "no wearer function" and leaves it null; the column
				// index is still advanced so later reads stay aligned with the SELECT list.
				if (rs.getLong(index) == 0) {
					weareremployment.setWearerFunction(null);
					++index;
				} else {
					weareremployment.setWearerFunction(new WearerFunction(rs.getLong(index++)));
				}
				
				if (rs.getLong(index) == 0) {
					weareremployment.setFlag(null);
					++index;
				} else {
					weareremployment.setFlag(new Flag(rs.getLong(index++)));
				}
				
				if (rs.getLong(index) == 0) {
					weareremployment.setDeliveryPoint(null);
					++index;
				} else {
					weareremployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				}
				
				if (rs.getLong(index) == 0) {
					weareremployment.setLocker(null);
					++index;
				} else {
					weareremployment.setLocker(new Locker(rs.getLong(index++)));
				}
				
				// The garment dispenser column is checked with wasNull rather than a zero test, so
				// a stored ID of zero still produces a GarmentDispenser object.
				long garmentDispenserID = rs.getLong(index++);
				
				if (rs.wasNull()) {
					weareremployment.setGarmentDispenser(null);
				} else {
					weareremployment.setGarmentDispenser(new GarmentDispenser(garmentDispenserID));
					// The previous dispenser is set to the loaded value so that a later change of
					// dispenser can be detected against what was read.
					weareremployment.setPrevGarmentDispenser(new GarmentDispenser(garmentDispenserID));
				}
				
				weareremployment.setDispenseCredit(rs.getInt(index++));
				Date date = rs.getDate(index++);
				
				if (rs.wasNull()) {
					weareremployment.setFlagStartDate(null);
				} else {
					weareremployment.setFlagStartDate(date);
				}
				
				weareremployment.setSystemUserID(rs.getLong(index++));
				weareremployment.setTimestamp(rs.getTimestamp(index++));
				// The card number is read twice from the same column without advancing, so the
				// current and previous card numbers start out equal.
				weareremployment.setCardNumber(rs.getString(index));
				weareremployment.setPrevCardNumber(rs.getString(index++));
				weareremployment.setGarmentsBudgetChangeDate(rs.getDate(index++));
				weareremployment.setEmbroideryLetteringLine1(rs.getString(index++));
				weareremployment.setEmbroideryLetteringLine2(rs.getString(index++));
				weareremployment.setEmbroideryLetteringLine3(rs.getString(index++));
				
				// The external locker is the last column, so the index is not advanced after it.
				externalLockerID = rs.getLong(index);
				
				if (rs.wasNull()) {
					weareremployment.setExternalLocker(null);
				} else {
					weareremployment.setExternalLocker(new Locker(externalLockerID));
				}
				
				// Set object for relationship
				weareremployment.setWearer(wearer);
				
				// The distribution point is always loaded, because every employment row references
				// one; the other related objects are loaded only when present.
				genericLoadInfo(weareremployment.getDistributionPoint());
				pdDistributionPoint.loadDepartmentInfo(weareremployment.getDistributionPoint());
				
				if (weareremployment.getWearerFunction() != null) {
					genericLoadInfo(weareremployment.getWearerFunction());
				}
				
				if (weareremployment.getFlag() != null) {
					genericLoadInfo(weareremployment.getFlag());
				}
				
				if (weareremployment.getDeliveryPoint() != null) {
					genericLoadInfo(weareremployment.getDeliveryPoint());
				}
				
				if (weareremployment.getLocker() != null) {
					genericLoadInfo(weareremployment.getLocker());
				}
				
				if (weareremployment.getGarmentDispenser() != null) {
					genericLoadInfo(weareremployment.getGarmentDispenser());
				}
				
				if (weareremployment.getExternalLocker() != null) {
					genericLoadInfo(weareremployment.getExternalLocker());
				}
				
				// Prices, default prices, budget and main customer delivery point each run further
				// lookups per row, so the cost grows with the number of employments.
				weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(weareremployment.getID()));
				weareremployment.setDefaultPrices(genericLoadAll(weareremployment.getID(), WearerEmpPrice.class));
				
				if (hasWearerGarmentsBudget()) {
					// Budget fields are copied only when a budget record exists; otherwise they
					// keep their defaults.
					WearerEmployment we = loadWEBudgetInfo(weareremployment.getID());
					
					if (we != null) {
						weareremployment.setActualBudget(we.getActualBudget());
						weareremployment.setReservedBudget(we.getReservedBudget());
						weareremployment.setAnnualBudgetIncrease(we.getAnnualBudgetIncrease());
						weareremployment.setAnnualBudgetDueDate(we.getAnnualBudgetDueDate());
					}
				}
				
				if (loadMainCustDP) {
					long mainCustDelPoint = getMainCustomerDeliveryPointID(weareremployment.getID());
					
					// Only a positive ID counts as a main customer delivery point; zero or
					// negative leaves it null.
					if (mainCustDelPoint > 0) {
						weareremployment.setMainCustDeliveryPoint(new DeliveryPoint(mainCustDelPoint));
					} else {
						weareremployment.setMainCustDeliveryPoint(null);
					}
				}
				
				al.add(weareremployment);
			}
		} catch (Exception e) {
			// Notify exception handler
			ExceptionHandlerServer.handle(e);
		} finally {
			// Cleanup
			DbUtils.close(rs, stmt);
		}
		
		// Exceptions are passed to the handler, so if preparing or executing the query fails this
		// returns null, while a failure inside the loop returns the rows built before it.
		return al;
	}
	
	/**
	 * Returns an ArrayList of WearerEmployment objects.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList loadAll(long wearerID)
	throws ServerArchipelException {
		// Same as getInfoCollection without loading the main customer delivery point.
		return getInfoCollection(wearerID);
	}
}
