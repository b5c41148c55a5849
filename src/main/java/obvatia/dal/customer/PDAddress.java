/*
 * Reads and writes Address rows in the ADDRESS table through the PersistenceDelegate base class.
 * The constructor supplies the insert, load, update and delete SQL, and create, store and loadInfo
 * bind or read their parameters in the same column order as that SQL. When the VERTEX module is
 * enabled, a separate tax-area record per address is kept in step after create and before store,
 * and is attached on load. The other methods run their own queries on the transaction connection:
 * a criteria-driven collection, a count-based existence check, zip lookups by business unit or
 * route, and a batch fill of Address objects already keyed by id.
 */
package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.AddressTaxArea;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * This is responsible for storing and retrieving the persistent state of the object.
 */
@Repository
final public class PDAddress extends PersistenceDelegate<Address> implements IPDAddress {

	/**
	 * Queried by hasVERTEX on every call, so the VERTEX module check is made live each time rather
	 * than cached in this class.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDAddress() {

		// getParams(13) must match the thirteen columns listed, and create binds its parameters 1
		// to 13 in exactly this column order.
		CREATE = "insert into ADDRESS (address_id, street, street2, zipcode, city, state " + "	, county, systemuser_id, timestamp, housenumber, housenumberext, latitude, longitude) values ("
				+ getParams(13) + ")";
		// The left outer join still returns the ADDRESS row when V_ADDRESS has no match. Columns
		// 12 and 13 are the view's house number and extension, which loadInfo falls back to when
		// the table's own house number is 0.
		LOAD = "select a.address_id, street, street2, zipcode, city, state " + "	, county, systemuser_id, timestamp, a.housenumber, housenumberext, v.housenumber, v.houseextension, a.latitude, a.longitude "
				+ "from ADDRESS a left outer join V_ADDRESS v on a.address_id = v.address_id where a.address_id = ? ";
		// Twelve SET placeholders come first and address_id is the thirteenth, matching the
		// running index in store.
		STORE = "update ADDRESS set street = ?, street2 = ?, zipcode = ?, city = ?, " + " 	state = ?, county = ?, systemuser_id = ?, timestamp = ? "
				+ ", housenumber = ?, housenumberext = ?, latitude = ?, longitude = ? " + " where address_id = ?";
		REMOVE = "delete from ADDRESS where address_id = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Address obj, long sysUserID) throws Exception {
		Address address = (Address) (obj);
		long id = 0;

		// Query the database for a unique id
		id = getTableNextID(Transaction.getConnection(), "ADDRESS");

		// The new id is written back to the object before the insert runs, so the object already
		// carries its id when the insert executes.
		stmt.setLong(1, id);
		obj.setID(id);
		stmt.setString(2, address.getStreet());
		stmt.setString(3, address.getStreet2());
		// A null zip code is bound as an explicit VARCHAR null. The other string fields go
		// straight through setString.
		if (address.getZipCode() != null) {
			stmt.setString(4, address.getZipCode());
		} else {
			stmt.setNull(4, Types.VARCHAR);
		}
		stmt.setString(5, address.getCity());
		stmt.setString(6, address.getState());
		stmt.setString(7, address.getCounty());
		stmt.setLong(8, sysUserID);
		// The stored timestamp is the server clock at insert time, not any timestamp held on the
		// object.
		stmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(10, address.getHouseNr());
		stmt.setString(11, address.getHouseNrExt());
		stmt.setString(12, address.getLatitude());
		stmt.setString(13, address.getLongitude());
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Address obj, long sysUserID) throws Exception {

		Address address = (Address) (obj);
		int rows;
		int index = 1;
		stmt.setString(index++, address.getStreet());
		stmt.setString(index++, address.getStreet2());
		if (address.getZipCode() != null) {
			stmt.setString(index++, address.getZipCode());
		} else {
			stmt.setNull(index++, Types.VARCHAR);
		}
		stmt.setString(index++, address.getCity());
		stmt.setString(index++, address.getState());
		stmt.setString(index++, address.getCounty());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, address.getHouseNr());
		stmt.setString(index++, address.getHouseNrExt());
		stmt.setString(index++, address.getLatitude());
		stmt.setString(index++, address.getLongitude());
		// address_id fills the last placeholder, index 13 after twelve post-increments.
		stmt.setLong(index++, obj.getID());

		rows = stmt.executeUpdate();
		// Zero updated rows means no ADDRESS row has this id. This is reported as an SQLException
		// whose vendor code is NO_DATA_FOUND.
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected void actionsAfterCreatePO(Address obj) throws ServerArchipelException {
		// The sync runs after the insert because a new AddressTaxArea is keyed by the address id
		// that create assigns.
		updateAddressTaxArea(obj);
	}

	@Override
	protected void actionsBeforeStorePO(Address obj) throws ServerArchipelException {
		updateAddressTaxArea(obj);
	}

	/**
	 * A non-empty tax area id with no stored record creates one. A differing id updates the
	 * record, and an equal id changes nothing. A null or empty id removes any existing record. For
	 * example, if the stored id is A and the address now holds B, the record is rewritten with B.
	 * The address's getTaxArea() must be non-null whenever a tax area id is set, because its flag
	 * and confidence indicator are copied.
	 */
	private void updateAddressTaxArea(Address address) throws ServerArchipelException {
		if (!hasVERTEX()) {
			return;
		}

		AddressTaxArea addressTaxArea = findAddressTaxArea(address);

		if (address.getTaxAreaID() != null && !address.getTaxAreaID().isEmpty()) {
			if (addressTaxArea == null) {
				addressTaxArea = new AddressTaxArea(address.getID());
				addressTaxArea.setTaxAreaID(address.getTaxAreaID());
				addressTaxArea.markToSetManually(address.getTaxArea().isMarkedToSetManually());
				addressTaxArea.setConfidenceIndicator(address.getTaxArea().getConfidenceIndicator());
				genericCreate(addressTaxArea, false);
			} else {
				if (!addressTaxArea.getTaxAreaID().equals(address.getTaxAreaID())) {
					addressTaxArea.setTaxAreaID(address.getTaxAreaID());
					addressTaxArea.markToSetManually(address.getTaxArea().isMarkedToSetManually());
					addressTaxArea.setConfidenceIndicator(address.getTaxArea().getConfidenceIndicator());
					// The current timestamp of the ADDRESSTAXAREAID row for this ADDRESS_ID is put
					// on the record before genericStore writes it.
					POUpdateInfo poi = PersistenceDelegate.getPOUpdateInfo("ADDRESSTAXAREAID", "ADDRESS_ID", address.getID());
					addressTaxArea.setTimestamp(poi.getTimestamp());
					genericStore(addressTaxArea);
				}
			}
		} else {
			if (addressTaxArea != null) {
				genericRemove(addressTaxArea.getID(), AddressTaxArea.class);
			}
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Address obj) throws Exception {
		java.sql.ResultSet rs = null;
		try {
			Address address = (Address) (obj);
			stmt.setLong(1, address.getID());
			rs = stmt.executeQuery();
			// A missing row raises SQLException with NO_DATA_FOUND instead of leaving the object
			// half filled.
			if (rs.next()) {
				address.setStreet(rs.getString(2));
				address.setStreet2(rs.getString(3));
				address.setZipCodeNotNull(rs.getString(4));
				address.setCity(rs.getString(5));
				address.setState(rs.getString(6));
				address.setCounty(rs.getString(7));
				address.setSystemUserID(rs.getLong(8));
				address.setTimestamp(rs.getTimestamp(9));

				long houseNr = rs.getLong(10);
				// A non-zero house number from ADDRESS wins. Otherwise the view's value is used.
				if (houseNr != 0) {
					address.setHouseNr(rs.getLong(10));
					address.setHouseNrExt(rs.getString(11));
				} else {
					String vHouseNr = rs.getString(12);
					// the V_ADDRESS view may deliver the house number with decimals, cut them off
					if (vHouseNr != null && vHouseNr.indexOf('.') >= 0) {
						// For example, a view value of "12.0" becomes "12", then 12 after trim and
						// parse.
						vHouseNr = vHouseNr.substring(0, vHouseNr.indexOf('.'));
					}
					// wasNull refers to the last column read, column 12, so when the view has no
					// house number, both number and extension stay as they were on the object.
					if (!rs.wasNull()) {
						try {
							address.setHouseNr(Long.parseLong(vHouseNr.trim()));
						} catch (NumberFormatException nfe) {
							// An unparsable view value is logged only, and the house number is set
							// to 0 rather than failing the load.
							ExceptionHandlerServer.handleWithLogOnly(nfe, "Error parsing houseNumber: " + vHouseNr);
							address.setHouseNr(0);
						}
						address.setHouseNrExt(rs.getString(13) != null ? rs.getString(13).trim() : null);
					}
				}
				address.setLatitude(rs.getString(14));
				address.setLongitude(rs.getString(15));
				// The tax area is attached only when VERTEX is enabled and a record exists.
				// Otherwise the object's tax area is left untouched.
				if (hasVERTEX()) {
					AddressTaxArea addressTaxArea = findAddressTaxArea(address);
					if (addressTaxArea != null) {
						address.setTaxArea(addressTaxArea);
					}
				}
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			// Only the result set is closed here; the statement is passed in and is not closed.
			DbUtils.close(rs);
		}
	}

	private boolean hasVERTEX() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEX);
	}

	@Override
	public AddressTaxArea findAddressTaxArea(Address address) throws ServerArchipelException {
		// The tax-area record is looked up by address id. A NoDataFoundException becomes null,
		// which updateAddressTaxArea and loadInfo test for.
		AddressTaxArea addressTaxArea = new AddressTaxArea(address.getID());
		try {
			genericLoad(addressTaxArea, false);
		} catch (NoDataFoundException ndfEx) {
			return null;
		}

		return addressTaxArea;
	}

	@Override
	@SuppressWarnings("unchecked")
	public java.util.ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		java.sql.Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select " + "ADDRESS_ID, STREET, ZIPCODE, CITY, STATE, COUNTY, STREET2, SYSTEMUSER_ID, TIMESTAMP, HOUSENUMBER, HOUSENUMBEREXT, latitude, longitude "
					+ ((hasVERTEX()) ? " ,(select ATA.TAXAREAID from ADDRESSTAXAREAID ATA where ATA.ADDRESS_ID = ADDRESS.ADDRESS_ID) as TAXAREAID " : "") + "from ADDRESS where 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				// Criteria values are bound only when a WHERE fragment was produced, so the
				// placeholders and binds stay in step.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only sizes the list initially. It does not limit the rows read.
			al = new java.util.ArrayList(rs.getFetchSize());
			for (; rs.next();) {
				long id = rs.getLong(1);
				int index = 1;
				// Skips column 1, which has already been read as the id.
				index++;
				Address address = new Address(id);
				address.setStreet(rs.getString(index++));
				address.setZipCodeNotNull(rs.getString(index++));
				address.setCity(rs.getString(index++));
				address.setState(rs.getString(index++));
				address.setCounty(rs.getString(index++));
				address.setStreet2(rs.getString(index++));
				address.setSystemUserID(rs.getLong(index++));
				address.setTimestamp(rs.getTimestamp(index++));
				// Unlike loadInfo, there is no V_ADDRESS fallback here, so the table's house
				// number is taken as is.
				address.setHouseNr(rs.getLong(index++));
				address.setHouseNrExt(rs.getString(index++));
				address.setLatitude(rs.getString(index++));
				address.setLongitude(rs.getString(index++));
				if (hasVERTEX()) {
					address.setTaxArea(new AddressTaxArea(address.getID()));
					// After thirteen columns, index is 14, the TAXAREAID subquery column. The
					// attached AddressTaxArea carries only the address id.
					address.setTaxAreaID(rs.getString(index));
				}
				al.add(address);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Maps property names to ADDRESS-qualified columns. zipCode is accepted in both casings, and
	 * any unknown name throws IllegalArgumentException.
	 */
	public static String getDBColumnByPropertyName(String propertyName) {
		if ("street".equals(propertyName)) {
			return "ADDRESS.STREET";
		} else if ("street2".equals(propertyName)) {
			return "ADDRESS.STREET2";
		} else if ("zipCode".equals(propertyName) || "zipcode".equals(propertyName)) {
			return "ADDRESS.ZIPCODE";
		} else if ("city".equals(propertyName)) {
			return "ADDRESS.CITY";
		} else if ("state".equals(propertyName)) {
			return "ADDRESS.STATE";
		} else if ("county".equals(propertyName)) {
			return "ADDRESS.COUNTY";
		} else if ("housenumber".equals(propertyName)) {
			return "ADDRESS.HOUSENUMBER";
		} else if ("housenumberext".equals(propertyName)) {
			return "ADDRESS.HOUSENUMBEREXT";
		} else {
			throw new IllegalArgumentException("Wrong instance variable name : " + propertyName);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("zipCode")) {
			return "Address.ZIPCODE";
		} else if (property.equals("ADDRESS_ID")) {
			return "Address.ADDRESS_ID";
		}
		return null;
	}

	@Override
	public boolean zipCodeExists(SelectionCriteria sc) throws ServerArchipelException {
		java.sql.Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// Counts ADDRESS rows matching whatever criteria are given, using the same 0=0 pattern
			// as getCollection.
			String sqlStatement = "select count(ADDRESS_ID) from ADDRESS where 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// A count query always yields one row, so the result of next() is not checked.
			rs.next();
			long no = rs.getLong(1);
			// For example, a count of 3 gives true and a count of 0 gives false.
			if (no > 0) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public String getZipCodeBasedOnBusinessUnit(long bussinessUnitID) throws ServerArchipelException {
		java.sql.Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = "";
		try {
			// Follows business unit to plant to plant address.
			String sqlStatement = "select A.ZIPCODE " + "	 from ADDRESS A, " + "				PLANT P, " + "				BUSINESSUNIT BU " + "	where BU.PLANT_ID = P.PLANT_ID " + "		and P.ADDRESS_ID = A.ADDRESS_ID "
					+ "		and BU.BUSINESSUNIT_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, bussinessUnitID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// Returns the plant's zip. If no row is found or the zip is NULL, the method falls
				// through to the empty-string default.
				if (rs.getString(1) != null) {
					return rs.getString(1);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void loadDeliveryAddressesById(Map<Long, Address> deliveryAddressById) throws ServerArchipelException {
		Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Fills Address objects already present in the map, keyed by their ids, instead of
		// creating new ones.
		List<Long> addressIDs = new ArrayList<Long>(deliveryAddressById.keySet());

		if (addressIDs.isEmpty()) {
			// An empty map returns before any SQL is built.
			return;
		}
		try {
			String sqlStatement = "select ADDRESS_ID,\r\n" + "       STREET,\r\n" + "       STREET2,\r\n" + "       ZIPCODE,\r\n" + "       CITY,\r\n" + "       STATE,\r\n"
					+ "       COUNTY,\r\n" + "       SYSTEMUSER_ID,\r\n" + "       timestamp,\r\n" + "       HOUSENUMBER,\r\n" + "       HOUSENUMBEREXT,\r\n" + "       LATITUDE,\r\n"
					+ "       LONGITUDE\r\n" + "  from ADDRESS\r\n" + "  where \r\n" + prepareConditionsForSqlInSplitted("ADDRESS_ID", addressIDs, addressIDs.size());
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			Address address;
			while (rs.next()) {
				int index = 1;

				long addressID = rs.getLong(index++);
				// Every returned ADDRESS_ID came from the map's keys, so the lookup finds the
				// object to fill.
				address = deliveryAddressById.get(addressID);
				address.setStreet(rs.getString(index++));
				address.setStreet2(rs.getString(index++));
				address.setZipCodeNotNull(rs.getString(index++));
				address.setCity(rs.getString(index++));
				address.setState(rs.getString(index++));
				address.setCounty(rs.getString(index++));
				address.setSystemUserID(rs.getLong(index++));
				address.setTimestamp(rs.getTimestamp(index++));
				long houseNr = rs.getLong(index++);
				// A NULL house number leaves number and extension unchanged. The extension column
				// is still skipped by index++ so that latitude and longitude read columns 12 and
				// 13.
				if (!rs.wasNull()) {
					address.setHouseNr(houseNr);
					address.setHouseNrExt(rs.getString(index++));
				} else {
					index++;
				}
				address.setLatitude(rs.getString(index++));
				address.setLongitude(rs.getString(index));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public String getZipCodeBasedOnRoute(long routeControlID) throws ServerArchipelException {
		Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = "";
		try {
			// Each zip comes from a scalar subquery. The depot join is outer because a route may
			// have no depot, while the plant join is required.
			String sqlStatement = "select " + "       (select ZIPCODE from ADDRESS where ADDRESS_ID = D.ADDRESS_ID) as depot_Address," + "       (select ZIPCODE from ADDRESS where ADDRESS_ID = P.ADDRESS_ID) as plant_Address "
					+ "         from ROUTECONTROL RC " + "         join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID " + "    left join DEPOT D on D.DEPOT_ID = R.DEPOT_ID " + "         join PLANT P on P.PLANT_ID = R.PLANT_ID "
					+ "        where RC.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// The depot zip is preferred. If it is NULL, either because there is no depot or
				// because its zip is empty in the database, the plant zip is used. With no
				// ROUTECONTROL row, the result stays "".
				result = rs.getString(1);
				if (rs.wasNull()) {
					result = rs.getString(2);
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
