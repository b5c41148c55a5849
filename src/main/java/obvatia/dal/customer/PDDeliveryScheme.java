/*
 * Stores and reads delivery schemes (code, default flag, frequency, week offset and multilingual
 * descriptions) in the DELIVERYSCHEME table, and answers lookups that join schemes to routes,
 * route stops, customers and product lists. The create, store and load paths run through the
 * inherited PersistenceDelegate, which executes the SQL strings set in the constructor and then
 * calls the create, store and loadInfo overrides, followed by the after-create and after-store
 * hooks. Those hooks keep at most one default scheme by clearing the flag on the others. The
 * remaining methods each open their own statement on the current transaction's connection, map
 * rows into lightly filled DeliveryScheme or Route objects, and pass any exception to
 * ExceptionHandlerServer. The central calculation, getDeliveryDateExchangeMethod4, combines a
 * stop's driving days with scheme frequencies and reference-week settings to find the next
 * delivery date.
 */
package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.dto.delivery.DTODayOfWeekDeliveryScheme;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository that persists DeliveryScheme objects; the SQL templates it inherits are filled
 * in the constructor, and the description helper must be initialized before descriptions are read
 * or written.
 */
@Repository 
public final class PDDeliveryScheme extends PersistenceDelegate<DeliveryScheme> implements IPDDeliveryScheme {

	/**
	 * Helper for the delivery scheme descriptions.
	 */
	private final DescriptionObjectPDHelper pdDescr;    
	/**
	 * Size definition persistence delegate.
	 */
	private IPDSizeDefinition pdSizeDefinition;
	
	/**
	 * Supplies the reference week and reference year that anchor the delivery-week sequence in
	 * getDeliveryDateExchangeMethod4.
	 */
	private DatabaseSettingsCache databaseSettingsCache;
	
	/**
	 * Queried for the INTERNALCALC module, which selects how the delivery week is chosen in
	 * getDeliveryDateExchangeMethod4.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Constructor.
	 * 
	 * @param pdDescriptionObject - DescriptionObjectPDHelper
	 */
	@Autowired
	public PDDeliveryScheme(DescriptionObjectPDHelper pdDescriptionObject) {
		pdDescr = pdDescriptionObject;    
		// The placeholder order here (id, code, default, user, timestamp, frequency, offset) is
		// the order create binds its seven parameters in; any column change must be mirrored
		// there.
		CREATE = "insert into DELIVERYSCHEME (deliveryscheme_id, code, defaultdeliveryscheme, systemuser_id, timestamp, frequency, offsetweek) values (" + getParams(7) + ")";
		LOAD = "select deliveryscheme_id, code, defaultdeliveryscheme, systemuser_id, " + "timestamp, frequency , offsetweek from DELIVERYSCHEME where "
				+ "deliveryscheme_id = ? ";
		// The id is the last placeholder because store binds the six data columns first and the
		// WHERE key last.
		STORE = "update DELIVERYSCHEME set " + "code = ?, defaultdeliveryscheme = ?, systemuser_id = ?, timestamp = ?, frequency = ?, offsetweek = ? where deliveryscheme_id = ? ";
		REMOVE = "delete from DELIVERYSCHEME where deliveryscheme_id = ? ";
		// Reads the last user and timestamp while taking a row lock, so the base class can check
		// for concurrent changes before it updates the row.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from DELIVERYSCHEME where deliveryscheme_id = ? for update";
	}
	
	/**
	 * Initialization method.
	 */
    @PostConstruct
	public void initialize() {
		// Points the shared description helper at the table holding this entity's per-language
		// descriptions; storeDescriptions and loadDescriptions depend on this having run.
		pdDescr.initialize("DELIVERYSCHEME_DESC"); //$NON-NLS-1$		
	}

	/**
	 * @see obvatia.dal.PersistenceDelegate#create(java.sql.PreparedStatement,
	 *      obvatia.bl.PersistentObject, long)
	 */
	@Override
	public long create(PreparedStatement stmt, DeliveryScheme obj, long sysUserID) throws Exception {
		DeliveryScheme deliveryScheme = (DeliveryScheme) obj;
		long id = 0;

		// The next ID is fetched before the insert and written back to the object, so the
		// description rows and the after-create hook can use the new key.
		id = getTableNextID(Transaction.getConnection(), "DELIVERYSCHEME");
		stmt.setLong(1, id);
		obj.setID(id);
		stmt.setString(2, deliveryScheme.getCode());
		// The default flag is persisted as the single character Y or N; loadInfo and the
		// collection queries treat anything other than "Y" as false.
		stmt.setString(3, deliveryScheme.isDefault() ? "Y" : "N");
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(6, deliveryScheme.getFrequency());
		stmt.setInt(7, deliveryScheme.getOffsetWeek());
		stmt.execute();

		// Descriptions go into their own table under the same ID, within the same transaction as
		// the main row.
		pdDescr.storeDescriptions(id, sysUserID, deliveryScheme.getAllDescriptions());
		return id;
	}
	
	/**
	 * @see obvatia.dal.PersistenceDelegate#actionsAfterCreatePO()
	 */
	@Override
	protected void actionsAfterCreatePO(DeliveryScheme obj) throws ServerArchipelException {
		DeliveryScheme deliveryScheme = (DeliveryScheme) obj;
		// A new default delivery scheme clears the default flag on all the others.
		if (!deliveryScheme.isDefault()) {
			return;
		}
		SelectionCriteria sc = new SelectionCriteria();
		// Selects the schemes through the "id" property, which getDBColumnByProperty turns into
		// DELIVERYSCHEME_ID; the resulting rows are the ones whose default flag may be cleared.
		sc.addCondition("id", 2, deliveryScheme.getID(), 9);
		ArrayList restSchemes = getCollection(sc);
		if (restSchemes == null || restSchemes.isEmpty()) {
			return; //nothing to do!
		}
		Iterator it = restSchemes.iterator();
		while (it.hasNext()) {
			DeliveryScheme ds = (DeliveryScheme) it.next();
			// Only schemes still marked default are rewritten, so the number of extra updates is
			// the number of other defaults, normally zero or one.
			if (ds.isDefault()) {
				ds.setDefault(false);
				// storeInfo goes back through the store path, which also triggers
				// actionsAfterStorePO; that hook returns at once because the flag has just been
				// set to false.
				storeInfo(ds);    
			}
		}		
	}

	/**
	 * @see obvatia.dal.PersistenceDelegate#store(java.sql.PreparedStatement,
	 *      obvatia.bl.PersistentObject, long)
	 */
	@Override
	public void store(PreparedStatement stmt, DeliveryScheme obj, long sysUserID) throws Exception {
		DeliveryScheme deliveryScheme = (DeliveryScheme) obj;
		int rows, index = 1;

		stmt.setString(index++, deliveryScheme.getCode());
		stmt.setString(index++, deliveryScheme.isDefault() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(index++, deliveryScheme.getFrequency());
		stmt.setInt(index++, deliveryScheme.getOffsetWeek());
		
		// Binds the key to the WHERE placeholder after the six SET values, matching the STORE
		// template.
		stmt.setLong(index++, obj.getID());
		rows = stmt.executeUpdate();
		// Zero updated rows means the scheme was deleted in the meantime; this is reported as
		// NO_DATA_FOUND rather than silently ignored.
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND); //$NON-NLS-1$//$NON-NLS-2$
		}
		pdDescr.storeDescriptions(deliveryScheme.getID(), sysUserID, deliveryScheme.getAllDescriptions());		
	}
	
	/**
	 * @see obvatia.dal.PersistenceDelegate#actionsAfterStorePO()
	 */
	@Override
	protected void actionsAfterStorePO(DeliveryScheme obj) throws ServerArchipelException {
		// Running the create hook after every update means that making an existing scheme default
		// also clears the flag on all other schemes.
		actionsAfterCreatePO(obj);
	}

	/**
	 * @see obvatia.dal.PersistenceDelegate#loadInfo(java.sql.PreparedStatement,
	 *      obvatia.bl.PersistentObject)
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryScheme obj) throws Exception {
		ResultSet rs = null;

		try {
			DeliveryScheme deliveryScheme = (DeliveryScheme) obj;

			stmt.setLong(1, deliveryScheme.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as NO_DATA_FOUND, the same signal store uses.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND); //$NON-NLS-1$//$NON-NLS-2$
			}
			deliveryScheme.setCode(rs.getString(2));			
			deliveryScheme.setDefault("Y".equals(rs.getString(3)));
			deliveryScheme.setSystemUserID(rs.getLong(4));
			deliveryScheme.setTimestamp(rs.getTimestamp(5));
			deliveryScheme.setFrequency(rs.getInt(6));
			deliveryScheme.setOffsetWeek(rs.getInt(7));
			deliveryScheme.setAllDescriptions(pdDescr.loadDescriptions(deliveryScheme.getID()));
			// The single description field is set from the session's current language; it becomes
			// null when no description exists in that language, while all languages stay available
			// through getAllDescriptions.
			DescriptionObject descObj = deliveryScheme.getDescription(getSession().getCurrentLanguage());
			deliveryScheme.setDescription(descObj != null ? descObj.getDescription() : null);

		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#getCollection(obvatia.util.SelectionCriteria)
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Delegates with a null language, so descriptions are filled in the session's current
		// language.
		return getCollection(sc, null);
	}
	
	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#getCollection(obvatia.util.SelectionCriteria,
	 *      obvatia.bl.customer.Language)
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc, Language fillLanguage) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList collection = null;

		try {
			// The description subselect carries its own placeholder for the language ID; it is the
			// first parameter in the statement, ahead of any WHERE variables.
			String sqlStatement = "SELECT DELIVERYSCHEME_ID, CODE, " + getCFsDescriptionSubSelect("DELIVERYSCHEME.DELIVERYSCHEME_ID", "DELIVERYSCHEME") //$NON-NLS-1$//$NON-NLS-2$
					+ ", DEFAULTDELIVERYSCHEME, SYSTEMUSER_ID, TIMESTAMP, FREQUENCY, OFFSETWEEK FROM DELIVERYSCHEME "; //$NON-NLS-1$
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat("WHERE " + sqlWhere); //$NON-NLS-1$
			}
			stmt = con.prepareStatement(sqlStatement);
			// The language placeholder is always position 1, filled from fillLanguage or, when
			// that is null, from the session.
			stmt.setLong(1, (fillLanguage == null ? getSession().getCurrentLanguage() : fillLanguage).getID());
			// binding the WHERE clause variables with the stmt.
			if (sqlWhere != null) {
				// WHERE clause variables therefore start at index 2, after the language ID.
				doBindVariables(2, stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only serves as a starting capacity for the list; it does not limit
			// how many rows are read.
			collection = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				DeliveryScheme deliveryScheme = new DeliveryScheme(rs.getLong(1));
				deliveryScheme.setCode(rs.getString(2));				
				if (fillLanguage == null) {
					// Each scheme gets exactly one description, in the language used for the
					// subselect, so callers asking for other languages find nothing.
					deliveryScheme.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));	
				} else {
					deliveryScheme.addDescription(new DescriptionObject('X', fillLanguage, rs.getString(3)));
				}
				deliveryScheme.setDefault("Y".equals(rs.getString(4)));
				deliveryScheme.setSystemUserID(rs.getLong(5));
				deliveryScheme.setTimestamp(rs.getTimestamp(6));
				deliveryScheme.setFrequency(rs.getInt(7));
				deliveryScheme.setOffsetWeek(rs.getInt(8));
				collection.add(deliveryScheme);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return collection;

	}
	
	
	@Override
	public ArrayList getDeliverySchemesPerRouteStop(long routstopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Returns only id, frequency, offset and code for the schemes linked to the given
			// route stop; default flag, user, timestamp and descriptions stay unset.
			String sqlStatement = "select B.DELIVERYSCHEME_ID,B.FREQUENCY,B.OFFSETWEEK,B.CODE from DELIVERYSCHEMESPERSTOP A,DELIVERYSCHEME B where A.ROUTESTOP_ID = ? AND A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routstopID);
			rs = stmt.executeQuery();
			ArrayList all = new ArrayList();
			while (rs.next()) {
				DeliveryScheme ds = new DeliveryScheme(rs.getLong(1));			
				ds.setFrequency(rs.getInt(2));
				ds.setOffsetWeek(rs.getInt(3));
				ds.setCode(rs.getString(4));
				all.add(ds);
			}
			return all;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;		
	}

	/**
	 * @see obvatia.dal.PersistenceDelegate#getDBColumnByProperty(java.lang.String)
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// Maps the property names used in SelectionCriteria to columns; any other name throws
		// IllegalArgumentException, so a new filter property needs an entry here.
		if ("id".equals(property)) { //$NON-NLS-1$
			return "DELIVERYSCHEME_ID"; //$NON-NLS-1$
		}
		
		if ("defaultlayout".equals(property)) { //$NON-NLS-1$
			return "DEFAULTDELIVERYSCHEME"; //$NON-NLS-1$
		}
		
		// Unlike the two checks above, this comparison is against the upper-case name.
		if (property.equals("TIMESTAMP")) { //$NON-NLS-1$
			return "TIMESTAMP"; //$NON-NLS-1$
		}	
		throw new IllegalArgumentException("Wrong property : " + property); //$NON-NLS-1$
	}
	
	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#getDeliveryDateExchangeMethod4(long, long,
	 *      java.sql.Date, Calendar)
	 */
	@Override
	public java.sql.Date getDeliveryDateExchangeMethod4(long routeID, long customerID, java.sql.Date receivingDate, Calendar cal)
			throws ServerArchipelException {				
		// Passes -1 for both the delivery point and the scheme filter, which leaves both optional
		// conditions out of the query.
		return getDeliveryDateExchangeMethod4(routeID, customerID, -1, receivingDate, cal, -1);
	}	
	
	/**
	 * Returns day of week .
	 *
	 * @param date - java.sql.Date
	 * @return int
	 */
	private int getDayNumber(java.sql.Date date) {
		int dayNo = 0;		
		// Converts the date to a weekday number in the calendar's own convention: 1 to 7 starting
		// at Sunday when the week starts on Sunday, otherwise shifted so Monday is 1 and Sunday is
		// 7.
		java.util.Calendar cal = ABSCalendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		dayNo = cal.get(java.util.Calendar.DAY_OF_WEEK);  
		// Example with a Monday-first calendar: Wednesday is DAY_OF_WEEK 4 and becomes 3, Sunday
		// is 1 and becomes 7; with a Sunday-first calendar the raw value is returned.
		if (cal.getFirstDayOfWeek() != java.util.Calendar.SUNDAY) {
			if (dayNo == java.util.Calendar.SUNDAY) {
				dayNo = 7;
			} else {
				dayNo--;
			}
		}
		return dayNo;
	}

	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#getDeliveryDateExchangeMethod4(long, long, long,
	 *      java.sql.Date, Calendar, long)
	 */
	@Override
	public java.sql.Date getDeliveryDateExchangeMethod4(long routeID, long customerID, long delPointID, java.sql.Date receivingDate, Calendar cal, long filterOnDeliverySchemeIdFromCpl) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date deliveryDate = null;
		cal.setTime(receivingDate);
		int drivingDay = 0;
		int returnDrivingDay = 0;
		int frequency = 0;
		int offsetWeek = 0;
		int receivingDay = 0;
		try {
			//Above any week number, lowered to the earliest matching delivery week.
			int nextDeliveryWeek = 54; 
			// Defaults to one week, the value used when no scheme row is found or when the first
			// row has frequency 1.
			int diffWeeks = 1;
			// Joins the route with its stops, each stop's return route and the schemes valid on
			// the route's driving day, limited to stops active on the receiving date; rows are
			// sorted by ascending frequency.
			String sqlStatement = "select distinct a.drivingday_id, c.drivingday_id, e.frequency, e.offsetweek " 
				+ "	from route a, routestop b, route c, deliveryschemesperstop d, deliveryscheme e " 
				+ "	where a.route_id = b.route_id " 
				+ "		and b.returnroute_id = c.route_id " 
				+ "		and b.routestop_id = d.routestop_id "
				+ "		and b.customer_id = d.customer_id "
				+ "		and a.drivingday_id = d.day_id "
				+ "		and d.deliveryscheme_id = e.deliveryscheme_id " 
				+ ((delPointID > 0) ? "   and (b.deliverypoint_id IS NULL OR b.deliverypoint_id = ?) " : "")
				+ "		and a.route_id = ? and b.customer_id = ? "
				+ "   and b.dateinactive > ? \n"
				+ "   and b.dateactive <= ? \n"
				+ ((filterOnDeliverySchemeIdFromCpl > 0) ? " and d.deliveryscheme_id = ? " : "")
				+ "	order by frequency ";			
				
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Binding order must follow placeholder order: the optional delivery-point condition
			// comes first in the SQL, so its parameter is set before the route and customer IDs.
			if (delPointID > 0) 
				stmt.setLong(idx++, delPointID);
			stmt.setLong(idx++, routeID);
			stmt.setLong(idx++, customerID);
			// The receiving date is bound twice, once for the dateinactive bound and once for the
			// dateactive bound.
			stmt.setDate(idx++, receivingDate);
			stmt.setDate(idx++, receivingDate);
			// The optional scheme filter is the last placeholder, so it is bound last.
			if (filterOnDeliverySchemeIdFromCpl > 0)
				stmt.setLong(idx++, filterOnDeliverySchemeIdFromCpl);
						
			//only for future deliveries (new orders/regular), 
			//take all deliveryschemes and the first one which matches
			boolean hasInternalCalc = 
				systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
			int receivingWeekNumber = ABSDateUtils.getWeekNumber(receivingDate);
			int receivingYear = ABSDateUtils.getYearNumber(receivingDate);
			// The receiving weekday uses the same numbering as getDayNumber and is compared with
			// the return driving day when internal calculation is off.
			receivingDay = getDayNumber(receivingDate);
		
			rs = stmt.executeQuery();
			while (rs.next()) {
				drivingDay = rs.getInt(1);
				returnDrivingDay = rs.getInt(2); 
				frequency = rs.getInt(3);
				offsetWeek = rs.getInt(4);
				// Because rows come sorted by frequency, a frequency-1 scheme, if present, is read
				// first and ends the search with a one-week gap.
				if (frequency == 1) {
					diffWeeks = 1;
					break; //already calculated
				} 
				//Discover the delivery weeks for each deliveryscheme,
				//and then the one right after receivingWeekNumber
				int week = 0;
				boolean weekFound = false;
				int referenceWeek = databaseSettingsCache.getReferenceWeek();
				int referenceYear = databaseSettingsCache.getReferenceYear();		
				// Builds the delivery weeks of the receiving year for this scheme, anchored on the
				// reference week and year so offsets line up across schemes.
				ArrayList deliveryWeeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(
						referenceWeek, referenceYear,
						receivingYear, frequency, offsetWeek);
				Iterator it = deliveryWeeks.iterator();
				while (it.hasNext()) {
					week = (Integer) it.next();					
					// With internal calculation the delivery week must lie strictly after the
					// receiving week; otherwise the receiving week itself qualifies when the
					// return driving day comes after the receiving day.
					if (hasInternalCalc) {
						if (week <= receivingWeekNumber) {
							continue;
						} else {
							weekFound = true;
							break;
						}
					} else {
						// Example without internal calculation: receiving week 10 on day 2, return
						// driving day 4, weeks 8, 10, 12 for frequency 2; week 10 qualifies
						// because 4 > 2, giving a gap of 0 weeks.
						if ((returnDrivingDay > receivingDay && week == receivingWeekNumber)
								|| week > receivingWeekNumber)	 {
							weekFound = true;
							break;
						} else {
							continue;
						}
					}
				}
										
				// When no week of this year qualifies, the gap falls back to the scheme's full
				// frequency in weeks.
				if (!weekFound) {
					diffWeeks = frequency;
				} else {				
					// Keeps the earliest qualifying week over all rows; example: receiving week
					// 10, one scheme offers week 12 and another week 11, so week 11 wins and
					// diffWeeks is 1.
					if (week < nextDeliveryWeek) {					
						nextDeliveryWeek = week;
						diffWeeks = (nextDeliveryWeek - receivingWeekNumber);
					}
				}
			}
			
			int diffDays = 0;		
			// The driving and return days used below come from the last row read, or stay 0 when
			// no row was found, in which case this branch applies and the result is the receiving
			// date plus seven days.
			if (returnDrivingDay == drivingDay) {
				diffDays = 0;
				deliveryDate = ABSDateUtils.getDatePlusDays(receivingDate, 7*diffWeeks);   				
			} 
			// Return day before driving day: example with diffWeeks 1, driving day 5 and return
			// day 1 gives 7 - 4 = 3 days after receiving.
			if (returnDrivingDay < drivingDay) {
				deliveryDate = ABSDateUtils.getDatePlusDays(
						receivingDate, 
						(7*diffWeeks - (drivingDay - returnDrivingDay)));
			} 
			// Return day after driving day: example with diffWeeks 1, driving day 2 and return day
			// 4 gives 7*0 + 2 = 2 days after receiving.
			if (returnDrivingDay > drivingDay) {
				diffDays = returnDrivingDay - drivingDay;
				deliveryDate = ABSDateUtils.getDatePlusDays(receivingDate, 7*(diffWeeks - 1) + diffDays);   								
			} 			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Remains null only if an exception occurred before a branch assigned it.
		return deliveryDate;
	}
	
	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#getDeliverySchemeFrequencyForCode(
	 *      java.lang.String code)
	 */
	@Override
	public int getDeliverySchemeFrequencyForCode(String delSchemeCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// When several schemes share the code, the frequency of the first returned row is
			// used.
			String sqlStatement = "select d.frequency from deliveryscheme d where d.code = ? ";			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, delSchemeCode);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				//no deliveryscheme with that code found				
				return -999;
			}		
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -999;
	}	
	
	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#matchDeliveryScheme(obvatia.bl.customer.DeliveryScheme,
	 *      obvatia.bl.customer.DeliveryScheme)
	 */
	@Override
	public boolean matchDeliveryScheme(DeliveryScheme dScheme1, DeliveryScheme dScheme2) throws ServerArchipelException {
		DeliveryScheme ds1 = dScheme1; DeliveryScheme ds2 = dScheme2;		
		// Swaps the two references so ds1 holds the smaller frequency; the arguments themselves
		// are not modified.
		if (ds2.getFrequency() < ds1.getFrequency()) {
			DeliveryScheme aux = ds2;
			ds2 = ds1;
			ds1 = aux;
		}		
		//Assure ds2 has the larger Frequency
		boolean cnd1 = (ds2.getFrequency()%ds1.getFrequency() == 0);
		boolean cnd2 = ((ds2.getOffsetWeek() - ds1.getOffsetWeek())%ds1.getFrequency() == 0);
		return (cnd1 && cnd2);
	}
	
	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#getDeliverySchemeWithHighFrequency()
	 */
	@Override
	public long getDeliverySchemeWithHighFrequency() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows are sorted by ascending FREQUENCY, so the ID returned is that of a scheme with
			// the lowest frequency value; -999 means the table is empty.
			String sqlStatement = 
				" SELECT DS.DELIVERYSCHEME_ID FROM DELIVERYSCHEME DS ORDER BY DS.FREQUENCY ";			
			stmt = con.prepareStatement(sqlStatement);			
			rs = stmt.executeQuery();			
			if (!rs.next()) {
				//no deliveryscheme at all - error!
				return -999;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -999;
	}
	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#getDeliverySchemesAndRoutesForCustomerScreen(
	 *      long, DeliveryScheme, boolean, long, long)
	 */
	@Override
	public List<Route> getDeliverySchemesAndRoutesForCustomerScreen(
		long dayID, DeliveryScheme dScheme, boolean isCallFromDashBoard, long customerID, long invoicingBuID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Route> result = new ArrayList<Route>();
		long languageID = getSession().getCurrentLanguage().getID();
		try {
			// a lot of columns for ROUTE
			String sqlStatement = "SELECT ROUTE.ROUTE_ID, " +
					"        ROUTE.ROUTENUMBER, " +
					"        ROUTE.DESCRIPTION, " +
					"        ROUTE.DEPOT_ID, " +
					"        DEPOT.CODE, " +
					"        DEPOT.DESCRIPTION, " +
					"        ROUTE.DELIVERYSCHEME_ID, " +
					"        Deliveryscheme.code,  " +
					"        Deliveryscheme.defaultdeliveryscheme,  " +
					"        Deliveryscheme.systemuser_id,  " +
					"        Deliveryscheme.timestamp, " +
					"        Deliveryscheme.frequency , " +					
					"        Deliveryscheme.offsetweek," + 
					getCFsDescriptionSubSelect(
							"Deliveryscheme.Deliveryscheme_Id", "Deliveryscheme", 
							String.valueOf(languageID)) + " " +
					"   FROM ROUTE " +
					"   left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID, " +
					"   Deliveryscheme " +
					"    WHERE " +
					"    Deliveryscheme.Deliveryscheme_Id = ROUTE.DELIVERYSCHEME_ID " +
					"    AND ROUTE.DRIVINGDAY_ID = ? " +
					"    AND ROUTE.PLANT_ID = " + (isCallFromDashBoard ? 
							"(select BU.PLANT_ID from CUSTOMER C join BUSINESSUNIT BU on C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID where C.CUSTOMER_ID = ?)" : "?") + " " +
					"    AND ACTIVE = 'Y' " +
					"    " +
					((invoicingBuID > 0) ? 
							("    and (exists (select 1" +
							"                   from ROUTESTOP rs" +
							"                   join CUSTOMER c on c.CUSTOMER_ID = rs.CUSTOMER_ID and c.DEFAULTINVOICEBUSINESSUNIT_ID = ?" +
							"                  where rs.ROUTE_ID = route.ROUTE_ID and ? between TRUNC(rs.DATEACTIVE) and TRUNC(rs.DATEINACTIVE))" +
							"         or not exists (select 1" +
							"                           from ROUTESTOP rs" +
							"                          where rs.ROUTE_ID = route.ROUTE_ID and ? between TRUNC(rs.DATEACTIVE) and TRUNC(rs.DATEINACTIVE)))")
							: "");
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, dayID);
			// The second placeholder is either the customer ID for the subselect or the plant ID,
			// matching the SQL chosen above.
			stmt.setLong(index++, isCallFromDashBoard ? customerID : getSession().getCurrentBusinessUnit().getPlant().getID());
			if (invoicingBuID > 0) {
				stmt.setLong(index++, invoicingBuID);
				// Today's date is bound twice, once for each of the two subqueries' date ranges.
				java.sql.Date today = Date.valueOf(LocalDate.now());
				stmt.setDate(index++, today);
				stmt.setDate(index, today);
			}
		
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				Route route = new Route(rs.getLong(idx++));
				route.setRouteNumber(rs.getInt(idx++));
				route.setDescription(rs.getString(idx++));
				long depotId = rs.getLong(idx++); 
				// A null depot still occupies two columns (code and description), so the index is
				// advanced twice to keep the scheme columns aligned.
				if (rs.wasNull()) {
					route.setDepot(null);
					idx++;
					idx++;
				} else {
					route.setDepot(new Depot(depotId));
					route.getDepot().setCode(rs.getString(idx++));
					route.getDepot().setDescription(rs.getString(idx++));
				}
				route.setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
				DeliveryScheme deliveryScheme = route.getDeliveryScheme();
				deliveryScheme.setCode(rs.getString(idx++));				
				deliveryScheme.setDefault("Y".equals(rs.getString(idx++)));
				deliveryScheme.setSystemUserID(rs.getLong(idx++));
				deliveryScheme.setTimestamp(rs.getTimestamp(idx++));
				deliveryScheme.setFrequency(rs.getInt(idx++));
				deliveryScheme.setOffsetWeek(rs.getInt(idx++));				
				deliveryScheme.addDescription(new DescriptionObject(
						'X', 
						getSession().getCurrentLanguage(), rs.getString(idx++)));
				
				// Routes are filtered in Java rather than in SQL, using the frequency and offset
				// rules of matchDeliveryScheme.
				if (matchDeliveryScheme(dScheme, deliveryScheme)) {
					result.add(route);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#getDeliverySchemesThroughPLPDP(
	 *      long, long, long, long)
	 */
	@Override
	public ArrayList getDeliverySchemesThroughPLPDP(
			long distribPointID, long prodID, long sizeID, long fmID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The size-star ID stands for every size; when sizeID equals it, the size condition is
		// left out and all sizes match.
		long sizeStarID = pdSizeDefinition.getSizeStarID();
		try {			
			// Collects the schemes used by standard delivery lines of one product list entry
			// (distribution point, product, optional size, finishing method), sorted by ascending
			// frequency.
			String sqlStatement = 
			"  select ds.deliveryscheme_id, ds.frequency, ds.offsetweek, ds.code " +				
			"    from deliveryscheme ds " +
			"   where ds.deliveryscheme_id in ( " + 
			"\t\t\t\tselect sdl.deliveryscheme_id " +
			"\t\t\t\t\tfrom standarddeliveryline sdl, productlistperdistribpoint plpdp " +     	
			"\t\t     where sdl.productlistperdistribpoint_id = plpdp.productlistperdistribpoint_id " +
			"\t\t\t and plpdp.distributionpoint_id = ? " +     	
			"\t\t\t and plpdp.product_id = ? " +
			(sizeStarID != sizeID ? 
					"\t\t\t     and plpdp.sizedefinition_id = ? " : "") +
			"     \t\t\t and plpdp.finishingmethod_id = ? " +
			"\t\t\t\t\t) " +
			"\t order by ds.frequency asc ";		
			stmt = con.prepareStatement(sqlStatement);			
			int idx = 1;
			stmt.setLong(idx++, distribPointID);
			stmt.setLong(idx++, prodID);
			// This check must mirror the condition that built the SQL, otherwise the
			// finishing-method ID would land on the wrong placeholder.
			if (sizeID != sizeStarID) {
				stmt.setLong(idx++, sizeID);
			}
			stmt.setLong(idx++, fmID);
			rs = stmt.executeQuery();
			ArrayList all = new ArrayList();
			while (rs.next()) {
				idx = 1;
				DeliveryScheme ds = new DeliveryScheme(rs.getLong(idx++));
				ds.setFrequency(rs.getInt(idx++));
				ds.setOffsetWeek(rs.getInt(idx++));
				ds.setCode(rs.getString(idx++));
				all.add(ds);
			}
			return all;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;		
	}
	
	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#getHighestFreqDelSchemePerCustomerPLPC(
	 *      long, long, long, long)
	 */
	@Override
	public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(
			long customerID, long prodID, long sizeID, long fmID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long sizeStarID = pdSizeDefinition.getSizeStarID();
		try {			
			// Finds schemes through the customer's departments and their distribution points for
			// the given product, optional size and finishing method; only the first row is used.
			String sqlStatement = 
			"  select ds.deliveryscheme_id, ds.frequency, ds.offsetweek, ds.code " +				
			"   from deliveryscheme ds, standarddeliveryline sdl, productlistperdistribpoint plpdp, distributionpoint dp, department dt " +
			"         where " +
			"           ds.deliveryscheme_id = sdl.deliveryscheme_id " +
			"           and sdl.productlistperdistribpoint_id = plpdp.productlistperdistribpoint_id " +
			"           and plpdp.distributionpoint_id = dp.distributionpoint_id " +
			"           and dp.department_id = dt.department_id " +
			"           and plpdp.product_id = ? " +  // products should match
			(sizeStarID != sizeID ? 
					"           and plpdp.sizedefinition_id = ? " : "") +  // sizes should match
			"           and plpdp.finishingmethod_id = ? " +    // fms should match
			"					 and dt.customer_id = ? " +    // customer should match
			"   order by ds.frequency, ds.code asc ";		
			stmt = con.prepareStatement(sqlStatement);			
			int idx = 1;
			stmt.setLong(idx++, prodID);
			if (sizeID != sizeStarID) {
				stmt.setLong(idx++, sizeID);
			}
			stmt.setLong(idx++, fmID);
			stmt.setLong(idx++, customerID);
			rs = stmt.executeQuery();
			DeliveryScheme ds = null;
			if (rs.next()) {
				idx = 1;
				ds = new DeliveryScheme(rs.getLong(idx++));
				ds.setFrequency(rs.getInt(idx++));
				ds.setOffsetWeek(rs.getInt(idx++));
				ds.setCode(rs.getString(idx++));
			}
			// Null when no standard delivery line matches.
			return ds;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;		
	}
	
	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#getDeliverySchemeIDForFrequencyAndOffset(
	 *      int, int)
	 */
	@Override
	public long getDeliverySchemeIDForFrequencyAndOffset(
			int frequency, int offset) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {			
			// An offset of -1 or less leaves the offset condition out, so any scheme with the
			// frequency matches and the first one returned is used.
			String sqlStatement = 
				"  select DS.DELIVERYSCHEME_ID " +				
				"    from DELIVERYSCHEME DS " +
				"   where DS.FREQUENCY    = ?" +
				((offset > -1) ? "  and DS.OFFSETWEEK   = ?" : "");			
			stmt = con.prepareStatement(sqlStatement);			
			int idx = 1;
			stmt.setLong(idx++, frequency);
			if (offset > -1) {
				stmt.setLong(idx++, offset);
			}			
			
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// -1 marks that no scheme has this frequency and offset.
				return -1; //not found 
			} 
			return rs.getLong(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;		
	}
	
	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#getActiveDeliverySchemesForRouteStop(
	 *      long)
	 */
	@Override
	public ArrayList getActiveDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultDeliverySchemes = new ArrayList();
		try {
			// Keeps only schemes the customer has active for the same day as the stop's entry;
			// DISTINCT removes repeats from several matching day rows.
			String sqlStatement = 
				"select distinct dsps.DELIVERYSCHEME_ID from" + 
				"\t\tDELIVERYSCHEMESPERSTOP dsps join" + 
				"\t\tCUSTOMERDELIVERYSCHEME cds on" + 
				"\t\t\tcds.CUSTOMER_ID = dsps.CUSTOMER_ID and cds.DELIVERYSCHEME_ID = dsps.DELIVERYSCHEME_ID and dsps.DAY_ID = cds.DAY_ID " + 
				"where\tcds.ACTIVE = 'Y' and" + 
				"\t\tdsps.ROUTESTOP_ID = ?";			
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStopID);			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int idx = 1;
				DeliveryScheme deliveryScheme = new DeliveryScheme(rs.getLong(idx++));
				// Each scheme is loaded separately by ID through the base-class load, so one extra
				// query runs per row.
				genericLoad(deliveryScheme);
				resultDeliverySchemes.add(deliveryScheme);
			}			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}					
		return resultDeliverySchemes;		
	}
	
	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#getAllDeliveryFrequencies()
	 */
	@Override
	public List<Integer> getAllDeliveryFrequencies() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Integer> deliveryFrequencies = new ArrayList<>();
		try {
			// Distinct frequencies in ascending order, one entry per value regardless of how many
			// schemes share it.
			String sqlStatement = 
				"select distinct DS.FREQUENCY\r\n" + 
				"  from DELIVERYSCHEME DS\r\n" + 
				" order by DS.FREQUENCY asc";			
			
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				deliveryFrequencies.add(rs.getInt(1));
			}			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}					
		return deliveryFrequencies;		
	}
	
	/**
	 * @see obvatia.dal.customer.IPDDeliveryScheme#getNextPossibleDeliveriesBasedOnDayOfWeekAndDeliveryScheme(
	 *      long)
	 */
	@Override
	public List<DTODayOfWeekDeliveryScheme> getNextPossibleDeliveriesBasedOnDayOfWeekAndDeliveryScheme(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		List<DTODayOfWeekDeliveryScheme> possibleDeliveries = new ArrayList<>();
		try {
			// The first part lists day and scheme pairs on the customer's route stops of the two
			// bound stop types; the second adds customer day schemes for schemes not linked to any
			// of the customer's stops.
			String sqlStatement = 
			"select DS.DAY_ID, DS.DELIVERYSCHEME_ID\r\n" + 
			"  from DELIVERYSCHEMESPERSTOP DS, ROUTESTOP RS\r\n" + 
			" where DS.CUSTOMER_ID = ?\r\n" + 
			"   and RS.CUSTOMER_ID = DS.CUSTOMER_ID\r\n" + 
			"   and RS.ROUTESTOP_ID = DS.ROUTESTOP_ID\r\n" + 
			"   and RS.STOPTYPE in (?, ?)\r\n" + 
			"union all\r\n" + 
			"select CD.DAY_ID, CD.DELIVERYSCHEME_ID\r\n" + 
			"  from CUSTOMERDELIVERYSCHEME CD\r\n" + 
			" where CD.CUSTOMER_ID = ?\r\n" + 
			"   and not exists\r\n" + 
			" (select 1\r\n" + 
			"          from DELIVERYSCHEMESPERSTOP DS1\r\n" + 
			"         where DS1.CUSTOMER_ID = CD.CUSTOMER_ID\r\n" + 
			"           and DS1.DELIVERYSCHEME_ID = CD.DELIVERYSCHEME_ID)";		
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			// The two stop type values fill the IN list; the customer ID is bound again afterwards
			// for the second part of the UNION ALL.
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 3);
			stmt.setLong(idx, customerID);
			
			rs = stmt.executeQuery();
			
			// UNION ALL keeps duplicate day and scheme pairs, so one pair may appear more than
			// once in the result.
			while (rs.next()) {
				idx = 1;
				possibleDeliveries.add(new DTODayOfWeekDeliveryScheme(rs.getShort(idx++), rs.getLong(idx)));
			}			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}					
		return possibleDeliveries;		
	}
	
	@Override
	public Map<Long, DeliveryScheme> getDeliverySchemesMinInfo() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, DeliveryScheme> all = new HashMap<Long, DeliveryScheme>();
		try {
			// Loads every scheme with only id, frequency, offset and code, keyed by ID for fast
			// lookup; the other fields remain unset.
			String sqlStatement = "select D.DELIVERYSCHEME_ID, D.FREQUENCY, D.OFFSETWEEK, D.CODE from DELIVERYSCHEME D";			
			stmt = con.prepareStatement(sqlStatement);			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				DeliveryScheme ds = new DeliveryScheme(rs.getLong(1));			
				ds.setFrequency(rs.getInt(2));
				ds.setOffsetWeek(rs.getInt(3));
				ds.setCode(rs.getString(4));
				all.put(ds.getID(),ds);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return all;		
	}	
	
}
