package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

	private IPDWearerInventory pdWearerInventory;

	private IPDWearerEmpPrice pdWearerEmpPrice;

	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void loadDetails(PersistentObject po, boolean wearerInventories) throws ServerArchipelException {
		WearerEmployment wearerEmployment = (WearerEmployment) po;

		// Load DistributionPoint
		genericLoadInfo(wearerEmployment.getDistributionPoint());
		// Load Department of DistributionPoint
		genericLoadInfo(wearerEmployment.getDistributionPoint().getDepartment());
		// Load WearerFunction
		if (wearerEmployment.getWearerFunction() != null) {
			genericLoadInfo(wearerEmployment.getWearerFunction());
			if (wearerEmployment.getWearerFunction().getSpecialMinimumGrade() != null) {
				genericLoadInfo(wearerEmployment.getWearerFunction().getSpecialMinimumGrade());
			}
			if (wearerEmployment.getWearerFunction().getSpecialMaximumGrade() != null) {
				genericLoadInfo(wearerEmployment.getWearerFunction().getSpecialMaximumGrade());
			}
		}
		// Load Flag
		if (wearerEmployment.getFlag() != null) {
			genericLoadInfo(wearerEmployment.getFlag());
		}
		// Load DeliveryPoint
		if (wearerEmployment.getDeliveryPoint() != null) {
			genericLoadInfo(wearerEmployment.getDeliveryPoint());
		}
		// Load Locker
		if (wearerEmployment.getLocker() != null) {
			genericLoadInfo(wearerEmployment.getLocker());
		}
		// Load GarmentDispenser
		if (wearerEmployment.getGarmentDispenser() != null) {
			genericLoadInfo(wearerEmployment.getGarmentDispenser());
		}

		if (wearerInventories) {
			// Load collection of WearerInventories
			wearerEmployment.setWearerInventories(pdWearerInventory.getInfoWearerInventory(wearerEmployment.getID()));
			// Load actual prices for the employment
			wearerEmployment.setActualPrice(this.pdWearerEmpPrice.getActualPrice(wearerEmployment.getID()));
			// Load default prices for the employment
			wearerEmployment.setDefaultPrices(genericLoadAll(wearerEmployment.getID(), WearerEmpPrice.class));
		}

		// Budget values are filled in only when the wearer garments budget module is on; if the
		// budget lookup returns null the object keeps its current budget values.
		if (hasWearerGarmentsBudget()) {
			// Reads the budget values from the database
			WearerEmployment we = this.loadWEBudgetInfo(wearerEmployment.getID());

			// copies the budget values from db result Object to the Original parameter Object
			if (we != null) {
				wearerEmployment.setActualBudget(we.getActualBudget());
				wearerEmployment.setReservedBudget(we.getReservedBudget());
				wearerEmployment.setAnnualBudgetIncrease(we.getAnnualBudgetIncrease());
				wearerEmployment.setAnnualBudgetDueDate(we.getAnnualBudgetDueDate());
			}
		}

	}

	private boolean hasWearerGarmentsBudget() {
		// Is the wearer garments budget module enabled ?
		return this.systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
	}

	@Override
	public ArrayList loadEveryting(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "SELECT WEAREREMPLOYMENT_ID, "
					+ "WEARER_ID, "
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
					+ "EMBROIDERYLETTERINGLINE3 "
					+ "FROM WEAREREMPLOYMENT "
					+ "WHERE WEARER_ID = ? order by sequencenumber ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);

			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list grows as rows are read, and it
			// stays null if the query fails before this point.
			al = new ArrayList(rs.getFetchSize());

			while(rs.next()) {
				long id = rs.getLong(1);
				WearerEmployment wearerEmployment = new WearerEmployment(id);
				wearerEmployment.setDbFlag('X');
				wearerEmployment.setWearer(new Wearer(rs.getLong(2)));
				wearerEmployment.setSequenceNumber(rs.getShort(3));
				wearerEmployment.setDistributionPoint(new DistributionPoint(rs.getLong(4)));

				// A value of zero here means SQL NULL, because getLong returns 0 for NULL; that is
				// how an unset reference becomes a null object.
				if(rs.getLong(5) == 0) {
					wearerEmployment.setWearerFunction(null);
				} else {
					wearerEmployment.setWearerFunction(new WearerFunction(rs.getLong(5)));
				}
				if(rs.getLong(6) == 0) {
					wearerEmployment.setFlag(null);
				} else {
					wearerEmployment.setFlag(new Flag(rs.getLong(6)));
				}
				if(rs.getLong(7) == 0) {
					wearerEmployment.setDeliveryPoint(null);
				} else {
					wearerEmployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(7)));
				}
				if(rs.getLong(8) == 0) {
					wearerEmployment.setLocker(null);
				} else {
					wearerEmployment.setLocker(new Locker(rs.getLong(8)));
				}
				if(rs.getLong(9) == 0) {
					wearerEmployment.setGarmentDispenser(null);
				} else {
					wearerEmployment.setGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
					// The previous dispenser starts equal to the loaded one, so a later store can
					// tell whether the dispenser changed.
					wearerEmployment.setPrevGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
				}
				wearerEmployment.setDispenseCredit(rs.getInt(10));
				Date date = rs.getDate(11);
				if(rs.wasNull()) {
					wearerEmployment.setFlagStartDate(null);
				} else {
					wearerEmployment.setFlagStartDate(date);
				}
				wearerEmployment.setSystemUserID(rs.getLong(12));
				wearerEmployment.setTimestamp(rs.getTimestamp(13));
				wearerEmployment.setCardNumber(rs.getString(14));
				// The previous card number is kept from the database so changes can be detected
				// after editing.
				wearerEmployment.setPrevCardNumber(rs.getString(14));
				wearerEmployment.setGarmentsBudgetChangeDate(rs.getDate(15));
				wearerEmployment.setEmbroideryLetteringLine1(rs.getString(16));
				wearerEmployment.setEmbroideryLetteringLine2(rs.getString(17));
				wearerEmployment.setEmbroideryLetteringLine3(rs.getString(18));

				// Load DistributionPoint
				genericLoadInfo(wearerEmployment.getDistributionPoint());
				// Load Department of DistributionPoint
				genericLoadInfo(wearerEmployment.getDistributionPoint().getDepartment());
				// Load WearerFunction
				if (wearerEmployment.getWearerFunction() != null) {
					genericLoadInfo(wearerEmployment.getWearerFunction());
				}
				// Load Flag
				if (wearerEmployment.getFlag() != null) {
					genericLoadInfo(wearerEmployment.getFlag());
				}
				// Load DeliveryPoint
				if (wearerEmployment.getDeliveryPoint() != null) {
					genericLoadInfo(wearerEmployment.getDeliveryPoint());
				}
				if (wearerEmployment.getLocker() != null) {
					// Load Locker
					genericLoadInfo(wearerEmployment.getLocker());
					// Load delivery point of Locker
					if (wearerEmployment.getLocker().getDeliveryPoint() != null) {
						genericLoadInfo(wearerEmployment.getLocker().getDeliveryPoint());
					}
				}
				// Load GarmentDispenser
				if (wearerEmployment.getGarmentDispenser() != null) {
					genericLoadInfo(wearerEmployment.getGarmentDispenser());
				}

				// Load collection of inventories
				wearerEmployment.setWearerInventories(genericLoadAll(wearerEmployment.getID(), WearerInventory.class));
				wearerEmployment.setActualPrice(this.pdWearerEmpPrice.getActualPrice(wearerEmployment.getID()));
				wearerEmployment.setDefaultPrices(genericLoadAll(wearerEmployment.getID(), WearerEmpPrice.class));

				al.add(wearerEmployment);
			}

		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		// Returns null when an error was handled before the list was created, and an empty list
		// when the wearer has no employments.
		return al;
	}

	@Override
	public long create(PreparedStatement stmt, WearerEmployment po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, WearerEmployment po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	public long createOrStore(PreparedStatement stmt,
			WearerEmployment po, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0L;
		WearerEmployment wearerEmployment = po;
		// Parameter positions are counted with idx, so the binding order here must match the
		// column order of the statement prepared by the caller, including the leading ID on create
		// and the trailing ID on update.
		int idx = 1;

		// On create the new ID is bound first and copied onto the object, so the link row written
		// below and the child rows stored afterwards can use it; on update the ID is bound last
		// instead, as the WHERE parameter.
		if(createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "WEAREREMPLOYMENT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			stmt.setLong(idx++, id);
			po.setID(id);
		}

		stmt.setLong(idx++, wearerEmployment.getWearer().getID());
		stmt.setShort(idx++, wearerEmployment.getSequenceNumber());
		stmt.setLong(idx++, wearerEmployment.getDistributionPoint().getID());
		if(wearerEmployment.getWearerFunction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, wearerEmployment.getWearerFunction().getID());
		}
		if(wearerEmployment.getFlag() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, wearerEmployment.getFlag().getID());
		}
		if(wearerEmployment.getDeliveryPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, wearerEmployment.getDeliveryPoint().getID());
		}
		if(wearerEmployment.getLocker() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, wearerEmployment.getLocker().getID());
		}
		if(wearerEmployment.getGarmentDispenser() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, wearerEmployment.getGarmentDispenser().getID());
		}
		stmt.setInt(idx++, wearerEmployment.getDispenseCredit());
		if(wearerEmployment.getFlagStartDate() == null) {
			stmt.setNull(idx++, Types.DATE);
		} else {
			stmt.setDate(idx++, wearerEmployment.getFlagStartDate());
		}
		stmt.setLong(idx++, sysUserID);
		// The row timestamp is always the server's current time at binding; any timestamp held on
		// the object is ignored.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(idx++, wearerEmployment.getCardNumber());
		stmt.setDate(idx++, wearerEmployment.getGarmentsBudgetChangeDate());
		stmt.setString(idx++, wearerEmployment.getEmbroideryLetteringLine1());
		stmt.setString(idx++, wearerEmployment.getEmbroideryLetteringLine2());
		stmt.setString(idx++, wearerEmployment.getEmbroideryLetteringLine3());
		// An external locker with no ID or an ID of zero or below is written as NULL, so only a
		// positive ID reaches the column.
		if(wearerEmployment.getExternalLocker() == null || wearerEmployment.getExternalLocker().getID() <= 0) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, wearerEmployment.getExternalLocker().getID());
		}
		if(!createOperation) {
			stmt.setLong(idx++, po.getID());
		}

		int rows = stmt.executeUpdate();
		// An update that touches no row is reported as NO_DATA_FOUND so the caller can tell a
		// vanished record from a successful store; a create with zero rows is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		PreparedStatement stmtLink = null;
		try {
			// Every employment row has a matching weareremployment_link row: it is inserted on
			// create and updated by employment ID on store, on the same connection as the main
			// statement.
			if(createOperation) {
				stmtLink = stmt.getConnection().prepareStatement(
						"insert into weareremployment_link (   \tweareremployment_link_id,     weareremployment_id,      distributionpoint_link_id,      sequencenumber,      wearernumber,      wearername,      wearersearchname,      systemuser_id,      timestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ");

					createLink(stmtLink, wearerEmployment, sysUserID);
			}
			else {
				stmtLink = stmt.getConnection().prepareStatement(
						"update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ");

				storeLink(stmtLink, wearerEmployment, sysUserID);
			}
		} finally {
			if(stmtLink != null) {
				stmtLink.close();
			}
		}

		return id;
	}

	// Add new method for child objects
	@Override
	public long create(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID) throws SQLException {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID) throws SQLException {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	protected void actionsAfterStore(WearerEmployment obj) throws ServerArchipelException {
		WearerEmployment wearerEmployment = obj;
		// Dispenser transactions are produced only when the dispenser actually changed: added
		// (previous null), removed (current null), or replaced by a different ID. Storing with the
		// same dispenser skips this whole block.
		if ((wearerEmployment.getPrevGarmentDispenser() != null || wearerEmployment.getGarmentDispenser() != null) &&
				(wearerEmployment.getPrevGarmentDispenser() == null || wearerEmployment.getGarmentDispenser() == null ||
						wearerEmployment.getPrevGarmentDispenser().getID() != wearerEmployment.getGarmentDispenser().getID())) {
			// Load DistributionPoint
			genericLoadInfo(wearerEmployment.getDistributionPoint());
			// Load Department of DistributionPoint
			genericLoadInfo(wearerEmployment.getDistributionPoint().getDepartment());
			// Load CostCenter of Department
			genericLoadInfo(wearerEmployment.getDistributionPoint().getDepartment().getCostCenter());


			// Interface types 5 and 6 select the standard dispenser interface, and the flag is
			// passed inverted to the removal and insert steps but as is to the inventory step for
			// the new dispenser.
			boolean isGDStandardInterface = this.pdCustomerGarmentDispenser.existsCGDForCustomer(wearerEmployment.getWearer().getCustomer().getID(), 5) ||
					this.pdCustomerGarmentDispenser.existsCGDForCustomer(wearerEmployment.getWearer().getCustomer().getID(), 6);

			// The old dispenser is handled first so that its items are disconnected or removed
			// before they are issued to the new one.
			if (wearerEmployment.getPrevGarmentDispenser() != null) {
				// Load previous GarmentDispenser
				genericLoadInfo(wearerEmployment.getPrevGarmentDispenser());
				setWearer(wearerEmployment.getWearer());
				createGDTransactionsRagOrDisconnectUniqueItems(wearerEmployment, !isGDStandardInterface);
				createGDTransactionsForDeleteOrDisconnect(wearerEmployment, !isGDStandardInterface);

				createGDTransactionsProductWearerInventory(wearerEmployment, !isGDStandardInterface);
			}
			if (wearerEmployment.getGarmentDispenser() != null) {
				setWearer(wearerEmployment.getWearer());
				createGDTransactionsForInsert(wearerEmployment, !isGDStandardInterface);
				createGDTransactionsProductWearerInventory(wearerEmployment, isGDStandardInterface);
				createGDTransactionsIssueUniqueItems(wearerEmployment);
			}

			updatePersonalizedGarmentsWI(wearerEmployment);
		}

		// STORE Inventory data
		genericStoreAll(obj.getID(), wearerEmployment.getWearerInventories());
		genericStoreAll(wearerEmployment.getID(), wearerEmployment.getDefaultPrices());
	}

	private void updatePersonalizedGarmentsWI(WearerEmployment wearerEmployment) {
		if (wearerEmployment.getWearer() != null && wearerEmployment.getWearerInventories() != null) {
			Iterator it = wearerEmployment.getWearerInventories().iterator();
			WearerInventory wi;
			while (it.hasNext()) {
				wi = (WearerInventory)it.next();
				// A garment is personalized unless the wearer is the dummy wearer used for a pool.
				wi.setPersonalizedGarment(!wearerEmployment.getWearer().isDummyForPool());
				// Rows already marked for insert or delete keep their flag; any other row becomes
				// an update so that the changed personalized flag is written.
				if (wi.getDbFlag() != 'I' && wi.getDbFlag() != 'D') {
					wi.setDbFlag('U');
				}
			}
		}
	}

	public void storeLink(WearerEmployment wearerEmployment) throws ServerArchipelException {
		storeLink(Transaction.getConnection(), wearerEmployment, getSysUserID());
	}

	public void storeLink(Connection con, WearerEmployment wearerEmployment, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(
					"update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ");

			storeLink(stmt, wearerEmployment, sysUserID);
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Close failures are passed to the handler instead of escaping from the finally block.
			try { DbUtils.close(stmt); } catch(Exception e) { ExceptionHandlerServer.handle(e); }
		}

	}

	public void storeLink(PreparedStatement stmt, WearerEmployment wearerEmployment, long sysUserID) throws SQLException {

		stmt.setLong(1, wearerEmployment.getDistributionPoint().getID());
		stmt.setShort(2, wearerEmployment.getSequenceNumber());
		stmt.setLong(3, wearerEmployment.getWearer().getWearerNumber());
		stmt.setString(4, wearerEmployment.getWearer().getFullName());
		stmt.setString(5, wearerEmployment.getWearer().getSearchName());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(8, wearerEmployment.getID());
		stmt.executeUpdate();
		// This closes the statement it was given, including one that the calling method also
		// closes.
		stmt.close();
	}

	@Override
	protected void actionsAfterCreate(WearerEmployment obj) throws ServerArchipelException {
		WearerEmployment wearerEmployment = obj;
		if (wearerEmployment.getGarmentDispenser() != null) {
			createGDTransactionsForInsert(wearerEmployment, true);
		}

		updatePersonalizedGarmentsWI(wearerEmployment);

		// STORE Inventory data
		genericStoreAll(obj.getID(), wearerEmployment.getWearerInventories());
		genericStoreAll(wearerEmployment.getID(), wearerEmployment.getDefaultPrices());
	}

	// ==============================================================================================
	// INTERFACE METHODS
	// ==============================================================================================

	@Override
	public void storeGarmentBudgetTransaction(WearerEmployment obj) throws ServerArchipelException {

		WearerBudgetTransaction wbt = new WearerBudgetTransaction();

		if (obj.getWearerFunction() != null) {
			genericLoadInfo(obj.getWearerFunction());
		}

		long [] budget = getWearerActualBudget(obj.getID(), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()));
		int prevActualBudget;
		if (budget != null) {
			// Index 1 of the budget array is the actual budget and index 2 the reserved budget; a
			// missing result counts as zero.
			prevActualBudget = (int)budget[1];
		} else {
			prevActualBudget = 0;
		}

		wbt.setWearerEmployment(obj);
		wbt.setTransactionDate(new Date(new java.util.Date().getTime()));
		// The adjustment brings the budget up to the function's initial budget. For example, with
		// an initial budget of 300 and a current actual budget of 120, the adjustment is 180.
		// Without a function both values are 0.
		wbt.setBudgetAdjustment((obj.getWearerFunction() == null) ? 0 : (obj.getWearerFunction().getInitialWearerBudget() - prevActualBudget));
		wbt.setActualBudget((obj.getWearerFunction() == null) ? 0 : (obj.getWearerFunction().getInitialWearerBudget() - prevActualBudget));
		wbt.setReservedAdjustment(0);
		wbt.setActualReserved(0);
		wbt.setOrigin((byte) 1);

		if (obj.getWebUserID() > 0) {
			wbt.setWebUser(new WEBUser(obj.getWebUserID()));
		}

		genericCreate(wbt, true);
	}

	@Override
	public void storeGarmentBudgetTransactionForQuitWearer(WearerEmployment obj, long webUserID) throws ServerArchipelException {

		WearerBudgetTransaction wbt = new WearerBudgetTransaction();

		long [] budget = getWearerActualBudget(obj.getID(), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()));
		int prevActualBudget;
		int prevReservedBudget;
		if (budget != null) {
			prevActualBudget = (int)budget[1];
			prevReservedBudget = (int)budget[2];
		} else {
			prevActualBudget = 0;
			prevReservedBudget = 0;
		}

		wbt.setWearerEmployment(obj);
		wbt.setTransactionDate(new Date(new java.util.Date().getTime()));
		// On quitting, the actual budget is cleared by adjusting by its negative, for example 120
		// becomes an adjustment of -120, while the reserved budget is carried over unchanged.
		wbt.setBudgetAdjustment(-prevActualBudget);
		wbt.setActualBudget(0);
		wbt.setReservedAdjustment(0);
		wbt.setActualReserved(prevReservedBudget);
		wbt.setOrigin((byte) 9);

		if (webUserID > 0) {
			wbt.setWebUser(new WEBUser(webUserID));
		}

		genericCreate(wbt, true);

	}

	@Override
	public long[] getWearerActualBudget(long wearerEmploymentID, Date refDateMin, Date refDateMax) {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet  rs = null;
		Object [] obj;
		long [] result = new long[4];
		Struct jdbcStruct;
		try {
			String sqlStatement = "select getactualwearerbudget(?, ?, ?) from dual";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			stmt.setDate(2, refDateMin);
			stmt.setDate(3, refDateMax);
			rs = stmt.executeQuery();
 			if(rs != null && rs.next()) {
 				// get the returned struct from the database function
 				jdbcStruct = (Struct)rs.getObject(1);
 				obj = jdbcStruct.getAttributes();
 				// provide the budget differences and all other budget values
 				result[0] = (Long.parseLong(obj[0].toString()));
 				result[1] = (Long.parseLong(obj[1].toString()));
 				result[2] = (Long.parseLong(obj[2].toString()));
 				result[3] = (Long.parseLong(obj[3].toString()));
 			} else {
 				result = null;
 			}
		}catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			result = null;
		}finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public void createLink(WearerEmployment wearerEmployment) throws ServerArchipelException {
		createLink(Transaction.getConnection(), wearerEmployment, getSysUserID());
	}
}
