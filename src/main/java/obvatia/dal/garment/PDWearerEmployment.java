/*
 * Reads and writes wearer employment rows and the link table rows kept beside them, and turns
 * dispenser-related changes into garment dispenser (GD) transaction records. Create and store bind
 * one employment through createOrStore, then insert or update its link row on the same connection.
 * The overridden callbacks actionsAfterCreate, actionsAfterStore and actionsBeforeRemovePO then
 * write GDTransaction rows and store child inventories and prices. The finders build partial
 * object graphs or DTOs from joined queries, and many fill related objects lazily through
 * genericLoadInfo. The GD transaction builders share the wearer kept in the session variable
 * "wearer", so setWearer must run before them. Most errors are routed to ExceptionHandlerServer,
 * after which readers return an empty, null or sentinel result.
 */
package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.ExtendedWearerInventorySearch;
import obvatia.bl.garment.ExtendedWearerSearch;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.LockerTrackingIdLink;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmployment;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.dto.garment.DTOWearerInventorySmall;
import obvatia.dto.garment.DTOWearerSmall;
import obvatia.dto.id.ItemDispenseWearerEmploymentDTO;
import obvatia.dto.id.ItemDispenseWearerInventoryDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.dto.scan.DTOUniqueItemConvertItemsOwnedProp;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * As a PDPOChild of WearerEmployment, the class hands its insert, update and delete SQL to the
 * base class and overrides its load, create, store and remove callbacks. getParentID ties each
 * employment to its wearer.
 */
@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

	/**
	 * Used by getInfoCollection to fill in the department of each loaded distribution point.
	 */
	private IPDDistributionPoint pdDistributionPoint;
	/**
	 * Gives the processing business unit for a customer and product; every per-item and
	 * per-inventory GD transaction stores that unit.
	 */
	private IPDCustomerActivities pdCustomerActivities;
	/**
	 * Loads inventories, their modifications and item counts for employments; used by the load
	 * paths, the extended search and loadWearerAndEmployments.
	 */
	private IPDWearerInventory pdWearerInventory;
	/**
	 * Supplies each employment's actual price. Default prices are loaded separately through
	 * genericLoadAll.
	 */
	private IPDWearerEmpPrice pdWearerEmpPrice;	
	/**
	 * Supplies the fallback code label layout in loadRelatedInfo when neither the wearer function
	 * nor the customer has one.
	 */
	private IPDLabelLayout pdLabelLayout;
	/**
	 * Counts the work orders of a wearer for the extended search results.
	 */
	private IPDWorkOrder pdWorkOrder;
	/**
	 * Finds the distribution point of the customer's last department when an employment is created
	 * for an LCT transaction.
	 */
	private IPDCustomer pdCustomer;
	/**
	 * Finds the product list entry whose size and finishing method seed the wearer inventory
	 * created for an LCT transaction.
	 */
	private IPDProductListPerCustomer pdProductListPerCustomer;
	/**
	 * Provides the size ID that fillWearerEmplAndInvData accepts in place of an inventory line's
	 * own size when matching the customer's product list.
	 */
	private IPDSizeDefinition pdSizeDefinition;
	/**
	 * Loads the dispenser whose code goes into insert transactions.
	 */
	private IPDGarmentDispenser pdGarmentDispenser;
	/**
	 * Tells actionsAfterStore whether the customer has a customer-dispenser setting for either of
	 * the values 5 or 6.
	 */
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	/**
	 * Maps the web user recorded on an employment to a plant in createGDTransactionsForInsert.
	 */
	private IPDWEBUser pdWebUser;
	/**
	 * Gives the first business unit of a plant, or loads the customer's default unit, for insert
	 * transactions.
	 */
	private IPDBusinessUnit pdBusinessUnit;
	
	/**
	 * Loads the wearer's dialog flex fields in loadWearerAndEmployments when the flex fields
	 * module is present.
	 */
	private IPDDialogFlexFields pdDialogFlexFields;
    
	/**
	 * Answers the module checks for the wearer garments budget and for flex fields.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The link insert statement. createOrStore and the createLink overloads write the same
	 * statement out inline; its nine placeholders are bound by createLink(PreparedStatement, ...).
	 */
	private static final String CREATELINK = "insert into weareremployment_link (   \tweareremployment_link_id,     weareremployment_id,      distributionpoint_link_id,      sequencenumber,      wearernumber,      wearername,      wearersearchname,      systemuser_id,      timestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ";
	/**
	 * The link update statement, keyed by employment ID. createOrStore and storeLink write the
	 * same text inline; its eight placeholders are bound by storeLink(PreparedStatement, ...).
	 */
	private static final String STORELINK = "update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ";
	
	/**
	 * Hands the base class the insert, update and delete SQL. The insert lists 19 columns with the
	 * ID first, and the update sets 18 columns and then filters by ID. createOrStore therefore
	 * binds the ID first on create and last on store, and a column added here must be bound there
	 * at the same position.
	 */
	public PDWearerEmployment() {
		super( "insert into WEAREREMPLOYMENT " +
		       "(weareremployment_id, wearer_id, sequencenumber, distributionpoint_id, wearerfunction_id, flag_id " +
					 "\t, deliverypoint_id, locker_id, garmentdispenser_id, dispensecredit, flagstartdate, systemuser_id " +
					 "\t, timestamp, cardnumber, garmentsbudgetchangedate " +
						", embroideryletteringline1, embroideryletteringline2, embroideryletteringline3, externallocker_id " +
			       ") values (" + getParams(19) +
		       ")",
			
		       "update WEAREREMPLOYMENT set wearer_id = ?, sequencenumber = ?, distributionpoint_id = ?, wearerfunction_id = ?, " +
					 " \tflag_id = ?, deliverypoint_id = ?, locker_id = ?, garmentdispenser_id = ?, dispensecredit = ?, flagstartdate = ?, " +
					 " \tsystemuser_id = ?, timestamp = ?, cardnumber = ?, garmentsbudgetchangedate = ?,  " + 
					 " embroideryletteringline1 = ?, embroideryletteringline2 = ?, embroideryletteringline3 = ? , externallocker_id = ? " +
			       "  where weareremployment_id = ? ",
			
			"delete from WEAREREMPLOYMENT where weareremployment_id = ?"
		);
		
		// LOAD is read by loadJustInfo with a running index, so its column order is the read
		// order. externallocker_id must stay last, because it is read without advancing the index.
		LOAD =
			"select wearer_id, sequencenumber, distributionpoint_id, wearerfunction_id, flag_id " +
						"\t, deliverypoint_id, locker_id, garmentdispenser_id, dispensecredit, flagstartdate, systemuser_id " +
						"\t, timestamp, cardnumber, garmentsbudgetchangedate  " + 
						 ", embroideryletteringline1, embroideryletteringline2, embroideryletteringline3, externallocker_id " +
			"from WEAREREMPLOYMENT where weareremployment_id = ? ";						
	}
	
	/**
	 * Returns the status with type "GD" and code "10", kept in the session under "statusNewGD".
	 * Java evaluates the default argument before the call, so appServerCache is asked on every
	 * call. Any exception is only logged, and null is returned, so the GD transactions built here
	 * would then carry a null status.
	 */
	private Status getStatusNewGD(){
		Status statusNewGD = null;
		try{		
			statusNewGD = getSessionVariable("statusNewGD", new Status(appServerCache.getStatusID("GD", "10", getSession().getLocale())));
		}
		catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return statusNewGD;
	}

	/**
	 * Lists the employments matching the selection criteria, joined to distribution point and
	 * department so that the department number, description and rent/sales flag come from the same
	 * row. Every employment also costs extra queries for its references, its actual price and its
	 * default prices. After ExceptionHandlerServer.handle returns, the list is returned as far as
	 * it was built, or null if the query never ran.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			// The base query contains no placeholders, so any bind variables come only from the
			// criteria appended below.
			String sqlStatement =
				"SELECT WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT.WEARER_ID, WEAREREMPLOYMENT.SEQUENCENUMBER, " +
				"WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, WEAREREMPLOYMENT.WEARERFUNCTION_ID, WEAREREMPLOYMENT.FLAG_ID, " +
				"WEAREREMPLOYMENT.DELIVERYPOINT_ID, WEAREREMPLOYMENT.LOCKER_ID, WEAREREMPLOYMENT.GARMENTDISPENSER_ID, " +
				"WEAREREMPLOYMENT.DISPENSECREDIT, WEAREREMPLOYMENT.FLAGSTARTDATE, WEAREREMPLOYMENT.SYSTEMUSER_ID, " + 
				"WEAREREMPLOYMENT.TIMESTAMP, DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.DESCRIPTION, DEPARTMENT.ONLYRENTORSALESITEMS" +
				 ", WEAREREMPLOYMENT.CARDNUMBER, WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE, WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE1, " +
				"WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE2, WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE3 " + 
						"FROM WEAREREMPLOYMENT, DEPARTMENT, DISTRIBUTIONPOINT " +
				" WHERE WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and " +
				"DISTRIBUTIONPOINT.DEPARTMENT_ID  = DEPARTMENT.DEPARTMENT_ID ";
			
			// getSQLWhere turns the criteria into a condition string, or null when there are none.
			// doBindVariables runs only in the non-null case, because the criteria are the
			// statement's only source of placeholders.
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			stmt = con.prepareStatement(sqlStatement);
			if(sqlWhere != null)	doBindVariables(stmt, sc);
			
			rs = stmt.executeQuery();	
			WearerEmployment weareremployment;
			DistributionPoint dip;
			Department dept;
			long id;
			Date date = null;
			// getFetchSize is the driver's fetch hint and serves only as the list's starting
			// capacity; the list still grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				id = rs.getLong(1);
				weareremployment = new WearerEmployment(id);					
				weareremployment.setWearer(new Wearer(rs.getLong(2)));
				weareremployment.setSequenceNumber(rs.getShort(3));				
				// 'X' is the db flag given to objects read from the database. Elsewhere in this
				// class 'I', 'D' and 'U' mark lines to insert, delete or update.
				weareremployment.setDbFlag('X');
				
				dip = new DistributionPoint(rs.getLong(4));
				// Optional foreign keys are read with getLong, which returns 0 for SQL NULL, so
				// here 0 means absent. loadJustInfo uses wasNull for the same test.
				if (rs.getLong(5) == 0) {
					weareremployment.setWearerFunction(null);
				} else {
					weareremployment.setWearerFunction(new WearerFunction(rs.getLong(5)));
				}
				if (rs.getLong(6) == 0) {
					weareremployment.setFlag(null);
				} else {				
					weareremployment.setFlag(new Flag(rs.getLong(6)));
				}
				if (rs.getLong(7) == 0) {
					weareremployment.setDeliveryPoint(null);
				} else {					
					weareremployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(7)));
				}
				if (rs.getLong(8) == 0) {
					weareremployment.setLocker(null);
				} else {
					weareremployment.setLocker(new Locker(rs.getLong(8)));
				}
				if (rs.getLong(9) == 0) {
					weareremployment.setGarmentDispenser(null);
				} else {				
					weareremployment.setGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
					// The previous dispenser starts equal to the current one. actionsAfterStore
					// therefore sees a dispenser change only after the caller replaces the current
					// dispenser.
					weareremployment.setPrevGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
				}
				
				weareremployment.setDispenseCredit(rs.getInt(10));
				// getDate returns null for SQL NULL and wasNull confirms the case, so the flag
				// start date stays null.
				date = rs.getDate(11);
				if (rs.wasNull() == true) {
					weareremployment.setFlagStartDate(null);
				} else {
					weareremployment.setFlagStartDate(date);
				}
				weareremployment.setSystemUserID(rs.getLong(12));
				weareremployment.setTimestamp(rs.getTimestamp(13));
				// genericLoadInfo fills the distribution point. If that load leaves it with a
				// department, the department's number, description and rent/sales flag are then
				// overwritten from joined columns 14 to 16.
				genericLoadInfo(dip);
				dept = dip.getDepartment();
				if (dept != null){
					dept.setNumber(rs.getLong(14));
					dept.setDescription(rs.getString(15));
					dept.setOnlyRentOrSalesItems(rs.getInt(16));
					dip.setDepartment(dept);
				}
				weareremployment.setDistributionPoint(dip);

				weareremployment.setCardNumber(rs.getString(17));
				// The card number is copied to prevCardNumber, so that a later disconnect
				// transaction sends the number the dispenser already knows.
				weareremployment.setPrevCardNumber(rs.getString(17));
				
				weareremployment.setGarmentsBudgetChangeDate(rs.getDate(18));
				weareremployment.setEmbroideryLetteringLine1(rs.getString(19));
				weareremployment.setEmbroideryLetteringLine2(rs.getString(20));
				weareremployment.setEmbroideryLetteringLine3(rs.getString(21));
				
				// Each present reference costs one genericLoadInfo query per row.
				if (weareremployment.getWearerFunction() != null) genericLoadInfo(weareremployment.getWearerFunction());
				if (weareremployment.getFlag() != null) genericLoadInfo(weareremployment.getFlag());
				if (weareremployment.getDeliveryPoint() != null) genericLoadInfo(weareremployment.getDeliveryPoint());
				if (weareremployment.getLocker() != null) genericLoadInfo(weareremployment.getLocker());
				if (weareremployment.getGarmentDispenser() != null) genericLoadInfo(weareremployment.getGarmentDispenser());
				// Prices are loaded for every row in the result, adding two queries per
				// employment.
				weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(weareremployment.getID()));
				weareremployment.setDefaultPrices(this.genericLoadAll(weareremployment.getID(), WearerEmpPrice.class));
				al.add(weareremployment);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;	
	}
	
	/**
	 * Fills the given WearerEmployment in place from its WEAREREMPLOYMENT row by ID, leaving
	 * related objects as shells that hold only an ID. A missing row raises an SQLException
	 * carrying ExceptionHandlerServer.NO_DATA_FOUND, which load, loadWithoutWearerInventories and
	 * actionsBeforeRemovePO turn into NoDataFoundException. Errors while closing go to the
	 * handler.
	 */
	@Override
	public void loadJustInfo(PersistentObject po) throws ServerArchipelException, SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			WearerEmployment weareremployment = (WearerEmployment) po;
			stmt.setLong(1, weareremployment.getID());
			rs = stmt.executeQuery();
			// The SQLException is raised inside the try, so the finally block still closes the
			// statement.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			
			// idx walks the LOAD columns in order. Where one column feeds both a current and a
			// previous field, the first read leaves idx unchanged and the second advances it, so
			// both fields get the same column.
			int idx = 1;
			
			weareremployment.setWearer(new Wearer(rs.getLong(idx++)));
			weareremployment.setSequenceNumber(rs.getShort(idx++));
			weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
			// wasNull, not a 0 check, decides whether the wearer function is absent, so a stored
			// ID of 0 would still produce an object here.
			long id = rs.getLong(idx++);					
			if (rs.wasNull()) {				
				weareremployment.setWearerFunction(null);
			} else {
				weareremployment.setWearerFunction(new WearerFunction(id));
			}					
			id = rs.getLong(idx++);
			if (rs.wasNull()) {
				weareremployment.setFlag(null);
			} else {
				weareremployment.setFlag(new Flag(id));
			}
			id = rs.getLong(idx++);
			if (rs.wasNull()) {
				weareremployment.setDeliveryPoint(null);
			} else {
				weareremployment.setDeliveryPoint(new DeliveryPoint(id));
			}
			id = rs.getLong(idx++);
			if (rs.wasNull()) {
				weareremployment.setLocker(null);
			} else {
				weareremployment.setLocker(new Locker(id));
			}
			id = rs.getLong(idx++);
			if (rs.wasNull()) {
				weareremployment.setGarmentDispenser(null);
			} else {
				// Only an existing dispenser is copied to prevGarmentDispenser; without one, the
				// previous dispenser keeps whatever value the object already had.
				weareremployment.setGarmentDispenser(new GarmentDispenser(id));
				weareremployment.setPrevGarmentDispenser(new GarmentDispenser(id));
			}
			weareremployment.setDispenseCredit(rs.getInt(idx));
			// The previous dispense credit feeds the disconnect transaction sent when the
			// dispenser changes or the employment is removed.
			weareremployment.setPrevDispenseCredit(rs.getInt(idx++));
			Date date = rs.getDate(idx++);					
			if (rs.wasNull() == true){
				weareremployment.setFlagStartDate(null);
			} else {
				weareremployment.setFlagStartDate(date);
			}
			weareremployment.setSystemUserID(rs.getLong(idx++));
			weareremployment.setTimestamp(rs.getTimestamp(idx++));
			// The card number is likewise kept as the previous card number for disconnect
			// transactions.
			weareremployment.setCardNumber(rs.getString(idx));
			weareremployment.setPrevCardNumber(rs.getString(idx++));
			
			weareremployment.setGarmentsBudgetChangeDate(rs.getDate(idx++));
			weareremployment.setEmbroideryLetteringLine1(rs.getString(idx++));
			weareremployment.setEmbroideryLetteringLine2(rs.getString(idx++));
			weareremployment.setEmbroideryLetteringLine3(rs.getString(idx++));
			
			// The last column is read without advancing idx, because nothing follows it.
			id = rs.getLong(idx);					
			if (rs.wasNull()) {					
				weareremployment.setExternalLocker(null);
			} else {					
				weareremployment.setExternalLocker(new Locker(id));
			}
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}								
		}		
	}
	
	/**
	 * Loads the link row of a ragged item's employment link and, through a left outer join, the
	 * employment itself. The link keeps its own copy of the wearer number, name and search name.
	 * When removeLink has cleared the link's employment reference, a placeholder employment is
	 * rebuilt from those copies instead.
	 */
	@Override
	public void loadInfoLink(RaggedItem rag) throws SQLException,
			ServerArchipelException {
		// Columns 1 to 8 come from the link and columns 9 onwards from the employment.
		// loadInfoWearerEmployment reads the latter starting at the index left after the link
		// columns.
		String loadLink = 
			"select WELINK.WEAREREMPLOYMENT_ID,\r\n" + 
			"       WELINK.DISTRIBUTIONPOINT_LINK_ID,\r\n" + 
			"       WELINK.WEARERSEARCHNAME,\r\n" + 
			"       WELINK.WEARERNAME,\r\n" + 
			"       WELINK.WEARERNUMBER,\r\n" + 
			"       WELINK.SYSTEMUSER_ID,\r\n" + 
			"       WELINK.TIMESTAMP,\r\n" + 
			"       WELINK.SEQUENCENUMBER,\r\n" + 
			"       WEMP.WEARER_ID,\r\n" + 
			"       WEMP.SEQUENCENUMBER,\r\n" + 
			"       WEMP.DISTRIBUTIONPOINT_ID,\r\n" + 
			"       WEMP.WEARERFUNCTION_ID,\r\n" + 
			"       WEMP.FLAG_ID,\r\n" + 
			"       WEMP.DELIVERYPOINT_ID,\r\n" + 
			"       WEMP.LOCKER_ID,\r\n" + 
			"       WEMP.GARMENTDISPENSER_ID,\r\n" + 
			"       WEMP.DISPENSECREDIT,\r\n" + 
			"       WEMP.FLAGSTARTDATE,\r\n" + 
			"       WEMP.SYSTEMUSER_ID,\r\n" + 
			"       WEMP.TIMESTAMP,\r\n" + 
			"       WEMP.CARDNUMBER,\r\n" + 
			"       WEMP.GARMENTSBUDGETCHANGEDATE,\r\n" + 
			"       WEMP.EMBROIDERYLETTERINGLINE1,\r\n" + 
			"       WEMP.EMBROIDERYLETTERINGLINE2,\r\n" + 
			"       WEMP.EMBROIDERYLETTERINGLINE3,\r\n" + 
			"       WEMP.EXTERNALLOCKER_ID\r\n" + 
			"  from WEAREREMPLOYMENT_LINK WELINK\r\n" + 
			"  left outer join WEAREREMPLOYMENT WEMP\r\n" + 
			"    on WEMP.WEAREREMPLOYMENT_ID = WELINK.WEAREREMPLOYMENT_ID\r\n" + 
			" where WELINK.WEAREREMPLOYMENT_LINK_ID = ? ";
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index;
		long id;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(loadLink);
			// The link object must already carry its ID. When no link row matches, nothing on rag
			// is changed.
			stmt.setLong(1, rag.getWearerEmploymentLink().getID());
			rs = stmt.executeQuery();
			if (rs.next()){
				index = 1;
				// wasNull tells a link whose employment reference was cleared apart from one
				// holding a real employment ID.
				id = rs.getLong(index++);
				if (!rs.wasNull()){
					rag.getWearerEmploymentLink().setWearerEmployment(new WearerEmployment(id));
				} else {
					rag.getWearerEmploymentLink().setWearerEmployment(null);
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()){
					rag.getWearerEmploymentLink().setDistributionPoint(new DistributionPointLink(id));
				} else {
					rag.getWearerEmploymentLink().setDistributionPoint(null);
				}
				rag.getWearerEmploymentLink().setWearerSearchName(rs.getString(index++));
				rag.getWearerEmploymentLink().setWearerName(rs.getString(index++));
				rag.getWearerEmploymentLink().setWearerNumber(rs.getLong(index++));
				rag.getWearerEmploymentLink().setSystemUserID(rs.getLong(index++));
				rag.getWearerEmploymentLink().setTimestamp(rs.getTimestamp(index++));
				rag.getWearerEmploymentLink().setSequenceNumber(rs.getLong(index++));
				// Without a linked employment, build a placeholder from the link's wearer data
				if (rag.getWearerEmploymentLink().getWearerEmployment() != null){
					// The employment columns start where the link columns end, so the current
					// index is passed on.
					loadInfoWearerEmployment(rs, rag, index);
				} else {
					loadInfoWearerEmploymentLink(rag);
				}
			}
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}								
		}
	}

	/**
	 * Continues reading the same row, from the given column index, into the link's employment.
	 * Unlike loadJustInfo, an absent foreign key leaves the existing reference untouched instead
	 * of setting it to null, and no previous card number, dispenser or credit is recorded. The
	 * final external locker column is read without advancing the index.
	 */
	private void loadInfoWearerEmployment(ResultSet rs, RaggedItem rag, int index) throws SQLException {
		long id;
		Date date = null;
		rag.getWearerEmploymentLink().getWearerEmployment().setWearer(new Wearer(rs.getLong(index++)));
		rag.getWearerEmploymentLink().getWearerEmployment().setSequenceNumber(rs.getShort(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
		id = rs.getLong(index++);
		if (!rs.wasNull()){				
			rag.getWearerEmploymentLink().getWearerEmployment().setWearerFunction(new WearerFunction(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()){
			rag.getWearerEmploymentLink().getWearerEmployment().setFlag(new Flag(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()){					
			rag.getWearerEmploymentLink().getWearerEmployment().setDeliveryPoint(new DeliveryPoint(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()){					
			rag.getWearerEmploymentLink().getWearerEmployment().setLocker(new Locker(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()){					
			rag.getWearerEmploymentLink().getWearerEmployment().setGarmentDispenser(new GarmentDispenser(id));
		}
		rag.getWearerEmploymentLink().getWearerEmployment().setDispenseCredit(rs.getInt(index++));
		date = rs.getDate(index++);
		if (!rs.wasNull()){
			rag.getWearerEmploymentLink().getWearerEmployment().setFlagStartDate(date);
		}
		rag.getWearerEmploymentLink().getWearerEmployment().setSystemUserID(rs.getLong(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setTimestamp(rs.getTimestamp(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setCardNumber(rs.getString(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setGarmentsBudgetChangeDate(rs.getDate(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setEmbroideryLetteringLine1(rs.getString(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setEmbroideryLetteringLine2(rs.getString(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setEmbroideryLetteringLine3(rs.getString(index++));
		id = rs.getLong(index);
		if (!rs.wasNull()){					
			rag.getWearerEmploymentLink().getWearerEmployment().setExternalLocker(new Locker(id));
		}				
	}

	/**
	 * Builds a new, unsaved employment with no ID. Its wearer carries only the number, full name
	 * and search name stored on the link.
	 */
	private void loadInfoWearerEmploymentLink(RaggedItem rag) {
		rag.getWearerEmploymentLink().setWearerEmployment(new WearerEmployment());
		rag.getWearerEmploymentLink().getWearerEmployment().setWearer(new Wearer());
		rag.getWearerEmploymentLink().getWearerEmployment().getWearer().setSearchName(rag.getWearerEmploymentLink().getWearerSearchName());
		rag.getWearerEmploymentLink().getWearerEmployment().getWearer().setWearerNumber(rag.getWearerEmploymentLink().getWearerNumber());
		rag.getWearerEmploymentLink().getWearerEmployment().getWearer().setFullName(rag.getWearerEmploymentLink().getWearerName());
	}

	/**
	 * Same as load, except that it passes false to loadDetails, so inventories and prices are
	 * skipped; budget figures are still loaded when the module is on.
	 */
	@Override
	public void loadWithoutWearerInventories(PersistentObject po)
		throws ServerArchipelException {
		try{
			loadJustInfo(po);
		}
		catch (SQLException ndfex) {	
			// Any SQLException, including the no-data case, becomes a NoDataFoundException whose
			// text includes the error code.
			throw new NoDataFoundException( "\n" + this.getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".",
											   ndfex.getMessage() );					
		}	
		loadDetails(po, false);		
	}
	
	@Override
	public void load(WearerEmployment po) throws ServerArchipelException {
		try{
			loadJustInfo(po);
		}
		catch (SQLException ndfex) {	
			throw new NoDataFoundException( "\n" + this.getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".",
											   ndfex.getMessage() );					
		}	
		loadDetails(po, true);
	}


	/**
	 * Resolves the references that loadJustInfo left as ID-only shells. The distribution point and
	 * its department are always loaded, so both must exist; optional references are loaded only
	 * when set, including the function's special minimum and maximum grades. With the budget
	 * module on, figures come from loadWEBudgetInfo, which returns null for a wearer not active
	 * today or an employment without a function; the budget fields then keep their earlier values.
	 */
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

		// With wearerInventories false, the inventories, actual price and default prices already
		// on the object are left as they are.
		if (wearerInventories) {
			// Load collection of WearerInventories
			wearerEmployment.setWearerInventories(pdWearerInventory.getInfoWearerInventory(wearerEmployment.getID()));
			// Load actual prices for the employment
			wearerEmployment.setActualPrice(this.pdWearerEmpPrice.getActualPrice(wearerEmployment.getID()));
			// Load default prices for the employment
			wearerEmployment.setDefaultPrices(genericLoadAll(wearerEmployment.getID(), WearerEmpPrice.class));
		}

		// The budget values come from a separate object returned by loadWEBudgetInfo, and only
		// four fields are copied across, so the rest of the passed object is not replaced.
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

	/**
	 * Loads every employment of one wearer in sequence order, with its references, its inventories
	 * (through genericLoadAll rather than pdWearerInventory) and its prices. The locker's own
	 * delivery point is loaded as well. The external locker column is not in this select, so
	 * externalLocker stays unset on these objects.
	 */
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
			// getFetchSize only sets the starting capacity of the list.
			al = new ArrayList(rs.getFetchSize());

			while(rs.next()) {
				long id = rs.getLong(1);
				WearerEmployment wearerEmployment = new WearerEmployment(id);
				wearerEmployment.setDbFlag('X');
				wearerEmployment.setWearer(new Wearer(rs.getLong(2)));
				wearerEmployment.setSequenceNumber(rs.getShort(3));
				wearerEmployment.setDistributionPoint(new DistributionPoint(rs.getLong(4)));

				// As in getCollection, getLong's 0 for SQL NULL is taken to mean absent.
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
		return al;
	}

	/**
	 * Both create paths go through createOrStore; only create returns the new ID.
	 */
	@Override
	public long create(PreparedStatement stmt, WearerEmployment po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, WearerEmployment po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Binds one employment into the constructor's insert or update statement, executes it, then
	 * writes the matching link row. On create, a new ID comes from getTableNextID and is set on po
	 * before binding, so the link insert can use it. The wearer and distribution point must be
	 * set, and the link also needs the wearer's number and names; null optional references become
	 * SQL NULL. The timestamp is always the current time and the system user is sysUserID.
	 */
	public long createOrStore(PreparedStatement stmt,
			WearerEmployment po, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0L;
		WearerEmployment wearerEmployment = po;
		int idx = 1;

		if(createOperation) {
			try {
				// Any failure to obtain the next ID is rethrown as an SQLException whose message
				// comes from the resource bundle; the original exception is not attached.
				id = getTableNextID(Transaction.getConnection(), "WEAREREMPLOYMENT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// On create the ID is the first placeholder, matching the insert's column list.
			stmt.setLong(idx++, id);
			po.setID(id);
		}

		stmt.setLong(idx++, wearerEmployment.getWearer().getID());
		stmt.setShort(idx++, wearerEmployment.getSequenceNumber());
		stmt.setLong(idx++, wearerEmployment.getDistributionPoint().getID());
		// Each optional reference binds NULL of type NUMERIC when absent, so the column is cleared
		// on update as well.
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
		// A null flag start date is bound explicitly as a NULL DATE.
		if(wearerEmployment.getFlagStartDate() == null) {
			stmt.setNull(idx++, Types.DATE);
		} else {
			stmt.setDate(idx++, wearerEmployment.getFlagStartDate());
		}
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is the current server time, not the one held on the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(idx++, wearerEmployment.getCardNumber());
		stmt.setDate(idx++, wearerEmployment.getGarmentsBudgetChangeDate());
		stmt.setString(idx++, wearerEmployment.getEmbroideryLetteringLine1());
		stmt.setString(idx++, wearerEmployment.getEmbroideryLetteringLine2());
		stmt.setString(idx++, wearerEmployment.getEmbroideryLetteringLine3());
		// An external locker with an ID of 0 or below counts as none, so an unsaved locker object
		// is stored as NULL. Example: an external locker of ID 0 binds NULL, one of ID 12 binds
		// 12.
		if(wearerEmployment.getExternalLocker() == null || wearerEmployment.getExternalLocker().getID() <= 0) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, wearerEmployment.getExternalLocker().getID());
		}
		// On update the ID is the 19th and last placeholder, matching the where clause.
		if(!createOperation) {
			stmt.setLong(idx++, po.getID());
		}

		int rows = stmt.executeUpdate();
		// Zero rows on update means the row no longer exists; the SQLException carries
		// NO_DATA_FOUND for the caller. No such check is made on insert.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		PreparedStatement stmtLink = null;
		try {
			// The link statement is prepared on the same connection as the employment statement,
			// so both writes share that connection's transaction.
			if(createOperation) {
				stmtLink = stmt.getConnection().prepareStatement(
						"insert into weareremployment_link (   \tweareremployment_link_id,     weareremployment_id,      distributionpoint_link_id,      sequencenumber,      wearernumber,      wearername,      wearersearchname,      systemuser_id,      timestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ");

					// createLink closes stmtLink itself after executing; closing an already closed
					// statement again in the finally block has no effect in JDBC.
					createLink(stmtLink, wearerEmployment, sysUserID);
			}
			else {
				stmtLink = stmt.getConnection().prepareStatement(
						"update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ");

				// storeLink finds the link by employment ID. Zero updated rows raise no error
				// there.
				storeLink(stmtLink, wearerEmployment, sysUserID);
			}
		} finally {
			if(stmtLink != null) {
				stmtLink.close();
			}
		}

		// On store, id is still 0, which store discards.
		return id;
	}

	// Add new method for child objects
	@Override
	public long create(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID) throws SQLException {
		// Delegates like the other create; the wearer bound is the one held on po.
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID) throws SQLException {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	protected void actionsAfterStore(WearerEmployment obj) throws ServerArchipelException {
		WearerEmployment wearerEmployment = obj;
		// True when exactly one of previous and current dispenser is set, or both are set with
		// different IDs. Examples: previous 5 and current 7 gives true; previous null and current
		// 7 gives true; 5 and 5, or null and null, gives false.
		if ((wearerEmployment.getPrevGarmentDispenser() != null || wearerEmployment.getGarmentDispenser() != null) &&
				(wearerEmployment.getPrevGarmentDispenser() == null || wearerEmployment.getGarmentDispenser() == null ||
						wearerEmployment.getPrevGarmentDispenser().getID() != wearerEmployment.getGarmentDispenser().getID())) {
			// Load DistributionPoint
			genericLoadInfo(wearerEmployment.getDistributionPoint());
			// Load Department of DistributionPoint
			genericLoadInfo(wearerEmployment.getDistributionPoint().getDepartment());
			// Load CostCenter of Department
			genericLoadInfo(wearerEmployment.getDistributionPoint().getDepartment().getCostCenter());


			// The values 5 and 6 are passed to existsCGDForCustomer as its second argument. The
			// result, as is or negated, chooses the boolean passed to each transaction builder
			// below, so it selects the transaction types written. The wearer's customer must be
			// set.
			boolean isGDStandardInterface = this.pdCustomerGarmentDispenser.existsCGDForCustomer(wearerEmployment.getWearer().getCustomer().getID(), 5) ||
					this.pdCustomerGarmentDispenser.existsCGDForCustomer(wearerEmployment.getWearer().getCustomer().getID(), 6);

			// When there was a dispenser before, that dispenser is loaded so its code is
			// available. Transactions for the items, for the employment and for the inventory
			// lines are then written against it.
			if (wearerEmployment.getPrevGarmentDispenser() != null) {
				// Load previous GarmentDispenser
				genericLoadInfo(wearerEmployment.getPrevGarmentDispenser());
				// The transaction builders read the wearer from the session, so it is stored there
				// before they run.
				setWearer(wearerEmployment.getWearer());
				createGDTransactionsRagOrDisconnectUniqueItems(wearerEmployment, !isGDStandardInterface);
				createGDTransactionsForDeleteOrDisconnect(wearerEmployment, !isGDStandardInterface);

				createGDTransactionsProductWearerInventory(wearerEmployment, !isGDStandardInterface);
			}
			// When there is a dispenser now, the employment and its inventory lines are announced
			// to it, and the unique items assigned to the employment are issued to it.
			if (wearerEmployment.getGarmentDispenser() != null) {
				setWearer(wearerEmployment.getWearer());
				createGDTransactionsForInsert(wearerEmployment, !isGDStandardInterface);
				createGDTransactionsProductWearerInventory(wearerEmployment, isGDStandardInterface);
				createGDTransactionsIssueUniqueItems(wearerEmployment);
			}

			// Runs only when the dispenser changed. It marks the inventory lines for update, so
			// the store below writes the personalization flag.
			updatePersonalizedGarmentsWI(wearerEmployment);
		}

		// STORE Inventory data
		genericStoreAll(obj.getID(), wearerEmployment.getWearerInventories());
		// Inventories and default prices are stored with the employment's ID as parent on every
		// store, whether the dispenser changed or not.
		genericStoreAll(wearerEmployment.getID(), wearerEmployment.getDefaultPrices());
	}

	/**
	 * Sets each inventory line's personalized flag to the opposite of the wearer's dummy-for-pool
	 * flag. Lines flagged 'I' or 'D' keep their flag, so genericStoreAll still inserts or deletes
	 * them; every other line becomes 'U'. Nothing happens without a wearer or an inventory list.
	 */
	private void updatePersonalizedGarmentsWI(WearerEmployment wearerEmployment) {
		if (wearerEmployment.getWearer() != null && wearerEmployment.getWearerInventories() != null) {
			Iterator it = wearerEmployment.getWearerInventories().iterator();
			WearerInventory wi;
			while (it.hasNext()) {
				wi = (WearerInventory)it.next();
				wi.setPersonalizedGarment(!wearerEmployment.getWearer().isDummyForPool());
				if (wi.getDbFlag() != 'I' && wi.getDbFlag() != 'D') {
					wi.setDbFlag('U');
				}
			}
		}
	}

	/**
	 * Convenience overload using the transaction's connection and the session's system user ID.
	 */
	public void storeLink(WearerEmployment wearerEmployment) throws ServerArchipelException {
		storeLink(Transaction.getConnection(), wearerEmployment, getSysUserID());
	}

	/**
	 * Prepares the link update on the given connection and delegates the binding. Errors go to the
	 * handler instead of being thrown, and the statement is closed in the finally block.
	 */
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
			try { DbUtils.close(stmt); } catch(Exception e) { ExceptionHandlerServer.handle(e); }
		}

	}

	/**
	 * Rewrites the link row found by employment ID with the current distribution point, sequence
	 * number and wearer details. Updating zero rows is not an error here. The method closes stmt
	 * after executing, so a statement passed in cannot be reused afterwards.
	 */
	public void storeLink(PreparedStatement stmt, WearerEmployment wearerEmployment, long sysUserID) throws SQLException {

		// The distribution point ID is written into the link's distributionpoint_link_id column.
		stmt.setLong(1, wearerEmployment.getDistributionPoint().getID());
		stmt.setShort(2, wearerEmployment.getSequenceNumber());
		// The wearer must carry its number and names; these copies let loadInfoLink rebuild a
		// placeholder later.
		stmt.setLong(3, wearerEmployment.getWearer().getWearerNumber());
		stmt.setString(4, wearerEmployment.getWearer().getFullName());
		stmt.setString(5, wearerEmployment.getWearer().getSearchName());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(8, wearerEmployment.getID());
		stmt.executeUpdate();
		stmt.close();
	}

	@Override
	protected void actionsAfterCreate(WearerEmployment obj) throws ServerArchipelException {
		WearerEmployment wearerEmployment = obj;
		if (wearerEmployment.getGarmentDispenser() != null) {
			// createGDTransactionsForInsert reads the session wearer with the employment's own
			// wearer as default, so the session need not be set first here.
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

		// Both reference dates are today, so the figures returned are today's.
		long [] budget = getWearerActualBudget(obj.getID(), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()));
		int prevActualBudget;
		if (budget != null) {
			// Element 1 of the returned array is used as the actual budget; a null result counts
			// as 0.
			prevActualBudget = (int)budget[1];
		} else {
			prevActualBudget = 0;
		}

		wbt.setWearerEmployment(obj);
		wbt.setTransactionDate(new Date(new java.util.Date().getTime()));
		// Example: an initial budget of 500 and a current actual budget of 320 give 180 for both
		// the adjustment and the recorded actual budget. Without a function both are 0.
		wbt.setBudgetAdjustment((obj.getWearerFunction() == null) ? 0 : (obj.getWearerFunction().getInitialWearerBudget() - prevActualBudget));
		wbt.setActualBudget((obj.getWearerFunction() == null) ? 0 : (obj.getWearerFunction().getInitialWearerBudget() - prevActualBudget));
		wbt.setReservedAdjustment(0);
		wbt.setActualReserved(0);
		wbt.setOrigin((byte) 1);

		// A web user is attached only when the employment records a positive web user ID.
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
			// Element 2 of the returned array is used as the reserved budget.
			prevActualBudget = (int)budget[1];
			prevReservedBudget = (int)budget[2];
		} else {
			prevActualBudget = 0;
			prevReservedBudget = 0;
		}

		wbt.setWearerEmployment(obj);
		wbt.setTransactionDate(new Date(new java.util.Date().getTime()));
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
			// Selecting from dual evaluates the function once and returns its result as one
			// column.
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

	/**
	 * Convenience overload using the transaction's connection and the session's system user ID.
	 */
	public void createLink(WearerEmployment wearerEmployment) throws ServerArchipelException {
		createLink(Transaction.getConnection(), wearerEmployment, getSysUserID());
	}

	
	/**
	 * An overloaded version that accepts a Connection.
	 */
	public void createLink(Connection		con,
						   WearerEmployment wearerEmployment,
						   long				sysUserID)
	throws ServerArchipelException {
		PreparedStatement stmt = null;
		
		// Errors while preparing or executing are passed to the handler rather than thrown to the
		// caller.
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
	 * Inserts the link row for a saved employment, so the employment must already have its ID. The
	 * link row takes the employment's ID as its own ID as well as its employment reference. It
	 * also copies the distribution point, sequence number and wearer details, so the wearer must
	 * have number and names. The statement is closed after executing.
	 */
	public void createLink(PreparedStatement stmt, WearerEmployment wearerEmployment, long sysUserID)
	throws SQLException {
		// Link ID and employment ID are the same value; getWearerEmploymentForWorkOrder joins a
		// work order's link ID directly to the employment ID.
		stmt.setLong		(1, wearerEmployment.getID());
		stmt.setLong		(2, wearerEmployment.getID());
		stmt.setLong		(3, wearerEmployment.getDistributionPoint().getID());
		stmt.setShort		(4, wearerEmployment.getSequenceNumber());
		stmt.setLong		(5, wearerEmployment.getWearer().getWearerNumber());
		stmt.setString		(6, wearerEmployment.getWearer().getFullName());
		stmt.setString		(7, wearerEmployment.getWearer().getSearchName());
		stmt.setLong		(8, sysUserID);
		stmt.setTimestamp	(9, new Timestamp(System.currentTimeMillis()));
		
		// Execute update
		stmt.executeUpdate();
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
		// Delegates with loadMainCustDP set to false.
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
		// Wraps the ID in a new Wearer and passes a null customer, so the wearer of every returned
		// employment has a null customer.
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
		// Loads all employments of the wearer in sequence order, with references resolved, prices,
		// budget figures when the module is on, and the main customer's delivery point on request.
		// All returned employments share the passed Wearer object, and its customer is set to the
		// customer argument, null included, on every row. After a handled error the partial list
		// or null is returned.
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
			// getFetchSize is only the starting capacity of the list.
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
				WearerEmployment	weareremployment;
				DistributionPoint	dip;
				int					index = 1;
				long				id = rs.getLong(index++);
				long 				externalLockerID = -1;
				
				// Instantiate and set indicator
				weareremployment = new WearerEmployment(id);
				weareremployment.setDbFlag('X');
				// The same Wearer instance is reused for every row, so setting its customer here
				// affects all returned employments.
				wearer.setCustomer(customer);
				weareremployment.setSequenceNumber(rs.getShort(index++));
				dip = new DistributionPoint(rs.getLong(index++));
				weareremployment.setDistributionPoint(dip);
				
				// Here an ID of 0 means absent, and index is advanced by hand in that branch so
				// the next read stays on the right column. The dispenser and external locker below
				// use wasNull instead.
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
				
				// The dispenser's previous value is set to the same ID, so a later store detects a
				// change only if the current dispenser is replaced.
				long garmentDispenserID = rs.getLong(index++);
				
				if (rs.wasNull()) {
					weareremployment.setGarmentDispenser(null);
				} else {
					weareremployment.setGarmentDispenser(new GarmentDispenser(garmentDispenserID));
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
				// The card number is read twice from one column, for the current and the previous
				// card number; only the second read advances index.
				weareremployment.setCardNumber(rs.getString(index));
				weareremployment.setPrevCardNumber(rs.getString(index++));
				weareremployment.setGarmentsBudgetChangeDate(rs.getDate(index++));
				weareremployment.setEmbroideryLetteringLine1(rs.getString(index++));
				weareremployment.setEmbroideryLetteringLine2(rs.getString(index++));
				weareremployment.setEmbroideryLetteringLine3(rs.getString(index++));
				
				// The external locker is the last column, read without advancing the index.
				externalLockerID = rs.getLong(index);
				
				if (rs.wasNull()) {
					weareremployment.setExternalLocker(null);
				} else {
					weareremployment.setExternalLocker(new Locker(externalLockerID));
				}
				
				// Set object for relationship
				weareremployment.setWearer(wearer);
				
				genericLoadInfo(weareremployment.getDistributionPoint());
				// The department is filled through pdDistributionPoint rather than
				// genericLoadInfo.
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
				
				// The external locker, when present, is fully loaded here, unlike in
				// loadEveryting, which does not select it.
				if (weareremployment.getExternalLocker() != null) {
					genericLoadInfo(weareremployment.getExternalLocker());
				}
				
				weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(weareremployment.getID()));
				weareremployment.setDefaultPrices(genericLoadAll(weareremployment.getID(), WearerEmpPrice.class));
				
				// When the budget module is on, loadWEBudgetInfo runs one more query per
				// employment; a null result leaves the budget fields unset.
				if (hasWearerGarmentsBudget()) {
					WearerEmployment we = loadWEBudgetInfo(weareremployment.getID());
					
					if (we != null) {
						weareremployment.setActualBudget(we.getActualBudget());
						weareremployment.setReservedBudget(we.getReservedBudget());
						weareremployment.setAnnualBudgetIncrease(we.getAnnualBudgetIncrease());
						weareremployment.setAnnualBudgetDueDate(we.getAnnualBudgetDueDate());
					}
				}
				
				// The main customer's delivery point costs one extra query per employment and is
				// looked up only on request; an ID of 0 or below clears it.
				if (loadMainCustDP) {
					long mainCustDelPoint = getMainCustomerDeliveryPointID(weareremployment.getID());
					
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
		
		return al;
	}
	
	/**
	 * Returns an ArrayList of WearerEmployment objects.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList loadAll(long wearerID)
	throws ServerArchipelException {
		// Delegates to getInfoCollection, so the wearer of each returned employment has a null
		// customer.
		return getInfoCollection(wearerID);
	}



    @Override
    public ArrayList getShortWearerEmploymentsForCustomer(long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        boolean filterForInternalCalcAndBatchJob = false;
        try {
            // fixedColumns is passed to prepareDynamicSql together with the from and where text.
            // The column positions read below (1 to 63) follow this list, so columns may only be
            // appended. Its only placeholder is the language ID in the flag description subselect.
            String fixedColumns = "WEARER.WEARER_ID,\n" +
                    "  WEARER.WEARERNUMBER,\n" +
                    "  WEARER.SEARCHNAME WEARERSEARCHNAME,\n" +
                    "  WEARER.FULLNAME,\n" +
                    "  WEARER.EMBLEMNAME,\n" +
                    "  WEARER.CUSTOMEREMPLOYEENUMBER,\n" +
                    "  WEARER.SEX,\n" +
                    "  WEARER.DUMMYFORPOOL,\n" +
                    "  WEARER.DATEACTIVE,\n" +
                    "  WEARER.DATEINACTIVE,\n" +
                    "  WEARER.REMARK,\n" +
                    "  WEARER.FLAG_ID,\n" +
                    "  WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID,\n" +
                    "  WEAREREMPLOYMENT.SEQUENCENUMBER,\n" +
                    "  DEPARTMENT.DEPARTMENT_ID,\n" +
                    "  DEPARTMENT.DEPARTMENTNUMBER,\n" +
                    "  DEPARTMENT.DESCRIPTION DEPARTMENTDESCRIPTION,\n" +
                    "  LOCKER.LOCKER_ID,\n" +
                    "  LOCKER.BANK,\n" +
                    "  LOCKER.LOCKER,\n" +
                    "  GARMENTDISPENSER.GARMENTDISPENSER_ID,\n" +
                    "  GARMENTDISPENSER.CODE GARMENTDISPENSERCODE,\n" +
                    "  GARMENTDISPENSER.DESCRIPTION GARMENTDISPENSERDESCRIPTION,\n" +
                    "  WEARERFUNCTION.WEARERFUNCTION_ID,\n" +
                    "  WEARERFUNCTION.CODE WEARERFUNCTIONCODE,\n" +
                    "  WEARERFUNCTION.DESCRIPTION WEARERFUNCTIONDESCRIPTION,\n" +
                    "  WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID,\n" +
                    "  WEAREREMPLOYMENT.SYSTEMUSER_ID,\n" +
                    "  WEAREREMPLOYMENT.TIMESTAMP,\n" +
                    "  WEAREREMPLOYMENT.DELIVERYPOINT_ID,\n" +
                    "  DELIVERYPOINT.CODE DELIVERYPOINTCODE,\n" +
                    "  DELIVERYPOINT.DESCRIPTION DELIVERYPOINTDESCRIPTION,\n" +
                    "  WEAREREMPLOYMENT.DISPENSECREDIT,\n" +
                    "  WEARER.FIRSTNAME,\n" +
                    "  WEAREREMPLOYMENT.CARDNUMBER,\n" +
                    "  DP2.DELIVERYPOINT_ID DP2DELIVERYPOINT_ID,\n" +
                    "  DP2.CODE DP2CODE,\n" +
                    "  DP2.DESCRIPTION DP2DESCRIPTION,\n" +
                    "  DP3.DELIVERYPOINT_ID DP3DELIVERYPOINT_ID,\n" +
                    "  DP3.CODE DP3CODE,\n" +
                    "  DP3.DESCRIPTION DP3DESCRIPTION,\n" +
                    "  DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER,\n" +
                    "  DISTRIBUTIONPOINT.DESCRIPTION DISTRIBUTIONPOINTDESCRIPTION,\n" +
                    "  WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE,\n" +
                    "  CC.COSTCENTER_ID CCCOSTCENTER_ID,\n" +
                    "  CC.CODE CCCODE,\n" +
                    "  CC.DESCRIPTION CCDESCRIPTION,\n" +
                    "  CC2.COSTCENTER_ID CC2COSTCENTER_ID,\n" +
                    "  CC2.CODE CC2CODE,\n" +
                    "  CC2.DESCRIPTION CC2DESCRIPTION,\n" +
                    "  WEARERFLAG.CODE WEARERFLAGCODE,\n" +
                    "  (select FLAG_DESC.DESCRIPTION\n" +
                    "     from FLAG_DESC\n" +
                    "    where FLAG_DESC.FLAG_ID = WEARER.FLAG_ID\n" +
                    "      and FLAG_DESC.LANGUAGE_ID = ?) FLAGDESCRIPTION,\n" +
                    "  WEFL.FLAG_ID  WEFLFLAG_ID,\n" +
                    "  WEFL.CODE WEFLCODE,\n" +
                    "  WEFL.TRANSFER WEFLTRANSFER,\n" +
                    "  AUTOFL.AUTOMATICFLAG_ID,\n" +
                    "  AUTOFL.TRANSFERABLE,\n" +
                    "  WEAREREMPLOYMENT.EXTERNALLOCKER_ID,\n" +
                    "  EXTERNALLOCKER.BANK EXTERNALLOCKERBANK,\n" +
                    "  EXTERNALLOCKER.LOCKER EXTERNALLOCKERLOCKER,\n" +
                    "  WEARERFUNCTION.CODELABELLAYOUT_ID,\n" +
                    "  WEARERFUNCTION.NAMELABELLAYOUT_ID, \n" +
                    "  WEARER.MYGENDER ";
            // The optional links (locker, external locker, dispenser, function, delivery point and
            // employment flag) are outer-joined so that employments without them still appear. A
            // locker must have a delivery point to join at all, while a dispenser's delivery point
            // is itself optional.
            String sqlStatement = " from WEAREREMPLOYMENT " +
                    "         left outer join (LOCKER join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID " +
                    "         left outer join LOCKER EXTERNALLOCKER on EXTERNALLOCKER.LOCKER_ID = WEAREREMPLOYMENT.EXTERNALLOCKER_ID " +
                    "         left outer join (GARMENTDISPENSER left outer join DELIVERYPOINT DP3 on GARMENTDISPENSER.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on GARMENTDISPENSER.GARMENTDISPENSER_ID = WEAREREMPLOYMENT.GARMENTDISPENSER_ID " +
                    "        left outer join WEARERFUNCTION on WEARERFUNCTION.WEARERFUNCTION_ID = WEAREREMPLOYMENT.WEARERFUNCTION_ID " +
                    "        left outer join DELIVERYPOINT on DELIVERYPOINT.DELIVERYPOINT_ID = WEAREREMPLOYMENT.DELIVERYPOINT_ID " +
                    "        left outer join (FLAG WEFL left outer join AUTOMATICFLAG AUTOFL on WEFL.FLAG_ID = AUTOFL.FLAG_ID)\n" +
                    "                         on WEFL.FLAG_ID = WEAREREMPLOYMENT.FLAG_ID  \n" +
                    " , WEARER left outer join FLAG WEARERFLAG on WEARERFLAG.FLAG_ID = WEARER.FLAG_ID , DEPARTMENT, DISTRIBUTIONPOINT, CUSTOMER, COSTCENTER CC, COSTCENTER CC2 " +
                    " where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and " +
                    " WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and " +
                    " DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
                    " AND DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                    " AND CC.COSTCENTER_ID = DEPARTMENT.COSTCENTER_ID " +
                    " AND CC2.COSTCENTER_ID = DISTRIBUTIONPOINT.COSTCENTER_ID " +
                    " AND WEARER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                    " AND CC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                    " AND CC2.CUSTOMER_ID=CUSTOMER.CUSTOMER_ID ";
            if (sc != null) {
                // A plant department condition becomes literal SQL and is removed from the
                // criteria, so getSQLWhere does not map it. A department matches when its own
                // plant department equals the value, or when it has none (NULL or 0) and the
                // customer's plant department equals it. Example: a value of 4 matches a
                // department with plant department 4, or a department without one whose customer
                // has 4.
                if(sc.getConditionForField("department.plantdepartment")!= null){
                    long plantdepID = (Long) sc.getConditionForField("department.plantdepartment").value;
                    sc.removeCondition(sc.getConditionForField("department.plantdepartment"));
                    sqlStatement = sqlStatement + " AND ((nvl(DEPARTMENT.PLANTDEPARTMENT_ID, 0) = 0 and CUSTOMER.PLANTDEPARTMENT_ID = " + plantdepID + ") or" +
                    " (DEPARTMENT.PLANTDEPARTMENT_ID = " + plantdepID + "))";
                }else{
                    // This condition adds four placeholders, bound later with the session's
                    // business unit and plant department, twice each. An employment qualifies when
                    // its customer's activity for that internal business unit is in that plant
                    // department and its department is not assigned to another plant department
                    // for the same activity, or when its department is explicitly assigned to that
                    // plant department.
                    if(sc.getConditionForField("internalCalcBatchJobCombination")!= null){
                        filterForInternalCalcAndBatchJob = (Boolean)sc.getConditionForField("internalCalcBatchJobCombination").value;
                        sc.removeCondition(sc.getConditionForField("internalCalcBatchJobCombination"));
                        sqlStatement = sqlStatement + "\n" +
                                " and (exists\n" +
                                " (select 1\n" +
                                "          from PLANTDEPTPERCUSTACT PDCA\n" +
                                "         where PDCA.CUSTOMER_ID = WEARER.CUSTOMER_ID\n" +
                                "           and PDCA.INTERNALPROCESSINGBU_ID = ?\n" +
                                "           and PDCA.PLANTDEPARTMENT_ID = ?\n" +
                                "           and not exists\n" +
                                "         (select 1\n" +
                                "                  from PLANTDEPTPERCUSTACTDEPT PDCAD\n" +
                                "                 where PDCA.CUSTOMER_ID = PDCAD.CUSTOMER_ID\n" +
                                "                   and PDCA.ACTIVITY_ID = PDCAD.ACTIVITY_ID\n" +
                                "                   and PDCA.PROCESSBUSINESSUNIT_ID =\n" +
                                "                       PDCAD.PROCESSBUSINESSUNIT_ID\n" +
                                "                   and PDCA.INTERNALPROCESSINGBU_ID =\n" +
                                "                       PDCAD.INTERNALPROCESSINGBU_ID\n" +
                                "                   and PDCAD.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID\n" +
                                "                   and PDCAD.PLANTDEPARTMENT_ID != PDCA.PLANTDEPARTMENT_ID))\n" +
                                "      \n" +
                                "    or exists (select 1\n" +
                                "          from PLANTDEPTPERCUSTACTDEPT PDCAD\n" +
                                "         where PDCAD.CUSTOMER_ID = WEARER.CUSTOMER_ID\n" +
                                "           and PDCAD.INTERNALPROCESSINGBU_ID = ?\n" +
                                "           and PDCAD.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID\n" +
                                "           and PDCAD.PLANTDEPARTMENT_ID = ?))\n";
                    }
                }
            }
            // The activity check compares one bound date, today, with the wearer's active range,
            // inclusive at both ends.
            if (onlyActive) {
                    sqlStatement = sqlStatement + " and ? between " +
            "WEARER.DATEACTIVE and WEARER.Dateinactive "; //dateActive
                }
            // The customer placeholder follows the optional ones, matching the bind order below.
            sqlStatement = sqlStatement.concat(" AND WEARER.CUSTOMER_ID = ? ");
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            sqlStatement = sqlStatement.concat(" ORDER BY WEARER.WEARERNUMBER ");
             //no orderby is allowed.
            sc.setOrderedColumns(null);
            // prepareDynamicSql combines the fixed columns, this statement and the criteria's
            // row-load or count settings into the SQL actually run. Its own placeholders are bound
            // last, through doBindRowLoadVariables.
            sqlStatement = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID", this);
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The language is bound only for a data select, which means the count form omits the
            // column list with its placeholder. Every later index then shifts down by one.
            if(!isCountSelect(sc)) {
               stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            }

            // The four values follow the placeholder order of the internal-calculation subquery:
            // business unit, plant department, business unit, plant department.
            if (filterForInternalCalcAndBatchJob) {
                long currentBUID = getSession().getCurrentBusinessUnit().getID();
                long currentPlantDeptID = getSession().getCurrentPlantDepartmentID();
                stmt.setLong(idx++, currentBUID);
                stmt.setLong(idx++, currentPlantDeptID);
                stmt.setLong(idx++, currentBUID);
                stmt.setLong(idx++, currentPlantDeptID);
            }

            if (onlyActive) {
                stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            }
            stmt.setLong(idx++, customerID);
            if (sqlWhere != null) {
                // doBindVariables starts at the running index, after the fixed placeholders.
                doBindVariables(idx, stmt, sc);
            }
            doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();
            al = new ArrayList();
            // For a count select, the first column of the single row is the count, returned as the
            // only list element.
            if(isCountSelect(sc) && rs.next()) {
                al.add(rs.getLong(1));
                return al;
            }
            DTOWearerSmall dtoWearerSmall;
            DTONumber dtoDept;
            DTOCode dtoWearerFlag, dtoWearerFunction, dtoDeliveryPoint, dtoLocker, dtoExternalLocker, lockerDeliveryPoint, garmentDispenser, garmentDispenserDeliveryPoint;
            DTOWearerEmploymentSmall dtoWearerEmploymentSmall;
            LabelLayout codeLabelLayout, nameLabelLayout;
            long id;
            while (rs.next()) {
                dtoWearerFlag = null;
                // Column 12 is the wearer's flag; its code and description come from columns 51
                // and 52.
                id = rs.getLong(12);
                if (!rs.wasNull() && id > 0) {
                    dtoWearerFlag = new DTOCode(id, rs.getString(51), rs.getString(52));
                }
                // Column 7, the sex, must be non-null and non-empty, because charAt(0) is called
                // on it.
                dtoWearerSmall = new DTOWearerSmall(
                   rs.getLong(1),
                   rs.getString(11),  //remark
                   rs.getDate(10), // (dateinactive),
                   rs.getLong(2),     //wearerNumber
                   rs.getString(4),   //fullname
                   rs.getString(3),   //searchname
                   rs.getString(5),   //emblemname
                   rs.getString(6),   // customerEmployeeNumber
                   rs.getString(7).charAt(0),  //sex 
                   "Y".equals(rs.getString(8)),  // dummyForPool
                   rs.getDate(9), // dateActive
                   dtoWearerFlag,
                   rs.getString(34), //firstname
                   rs.getString(63)); //MYGENDER
                // The department DTO takes ID, number and description from columns 15 to 17.
                dtoDept = new DTONumber(rs.getLong(15), rs.getLong(16), rs.getString(17));
                dtoWearerFunction = null;
                id = rs.getLong(24);
                if (!rs.wasNull() && id > 0) {
                    dtoWearerFunction = new DTOCode(id, rs.getString(25), rs.getString(26));
                }
                dtoDeliveryPoint = null;
                id = rs.getLong(30);
                if (!rs.wasNull() && id > 0) {
                    dtoDeliveryPoint = new DTOCode(id, rs.getString(31), rs.getString(32));
                }
                dtoLocker = null;
                lockerDeliveryPoint = null;
                id = rs.getLong(18);
                if (!rs.wasNull() && id > 0) {
                    dtoLocker = new DTOCode(id, rs.getString(19), rs.getString(20));
                    // A locker only joins together with its delivery point, so columns 36 to 38
                    // are read without a null check.
                    lockerDeliveryPoint = new DTOCode(rs.getLong(36), rs.getString(37), rs.getString(38));
                }
                dtoExternalLocker = null;
                id = rs.getLong(58);
                if (!rs.wasNull() && id > 0) {
                    dtoExternalLocker = new DTOCode(id, rs.getString(59), rs.getString(60));
                }
                garmentDispenser = null;
                garmentDispenserDeliveryPoint = null;
                id = rs.getLong(21);
                if (!rs.wasNull() && id > 0) {
                    garmentDispenser = new DTOCode(id, rs.getString(22), rs.getString(23));
                    // The dispenser's delivery point is outer-joined, so columns 39 to 41 may be
                    // NULL, giving ID 0 and null texts.
                    garmentDispenserDeliveryPoint = new DTOCode(rs.getLong(39), rs.getString(40), rs.getString(41));
                }
                codeLabelLayout = null;
                long codeLabelLayoutId = rs.getLong(61);
                if(!rs.wasNull() && codeLabelLayoutId > 0){
                    codeLabelLayout = new LabelLayout(codeLabelLayoutId);
                    // Each present label layout costs one genericLoadInfo query per row.
                    genericLoadInfo(codeLabelLayout);
                }
                nameLabelLayout = null;
                long nameLabelLayoutId = rs.getLong(62);
                if(!rs.wasNull() && nameLabelLayoutId > 0) {
                    nameLabelLayout = new LabelLayout(nameLabelLayoutId);
                    genericLoadInfo(nameLabelLayout);
                }
                // The distribution point DTO takes its ID from column 27 and its number and
                // description from 42 and 43. The cost center DTO uses the distribution point's
                // cost center (CC2) from columns 48 to 50.
                dtoWearerEmploymentSmall = new DTOWearerEmploymentSmall(
                rs.getLong(13),     // wearerEmploymentID
                dtoWearerSmall,
                dtoDept,
                rs.getShort(14),    // sequenceNumber
                dtoWearerFunction,
                dtoDeliveryPoint,
                new DTONumber(rs.getLong(27), rs.getLong(42), rs.getString(43)),
                new DTOCode(rs.getLong(48), rs.getString(49), rs.getString(50)),
                dtoLocker,
                lockerDeliveryPoint,
                garmentDispenser,
                garmentDispenserDeliveryPoint,
                rs.getInt(33),      //dispenseCredit
                rs.getString(35),   //cardNumber
                dtoExternalLocker,
                 'X'
                );
                dtoWearerEmploymentSmall.setCodeLabelLayout(codeLabelLayout);
                dtoWearerEmploymentSmall.setNameLabelLayout(nameLabelLayout);
                dtoWearerEmploymentSmall.setSystemUserID(rs.getLong(28));
                dtoWearerEmploymentSmall.setTimestamp(rs.getTimestamp(29));
                // The employment flag object is built even without a flag; the outer join then
                // gives ID 0, a null code and transfer 0.
                Flag fl = new Flag(rs.getLong(53));
                fl.setCode(rs.getString(54));
                fl.setTransfer(rs.getInt(55));
                // An automatic flag exists when the AUTOMATICFLAG outer join matched; it is
                // transferable when its column holds "Y".
                long idAutoFlag = rs.getLong(56);
                if(!rs.wasNull()) {
                    AutomaticFlag autoFl = new AutomaticFlag(idAutoFlag);
                    autoFl.setTransferable("Y".equals(rs.getString(57)));
                    fl.setAttachedAutoFlag(autoFl);
                    fl.setAutoFlag(true);
                } else {
                    fl.setAutoFlag(false);
                }
                dtoWearerEmploymentSmall.setFlag(fl);
                al.add(dtoWearerEmploymentSmall);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getWearerAdminSearch(String adminnumber, long businessunit_ID, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement =
            "select W.WEARER_ID, W.WEARERNUMBER, W.SEARCHNAME, W.FULLNAME,  W.CUSTOMEREMPLOYEENUMBER, W.DATEACTIVE, W.DATEINACTIVE, " +
            "WEMP.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.SEARCHNAME, C.NAME," +
            "C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE, C.VISITADDRESS_ID, A.CITY " +
            "from WEAREREMPLOYMENT WEMP, WEARER W, CUSTOMER C, ADDRESS A " +
            " where WEMP.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = C.CUSTOMER_ID and " +
            "  C.VISITADDRESS_ID = A.ADDRESS_ID ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // The two fixed conditions come after the criteria, so their placeholders follow the
            // criteria's placeholders.
            sqlStatement = sqlStatement + "AND C.DEFAULTBUSINESSUNIT_ID = ? AND W.CUSTOMEREMPLOYEENUMBER = ? ";
            sqlStatement = sqlStatement.concat(" ORDER BY C.CUSTOMERNUMBER, W.WEARERNUMBER, WEMP.SEQUENCENUMBER ");

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (sqlWhere != null) {
                 doBindVariables(stmt, sc);
                 // The fixed parameters are bound at one past the number of conditions, which
                 // relies on each condition adding exactly one placeholder.
                 idx = sc.getNoConditions() + 1;
            }
            stmt.setLong(idx++, businessunit_ID);
            stmt.setString(idx++, adminnumber);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                Wearer wearer = new Wearer(id);
                wearer.setWearerNumber(rs.getLong(2));
                wearer.setSearchName(rs.getString(3));
                wearer.setFullName(rs.getString(4));
                wearer.setCustomerEmployeeNumber(rs.getString(5));
                wearer.setDateActive(rs.getDate(6));
                wearer.setDateInactive(rs.getDate(7));

                id = rs.getLong(8);
                WearerEmployment we = new WearerEmployment(id);
                we.setSequenceNumber(rs.getShort(9));

                id = rs.getLong(10);
                Customer cust = new Customer(id);
                cust.setNumber(rs.getLong(11));
                cust.setSearchName(rs.getString(12));
                cust.setName(rs.getString(13));
                cust.setActive("Y".equals(rs.getString(14)));
                cust.setDateActive(rs.getDate(15));
                cust.setDateInactive(rs.getDate(16));

                id = rs.getLong(17);
                // A visit address ID of 0 means none; otherwise only the city is filled.
                if (id == 0) {
                    cust.setVisitAddress(null);
                } else {
                    Address address = new Address(id);
                    address.setCity(rs.getString(18));
                    cust.setVisitAddress(address);
                }
                wearer.setCustomer(cust);
                we.setWearer(wearer);

                we.setDbFlag('X');
                al.add(we);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public int getNumberOfEmployments(long wearerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int no = 0;
        try {
            String sqlStatement =
                    "select count(*) " +
                    "  from WEAREREMPLOYMENT " +
                    "  where WEAREREMPLOYMENT.WEARER_ID = ?  ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                no = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return no;
    }


  /**
   * Returns the first available sequence
   * 
   * @param wearerID
   * @return int
   * @throws ServerArchipelException
   */
  @Override
  public int getFirstAvailableSequence(long wearerID)
      throws ServerArchipelException {
    Connection con = obvatia.dal.Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int no = 0;
    try {
      String sqlStatement;

      // Finds the lowest sequence number whose successor is missing and returns it plus one.
      // Example: sequences 1, 2 and 4 give 2, because 3 is missing, so 3 is returned; sequences 1,
      // 2 and 3 give 4; no employments give 0 + 1 = 1. Only gaps above the lowest number count, so
      // with sequences 2 and 3 the result is 4, not 1.
      sqlStatement = "select WE.SEQUENCENUMBER" + "   from WEAREREMPLOYMENT WE"
          + "   where WE.WEARER_ID = ? and " + " not exists"
          + " (select WE_next.SEQUENCENUMBER" + "  from WEAREREMPLOYMENT WE_next"
          + "   where WE_next.WEARER_ID = ? and WE_next.SEQUENCENUMBER = WE.SEQUENCENUMBER + 1)" + " order by WE.SEQUENCENUMBER asc ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      stmt.setLong(2, wearerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        no = rs.getInt(1);

      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return no + 1;
  }

  /**
   * Maps a property name to its database column.
   * @param property property
   * @return db column.
   */
  @Override
  public String getDBColumnByProperty(String property) {
    // Property names are matched exactly and case-sensitively; an unknown name throws
    // IllegalArgumentException. The returned columns refer to table names or aliases of the
    // queries that use them, so a property only works in a query that contains that table or
    // alias.
    if ("wearer_id".equals(property)) {
      return "WEAREREMPLOYMENT.WEARER_ID";
    } else if (property.equals("wearerNumber")) {
      return "WEARER.WEARERNUMBER";
    } else if (property.equals("searchName")) {
      return "WEARER.SEARCHNAME";
    } else if (property.equals("fullName")) {
      return "WEARER.FULLNAME";
    } else if (property.equals("emblemName")) {
      return "WEARER.EMBLEMNAME";
    } else if ("wearer.customeremployeenumber".equals(property)) {
      return "WEARER.CUSTOMEREMPLOYEENUMBER";
    } else if ("wearer.sex".equals(property)) {
      return "WEARER.SEX";
    } else if (property.equals("myGender")) {
      return "WEARER.MYGENDER";
    } else if ("wearer.dummyforpool".equals(property)) {
      return "WEARER.DUMMYFORPOOL";
    } else if (property.equals("dateActive")) {
      return "WEARER.DATEACTIVE";
    } else if (property.equals("dateInactive")) {
      return "WEARER.DATEINACTIVE";
    } else if ("wearer.remark".equals(property)) {
      return "WEARER.REMARK";
    } else if ("wearer.flag_id".equals(property)) {
      return "WEARER.FLAG_ID";
    } else if ("flag.code".equals(property)) {
      return "FLAG.CODE";
    } else if ("weareremployment_id".equals(property)) {
      return "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID";
    } else if (property.equals("sequenceNumber")) {
      return "WEAREREMPLOYMENT.SEQUENCENUMBER";
    } else if ("department.department_id".equals(property)) {
      return "DEPARTMENT.DEPARTMENT_ID";
    } else if ("department.departmentnumber".equals(property)) {
      return "DEPARTMENT.DEPARTMENTNUMBER";
    } else if ("department.description".equals(property)) {
      return "DEPARTMENT.DESCRIPTION";
    } else if (property.equals("locker_id")) {
      return "LOCKER.LOCKER_ID";
    } else if (property.equals("bank")) {
      return "LOCKER.BANK";
    } else if (property.equals("locker")) {
      return "LOCKER.LOCKER";
    } else if ("garmentdispenser.garmentdispenser_id".equals(property)) {
      return "WEAREREMPLOYMENT.GARMENTDISPENSER_ID";
    } else if ("garmentdispenser.code".equals(property)) {
      return "GARMENTDISPENSER.CODE";
    } else if ("garmentdispenser.description".equals(property)) {
      return "GARMENTDISPENSER.DESCRIPTION";
    } else if ("wearerfunction.wearerfunction_id".equals(property)) {
      return "WEARERFUNCTION.WEARERFUNCTION_ID";
    } else if ("wearerfunction.code".equals(property)) {
      return "WEARERFUNCTION.CODE";
    } else if ("wearerfunction.description".equals(property)) {
      return "WEARERFUNCTION.DESCRIPTION";
    } else if ("weareremployment.distributionpoint_id".equals(property)) {
      return "WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID";
    } else if ("weareremployment.deliverypoint_id".equals(property)) {
      return "WEAREREMPLOYMENT.DELIVERYPOINT_ID";
    } else if ("deliverypoint.code".equals(property)) {
      return "DELIVERYPOINT.Code";
    } else if ("deliverypoint.description".equals(property)) {
      return "DELIVERYPOINT.DESCRIPTION";
    } else if (property.equals("dispenseCredit")) {
      return "WEAREREMPLOYMENT.DISPENSECREDIT";
    } else if (property.equals("customer")) {
      return "WEARER.CUSTOMER_ID";
    } else if (property.equals("customerEmployeeNumber")) {
      return "WEARER.CUSTOMEREMPLOYEENUMBER";
    } else if (property.equals("WEGarmentsBudgetChangeDate")) {
      return "WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE";
    } else if (property.equals("WGarmentsBudgetChangeDate")) {
      return "WEARER.GARMENTSBUDGETCHANGEDATE";
      // FIXED EXT SEARCHES
    } else if (property.equals("EXTSRCH_ADMINNUMBER")) {
      // The EXTSRCH_ names map to the aliases w, l, dip, cc, wf, c and we of the extended wearer
      // search, and the EWIS_ name to its inventory alias wy, present only when inventories are
      // loaded.
      return "w.customeremployeenumber";
    } else if (property.equals("EXTSRCH_BANK")) {
      return "l.bank";
    } else if (property.equals("EXTSRCH_CONSPOINTCODE")) {
      return "dip.distributionpointnumber";
    } else if (property.equals("EXTSRCH_CONSPOINTDESC")) {
      return "dip.description";
    } else if (property.equals("EXTSRCH_COSTCENTRE")) {
      return "cc.code";
    } else if (property.equals("EXTSRCH_DATEACTIVE")) {
      return "w.dateactive";
    } else if (property.equals("EXTSRCH_WEARERFULLNAME")) {
      return "w.fullname";
    } else if (property.equals("EXTSRCH_FUNCTIONCODE")) {
      return "wf.code";
    } else if (property.equals("EXTSRCH_FUNCTIONDESC")) {
      return "wf.description";
    } else if (property.equals("EXTSRCH_LOCKER")) {
      return "l.locker";
    } else if (property.equals("EXTSRCH_SEARCHNAME")) {
      return "w.searchname";
    } else if (property.equals("EXTSRCH_SEX")) {
      return "w.sex";
    } else if (property.equals("EXTSRCH_GENDER")) {
      return "w.mygender";
    } else if (property.equals("EXTSRCH_WEARERNUMBER")) {
      return "w.wearernumber";
    } else if (property.equals("EXTSRCH_CUSTOMER_ID")) {
      return "c.customer_id";
    } else if (property.equals("EXTSRCH_WEARER_ID")) {
      return "w.wearer_id";
    } else if (property.equals("EXTSRCH_WEAREREMPLOYMENT_ID")) {
      return "we.weareremployment_id";
    } else if (property.equals("EWIS_WearerInventory_ID")) {
      return "wy.wearerinventory_id";
    } else {
      throw new IllegalArgumentException("Wrong property : " + property);
    }
  }

  @Override
  protected String getErrorMessage(PersistentObject po) {
    // Names the employment by its sequence number in messages.
    WearerEmployment weareremployment = (WearerEmployment) po;
    return getResourceBundle().getString("WearerEmployment") + " " + weareremployment.getSequenceNumber();
  }

  @Override
  protected long getParentID(PersistentObject po) {
    // The parent is the wearer, so the wearer must be set on the employment.
    WearerEmployment weareremployment = (WearerEmployment) po;
    return weareremployment.getWearer().getID();
  }

  /**
   * Dynamic select operation to WEAREREMPLOYMENT. (Creates WearerEmployment objects).
   * 
   * @param sc sc.
   * @return List of retrieved objects.
   * @throws ServerArchipelException Exception.
   */
  @Override
  public List dynamicGetCollection(SelectionCriteria sc)
      throws ServerArchipelException {
    // Runs the search-screen query through prepareDynamicSql, so the criteria also control paging
    // or counting. Each employment gets its wearer, optional locker and department, plus the
    // wearer's lowest and highest employment sequence numbers from a second statement run for each
    // row. When nothing matches and the criteria test the wearer number for equality, a diagnostic
    // query finds which other condition excluded the employment, and a WarningException carries
    // that explanation.
    Connection con = null;
    PreparedStatement stmt = null;
    PreparedStatement stmtSeq = null;
    ResultSet rs = null;
    ResultSet rsSeq = null;
    ArrayList al = null;
    getSession().getCurrentLanguage().getID();

    try {
      con = obvatia.dal.Transaction.getConnection();

      String sqlStatement = "  from WEAREREMPLOYMENT " + "  left outer join LOCKER "
          + "    on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID"
          + ",  WEARER" + ", DISTRIBUTIONPOINT" + ", DEPARTMENT"
          + "  where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID "
          + "   and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = "
          + "       DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
          + "   and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID ";
      String fixedColumns = " WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, "
          + "       WEAREREMPLOYMENT.WEARER_ID, " + "       WEARER.WEARERNUMBER, "
          + "       WEARER.SEARCHNAME, " + "       WEARER.FULLNAME, "
          + "       WEARER.EMBLEMNAME, " + "       WEARER.CUSTOMEREMPLOYEENUMBER, "
          + "       WEAREREMPLOYMENT.SEQUENCENUMBER, "
          + "       WEAREREMPLOYMENT.LOCKER_ID, " + "       LOCKER.LOCKER, "
          + "       LOCKER.BANK, " + "       WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, "
          + "       DEPARTMENT.DEPARTMENT_ID, " + "       DEPARTMENT.DESCRIPTION ";

      String sqlWhere = getSQLWhere(sc);
      // Concatenate to SQL statement
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      // Results come ordered by wearer number and then sequence number; the criteria's own ordered
      // columns are cleared before prepareDynamicSql runs.
      sqlStatement = sqlStatement.concat(" ORDER BY WEARER.WEARERNUMBER, WEAREREMPLOYMENT.SEQUENCENUMBER");
      sc.setOrderedColumns(null);
      String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc,
          sqlStatement, fixedColumns, "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID",
          this);

      // The driver is asked for a scrollable, read-only result set.
      stmt = con.prepareStatement(sqlToExecute, ResultSet.TYPE_SCROLL_INSENSITIVE,
          ResultSet.CONCUR_READ_ONLY);
      // Prepared once and re-executed for each row with that row's wearer ID.
      stmtSeq = con
          .prepareStatement(" SELECT MIN(WEAREREMPLOYMENT.SEQUENCENUMBER), MAX(WEAREREMPLOYMENT.SEQUENCENUMBER) "
              + " FROM WEAREREMPLOYMENT " + " WHERE WEAREREMPLOYMENT.WEARER_ID = ? ");
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      doBindRowLoadVariables(stmt, sc);
      rs = stmt.executeQuery();

      al = new ArrayList(rs.getFetchSize());

      // For a count select, the count is returned as the only list element.
      if (isCountSelect(sc)) {
        if (rs.next()) {
          al.add(Long.valueOf(rs.getLong(1)));
          return al;
        }
      }

      boolean oneRecordFound = false;
      // check if at least one record was selected
      while (rs.next()) {
        oneRecordFound = true;
        int i = 1;
        WearerEmployment weareremployment = new WearerEmployment(rs.getLong(i++));

        long wearerId = rs.getLong(i++);

        Wearer wearer = new Wearer(wearerId);
        wearer.setWearerNumber(rs.getLong(i++));
        wearer.setSearchName(rs.getString(i++));
        wearer.setFullName(rs.getString(i++));
        wearer.setEmblemName(rs.getString(i++));
        wearer.setCustomerEmployeeNumber(rs.getString(i++));
        weareremployment.setWearer(wearer);

        weareremployment.setSequenceNumber(rs.getShort(i++));

        // without a locker, its locker and bank columns are skipped
        long lockerID = rs.getLong(i++);
        if (rs.wasNull()) {
          weareremployment.setLocker(null);
          i += 2;
        } else {
          Locker locker = new Locker(lockerID);
          locker.setLocker(rs.getString(i++));
          locker.setBank(rs.getString(i++));
          weareremployment.setLocker(locker);
        }

        DistributionPoint dp = new DistributionPoint(rs.getLong(i++));

        Department department = new Department(rs.getLong(i++));
        department.setDescription(rs.getString(i++));
        dp.setDepartment(department);
        weareremployment.setDistributionPoint(dp);

        stmtSeq.setLong(1, wearerId);
        // Re-executing the statement closes its previous result set, so only the last rsSeq needs
        // closing in the finally block.
        rsSeq = stmtSeq.executeQuery();
        if (rsSeq.next()) {
          weareremployment.getWearer().setMinWearerEmploymentSeq(rsSeq.getInt(1));
          weareremployment.getWearer().setMaxWearerEmploymentSeq(rsSeq.getInt(2));
        }

        al.add(weareremployment);

      }
      // The diagnostic runs only when no row matched and the where text contains an equality test
      // on the wearer number.
      if (!oneRecordFound) {
        // check for wrongly entered field
        if (sqlWhere != null && sqlWhere.indexOf("WEARER.WEARERNUMBER = ?") >= 0) {

          String errorMsg = "";
          String newSql = "SELECT distinct WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID ";

          int noOfCond = sc.getNoConditions();
          int saveIndexWearerNumber = -1;
          int saveIndexCustomerID = -1;
          int saveSequenceNumber = -1;

          StringBuilder builder = new StringBuilder(newSql);

          // Conditions on wearer number, customer and sequence number become the bound key of the
          // diagnostic query. Every other condition adds its mapped column to the select list, in
          // condition order.
          for (int i = 0; i < noOfCond; i++) {

            if (sc.getField(i).equals("wearerNumber")) {
              saveIndexWearerNumber = i;
            } else if (sc.getField(i).equals("customer")) {
              saveIndexCustomerID = i;
            } else if (sc.getField(i).equals("sequenceNumber")) {
              saveSequenceNumber = i;
            } else {
              ABSStringUtils.concatenateStringsToStringBuilder(builder,
                  new String[] {", ", getDBColumnByProperty(sc.getField(i))});
            }
          }

          newSql = builder.toString();
          String newSqlTables = " FROM WEAREREMPLOYMENT, WEARER ";
          String newSqlWhere = " where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID"
              + " and "
              + " WEARER.WEARERNUMBER = ?"
              + " and WEARER.CUSTOMER_ID = ?"
              + " and "
              + " WEAREREMPLOYMENT.SEQUENCENUMBER = ? ";

          // The diagnostic query needs all three key conditions. Their criteria values are bound
          // as objects in the order wearer number, customer, sequence number.
          newSql = newSql + newSqlTables + newSqlWhere;
          DbUtils.close(stmt);
          stmt = con.prepareStatement(newSql);
          stmt.setObject(1, sc.getValue(saveIndexWearerNumber));
          stmt.setObject(2, sc.getValue(saveIndexCustomerID));
          stmt.setObject(3, sc.getValue(saveSequenceNumber));
          rs = stmt.executeQuery();
          if (rs.next()) {
            // check each condition, if wrong - build an error string
            int posToTakeObject = 2;
            for (int i = 0; i < noOfCond; i++) {
              if (sc.getField(i).equals("wearerNumber")) {
                // do nothing
              } else if (sc.getField(i).equals("customer")) {
                // do nothing
              } else if (sc.getField(i).equals("sequenceNumber")) {
                // do nothing
              } else {
                // Active and inactive dates and the dummy-for-pool flag get their own messages;
                // any other mismatch names the database column and its actual value.
                if (sc.getField(i).equals("dateActive")) {
                  Date dbObj = rs.getDate(posToTakeObject);
                  if (!realValueMatchWantedValue(sc.getRelOperator(i),
                      sc.getValue(i), dbObj)) {
                    errorMsg += "\n - "
                        + getResourceBundle().getString("msgPDWearer1")
                        + " " + dbObj;
                  }
                } else if ("wearer.dummyforpool".equals(sc.getField(i))) {
                  String dbObj = rs.getString(posToTakeObject);
                  if (!realValueMatchWantedValue(sc.getRelOperator(i),
                      sc.getValue(i), dbObj)) {
                    errorMsg += "\n - "
                        + getResourceBundle().getString("msgPDWearer4");
                  }
                } else if (sc.getField(i).equals("dateInactive")) {
                  Date dbObj = rs.getDate(posToTakeObject);
                  if (!realValueMatchWantedValue(sc.getRelOperator(i),
                      sc.getValue(i), dbObj)) {
                    errorMsg += "\n - "
                        + getResourceBundle().getString("msgPDWearer5")
                        + " " + dbObj;
                  }
                } else {
                  if (!realValueMatchWantedValue(sc.getRelOperator(i),
                      sc.getValue(i), rs.getObject(posToTakeObject))) {
                    errorMsg += "\n -  "
                        + getResourceBundle().getString("msgPDCustomer15")
                        + " " + getDBColumnByProperty(sc.getField(i)) + ":"
                        + rs.getObject(posToTakeObject);
                  }
                }
                posToTakeObject++;
              }
            }

          } else {
            // No employment with that wearer number, customer and sequence exists at all.
            errorMsg += "\n - "
                + getResourceBundle().getString("msgPDWearer3");
          }
          // Thrown inside the try, so it reaches the catch blocks below like any other exception.
          throw new WarningException(errorMsg, "");
        }
      }

    } catch (ProcessCancelledException pce) {
      // no problem
    } catch (Exception e) {
      // Other exceptions go to the handler, and null is returned if the handler returns.
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      try {
        DbUtils.close(rs, stmt);
        if (rsSeq != null) {
          rsSeq.close();
        }
        if (stmtSeq != null) {
          stmtSeq.close();
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    // Reached after a normal run or a cancellation; after a cancellation, al holds the rows read
    // before it.
    return al;
  }




	/**
	 * Reads a collection containing wearerEmployments for use in a search screen.
	 * 
	 * @param sc SelectionCriteria containing the search criteria
	 * @return an ArrayList with <code>WearerEmployment</code>'s, or null on error
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		// Performs the same search as dynamicGetCollection with a plain statement, so there is no
		// paging, no count select and no extra columns. The criteria are bound only when there is
		// a where text. The wearer's lowest and highest sequence numbers are fetched for each row,
		// and the same diagnostic WarningException is raised when a wearer-number search finds
		// nothing.
		Connection con = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtSeq = null;
		ResultSet rs = null;
		ResultSet rsSeq = null;
		ArrayList al = null;
		getSession().getCurrentLanguage().getID();
		try {
			con = Transaction.getConnection();

			String sqlStatement = "select WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, "
				+"       WEAREREMPLOYMENT.WEARER_ID, "
				+"       WEARER.WEARERNUMBER, "
				+"       WEARER.SEARCHNAME, "
				+"       WEARER.FULLNAME, "
				+"       WEARER.EMBLEMNAME, "
				+"       WEARER.CUSTOMEREMPLOYEENUMBER, "
				+"       WEAREREMPLOYMENT.SEQUENCENUMBER, "
				+"       WEAREREMPLOYMENT.LOCKER_ID, "
				+"       LOCKER.LOCKER, "
				+"       LOCKER.BANK, "
				+"       WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, "
				+"       DEPARTMENT.DEPARTMENT_ID, "
				+"       DEPARTMENT.DESCRIPTION "
				+"  from WEAREREMPLOYMENT "
				+"  left outer join LOCKER "
				+"    on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID, " 
				+" WEARER, DISTRIBUTIONPOINT, DEPARTMENT "
				+" where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID "
				+"   and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = "
				+"       DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
				+"   and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			}
			sqlStatement = sqlStatement.concat(" ORDER BY WEARER.WEARERNUMBER, WEAREREMPLOYMENT.SEQUENCENUMBER");

			// A scrollable, read-only result set is requested from the driver.
			stmt = con.prepareStatement(sqlStatement,  ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmtSeq = con.prepareStatement(" SELECT MIN(WEAREREMPLOYMENT.SEQUENCENUMBER), MAX(WEAREREMPLOYMENT.SEQUENCENUMBER) "+
			" FROM WEAREREMPLOYMENT "+
			" WHERE WEAREREMPLOYMENT.WEARER_ID = ? ");

			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			
			al = new ArrayList(rs.getFetchSize());
			boolean oneRecordFound = false;

			while (rs.next()) {
				oneRecordFound = true;
				int index = 1;
				WearerEmployment weareremployment = new WearerEmployment(rs.getLong(index++));
				long wearerId = rs.getLong(index++);
				Wearer wearer = new Wearer(wearerId);
				wearer.setWearerNumber(rs.getLong(index++));
				wearer.setSearchName(rs.getString(index++));
				wearer.setFullName(rs.getString(index++));
				wearer.setEmblemName(rs.getString(index++));
				wearer.setCustomerEmployeeNumber(rs.getString(index++));
				weareremployment.setWearer(wearer);
				weareremployment.setSequenceNumber(rs.getShort(index++));
				
				// LockerID
				long lockerID = rs.getLong(index++);
				if (rs.wasNull()){ // First from left join empty
					weareremployment.setLocker(null);
				} else {  // Locker from left outer join filled
					Locker locker = new Locker(lockerID);
					locker.setLocker(rs.getString(index++));	
					locker.setBank(rs.getString(index++));		
					weareremployment.setLocker(locker);
				}
				
				DistributionPoint dp = new DistributionPoint(rs.getLong(index++));
				Department department = new Department(rs.getLong(index++));
				department.setDescription(rs.getString(index++));
				dp.setDepartment(department);
				weareremployment.setDistributionPoint(dp);
				
				// Retrieve minimum and maximum employee succession number
				stmtSeq.setLong(1, wearerId);
				// Each execution closes the previous rsSeq, leaving only the last one for the
				// finally block.
				rsSeq = stmtSeq.executeQuery();
				
				if (rsSeq.next()) {
					weareremployment.getWearer().setMinWearerEmploymentSeq(rsSeq.getInt(1)) ;
					weareremployment.getWearer().setMaxWearerEmploymentSeq(rsSeq.getInt(2)) ;
				
				}
				
				al.add(weareremployment);
			}
			
			// ****** no data found, raise Error with details *****
			if ((!oneRecordFound) && (sqlWhere != null)
				&& (sqlWhere.indexOf("WEARER.WEARERNUMBER = ?") >= 0)) {// Soll exakten Fehler liefern
				String errorMsg = "";    
				String newSql = "SELECT distinct WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID ";
				int noOfCond = sc.getNoConditions();
				int i;                                             
				int saveIndexWearerNumber = -1;
				int saveIndexCustomerID = -1;
				int saveSequenceNumber = -1;
				int posToTakeObject;  // Nummer in newSql

				StringBuilder builder = new StringBuilder(newSql);
				for (i = 0; i < noOfCond; i++) {
					if (sc.getField(i).equals("wearerNumber")) {
						saveIndexWearerNumber = i;
					} else {
						if (sc.getField(i).equals("customer")) {
							saveIndexCustomerID = i;
						} else {
							if (sc.getField(i).equals("sequenceNumber")) {
								saveSequenceNumber = i;
							} else {
							ABSStringUtils.concatenateStringsToStringBuilder(builder,
							new String[] { ", ",
								getDBColumnByProperty(sc.getField(i))});
							}
						}
					}
				}
				// The select list now holds the employment ID followed by one column for each
				// non-key condition, in condition order.
				newSql = builder.toString();

				String newSqlTables = " FROM WEAREREMPLOYMENT, WEARER ";
				String newSqlWhere =
					" where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and "+
				    " WEARER.WEARERNUMBER = ? and WEARER.CUSTOMER_ID = ? and "+
					" WEAREREMPLOYMENT.SEQUENCENUMBER = ? ";
				 
				newSql += newSqlTables + newSqlWhere;

				// das folgende vielleicht durch doBindVariables ersetzen??????
				DbUtils.close(stmt);
				stmt = con.prepareStatement(newSql);
				stmt.setObject(1, sc.getValue(saveIndexWearerNumber));
				stmt.setObject(2, sc.getValue(saveIndexCustomerID));
				stmt.setObject(3, sc.getValue(saveSequenceNumber));

				rs = stmt.executeQuery();

				if (rs.next()) {
					Date dbObj;
					// Column 1 is the employment ID, so comparisons start at column 2.
					posToTakeObject = 2;

					for (i = 0; i < noOfCond; i++) {
						if (!((sc.getField(i).equals("wearerNumber"))
							|| (sc.getField(i).equals("customer"))
							|| (sc.getField(i).equals("sequenceNumber")))) // bound as parameters, not selected as columns
							{
							if (sc.getField(i).equals( "dateActive")) {   
								dbObj = rs.getDate(posToTakeObject);
								if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)) {
									errorMsg = errorMsg + "\n - "+ getResourceBundle().getString("msgPDWearer1") + " " + dbObj;
								}
							} else if ("wearer.dummyforpool".equals(sc.getField(i))) {
								String dbObject = rs.getString(posToTakeObject);
								if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObject)) {
									errorMsg = errorMsg + "\n - "+ getResourceBundle().getString("msgPDWearer4");
								}
							} else if (sc.getField(i).equals("dateInactive") ) {
									dbObj = rs.getDate(posToTakeObject);
									if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)) {
											errorMsg = errorMsg + "\n - "	+ getResourceBundle().getString("msgPDWearer5") + " " + dbObj;
									}
							} else if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getObject(posToTakeObject))) {
								errorMsg = errorMsg + "\n -  "+ getResourceBundle().getString("msgPDCustomer15") + " " + 
									  getDBColumnByProperty(sc.getField(i)) + ":" +	rs.getObject(posToTakeObject);
							}
							posToTakeObject++;
						}
					}
				} else {
					// This assignment replaces errorMsg rather than appending to it; errorMsg is
					// still empty at this point.
					errorMsg = "\n - "+ getResourceBundle().getString("msgPDWearer3");
				}
				throw new WarningException(errorMsg, "");
			} // **** end statement for error making
			// Successful searches return here; the return after the finally block is reached only
			// after a cancellation.
			return al;

		} catch (ProcessCancelledException pce) {
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (rsSeq != null) {
					rsSeq.close();
				}
				if (stmtSeq != null) {
					stmtSeq.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}

	
    @Override
    public void loadRelatedInfo(WearerEmployment wemp) throws ServerArchipelException
    {	
        // Fills the given employment with wearer, distribution point, department, customer, cost
        // center and delivery details from one joined query by employment ID. Columns are read by
        // fixed positions up to 64, so the select list may only be appended to. The inner joins
        // require a delivery point on the distribution point and cost centers on both department
        // and distribution point; without them no row comes back. Only SQLException is caught.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            String sqlStatement = "select WEMP.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME,"
                + " WEMP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID,"
                + " DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.CUSTOMER_ID, CUST.CUSTOMERNUMBER, CUST.NAME,"
                + " CUST.RETURNGARMENTS, WEMP.FLAG_ID, WEMP.FLAGSTARTDATE, WEARER.FLAG_ID, WEARER.FLAGSTARTDATE,"
                + " WEARER.REMARK, WEMP.LOCKER_ID, WEMP.GARMENTDISPENSER_ID, WEMP.DELIVERYPOINT_ID,"
                + " WEMP.SEQUENCENUMBER, CUST.OUTSCANSORT, CUST.CODELABELLAYOUT_ID, LLCUSTCODE.CODE,"
                + " LLCUSTCODE.DESCRIPTION, LLWFCODE.LABELLAYOUT_ID, LLWFCODE.CODE, LLWFCODE.DESCRIPTION,"
                + " WEMP.SEQUENCENUMBER, CUST.chargewashfirstissue, CUST.CUSTOMERRELATED, CUST.DEBTOR_ID,"
                + " CUST.MASTERACCOUNT_ID, CUST.swingsuitdelivery, WEMP.DISPENSECREDIT, WEMP.SYSTEMUSER_ID, WEMP.TIMESTAMP,"
				+ " WEMP.WEARERFUNCTION_ID, CUST.GARMENTINSURANCE, WEARER.DUMMYFORPOOL, DIP.DELIVERYPOINT_ID, DELP.SORTADDRESS,"
				+ " CUST.SERVICETEAM_ID, CUST.DEPOSITSTOCKALLOWED, CUST.OUTSCANCONFIRMWEARERCHNG, CUST.flatratedtypecharge,"
				+ " CUST.CHARGEPRECHARGES, DEP.PLANTDEPARTMENT_ID,CUST.PLANTDEPARTMENT_ID, CC.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION," 
				+ " CC2.COSTCENTER_ID, CC2.CODE, CC2.DESCRIPTION, CUST.VARIABLESERVICES, CUST.defaultbusinessunit_id, WEARER.customeremployeenumber,"
				+ " DELP.CODE, CUST.COMMONCUSTOMER_ID, CUST.OTHERCUSTOMER_ID, CUST.SHOWREASONCODEOUTSCAN,"
				+ " WEARER.DATEINACTIVE"
                + " from WEARER, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, COSTCENTER CC, COSTCENTER CC2"  
				+ "       , CUSTOMER CUST"
				+ "         left outer join LABELLAYOUT LLCUSTCODE on LLCUSTCODE.LABELLAYOUT_ID = CUST.CODELABELLAYOUT_ID"
            	+ "     , WEAREREMPLOYMENT WEMP"            
            	+ "         left outer join"
            	+ "                (WEARERFUNCTION WEARERFUNC left outer join LABELLAYOUT LLWFCODE" 
            	+ "                      on LLWFCODE.LABELLAYOUT_ID = WEARERFUNC.CODELABELLAYOUT_ID )"
            	+ "             on WEARERFUNC.WEARERFUNCTION_ID = WEMP.WEARERFUNCTION_ID" 
				+ " , DELIVERYPOINT DELP"						
                + " where WEMP.WEAREREMPLOYMENT_ID = ?"
                + " and WEMP.WEARER_ID = WEARER.WEARER_ID"
                + " and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
                + " and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
                + " and DEP.CUSTOMER_ID = CUST.CUSTOMER_ID"            
				+ " and DELP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID"
				+ " and CC.COSTCENTER_ID = DEP.COSTCENTER_ID " 
				+ " AND CC2.COSTCENTER_ID = DIP.COSTCENTER_ID " ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wemp.getID());
            rs = stmt.executeQuery();

            // A missing row raises ExhaustedResultSetException with the No_data_found message.
            if(!rs.next()) throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
                        
            wemp.setWearer(new Wearer(rs.getLong(1)));
            wemp.getWearer().setWearerNumber(rs.getLong(2));
            wemp.getWearer().setFullName(rs.getString(3));
			// The wearer's inactive date is the last column, 64.
			wemp.getWearer().setDateInactive(rs.getDate(64));
            wemp.setSequenceNumber(rs.getShort(30));
            wemp.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
            wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(5));
            wemp.getDistributionPoint().setDescription(rs.getString(6));
            wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(7)));
            wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(8));
            wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(9));
            wemp.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(10)));
            wemp.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(11));
            wemp.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(12));
            wemp.getDistributionPoint().getDepartment().getCustomer().setReturnGarments(rs.getInt(13));
            wemp.getDistributionPoint().getDepartment().getCustomer().setOutScanSort(rs.getInt(23));           
            // Wearer and department share one Customer object, so the customer settings filled
            // later through either path land on the same instance.
            wemp.getWearer().setCustomer(wemp.getDistributionPoint().getDepartment().getCustomer());

            long id = rs.getLong(14);
            wemp.setFlag(rs.wasNull() ? null : new Flag(id));
            wemp.setFlagStartDate(rs.getDate(15));

            if (wemp.getFlag() != null)
                genericLoadInfo(wemp.getFlag());

			wemp.setDispenseCredit(rs.getInt(36));
			wemp.setSystemUserID(rs.getLong(37));
            wemp.setTimestamp(rs.getTimestamp(38));

            // The function, when present, is loaded fully through genericLoadInfo.
            id = rs.getLong(39);
            if (rs.wasNull())
            	wemp.setWearerFunction(null);
            else
            {
            	wemp.setWearerFunction(new WearerFunction(id));
            	genericLoadInfo(wemp.getWearerFunction());
            }   
                      
            id = rs.getLong(16);
            wemp.getWearer().setFlag(rs.wasNull() ? null : new Flag(id));
            wemp.getWearer().setFlagStartDate(rs.getDate(17));
            wemp.getWearer().setRemark(rs.getString(18));
                       
            id = rs.getLong(19);
            if (!rs.wasNull())
                wemp.setLocker(new Locker(id));
            else
                wemp.setLocker(null);

            id = rs.getLong(20);
            if (!rs.wasNull())
                {
                wemp.setGarmentDispenser(new GarmentDispenser(id));
                // The previous dispenser mirrors the current one, as in the other loaders.
                wemp.setPrevGarmentDispenser(new GarmentDispenser(id));
                }
            else
                wemp.setGarmentDispenser(null);

            id = rs.getLong(21);
            if (!rs.wasNull())
                wemp.setDeliveryPoint(new DeliveryPoint(id));
            else
                wemp.setDeliveryPoint(null);

            wemp.setSequenceNumber(rs.getShort(22));
            LabelLayout codeLabelLayout = null;
            
            // The wearer function's code label layout takes precedence over the customer's
            id = rs.getLong(27);
            if (!rs.wasNull())
            {
            	codeLabelLayout = new LabelLayout(id, rs.getString(28), rs.getString(29));
            }
			else 
			{
				id = rs.getLong(24);
				if (!rs.wasNull())
					codeLabelLayout = new LabelLayout(id, rs.getString(25), rs.getString(26));
			}
			
			// When neither the function nor the customer has a code label layout, pdLabelLayout's
			// default for argument 1 is used.
			if (codeLabelLayout == null)
				codeLabelLayout = pdLabelLayout.getDefaultLabelLayout(1);
				
			wemp.getDistributionPoint().getDepartment().getCustomer().setCodeLabelLayout(codeLabelLayout);

            wemp.getDistributionPoint().getDepartment().getCustomer().setChargeWashFirstIssue("Y".equals(rs.getString(31)));
            wemp.getDistributionPoint().getDepartment().getCustomer().setCustomerRelated(rs.getInt(32));
            wemp.getDistributionPoint().getDepartment().getCustomer().setDebtor(new Debtor(rs.getLong(33)));
            wemp.getDistributionPoint().getDepartment().getCustomer().setMasterAccount(new MasterAccount(rs.getLong(34)));
            wemp.getDistributionPoint().getDepartment().getCustomer().setSwingSuitDelivery("Y".equals(rs.getString(35)));
			wemp.getDistributionPoint().getDepartment().getCustomer().setGarmentInsurance(rs.getInt(40));
			wemp.getWearer().setDummyForPool("Y".equals(rs.getString(41)));
			wemp.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(42)));
			wemp.getDistributionPoint().getDeliveryPoint().setSortAddress(rs.getString(43));
			
			long serviceTeamID = rs.getLong(44);
			if (rs.wasNull())
				wemp.getDistributionPoint().getDepartment().getCustomer().setServiceTeam(null);
			else
				wemp.getDistributionPoint().getDepartment().getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));

			// The dispenser's delivery point, or else the locker's, replaces the employment's own
			// delivery point read from column 21. A dispenser therefore wins over a locker, and
			// either wins over the stored value.
			if (wemp.getGarmentDispenser() != null)
			{
				genericLoadInfo(wemp.getGarmentDispenser());
				wemp.setDeliveryPoint(wemp.getGarmentDispenser().getDeliveryPoint());
			}
			else if (wemp.getLocker() != null)
			{
				genericLoadInfo(wemp.getLocker());
				wemp.setDeliveryPoint(wemp.getLocker().getDeliveryPoint());
			}
			
			wemp.getDistributionPoint().getDepartment().getCustomer().setDepositStockAllowed("Y".equals(rs.getString(45)));			
            wemp.getDistributionPoint().getDepartment().getCustomer().setOutscanconfirmwearerchng("Y".equals(rs.getString(46)));
			wemp.getDistributionPoint().getDepartment().getCustomer().setFlatRatedTypeCharge("Y".equals(rs.getString(47)));
			wemp.getDistributionPoint().getDepartment().getCustomer().setChargePreCharge("Y".equals(rs.getString(48)));

			long departmentPlantDepartmentID = rs.getLong(49);
			if (rs.wasNull()) 
			{
				wemp.getDistributionPoint().getDepartment().setPlantDepartment(null);
			} 
			else 
			{
				wemp.getDistributionPoint().getDepartment().setPlantDepartment(new PlantDepartment(departmentPlantDepartmentID));
			}
			long customerPlantDepartmentID = rs.getLong(50);
			if (rs.wasNull()) 
			{
				wemp.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(null);
			} 
			else 
			{
				wemp.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(new PlantDepartment(customerPlantDepartmentID));
			}
			
			// From column 51 onwards a counter walks the columns, so the order must match the tail
			// of the select list.
			int idx = 51;
			CostCenter cc = new CostCenter(rs.getLong(idx++));
			cc.setCode(rs.getString(idx++));
			cc.setDescription(rs.getString(idx++));
			wemp.getDistributionPoint().getDepartment().setCostCenter(cc);
			CostCenter cc2 = new CostCenter(rs.getLong(idx++));
			cc2.setCode(rs.getString(idx++));
			cc2.setDescription(rs.getString(idx++));
			wemp.getDistributionPoint().setCostCenter(cc2);
			wemp.getWearer().getCustomer().setVariableServices(rs.getInt(idx++));
			wemp.getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
			wemp.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));	
			wemp.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(idx++));	
			wemp.getDistributionPoint().getDepartment().getCustomer().setCommonCustomer(new Customer(rs.getLong(idx++)));
			wemp.getDistributionPoint().getDepartment().getCustomer().setOtherCustomer(new Customer(rs.getLong(idx++)));
			// Compared case-insensitively, unlike the other Y/N flags here.
			wemp.getDistributionPoint().getDepartment().getCustomer().setShowReasonCodeOutscan(("Y".equalsIgnoreCase(rs.getString(idx++))));

        }
        catch(SQLException e)
		{
        	ExceptionHandlerServer.handle(e);
		}
        finally
        {
        	DbUtils.close(rs, stmt);
        }
    }
	

    /**
    * Loads the print queue information for all given wearer employments in one query.
    * A wearer employment without its own delivery point gets the delivery point
    * of its locker or garment dispenser.
    */

	@Override
	public void loadInfoForPrintQueue(List<WearerEmployment> wearerEmploymentList) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            // prepareConditionsForSqlInSplitted builds the ID condition with one placeholder per
            // employment, bound in list order below. The coalesce takes the address of the
            // employment's own delivery point, else the locker's, else the dispenser's.
            String sqlStatement = "select WEMP.WEAREREMPLOYMENT_ID, WEMP.DISTRIBUTIONPOINT_ID, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION,\n" 
            		+ "DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION,\n" 
            		+ "coalesce (DP.DELIVERYADDRESS_ID,\n" 
            		+ "         (select P.DELIVERYADDRESS_ID from DELIVERYPOINT P where P.DELIVERYPOINT_ID = LOCKER.DELIVERYPOINT_ID),\n" 
            		+ "         (select P.DELIVERYADDRESS_ID from DELIVERYPOINT P where P.DELIVERYPOINT_ID = GDISP.DELIVERYPOINT_ID)),\n" 
					+ "WEMP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION,\n" 
            		+ "WEMP.WEARER_ID, WEARER.WEARERNUMBER, WEARER.CUSTOMEREMPLOYEENUMBER,\n" 
            		+ "WEARER.SEARCHNAME, WEARER.FULLNAME, WEARER.EMBLEMNAME,\n" 
            		+ "WEMP.SEQUENCENUMBER, WEARER.SEX, WEMP.GARMENTDISPENSER_ID, GDISP.CODE, GDISP.DELIVERYPOINT_ID,\n" 
            		+ "WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, LOCKER.DELIVERYPOINT_ID,\n" 
            		+ "WEMP.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION,WF.SPECIALMINIMUMGRADE_ID, QG.CODE,\n"  
            		+ "WEARER.FIRSTNAME, WEARER.REMARK, DEP.LEGACYDEPARTMENTCODE, WEARER.MYGENDER\n" 
            		+ "from WEAREREMPLOYMENT WEMP join WEARER on WEMP.WEARER_ID = WEARER.WEARER_ID\n" 
            		+ "join DISTRIBUTIONPOINT DIP on WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" 
					+ "join DEPARTMENT DEP on DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n"
            		+ "left outer join GARMENTDISPENSER GDISP on WEMP.GARMENTDISPENSER_ID = GDISP.GARMENTDISPENSER_ID\n" 
            		+ "left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID\n" 
            		+ "left outer join DELIVERYPOINT DP on WEMP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" 
            		+ "left outer join (WEARERFUNCTION WF left outer join QUALITYGRADE QG on WF.SPECIALMINIMUMGRADE_ID = QG.QUALITYGRADE_ID)\n" 
               		+ "     on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID\n" 
            		+ "where " + prepareConditionsForSqlInSplitted("WEMP.WEAREREMPLOYMENT_ID", wearerEmploymentList.size());

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            for (WearerEmployment wearerEmployment : wearerEmploymentList)
				stmt.setLong(idx++, wearerEmployment.getID());

             rs = stmt.executeQuery();

            while (rs.next())
            {
            	idx = 1;
            	long wempID = rs.getLong(idx++);
            	// Each row is matched back to the caller's object by ID; a match exists because
            	// the query only returns the given IDs. When the list holds an ID twice, only the
            	// first object is filled.
            	final WearerEmployment wearerEmployment = wearerEmploymentList.stream().filter(wemp -> wemp.getID() == wempID).collect(Collectors.toList()).get(0);
                wearerEmployment.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                wearerEmployment.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                wearerEmployment.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                wearerEmployment.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                wearerEmployment.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                wearerEmployment.getDistributionPoint().setDescription(rs.getString(idx++));
                
                // getLong gives 0 for NULL, so wasNull decides whether there is an address at all.
                Address address = new Address(rs.getLong(idx++));
                
                if (rs.wasNull())
                	address = null;

                long deliveryPointID = rs.getLong(idx++);
                if (rs.wasNull())
                {
                	wearerEmployment.setDeliveryPoint(null);
                	// Skips the code and description columns when the employment has no delivery
                	// point of its own.
                	idx+=2;
                }
                else
                {
                	wearerEmployment.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                	wearerEmployment.getDeliveryPoint().setCode(rs.getString(idx++));
                	wearerEmployment.getDeliveryPoint().setDescription(rs.getString(idx++));
                	wearerEmployment.getDeliveryPoint().setDeliveryAddress(address);
                }
                
                wearerEmployment.setWearer(new Wearer(rs.getLong(idx++)));
                wearerEmployment.getWearer().setWearerNumber(rs.getLong(idx++));
                wearerEmployment.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
                wearerEmployment.getWearer().setSearchName(rs.getString(idx++));
                wearerEmployment.getWearer().setFullName(rs.getString(idx++));
                wearerEmployment.getWearer().setEmblemName(rs.getString(idx++));
                wearerEmployment.setSequenceNumber(rs.getShort(idx++));
                // The sex column must hold a non-empty string, since charAt(0) is taken.
                wearerEmployment.getWearer().setSex(rs.getString(idx++).charAt(0));

                long garmentDispenserID = rs.getLong(idx++);
                if (rs.wasNull())
                {
                    wearerEmployment.setGarmentDispenser(null);
                    // Without a dispenser, its code and delivery point columns are skipped.
                    idx+=2;
                }
                else
                {
                    wearerEmployment.setGarmentDispenser(new GarmentDispenser(garmentDispenserID));
                     wearerEmployment.getGarmentDispenser().setCode(rs.getString(idx++));
                     wearerEmployment.getGarmentDispenser().setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
                         wearerEmployment.setPrevGarmentDispenser(new GarmentDispenser(garmentDispenserID));
                    // The same address object is shared by every delivery point built from this
                    // row.
                    wearerEmployment.getGarmentDispenser().getDeliveryPoint().setDeliveryAddress(address);
                }
                
                long lockerID = rs.getLong(idx++);
                if (rs.wasNull())
                {
                    wearerEmployment.setLocker(null);
                    // Without a locker, its bank, code and delivery point columns are skipped.
                    idx+=3;
                }
                else
                {
                    wearerEmployment.setLocker(new Locker(lockerID));
                     wearerEmployment.getLocker().setBank(rs.getString(idx++));
                     wearerEmployment.getLocker().setLocker(rs.getString(idx++));
                     wearerEmployment.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
                    wearerEmployment.getLocker().getDeliveryPoint().setDeliveryAddress(address);
                }
                
                long wearerFunctionID = rs.getLong(idx++);
                if (rs.wasNull())
                {
                    wearerEmployment.setWearerFunction(null);
                    // Without a function, four columns are skipped: code, description, grade ID
                    // and grade code. Without a grade, only its code is skipped.
                    idx+=4;
                }
                else
                {
                    wearerEmployment.setWearerFunction(new WearerFunction(wearerFunctionID));
                     wearerEmployment.getWearerFunction().setCode(rs.getString(idx++));
                     wearerEmployment.getWearerFunction().setDescription(rs.getString(idx++));
                     
                     long qualityGradeID = rs.getLong(idx++);
                     if (rs.wasNull())
                     {
                    	 wearerEmployment.getWearerFunction().setSpecialMinimumGrade(null);
                         idx++;
                     }
                     else
                     {
                         wearerEmployment.getWearerFunction().setSpecialMinimumGrade(new QualityGrade(qualityGradeID));
                        wearerEmployment.getWearerFunction().getSpecialMinimumGrade().setCode(rs.getString(idx++));
                     }
                }
                
                wearerEmployment.getWearer().setFirstName(rs.getString(idx++));
                wearerEmployment.getWearer().setRemark(rs.getString(idx++));
                wearerEmployment.getDistributionPoint().getDepartment().setLegacyDepartmentCode(rs.getString(idx++));
                wearerEmployment.getWearer().setMyGender(rs.getString(idx++));
                                
                // Without an own delivery point, the employment takes the locker's, then the
                // dispenser's, and that inherited point is loaded fully. An own delivery point
                // keeps only code, description and address.
                if (wearerEmployment.getDeliveryPoint() == null)
                {
                	if (wearerEmployment.getLocker() != null)
                		wearerEmployment.setDeliveryPoint(wearerEmployment.getLocker().getDeliveryPoint());
                	else if (wearerEmployment.getGarmentDispenser() != null)
                		wearerEmployment.setDeliveryPoint(wearerEmployment.getGarmentDispenser().getDeliveryPoint());
                	
                	if (wearerEmployment.getDeliveryPoint() != null)
                		genericLoadInfo(wearerEmployment.getDeliveryPoint());
                }
                
                // The address is loaded fully once one was found.
                if (address != null)
            		genericLoadInfo(address);
            }
        }
        catch(Exception e)
		{
        	ExceptionHandlerServer.handle(e);
		}
        finally
        {
        	DbUtils.close(rs, stmt);
        }
	}


	// Loads the wearer function and the wearer inventories of one product, without prices.
	@Override
	public WearerEmployment loadReplacementInfo(WearerEmployment wearerEmployment, long product_id) 
												   throws ServerArchipelException
	{
		// Loads only the wearer function and the inventory lines of one product, each with its
		// special grade loaded, and returns the same employment. The function is read from the
		// first row only, since every row repeats it. With no inventory line for the product, the
		// function is left as it was and the inventory list becomes empty.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
	    ResultSet rs = null;
	        
	    try {
	    	String sqlStatement = "select WE.WEARERFUNCTION_ID, WI.WEARERINVENTORY_ID, WI.SPECIALGRADE_ID " +
	    			              "from WEAREREMPLOYMENT WE, WEARERINVENTORY WI where " +
	    			              "WE.WEAREREMPLOYMENT_ID = ? and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " +
	    			              "and WI.PRODUCT_ID = ?";
	    	stmt = con.prepareStatement(sqlStatement);
	    	stmt.setLong(1,wearerEmployment.getID());
	    	stmt.setLong(2,product_id);
	    	rs = stmt.executeQuery();

	    	long id;
	    	long id2;
	    	long id3;	  	    
	    	ArrayList wearerInventories = new ArrayList();
	    	boolean firsttime = true;
	    	// Each row is one inventory line of the product; the inventory objects hold only ID,
	    	// product and special grade.
	    	while(rs.next()) {	
	    		if (firsttime) {
		    		id = rs.getLong(1);
		    		if (rs.wasNull())
		    			wearerEmployment.setWearerFunction(null);
		    		else {
		    			wearerEmployment.setWearerFunction(new WearerFunction(id));
		    			genericLoadInfo(wearerEmployment.getWearerFunction());
		    		}
		    		firsttime = false;
	    		}
	    		id2 = rs.getLong(2);
	    		WearerInventory wi = new WearerInventory(id2);
	    		wi.setProduct(new Product(product_id));
	    		id3 = rs.getLong(3);
	    		if (rs.wasNull())
	    			wi.setSpecialGrade(null);
	    		else {
	    			wi.setSpecialGrade(new QualityGrade(id3));
	    			genericLoadInfo(wi.getSpecialGrade());
	    		}
	    		wearerInventories.add(wi);
	    	}
	    	wearerEmployment.setWearerInventories(wearerInventories);
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	    	DbUtils.close(rs,stmt);
	    }
		return wearerEmployment;
	}
	
	
	@Override
	public void setWearer (Wearer w) {
		// Stores the wearer in the session under "wearer". The GD transaction builders read it
		// from there, and three of them read it with no fallback, so it must be set before those
		// run.
		setSessionVariable("wearer", w);
	}
	
	@Override
	public Wearer getWearer () {
		// Returns the session wearer, or whatever getSessionVariable gives when none was stored.
		return (Wearer) getSessionVariable("wearer");
	}
	
	@Override
	protected void actionsBeforeRemove(long parentID, WearerEmployment po)
		throws ServerArchipelException {
			// The parent ID is not needed, since the employment's own ID identifies everything to
			// clean up.
			actionsBeforeRemovePO(po.getID());
		}
	
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		
		// Reloads the employment before its row is deleted. If it has a dispenser, distribution
		// point, department, function, cost center and wearer are loaded, the wearer is put in the
		// session, and a delete transaction plus delete transactions for each inventory line are
		// written. These read prevGarmentDispenser, which loadJustInfo set equal to the current
		// dispenser. Finally the link row is kept but detached through removeLink.
		WearerEmployment we = new WearerEmployment(id);
		try {
			loadJustInfo(we);
		} catch (SQLException ndfex) {
		    throw new NoDataFoundException(
		    		"\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".",
		    		ndfex.getMessage());
		}
		if (we.getGarmentDispenser() != null) //send disconnect to GD
		{
			genericLoadInfo(we.getDistributionPoint());
			genericLoadInfo(we.getDistributionPoint().getDepartment());
			if (we.getWearerFunction() != null)
				genericLoadInfo(we.getWearerFunction());
			genericLoadInfo(we.getDistributionPoint().getDepartment().getCostCenter());
			
			// The wearer is loaded fully so the transactions get its number, names, dates and
			// customer.
			genericLoadInfo(we.getWearer());
			setWearer(we.getWearer());
			createGDTransactionsForDeleteOrDisconnect(we, true);
			createGDTransactionsProductWearerInventory(we, true);
		}
		// Runs whether or not a dispenser was present.
		removeLink(id);
	}

	@Override
	public void removeLink(long id) throws ServerArchipelException {
		// Detaches the link from the employment by setting its employment ID to NULL instead of
		// deleting it, so ragged items and work orders that refer to the link keep a valid row.
		// loadInfoLink then rebuilds a placeholder from the link's own wearer data. Errors go to
		// the handler.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		try {
			String sqlStatement =
				"update weareremployment_link set weareremployment_id = null, " +
				"SYSTEMUSER_ID = ? , TIMESTAMP = ? where weareremployment_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			
			stmt.executeUpdate();
			// The statement is closed here and again in the finally block; a second close has no
			// effect in JDBC.
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e1 ) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

	@Override
	public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment we, boolean rag) 
		throws ServerArchipelException
	{
		// Covers all unique items of the employment rather than one inventory line.
		createGDTransactionsRagOrDisconnectUniqueItems(we, null, rag);
	}

	@Override
	public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment we, WearerInventory wi, boolean rag) 
		throws ServerArchipelException
	{
		// Covers every matching item of the inventory line, or of the employment when wi is null.
		createGDTransactionsRagOrDisconnectUniqueItems(we, wi, rag, null);
	}
	
	@Override
	public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment we, WearerInventory wi, boolean rag, UniqueItemNonPool ui) 
		throws ServerArchipelException
	{
		// Writes one GD transaction per unique item of the employment, or of one inventory line,
		// whose status has code "30" or "20" with status type "UI", optionally limited to one
		// item. Each transaction names the previous dispenser, so prevGarmentDispenser must be set
		// and loaded. The type is 22 when rag is true and 23 otherwise. The business unit is the
		// customer's process unit for the item's product, so the wearer's customer must be set.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
	  
		try {
			// The filter column switches between employment and inventory line by whether wi is
			// null, and one more condition is added only when ui is given.
			String sqlStatement = 
				"select a.primaryid, " +
				       "      c.lastissuedate, " +
				       "      p.code, " +
				       "      nvl(s.legacysizecode, s.code), " +
				       "      (select q.code " +
				       "         from qualitygrade q " +
				       "        where c.qualitygrade_id = q.qualitygrade_id), " +
				       "      a.washestotal, " +
				       "      (select su.secondaryid " +
				       "         from secondaryuniqueitem su " +
				       "        where a.uniqueitem_id = su.uniqueitem_id), " +
				       "a.customerowned, " +
				       "a.product_id " +
				"  from uniqueitem          a, " +
				"       uniqueitemnonpool   b, " +
				"       uniqueitemfixedinfo c, " +
				"       product             p, " +
				"       sizedefinition      s " +
				"where b.uniqueitem_id = a.uniqueitem_id " +
				"  and c.uniqueitem_id = a.uniqueitem_id " +
				"  and a.status_id in (select status.status_id " +
				"                       from status " +
				"                      where status.code in (?, ?) " +
				"                        and status.statustype = ?) " +
				"  and a.product_id = p.product_id " +
				"  and a.sizedefinition_id = s.sizedefinition_id" +
				(wi == null ? "   and b.weareremployment_id = ?" :
				" and b.wearerinventory_id = ? ") +
				(ui == null ? "" : " and b.uniqueitem_id = ?");

			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in text order: the two status codes, the status type, the
			// employment or inventory ID, then the optional item ID.
			int i = 1;
			stmt.setString(i++, "30");
			stmt.setString(i++, "20");
			stmt.setString(i++, "UI");
			stmt.setLong(i++, (wi == null ? we.getID() : wi.getID()));
			if (ui != null) {
				stmt.setLong(i++, ui.getID());
			}
			rs = stmt.executeQuery();

			GDTransaction gdt;
			// Reads the session wearer, giving the employment's wearer as the default.
			Wearer wearer = getSessionVariable("wearer", we.getWearer());
			BusinessUnit bu;
			while(rs.next()) 
			{
				gdt = new GDTransaction();
				// Column 9 is the item's product ID, used only to pick the business unit.
				long buID = pdCustomerActivities.getProcessBUForProduct(wearer.getCustomer().getID(), rs.getLong(9));
				bu = new BusinessUnit(buID);
				gdt.setBusinessUnit(bu);
				gdt.setCustomer(wearer.getCustomer());
				gdt.setGdTransactionType(rag ? 22 : 23);
				gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
				gdt.setStatus(getStatusNewGD());
				gdt.setGarmentDispenserCode(we.getPrevGarmentDispenser().getCode());
				gdt.setWearerNumber(wearer.getWearerNumber());
				gdt.setPrimaryID(rs.getString(1));
				gdt.setLastIssueDate(rs.getDate(2));
				gdt.setProductCode(rs.getString(3));
				gdt.setSizeCode(rs.getString(4));
				gdt.setGradeCode(rs.getString(5));
				gdt.setNumberOfWashings(rs.getLong(6));
				gdt.setDummyForPool(wearer.isDummyForPool());
				gdt.setSecondaryID(rs.getString(7));
				gdt.setCustomerOwned("Y".equals(rs.getString(8)));
				gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
				genericCreate(gdt);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
	}
	
	@Override
	public void createGDTransactionsForDeleteOrDisconnect(WearerEmployment we, boolean delete) 
		throws ServerArchipelException
	{
		// The previous dispenser is loaded here so that its code is available, so it must not be
		// null.
		genericLoadInfo(we.getPrevGarmentDispenser());
		GDTransaction gdt = new GDTransaction();
		Wearer wearer = (Wearer) getSessionVariable("wearer");
		gdt.setCustomer(wearer.getCustomer());
		gdt.setBusinessUnit((wearer.getCustomer().getDefaultBU() != null) ? wearer.getCustomer().getDefaultBU() : getSession().getCurrentBusinessUnit());
		gdt.setGdTransactionType(delete ? 12 : 13); 
		gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
		gdt.setStatus(getStatusNewGD());
		gdt.setGarmentDispenserCode(we.getPrevGarmentDispenser().getCode());
		gdt.setWearerNumber(wearer.getWearerNumber());
		gdt.setWearerName(wearer.getFullName());
		gdt.setWearerDateActive(wearer.getDateActive());
		gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
		gdt.setCardNumber(we.getPrevCardNumber());
		gdt.setSex(String.valueOf(wearer.getSex()));
		gdt.setMyGender(wearer.getMyGender());
		if (we.getWearerFunction() != null)
		{
			// A non-empty export GD code of the function is sent in place of its normal code.
			if (we.getWearerFunction().getExportGDCode() != null && !"".equals(we.getWearerFunction().getExportGDCode())) {
				gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
			} else {
				gdt.setFunctionCode(we.getWearerFunction().getCode());
			}
		}
		gdt.setWearerDateInactive(wearer.getDateInactive());
		gdt.setCredit(we.getPrevDispenseCredit());
		gdt.setWearerFirstName(wearer.getFirstName());
		gdt.setDummyForPool(wearer.isDummyForPool());
		if (we.getGarmentDispenser() != null)
			gdt.setOldGDCode(we.getGarmentDispenser().getCode());
		if (wearer.getCustomerEmployeeNumber() != null)
			gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
		// The cost center code is sent only when department and cost center exist; it is not
		// loaded here.
		if (we.getDistributionPoint().getDepartment() != null && 
			we.getDistributionPoint().getDepartment().getCostCenter() != null)
			gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
		genericCreate(gdt);
	}
	
	@Override
	public void createGDTransactionsForInsert(WearerEmployment we, boolean insert) 
		throws ServerArchipelException
	{
		GDTransaction gdt = new GDTransaction();
		long webUserId = 0;
		long webUserPlantId = 0;
		BusinessUnit webUserBu = null;
		// Reads the session wearer, with the employment's wearer as the default.
		Wearer wearer = getSessionVariable("wearer", we.getWearer());
		
		if (we.getWebUserID() > 0)
		{
			webUserId = we.getWebUserID();
		}
		
		if (webUserId > 0)
		{
			webUserPlantId = pdWebUser.getWEBUserPlantID(webUserId);
		}
		
		// Each step runs only when the previous lookup gave a positive ID, so a missing web user
		// or plant falls through to the customer's default unit.
		if (webUserPlantId > 0)
		{
			webUserBu = pdBusinessUnit.getFirstBusinessUnitOfPlant(webUserPlantId);
			
		}
		
		if (webUserBu != null)
		{
			gdt.setBusinessUnit(webUserBu);
		} else
		{
			// The customer's default business unit must be set here, since it is loaded and used
			// without a null check.
			BusinessUnit customerDefaultBU = wearer.getCustomer().getDefaultBU();
			pdBusinessUnit.loadInfo(customerDefaultBU);
			gdt.setBusinessUnit(customerDefaultBU);
		}
		
		GarmentDispenser gd = we.getGarmentDispenser();
		// The dispenser is loaded so that its code is current before it is written.
		pdGarmentDispenser.loadInfo(gd);
		gdt.setCustomer(wearer.getCustomer());
		gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
		gdt.setGdTransactionType(insert ? 10 : 14);
		gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
		gdt.setStatus(getStatusNewGD());
		gdt.setGarmentDispenserCode(gd.getCode());
		gdt.setWearerNumber(wearer.getWearerNumber());
		gdt.setWearerName(wearer.getFullName());
		gdt.setWearerDateActive(wearer.getDateActive());
		gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
		gdt.setCardNumber(we.getCardNumber());
		gdt.setSex(String.valueOf(wearer.getSex()));
		gdt.setMyGender(wearer.getMyGender());
		if (we.getWearerFunction() != null)
		{
			if (we.getWearerFunction().getExportGDCode() != null && !"".equals(we.getWearerFunction().getExportGDCode())) {
				gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
			} else {
				gdt.setFunctionCode(we.getWearerFunction().getCode());
			}
		}
		gdt.setWearerDateInactive(wearer.getDateInactive());
		gdt.setCredit(we.getDispenseCredit());
		gdt.setWearerFirstName(wearer.getFirstName());
		gdt.setDummyForPool(wearer.isDummyForPool());
		if (wearer.getCustomerEmployeeNumber() != null)
			gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
		// Unlike the disconnect variant, the cost center is loaded before its code is read.
		if (we.getDistributionPoint().getDepartment() != null && 
			we.getDistributionPoint().getDepartment().getCostCenter() != null)
		{
			genericLoadInfo(we.getDistributionPoint().getDepartment().getCostCenter()
			);
			gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
		}
		
		genericCreate(gdt);
	}
	
	@Override
	public void createGDTransactionsIssueUniqueItems(WearerEmployment we) 
		throws ServerArchipelException
	{
		createGDTransactionsIssueUniqueItems(we, null);
	}
	
	@Override
	public void createGDTransactionsIssueUniqueItems(WearerEmployment we, WearerInventory wi) 
		throws ServerArchipelException
	{
		createGDTransactionsIssueUniqueItems(we, wi, null);
	}
	
	@Override
	public void createGDTransactionsIssueUniqueItems(WearerEmployment we, WearerInventory wi, UniqueItemNonPool ui) 
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
       
		try {
			// The personalized column, the wearerinventory table and its join condition are added
			// together only when wi is given, keeping columns and joins consistent.
			String sqlStatement = 
				"select a.primaryid, " +
				       "c.lastissuedate, " +
				       "p.code, " +
				       "nvl(s.legacysizecode, s.code), " +
				       "q.code, " +
				       "a.washestotal, " +
				       "su.secondaryid, " +
				       "a.customerowned, " +
				       "a.product_id " +
				       (wi  != null ? ", wi.personalizedgarment " : "") +
				"from uniqueitem a left outer join secondaryuniqueitem su on a.uniqueitem_id = su.uniqueitem_id ," + 
				"uniqueitemnonpool b, " +
				"uniqueitemfixedinfo c, " +
				"status, " +
				"product p," +
				"sizedefinition s, " +
				"qualitygrade q " +
				(wi  != null ? ", wearerinventory wi " : "") +
				"where b.uniqueitem_id = a.uniqueitem_id " +
				"and c.uniqueitem_id = a.uniqueitem_id " +
				"and a.status_id = status.status_id " +
				"and a.product_id = p.product_id " +	
				"and a.sizedefinition_id = s.sizedefinition_id " +
				"and c.qualitygrade_id = q.qualitygrade_id " +
				(wi  != null ? "and b.wearerinventory_id = wi.wearerinventory_id " : "") + 
				"and "
				+ (wi == null ? " b.weareremployment_id = ? " : " b.wearerinventory_id = ? ") +
				"and status.code in (?, ?) " + 
				(ui == null ? "" : " and b.uniqueitem_id = ?");
		
			// The ID is the first placeholder here, since it precedes the status codes in this SQL
			// text; the optional item ID is fourth.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, (wi == null ? we.getID() : wi.getID()));
			stmt.setString(2, "30");
			stmt.setString(3, "20");
			if (ui != null) {
				stmt.setLong(4, ui.getID());
			}
			rs = stmt.executeQuery();

			GDTransaction gdt;
			long buID;
			Wearer wearer = (Wearer) getSessionVariable("wearer"); 
			while(rs.next()) 
			{
				int idx=1;
				gdt = new GDTransaction();
				gdt.setCustomer(wearer.getCustomer());
				gdt.setGdTransactionType(20); 
				gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
				gdt.setStatus(getStatusNewGD());
				gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
				gdt.setWearerNumber(wearer.getWearerNumber());
				gdt.setWearerName(wearer.getFullName());
				gdt.setPrimaryID(rs.getString(idx++));
				gdt.setLastIssueDate(rs.getDate(idx++));
				gdt.setProductCode(rs.getString(idx++));
				gdt.setSizeCode(rs.getString(idx++));
				gdt.setGradeCode(rs.getString(idx++));
				gdt.setNumberOfWashings(rs.getLong(idx++));
				gdt.setDummyForPool(wearer.isDummyForPool());
				gdt.setSecondaryID(rs.getString(idx++));
				gdt.setCustomerOwned("Y".equals(rs.getString(idx++)));
				// The business unit is the customer's process unit for the product in column 9.
				buID = pdCustomerActivities.getProcessBUForProduct(wearer.getCustomer().getID(), rs.getLong(idx++));
				gdt.setBusinessUnit(new BusinessUnit(buID));
				// The && short-circuits, so column 10 is read only when it was selected.
				gdt.setPersonalizedItem(wi != null && "Y".equals(rs.getString(idx)));
				gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
				genericCreate(gdt);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	@Override
	public void createGDTransactionsForChangeWearer(WearerEmployment we) throws ServerArchipelException {
		GDTransaction gdt = new GDTransaction();
		Wearer wearer = (Wearer) getSessionVariable("wearer");
		gdt.setCustomer(wearer.getCustomer());
		gdt.setBusinessUnit((wearer.getCustomer().getDefaultBU() != null) ? wearer.getCustomer().getDefaultBU() : getSession().getCurrentBusinessUnit());
		gdt.setGdTransactionType(11); 
		gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
		gdt.setStatus(getStatusNewGD());
		gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
		
		gdt.setWearerNumber(wearer.getWearerNumber());
		gdt.setWearerName(wearer.getFullName());
		gdt.setWearerDateActive(wearer.getDateActive());
		gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
		gdt.setCardNumber(we.getCardNumber());
		gdt.setSex(String.valueOf(wearer.getSex()));
		gdt.setMyGender(wearer.getMyGender());
		if (we.getWearerFunction() != null)
		{
			if (we.getWearerFunction().getExportGDCode() != null && !"".equals(we.getWearerFunction().getExportGDCode())) {
				gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
			} else {
				gdt.setFunctionCode(we.getWearerFunction().getCode());
			}
		}
		gdt.setWearerDateInactive(wearer.getDateInactive());
		gdt.setCredit(we.getDispenseCredit());
		gdt.setWearerFirstName(wearer.getFirstName());
		gdt.setDummyForPool(wearer.isDummyForPool());
		if (wearer.getPrevCustomerEmployeeNumber() != null && !wearer.getPrevCustomerEmployeeNumber().equals(wearer.getCustomerEmployeeNumber()))
			gdt.setOldAdminNumber(wearer.getPrevCustomerEmployeeNumber());

		if (wearer.getCustomerEmployeeNumber() != null)
			gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
			
		if (we.getPrevGarmentDispenser() != null)
			gdt.setOldGDCode(we.getPrevGarmentDispenser().getCode()); 
		
		// The cost center is loaded only when its code is missing, so the department must hold a
		// cost center object.
		if (we.getDistributionPoint().getDepartment().getCostCenter().getCode() == null || "".equals(we.getDistributionPoint().getDepartment().getCostCenter().getCode()))
			genericLoadInfo(we.getDistributionPoint().getDepartment().getCostCenter());
		gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
					
		genericCreate(gdt);
	}

	
/**
 * Creates a GDtransaction record for a return to stock or a return to stock for rag
 * @param bu must be the business unit for the customer
 * @param we must be a persistent WearerEmployment, complete with Wearer and Garment Dispenser
 * @param prevSize the size whose (legacy) code is written to the transaction
 * @param rag if set, its a return to stock for rag. If not its a regular return to stock
 */
   @Override
   public void createGDTransactionForReturnToStockOrRag( BusinessUnit bu, WearerEmployment we,
   		UniqueItem ui, SizeDefinition prevSize, QualityGrade prevQuality, boolean rag ) 
   throws ServerArchipelException {
    // Wearer name, dates, department, card number, gender and function are sent blank or zero; the
    // item details, wearer number and admin number identify the garment. The type is 22 for rag,
    // else 21. The customer is taken from the employment's department.
    GDTransaction gdt = new GDTransaction();
    gdt.setBusinessUnit( bu );
    gdt.setCustomer( we.getDistributionPoint().getDepartment().getCustomer() );
    gdt.setGdTransactionType( rag ? 22 : 21 );
    gdt.setCreationDate( new Timestamp(System.currentTimeMillis()) );
    gdt.setStatus( getStatusNewGD() );
    gdt.setGarmentDispenserCode( we.getGarmentDispenser().getCode() );
    gdt.setWearerNumber( we.getWearer().getWearerNumber() );
    gdt.setWearerName( "" );
    gdt.setWearerDateActive( null );
    gdt.setDepartmentNumber( 0L );
    gdt.setCardNumber( "" );
    gdt.setMyGender( "" );
    gdt.setFunctionCode( "" );
    gdt.setWearerDateInactive( null );
    gdt.setPrimaryID( ui.getPrimaryID() );
    gdt.setSecondaryID( ui.getSecondaryID() );
    gdt.setLastIssueDate( ui.getUniqueItemFixedInfo().getLastIssueDate() );
    gdt.setProductCode( ui.getProduct().getCode() );
    
    // The legacy size code wins over the normal code when it is set.
    gdt.setSizeCode( prevSize.getLegacySizeCode()!=null?prevSize.getLegacySizeCode():prevSize.getCode()  );
    // The grade code is left unset when no previous quality is given.
    if( prevQuality != null )
        gdt.setGradeCode( prevQuality.getCode() );
    
    gdt.setNumberOfWashings( ui.getWashesTotal() );
    gdt.setAdminNr( we.getWearer().getCustomerEmployeeNumber() );
    gdt.setDummyForPool( we.getWearer().isDummyForPool() );
    gdt.setCustomerOwned( ui.isCustomerOwned() );
    this.genericCreate( gdt );
  }
  
	
	/**
	 * Returns all wearer employments having a Garment Dispenser in the given range
	 * @return all wearer employments having a Garment Dispenser in the given range
	 */
    @Override
    public List<WearerEmployment> getEmploymentsWithGarmentDispenser( long customerID, String minGDCode, String maxGDCode, int interfaceI ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<WearerEmployment> all = new ArrayList<WearerEmployment>();
        ResultSet rs = null;
        try {
            // Dispenser codes are compared as strings, inclusive at both ends, so the range "1" to
            // "9" also includes "10". The dispenser must have the given interface and the wearer
            // must be active today, both dates inclusive. Ordered by wearer number.
            String sqlStatement = "select a.wearernumber,a.searchname, e.departmentnumber, c.dispensernumber,b.cardnumber,a.sex, f.exportgdcode,a.dateinactive,f.code, a.firstname, cs.costcenter_id, cs.code, a.dateactive, b.dispensecredit, b.wearerfunction_id, b.weareremployment_id , c.code , a.fullname, a.customeremployeenumber, a.wearer_id, d.distributionpointnumber, a.mygender "+
            " from "+
            "   weareremployment b left outer join wearerfunction f "+
            "                             on b.wearerfunction_id = f.wearerfunction_id "+
            "  , wearer a, garmentdispenser c ,distributionpoint d, department e, costcenter cs where a.customer_id = ? and a.wearer_id = b.wearer_id and b.garmentdispenser_id= c.garmentdispenser_id and b.distributionpoint_id = d.distributionpoint_id "+
            " and cs.costcenter_id = d.costcenter_id and d.department_id = e.department_id and c.code >= ? and c.code <= ? and c.interface = ? "+
            " and a.dateactive <= ? and a.dateinactive >= ? "+
            " order by a.wearernumber";
 
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, customerID );
            stmt.setString( 2, minGDCode );
            stmt.setString( 3, maxGDCode );
            stmt.setInt( 4, interfaceI );
            stmt.setDate( 5, new Date( System.currentTimeMillis() ) );
            stmt.setDate( 6, new Date( System.currentTimeMillis() ) );
            rs = stmt.executeQuery();
            while( rs.next() ) {
            	// The objects are partial: dispenser, distribution point, department and function
            	// carry no IDs, only the codes and numbers that are read.
            	WearerEmployment we = new WearerEmployment(rs.getLong(16));
            	we.setWearer( new Wearer(rs.getLong(20)) );
            	we.getWearer().setWearerNumber( rs.getLong(1) );
            	we.getWearer().setSearchName( rs.getString(2) );
            	we.getWearer().setFullName( rs.getString(18) );
            	we.getWearer().setCustomerEmployeeNumber( rs.getString(19) );
            	we.setDistributionPoint( new DistributionPoint() );
            	we.getDistributionPoint().setDepartment( new Department() );
            	we.getDistributionPoint().getDepartment().setNumber( rs.getLong(3) );
            	we.setGarmentDispenser( new GarmentDispenser());
            	we.getGarmentDispenser().setDispenserNumber( rs.getInt(4) );
            	we.getGarmentDispenser().setCode( rs.getString(17) );
            	we.setCardNumber( rs.getString(5) );
            	we.getWearer().setSex( rs.getString(6).charAt(0) );
            	we.getWearer().setDateInactive( rs.getDate(8) );
            	// read only so that wasNull tells whether the employment has a wearer function
            	rs.getLong(15);
            	if( !rs.wasNull() ) {
            		WearerFunction wf = new WearerFunction();
            		wf.setCode( rs.getString(9) );
            		wf.setExportGDCode( rs.getString(7) );
            		we.setWearerFunction( wf );
            	}
            	else {
            		we.setWearerFunction( null );
            	}
            	we.getWearer().setFirstName( rs.getString(10) );
            	CostCenter cs = new CostCenter(rs.getLong(11));
            	cs.setCode( rs.getString(12) );
            	we.getDistributionPoint().setCostCenter(cs);
            	we.getWearer().setDateActive( rs.getDate(13) );
            	we.setDispenseCredit( rs.getInt(14) );
            	we.getDistributionPoint().setDistributionPointNumber(rs.getLong(21));
            	we.getWearer().setMyGender(rs.getString(22));
 
            	all.add( we );
            }
 
        } catch ( Exception e )
        {
           ExceptionHandlerServer.handle( e );
        }
        finally {
            DbUtils.close( rs, stmt );
        }
        return all;
    
    }
    
	/**
	 * Returns the garments in circulation of wearers having a Garment Dispenser in the given range
	 * @return the garments in circulation of wearers having a Garment Dispenser in the given range
	 */
    @Override
    public List<UniqueItemNonPool> getGarmentsInCirculation( long customerID, String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate ) 
    throws ServerArchipelException {
    	// Delegates with includeAssigned set to false.
    	return getGarmentsInCirculation(customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate, false);
    }
    
	/**
	 * Returns the garments in circulation of wearers having a Garment Dispenser in the given range
	 * @return the garments in circulation of wearers having a Garment Dispenser in the given range
	 */
    @Override
    public List<UniqueItemNonPool> getGarmentsInCirculation( long customerID, String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate, boolean includeAssigned ) 
    throws ServerArchipelException {
    	// Delegates with interface 0.
    	return getGarmentsInCirculation(customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate, includeAssigned, 0);
    }
    
	/**
	 * Returns the garments in circulation of wearers having a Garment Dispenser in the given range
	 * @return the garments in circulation of wearers having a Garment Dispenser in the given range
	 */
    @Override
    public List<UniqueItemNonPool> getGarmentsInCirculation( long customerID, String minGDCode, 
    		String maxGDCode, Date fromIssueDate, Date toIssueDate, boolean includeAssigned, int interfaceI ) 
    throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<UniqueItemNonPool> all = new ArrayList<UniqueItemNonPool>();
        ResultSet rs = null;
        try {
        	// Selects unique items held by active wearers of the customer whose employment has a
        	// dispenser in the code range. Both the dispenser and the customer's dispenser setting
        	// must have the given interface, which is bound twice. Status code "20" is required,
        	// and with includeAssigned "30" also passes. A from date adds an inclusive issue-date
        	// range, and with includeAssigned items without an issue date pass as well.
        	String sqlStatement = "select e.wearernumber,f.code,a.primaryid,c.lastissuedate,g.code,v.dispensernumber,i.newgarment,a.washestotal,s.secondaryid,e.dummyforpool,t.interface, e.searchname, I.CODE QCODE, WI.PERSONALIZEDGARMENT, V.CODE" +
        	",  f.LEGACYPRODUCTCODE, g.LEGACYSIZECODE , e.customeremployeenumber, a.customerowned, a.poolitem " +
        	" from uniqueitem a"+ 
        	"   left outer join secondaryuniqueitem s on s.uniqueitem_id = a.uniqueitem_id "+
        	" ,uniqueitemnonpool b,uniqueitemfixedinfo c,weareremployment d,wearer e,product f,sizedefinition g,status h, qualitygrade i, garmentdispenser v,"+
        	" customergarmentdispenser t, WEARERINVENTORY WI where "+
        	" a.uniqueitem_id = b.uniqueitem_id"+
        	" and b.uniqueitem_id = c.uniqueitem_id"+
        	" and b.weareremployment_id = d.weareremployment_id "+
        	" and d.garmentdispenser_id = v.garmentdispenser_id"+
        	" and d.wearer_id = e.wearer_id"+
        	" and a.product_id = f.product_id"+
        	" and a.sizedefinition_id = g.sizedefinition_id"+
        	" and a.status_id = h.status_id "+
        	" and c.qualitygrade_id = i.qualitygrade_id "+
        	" AND WI.WEARERINVENTORY_ID = B.WEARERINVENTORY_ID"+        	
        	" and e.customer_id = ? and t.customer_id = e.customer_id and v.code >= ? and v.code <= ? and v.interface = ?  "+
        	" and T.INTERFACE = ?"+
        	" and e.dateactive <= ? and e.dateinactive >= ? ";
            // Four SQL variants are built here, and the binds below follow the same branches, so
            // the two must change together.
            if( fromIssueDate != null ) {
            	if( !includeAssigned )
    	        	sqlStatement += " and h.code = ? and c.lastissuedate >= ? and c.lastissuedate <= ? ";
            	else
    	        	sqlStatement += " and (h.code = ? or  h.code = ?) and ((c.lastissuedate IS NULL) or (c.lastissuedate >= ? and c.lastissuedate <= ?)) ";
            }
            else {
            	if( !includeAssigned )
    	        	sqlStatement += " and h.code = ? ";
            	else
    	        	sqlStatement += " and (h.code = ? or  h.code = ?)";
            }
            sqlStatement += "order by e.wearernumber ";
 
            stmt = con.prepareStatement( sqlStatement );
            int idx = 1;
            stmt.setLong( idx++, customerID );
            stmt.setString( idx++, minGDCode );
            stmt.setString( idx++, maxGDCode );
            stmt.setInt( idx++, interfaceI );
            stmt.setInt( idx++, interfaceI );
            stmt.setDate( idx++, new Date( System.currentTimeMillis() ) );
            stmt.setDate( idx++, new Date( System.currentTimeMillis() ) );
            // Example: a from date with includeAssigned binds "20", "30", from date and to date,
            // in that order, after the seven fixed values.
            if( fromIssueDate != null ) {
            	if( !includeAssigned ) {
	                stmt.setString( idx++, "20" );
	                stmt.setDate( idx++, fromIssueDate );
	                stmt.setDate( idx++, toIssueDate );
            	}
            	else {
	                stmt.setString( idx++, "20" );
	                stmt.setString( idx++, "30" );
	                stmt.setDate( idx++, fromIssueDate );
	                stmt.setDate( idx++, toIssueDate );
            	}
            }
            else {
            	if( !includeAssigned )
	                stmt.setString( idx++, "20" );
            	else {
	                stmt.setString( idx++, "20" );
	                stmt.setString( idx++, "30" );
            	}
            }
            
            rs = stmt.executeQuery();
            while( rs.next() ) {
            	// Each result is a detached UniqueItemNonPool with fresh, ID-less employment,
            	// wearer, product, size and grade objects holding only the exported fields.
            	UniqueItemNonPool ui = new UniqueItemNonPool(  );
            	ui.setWearerEmployment( new WearerEmployment() );
            	ui.getWearerEmployment().setWearer( new Wearer() );
            	ui.getWearerEmployment().getWearer().setWearerNumber( rs.getLong(1) );
            	ui.getWearerEmployment().getWearer().setDummyForPool( "Y".equals(rs.getString(10)) );
            	ui.getWearerEmployment().getWearer().setSearchName( rs.getString(12) );
            	ui.getWearerEmployment().getWearer().setCustomerEmployeeNumber( rs.getString(18) );
            	ui.setProduct( new Product() );
            	ui.setSizeDefinition( new SizeDefinition() );
            	ui.getProduct().setCode( rs.getString(2) );
            	ui.setPrimaryID( rs.getString(3) );
            	ui.setUniqueItemFixedInfo( new UniqueItemFixedInfo() );
            	ui.getUniqueItemFixedInfo().setLastIssueDate( rs.getDate(4) );
            	ui.getSizeDefinition().setCode( rs.getString(5) );
            	ui.getWearerEmployment().setGarmentDispenser( new GarmentDispenser());
            	ui.getWearerEmployment().getGarmentDispenser().setDispenserNumber( rs.getInt(6) );
            	ui.getWearerEmployment().getGarmentDispenser().setCode( rs.getString(15) );
            	ui.getUniqueItemFixedInfo().setQualityGrade( new QualityGrade() );
            	ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment( "Y".equals(rs.getString(7)) );
            	ui.getUniqueItemFixedInfo().getQualityGrade().setCode( rs.getString(13) );
            	ui.setWashesTotal( rs.getInt(8) );
            	ui.setSecondaryID( rs.getString(9) );
            	ui.setGarmentSequenceNumber( rs.getInt(11) );
            	ui.setWearerInventory( new WearerInventory() );
            	ui.getWearerInventory().setPersonalizedGarment( "Y".equals(rs.getString(14)) );
            	ui.getProduct().setLegacyProductCode( rs.getString(16) );
            	ui.getSizeDefinition().setLegacySizeCode( rs.getString(17) );
            	ui.setCustomerOwned( "Y".equals(rs.getString(19)) );
            	ui.setPoolItem( rs.getInt(20) );
            	
            	all.add( ui );
            }
 
        } catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally {
            DbUtils.close( rs, stmt );
        }
        return all;
    
    }
    
	/**
	 * Returns the ID of a WearerEmployment of the given wearer that has a garment dispenser
	 * @return the WearerEmployment ID, -1 if there is none
	 */
    @Override
    public long getWearerEmploymentIDWithGD( long newWearerID ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	String sqlStatement = "select WE.WEAREREMPLOYMENT_ID "+
        	" from WEAREREMPLOYMENT WE "+ 
        	" where "+ 
        	" WE.WEARER_ID = ? "+
        	" AND WE.GARMENTDISPENSER_ID is not null";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, newWearerID );
            rs = stmt.executeQuery();
            // Returns the first matching row. With several dispenser employments, which one comes
            // first is up to the database; after a handled error, -1 is returned.
            if( !rs.next())
            	return -1;
            else
            	return rs.getLong(1);
 
        } catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
            return -1;
        }
        finally {
            DbUtils.close( rs, stmt );
        }
    }
    
	/**
	 * Returns true if the customer has a WearerEmployment with a Garment Dispenser
	 * @return true if a WearerEmployment with a Garment Dispenser exists
	 */
    @Override
    public boolean existsEmploymentsWithGarmentDispenser( long customerID ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
	        	// rownum < 2 stops the scan at the first match.
	        	String sqlStatement = "select 1 from wearer a,weareremployment b where a.customer_id = ? and a.wearer_id = b.wearer_id and b.garmentdispenser_id is not null and rownum < 2 ";
	            stmt = con.prepareStatement( sqlStatement );
	            stmt.setLong( 1, customerID );
	            rs = stmt.executeQuery();
	            if( !rs.next() ) 
	            	return false;
	            else
	            	return true;
 
	        } catch ( Exception e )
	        {
	           ExceptionHandlerServer.handle( e );
	           return false;
	        }
        finally {
        	DbUtils.close( rs, stmt );
        }
    
    }
    
    /**
     * creates GDTransactions for the product/wearerInventory records of the employment
     *
     * @param we must have the wearer loaded
     * @param delete must be true if the product/wearerInventory record has been deleted, false for new or changed records
     */
    @Override
    public void createGDTransactionsProductWearerInventory( WearerEmployment we, boolean delete ) throws ServerArchipelException {
    	// Delegates with wi set to null, covering every inventory line of the employment.
    	this.createGDTransactionsProductWearerInventory(we, null, delete);
    }
    
    /**
     * creates GDTransactions for product/wearerInventory records
     *
     * @param we must have the wearer loaded
     * @param wi if not null, transaction records will only be created for this wearerInventory, else for each wearerInventory of the employment
     * @param delete must be true if the product/wearerInventory record has been deleted, false for new or changed records
     */
    @Override
    public void createGDTransactionsProductWearerInventory( WearerEmployment we, WearerInventory wi, boolean delete ) throws ServerArchipelException {
        // Writes one transaction per inventory line of the employment, or for one line: type 52
        // with the previous dispenser's code when delete is true, else 50 with the current
        // dispenser's code; a missing dispenser gives a null code. Each transaction carries
        // product, size (legacy code first), credit, changes per week and personalization. The
        // business unit is the customer's process unit for the line's product.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	String sqlStatement = "select p.code, nvl(s.legacysizecode, s.code), a.dispensecredit,a.changesperweek,a.personalizedgarment, a.product_id from wearerinventory a,product p, sizedefinition s where "+
        	 
        	(wi == null ? " a.weareremployment_id = ? " : " a.wearerinventory_id = ? " ) +
        	"and a.product_id = p.product_id and a.sizedefinition_id = s.sizedefinition_id ";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, wi == null ? we.getID() : wi.getID() );
            rs = stmt.executeQuery();
            // Reads the session wearer, with the employment's wearer as the default.
            Wearer wearer = this.getSessionVariable("wearer", we.getWearer());
            while( rs.next() ) {
            	GDTransaction gdt = new GDTransaction();
            	long buID = this.pdCustomerActivities.getProcessBUForProduct(wearer.getCustomer().getID(), rs.getLong(6));
				gdt.setBusinessUnit( new BusinessUnit(buID) );
				gdt.setCustomer( wearer.getCustomer() );
				gdt.setGdTransactionType( delete ? 52 : 50 );
				gdt.setCreationDate( new Timestamp(System.currentTimeMillis()) );
				gdt.setStatus( getStatusNewGD() );
				gdt.setGarmentDispenserCode( delete? getPrevGDCode( we ) :  getGDCode( we ) );
				gdt.setWearerNumber( wearer.getWearerNumber() );
				gdt.setWearerName( wearer.getFullName() );
	        	
				gdt.setProductCode( rs.getString(1) );
				gdt.setSizeCode( rs.getString(2) );
				gdt.setCredit( rs.getInt(3) );
				gdt.setChangesPerWeek( rs.getInt(4) );
				gdt.setPersonalizedItem("Y".equals(rs.getString(5)));
				gdt.setDummyForPool( wearer.isDummyForPool() );
				// The cost center code is sent only when already present on the department; it is
				// not loaded here.
				if( we.getDistributionPoint().getDepartment() != null && we.getDistributionPoint().getDepartment().getCostCenter() != null )
					gdt.setCostCenterCode(  we.getDistributionPoint().getDepartment().getCostCenter().getCode() );
				gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
				this.genericCreate( gdt );
            }
        } catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally {
            DbUtils.close( rs, stmt );
        }
    
    }
    
    /**
     * return the Garment Dispenser Code, null if there is no Garment Dispenser
     */
    private String getGDCode( WearerEmployment we ) {
    	return we.getGarmentDispenser() == null ? null : we.getGarmentDispenser().getCode();
    }

    /**
     * return the Previous Garment Dispenser Code, null if there is no Garment Dispenser
     */
    private String getPrevGDCode( WearerEmployment we ) {
    	return we.getPrevGarmentDispenser() == null ? null : we.getPrevGarmentDispenser().getCode();
    }
    
    
    /**
     * Returns the CostCenterCode of the wearer with the given wearer number and garment dispenser
     * @param customerID the customer of the garment dispenser
     * @param gdCode the garment dispenser code
     * @param wearerNumber the wearer number
     * @return the cost center code, "" if not found
     */
    @Override
    public String getCostCenterCodeForInitialUpload( long customerID, String gdCode, long wearerNumber ) throws ServerArchipelException {
        // Returns the cost center code of the distribution point of the first employment found for
        // that customer, dispenser code and wearer number; "" when none is found or after a
        // handled error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	String sqlStatement = "select c.code from weareremployment we, garmentdispenser gd, wearer w, distributionpoint dp, costcenter c where gd.customer_id = ? and gd.code = ? "+
        	"      and we.garmentdispenser_id = gd.garmentdispenser_id "+
        	"      and we.wearer_id = w.wearer_id "+
        	"      and w.wearernumber = ? "+
        	"      and we.distributionpoint_id = dp.distributionpoint_id "+
        	"      and c.costcenter_id = dp.costcenter_id";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, customerID );
            stmt.setString( 2, gdCode );
            stmt.setLong( 3, wearerNumber );
            rs = stmt.executeQuery();
            if( !rs.next() )
            	return "";
            else
            	return rs.getString(1);
        } catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
            return "";
        }
        finally {
            DbUtils.close( rs, stmt );
        }
    
    }
    
    
    
    /**
     * Returns the DistributionPointNumber of the wearer with the given wearer number and garment dispenser
     * @param customerID the customer of the garment dispenser
     * @param gdCode the garment dispenser code
     * @param wearerNumber the wearer number
     * @return distribution point number, 0 if not found
     */
    @Override
    public long getDistributionPointNumberForExportToGD( long customerID, String gdCode, long wearerNumber ) throws ServerArchipelException {
        // Returns the distribution point number of the first employment found for that customer,
        // dispenser code and wearer number; 0 when none is found or after a handled error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	String sqlStatement = "select dp.distributionpointnumber from weareremployment we, garmentdispenser gd, wearer w, distributionpoint dp where gd.customer_id = ? and gd.code = ? "+
        	"      and we.garmentdispenser_id = gd.garmentdispenser_id "+
        	"      and we.wearer_id = w.wearer_id "+
        	"      and w.wearernumber = ? "+
        	"      and we.distributionpoint_id = dp.distributionpoint_id";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, customerID );
            stmt.setString( 2, gdCode );
            stmt.setLong( 3, wearerNumber );
            rs = stmt.executeQuery();
            if( !rs.next() )
            	return 0;
            else
            	return rs.getLong(1);
        } catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
            return 0;
        }
        finally {
            DbUtils.close( rs, stmt );
        }
    
    }



	@Override
	public void connectNotConnectedWearers(long pCustomerId, long pGarmentDispenserId)
			throws ServerArchipelException {
		// Connects active wearers of a customer who have no dispenser anywhere to the given
		// dispenser. Candidate employments have neither dispenser nor locker, and the wearer may
		// not have a dispenser on any of its employments. The chosen employments are updated in
		// one statement, and each then gets dispenser transactions.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		GarmentDispenser gd = new GarmentDispenser(pGarmentDispenserId);
		// The dispenser is loaded once and shared by every employment object built below.
		genericLoadInfo(gd);
		Date currentDate = new Date(System.currentTimeMillis());
		try{
		   String sqlStatement = "select w.wearer_id, "
			                   +"we.weareremployment_id, "
			                   + "w.wearernumber, "
                               + "w.fullname, "
                               +"w.dateactive,"
                               +"w.dateinactive, "
                               +"de.departmentnumber, "
                               +"w.sex, "
                               +"we.wearerfunction_id, "
                               + "w.dummyforpool, "
                               +" we.cardnumber,"
                               +"we.dispensecredit, "
                               + "wf.exportgdcode,"
                               + "wf.code,"
                               + "w.customeremployeenumber,"
                               + " w.mygender"
                               + " from wearer w "
                               +"      ,weareremployment we " 
                               +"              left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id " 
                               +"       , distributionpoint di, department de " 
                               +" where w.customer_id = ? "//pCustomerId
                               +" and w.wearer_id = we.wearer_id " 
                               +" and not( w.dateinactive < ? or w.dateactive > ? ) " 
                               +" and we.distributionpoint_id = di.distributionpoint_id " 
                               +" and di.department_id = de.department_id "
                               +" and nvl(we.garmentdispenser_id, 0) = 0 " 
                               +" and nvl(we.locker_id, 0) = 0 " 
                               +" and not exists (select a.weareremployment_id from weareremployment a "
                               +" where a.wearer_id = w.wearer_id " 
                               +" and a.garmentdispenser_id is not null) "
                               +" order by w.wearer_id";
		 stmt = con.prepareStatement(sqlStatement);
		 stmt.setLong(1, pCustomerId);
		 // The same date is bound twice: a wearer counts as active unless it became inactive
		 // before today or becomes active after today.
		 stmt.setDate(2, currentDate);
		 stmt.setDate(3, currentDate);
		 rs = stmt.executeQuery();
		 long prevID = 0;
		 String sqlWhere = "";
		 ArrayList al = new ArrayList();
		 WearerEmployment we = null;
		 Wearer w = null;
		 long id = 0;
		 long wf_id = 0;
		 while (rs.next()){
			id = rs.getLong(1);
			// Rows are ordered by wearer, and only the first row of each wearer is kept, so a
			// wearer with several unconnected employments gets only one connected; which one is up
			// to the database.
			if(id != prevID){
			  prevID = id;
			  if(!"".equals(sqlWhere))
			     sqlWhere += ",";
			  // The employment IDs are joined with commas, for example "70,85,91", and placed
			  // inline in the update's IN list.
			  sqlWhere += String.valueOf(rs.getLong(2));
			  we = new WearerEmployment(rs.getLong(2));
			  w = new Wearer(id);
			  w.setWearerNumber(rs.getLong(3));
			  w.setFullName(rs.getString(4));
			  w.setDateActive(rs.getDate(5));
			  w.setDateInactive(rs.getDate(6));
			  we.setDistributionPoint(new DistributionPoint());
			  we.getDistributionPoint().setDepartment(new Department());
			  we.getDistributionPoint().getDepartment().setNumber(rs.getInt(7));
			  w.setSex(rs.getString(8).charAt(0));
			  wf_id = rs.getLong(9);
			  if(rs.wasNull()){
			     we.setWearerFunction(null);
			  }
			  else{
				 we.setWearerFunction(new WearerFunction(wf_id));
				 we.getWearerFunction().setExportGDCode(rs.getString(13));
				 we.getWearerFunction().setCode(rs.getString(14));
			  }
			  w.setDummyForPool("Y".equals(rs.getString(10)));
			  we.setCardNumber(rs.getString(11));
			  we.setDispenseCredit (rs.getInt(12));
			  w.setCustomer(new Customer(pCustomerId));
			  w.setCustomerEmployeeNumber(rs.getString(15));
			  w.setMyGender(rs.getString(16));
			  we.setWearer(w);
			  we.setGarmentDispenser(gd);
			  we.setDeliveryPoint(null);
			  al.add(we);
			}
		 }
		 // The first result set and statement are closed here because both variables are reused
		 // for the update.
		 DbUtils.close(rs, stmt);
		 // Nothing to connect: the method returns before any update.
		 if("".equals(sqlWhere)) return;  //no data to be updated
		 
		 //else update WEAREREMPLOYMENT
		  sqlStatement = "update weareremployment set "
            +"garmentdispenser_id = ?, "
            +"deliverypoint_id = null, "
            +"systemuser_id = ?, "
            +"timestamp = ? "
            +"where weareremployment_id in ";
        sqlStatement += "(" + sqlWhere + ")";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1,pGarmentDispenserId);
	    stmt.setLong(2,getSession().getSysUserProfile().getID());
	    stmt.setTimestamp(3,new java.sql.Timestamp(System.currentTimeMillis()));
	    stmt.executeUpdate();
	 
	    //update GarmentDispenserTransactions
	    WearerEmployment weTemp = null;
	    Iterator it = al.iterator();
	    while(it.hasNext()){
	       weTemp = (WearerEmployment)it.next();
	       setWearer(weTemp.getWearer());
	       // Each connected employment gets an insert transaction with insert set to false (type
	       // 14), its inventory lines with delete set to false, and its assigned unique items
	       // issued. The session wearer is set first because the issue step reads it without a
	       // fallback.
	       createGDTransactionsForInsert(weTemp,false);
	       createGDTransactionsProductWearerInventory(weTemp, false);
	       createGDTransactionsIssueUniqueItems(weTemp);
	    }
		
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
	}

	@Override
	public ArrayList getCollectionForWEB(long pWearerId)
			throws ServerArchipelException {
		// Lists a wearer's employments for web use, in sequence order, with distribution point,
		// department, function, dispenser or locker delivery point, and the distribution point's
		// cost center. Returns null when the query fails before the list exists.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WearerEmployment> al = null;
		
		try{
		
		  String sqlStatement = "select WE.WEAREREMPLOYMENT_ID, WE.SEQUENCENUMBER " +
		  		", WE.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION " +
		  		", DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION " +
		  		", WE.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION " +
		  		", WE.GARMENTDISPENSER_ID, L.LOCKER_ID, L.DELIVERYPOINT_ID " +
		  		", DIP.COSTCENTER_ID " +
		  		"from " +
		  		"WEAREREMPLOYMENT WE LEFT OUTER JOIN WEARERFUNCTION WF ON WE.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID " +
		  		"LEFT OUTER JOIN LOCKER L ON WE.LOCKER_ID = L.LOCKER_ID, " +
		  		"DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
		  		"where WE.WEARER_ID = ? " +
		  		"and WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
		  		"and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
		  		"order by WE.SEQUENCENUMBER ";
		  WearerEmployment wemp = null;
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setLong(1,pWearerId);
		  rs = stmt.executeQuery();
		  al = new ArrayList<WearerEmployment>(rs.getFetchSize());
		  while(rs.next()){
			  wemp = new WearerEmployment(rs.getLong(1));
			  wemp.setSequenceNumber(rs.getShort(2));
			  wemp.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
			  wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(4));
			  wemp.getDistributionPoint().setDescription(rs.getString(5));
			  wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(6)));
			  wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(7));
			  wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(8));
			  Wearer wearer = new Wearer(pWearerId);
			  // Each row loads the same wearer again by ID and attaches a separate Wearer
			  // instance.
			  genericLoadInfo(wearer);
			  wemp.setWearer(wearer);
			  long id = rs.getLong(9);
			  if(!rs.wasNull()){
				 wemp.setWearerFunction(new WearerFunction(id));
				 wemp.getWearerFunction().setCode(rs.getString(10));
				 wemp.getWearerFunction().setDescription(rs.getString(11));
			  }
			  id = rs.getLong(12);
			  if(!rs.wasNull()){
				 wemp.setGarmentDispenser(new GarmentDispenser(id));
				 genericLoadInfo(wemp.getGarmentDispenser());
				 // The delivery points and the cost center are loaded with genericLoad rather than
				 // genericLoadInfo.
				 genericLoad(wemp.getGarmentDispenser().getDeliveryPoint());
			  }
			  id = rs.getLong(13);
			  if(!rs.wasNull()){
				 wemp.setLocker(new Locker(id));
				 // The locker gets only its ID and a delivery point; its own other fields stay
				 // unset.
				 wemp.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(14)));
				 genericLoad(wemp.getLocker().getDeliveryPoint());
			  }
			  id = rs.getLong(15);
			  wemp.getDistributionPoint().setCostCenter(new CostCenter(id));
			  genericLoad(wemp.getDistributionPoint().getCostCenter());
			  al.add(wemp);
		  }
		 
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	    return al;	
	}

	@Override
	public void renumberEmployments(long pWearerId, short pStartSequence)
			throws ServerArchipelException {

		// Closes the gap left in a wearer's sequence numbers: every employment with a sequence
		// above pStartSequence moves down by one, and the link rows follow. Example: sequences 1,
		// 3 and 4 after removing 2, called with 2, become 1, 2 and 3. Both updates stamp the
		// session user and current time.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
            //Wearer employments
            String sqlStatement = 
                   "update weareremployment "
                 + " set sequencenumber = sequencenumber - 1" 
                 + ", SYSTEMUSER_ID = ? "       
                 + ", TIMESTAMP = ? "
                 + "where wearer_id = ? and sequencenumber > ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, pWearerId);
            stmt.setShort(4, pStartSequence);
            stmt.executeUpdate();
            stmt.close();
            //Wearer inventory links
            sqlStatement = 
                   "update weareremployment_link wel "
           		 + " set wel.sequencenumber = wel.sequencenumber - 1" 
                 + ", wel.SYSTEMUSER_ID = ? "       
                 + ", wel.TIMESTAMP = ? "
                 + "where exists "
                 + "   (select 1"
                 + "   from weareremployment we"
                 + "   where wel.weareremployment_id = we.weareremployment_id " 
                 + "    and we.wearer_id = ? " 
                 + "    and we.sequencenumber > ?)";
            // The second statement decrements the link rows of that wearer's employments whose
            // sequence number exceeds the start value in the employment table.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, pWearerId);
            stmt.setShort(4, pStartSequence);
            stmt.executeUpdate();
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
			   DbUtils.close(stmt);
			}
			catch(Exception e1) {
				 ExceptionHandlerServer.handle(e1);
			}
		}
		
	}

	@Override
	public void updateInfoForSetLockerToFree(long pLockerId)
			throws ServerArchipelException {
		// Frees a locker: every employment using it loses the locker and gets back its
		// distribution point's delivery point.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{    
           String sqlStatement = 
                 "UPDATE WEAREREMPLOYMENT " +
                 "SET LOCKER_ID = NULL, " +
                 "DELIVERYPOINT_ID = (SELECT DISTRIBUTIONPOINT.DELIVERYPOINT_ID FROM DISTRIBUTIONPOINT " +
                                     "WHERE DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID), " +
                 "SYSTEMUSER_ID = ? "        +
                 ", TIMESTAMP = ? " +
                 "WHERE LOCKER_ID = ? ";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, getSysUserID());
           stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
           stmt.setLong(3, pLockerId);
           stmt.executeUpdate();		
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
		
	}


	@Override
	public void updateInfoForSetExternalLockerToFree(long pLockerId)
			throws ServerArchipelException {
		// Frees a locker used either as locker or as external locker. Both columns are cleared on
		// every matched employment, and the delivery point falls back to the distribution point's.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{    
           String sqlStatement = 
                 "UPDATE WEAREREMPLOYMENT " +
                 "SET LOCKER_ID = NULL, " +
                 "EXTERNALLOCKER_ID = NULL, " +
                 "DELIVERYPOINT_ID = (SELECT DISTRIBUTIONPOINT.DELIVERYPOINT_ID FROM DISTRIBUTIONPOINT " +
                                     "WHERE DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID), " +
                 "SYSTEMUSER_ID = ? "        +
                 ", TIMESTAMP = ? " +
                 "WHERE LOCKER_ID = ? OR EXTERNALLOCKER_ID = ? ";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, getSysUserID());
           stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
           stmt.setLong(3, pLockerId);
           stmt.setLong(4, pLockerId);
           stmt.executeUpdate();		
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
		
	}

	@Override
	public boolean isAllInvetoryLinesWithPersonalizedGarments(
			long pCustomerNr, long pWearerNr) 	throws ServerArchipelException {
		
		// Counts the customer's wearer inventory lines by personalized flag for the given customer
		// and wearer numbers. Returns false when any line has 'Y', true when none has 'Y' and at
		// least one has 'N', and false otherwise. Example: 0 'Y' and 3 'N' lines give true; 2 'Y'
		// lines give false; no lines give false.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try	{
		  String sqlStatement = 
            "select count(*) from wearerinventory wi " +
            "where wi.weareremployment_id in " +
                   "(select we.weareremployment_id from weareremployment we, wearer w, customer c " +
                   "where we.wearer_id = w.wearer_id " +
                   "and w.customer_id = c.customer_id " +
                   "and c.customernumber = ? and w.wearernumber = ?) " +
                  "and wi.personalizedgarment = 'Y' ";
             stmt = con.prepareStatement(sqlStatement);
             stmt.setLong(1,pCustomerNr);
             stmt.setLong(2,pWearerNr);
             rs = stmt.executeQuery();
             if(rs.next()) {
            	 int welN = rs.getInt(1);
            	 if(welN > 0)
            		 return false;
             }
             // The first result set and statement are closed before their variables are reused for
             // the second count.
             DbUtils.close(rs, stmt);
             sqlStatement = 
            	 "select count(*) from wearerinventory wi " +
            	 "where wi.weareremployment_id in " +
            			"(select we.weareremployment_id from weareremployment we, wearer w, customer c " +
            			"where we.wearer_id = w.wearer_id " +
            			"and w.customer_id = c.customer_id " +
            			"and c.customernumber = ? and w.wearernumber = ?) " +
            	 			"and wi.personalizedgarment = 'N' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,pCustomerNr);
            stmt.setLong(2,pWearerNr);
            rs = stmt.executeQuery();
            int welY = 0;
            if(rs.next()) {
                  welY = rs.getInt(1);
                  if(welY == 0)
                 	 return false;
            }
            if(welY > 0)
                  return true;
           
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	@Override
	public Date getWearerDateInactive(long pWearerEmploymentId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try	{
			String sqlStatement = "select w.dateinactive " +
					               "from weareremployment we, wearer w " +
					               "where we.weareremployment_id = ? " +
					               "and we.wearer_id = w.wearer_id ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,pWearerEmploymentId);
			rs = stmt.executeQuery();
			if(!rs.next()) {
				return null;
			}
			return rs.getDate(1);
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public WearerEmployment getMinOrMaxWearerEmployment(long pCustomerId, boolean pMin)
			throws ServerArchipelException {
		// Returns the customer's first or last employment by wearer number and then sequence
		// number, with basic wearer data, or null when the customer has none. Example: pMin true
		// orders both ascending and takes the lowest wearer's lowest sequence.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = null;
		String orderBy = (pMin) ? "asc" : "desc";
		
		try {
          stmt = con.prepareStatement("select we.weareremployment_id, w.wearer_id, we.sequencenumber, " + 
        		                        "w.wearernumber, w.searchname, w.fullname " +  
        		                        "from weareremployment we, wearer w " +  
        		                        "where we.wearer_id = w.wearer_id and w.customer_id = ? " + 
        		                        "order by w.wearernumber " + orderBy + ", we.sequencenumber " + orderBy);
          stmt.setLong(1, pCustomerId);
          rs = stmt.executeQuery();
          if(rs.next()) {
              we = new WearerEmployment(rs.getLong(1));
              we.setWearer(new Wearer(rs.getLong(2)));
              we.setSequenceNumber((short)rs.getInt(3));
              we.getWearer().setWearerNumber(rs.getLong(4));
          	  we.getWearer().setSearchName(rs.getString(5));
          	  we.getWearer().setFullName(rs.getString(6));
          }
		}
        catch(Exception e) {
    		ExceptionHandlerServer.handle(e);
    	}
    	finally {
    		DbUtils.close(rs, stmt);
    	}
        return we;
	}

	@Override
	public WearerEmployment getWearerEmploymentForMovingUniqueItems(long pWearerEmploymentId)
			throws ServerArchipelException {
        // Loads the employment with its references, then its wearer and customer basics. Counts of
        // its non-pool unique items and of the non-unique items on its inventory lines set the
        // item-existence flag. Only SQLException is caught.
        Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = new WearerEmployment(pWearerEmploymentId);
		try {
            // loadInfo comes from the base class; the wearer it set is replaced below by one built
            // from this query.
            loadInfo(we);
            genericLoadInfo(we.getDistributionPoint());
            genericLoadInfo(we.getDistributionPoint().getDepartment());
            if(we.getWearerFunction() != null) {
               genericLoadInfo(we.getWearerFunction());
            }
            if(we.getDeliveryPoint() != null) {
               genericLoadInfo(we.getDeliveryPoint());
            }
            if(we.getLocker() != null) {
               genericLoadInfo(we.getLocker());
            }
            if(we.getGarmentDispenser() != null) {
               genericLoadInfo(we.getGarmentDispenser());
            }            
            String sqlStatement = " select w.wearer_id, w.wearernumber, w.fullname, \n" +
    		"        c.customer_id, c.customerrelated, c.customernumber, c.name, w.dummyforpool, \n" +
    		" \t\t\t w.customeremployeenumber \n" +
    		"      , (SELECT count(1) FROM uniqueitemnonpool uin \n" +
    		"        WHERE uin.weareremployment_id = WEMP.Weareremployment_Id)\n" +
    		"     , (SELECT count(1) FROM nonuniqueitem nui, wearerinventory wi \n" +
    		"        WHERE nui.wearerinventory_id = wi.wearerinventory_id \n" +
    		"              AND wi.weareremployment_id = WEMP.Weareremployment_Id) \n" +
    		" from WEAREREMPLOYMENT WEMP, wearer w, customer c \n" +
    		"  where WEMP.WEAREREMPLOYMENT_ID = ? and WEMP.wearer_id = w.wearer_id and w.customer_id = c.customer_id ";
           stmt = con.prepareStatement(sqlStatement);
           int idx = 1;
           stmt.setLong(idx++, we.getID());
           rs = stmt.executeQuery();
           if(rs.next()) {
        	   idx = 1;
        	   we.setWearer(new Wearer(rs.getLong(idx++)));
        	   we.getWearer().setWearerNumber(rs.getLong(idx++));
        	   we.getWearer().setFullName(rs.getString(idx++));
        	   we.getWearer().setCustomer(new Customer(rs.getLong(idx++)));
        	   we.getWearer().getCustomer().setCustomerRelated(rs.getInt(idx++));
        	   we.getWearer().getCustomer().setNumber(rs.getLong(idx++));
        	   we.getWearer().getCustomer().setName(rs.getString(idx++));
        	   we.getWearer().setDummyForPool("Y".equals(rs.getString(idx++)));
        	   we.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
        	   long noOfUniqueItems = rs.getLong(idx++);
        	   if(rs.wasNull()) noOfUniqueItems = 0;
        	   long noOfNonUniqueItems = rs.getLong(idx++);
        	   if(rs.wasNull()) noOfNonUniqueItems = 0;
        	   // True when either count is above zero, for example 0 unique and 2 non-unique
        	   // items.
        	   we.setExistUniqueItemNonPool((noOfUniqueItems > 0) || (noOfNonUniqueItems > 0));
           }
		}
		catch(SQLException e) {
        	ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return we;
	}

	@Override
	public ArrayList getAllWearersForExtendedSearch(
			SelectionCriteria pSearchCriteria) throws ServerArchipelException {
		return getAllWearersForExtendedSearch(pSearchCriteria, true);
	}

	@Override
	public ArrayList getAllWearersForExtendedSearch(
			SelectionCriteria pSearchCriteria,
			boolean pCheckBusinessUnitPerUserGroup)
			throws ServerArchipelException {
		return getAllWearersForExtendedSearch(pSearchCriteria, pCheckBusinessUnitPerUserGroup, false);
	}


  /*
   * Runs the extended wearer search. Returns ExtendedWearerSearch objects, or
   * ExtendedWearerInventorySearch objects (one per inventory row) when loadInventories is set.
   */
  @Override
  public ArrayList getAllWearersForExtendedSearch(SelectionCriteria sc, boolean checkBusinessUnitPerUserGroup, boolean loadInventories) throws ServerArchipelException {
    // Special EXTSRCH_ conditions are removed from the criteria and turned into SQL here, so the
    // passed criteria object is changed. The remaining conditions go through getSQLWhere, whose
    // columns map through the EXTSRCH_ and EWIS_ names of getDBColumnByProperty. With inventories,
    // each employment-inventory row becomes one result, and the employment part is built only once
    // per employment. Only SQLException is caught.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList all = new ArrayList();
    ArrayList allWI = new ArrayList();
    try {
      WearerEmployment we = null;
      ExtendedWearerSearch ews = null;
      WearerInventory wearerInventory = null;
      ExtendedWearerInventorySearch ewsWI = null;
      SelectionCriteria.ConditionObject co = null;
      long id = -1;

      long prevWearerID = -1;
      long noOfWorkOrdersPerWearer = 0;

      java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

      String sqlStatement = "";
      String sql1 = "";
      int idx = 1;

      String sqlSelectWI = "";
      String sqlFromWI = "";
      String sqlWhereWI = "";
      String sqlOrderByWI = "";

      // The employment part selects 49 columns; the reads below follow this order.
      String sqlSelect = "select we.weareremployment_id, we.sequencenumber, \n" +
                         "       we.wearerfunction_id, wf.code, wf.description, \n" +
                         "       we.distributionpoint_id, dip.distributionpointnumber, dip.description, \n" +
                         "       dip.department_id, dep.departmentnumber, dep.description, \n" +
                         "       we.flag_id, wef.code, \n" +
                         "       (select flgd.description from flag_desc flgd where flgd.flag_id = wef.flag_id and flgd.language_id = ?), \n" +
                         "       we.locker_id, l.bank, l.locker, \n" +
                         "       we.garmentdispenser_id, gd.code, gd.description, \n" +
                         "       w.wearer_id, w.wearernumber, w.searchname, w.fullname, w.customeremployeenumber, \n" +
                         "       w.dateactive, w.dateinactive, w.dummyforpool, \n" +
                         "       w.flag_id, wflg.code, \n" +
                         "       (select flgd.description from flag_desc flgd where flgd.flag_id = wflg.flag_id and flgd.language_id = ?), \n" +
                         "       c.customer_id, c.customernumber, c.searchname, c.name, \n" +
                         "       c.visitaddress_id, c.active, c.dateactive, c.dateinactive, \n" +
                         "       c.phoneno, c.garmentrentspecification, \n" +
                         "       c.defaultbusinessunit_id, b.code, b.description, \n" +
                         "       p.plant_id, p.code, p.name, \n" +
                         "       we.systemuser_id, we.timestamp \n";
      // First result column of the wearer inventory part (after the 49 employment columns)
      int COL_START_WEARERiNVENTORY_COLUMNS = 50;

      // The extra column holds a business unit from the user's group that matches the customer's
      // default unit; when present, changes are allowed. The system user ID is written into the
      // SQL as a literal.
      if (checkBusinessUnitPerUserGroup) {
        sqlSelect = sqlSelect + " , (select min(bu.businessunit_id) from businessunitsperusergroup bu, systemuser sysu \n" +
                    "    where bu.usergroup_id = sysu.usergroup_id \n" +
                    "          and sysu.systemuser_id = " + this.getSysUserID() + " \n" +
                    "          and bu.businessunit_id = c.defaultbusinessunit_id) ";

        COL_START_WEARERiNVENTORY_COLUMNS++;
      }

      String sqlFrom = "from weareremployment we left outer join locker l on l.locker_id = we.locker_id \n" +
                       "                         left outer join garmentdispenser gd on gd.garmentdispenser_id = we.garmentdispenser_id \n" +
                       "                         left outer join flag wef on wef.flag_id = we.flag_id \n" +
                       "                         left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id \n" +
                       "     , distributionpoint dip, costcenter cc, department dep \n" +
                       "     , wearer w left outer join flag wflg on wflg.flag_id = w.flag_id \n" +
                       "     , customer c, businessunit b, plant p \n";

      String sqlWhere = "where we.distributionpoint_id = dip.distributionpoint_id \n" +
                        "      and dip.department_id = dep.department_id \n" +
                        "      and dip.costcenter_id = cc.costcenter_id \n" +
                        "      and we.wearer_id = w.wearer_id \n" +
                        "      and w.customer_id = c.customer_id \n" +
                        "      and c.defaultbusinessunit_id = b.businessunit_id \n" +
                        "      and b.plant_id = p.plant_id \n";

      String sqlOrderBy = " order by b.code, c.customernumber, w.wearernumber, we.sequencenumber ";

      // The inventory parts are added to select, from, where and order by together, and their five
      // description subselects add five language placeholders.
      if (loadInventories) {
        sqlSelectWI = "       , wy.wearerinventory_id, wy.maxinventory, wy.maxfreeofcharge \n" +
                      "       , wy.freeofchargeqty, wy.circinventory, wy.changesperweek \n" +
                      "       , wy.product_id, prod.code \n" +
                      "       , (select prodd.description from product_desc prodd where prodd.product_id = prod.product_id and prodd.language_id = ?) \n" +
                      "       , wy.sizedefinition_id, sdf.code \n" +
                      "       , (select sdfd.description from sizedefinition_desc sdfd where sdfd.sizedefinition_id = sdf.sizedefinition_id and sdfd.language_id = ?) \n" +
                      "       , wy.finishingmethod_id, fm.code \n" +
                      "       , (select fmd.description from finishingmethod_desc fmd where fmd.finishingmethod_id = fm.finishingmethod_id and fmd.language_id = ?) \n" +
                      "       , q.qualitygrade_id, q.code \n" +
                      "       , (select qd.description from qualitygrade_desc qd where qd.qualitygrade_id = q.qualitygrade_id and qd.language_id = ?) \n" +
                      "       , wy.emblemtemplate_id, ebt.code, ebt.description \n" +
                      "       , wy.dateactive, wy.dateinactive \n" +
                      "       , wy.swingsuitstatus \n" +
                      "       , wy.season_id, season.code \n" +
                      "       , (select sstd.description from seasontype_desc sstd where sstd.seasontype_id = season.seasontype_id and sstd.language_id = ?) \n" +
                      "       , wy.returnedqty \n " +
                      "       , wy.personalizedgarment, wy.remark, wy.dispensecredit \n" +
                      "       , wy.qtytobereturnedreplacement, wy.qtytobereturneddecreasemax \n" +
                      "       , wy.temporaryrentstopstartdate, wy.temporaryrentstopenddate, wy.repl_stilltobecharged, wy.old_maxinventory \n" +
                      "       , wy.systemuser_id, wy.timestamp \n " +
                      " \n ";

        sqlFromWI = "       , wearerinventory wy \n" +
                    "            left outer join qualitygrade q on wy.specialgrade_id = q.qualitygrade_id \n" +
                    "            left outer join emblemtemplate ebt on wy.emblemtemplate_id = ebt.emblemtemplate_id \n" +
                    "            left outer join season on wy.season_id = season.season_id \n" +
                    "       , product prod, sizedefinition sdf, finishingmethod fm \n ";

        sqlWhereWI = "      and we.weareremployment_id = wy.weareremployment_id \n" +
                     "      and wy.product_id = prod.product_id \n" +
                     "       and wy.sizedefinition_id = sdf.sizedefinition_id \n" +
                     "      and wy.finishingmethod_id = fm.finishingmethod_id \n ";

        sqlOrderByWI = " , p.code, sdf.code, fm.code ";
      }

      // Additional conditions.
      // BusinessUnit
      long buID = -1;
      int buFunction = -1;

      if (sc == null) {
        // A missing criteria object is replaced by an empty one, so the special-condition checks
        // work unchanged.
        sc = new SelectionCriteria();
      }

      // A business unit condition must come with an EXTSRCH_BUSINESSUNIT_FUNCTION condition, whose
      // value is read without a null check.
      co = sc.getConditionForField("EXTSRCH_BUSINESSUNIT");
      if (co != null) {
        buID = ((Long)co.value).longValue();
        sc.removeCondition(co);

        co = sc.getConditionForField("EXTSRCH_BUSINESSUNIT_FUNCTION");
        buFunction = ((Integer)co.value).intValue();
        sc.removeCondition(co);
      }

      if (buID > 0) {
        sql1 = "";

        // Function 1 matches customers with an activity processed or invoiced by the unit, 2
        // processed only, 3 invoiced only; any other value adds nothing.
        switch (buFunction) {
          case 1: {
            sql1 = " and exists(select ca.activity_id " +
                   "     from customeractivities ca where ca.customer_id = c.customer_id and " +
                   "     (ca.processbusinessunit_id = " + buID + " or ca.invoicebusinessunit_id = " + buID + ")) ";
            break;
          }
          case 2: {
            sql1 = " and exists(select ca.activity_id " +
                   "     from customeractivities ca where ca.customer_id = c.customer_id and " +
                   "     ca.processbusinessunit_id = " + buID + ") ";
            break;
          }
          case 3: {
            sql1 = " and exists(select ca.activity_id " +
                   "     from customeractivities ca where ca.customer_id = c.customer_id and " +
                   "     ca.invoicebusinessunit_id = " + buID + ") ";
            break;
          }
        }

        if (sql1 != null) {
          sqlWhere = sqlWhere + sql1;
        }
      }

      // Customer
      long customerID = -1;
      int customerFunction = -1;

      co = sc.getConditionForField("EXTSRCH_CUSTOMER");
      if (co != null) {
        customerID = ((Long)co.value).longValue();
        sc.removeCondition(co);

        co = sc.getConditionForField("EXTSRCH_CUSTOMER_FUNCTION");
        customerFunction = ((Integer)co.value).intValue();
        sc.removeCondition(co);
      }

      if (customerID > 0) {
        sql1 = "";
        // Function 1 filters on the customer itself and allows narrowing by department and
        // delivery point. Functions 2 to 5 treat the ID as debtor, master account, common customer
        // or other customer.
        switch (customerFunction) {
          case 1: {
            sql1 = sql1 + " and c.customer_id = " + customerID + " \n";

            //Department
            co = sc.getConditionForField("EXTSRCH_DEPARTMENT");
            if (co != null) {
              long departmentID = ((Long)co.value).longValue();
              sql1 = sql1 + " and dep.department_id = " + departmentID + " \n";
              sc.removeCondition(co);
            }

            //DeliveryPoint
            co = sc.getConditionForField("EXTSRCH_DELIVERYPOINT");
            if (co != null) {
              long deliveryPointID = ((Long)co.value).longValue();
              // A delivery point matches through the employment, its locker or its dispenser.
              sql1 = sql1 + " and (we.deliverypoint_id = " + deliveryPointID +
                     "  or l.deliverypoint_id = " + deliveryPointID +
                     "  or gd.deliverypoint_id = " + deliveryPointID + ") \n";
              sc.removeCondition(co);
            }
            break;
          }
          case 2: {
            sql1 = " and c.debtor_id = " + customerID + " \n";
            break;
          }
          case 3: {
            sql1 = " and c.masteraccount_id = " + customerID + " \n";
            break;
          }
          case 4: {
            sql1 = " and c.commoncustomer_id = " + customerID + " \n";
            break;
          }
          case 5: {
            sql1 = " and c.othercustomer_id = " + customerID + " \n";
            break;
          }
        }

        if (sql1 != null) {
          sqlWhere = sqlWhere + sql1;
        }
      }

      // Active wearers
      boolean filterForActiveWearers = false;
      co = sc.getConditionForField("EXTSRCH_ACTIVEWEARERS");
      if (co != null) {
        // Active means a start date on or before today and an end date strictly after today.
        sql1 = " and w.dateactive <= ? and w.dateinactive > ? \n";
        filterForActiveWearers = true;

        if (sql1 != null) {
          sqlWhere = sqlWhere + sql1;
        }
        sc.removeCondition(co);
      }

      // WearerFlag
      boolean filterForWearerFlag = false;
      co = sc.getConditionForField("EXTSRCH_WEARERFLAG");
      if (co != null) {
        long flagID = ((Long)co.value).longValue();
        // Matches a flag set either on the wearer or on the employment, with a start date on or
        // before today.
        sql1 = " and ((w.flag_id = " + flagID + " and w.flagstartdate <= ?) " +
                 "      or (we.flag_id = " + flagID + " and we.flagstartdate <= ?)) \n";
        filterForWearerFlag = true;

        if (sql1 != null) {
          sqlWhere = sqlWhere + sql1;
        }
        sc.removeCondition(co);
      }

      // Outstanding work orders
      co = sc.getConditionForField("EXTSRCH_OUTSTANDING_WORKORDERS");
      if (co != null) {
        // Work orders whose status code is '05', '30' or '40' do not count as outstanding; the
        // work order's link ID is compared with the employment ID.
        sql1 = " and exists (select wo.workorder_id from workorder wo, status st \n" +
               "            where wo.status_id = st.status_id \n" +
               "                  and wo.weareremployment_link_id = we.weareremployment_id \n" +
                         "                  and st.code <> '05' " +
                         "                  and st.code <> '30' " +
                         "                  and st.code <> '40') \n";

        if (sql1 != null) {
          sqlWhere = sqlWhere + sql1;
        }
        sc.removeCondition(co);
      }

      String sqlWhereSc = this.getSQLWhere(sc);
      if (sqlWhereSc != null) {
        sqlWhere = sqlWhere.concat(" AND " + sqlWhereSc);
      }

      // The pieces are joined so that the inventory columns, tables, joins and sort keys follow
      // their employment counterparts.
      sqlStatement = sqlSelect + " \n " + (loadInventories ? sqlSelectWI : "") +
                     sqlFrom + " \n " + (loadInventories ? sqlFromWI : "") +
                     sqlWhere + " \n " + (loadInventories ? sqlWhereWI : "") +
                     sqlOrderBy + " \n " + (loadInventories ? sqlOrderByWI : "");

      stmt = con.prepareStatement(sqlStatement);
      idx = 1;
      // Binds follow the placeholder order of the text: two flag descriptions, the five inventory
      // descriptions, the active-wearer dates, the flag dates, then the criteria.
      stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID()); //wef
      stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID()); //wflg

      if (loadInventories) {
        stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID()); //prod
        stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID()); //sdf
        stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID()); //fm
        stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID()); //q
        stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID()); //season
      }

      //Binding variabelen voor filterForActiveWearers
      if (filterForActiveWearers) {
        stmt.setDate(idx++, currentDate);
        stmt.setDate(idx++, currentDate);
      }

      //Binding variabelen voor filterForWearerFlag
      if (filterForWearerFlag) {
        stmt.setDate(idx++, currentDate);
        stmt.setDate(idx++, currentDate);
      }

      if (sqlWhereSc != null) {
        this.doBindVariables(idx, stmt, sc);
      }

      rs = stmt.executeQuery();

      long prevEmployment = -1;
      while (rs.next()) {
        idx = 1;
        id = rs.getLong(idx++);

        // The order by keeps the rows of one employment together. A new employment and search
        // object are built only when the ID changes, and inventory rows reuse them.
        if (id != prevEmployment) {
          prevEmployment = id;

          we = new WearerEmployment(id);

          we.setSequenceNumber(rs.getShort(idx++));
          id = rs.getLong(idx++);
          // Absent optional parts skip their two text columns, so the index stays aligned.
          if (!rs.wasNull()) {
            we.setWearerFunction(new WearerFunction(id));
            we.getWearerFunction().setCode(rs.getString(idx++));
            we.getWearerFunction().setDescription(rs.getString(idx++));
          }
          else {
            we.setWearerFunction(null);
            idx++;
            idx++;
          }

          we.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
          we.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
          we.getDistributionPoint().setDescription(rs.getString(idx++));
          we.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
          we.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
          we.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));

          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            we.setFlag(new Flag(id));
            we.getFlag().setCode(rs.getString(idx++));
            we.getFlag().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
          }
          else {
            we.setFlag(null);
            idx++;
            idx++;
          }

          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            we.setLocker(new Locker(id));
            we.getLocker().setBank(rs.getString(idx++));
            we.getLocker().setLocker(rs.getString(idx++));
          }
          else {
            we.setLocker(null);
            idx++;
            idx++;
          }

          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            we.setGarmentDispenser(new GarmentDispenser(id));
            we.getGarmentDispenser().setCode(rs.getString(idx++));
            we.getGarmentDispenser().setDescription(rs.getString(idx++));
          }
          else {
            we.setGarmentDispenser(null);
            idx++;
            idx++;
          }

          we.setWearer(new Wearer(rs.getLong(idx++)));
          we.getWearer().setWearerNumber(rs.getLong(idx++));
          we.getWearer().setSearchName(rs.getString(idx++));
          we.getWearer().setFullName(rs.getString(idx++));
          we.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
          we.getWearer().setDateActive(rs.getDate(idx++));
          we.getWearer().setDateInactive(rs.getDate(idx++));
          we.getWearer().setDummyForPool("Y".equals(rs.getString(idx++)));

          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            we.getWearer().setFlag(new Flag(id));
            we.getWearer().getFlag().setCode(rs.getString(idx++));
            we.getWearer().getFlag().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
          }
          else {
            we.getWearer().setFlag(null);
            idx++;
            idx++;
          }

          we.getWearer().setCustomer(new Customer(rs.getLong(idx++)));
          we.getWearer().getCustomer().setNumber(rs.getLong(idx++));
          we.getWearer().getCustomer().setSearchName(rs.getString(idx++));
          we.getWearer().getCustomer().setName(rs.getString(idx++));

          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            we.getWearer().getCustomer().setVisitAddress(new Address(id));
            genericLoadInfo(we.getWearer().getCustomer().getVisitAddress());
          }
          else {
            // Without a visit address the customer gets an Address with ID -1 rather than null.
            we.getWearer().getCustomer().setVisitAddress(new Address(-1L));
          }
          we.getWearer().getCustomer().setActive("Y".equals(rs.getString(idx++)));
          we.getWearer().getCustomer().setDateActive(rs.getDate(idx++));
          we.getWearer().getCustomer().setDateInactive(rs.getDate(idx++));
          we.getWearer().getCustomer().setPhoneNo(rs.getString(idx++));
          we.getWearer().getCustomer().setGarmentRentSpecification(rs.getInt(idx++));

          we.getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
          we.getWearer().getCustomer().getDefaultBU().setCode(rs.getString(idx++));
          we.getWearer().getCustomer().getDefaultBU().setDescription(rs.getString(idx++));

          we.getWearer().getCustomer().getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));
          we.getWearer().getCustomer().getDefaultBU().getPlant().setCode(rs.getString(idx++));
          we.getWearer().getCustomer().getDefaultBU().getPlant().setName(rs.getString(idx++));

          we.setSystemUserID(rs.getLong(idx++));
          we.setTimestamp(rs.getTimestamp(idx++));

          ews = new ExtendedWearerSearch();
          ews.fillFromWearerEmployment(we, this.getSession().getCurrentLanguage());

          if (checkBusinessUnitPerUserGroup) {
            id = rs.getLong(idx++);
            // The business unit column decides changeAllowed only when it was selected; otherwise
            // changes are never allowed.
            if (id > 0 && !rs.wasNull()) {
              ews.setChangeAllowed(true);
            }
            else {
              ews.setChangeAllowed(false);
            }
          }
          else {
            ews.setChangeAllowed(false);
          }

          if (prevWearerID != ews.getWearerID()) {
            // The work order count comes from pdWorkOrder and is attached to each search object.
            noOfWorkOrdersPerWearer = pdWorkOrder.countWorkOrdersOnWearer(ews.getWearerID());
          }
          else {
            prevWearerID = ews.getWearerID();
          }
          ews.setNoOfWorkOrdersPerWearer(noOfWorkOrdersPerWearer);

          if (!loadInventories) {
            all.add(ews);
          }
        }

        if (loadInventories) {
          // Inventory columns start after the employment part: at 50, or at 51 with the business
          // unit column.
          idx = COL_START_WEARERiNVENTORY_COLUMNS;
          wearerInventory = new WearerInventory(rs.getLong(idx++));
          wearerInventory.setMaxInventory(rs.getInt(idx++));
          wearerInventory.setMaxFreeOfCharge(rs.getInt(idx++));
          wearerInventory.setFreeOfChargeQty(rs.getInt(idx++));
          wearerInventory.setCircInventory(rs.getInt(idx++));
          wearerInventory.setChangesPerWeek(rs.getInt(idx++));

          wearerInventory.setProduct(new Product(rs.getLong(idx++)));
          wearerInventory.getProduct().setCode(rs.getString(idx++));
          wearerInventory.getProduct().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

          wearerInventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
          wearerInventory.getSizeDefinition().setCode(rs.getString(idx++));
          wearerInventory.getSizeDefinition().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

          wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
          wearerInventory.getFinishingMethod().setCode(rs.getString(idx++));
          wearerInventory.getFinishingMethod().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            wearerInventory.setSpecialGrade(new QualityGrade(id));
            wearerInventory.getSpecialGrade().setCode(rs.getString(idx++));
            wearerInventory.getSpecialGrade().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
          }
          else {
            wearerInventory.setSpecialGrade(null);
            idx++;
            idx++;
          }

          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            wearerInventory.setEmblemTemplate(new EmblemTemplate(id));
            wearerInventory.getEmblemTemplate().setCode(rs.getString(idx++));
            wearerInventory.getEmblemTemplate().setDescription(rs.getString(idx++));
          }
          else {
            wearerInventory.setEmblemTemplate(null);
            idx++;
            idx++;
          }

          wearerInventory.setDateActive(rs.getDate(idx++));
          wearerInventory.setDateInActive(rs.getDate(idx++));
          wearerInventory.setSwingSuitStatus(rs.getShort(idx++));

          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            wearerInventory.setSeason(new Season(id));
            wearerInventory.getSeason().setCode(rs.getString(idx++));
            wearerInventory.getSeason().setSeasonType(new SeasonType());
            wearerInventory.getSeason().getSeasonType().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
          }
          else {
            wearerInventory.setSeason(null);
            idx++;
            idx++;
          }

          wearerInventory.setReturnedQty(rs.getInt(idx++));
          wearerInventory.setPersonalizedGarment("Y".equals(rs.getString(idx++)));
          wearerInventory.setRemark(rs.getString(idx++));
          wearerInventory.setDispenseCredit(rs.getInt(idx++));
          wearerInventory.setQtyToBeReturnedReplacement(rs.getInt(idx++));
          wearerInventory.setQtyToBeReturnedDecreaseMax(rs.getInt(idx++));
          wearerInventory.setTemporaryRentStopStartDate(rs.getDate(idx++));
          wearerInventory.setTemporaryRentStopEndDate(rs.getDate(idx++));
          wearerInventory.setReplStillToBeCharged(rs.getString(idx++));
          wearerInventory.setOldMaxInventory(rs.getInt(idx++));

          wearerInventory.setSystemUserID(rs.getLong(idx++));
          wearerInventory.setTimestamp(rs.getTimestamp(idx++));

          // Loading the modifications costs one query per inventory row.
          wearerInventory.setAllModifications(pdWearerInventory.loadAllModifications(wearerInventory.getID()));
          wearerInventory.setWearerEmployment(we);

          ewsWI = new ExtendedWearerInventorySearch();
          ewsWI.fillFromWearerInventory(wearerInventory, this.getSession().getCurrentLanguage(), false);
          ewsWI.setExtendedWearerSearch(ews);

          allWI.add(ewsWI);
        }
      }

    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    // Returns the inventory rows when they were requested, otherwise the employment rows.
    return loadInventories ? allWI : all;
  }



  @Override
  public void removeWearerEmploymentFlag(long weID) throws ServerArchipelException {

    // Clears only the flag ID of the employment; its flag start date, system user and timestamp
    // stay unchanged.
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {

      stmt = conn.prepareStatement("update weareremployment we \n" + "set we.flag_id = null\n"
          + "where we.weareremployment_id = ? ");
      stmt.setLong(1, weID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }

  }


	

	/**
	 * Loads a Wearer together with its employments
	 * @param wearerEmpID - @see WearerEmployment.id
	 * @throws ServerArchipelException
	 */
	@Override
	public Wearer loadWearerAndEmployments(final long wearerEmpID)
			throws ServerArchipelException {
		// Loads the wearer of the given employment with its customer details, flex fields when
		// that module is present, and all its employments with their references, inventories,
		// prices and flags. Two queries run: one for wearer and customer, one for the employments,
		// plus several per-employment loads. Only SQLException is caught.
		Connection conn = Transaction.getConnection();
		PreparedStatement statement = null;
		ResultSet reSet = null;
		ArrayList wearerEmployments = null;
		Wearer theWearer = new Wearer();
		try {
			String sql = 
			"SELECT W.WEARER_ID,\n       "
           +"W.CUSTOMER_ID,\n       "
           +"W.WEARERNUMBER,\n       "
           +"W.FULLNAME,\n       "
           +"W.SEARCHNAME,\n       "
           +"W.EMBLEMNAME,\n       "
           +"W.CUSTOMEREMPLOYEENUMBER,\n       "
           +"W.SEX,\n       "
           +"W.MYGENDER,\n       "
           +"W.DUMMYFORPOOL,\n       "
           +"W.DATEACTIVE,\n       "
           +"W.INSTALLDATE,\n       "
           +"W.CREATIONDATE,\n       "
           +"W.DATEINACTIVE,\n       "
           +"W.REMARK,\n       "
           +"W.FLAG_ID,\n       "
           +"(select code from flag where flag.flag_id = W.FLAG_ID), "
           +PDPOChild.getCFsDescriptionSubSelect("W.FLAG_ID","FLAG","?")+", "
           +"       (select min(selectable) from automaticflag where automaticflag.flag_id = W.FLAG_ID),        "
           +"W.FLAGSTARTDATE,\n       "
           +"W.SYSTEMUSER_ID,\n       "
           +"W.TIMESTAMP,\n       "
           +"W.FIRSTNAME,\n       "
           +"W.WEBWEARER,\n       "
           +"W.EMAILADDRESS,\n       "
           +"W.PASSWORD,\n       "
           +"W.CONVERTEDPASSWORD,\n       "
           +"W.LANGUAGE_ID,\n       "
           +"W.EMAILSTATUS,\n"
           +"       W.EMBLEMNAMEOPTION,\n"
           +"       W.EMBLEMNAMELINE2,\n"
           +"       W.MYGENDER,\n"           
           +"       C.CUSTOMERNUMBER,\n       "
           +"C.NAME,\n       "
           +"C.SEARCHNAME,\n       "
           +"C.USESGARMENTDISPENSER,\n       "
           +"C.LOCKERMANAGEMENT,\n       "
           +"C.GARMENTRENTSPECIFICATION,\n       "
           +"C.ACTIVE,\n       "
           +"C.DATEACTIVE,\n       "
           +"C.DATEINACTIVE,\n       "
           +"CGD.USEDISPENSEROBLIGATED, CGD.INTERFACE, CGD.USEWEARERIDFIELD,\n       CLM.USELOCKEROBLIGATED\n,"
           +"       C.CURRENCY_ID\n, CC.DECIMALS, CC.INVOICEAMOUNTDECIMALS, CC.CODE, " 
           +"      C.ORDERINGSTOCKROOM_ID, C.DEFAULTBUSINESSUNIT_ID, C.CHARGELOSSCHARGE, C.PHASEDDELIVERYWO, "
           +" \t\t\tC.QUALITYGRADE_ID, QG.PRIORITY, QG.CODE, "      
           +"      C.FIRSTISSUEGRADE_ID, QGFIRST.PRIORITY, QGFIRST.CODE, C.SORTCUSTOMER_ID," 
           +"       C.FIRSTDAYSGRADE_ID, QGFIRSTDAYS.PRIORITY, QGFIRSTDAYS.CODE, C.DAYSSPECIALGRADE "
           + " FROM WEARER W, CUSTOMER C \n"
           + "  LEFT OUTER JOIN CUSTOMERGARMENTDISPENSER CGD ON CGD.CUSTOMER_ID = C.CUSTOMER_ID\n"
           + "  LEFT OUTER JOIN  CUSTOMERLOCKERMANAGEMENT CLM ON CLM.CUSTOMER_ID = C.CUSTOMER_ID\n"
           + "  LEFT OUTER JOIN  QUALITYGRADE QG ON C.QUALITYGRADE_ID = QG.QUALITYGRADE_ID "
           + "  LEFT OUTER JOIN  QUALITYGRADE QGFIRST ON C.FIRSTISSUEGRADE_ID = QGFIRST.QUALITYGRADE_ID "
           + "  LEFT OUTER JOIN  QUALITYGRADE QGFIRSTDAYS ON C.FIRSTDAYSGRADE_ID = QGFIRSTDAYS.QUALITYGRADE_ID, " 
           + " CURRENCY CC " 
           +" WHERE \n W.CUSTOMER_ID = C.CUSTOMER_ID\n AND C.CURRENCY_ID = CC.CURRENCY_ID\n "
           + " AND  WEARER_ID = (SELECT WE.WEARER_ID FROM WEAREREMPLOYMENT WE WHERE WE.WEAREREMPLOYMENT_ID = ?)";
			statement = conn.prepareStatement(sql);
			// The first placeholder belongs to the flag description subselect and takes the
			// session language; the employment ID then selects the wearer.
			statement.setLong(1, getSession().getCurrentLanguage().getID());
			statement.setLong(2, wearerEmpID);
			reSet = statement.executeQuery();
			int col = 1;
			// Without a row, theWearer keeps its default state, and the employment query below
			// runs with that wearer's ID.
			if (reSet.next()) {
				theWearer.setID(reSet.getLong(col++));
				theWearer.setCustomer(new Customer(reSet.getLong(col++)));
				theWearer.setWearerNumber(reSet.getLong(col++));
				theWearer.setFullName(reSet.getString(col++));
				theWearer.setSearchName(reSet.getString(col++));
				theWearer.setEmblemName(reSet.getString(col++));
				theWearer.setCustomerEmployeeNumber(reSet.getString(col++));
				// The sex column must hold a non-empty string, since charAt(0) is taken.
				theWearer.setSex(reSet.getString(col++).charAt(0));
				theWearer.setMyGender(reSet.getString(col++));
				theWearer.setDummyForPool("Y".equals(reSet.getString(col++)));	
				theWearer.setPrevDummyForPool(theWearer.isDummyForPool());
				theWearer.setDateActive(reSet.getDate(col++));
				theWearer.setInstallDate(reSet.getDate(col++));
				theWearer.setCreationDate(reSet.getDate(col++));
				theWearer.setDateInactive(reSet.getDate(col++));
				theWearer.setRemark(reSet.getString(col++));
				long idflag = reSet.getLong(col++);
				if (reSet.wasNull()) {
					theWearer.setFlag(null);
					// Without a flag, its code, description and automatic-flag columns are
					// skipped.
					col=col+3;
				} else {
					theWearer.setFlag(new Flag(idflag));
					theWearer.getFlag().setCode(reSet.getString(col++));
					theWearer.getFlag().addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(),reSet.getString(col++)));		
					// The automatic flag's selectable value is read only so that wasNull shows
					// whether an automatic flag row matched.
					reSet.getString(col++);			
					theWearer.getFlag().setAutoFlag(!reSet.wasNull());
				}
				java.sql.Date datu = reSet.getDate(col++);
				if (reSet.wasNull()) {
					theWearer.setFlagStartDate(null);
				} else {
					theWearer.setFlagStartDate(datu);
				}
				theWearer.setSystemUserID(reSet.getLong(col++));
				theWearer.setTimestamp(reSet.getTimestamp(col++));
				theWearer.setFirstName(reSet.getString(col++));
				theWearer.setWebWearer("Y".equals(reSet.getString(col++)));
				theWearer.setEmailAddress(reSet.getString(col++));
				theWearer.setPassword(reSet.getString(col++));
				theWearer.setConvertedPassword(reSet.getString(col++));
				theWearer.setLanguageID(reSet.getLong(col++));
				theWearer.setEmailStatus(reSet.getInt(col++));
				theWearer.setEmblemNameOption(reSet.getInt(col++));
				theWearer.setEmblemNameLine2(reSet.getString(col++));
				theWearer.setMyGender(reSet.getString(col++));
				
				theWearer.getCustomer().setNumber(reSet.getLong(col++));
				theWearer.getCustomer().setName(reSet.getString(col++));
				theWearer.getCustomer().setSearchName(reSet.getString(col++));
				theWearer.getCustomer().setUsesGarmentDispenser("Y".equals(reSet.getString(col++)));
				theWearer.getCustomer().setLockerManagement("Y".equals(reSet.getString(col++)));
				theWearer.getCustomer().setGarmentRentSpecification(reSet.getInt(col++));
				theWearer.getCustomer().setActive("Y".equals(reSet.getString(col++)));
				theWearer.getCustomer().setDateActive(reSet.getDate(col++));
				theWearer.getCustomer().setDateInactive(reSet.getDate(col++));
				theWearer.getCustomer().setUseDispenserObligated("Y".equals(reSet.getString(col++)));
				theWearer.getCustomer().setChargeRepairs(reSet.getInt(col++));
				if (reSet.wasNull()) 
					theWearer.getCustomer().setChargeRepairs(-1);
				theWearer.getCustomer().setDaysNoPrepCharge(reSet.getShort(col++));
				theWearer.getCustomer().setAllowOtherContracts("Y".equals(reSet.getString(col++)));
				theWearer.getCustomer().setCurrency(new Currency(reSet.getLong(col++)));
				theWearer.getCustomer().getCurrency().setDecimals(reSet.getInt(col++));
				theWearer.getCustomer().getCurrency().setInvoiceAmountDecimals(reSet.getInt(col++));
				theWearer.getCustomer().getCurrency().setCode(reSet.getString(col++));
				// The ordering stock room and default business unit are set only when present;
				// absent ones keep the Customer object's defaults.
				long idOrderingStock = reSet.getLong(col++);
				if (!reSet.wasNull())
					theWearer.getCustomer().setOrderingStockRoom(new StockRoom(idOrderingStock));
				long idDefaultBU = reSet.getLong(col++);
				if (!reSet.wasNull())
					theWearer.getCustomer().setDefaultBU(new BusinessUnit(idDefaultBU));
				theWearer.getCustomer().setChargeLossCharge("Y".equals(reSet.getString(col++)));
				theWearer.getCustomer().setPhasedDeliveryWO(reSet.getInt(col++));
				long idQG = reSet.getLong(col++);
				if (!reSet.wasNull())  {
					theWearer.getCustomer().setQualityGrade(new QualityGrade(idQG));
					theWearer.getCustomer().getQualityGrade().setPriority(reSet.getInt(col++));
					theWearer.getCustomer().getQualityGrade().setCode(reSet.getString(col++));
				} else {
					theWearer.getCustomer().setQualityGrade(null);
					// Each absent grade skips its priority and code columns.
					col = col + 2;
				}
				idQG = reSet.getLong(col++);
				if (!reSet.wasNull())  {
					theWearer.getCustomer().setFirstIssueGrade(new QualityGrade(idQG));
					theWearer.getCustomer().getFirstIssueGrade().setPriority(reSet.getInt(col++));
					theWearer.getCustomer().getFirstIssueGrade().setCode(reSet.getString(col++));
				} else {
					theWearer.getCustomer().setFirstIssueGrade(null);
					col = col + 2;
				}
				long id = reSet.getLong(col++);
				if (!reSet.wasNull())
					theWearer.getCustomer().setSortCustomer(new Customer(id));
				idQG = reSet.getLong(col++);
				if (!reSet.wasNull())  {
					theWearer.getCustomer().setFirstDaysGrade(new QualityGrade(idQG));
					theWearer.getCustomer().getFirstDaysGrade().setPriority(reSet.getInt(col++));
					theWearer.getCustomer().getFirstDaysGrade().setCode(reSet.getString(col++));
				} else {
					theWearer.getCustomer().setFirstDaysGrade(null);
					col = col + 2;
				}
				theWearer.getCustomer().setDaysSpecialGrade(reSet.getShort(col++)); 
			}
			  
	        // load the dialog flex fields of the wearer when the flex fields module is installed
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.FLEXFIELDS)) {
				theWearer.setAllDialogFlexFields(pdDialogFlexFields.loadAll(theWearer.getID(), "Wearer")); 
		    }
			
			// The first statement is closed before its variables are reused for the employment
			// query.
			reSet.close();
			statement.close();
			// load wearer employments
			sql = "SELECT WEMP.WEAREREMPLOYMENT_ID,\n       "
				+ "WEMP.WEARER_ID,\n       "
				+ "WEMP.SEQUENCENUMBER,\n       "
				+ "WEMP.DISTRIBUTIONPOINT_ID,\n       "
				+ "WEMP.WEARERFUNCTION_ID,\n       "
				+ "WEMP.FLAG_ID,\n       "
				+ "WEMP.DELIVERYPOINT_ID,\n       "
				+ "WEMP.LOCKER_ID,\n       "
				+ "WEMP.GARMENTDISPENSER_ID,\n       "
				+ "WEMP.DISPENSECREDIT,\n       "
				+ "WEMP.FLAGSTARTDATE,\n       "
				+ "WEMP.SYSTEMUSER_ID,\n       "
				+ "WEMP.TIMESTAMP,\n       "
				+ "WEMP.CARDNUMBER,\n       "
				+ "WEMP.GARMENTSBUDGETCHANGEDATE,\n       "
				+ "WEMP.EMBROIDERYLETTERINGLINE1,\n       "
				+ "WEMP.EMBROIDERYLETTERINGLINE2,\n       "
				+ "WEMP.EMBROIDERYLETTERINGLINE3,\n       "
				+ "DP.DISTRIBUTIONPOINTNUMBER,\n       "
				+ "DP.DESCRIPTION,\n\t\t\t "
				+ "DP.ACTIVE, "
				+ "       DT.DEPARTMENT_ID,\n       "
				+ "DT.DEPARTMENTNUMBER, "
				+ "DT.ONLYRENTORSALESITEMS,\n       "
				+ "DT.DESCRIPTION,\n\t\t\t "
				+ "DT.ACTIVE, "
				+ "       CC.COSTCENTER_ID,\n       "
				+ "CC.CODE,\n       "
				+ "CC.DESCRIPTION,\n       "
				+ "CC2.COSTCENTER_ID, \n       "
				+ "CC2.CODE, \n       "
				+ "CC2.DESCRIPTION, " 
				+ "       F.FLAGTYPE, "
				+ "F.CODE,\n       DEP.CODE, DEP.ACTIVE,\n       "
				+ "WF.CODE, WF.DESCRIPTION,\n       GD.CODE, GD.DESCRIPTION, GD.DELIVERYPOINT_ID,"
				+ "\t\t\t DEP1.CODE, DEP1.DESCRIPTION, DEP1.ACTIVE,\n       "
				+ "LL.LOCKER, LL.BANK, LL.DELIVERYPOINT_ID,\n       "
				+ "DEP2.CODE, DEP2.DESCRIPTION, DEP2.ACTIVE,  "
				+ "\t\t\t QG.QUALITYGRADE_ID, QG.PRIORITY, "
				+ "WEMP.EXTERNALLOCKER_ID, (select l.bank from locker l where l.locker_id = WEMP.EXTERNALLOCKER_ID )  , " 
                + "(select l.locker from locker l where l.locker_id =  WEMP.EXTERNALLOCKER_ID)  "
				+ "FROM WEAREREMPLOYMENT  WEMP "
				+ "LEFT OUTER JOIN FLAG F ON F.FLAG_ID = WEMP.FLAG_ID\n       "
				+ "LEFT OUTER JOIN DELIVERYPOINT DEP ON DEP.DELIVERYPOINT_ID = WEMP.DELIVERYPOINT_ID\n "
				+ "       LEFT OUTER JOIN "
				+ "                    (WEARERFUNCTION WF LEFT OUTER JOIN QUALITYGRADE QG "
				+ "                              ON WF.SPECIALMINIMUMGRADE_ID = QG.QUALITYGRADE_ID ) "
				+ "                ON WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID "
				+ "       LEFT OUTER JOIN  "
				+ "\t\t\t\t\t\t\t\t\t\t(GARMENTDISPENSER GD JOIN DELIVERYPOINT DEP1 ON DEP1.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID) ON GD.GARMENTDISPENSER_ID = WEMP.GARMENTDISPENSER_ID\n"
				+ "       LEFT OUTER JOIN\n "
				+ "           (LOCKER LL JOIN DELIVERYPOINT DEP2 ON DEP2.DELIVERYPOINT_ID = LL.DELIVERYPOINT_ID) ON LL.LOCKER_ID = WEMP.LOCKER_ID,\n"
				+ "       DISTRIBUTIONPOINT DP,\n       DEPARTMENT        DT,\n       "
				+ "COSTCENTER        CC, costcenter cc2\n WHERE "
				+ "WEMP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n   "
				+ "AND DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n   "
				+ "AND DT.COSTCENTER_ID = CC.COSTCENTER_ID\n   "
				+ "and cc2.costcenter_id = dp.costcenter_id \n   "	
				+ "AND WEMP.WEARER_ID = ?\n "
				+ "ORDER BY SEQUENCENUMBER\n ";

			statement = conn.prepareStatement(sql);
			statement.setLong(1, theWearer.getID());
			reSet = statement.executeQuery();
			wearerEmployments = new ArrayList(reSet
					.getFetchSize());
			while (reSet.next()) {
				long id = reSet.getLong(1);
				WearerEmployment theWearerEmployment = new WearerEmployment(id);
				theWearerEmployment.setDbFlag('X');
				// Each employment gets its own Wearer shell holding just the ID, not the loaded
				// theWearer.
				theWearerEmployment.setWearer(new Wearer(theWearer.getID())); 
				
				// Columns 1 to 18 are read by fixed position, as in the other employment loaders.
				theWearerEmployment.setSequenceNumber(reSet.getShort(3));  
				theWearerEmployment.setDistributionPoint(new DistributionPoint(reSet.getLong(4)));
				if (reSet.getLong(5) == 0) {
					theWearerEmployment.setWearerFunction(null);
				} else {
					theWearerEmployment.setWearerFunction(new WearerFunction(reSet.getLong(5)));
				}
				if (reSet.getLong(6) == 0) {
					theWearerEmployment.setFlag(null);
				} else {
					theWearerEmployment.setFlag(new Flag(reSet.getLong(6)));
				}
				if (reSet.getLong(7) == 0) {
					theWearerEmployment.setDeliveryPoint(null);
				} else {
					theWearerEmployment.setDeliveryPoint(new DeliveryPoint(reSet.getLong(7)));
				}
				if (reSet.getLong(8) == 0) {
					theWearerEmployment.setLocker(null);
				} else {
					theWearerEmployment.setLocker(new Locker(reSet.getLong(8)));
				}
				if (reSet.getLong(9) == 0) {
					theWearerEmployment.setGarmentDispenser(null);
				} else {
					theWearerEmployment.setGarmentDispenser(new GarmentDispenser(reSet.getLong(9)));
					theWearerEmployment.setPrevGarmentDispenser(new GarmentDispenser(reSet.getLong(9)));
				}
				theWearerEmployment.setDispenseCredit(reSet.getInt(10));
				java.sql.Date datu = reSet.getDate(11);
				if (reSet.wasNull()) {
					theWearerEmployment.setFlagStartDate(null);
				} else {
					theWearerEmployment.setFlagStartDate(datu);
				}
				theWearerEmployment.setSystemUserID(reSet.getLong(12));
				theWearerEmployment.setTimestamp(reSet.getTimestamp(13));
				theWearerEmployment.setCardNumber(reSet.getString(14));
				theWearerEmployment.setPrevCardNumber(reSet.getString(14));
				theWearerEmployment.setGarmentsBudgetChangeDate(reSet.getDate(15));
				theWearerEmployment.setEmbroideryLetteringLine1(reSet.getString(16));
				theWearerEmployment.setEmbroideryLetteringLine2(reSet.getString(17));
				theWearerEmployment.setEmbroideryLetteringLine3(reSet.getString(18));

				// From column 19 the index follows the select order. Each absent optional part
				// advances the index by exactly as many columns as it would have read, so later
				// reads stay aligned.
				col = 19;
				theWearerEmployment.getDistributionPoint().setDistributionPointNumber(reSet.getLong(col++));
				theWearerEmployment.getDistributionPoint().setDescription(reSet.getString(col++));
				theWearerEmployment.getDistributionPoint().setActive("Y".equals(reSet.getString(col++)));

				theWearerEmployment.getDistributionPoint().setDepartment(new Department(reSet.getLong(col++)));
				theWearerEmployment.getDistributionPoint().getDepartment().setNumber(reSet.getLong(col++));
				theWearerEmployment.getDistributionPoint().getDepartment().setOnlyRentOrSalesItems(reSet.getInt(col++));
				theWearerEmployment.getDistributionPoint().getDepartment().setDescription(reSet.getString(col++));
				theWearerEmployment.getDistributionPoint().getDepartment().setActive("Y".equals(reSet.getString(col++)));
				theWearerEmployment.getDistributionPoint().getDepartment().setCostCenter(new CostCenter(reSet.getLong(col++)));
				theWearerEmployment.getDistributionPoint().getDepartment().getCostCenter().setCode(reSet.getString(col++));
				theWearerEmployment.getDistributionPoint().getDepartment().getCostCenter().setDescription(reSet.getString(col++));
				theWearerEmployment.getDistributionPoint().setCostCenter(new CostCenter(reSet.getLong(col++)));
				theWearerEmployment.getDistributionPoint().getCostCenter().setCode(reSet.getString(col++));
				theWearerEmployment.getDistributionPoint().getCostCenter().setDescription(reSet.getString(col++));
				// The flag, delivery point and function columns are used only when the matching ID
				// was found in the fixed columns above.
				if (theWearerEmployment.getFlag() != null) {
					theWearerEmployment.getFlag().setFlagType(reSet.getShort(col++));
					theWearerEmployment.getFlag().setCode(reSet.getString(col++));
				} else {
					col++;
					col++;
				}
				if (theWearerEmployment.getDeliveryPoint() != null) {
					theWearerEmployment.getDeliveryPoint().setCode(reSet.getString(col++));
					theWearerEmployment.getDeliveryPoint().setActive("Y".equals(reSet.getString(col++)));
				} else {
					col++;
					col++;					
				}
				if (theWearerEmployment.getWearerFunction() != null) {
					theWearerEmployment.getWearerFunction().setCode(reSet.getString(col++));
					theWearerEmployment.getWearerFunction().setDescription(reSet.getString(col++));
				} else {
					col++;
					col++;										
				}
				// A dispenser brings six columns: code, description, and its delivery point's ID,
				// code, description and active flag.
				if (theWearerEmployment.getGarmentDispenser() != null) {
					theWearerEmployment.getGarmentDispenser().setCode(reSet.getString(col++));
					theWearerEmployment.getGarmentDispenser().setDescription(reSet.getString(col++));
					theWearerEmployment.getGarmentDispenser().setDeliveryPoint(new DeliveryPoint(reSet.getLong(col++)));
					theWearerEmployment.getGarmentDispenser().getDeliveryPoint().setCode(reSet.getString(col++));
					theWearerEmployment.getGarmentDispenser().getDeliveryPoint().setDescription(reSet.getString(col++));
					theWearerEmployment.getGarmentDispenser().getDeliveryPoint().setActive("Y".equals(reSet.getString(col++)));
					if (theWearer.isDummyForPool())
						// flag indicating if unique items other than from pool exist
						theWearerEmployment.setExistUniqueItemNonPool(pdWearerInventory.existsCOGQuantity(theWearerEmployment.getID()));
				} else {
					col++;
					col++;
					col++;
					col++;
					col++;
					col++;	
				}
				// A locker likewise brings six columns, read in the order locker, bank and then
				// delivery point details.
				if (theWearerEmployment.getLocker() != null) {
					theWearerEmployment.getLocker().setLocker(reSet.getString(col++));
					theWearerEmployment.getLocker().setBank(reSet.getString(col++));
					theWearerEmployment.getLocker().setDeliveryPoint(new DeliveryPoint(reSet.getLong(col++)));
					theWearerEmployment.getLocker().getDeliveryPoint().setCode(reSet.getString(col++));
					theWearerEmployment.getLocker().getDeliveryPoint().setDescription(reSet.getString(col++));
					theWearerEmployment.getLocker().getDeliveryPoint().setActive("Y".equals(reSet.getString(col++)));
				} else {
					col++;
					col++;	
					col++;
					col++;	
					col++;
					col++;					
				}
				// Inventories, actual price, default prices and, with a function, the count of
				// standard products not yet added are loaded by extra queries per employment; all
				// standard products count as added when that count is 0.
				theWearerEmployment.setWearerInventories(pdWearerInventory.getInfoCollectionExtended(
						theWearerEmployment.getID(), 
						theWearer.getCustomer().getID(), 
						false));
				theWearerEmployment.setActualPrice(pdWearerEmpPrice.getActualPrice(theWearerEmployment.getID()));
				theWearerEmployment.setDefaultPrices(genericLoadAll(theWearerEmployment.getID(), WearerEmpPrice.class));
				if (theWearerEmployment.getWearerFunction() != null) {
					theWearerEmployment.setAllStdProductsAdded(pdWearerInventory.getNoOfNotAddedProducts(
							theWearerEmployment.getWearerFunction().getID(),
							theWearer.getID(),
							theWearerEmployment.getSequenceNumber()) == 0);
					// The special minimum grade is read only with a function; without one, both
					// grade columns are skipped.
					long idq = reSet.getLong(col++);
					if (!reSet.wasNull()) {
						theWearerEmployment.getWearerFunction().setSpecialMinimumGrade(new QualityGrade(idq));
						theWearerEmployment.getWearerFunction().getSpecialMinimumGrade().setPriority(reSet.getInt(col++));
					} else
						col++;
				} else {
					col++;
					col++;
				}
				
				// The external locker's bank and code come from two scalar subselects, the last
				// two columns.
				id = reSet.getLong(col++);
				if (!reSet.wasNull())
				{	
					theWearerEmployment.setExternalLocker(new Locker(id));
					theWearerEmployment.getExternalLocker().setBank(reSet.getString(col++));
					theWearerEmployment.getExternalLocker().setLocker(reSet.getString(col++));
				}else{
					col++;
					col++;
				}
												
                // load main customer Delivery Point, this applies to wearer of sort customers only			
				if	(theWearer.getCustomer().getSortCustomer() != null) {
					long mainCustDelPoint =  getMainCustomerDeliveryPointID(theWearerEmployment.getID());
					if (mainCustDelPoint > 0)
						theWearerEmployment.setMainCustDeliveryPoint(new DeliveryPoint(mainCustDelPoint));
					else
						theWearerEmployment.setMainCustDeliveryPoint(null);			
				}
                			
				wearerEmployments.add(theWearerEmployment);
			}
			theWearer.setWearerEmployments(wearerEmployments);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(reSet, statement);
		}
		
		return theWearer;
	}


    /**
      * Method, to check or not is there embroidery/lettering for certain emblemtemplate 
      * @param IDs
      * @return
      * @throws obvatia.exceptions.ServerArchipelException
      */
     @Override
     public ArrayList checkForEmbroideryLettering(ArrayList IDs) throws ServerArchipelException
     {
         // Returns the IDs among the given emblem template IDs that have an embroidery or
         // lettering line ('Y', in any case) of emblem type 2. IDs must be Long objects. After a
         // handled error, the result collected so far is returned.
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         ArrayList result = new ArrayList();
         try
         {
             String sqlStatement =
                "SELECT distinct(etl.emblemtemplate_id) " +
                "FROM emblemtemplateline etl " +
                "WHERE etl.emblemtemplate_id IN ( " + getParams(IDs.size()) + " ) " +
                    "AND upper(etl.embroiderylettering) = 'Y' " +
                    "AND etl.emblemtype = ?";

             stmt = con.prepareStatement(sqlStatement);
             int index =0;
             for(int i=0;i<IDs.size();i++)
             {
                 ++index;
                 stmt.setLong(index,(Long)IDs.get(i));
             }

             ++index;
             // The emblem type follows the ID placeholders, for example at index 4 for three IDs.
             stmt.setInt (index, 2);

             rs = stmt.executeQuery();

             while (rs.next())
             {
                 result.add(rs.getLong(1));
             }
         }
         catch (Exception e)
         {
             ExceptionHandlerServer.handle(e);
         }
         finally
         {
             DbUtils.close(rs,stmt);
         }
         return result;
     }

    
    @Override
    public boolean createWearerEmploymentForLctTransaction(long customerID,
            Wearer wearer, long productID, Date deliveryDate, String transactionCode)
    throws ServerArchipelException {
        // Creates a new employment, with sequence 1 and placeholder ID -1, for a wearer arriving
        // through an LCT transaction, then creates its wearer inventory for the product. The
        // distribution point is the one of the customer's last department. The customer's
        // dispenser is used when one exists, otherwise the distribution point's delivery point.
        WearerEmployment weareremployment = new WearerEmployment(-1);
        weareremployment.setWearer(wearer);
        weareremployment.setSequenceNumber((short)1);
        boolean plpcFound = false;

        // set delivery info by last department of the customer
        long distibutionPointID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);
        weareremployment.setDistributionPoint(new DistributionPoint(distibutionPointID));
        genericLoadInfo(weareremployment.getDistributionPoint());
        long gdID = getGarmentDispenserForLctTransaction(customerID);
        // -1 means the customer has no usable dispenser.
        if (gdID == -1) {
            weareremployment.setDeliveryPoint(weareremployment.getDistributionPoint().getDeliveryPoint());
        } else {
            weareremployment.setGarmentDispenser(new GarmentDispenser(gdID));
            genericLoadInfo(weareremployment.getGarmentDispenser());
        }

        // create wearer employment
        create(weareremployment);

        // create wearer inventory
        ProductListPerCustomer plpc =
            pdProductListPerCustomer.getPLPCForLctTransaction(customerID, productID);
        // Without a product list entry, ServerArchipelException is thrown after the employment was
        // already created.
        if (plpc   != null) {
            pdWearerInventory.createOrUpdateWearerInventoryForLctTransaction(
                    weareremployment.getID(), productID,
                    plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                    transactionCode, deliveryDate
            );
            plpcFound = true;
        } else {
            throw new ServerArchipelException(getResourceBundle().getString("Not_imported_Reason4"));
        }
        return plpcFound;
    }

    @Override
    public boolean updateWearerEmploymentForLctTransaction(long customerID,
            long wearerID, long productID, Date deliveryDate, String transactionCode)
            throws ServerArchipelException {
            // Updates the wearer's sequence-1 link with the transaction code, then creates or
            // updates the inventory line for the product on that employment. When the wearer has
            // no sequence-1 employment, one is created through
            // createWearerEmploymentForLctTransaction.
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            String sqlStatement = null;
            boolean plpcFound = false;
            try {
                
                // The link's search name is overwritten with the transaction code for the wearer's
                // sequence-1 employment.
                sqlStatement = "UPDATE WEAREREMPLOYMENT_LINK WL SET WL.WEARERSEARCHNAME = ?, " +
                            "WL.SYSTEMUSER_ID = ?, " +
                            "WL.TIMESTAMP = ? " +
                    "WHERE WL.WEAREREMPLOYMENT_ID = (SELECT WE.WEAREREMPLOYMENT_ID FROM WEAREREMPLOYMENT WE, WEARER W " +
                                "WHERE WE.WEARER_ID=W.WEARER_ID AND WE.SEQUENCENUMBER = 1 AND W.WEARER_ID = ? )  ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setString(1, transactionCode);
                stmt.setLong(2, getSysUserID());
                stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                stmt.setLong(4, wearerID);
                int nrRows = stmt.executeUpdate();
                
                logger.debug("updateWearerEmploymentForLctTransaction, updated WEAREREMPLOYMENT_LINK for WEARER_ID=" + wearerID +
                ". NR rows updated = " + nrRows);

                String sqlString = "SELECT" + " WE.WEAREREMPLOYMENT_ID FROM WEAREREMPLOYMENT WE, WEARER W " +
                        "WHERE WE.WEARER_ID = W.WEARER_ID AND WE.SEQUENCENUMBER = 1";
                
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("W.WEARER_ID",1,Long.valueOf(wearerID),9);
                // The criteria supply the wearer condition to selectOneColumnGeneric, and -1 is
                // used when no ID comes back.
                long id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);          

                if (id == -1) {
                    Wearer w = new Wearer(wearerID);
                    genericLoadInfo(w);
                    return createWearerEmploymentForLctTransaction(customerID,
                            w, productID, deliveryDate, transactionCode);
                }

                ProductListPerCustomer plpc = 
                    pdProductListPerCustomer.getPLPCForLctTransaction(customerID, productID);
                if (plpc   != null) {
                    pdWearerInventory.createOrUpdateWearerInventoryForLctTransaction(
                            id, productID,
                            plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                            transactionCode, deliveryDate
                    );
                    plpcFound = true;
                } else {
                    throw new ServerArchipelException(getResourceBundle().getString("Not_imported_Reason4"));
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(stmt);
            }
            return plpcFound;
        
    }



    // returns -1 when the customer has no garment dispenser
    public long getGarmentDispenserForLctTransaction(long customerID) throws ServerArchipelException
    {
        // Returns the highest dispenser ID of the customer, provided the customer has a
        // customer-dispenser row. nvl turns no dispenser into -1, and the default of -1 covers no
        // row at all. Only dispensers with a delivery point join.
        long id = -1;
        String sqlString =  "SELECT nvl(MAX(GD.GARMENTDISPENSER_ID), -1) " +
                "  FROM CUSTOMER C " +
                    "  LEFT OUTER JOIN(GARMENTDISPENSER GD " +
                        "  JOIN DELIVERYPOINT DEP1 ON DEP1.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID)"
                            + " ON GD.CUSTOMER_ID = C.CUSTOMER_ID, CUSTOMERGARMENTDISPENSER CG " +
            " WHERE C.CUSTOMER_ID = CG.CUSTOMER_ID " ;
        
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("C.CUSTOMER_ID",1,Long.valueOf(customerID),9);
        id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
        return id;
    }  

    @Override
    public WearerEmployment loadWEBudgetInfo(long wempID) throws ServerArchipelException
    {
        // Reads the budget figures for one employment, or null when the wearer is not active
        // today, the employment has no function, or an error was handled. The actual and reserved
        // budgets come from GetActualWearerBudget for today. The annual increase is the function's
        // annual wearer budget.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WearerEmployment weareremployment = null;
        try
        {
            // The due date falls in the year after the week-year of the budget change date, or of
            // today when no change date is set. When addannualbudget is 0, it takes the month and
            // day of the wearer's active date; otherwise the first of January. Example: a change
            // date in year Y with addannualbudget 0 gives year Y+1 on the wearer's start month and
            // day.
            String sqlStatement =
                "select we.weareremployment_id,\n" +
                "       wf.wearerfunction_id,\n" +
                "       wf.annualwearerbudget,\n" +
                "       we.garmentsbudgetchangedate,\n" +
                "       GetActualWearerBudget(we.weareremployment_id, sysdate, sysdate)\n" +
                "       .actualbudget,\n" +
                "       GetActualWearerBudget(we.weareremployment_id, sysdate, sysdate)\n" +
                "       .actualreserved,\n" +
                "       case\n" +
                "         when we.garmentsbudgetchangedate is null then\n" +
                "            (case \n" +
                "              when wf.addannualbudget = 0 then\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(sysdate)) + 1,\n" +
                        "                                    getMonthAsVarchar(w.dateactive),\n" +
                        "                                    getDayAsVarchar(w.dateactive))\n"+
                "              else\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(sysdate)) + 1,'1','1')\n" +
                "            end)      \n" +
                "         else\n" +
                "           (case \n" +
                "              when wf.addannualbudget = 0 then\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(we.garmentsbudgetchangedate)) + 1,\n" +
                        "                                 getMonthAsVarchar(w.dateactive),\n" +
                        "                                 getDayAsVarchar(w.dateactive))\n"+
                "              else\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(we.garmentsbudgetchangedate)) + 1,'1','1')\n" +
                "            end)\n" +
                "       end duedate\n" +
                "  from wearer w, weareremployment we, wearerfunction wf\n" +
                " where w.wearer_id = we.wearer_id\n" +
                "   and we.wearerfunction_id = wf.wearerfunction_id\n" +
                "   and sysdate between w.dateactive and w.dateinactive\n" +
                "   and we.weareremployment_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,wempID);
            
            
            rs = stmt.executeQuery();
            
            int idx = 1;
            if (rs.next())
            {
                long id = rs.getLong(idx++);
                weareremployment = new WearerEmployment(id);
                id = rs.getLong(idx++);
                if (rs.wasNull())
                {
                    weareremployment.setWearerFunction(null);
                }
                else
                {
                    weareremployment.setWearerFunction(new WearerFunction(id));
                }
                // The inner join on wearerfunction makes a function always present here, so its
                // budget column is always read.
                if (weareremployment.getWearerFunction()!=null)
                {
                    weareremployment.getWearerFunction().setAnnualWearerBudget(rs.getInt(idx++));
                    weareremployment.setAnnualBudgetIncrease(weareremployment.getWearerFunction().getAnnualWearerBudget());
                }
                else
                {
                    idx++;
                }
                
                weareremployment.setGarmentsBudgetChangeDate(rs.getDate(idx++));
                weareremployment.setActualBudget(rs.getInt(idx++));
                weareremployment.setReservedBudget(rs.getInt(idx++));
                weareremployment.setAnnualBudgetDueDate(rs.getDate(idx++));
               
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
        return weareremployment;
    }

    /**
      * Find main customer deliverypoint_id for certain wearer employment using garmentdispenser/locker/deliverypoint entities 
      * @param wearerEmpID
      * @return
      * @throws obvatia.exceptions.ServerArchipelException
      */
     @Override
     public long getMainCustomerDeliveryPointID(long wearerEmpID) throws ServerArchipelException
     {
         // Returns the main customer delivery point behind the employment's dispenser, else its
         // own delivery point, else its locker; -1 when none applies, when the chosen point has no
         // main customer delivery point, or after a handled error.
         Connection con = null;
         PreparedStatement stmt = null;
         ResultSet rs = null;
     
         con = Transaction.getConnection();
     
         try
         {
             String sqlStatement =
                     "select \n" +
                     "  (case \n" +
                     "  when w.garmentdispenser_id is not null then \n\n" +
                     "     (select dp.maincustomerdeliverypoint_id from deliverypoint dp, garmentdispenser gd where dp.deliverypoint_id = gd.deliverypoint_id \n" +
                             "            and w.garmentdispenser_id = gd.garmentdispenser_id)\n" +
                     "  when w.deliverypoint_id is not null then \n" +
                     "          (select dp.maincustomerdeliverypoint_id from deliverypoint dp where dp.deliverypoint_id = w.deliverypoint_id )\n" +
                     "  \n" +
                     "  when w.locker_id is not null then\n" +
                     "     (select dp.maincustomerdeliverypoint_id from deliverypoint dp, locker l where l.deliverypoint_id = dp.deliverypoint_id and l.locker_id = w.locker_id)           \n" +
                     "            \n" +
                     "            \n" +
                     "  end )\n" +
                     "from weareremployment w \n" +
                     "where w.weareremployment_id = ?";
     
             stmt = con.prepareStatement(sqlStatement);
     
             int idx=1;
             stmt.setLong(idx, wearerEmpID);
     
             rs = stmt.executeQuery();
     
             long id = -1;
     
             if(!rs.next())
                 return -1;
     
             id = rs.getLong(1);
             if(rs.wasNull())
                 return -1;
     
             return id;
         }
         catch(Exception e)
         {
             ExceptionHandlerServer.handle(e);
         }
         finally
         {
             DbUtils.close(rs,stmt);
         }
         return -1;
     }

    @Override
    public List<Long> getWEForABSStandardInitialUpload(long customerID,
            String minGD, String maxGD, int selectedInterfaceType, int selectedSeqNo) throws ServerArchipelException {
                // Returns the employment IDs of active, non-pool wearers of the customer whose
                // dispenser code lies in the range, for the given interface and sequence number,
                // ordered by wearer number. Active means a start date on or before today and an
                // end date strictly after today.
                Connection con = Transaction.getConnection();
                PreparedStatement stmt = null;
                ResultSet rs = null;
                List<Long> result = new ArrayList<Long>();
                Date currentDate = new Date(System.currentTimeMillis());
                try{
                    String sqlStatement =
                            "select we.weareremployment_id \n" +
                            "  from weareremployment we, wearer w, garmentdispenser gd, customergarmentdispenser cgd \n" +
                            " where we.wearer_id = w.wearer_id \n" +
                            "   and w.customer_id = ? \n" +
                            "   and we.garmentdispenser_id is not null \n" +
                            "   and we.garmentdispenser_id = gd.garmentdispenser_id \n" +
                            "   and gd.code >= ? \n" +
                            "   and gd.code <= ? " +
                    "   and w.dateactive <= ? \n" +
                    "   and w.dateinactive > ? \n" +
                    "   and cgd.customer_id = w.customer_id " +
                    "   and cgd.interface = ? and cgd.sequencenumber = ? " +
                    		"\t\tand GD.SEQUENCENUMBER = ? " +
                    "   and w.dummyforpool = 'N' order by w.wearernumber ";

                    stmt = con.prepareStatement(sqlStatement);

                    int index = 1;
                    stmt.setLong(index++, customerID);
                    stmt.setString(index++, minGD);
                    stmt.setString(index++, maxGD);
                    stmt.setDate(index++, currentDate);
                    stmt.setDate(index++, currentDate);
                    stmt.setInt(index++, selectedInterfaceType);
                    stmt.setInt(index++, selectedSeqNo);
                    // The selected sequence number is bound both for the customer's dispenser
                    // setting and for the dispenser.
                    stmt.setInt(index, selectedSeqNo);

                    rs = stmt.executeQuery();

                    while(rs.next()){
                        result.add(rs.getLong(1));
                    }
                }catch(Exception e){
                    ExceptionHandlerServer.handle(e);
                }finally{
                    DbUtils.close(rs,stmt);
                }
                return result;
    }

    @Override
    public List<Long> getPoolItemForExportGarments(long customerID,
            String minGD, String maxGD, Date fromIssueDate, Date toIssueDate, int selectedInterfaceType, int selectedSeqNo) throws ServerArchipelException {
        // Returns the IDs of pool items of the customer in the session's business unit whose
        // distribution point has an employment with a dispenser in the code range, optionally
        // limited by issue dates, ordered by product code, size code and primary ID.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> result = new ArrayList<Long>();
        Date currentDate = new Date(System.currentTimeMillis());
        try{
            String sqlStatement =
                    "select ui.uniqueitem_id \n" +
                    "  from uniqueitem          ui, \n" +
                    "       uniqueitemfixedinfo uif, \n" +
                    "       distributionpoint   dp, \n" +
                    "       department          d, \n" +
                    "       weareremployment    we, \n" +
                    "       garmentdispenser    gd, \n" +
					"\t\t\t\tcustomergarmentdispenser cgd," +
                    "       product p, \n" +
                    "       sizedefinition sd \n" +
                    " where ui.uniqueitem_id = uif.uniqueitem_id \n" +
                    "   and ui.poolitem = ? \n" +
                    "   and ui.distributionpoint_id = dp.distributionpoint_id \n" +
                    "   and dp.department_id = d.department_id \n" +
                    "   and d.customer_id = ?\n" +
                    "   and ui.businessunit_id = ? \n" +
                    "   and we.garmentdispenser_id = gd.garmentdispenser_id \n" +
                    "   and we.distributionpoint_id = dp.distributionpoint_id \n" +
                    "   and gd.code >= ? \n" +
                    "   and gd.code <= ? \n" +

                    "";
                // Each issue-date bound is added and bound independently, so either may be given
                // on its own.
                boolean fromIsNull = fromIssueDate == null;
                if(!fromIsNull){
                    sqlStatement +=
                            "   and uif.lastissuedate >= ? \n";
                }
                boolean toIsNull = toIssueDate == null;
                if(!toIsNull){
                    sqlStatement +=
                    "   and uif.lastissuedate <= ? \n";
                }

                sqlStatement += "   and cgd.interface = ? " +
						"   and cgd.sequencenumber = ? " +
						"   and gd.sequencenumber = ? " +
						"   and ui.product_id = p.product_id \n" +
                    "   and ui.sizedefinition_id = sd.sizedefinition_id \n" +
                    " order by p.code, sd.code, ui.primaryid";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // poolitem = 1 selects the pool items.
            stmt.setInt(index++, 1);
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setString(index++, minGD);
            stmt.setString(index++, maxGD);
            
            if(!fromIsNull){
                stmt.setDate(index++, fromIssueDate);
            }
            if(!toIsNull){
                stmt.setDate(index++, toIssueDate);
            }
            stmt.setInt(index++, selectedInterfaceType);
			stmt.setInt(index++, selectedSeqNo);
			stmt.setInt(index++, selectedSeqNo);

            rs = stmt.executeQuery();

            while(rs.next()){
                result.add(rs.getLong(1));
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs,stmt);
        }
        return result;
    }

    @Override
    public List<UniqueItemNonPool> getGarmentsInCirculationForABSStandardInitExport(long customerID,
            String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate, boolean includeAssigned, int selectedInterfaceType, int selectedSeqNo)
            throws ServerArchipelException {
        // Same selection as getGarmentsInCirculation, additionally filtered on the customer's
        // dispenser setting sequence and the dispenser's sequence, ordered by product, size and
        // primary ID, and carrying the dispenser's secondary ID setting. Returns null after a
        // handled error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            String sqlStatement =
                    getSqlStatementForGarmentsInCirculationForABSStandardInitExport(fromIssueDate, includeAssigned, selectedSeqNo);

            stmt = con.prepareStatement(sqlStatement);

            // Binds follow the builder's text: customer, code range, interface, the sequence
            // number twice, today twice, then the status and date values of the chosen variant.
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setString(index++, minGDCode);
            stmt.setString(index++, maxGDCode);
            stmt.setLong(index++, selectedInterfaceType);
			stmt.setLong(index++, selectedSeqNo);
			stmt.setLong(index++, selectedSeqNo);
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setDate(index++, new Date(System.currentTimeMillis()));

            if (fromIssueDate!=null){
                if (!includeAssigned){
                    stmt.setString(index++, "20");
                    stmt.setDate(index++, fromIssueDate);
                    stmt.setDate(index++, toIssueDate);
                }
                else {
                    stmt.setString(index++, "20");
                    stmt.setString(index++, "30");
                    stmt.setDate(index++, fromIssueDate);
                    stmt.setDate(index++, toIssueDate);
                }
            }
            else {
                if (!includeAssigned){
                    stmt.setString(index++, "20");
                }
                else {
                    stmt.setString(index++, "20");
                    stmt.setString(index++, "30");
                }
            }

            rs = stmt.executeQuery();

            List<UniqueItemNonPool> all = new ArrayList<UniqueItemNonPool>();
            UniqueItemNonPool ui;

            while(rs.next()){
                ui = new UniqueItemNonPool();
                ui.setWearerEmployment(new WearerEmployment());
                ui.getWearerEmployment().setWearer(new Wearer());
                ui.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(1));
                ui.getWearerEmployment().getWearer().setDummyForPool("Y".equals(rs.getString(9)));
                ui.getWearerEmployment().getWearer().setSearchName(rs.getString(11));
                ui.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(16));
                ui.setProduct(new Product());
                ui.setSizeDefinition(new SizeDefinition());
                ui.getProduct().setCode(rs.getString(2));
                ui.setPrimaryID(rs.getString(3));
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(4));
                ui.getSizeDefinition().setCode(rs.getString(5));
                ui.getWearerEmployment().setGarmentDispenser(new GarmentDispenser());
                ui.getWearerEmployment().getGarmentDispenser().setDispenserNumber(rs.getInt(6));
                ui.getWearerEmployment().getGarmentDispenser().setCode(rs.getString(13));
                ui.getWearerEmployment().getGarmentDispenser().setUseSecondaryID("Y".equals(rs.getString(19)));
                ui.setWashesTotal(rs.getInt(7));
                ui.setSecondaryID(rs.getString(8));
                ui.setGarmentSequenceNumber(rs.getInt(10));
                ui.setWearerInventory(new WearerInventory());
                ui.getWearerInventory().setPersonalizedGarment("Y".equals(rs.getString(12)));
                ui.getProduct().setLegacyProductCode(rs.getString(14));
                ui.getSizeDefinition().setLegacySizeCode(rs.getString(15));
                ui.setCustomerOwned("Y".equals(rs.getString(17)));
                ui.setPoolItem(rs.getInt(18));
                all.add(ui);
            }
            return all;
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs,stmt);
        }
        // Reached only after a handled exception; a null list then signals the failure.
        return null;
    }


	private String getSqlStatementForGarmentsInCirculationForABSStandardInitExport(Date fromIssueDate, boolean includeAssigned,
			int selectedSeqNo) {
		String sqlStatement = "select E.WEARERNUMBER,\n" + "       F.CODE,\n" + "       A.PRIMARYID,\n"
				+ "       C.LASTISSUEDATE,\n" + "       G.CODE,\n" + "       V.DISPENSERNUMBER,\n" + "       A.WASHESTOTAL,\n"
				+ "       S.SECONDARYID,\n" + "       E.DUMMYFORPOOL,\n" + "       T.INTERFACE,\n" + "       E.SEARCHNAME,\n"
				+ "       WI.PERSONALIZEDGARMENT,\n" + "       V.CODE,\n" + "       F.LEGACYPRODUCTCODE,\n"
				+ "       G.LEGACYSIZECODE,\n" + "       E.CUSTOMEREMPLOYEENUMBER,\n" + "       A.CUSTOMEROWNED,\n"
				+ "       A.POOLITEM,\n" + "       V.USESECONDARYID\n"
				+ "  from UNIQUEITEM A\n"
				+ "  left outer join SECONDARYUNIQUEITEM S\n"
				+ "    on S.UNIQUEITEM_ID = A.UNIQUEITEM_ID, UNIQUEITEMNONPOOL B,\n"
				+ " UNIQUEITEMFIXEDINFO C, WEAREREMPLOYMENT D, WEARER E, PRODUCT F,\n"
				+ " SIZEDEFINITION G, STATUS H, GARMENTDISPENSER V,\n"
				+ " CUSTOMERGARMENTDISPENSER T, WEARERINVENTORY WI\n"
				+ " where A.UNIQUEITEM_ID = B.UNIQUEITEM_ID\n"
				+ "   and B.UNIQUEITEM_ID = C.UNIQUEITEM_ID\n"
				+ "   and B.WEAREREMPLOYMENT_ID = D.WEAREREMPLOYMENT_ID\n"
				+ "   and D.GARMENTDISPENSER_ID = V.GARMENTDISPENSER_ID\n"
				+ "   and D.WEARER_ID = E.WEARER_ID\n"
				+ "   and A.PRODUCT_ID = F.PRODUCT_ID\n"
				+ "   and A.SIZEDEFINITION_ID = G.SIZEDEFINITION_ID\n"
				+ "   and A.STATUS_ID = H.STATUS_ID\n"
				+ "   and WI.WEARERINVENTORY_ID = B.WEARERINVENTORY_ID\n"
				+ "   and E.CUSTOMER_ID = ?\n"
				+ "   and T.CUSTOMER_ID = E.CUSTOMER_ID\n"
				+ "   and V.CODE >= ?\n"
				+ "   and V.CODE <= ?\n"
				+ "   and T.INTERFACE = ? and T.sequencenumber = ? and V.sequencenumber = ?\n"
				+ "   and E.DATEACTIVE <= ?\n"
				+ "   and E.DATEINACTIVE >= ?\n";

		if (fromIssueDate != null) {
			if (!includeAssigned) {
				sqlStatement += " and H.CODE = ? and C.LASTISSUEDATE >= ? and C.LASTISSUEDATE <= ?\n";
			} else {
				sqlStatement += " and (H.CODE = ? or H.CODE = ?) and ((C.LASTISSUEDATE is null) or (C.LASTISSUEDATE >= ? and C.LASTISSUEDATE <= ?))\n";
			}
		} else {
			if (!includeAssigned) {
				sqlStatement += " and H.CODE = ?\n";
			} else {
				sqlStatement += " and (H.CODE = ? or H.CODE = ?)\n";
			}
		}
		sqlStatement += "order by F.CODE, G.CODE, A.PRIMARYID ";
		return sqlStatement;
	}

	@Override
	public int getOnlyRentOrSalesItemForDepartment(ArrayList wearerEmpIDs) throws ServerArchipelException {
		// Returns the rent/sales setting shared by the departments of the given employments. A
		// null or empty list gives 0, as does a handled error.
		Connection con = Transaction.getConnection();
		if (wearerEmpIDs == null) {
			return 0;
		}
		if (wearerEmpIDs.isEmpty()) {
			return 0;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select d.onlyrentorsalesitems\n"
					+ "from weareremployment we, distributionpoint dp, department d\n"
					+ "where we.distributionpoint_id = dp.distributionpoint_id\n" + "and dp.department_id = d.department_id\n"
					+ "and we.weareremployment_id in  (" + getParams(wearerEmpIDs.size()) + ")\n" + "order by d.departmentnumber ";

			stmt = con.prepareStatement(sqlStatement);
			for (int i = 0; i < wearerEmpIDs.size(); i++) {
				stmt.setLong(i + 1, (Long) wearerEmpIDs.get(i));
			}
			rs = stmt.executeQuery();

			// -1 when the departments of the given employments disagree
			boolean firstTime = true;
			int onlyRentSalesItems = -1;
			int prevOnlyRentSalesItems = -1;
			// Example: values 1, 1 and 2 return -1 at the third row; 1 and 1 return 1; no rows
			// leave the initial -1.
			while (rs.next()) {
				onlyRentSalesItems = rs.getInt(1);
				if (firstTime) {
					prevOnlyRentSalesItems = onlyRentSalesItems;
				}

				if (prevOnlyRentSalesItems != onlyRentSalesItems) {
					return -1;
				}
				firstTime = false;
			}
			return onlyRentSalesItems;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);

		}
	}

	@Override
	public WearerEmployment getFirstWearerEmploymentForWearer(long wearerID) throws ServerArchipelException {
		// Takes the lowest employment ID, not the lowest sequence number, together with the
		// wearer's number and name; null when the wearer has none.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment wEmp = null;
		try {

			String sqlStatement = " select min(we.weareremployment_id), w.wearernumber, w.fullname\n"
					+ "  from weareremployment we, wearer w\n" + " where we.wearer_id = w.wearer_id\n"
					+ "   and we.wearer_id = ? \n" + " group by w.wearernumber, w.fullname";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, wearerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;

				wEmp = new WearerEmployment(rs.getLong(idx++));
				wEmp.setWearer(new Wearer(wearerID));
				wEmp.getWearer().setWearerNumber(rs.getLong(idx++));
				wEmp.getWearer().setFullName(rs.getString(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return wEmp;
		} finally {
			DbUtils.close(rs, stmt);

		}
		return wEmp;
	}

	@Override
	public long getFirstSequenceNumberWearerEmploymentForWearer(long wearerID) throws ServerArchipelException {
		// Returns the ID of the wearer's employment with sequence number 1, or -1 when there is
		// none.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long wEmp = -1;
		try {

			String sqlStatement = " SELECT WE.WEAREREMPLOYMENT_ID\n" + "  FROM WEAREREMPLOYMENT WE\n" + " WHERE WE.WEARER_ID = ?\n"
					+ "   AND WE.SEQUENCENUMBER = 1";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				wEmp = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return wEmp;
		} finally {
			DbUtils.close(rs, stmt);

		}
		return wEmp;
	}

	@Override
	public List<Set<Long>> fillWearerEmplAndInvData(ItemDispenseWebUserDTO webUserDTO, List<Long> distributionPointIds)
			throws ServerArchipelException {
		// Fills the web user DTO with the employments at the given distribution points of active
		// non-pool wearers that have active inventory lines with a maximum inventory above zero,
		// for active products on the customer's product list. Returns the set of product IDs and
		// the set of size IDs met. After a handled error the result list may still be empty.
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ItemDispenseWearerEmploymentDTO> wearerEmploymentList = new ArrayList<ItemDispenseWearerEmploymentDTO>();
		Set<Long> hsProduct = new HashSet<Long>();
		Set<Long> hsSize = new HashSet<Long>();
		List<Set<Long>> resultList = new ArrayList<Set<Long>>();
		ItemDispenseWearerEmploymentDTO prevWearer = new ItemDispenseWearerEmploymentDTO();
		prevWearer.setId(-1L);
		try {

			String sqlStatement = "select WE.WEAREREMPLOYMENT_ID, \r\n" + 
			"				W.WEARER_ID, \r\n" + 
			"       W.FULLNAME, \r\n" + 
			"       NVL((select WF.DESCRIPTION \r\n" + 
			"             from WEARERFUNCTION WF \r\n" + 
			"            where WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID), \r\n" + 
			"           ''), \r\n" + 
			"       WE.DISTRIBUTIONPOINT_ID, \r\n" + 
			"       WI.WEARERINVENTORY_ID, \r\n" + 
			"       WI.PRODUCT_ID, \r\n" + 
			"       WI.SIZEDEFINITION_ID, \r\n" + 
			"       WI.MAXINVENTORY \r\n" + 
			"  from WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI \r\n" + 
			" where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \r\n" + 
			"   and WE.WEARER_ID = W.WEARER_ID \r\n" + 
			"   and WI.MAXINVENTORY > 0 \r\n" + 
			"   and (W.DATEACTIVE <= sysdate and \r\n" + 
			"       (W.DATEINACTIVE is null or W.DATEINACTIVE > sysdate)) \r\n" + 
			"   and (WI.DATEACTIVE <= sysdate and \r\n" + 
			"       (WI.DATEINACTIVE is null or WI.DATEINACTIVE > sysdate)) \r\n" + 
			"		and W.DUMMYFORPOOL = ? \r\n" + 
			"		and exists (select 1\r\n" + 
			"          from PRODUCT P\r\n" + 
			"         where P.PRODUCT_ID = WI.PRODUCT_ID\r\n" + 
			"           and P.ACTIVE = ?)\r\n"
			 +
			"   and exists (select 1\r\n" + 
			"          from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
			"         where PLPC.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + 
			"           and PLPC.PRODUCT_ID = WI.PRODUCT_ID\r\n" + 
			
			"           and (PLPC.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID or\r\n" +
			"               PLPC.SIZEDEFINITION_ID = ?)\r\n" +
			"           and PLPC.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\r\n"        
			+  "           and PLPC.DATEINACTIVE > sysdate)   and "
					+ prepareConditionsForSqlInSplitted("WE.DISTRIBUTIONPOINT_ID", distributionPointIds, distributionPointIds.size())
					+ " order by WE.WEAREREMPLOYMENT_ID \r\n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The first two binds are the "Y" values for dummy-for-pool and active product; the
			// third is the size ID accepted in place of the line's own size.
			stmt.setString(idx++, "Y");
			stmt.setString(idx++, "Y");
			stmt.setLong(idx, pdSizeDefinition.getSizeStarID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				long wearerId = rs.getLong(idx++);
				// Rows come ordered by employment ID, so rows of one employment are adjacent; the
				// variable named wearerId holds the employment ID from column 1.
				if (wearerId != prevWearer.getId().longValue()) {
					ItemDispenseWearerEmploymentDTO wearer = new ItemDispenseWearerEmploymentDTO();
					wearer.setId(wearerId);
					wearer.setWearerId(rs.getLong(idx++));
					wearer.setWearerName(rs.getString(idx++));
					wearer.setWearerFunction(rs.getString(idx++));
					wearer.setDistributionPointId(rs.getLong(idx++));
					wearerEmploymentList.add(wearer);
					prevWearer = wearer;
				} else {
					// same employment as the previous row: skip its columns
					idx += 4;
				}
				long wearerInventoryID = rs.getLong(idx++);
				// An inventory line is added to the current employment DTO, and its product and
				// size IDs are added to the sets.
				if (!rs.wasNull()) {
					ItemDispenseWearerInventoryDTO wi = new ItemDispenseWearerInventoryDTO();
					wi.setId(wearerInventoryID);
					wi.setProductId(rs.getLong(idx++));
					wi.setSizeDefinitionId(rs.getLong(idx++));
					wi.setMaxInventory(rs.getInt(idx++));
					hsProduct.add(wi.getProductId());
					hsSize.add(wi.getSizeDefinitionId());
					prevWearer.getWearerInventories().add(wi);
				}
			}
			// The result list holds the product ID set first and the size ID set second.
			webUserDTO.setWearerEmploymentList(wearerEmploymentList);
			resultList.add(hsProduct);
			resultList.add(hsSize);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return resultList;
		} finally {
			DbUtils.close(rs, stmt);

		}
		return resultList;
	}

	@Override
	public boolean existChargedLossUniqueItems(long wearerEmploymentID) throws ServerArchipelException {
		// True when any non-pool unique item of the employment was charged for loss on an invoice
		// line of type 9 whose header has the status with type "IN" and code "1"; false otherwise
		// or after a handled error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =

					" select 1 \n" + "  from UNIQUEITEMNONPOOL   UINP, \n" + "       UNIQUEITEMFIXEDINFO UIFI, \n"
							+ "       INVOICELINE         IL, \n" + "       INVOICEHEADER       IH, \n"
							+ "       INVOICELINETYPE     ILT \n" + " where UINP.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID \n"
							+ "   and UIFI.LOSSCHARGEINVOICELINE_ID = IL.INVOICELINE_ID \n"
							+ "   and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID \n"
							+ "   and IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID \n" + "   and ILT.TYPE = ? \n"
							+ "   and IH.STATUS_ID = ? \n" + "   and UINP.CHARGEDFORLOSS = ? \n"
							+ "   and UINP.WEAREREMPLOYMENT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 9);
			stmt.setLong(index++, appServerCache.getStatusID("IN", "1", getSession().getLocale()));
			stmt.setString(index++, "Y");
			stmt.setLong(index++, wearerEmploymentID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;

		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean existChargedLossNonUniqueItems(long wearerEmploymentID) throws ServerArchipelException {
		// Same check as for unique items, for the non-unique items on the employment's inventory
		// lines.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =

					" select 1 \n" + "  from NONUNIQUEITEM   NUI, \n" + "       WEARERINVENTORY WI, \n"
							+ "       INVOICELINE     IL, \n" + "       INVOICEHEADER   IH, \n" + "       INVOICELINETYPE ILT \n"
							+ " where NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID \n"
							+ "   and NUI.LOSSCHARGEINVOICELINE_ID = IL.INVOICELINE_ID \n"
							+ "   and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID \n"
							+ "   and IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID \n" + "   and ILT.TYPE = ? \n"
							+ "   and IH.STATUS_ID = ? \n" + "   and NUI.CHARGEDFORLOSS = ? \n"
							+ "   and WI.WEAREREMPLOYMENT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 9);
			stmt.setLong(index++, appServerCache.getStatusID("IN", "1", getSession().getLocale()));
			stmt.setString(index++, "Y");
			stmt.setLong(index++, wearerEmploymentID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;

		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getWearerEmploymentsForWearerFunction(long wearerFunctionID, long customerID)
			throws ServerArchipelException {
		// Lists the employments, with wearer IDs, of the customer's wearers not yet inactive that
		// have the given function. Returns null when the query fails before the list exists.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement =
					"select we.weareremployment_id, wr.wearer_id "
							+ " from wearer wr, weareremployment we "
							+ "where wr.customer_id = ? "
							+ "  and wr.dateinactive > sysdate "
							+ "  and we.wearer_id = wr.wearer_id "
							+ "  and we.wearerfunction_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, wearerFunctionID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				long wearerEmployemntId = rs.getLong(idx++);
				WearerEmployment we = new WearerEmployment(wearerEmployemntId);
				long wearerId = rs.getLong(idx++);
				Wearer wr = new Wearer(wearerId);
				we.setWearer(wr);
				al.add(we);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public List<DTOCodeDouble> getWearerEmploymentsForLockerAndProductSortGroup(long customerId, String lockerCodeEnding,
			String productSortGroupCode, Date routeDate) throws ServerArchipelException {
		List<DTOCodeDouble> result = new ArrayList<DTOCodeDouble>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Lockers match on the last three characters of their code. For each wearer and
			// locker, the lowest employment ID is returned.
			String sqlStatement = "select min(WE.WEAREREMPLOYMENT_ID), " + "       W.WEARERNUMBER, " + "       W.FULLNAME, "
					+ "       L.LOCKER " + "  from WEARER W " + "  join WEAREREMPLOYMENT WE "
					+ "    on WE.WEARER_ID = W.WEARER_ID " + "  join WEARERINVENTORY WI "
					+ "    on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " + "  join PRODUCT P "
					+ "    on WI.PRODUCT_ID = P.PRODUCT_ID " + "  join PRODUCTSORTGROUP PS "
					+ "    on PS.PRODUCTSORTGROUP_ID = P.PRODUCTSORTGROUP_ID " + "  join LOCKER L "
					+ "    on L.LOCKER_ID = WE.LOCKER_ID " + " where W.CUSTOMER_ID = ? " + "   and PS.CODE = ? "
					+ "   and SUBSTR(L.LOCKER, -3) = ? " + " group by W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, L.LOCKER ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerId);
			stmt.setString(index++, productSortGroupCode);
			stmt.setString(index++, lockerCodeEnding);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// DTOCodeDouble receives employment ID, full name, locker code and wearer number,
				// in that order.
				DTOCodeDouble dto = new DTOCodeDouble(rs.getLong(1), rs.getString(3), rs.getString(4), rs.getLong(2));
				result.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}



	@Override
	public WearerEmployment getWearerDetailsForTemporaryAssignPoolGarments(
			long wearerEmploymentID)
		throws ServerArchipelException {

		// Loads the delivery point, function and locker details used for a temporary pool garment
		// assignment, or null when the employment does not exist.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment wearerEmployment = null;

		try {
			// The delivery point code and description come from the employment's own delivery
			// point, else its locker's, else its dispenser's.
			String sqlStatement = "select (case\r\n" +
								  "         when DP1.DELIVERYPOINT_ID is not null then\r\n" +
								  "          DP1.CODE\r\n" +
								  "         when DP2.DELIVERYPOINT_ID is not null then\r\n" +
								  "          DP2.CODE\r\n" +
								  "         when DP3.DELIVERYPOINT_ID is not null then\r\n" +
								  "          DP3.CODE\r\n" +
								  "       end) as DELIVERYPOINT_CODE,\r\n" +
								  "       (case\r\n" +
								  "         when DP1.DELIVERYPOINT_ID is not null then\r\n" +
								  "          DP1.DESCRIPTION\r\n" +
								  "         when DP2.DELIVERYPOINT_ID is not null then\r\n" +
								  "          DP2.DESCRIPTION\r\n" +
								  "         when DP3.DELIVERYPOINT_ID is not null then\r\n" +
								  "          DP3.DESCRIPTION\r\n" +
								  "       end) as DELIVERYPOINT_DESCRIPTION,\r\n" +
								  "       WF.WEARERFUNCTION_ID,\r\n" +
								  "       WF.CODE,\r\n" +
								  "       WF.DESCRIPTION,\r\n" +
								  "       L.LOCKER_ID,\r\n" +
								  "       L.BANK,\r\n" +
								  "       L.LOCKER,\r\n" +
								  "       LTL.LOCKERTRACKINGIDLINK_ID,\r\n" +
								  "       LTL.LOCKERTRACKINGID\r\n" +
								  "  from WEAREREMPLOYMENT WE\r\n" +
								  "  left outer join DELIVERYPOINT DP1\r\n" +
								  "    on DP1.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID\r\n" +
								  "  left outer join(LOCKER L\r\n" +
								  "  join DELIVERYPOINT DP2\r\n" +
								  "    on L.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) on L.LOCKER_ID = WE.LOCKER_ID\r\n" +
								  "  left outer join(GARMENTDISPENSER GD\r\n" +
								  "  join DELIVERYPOINT DP3\r\n" +
								  "    on GD.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID\r\n" +
								  "  left join WEARERFUNCTION WF\r\n" +
								  "    on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID\r\n" +
								  "  left join LOCKER L\r\n" +
								  "    on L.LOCKER_ID = WE.LOCKER_ID\r\n" +
								  "  left join LOCKERTRACKINGIDLINK LTL\r\n" +
								  "    on L.LOCKERTRACKINGIDLINK_ID = LTL.LOCKERTRACKINGIDLINK_ID\r\n" +
								  " where WE.WEAREREMPLOYMENT_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, wearerEmploymentID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				// Function and locker objects are created even when the outer joins found nothing;
				// getLong then gives ID 0 and the texts are null.
				wearerEmployment = new WearerEmployment(
					wearerEmploymentID);
				wearerEmployment.setDeliveryPoint(
					new DeliveryPoint());
				wearerEmployment.getDeliveryPoint().setCode(
					rs.getString(index++));
				wearerEmployment.getDeliveryPoint().setDescription(
					rs.getString(index++));
				wearerEmployment.setWearerFunction(
					new WearerFunction(rs.getLong(index++)));
				wearerEmployment.getWearerFunction().setCode(
					rs.getString(index++));
				wearerEmployment.getWearerFunction().setDescription(
					rs.getString(index++));
				wearerEmployment.setLocker(
					new Locker(rs.getLong(index++)));
				wearerEmployment.getLocker().setBank(
					rs.getString(index++));
				wearerEmployment.getLocker().setLocker(
					rs.getString(index++));
				wearerEmployment.getLocker().setLockerTrackingIdLink(
					new LockerTrackingIdLink(rs.getLong(index++)));
				wearerEmployment.getLocker().getLockerTrackingIdLink(
					).setLockerTrackingId(
						rs.getString(index++));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return wearerEmployment;
	}

	@Override
	public long getCustomerIdForWearerEmployment(
			long wearerEmploymentId)
		throws ServerArchipelException {
		// Returns the customer ID of the employment's wearer, or -1 when there is none.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long customerId = -1;
		try {
			String sqlStatement = "select W.CUSTOMER_ID" +
								  "   from WEAREREMPLOYMENT WE" +
								  "   join WEARER W" +
								  "     on W.WEARER_ID = WE.WEARER_ID" +
								  "  where WE.WEAREREMPLOYMENT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				customerId = rs.getLong(1);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return customerId;
	}

	@Override
	public List<DTOWearerEmployment> getWearerEmpsForCustomerAndProducts(
			long customerId, List<Long> prodIds,
			boolean isWearerDataForCustomerOnly)
		throws ServerArchipelException {
		// Lists one DTO per employment and inventory line of the customer, optionally for the
		// given products, with wearer basics, the distribution point's cost center and the locker.
		List<DTOWearerEmployment> dtoWearerEmployments = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select  WE.WEAREREMPLOYMENT_ID, \r\n" +
								  "       WE.SEQUENCENUMBER, \r\n" +
								  "       W.WEARER_ID, \r\n" +
								  "       W.REMARK,\r\n" +
								  "       W.DATEINACTIVE,\r\n" +
								  "       W.WEARERNUMBER,\r\n" +
								  "       W.FULLNAME,\r\n" +
								  "       W.SEARCHNAME,\r\n" +
								  "       W.DATEACTIVE,\r\n" +
								  "       WI.WEARERINVENTORY_ID,\r\n" +
								  "       WI.PRODUCT_ID,\r\n" +
								  "       WI.SIZEDEFINITION_ID,\r\n" +
								  "       WI.FINISHINGMETHOD_ID,\r\n" +
								  "       DISTPOINT.COSTCENTER_ID, \r\n" +
								  "       LL.LOCKER_ID,\r\n" +
								  "       LL.BANK,\r\n" +
								  "       LL.LOCKER,\r\n" +
								  "       LL.LOCKERSTATUS\r\n" +
								  "  from WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI, DISTRIBUTIONPOINT DISTPOINT, LOCKER LL \r\n" +
								  " where W.CUSTOMER_ID = ? \r\n" +
								  "   and W.WEARER_ID = WE.WEARER_ID \r\n" +
								  "   and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID \r\n" +
								  "   and WE.DISTRIBUTIONPOINT_ID = DISTPOINT.DISTRIBUTIONPOINT_ID \r\n" +
								  "   and WE.LOCKER_ID = LL.LOCKER_ID(+) \r\n";
			// The product filter is added only for a non-empty product list.
			if (prodIds != null && prodIds.size() > 0) {
				sqlStatement += "   and " + prepareConditionsForSqlInSplitted(
					"WI.PRODUCT_ID", prodIds, prodIds.size()) + "\n";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				DTOWearerEmployment dtoWearerEmp = new DTOWearerEmployment(
					rs.getLong(index++));
				dtoWearerEmp.setSequenceNumber(rs.getShort(index++));
				dtoWearerEmp.setDTOWearer(new DTOWearer(
					rs.getLong(index++), rs.getString(index++), rs.getDate(
						index++), rs.getLong(index++), rs.getString(
							index++), rs.getString(index++), rs.getDate(
						index++)));
				DTOWearerInventorySmall dtoWearerInventorySmall = new DTOWearerInventorySmall(
					rs.getLong(index++));
				dtoWearerInventorySmall.setProduct(new DTOCode(
					rs.getLong(index++), null));
				dtoWearerInventorySmall.setSizeDefinition(new DTOCode(
					rs.getLong(index++), null));
				dtoWearerInventorySmall.setFinishingMethod(new DTOCode(
					rs.getLong(index++), null));
				// The small employment DTO reuses the employment ID from column 1.
				DTOWearerEmploymentSmall dtoWearerEmploymentSmall = new DTOWearerEmploymentSmall(
					rs.getLong(1));
				long idCenter = rs.getLong(index++);
				dtoWearerEmploymentSmall.setDistributionPointCostCenter(
					new DTOCode(idCenter, "" + idCenter));
				dtoWearerInventorySmall.setWearerEmployment(
					dtoWearerEmploymentSmall);
				dtoWearerEmp.setDtoWearerInventorySmall(dtoWearerInventorySmall);
				Locker locker = new Locker(rs.getLong(index++));
				locker.setBank(rs.getString(index++));
				locker.setLocker(rs.getString(index++));
				locker.setLockerStatus(rs.getShort(index));
				dtoWearerEmp.setLockerObj(locker);
				// With isWearerDataForCustomerOnly, a DTO already in the list, as judged by its
				// equals, is not added again.
				if (isWearerDataForCustomerOnly
					&& !dtoWearerEmployments.contains(dtoWearerEmp)) {
					dtoWearerEmployments.add(dtoWearerEmp);
				}
				if (!isWearerDataForCustomerOnly) {
					dtoWearerEmployments.add(dtoWearerEmp);
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return dtoWearerEmployments;
	}

	@Override
	public WearerEmployment getWearerEmploymentForWearerTempAssignment(
			long wearerID)
		throws ServerArchipelException {

		// Returns the wearer's sequence-1 employment that has a dispenser, with its distribution
		// point ID, or null.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = null;

		try {
			String sqlStatement = "select WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID\r\n" +
								  "  from WEAREREMPLOYMENT \r\n" +
								  " where WEARER_ID = ?\r\n" +
								  "   and GARMENTDISPENSER_ID is not null" +
								  "   and SEQUENCENUMBER = 1 ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				we = new WearerEmployment(rs.getLong(1));
				we.setDistributionPoint(
					new DistributionPoint(
						rs.getLong(2)));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return we;
	}

	@Override
	public WearerEmployment getWearerEmploymentForWorkOrder(long workOrderID)
		throws ServerArchipelException {

		// A work order's link ID is joined directly to the employment ID, which works because
		// createLink gives each link row its employment's ID.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = null;

		try {
			String sqlStatement = "select WE.WEAREREMPLOYMENT_ID, WE.GARMENTDISPENSER_ID\n" +
								  "  from WORKORDER W join WEAREREMPLOYMENT WE on W.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\n" +
								  " where W.WORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i, workOrderID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				// i was 1 for the bind, and now reads column 1 and then column 2.
				we = new WearerEmployment(rs.getLong(i++));
				final long garmentdispenserID = rs.getLong(i);
				if (!rs.wasNull()) {
					we.setGarmentDispenser(
							new GarmentDispenser(garmentdispenserID));
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return we;
	}

	@Override
	public DTOUniqueItemConvertItemsOwnedProp getInfoForUniqueItemConvertOwnedProp(long uniqueItemId)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The DTO is returned even when no row matches, then holding only the item ID.
		DTOUniqueItemConvertItemsOwnedProp dtoUniqueItem = new DTOUniqueItemConvertItemsOwnedProp(uniqueItemId);
		try {
			String sqlStatement = "select W.WEARERNUMBER, \n" +
								  "       W.FULLNAME, \n" +
								  "       W.DATEACTIVE, \n" +
								  "       W.DATEINACTIVE, \n" +
								  "       UINP.WEARERINVENTORY_ID, \n" +
								  "       WE.WEAREREMPLOYMENT_ID, \n" +
								  "       WI.PRODUCT_ID, \n" +
								  "       WI.SIZEDEFINITION_ID, \n" +
								  "     WE.DISTRIBUTIONPOINT_ID, \n" +
								  "     P.CODE, \n" +
								  "       SD.CODE \n" +
								  "  from WEAREREMPLOYMENT WE \n" +
								  "  join WEARER W \n" +
								  "    on W.WEARER_ID = WE.WEARER_ID \n" +
								  "  join UNIQUEITEMNONPOOL UINP \n" +
								  "    on UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \n" +
								  "  join WEARERINVENTORY WI \n" +
								  "    on WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID \n" +
								  "  join PRODUCT P \n" +
								  "    on P.PRODUCT_ID = WI.PRODUCT_ID \n" +
								  "  join SIZEDEFINITION SD \n" +
								  "    on SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID \n" +
								  " where UINP.UNIQUEITEM_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				dtoUniqueItem.setWearerNumber(rs.getLong(idx++));
				dtoUniqueItem.setWearerName(rs.getString(idx++));
				dtoUniqueItem.setDateActive(rs.getDate(idx++));
				dtoUniqueItem.setDateInactive(rs.getDate(idx++));
				dtoUniqueItem.setWearerInventoryId(rs.getLong(idx++));
				dtoUniqueItem.setWearerEmploymentId(rs.getLong(idx++));
				dtoUniqueItem.setProductId(rs.getLong(idx++));
				dtoUniqueItem.setSizeDefinitionId(rs.getLong(idx++));
				dtoUniqueItem.setDistributionPointId(rs.getLong(idx++));
				dtoUniqueItem.setProductCode(rs.getString(idx++));
				dtoUniqueItem.setSizeDefinitionCode(rs.getString(idx));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return dtoUniqueItem;
	}

	@Override
	public boolean existsUniqueOrNonUniqueItemForWearerEmployment(long wearerEmploymentId)
		throws ServerArchipelException {
		// True when the employment has any non-pool unique item or any non-unique item on its
		// inventory lines.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existsItemsForEmployment = false;
		try {
			String sqlStatement = "select WEMP.WEAREREMPLOYMENT_ID, \n" +
								  "       (select count(1) \n" +
								  "          from UNIQUEITEMNONPOOL UIN \n" +
								  "         where UIN.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID), \n" +
								  "       (select count(1) \n" +
								  "          from NONUNIQUEITEM NUI, WEARERINVENTORY WI \n" +
								  "         where NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID \n" +
								  "           and WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) \n" +
								  "  from WEAREREMPLOYMENT WEMP \n" +
								  " where WEMP.WEAREREMPLOYMENT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, wearerEmploymentId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				idx = 2;
				int noOfUniqueItemNonPool = rs.getInt(idx++);
				int noOfNonUniqueItem = rs.getInt(idx);
				existsItemsForEmployment = noOfNonUniqueItem > 0 || noOfUniqueItemNonPool > 0;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return existsItemsForEmployment;
	}
}
