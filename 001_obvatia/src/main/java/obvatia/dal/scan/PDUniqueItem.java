package obvatia.dal.scan;
import obvatia.bl.contract.ContractService;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.ors.IPDProductORPack;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem>
		implements IPDUniqueItem
{

	private ContractService contractService;
	private ScanService scanService;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDStatus pdStatus;
	private IPDCustomer pdCustomer;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDWearerInventory pdWearerInventory;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDLabelLayout pdLabelLayout;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDWearerEmploymentLink pdWearerEmploymentLink;
	private IPDProductORPack pdProductORPack;
	private IPDStockRoomLocation pdStockRoomLocation;
	private IPDUniqueORPack pdUniqueORPack;
	private IPDStop pdStop;
	private IPDRaggedItem pdRaggedItem;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDProduct pdProduct;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private static final Timestamp DEFAULT_TIMESTAMP = Timestamp.valueOf("1900-01-01 12:00:00");

	public static final int FLAG_TYPE_GARMENT = 1;
	public static final int FLAG_TYPE_WEARER = 2;
	public static final int FLAG_TYPE_ALL = 3;

	public static final int CREATE_UI = 1;
	public static final int UPDATE_UI = 2;
	public static final int DELETE_UI = 3;

	private static final String CREATELINK =
		"insert into UNIQUEITEM_LINK( " +
		"        UNIQUEITEM_LINK_ID, " +
		"        UNIQUEITEM_ID, " +
		"        RAGGEDITEM_ID, " +
		"        SYSTEMUSER_ID, " +
		"        TIMESTAMP) " +
		"    values ( ?, ?, null, ?, ? ) ";

	private static final String STORELINK =
		"UPDATE uniqueitem_link SET uniqueitem_id = ?," +
				"systemuser_id = ?, timestamp = ? WHERE uniqueitem_link_id = ? ";

	private static final String LOAD_MODIFICATIONS =
		"select UNIQUEITEM_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ? order by SEQUENCENUMBER";

	private static final String ADD_MODIFICATION =
		"insert into UNIQUEITEMMODIFICATION (UNIQUEITEM_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";

	private static final String DELETE_MODIFICATION =
		"delete from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ?";

	/**
	 * Upper bound on the number of records loaded in one go.
	 */
	public static final int maxRecordsLoad = 500;

	public PDUniqueItem(){
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from UNIQUEITEM where uniqueitem_id = ? for update";
		CREATE =
				"insert into UNIQUEITEM (uniqueitem_id, primaryid, idcodesequencenumber, statuschangedate, staychangedate, lastinscandate " +
				"\t, lastoutscandate, lastscandate, iteminfoupdatedate, poolitem, washestotal, repairstotal " +
				"\t, rewashtotal, customerowned, businessunit_id, status_id, prevstatus_id, prevstay_id " +
				"\t, stay_id, product_id, sizedefinition_id, finishingmethod_id, relatedcustomer_id, distributionpoint_id " +
				"\t, lastdistributionpoint_link_id, planneddeliverydate, deliveryfromstock, startrentfrom, unrelatedloan_id, systemuser_id " +
				"\t, timestamp, residualvalue, replacementprice, residualvalueamount, activestocklocation_id, leaseweeks " +
				"\t, lastweareremployment_link_id,currentuniquebundle_id, SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID " +
                ", batchnumber, EXPIRATIONDATE, LASTDELIVERYNOTENUMBER, REPLACEMENTWORKORDER_ID )" +
				" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
				"\t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
				"\t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
				"\t, ?, ?, ?, ?, ?, ?)" ;
		STORE =
						"update UNIQUEITEM set primaryid = ?, idcodesequencenumber = ?, statuschangedate = ?, staychangedate = ?, " +
						" \tlastinscandate = ?, lastoutscandate = ?, lastscandate = ?, iteminfoupdatedate = ?, poolitem = ?, washestotal = ?, " +
						" \trepairstotal = ?, rewashtotal = ?, customerowned = ?, businessunit_id = ?, status_id = ?, prevstatus_id = ?, " +
						" \tprevstay_id = ?, stay_id = ?, product_id = ?, sizedefinition_id = ?, finishingmethod_id = ?, relatedcustomer_id = ?, " +
						" \tdistributionpoint_id = ?, lastdistributionpoint_link_id = ?, planneddeliverydate = ?, deliveryfromstock = ?, startrentfrom = ?, unrelatedloan_id = ?, " +
						" \tsystemuser_id = ?, timestamp = ?, residualvalue = ?, replacementprice = ?, residualvalueamount = ?, activestocklocation_id = ?, " +
						" \tleaseweeks = ?, lastweareremployment_link_id = ?, currentuniquebundle_id = ?, " +
                        " SUBSTITUTEFORPRODUCT_ID = ?, SUBSTITUTEFORSIZEDEFINITION_ID = ?, SUBSTITUTEWORKORDERLINE_ID = ?, batchnumber = ? " +
                " , EXPIRATIONDATE = ?, LASTDELIVERYNOTENUMBER = ?, REPLACEMENTWORKORDER_ID = ? " +
                "  where uniqueitem_id = ?" ;
		LOAD =
						"select uniqueitem_id, primaryid, idcodesequencenumber, statuschangedate, staychangedate, lastinscandate " +
						"\t, lastoutscandate, lastscandate, iteminfoupdatedate, poolitem, washestotal, repairstotal " +
						"\t, rewashtotal, customerowned, businessunit_id, status_id, prevstatus_id, prevstay_id " +
						"\t, stay_id, product_id, sizedefinition_id, finishingmethod_id, relatedcustomer_id, distributionpoint_id " +
						"\t, lastdistributionpoint_link_id, planneddeliverydate, deliveryfromstock, startrentfrom, unrelatedloan_id, systemuser_id " +
						"\t, timestamp, residualvalue, replacementprice, residualvalueamount, activestocklocation_id, leaseweeks " +
						"\t, lastweareremployment_link_id, currentuniquebundle_id " +
                        " , SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID, batchnumber" +
                        ", EXPIRATIONDATE, LASTDELIVERYNOTENUMBER " +
                        " , REPLACEMENTWORKORDER_ID from UNIQUEITEM where uniqueitem_id = ? " ;
		REMOVE = "delete from UNIQUEITEM where uniqueitem_id = ?";
	}

	/**
	 * Each stay and status lookup below logs a failure and returns 0, so callers get 0 instead of
	 * an exception when the entry is missing.
	 */
	private long getStayAtCustomerID()
	{
		try
		{
			return appServerCache.getStayID(1, 20, getSession().getLocale());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
			return 0;
		}
	}

	private long getStayLateID()
	{
		try
		{
			return appServerCache.getStayID(1, 36, getSession().getLocale());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
			return 0;
		}
	}

	private long getStayRewashID()
	{
		try
		{
			return appServerCache.getStayID(1, 31, getSession().getLocale());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
			return 0;
		}
	}

	private long getStayRepairID()
	{
		try
		{
			return appServerCache.getStayID(1, 32, getSession().getLocale());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
			return 0;
		}
	}

	private long getStayInscanID()
	{
		try
		{
			return appServerCache.getStayID(1, 30, getSession().getLocale());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
			return 0;
		}
	}

	private long getStayCheckpointScanID()
	{
		try
		{
			return appServerCache.getStayID(1, 33, getSession().getLocale());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
			return 0;
		}
	}

	private long getStatusInStockID()
	{
		try
		{
			return appServerCache.getStatusID("UI", "10", getSession().getLocale());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
			return 0;
		}
	}

	@Override
    public long getStatusAssignedID()
	{
		try
		{
			return appServerCache.getStatusID("UI", "30", getSession().getLocale());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
			return 0;
		}
	}

	@Override
    public long getStatusInCirculationID()
	{
	    return getStatusInCirculationID(getSession());
	}

	/**
	 * Takes the session explicitly so it can be used where getSession() is not the one wanted;
	 * returns 0 when the status is not found.
	 */
	public long getStatusInCirculationID(Session session)
    {
		try
		{
			return appServerCache.getStatusID("UI", "20", session.getLocale());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
			return 0;
		}
	}

	private long getStayInStockroomID()
	{
		try
		{
			return appServerCache.getStayID(1, 10, getSession().getLocale());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
			return 0;
		}
	}

	@Override
	protected void actionsAfterCreatePO(UniqueItem obj) throws ServerArchipelException
	{
		UniqueItem uniqueitem = obj;
		// The fixed info row shares the item's ID, so the ID must be copied over after the item
		// has its ID and before the row is created.
		uniqueitem.getUniqueItemFixedInfo().setID(uniqueitem.getID());
		UniqueItemFixedInfo uniqueItemFixedInfo = uniqueitem.getUniqueItemFixedInfo();
		genericCreate(uniqueItemFixedInfo);

		// pool item value 2 marks a non pool item
		if (uniqueitem.getPoolItem() == 2)
		{
			UniqueItemNonPool uniqueitemnonpool = (UniqueItemNonPool) uniqueitem;
			genericCreate(uniqueitemnonpool);
		}

       // Modifications and flags are written after the main row because they reference the item
       // ID.
       storeAllModifications(uniqueitem);
       genericStoreAll(uniqueitem.getID(),uniqueitem.getAllUniqueItemFlags());

		// an item created in circulation and not owned by the customer is registered at creation
		if ((isLindstrom() || hasRENTBASEDONMAX()) && !isBDE())
		{
			if (uniqueitem.getStatus().getID() == getStatusInCirculationID())
			{
				if (!uniqueitem.isCustomerOwned())
				{
					if (isLindstrom())
					{
						triggerAfterInsertOrUpdateOrDeleteForLinstrom(uniqueitem.getID(), CREATE_UI);
						// Stops actionsAfterStorePO from triggering again for the same item in
						// this session.
						setMakeOnlyOnce(true);
					}
					else
					{
						triggerAfterInsertOrUpdateOrDelete(uniqueitem.getID(), CREATE_UI, DEFAULT_TIMESTAMP);
						setMakeOnlyOnce(true);
					}
				}
			}
		}

		// Gives the pending web service transaction the new item ID, and only when a customer is
		// set.
		if (databaseSettingsCache.isUseWebServices())
        {
		    if ((uniqueitem.getCustomer() != null) && (uniqueitem.getWebServiceTransaction() != null))
		    {
		        uniqueitem.getWebServiceTransaction().setRecordID(uniqueitem.getID());
		    }
        }
	}

	public void createLink(UniqueItem uniqueitem) throws ServerArchipelException
	{
		createLink(Transaction.getConnection(), uniqueitem, getSysUserID());
	}

	public void createLink(Connection con, UniqueItem uniqueitem, long sysUserID) throws ServerArchipelException
	{
		PreparedStatement stmt= null;
		try {
			stmt = con.prepareStatement(CREATELINK);
			createLink(stmt, uniqueitem, sysUserID);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Only binds the parameters; the caller executes the statement, so it can be reused for
	 * batches. Parameters 1 and 2 are both the item ID.
	 */
	public void createLink(PreparedStatement stmt,UniqueItem uniqueitem, long sysUserID) throws SQLException
	{
		stmt.setLong(1, uniqueitem.getID());
		stmt.setLong(2, uniqueitem.getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
	}

	// puts the old values into the session for the trigger after store
	private void actionsBeforeStore(UniqueItem obj) throws ServerArchipelException
	{
        setUIOldValuesForTriggerAfterStore(obj.getID());
	}


	@Override
	protected void actionsAfterStorePO(UniqueItem obj) throws ServerArchipelException
	{
		UniqueItem uniqueitem = obj;
		UniqueItemFixedInfo uniqueItemFixedInfo = uniqueitem.getUniqueItemFixedInfo();
		genericStore(uniqueItemFixedInfo);

		// Pool item value 2 marks a non pool item; its extra row may not exist yet, for example
		// when the item was turned non pool later, so it is created instead of updated.
		if (uniqueitem.getPoolItem() == 2)
		{
			UniqueItemNonPool uniqueitemnonpool = (UniqueItemNonPool) uniqueitem;
			if (uniqueItemNonPoolExists(uniqueitem.getID()))
				genericStore(uniqueitemnonpool);
			else
				genericCreate(uniqueitemnonpool);
		}

        storeAllModifications(uniqueitem);
        genericStoreAll(uniqueitem.getID(),uniqueitem.getAllUniqueItemFlags());

        // Skipped when creation or an earlier trigger already registered the item in this session,
        // so one item is not counted twice.
        if (!isMakeOnlyOnce())
        {
		    triggerAfterStore(uniqueitem);
        }
        // Keeps the business unit of the secondary item row equal to the one just stored on the
        // item.
        if (hasSecondaryId(uniqueitem.getID()))
        {
            updateSecondaryIDBU(uniqueitem.getID(), uniqueitem.getBusinessUnit().getID());
        }
	}

	private boolean hasSecondaryId(long uniqueItemID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        // Only existence matters, so the first row is enough.
        String sqlStatement = "select 1 from SECONDARYUNIQUEITEM where UNIQUEITEM_ID = ?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            return rs.next();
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
	public void setUIOldValuesForTriggerAfterStore(long objId) throws ServerArchipelException
    {
		//put old values into session for trigger after store
        if(!(isBDE() || hasRENTBASEDONMAX() || isLindstrom()))
            return;

        Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = Transaction.getConnection();

			stmt = con.prepareStatement("select UI.STATUS_ID, UI.STATUSCHANGEDATE, UI.LASTSCANDATE, UI.LASTINSCANDATE," +
					" UI.CUSTOMEROWNED from UNIQUEITEM UI where UI.UNIQUEITEM_ID = ?");
	        stmt.setLong(1, objId);
	        rs = stmt.executeQuery();
	        if (rs.next())
	        {
	        	//load old values for special triggers
		        setSessionVariable("statusIDOld", rs.getLong(1));
		        Timestamp oldStatusChangeDate = rs.getTimestamp(2);
		        // A null status change date is stored as DEFAULT_TIMESTAMP so the date comparisons
		        // in the triggers never see null.
		        if (rs.wasNull())
	        	{
		        	setSessionVariable("statusChangeDateOld", DEFAULT_TIMESTAMP);
            		setSessionVariable("returnFromCustomerDateOld", DEFAULT_TIMESTAMP);
            	}
            	else
            	{
		        	setSessionVariable("statusChangeDateOld", oldStatusChangeDate);
		        	setSessionVariable("returnFromCustomerDateOld", getReturnFromCustomerDateOld(objId, oldStatusChangeDate));
            	}
				setSessionVariable("lastScanDateOld", rs.getTimestamp(3));
				setSessionVariable("lastInScanDateOld", rs.getTimestamp(4));
				setSessionVariable("customerOwnedOld", "Y".equals(rs.getString(5)));
	        }
        }
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

    }

	@Override
	public void triggerAfterStore(UniqueItem uniqueitem) throws ServerArchipelException
	{
		// Runs only with RENTBASEDONMAX and not BDE; in every other setup nothing is registered on
		// store.
		if(!(hasRENTBASEDONMAX() && !isBDE()))
			return;

        // For Lindstrom every store is passed on as an update and the flag is set so the same item
        // is not triggered twice.
        if (isLindstrom())
        {
            triggerAfterInsertOrUpdateOrDeleteForLinstrom(uniqueitem.getID(), UPDATE_UI);
            setMakeOnlyOnce(true);
            return;
        }

        if (uniqueitem.isCustomerOwned())
            return;

        // Defaults to 0 when the old values were never loaded, which never equals the circulation
        // status, so an item with no prior values counts as newly put into circulation.
        long statusIDOld = getSessionVariableLongType("statusIDOld", 0);

        // An item moving into circulation is registered as created with DEFAULT_TIMESTAMP as the
        // return date; the flag is reset afterward so later stores still trigger.
        if ((uniqueitem.getStatus().getID() == getStatusInCirculationID()) &&
                statusIDOld != getStatusInCirculationID())
        {

            triggerAfterInsertOrUpdateOrDelete(uniqueitem.getID(), CREATE_UI, DEFAULT_TIMESTAMP);
            setMakeOnlyOnce(false);
        }
        // Only the move from circulation back to stock counts as a return; other status changes
        // register nothing.
        if ((statusIDOld == getStatusInCirculationID())&&
                (uniqueitem.getStatus().getID() == getStatusInStockID()))
        {
            // Set only by setUIOldValuesForTriggerAfterStore, and DEFAULT_TIMESTAMP when the
            // stored date was null, so it is non-null whenever the old status could be read.
            Timestamp statusChangeDateOld = (Timestamp) getSessionVariable("statusChangeDateOld");
            // compare with now if the new status change date is not set
            final boolean isStatusChangeDateOldToday =
                ABSDateUtils.compareSQLDates(new java.sql.Date(statusChangeDateOld.getTime()),
                                            uniqueitem.getStatusChangeDate() != null ?
                                            new java.sql.Date(uniqueitem.getStatusChangeDate().getTime()) :
                                            new java.sql.Timestamp(System.currentTimeMillis())) == 0;

            // A same-day return is passed on with DEFAULT_TIMESTAMP, and any other return with the
            // return-from-customer date.
            if (isStatusChangeDateOldToday)
            {
                triggerAfterInsertOrUpdateOrDelete(uniqueitem.getID(), -1, DEFAULT_TIMESTAMP);
                setMakeOnlyOnce(true);
            }
            else
            {
                triggerAfterInsertOrUpdateOrDelete(uniqueitem.getID(), -1, getReturnFromCustomerDate());
                setMakeOnlyOnce(true);
            }
        }

	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        if (isLindstrom())
        {
            //a uniqueitem is deleted
        	triggerAfterInsertOrUpdateOrDeleteForLinstrom(id, DELETE_UI);
        }
        else if (isBDE() || hasRENTBASEDONMAX())
        {
        	// Loads the stored status, dates and ownership into the session before the row is
        	// gone, because the return check below reads them back from there.
        	setUIOldValuesForTriggerAfterStore(id);
            //if there was a return, then register this return
            long statusIDOld = getSessionVariableLongType("statusIDOld", 0);
            // This unboxing throws if setUIOldValuesForTriggerAfterStore found no row or returned
            // early, because customerOwnedOld is then never set.
            boolean isCustomerOwned = (Boolean) getSessionVariable("customerOwnedOld");
    		if ((statusIDOld == getStatusInCirculationID()) && !isCustomerOwned)
    		{
        		Timestamp statusChangeDateOld = (Timestamp) getSessionVariable("statusChangeDateOld");
        		// Uses the current time as the reference here, since the item leaves circulation
        		// at the moment of removal rather than at a stored status change.
        		setSessionVariable("returnFromCustomerDateOld", getReturnFromCustomerDateOld(id, currentTime));

        		// Only the calendar dates are compared, so a return on the same day as the status
        		// change counts as today and gets DEFAULT_TIMESTAMP instead of the return date.
        		final boolean isStatusChangeDateOldToday =
                    ABSDateUtils.compareSQLDates(new java.sql.Date(statusChangeDateOld.getTime()),
                                                 new java.sql.Date(currentTime.getTime())) == 0;

                if (isStatusChangeDateOldToday)
                {
                    triggerAfterInsertOrUpdateOrDelete(id, -1, DEFAULT_TIMESTAMP);
                }
                else
                {
                    triggerAfterInsertOrUpdateOrDelete(id, -1, getReturnFromCustomerDate());
                }
    		}
        }

    	//now the "normal" actionsBeforeRemove
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
        	String sqlStatement = "update UNIQUEITEM_LINK set UNIQUEITEM_ID = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ? " ;
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, getSysUserID());
        	stmt.setTimestamp(2, currentTime);
        	stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();
        }

        catch (Exception e)
        {
			ExceptionHandlerServer.handle(e);
        }
        finally
        {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

}
