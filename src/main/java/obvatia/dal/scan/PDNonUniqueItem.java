/*
 * Reads and writes NONUNIQUEITEM rows through JDBC on the connection held by Transaction, and maps
 * them to NonUniqueItem objects for the generic persistence base class. The constructor supplies
 * the insert, update, load, delete and lock SQL that the base class runs, and createOrStore and
 * loadInfo bind and read those statements in column order. The other methods select items by
 * wearer inventory, work order, customer or invoice and change their flag, flag start date and
 * charged-for-loss state, using auto flags fetched by type number from appServerCache. The
 * rag-in-batch methods gather items, load each one, and pass it with customer, business unit,
 * employment and distribution point IDs to ScanProcedures through ragNonUniqueItem. Most methods
 * hand exceptions to ExceptionHandlerServer and, if that handler returns, fall through to a
 * default return value.
 */
package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.ReturnToStockNonUIPO;
import obvatia.bl.scan.ScanProcedures;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.dto.scan.RagInBatchSelectionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for NonUniqueItem rows. Every method works on Transaction.getConnection(), so
 * callers must run inside the transaction that owns that connection. Statements and result sets
 * are closed here, but the connection itself is never closed in this class.
 */
@Repository
public final class PDNonUniqueItem extends PersistenceDelegate<NonUniqueItem> implements IPDNonUniqueItem
{
	
	/**
	 * Called by the replacement branch of updateChargedForLoss to record the loss invoice line on
	 * the inventories whose items were charged there, so it must be set before that branch runs.
	 */
	private IPDWearerInventory pdWearerInventory;

	/**
	 * Flag type codes read from the rag selection. GARMENT filters on the item's own flag, WEARER
	 * on the wearer or wearer employment flag, and ALL on any of the three. Each filtered group
	 * adds a flag, from-date and to-date placeholder, giving 3, 6 or 9 placeholders.
	 */
	public static final int FLAG_TYPE_GARMENT = 1;
	public static final int FLAG_TYPE_WEARER = 2;
	public static final int FLAG_TYPE_ALL = 3;

	public static final int maxRecordsLoad = 20000;

	/**
	 * Checked for the MERCHANDISEBUYOUTCHARGE module before any MBYO start date is moved, both in
	 * updateNonUniqueItemFlagWhenReplaced and in actionsAfterStorePO.
	 */
	private SystemSettingsAndModulesMgr	systemSettingsAndModulesMgr;
	
	/**
	 * Resolves the flag linked to automatic flag 18 for updateNonUniqueItemFlagForCustomerID.
	 */
	private IPDAutomaticFlag pdAutomaticFlag;

	public PDNonUniqueItem()
	{
		// The placeholder order here is the binding order createOrStore uses on create: the new ID
		// first, then 16 data columns, 17 in all.
		CREATE				        = "insert into NONUNIQUEITEM "+
											"(	nonuniqueitem_id, issuedate, sequencenumber, reasoncode_id, "+
											" 	wearerinventory_id, flag_id "+
											"	, flagstartdate, startrentdate, freeitem, replacementworkorderline_id, "+
											" 	systemuser_id, timestamp  "+
											" 	, SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID, chargedforloss, "+
											" 	losschargeinvoiceline_id "+
											") values "+
											"( ?, ?, ?, ?, "+
											" ?, ? "+
											", ?, ?, ?, ?,"+
											" ?, ?  "+
											", ?, ?, ?, ?,"+
											" ? )";
		// Uses the same 16 data columns as CREATE, in the same order, with the item ID last. This
		// matches createOrStore when createOperation is false.
		STORE				        = "update NONUNIQUEITEM set "+
											" 	issuedate = ?, sequencenumber = ?, reasoncode_id = ?, wearerinventory_id = ?,  "+
											"	flag_id = ?, flagstartdate = ?, startrentdate = ?, freeitem = ?, replacementworkorderline_id = ?, "+
											" 	systemuser_id = ?, timestamp = ?,  "+
											"	SUBSTITUTEFORPRODUCT_ID = ?, SUBSTITUTEFORSIZEDEFINITION_ID = ?, SUBSTITUTEWORKORDERLINE_ID = ?, chargedforloss = ?, "+
											" 	losschargeinvoiceline_id = ?  "+
											" where nonuniqueitem_id = ?" ;
		// The column order differs from the select in getCollection. Here column 10 is
		// REPLACEMENTWORKORDERLINE_ID and columns 11 and 12 are user and timestamp, which is the
		// order loadInfo reads.
		LOAD				        = "select nonuniqueitem_id, issuedate, sequencenumber, reasoncode_id, wearerinventory_id, flag_id "+
											"	, flagstartdate, startrentdate, freeitem, replacementworkorderline_id, systemuser_id, timestamp  , "+
											" SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID, chargedforloss, "+
											" losschargeinvoiceline_id "+
											"from NONUNIQUEITEM "+
											"where nonuniqueitem_id = ? ";
		REMOVE				        = "delete from NONUNIQUEITEM where nonuniqueitem_id = ?";
		// Row-locking select used by lockAndGetUpdateInfo; it is set here so the null check in
		// that method passes.
		LOCK_AND_GET_UPD_INFO		= getLockAndGetUpdateInfo();
	}

	/**
	 * Selects all 17 columns and appends the criteria's WHERE text after 'WHERE 0=0', so the fixed
	 * prefix stays valid whether or not a condition exists. Bind values are set only when there is
	 * a condition, because the prefix has no placeholders of its own. Each row becomes a
	 * NonUniqueItem holding ID-only references; only the flag and the reason code are then filled
	 * through genericLoadInfo.
	 */
	@Override
	public ArrayList<NonUniqueItem> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{

		Connection         con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet           rs = null;
		ArrayList<NonUniqueItem> al = null;

		try{

			String sqlStatement =
					"SELECT NONUNIQUEITEM_ID,ISSUEDATE,SEQUENCENUMBER,REASONCODE_ID,WEARERINVENTORY_ID,FLAG_ID,FLAGSTARTDATE,STARTRENTDATE, FREEITEM, "+
					" SYSTEMUSER_ID,TIMESTAMP, replacementworkorderline_id  , SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID, "+
					" CHARGEDFORLOSS, losschargeinvoiceline_id FROM NONUNIQUEITEM WHERE 0=0 ";

			String sqlWhere = this.getSQLWhere(sc);

			if(sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND "+ sqlWhere);


			stmt = con.prepareStatement(sqlStatement);



			if(sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			// getFetchSize is only a driver hint and serves as the initial capacity. The list
			// grows as needed and stays empty when nothing matches.
			al = new ArrayList<NonUniqueItem>(rs.getFetchSize());

			while(rs.next()){


				// Column indexes follow this method's own select, where 10 and 11 are user and
				// timestamp and 12 is the replacement line, not the LOAD order.
				long nonUniqueItemID    							= rs.getLong(1);
				NonUniqueItem   nonuniqueitem				= new NonUniqueItem(nonUniqueItemID);

				nonuniqueitem.setIssueDate(rs.getDate(2));
				nonuniqueitem.setSequenceNumber(rs.getInt(3));

				// getLong returns 0 for SQL NULL, so wasNull, called right after each read,
				// decides between null and an ID-only reference. The check must directly follow
				// its own getLong, before the next column is read.
				long reasonCodeID    							= rs.getLong(4);

				if(rs.wasNull())
					nonuniqueitem.setReasonCode(null);
				else
					nonuniqueitem.setReasonCode(new ReasonCode(reasonCodeID));

				long wearerInventoryID    							= rs.getLong(5);

				if(rs.wasNull())
					nonuniqueitem.setWearerInventory(null);
				else
					nonuniqueitem.setWearerInventory(new WearerInventory(wearerInventoryID));

				long flagID    							= rs.getLong(6);

				if(rs.wasNull())
					nonuniqueitem.setFlag(null);
				else
					nonuniqueitem.setFlag(new Flag(flagID));

				nonuniqueitem.setFlagStartDate(rs.getDate(7));
				nonuniqueitem.setStartRentDate(rs.getDate(8));
				// The flag is stored as 'Y' or 'N'. Any other value, including NULL, reads as
				// false.
				nonuniqueitem.setFreeItem("Y".equals(rs.getString(9)));
				nonuniqueitem.setSystemUserID(rs.getLong(10));
				nonuniqueitem.setTimestamp(rs.getTimestamp(11));

				long replacementWorkOrderLineID    	= rs.getLong(12);

				if(rs.wasNull())
					nonuniqueitem.setReplacementWorkOrderLine(null);
				else
					nonuniqueitem.setReplacementWorkOrderLine(new WorkOrderLine(replacementWorkOrderLineID));

				long substituteProductID = rs.getLong(13);

				if(rs.wasNull())
					nonuniqueitem.setSubstituteProduct(null);
				else
					nonuniqueitem.setSubstituteProduct(new Product(substituteProductID));

				long substituteSizeDefinitionID = rs.getLong(14);

				if(rs.wasNull())
					nonuniqueitem.setSubstituteSizeDefinition(null);
				else
					nonuniqueitem.setSubstituteSizeDefinition(new SizeDefinition(substituteSizeDefinitionID));

				long substituteWorkOrderLineID = rs.getLong(15);

				if(rs.wasNull())
					nonuniqueitem.setSubstituteWorkOrderLine(null);
				else
					nonuniqueitem.setSubstituteWorkOrderLine(new WorkOrderLine(substituteWorkOrderLineID));


				// Fills the referenced flag and reason code from their own tables so callers get
				// their details. This costs up to two extra loads per row.
				if(nonuniqueitem.getFlag() != null)
					this.genericLoadInfo(nonuniqueitem.getFlag());
				this.genericLoadInfo(nonuniqueitem.getReasonCode());

				nonuniqueitem.setChargedForLoss("Y".equals(rs.getString(16)));


				// A loss charge line of 0 and a NULL one (which getLong reads as 0) both leave the
				// line unset. updateChargedForLossToNo writes 0 to clear it, so 0 means no line.
				long lossChargeInvoiceLineID		= rs.getLong(17);

				nonuniqueitem.setLossChargeInvoiceLine(lossChargeInvoiceLineID > 0 ? new InvoiceLineProduct(lossChargeInvoiceLineID): null);

				al.add(nonuniqueitem);


			}


		}catch(Exception e){
			// If the handler returns instead of throwing, the method returns the rows built so
			// far, or null if the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}

		return al;

	}

	/**
	 * Binds the item's ID into the LOAD statement and fills the same object in place. It throws a
	 * NO_DATA_FOUND SQLException when no row has that ID. Column 1 is the known ID and is not read
	 * back.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, NonUniqueItem po) throws Exception
	{

		ResultSet  rs = null;
		try{

			NonUniqueItem   nonuniqueitem              =  (NonUniqueItem)po;
			stmt.setLong(1, nonuniqueitem.getID());

			rs = stmt.executeQuery();

			if(!rs.next())
				throw  new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);

			nonuniqueitem.setIssueDate(rs.getDate(2));
			nonuniqueitem.setSequenceNumber(rs.getInt(3));

			long reasonCodeID    							= rs.getLong(4);

			if(rs.wasNull())
				nonuniqueitem.setReasonCode(null);
			else
				nonuniqueitem.setReasonCode(new ReasonCode(reasonCodeID));

			long wearerInventoryID    			= rs.getLong(5);

			if(rs.wasNull())
				nonuniqueitem.setWearerInventory(null);
			else
				nonuniqueitem.setWearerInventory(new WearerInventory(wearerInventoryID));

			long flagID    							= rs.getLong(6);

			if(rs.wasNull())
				nonuniqueitem.setFlag(null);
			else
				nonuniqueitem.setFlag(new Flag(flagID));


			nonuniqueitem.setFlagStartDate(rs.getDate(7));
			nonuniqueitem.setStartRentDate(rs.getDate(8));
			nonuniqueitem.setFreeItem("Y".equals(rs.getString(9)));

			// Column 10 is the replacement line in the LOAD column order, so user and timestamp
			// follow at 11 and 12.
			long replacementWorkOrderLineID = rs.getLong(10);

			if(rs.wasNull())
				nonuniqueitem.setReplacementWorkOrderLine(null);
			else
				nonuniqueitem.setReplacementWorkOrderLine(new WorkOrderLine(replacementWorkOrderLineID));

			nonuniqueitem.setSystemUserID(rs.getLong(11));
			nonuniqueitem.setTimestamp(rs.getTimestamp(12));

			long substituteProductID = rs.getLong(13);

			if(rs.wasNull())
				nonuniqueitem.setSubstituteProduct(null);
			else
				nonuniqueitem.setSubstituteProduct(new Product(substituteProductID));

			long substituteSizeDefinitionID = rs.getLong(14);

			if(rs.wasNull())
				nonuniqueitem.setSubstituteSizeDefinition(null);
			else
				nonuniqueitem.setSubstituteSizeDefinition(new SizeDefinition(substituteSizeDefinitionID));

			long substituteWorkOrderLineID = rs.getLong(15);

			if(rs.wasNull())
				nonuniqueitem.setSubstituteWorkOrderLine(null);
			else
				nonuniqueitem.setSubstituteWorkOrderLine(new WorkOrderLine(substituteWorkOrderLineID));



			nonuniqueitem.setChargedForLoss("Y".equals(rs.getString(16)));

			long lossChargeInvoiceLineID		= rs.getLong(17);

			nonuniqueitem.setLossChargeInvoiceLine(lossChargeInvoiceLineID > 0 ? new InvoiceLineProduct(lossChargeInvoiceLineID): null);


		}finally{
			// Only the result set is closed here; the statement belongs to the caller that
			// prepared LOAD.
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared binder for CREATE and STORE. The index advances with every bound value, so optional
	 * references can be bound as NUMERIC NULL without shifting later positions. On create, a new
	 * key from getTableNextID goes first and is returned. On store, the item ID goes last and 0 is
	 * returned. SYSTEMUSER_ID comes from sysUserID, and TIMESTAMP is always the current time
	 * rather than the object's own timestamp.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int rows;
		NonUniqueItem   nonuniqueitem = (NonUniqueItem)po;
		int index = 1;



		if(createOperation){
			// The key is drawn on the transaction's connection before the insert runs, so create
			// can return it to the caller.
			id = getTableNextID(Transaction.getConnection(),"NONUNIQUEITEM");
			stmt.setLong(index++,id);
		}

		stmt.setDate(index++,nonuniqueitem.getIssueDate());
		stmt.setInt(index++, nonuniqueitem.getSequenceNumber());

		if(nonuniqueitem.getReasonCode() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, nonuniqueitem.getReasonCode().getID());

		if(nonuniqueitem.getWearerInventory() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,nonuniqueitem.getWearerInventory().getID());

		if(nonuniqueitem.getFlag() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,nonuniqueitem.getFlag().getID());

		stmt.setDate(index++, nonuniqueitem.getFlagStartDate());
		stmt.setDate(index++, nonuniqueitem.getStartRentDate());
		// Booleans are written as 'Y' or 'N' to match the readers, which treat only 'Y' as true.
		stmt.setString(index++, nonuniqueitem.isFreeItem() == true ? "Y" :"N");

		if(nonuniqueitem.getReplacementWorkOrderLine() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++, nonuniqueitem.getReplacementWorkOrderLine().getID());

		stmt.setLong(index++,sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if(nonuniqueitem.getSubstituteProduct() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, nonuniqueitem.getSubstituteProduct().getID());

		if(nonuniqueitem.getSubstituteSizeDefinition() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, nonuniqueitem.getSubstituteSizeDefinition().getID());

		if(nonuniqueitem.getSubstituteWorkOrderLine() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, nonuniqueitem.getSubstituteWorkOrderLine().getID());

		stmt.setString(index++, nonuniqueitem.isChargedForLoss() ? "Y" : "N");

		if(nonuniqueitem.getLossChargeInvoiceLine() != null)
			stmt.setLong(index++, nonuniqueitem.getLossChargeInvoiceLine().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);

		// For STORE, the 17th placeholder is the key in the WHERE clause.
		if(!createOperation)
			stmt.setLong(index++, po.getID());


		rows = stmt.executeUpdate();



		// An update that touches no rows means no row has this ID, and it is reported as
		// NO_DATA_FOUND. Inserts are not row-checked.
		if(!createOperation && rows==0)
				throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);



		return id;


	}

	/**
	 * Create path; returns the ID generated in createOrStore.
	 */
	@Override
	public long create(PreparedStatement stmt, NonUniqueItem po, long sysUserID) throws Exception
	{
		return(this.createOrStore(stmt,po, sysUserID, true));
	}

	/**
	 * Store path; the 0 returned by createOrStore is dropped.
	 */
	@Override
	public void store(PreparedStatement stmt, NonUniqueItem po, long sysUserID) throws Exception
	{
		this.createOrStore(stmt,po, sysUserID, false);
	}


	/**
	 * Sets the flag and its start date on one item and stamps the session user and current time,
	 * leaving other columns alone. The row count is not checked, so an unknown ID passes silently.
	 * flagID is always bound as a number, so this method cannot set the flag to NULL.
	 */
	@Override
	public void updateFlag(long id, long flagID, Date startDate) throws ServerArchipelException
	{
		Connection         con = Transaction.getConnection();
		PreparedStatement  stmt = null;
		try{

			String sqlStatement = "update NONUNIQUEITEM set FLAG_ID = ?, FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONUNIQUEITEM_ID = ? ";


			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1,flagID);
			stmt.setDate(2, startDate);

			stmt.setLong(3, this.getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));

			stmt.setLong(5, id);

			stmt.executeUpdate();



		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(stmt);
		}

	}

	/**
	 * Only the wearerInventory property maps to a column. Any other name throws
	 * IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("wearerInventory")) {
			return "NONUNIQUEITEM.WEARERINVENTORY_ID";
		} else {
			throw new IllegalArgumentException("Wrong column property " + property);
		}
	}

	/**
	 * Returns, in ascending order, every sequence number one above an existing one whose successor
	 * is not yet used for the wearer inventory. Example: existing 1, 2 and 4 give 3 and 5; 2 is
	 * not returned because it is taken. A free slot below the smallest used number is never
	 * reported, so existing 2 and 3 give only 4. An inventory with no items yields an empty list.
	 */
	@Override
	public ArrayList getAvailableSequencesWI(long wearerInventoryID) throws ServerArchipelException
	{
		Connection         con = Transaction.getConnection();
		PreparedStatement  stmt = null;
		ResultSet         rs = null;

		try{

			String sqlStatement = "select NUI.SEQUENCENUMBER + 1 "+
												"from NONUNIQUEITEM NUI "+
											  "where NUI.WEARERINVENTORY_ID = ? "+
											  "and not exists  "+
											  "															   ("+
											  "															   select * "+
											  "															   from NONUNIQUEITEM NUI1 "+
											  "															   where NUI1.WEARERINVENTORY_ID = NUI.WEARERINVENTORY_ID  "+
											  "															   and NUI1.SEQUENCENUMBER = (NUI.SEQUENCENUMBER + 1) "+
											  "															   ) "+
											  "order by 1 ";



			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1,wearerInventoryID);

			rs = stmt.executeQuery();

			ArrayList al = new ArrayList(rs.getFetchSize());

			while(rs.next())
				al.add(rs.getInt(1));


			return al;


		}catch(Exception ex){
			// Null is returned when the handler does not throw.
			ExceptionHandlerServer.handle(ex);
			return null;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns every used sequence number for the wearer inventory in ascending order. Duplicates
	 * are kept because there is no DISTINCT.
	 */
	@Override
	public ArrayList getUsedSequencesWI(long wearerInventoryID) throws ServerArchipelException
	{
		Connection         con = Transaction.getConnection();
		PreparedStatement  stmt = null;
		ResultSet         rs = null;

		try{

			String sqlStatement = "select NUI.SEQUENCENUMBER "+
												"from NONUNIQUEITEM NUI "+
											  "where NUI.WEARERINVENTORY_ID = ? "+
											  "order by 1 ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1,wearerInventoryID);

			rs = stmt.executeQuery();

			ArrayList al = new ArrayList(rs.getFetchSize());

			while(rs.next())
				al.add(rs.getInt(1));


			return al;


		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Counts the items the rag-in-batch selection would pick for the session's current business
	 * unit. It uses the same joins and range filters as getNonUniqueItemsToRag, but binds every
	 * value. A range applies only when both ends are set: codes when non-null, numbers when above
	 * -1. The size range is nested inside the product range, so a size range on its own is
	 * ignored.
	 */
	@Override
	public int getCountOfNonUniqueItemsToRag(RagInBatchSelectionDTO selection)  throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			// The CUSTOMERACTIVITIES join keeps only items whose product group activity the
			// customer has at the processing business unit that is bound first.
			String sqlTables = "NONUNIQUEITEM, WEARERINVENTORY, WEAREREMPLOYMENT, WEARER, CUSTOMER, "
					+ "CUSTOMERACTIVITIES,  PRODUCT, PRODUCTGROUP, SIZEDEFINITION " ;

			String sqlWhere =  " NONUNIQUEITEM.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID "
					+ " and WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID "
					+ " and WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID "
					+ " and WEARER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
					+ " and WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID "
					+ " and WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID "
					+ " and CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
					+ " and PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "
					+ " and CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID "
					+ " and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? ";

			// Placeholders are appended in a fixed order that
			// bindVariablesForCountingNonUniqueItemsToRag must follow: unit, product codes, size
			// codes, customer, wearer, employment, department, flag triples, rag reason.
			if (selection.getMinProductCode() != null && selection.getMaxProductCode() != null) {

				sqlWhere += " and PRODUCT.CODE >= ? and PRODUCT.CODE <= ? ";

				if (selection.getMinSizeCode() != null && selection.getMaxSizeCode() != null) {
					sqlWhere += " and SIZEDEFINITION.CODE >= ? and SIZEDEFINITION.CODE <= ? ";
				}
			}

			if (selection.getMinCustomerNo() > -1 && selection.getMaxCustomerNo() > -1){
				sqlWhere += " and CUSTOMER.CUSTOMERNUMBER >= ? "
						+ " and CUSTOMER.CUSTOMERNUMBER <= ?";
			}

			if (selection.getMinWearerNo() > -1 && selection.getMaxWearerNo() > -1)
				sqlWhere += " and WEARER.WEARERNUMBER >= ? and WEARER.WEARERNUMBER <= ?";

			if (selection.getMinWearerEmpNo() > -1 && selection.getMaxWearerEmpNo() > -1) {

				sqlWhere += " and WEAREREMPLOYMENT.SEQUENCENUMBER >= ? "
						+ " and WEAREREMPLOYMENT.SEQUENCENUMBER <= ? ";
			}

			// Department filtering needs two more tables. They are added only here, so other
			// selections avoid the extra joins.
			if (selection.getMinDepartmentNo() > -1 && selection.getMaxDepartmentNo() > -1) {

				sqlTables += ", DEPARTMENT, DISTRIBUTIONPOINT ";
				sqlWhere += " and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
						+ " and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
						+ " and DEPARTMENT.DEPARTMENTNUMBER >= ? and DEPARTMENT.DEPARTMENTNUMBER <= ?";
			}

			sqlWhere += getFlagWhereClauseForRagInBatch(selection);

			// if the customer has rag reasons, only customers having the selected one are considered
			if (selection.getRagReason() != null) {
				// A customer passes when it has no CUSTOMERRAGREASON rows at all, or when one of
				// its rows is the bound rag reason. Example: a customer with reasons A and B
				// passes for A but not for C, and a customer with no reasons passes for any.
				sqlWhere += "   and (not exists (select 1 from CUSTOMERRAGREASON CRG where CRG.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) "
						+ "				 	or exists (select 1 from CUSTOMERRAGREASON CRG where CRG.RAGREASON_ID = ? and CRG.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) ";
			}

			// COUNT(1) always returns one row, so the single rs.next() before the read is enough.
			String sqlStatement = "select COUNT(1) from " + sqlTables + " where " + sqlWhere;

			stmt = con.prepareStatement(sqlStatement);

			bindVariablesForCountingNonUniqueItemsToRag(selection, stmt);

			rs = stmt.executeQuery();
			rs.next();

			return rs.getInt(1);

		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after a failure.
		return 0;
	}

	/**
	 * Returns the flag filter for the selection's flag type, or an empty string when no flag is
	 * chosen. Each branch assigns the whole string, so at most one applies. A type other than the
	 * three constants also gives an empty string.
	 */
	private String getFlagWhereClauseForRagInBatch(RagInBatchSelectionDTO selection) {
		String sqlFlag = "";
		if (selection.getFlag() == null) {
			return sqlFlag;
		}

		if (selection.getFlagType() == FLAG_TYPE_GARMENT)
			sqlFlag = " and NONUNIQUEITEM.FLAG_ID = ? "
					+ " and NONUNIQUEITEM.FLAGSTARTDATE >= ? "
					+ " and NONUNIQUEITEM.FLAGSTARTDATE <= ? ";

		if (selection.getFlagType() == FLAG_TYPE_WEARER) {
			// The wearer type matches when either the wearer or the wearer employment carries the
			// flag within the dates, which needs six placeholders.
			sqlFlag = " and ((WEARER.FLAG_ID = ? and WEARER.FLAGSTARTDATE >= ? and "
					+ "       WEARER.FLAGSTARTDATE <= ?) "
					+ "or (WEAREREMPLOYMENT.FLAG_ID = ? and "
					+ "       WEAREREMPLOYMENT.FLAGSTARTDATE >= ? and "
					+ "       WEAREREMPLOYMENT.FLAGSTARTDATE <= ?)) ";
		}

		if (selection.getFlagType() == FLAG_TYPE_ALL)
			sqlFlag = " and ((NONUNIQUEITEM.FLAG_ID = ? "
					+ "     and NONUNIQUEITEM.FLAGSTARTDATE >= ? "
					+ "     and NONUNIQUEITEM.FLAGSTARTDATE <= ? ) or "
					+ "       (WEARER.FLAG_ID = ? and WEARER.FLAGSTARTDATE >= ? and "
					+ "       WEARER.FLAGSTARTDATE <= ?) or (WEAREREMPLOYMENT.FLAG_ID = ? and "
					+ "       WEAREREMPLOYMENT.FLAGSTARTDATE >= ? and "
					+ "       WEAREREMPLOYMENT.FLAGSTARTDATE <= ?))";

		return sqlFlag;
	}

	/**
	 * Binds in exactly the order the count SQL was assembled. The index is shared across all
	 * blocks, so a skipped filter moves every later value down by its two or three slots.
	 */
	private void bindVariablesForCountingNonUniqueItemsToRag(RagInBatchSelectionDTO selection, PreparedStatement stmt)
			throws SQLException {
		int index = 1;

		// The first placeholder is always the processing business unit, and it comes from the
		// session, not from the selection.
		stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getID());
		if (selection.getMinProductCode() != null && selection.getMaxProductCode() != null) {

			stmt.setString(index++, selection.getMinProductCode());
			stmt.setString(index++, selection.getMaxProductCode());

			if (selection.getMinSizeCode() != null && selection.getMaxSizeCode() != null) {

				stmt.setString(index++, selection.getMinSizeCode());
				stmt.setString(index++, selection.getMaxSizeCode());
			}
		}

		if (selection.getMinCustomerNo() > -1 && selection.getMaxCustomerNo() > -1) {

			stmt.setLong(index++, selection.getMinCustomerNo());
			stmt.setLong(index++, selection.getMaxCustomerNo());
		}

		if (selection.getMinWearerNo() > -1 && selection.getMaxWearerNo() > -1) {
			stmt.setLong(index++, selection.getMinWearerNo());
			stmt.setLong(index++, selection.getMaxWearerNo());
		}

		if (selection.getMinWearerEmpNo() > -1 && selection.getMaxWearerEmpNo() > -1) {
			stmt.setLong(index++, selection.getMinWearerEmpNo());
			stmt.setLong(index++, selection.getMaxWearerEmpNo());
		}

		if (selection.getMinDepartmentNo() > -1 && selection.getMaxDepartmentNo() > -1) {
			stmt.setLong(index++, selection.getMinDepartmentNo());
			stmt.setLong(index++, selection.getMaxDepartmentNo());
		}

		if (selection.getFlag() != null) {
			// Binds one flag/from/to triple per flag column group: 1 for garment, 2 for wearer and
			// 3 for all, filling 3, 6 or 9 placeholders.
			int timesRepeatBindings = 1;
			if (selection.getFlagType() == FLAG_TYPE_WEARER) {
				timesRepeatBindings = 2;
			} else if (selection.getFlagType() == FLAG_TYPE_ALL) {
				timesRepeatBindings = 3;
			}

			for (int i = 0; i < timesRepeatBindings; i++) {
				stmt.setLong(index++, selection.getFlag().getID());
				stmt.setDate(index++, selection.getMinFlagDate());
				stmt.setDate(index++, selection.getMaxFlagDate());
			}
		}

		if (selection.getRagReason() != null) {
			// This is the last placeholder, so the index does not need to advance.
			stmt.setLong(index, selection.getRagReason().getID());
		}
	}

	/**
	 * Loads the items to rag for the session's business unit from named conditions in the
	 * criteria. It returns partly filled object graphs (customer, wearer, employment, product,
	 * size, descriptions) rather than fully loaded objects. Unlike the count method, numeric
	 * ranges go into the SQL as literals, and only codes and flag values are bound. testRun
	 * defaults to true; setting it to false locks the selected rows with FOR UPDATE.
	 */
	@Override
	public ArrayList getNonUniqueItemsToRag(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection         con = Transaction.getConnection();
		PreparedStatement  stmt = null;
		ResultSet         rs = null;
		ArrayList         al = new ArrayList();

		String	sqlColumns = "";
		String	sqlTables = "";
		String 	sqlWhere = "";
		String	sqlStatement;
		SelectionCriteria.ConditionObject  co = null;

		// These defaults mean no filtering: -1 for numeric bounds, null for codes, flag and dates,
		// and 0 for the flag type.
		boolean testRun = true;
		long minCustomerNo = -1, maxCustomerNo = -1, minDepartmentNo = -1, maxDepartmentNo = -1, minWearerNo = -1, maxWearerNo = -1,
				minWearerEmpNo = -1, maxWearerEmpNo = -1;
		String minProductCode = null, maxProductCode = null, minSizeCode = null, maxSizeCode = null;
		Flag flag = null;
		Date flagStartDate_StartDate = null, flagStartDate_EndDate = null;
		int flagType = 0;

		try{

			// Each value is cast to its expected boxed type. A condition stored with another type
			// raises ClassCastException into the catch below.
			co = sc.getConditionForField("minCustomerNo");
			if(co != null) minCustomerNo = (Long)co.value;
			co = sc.getConditionForField("maxCustomerNo");
			if(co != null) maxCustomerNo = (Long)co.value;

			co = sc.getConditionForField("minDepartmentNo");
			if(co != null)  minDepartmentNo = (Long)co.value;
			co = sc.getConditionForField("maxDepartmentNo");
			if(co != null)  maxDepartmentNo = (Long)co.value;

			co = sc.getConditionForField("minWearerNo");
			if(co != null)  minWearerNo = (Long)co.value;
			co = sc.getConditionForField("maxWearerNo");
			if(co != null)  maxWearerNo = (Long)co.value;

			co = sc.getConditionForField("minWearerEmpNo");
			if(co != null)  minWearerEmpNo = (Long)co.value;
			co = sc.getConditionForField("maxWearerEmpNo");
			if(co != null)  maxWearerEmpNo = (Long)co.value;

			co = sc.getConditionForField("minProductCode");
			if(co != null)  minProductCode = (String)co.value;
			co = sc.getConditionForField("maxProductCode");
			if(co != null)  maxProductCode = (String)co.value;

			co = sc.getConditionForField("minSizeCode");
			if(co != null)  minSizeCode = (String)co.value;
			co = sc.getConditionForField("maxSizeCode");
			if(co != null)  maxSizeCode = (String)co.value;

			co = sc.getConditionForField("flag");
			if(co != null)  flag = (Flag)co.value;
			co = sc.getConditionForField("flagStartDate_StartDate");
			if(co != null)  flagStartDate_StartDate = (Date)co.value;
			co = sc.getConditionForField("flagStartDate_EndDate");
			if(co != null)  flagStartDate_EndDate = (Date)co.value;

			co = sc.getConditionForField("testRun");
			if(co != null)  testRun = (Boolean)co.value;

			co = sc.getConditionForField("flagType");
			if(co != null)  flagType = (Integer)co.value;

			// Column positions here are the indexes the loop below reads.
			// getCFsDescriptionSubSelect produces columns 10 and 13, and each consumes one of the
			// two language IDs bound first.
			sqlColumns = "NONUNIQUEITEM.NONUNIQUEITEM_ID, "
					+ "CUSTOMER.CUSTOMERNUMBER, "
					+ "WEARER.WEARERNUMBER, "
					+ "WEARERINVENTORY.WEARERINVENTORY_ID, "
					+ "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, "
					+ "WEARER.WEARER_ID, "
					+ "CUSTOMER.CUSTOMER_ID, "
					+ "PRODUCT.PRODUCT_ID, "
					+ "PRODUCT.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT")
					+ ", SIZEDEFINITION.SIZEDEFINITION_ID, "
					+ "SIZEDEFINITION.CODE, "
					+ getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION")
					+ ", FREEITEM, "
					+ "ISSUEDATE, "
					+ "WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, "
					+ "CUSTOMER.DEFAULTBUSINESSUNIT_ID, "
					+ "CUSTOMER.NAME, "
					+ "WEARER.FULLNAME, "
					+ "WEARERINVENTORY.FINISHINGMETHOD_ID, "
					+ "NONUNIQUEITEM.FLAG_ID, "
					+ "NONUNIQUEITEM.FLAGSTARTDATE ";

			sqlTables = " NONUNIQUEITEM ";
			sqlTables += ", WEARERINVENTORY, WEAREREMPLOYMENT, WEARER, CUSTOMER, "
					+ "CUSTOMERACTIVITIES,  PRODUCT, PRODUCTGROUP, SIZEDEFINITION " ;

			// The business unit ID is concatenated as a literal rather than bound, so it adds no
			// placeholder.
			sqlWhere = " NONUNIQUEITEM.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID  "
					+ "AND WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID  "
					+ "AND WEAREREMPLOYMENT.WEARER_ID  = WEARER.WEARER_ID  "
					+ "AND WEARER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID  "
					+ "AND WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID  "
					+ "AND WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID  "
					+ "AND CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
					+ " AND PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "
					+ " AND CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID"
					+ " AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = "+this.getSession().getCurrentBusinessUnit().getID()+" ";




			if(minProductCode!= null && maxProductCode != null){

				sqlWhere += " AND PRODUCT.CODE >= ? "+
						"AND PRODUCT.CODE <= ? ";

				if(minSizeCode!= null && maxSizeCode != null)
					sqlWhere += " AND SIZEDEFINITION.CODE >= ? " +
							"AND SIZEDEFINITION.CODE <= ? ";

			}

			// Numeric bounds are longs, so concatenating them needs no quoting. They add no
			// placeholders and have no bind step below.
			if(minCustomerNo > -1 && maxCustomerNo > -1)
				sqlWhere += " AND CUSTOMER.CUSTOMERNUMBER >= "+ minCustomerNo +" AND CUSTOMER.CUSTOMERNUMBER <= "+ maxCustomerNo;

			if(minWearerNo > -1 && maxWearerNo > -1)
				sqlWhere += " AND WEARER.WEARERNUMBER >= "+ minWearerNo +
				" AND WEARER.WEARERNUMBER <= "+ maxWearerNo ;

			if(minWearerEmpNo > -1 && maxWearerEmpNo > -1)
				sqlWhere += " AND WEAREREMPLOYMENT.SEQUENCENUMBER >= "+ minWearerEmpNo +
				" AND WEAREREMPLOYMENT.SEQUENCENUMBER <= "+ maxWearerEmpNo;

			if(minDepartmentNo > -1 && maxDepartmentNo > -1){
				sqlTables += ", DEPARTMENT, DISTRIBUTIONPOINT ";
				sqlWhere += " AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "+
						" AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "+
						" AND DEPARTMENT.DEPARTMENTNUMBER >= "+ minDepartmentNo +
						" AND DEPARTMENT.DEPARTMENTNUMBER <= "+ maxDepartmentNo;
			}

			// Adds 3 placeholders for garment, 6 for wearer or 9 for all. The bind block below
			// adds triples in the same order.
			if(flag != null){

				if(flagType == FLAG_TYPE_GARMENT)
					sqlWhere += " AND NONUNIQUEITEM.FLAG_ID = ? "+
							" AND NONUNIQUEITEM.FLAGSTARTDATE >= ? "+
							" AND NONUNIQUEITEM.FLAGSTARTDATE <= ? ";

				if(flagType == FLAG_TYPE_WEARER)
					sqlWhere += " AND ((WEARER.FLAG_ID = ? AND WEARER.FLAGSTARTDATE >= ? AND "+
							"        WEARER.FLAGSTARTDATE <= ?) "+
							"OR (WEAREREMPLOYMENT.FLAG_ID = ? AND "+
							"        WEAREREMPLOYMENT.FLAGSTARTDATE >= ? AND "+
							"        WEAREREMPLOYMENT.FLAGSTARTDATE <= ?)) ";

				if(flagType == FLAG_TYPE_ALL)
					sqlWhere += 	" AND ((NONUNIQUEITEM.FLAG_ID = ? "+
							"      AND NONUNIQUEITEM.FLAGSTARTDATE >= ? "+
							"      AND NONUNIQUEITEM.FLAGSTARTDATE <= ? ) OR "+
							"        (WEARER.FLAG_ID = ? AND WEARER.FLAGSTARTDATE >= ? AND "+
							"        WEARER.FLAGSTARTDATE <= ?) OR (WEAREREMPLOYMENT.FLAG_ID = ? AND "+
							"        WEAREREMPLOYMENT.FLAGSTARTDATE >= ? AND "+
							"        WEAREREMPLOYMENT.FLAGSTARTDATE <= ?))";


			}



			// Ordering by customer, wearer, product and size returns the items grouped per
			// customer and wearer.
			sqlStatement = "SELECT " + sqlColumns +
													" from " + sqlTables +
													" where " + sqlWhere +
													" order by CUSTOMER.CUSTOMERNUMBER, WEARER.WEARERNUMBER, PRODUCT.CODE, SIZEDEFINITION.CODE ";

			// A real run locks every selected item until the transaction ends, so a concurrent run
			// on the same items waits. A test run reads without locks.
			if(!testRun)
				sqlStatement += " for update ";

			stmt = con.prepareStatement(sqlStatement);


			int index = 1;
			// The two language IDs fill the description subselects in the select list, which come
			// before all WHERE placeholders.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());

			if(minProductCode!= null && maxProductCode != null){
				stmt.setString(index++, minProductCode);
				stmt.setString(index++, maxProductCode);

				if(minSizeCode!= null && maxSizeCode != null){
					stmt.setString(index++, minSizeCode);
					stmt.setString(index++, maxSizeCode);
				}
			}

			// The first triple is bound for every flag type, the second for wearer and all, and
			// the third only for all. Example: with no code ranges and flagType 3, flag, start and
			// end go into indexes 3 to 11.
			if(flag != null){

				stmt.setLong(index++, flag.getID());
				stmt.setDate(index++, flagStartDate_StartDate);
				stmt.setDate(index++, flagStartDate_EndDate);

				if(flagType == FLAG_TYPE_WEARER || flagType == FLAG_TYPE_ALL){
					stmt.setLong(index++, flag.getID());
					stmt.setDate(index++, flagStartDate_StartDate);
					stmt.setDate(index++, flagStartDate_EndDate);
				}

				if(flagType == FLAG_TYPE_ALL){
					stmt.setLong(index++, flag.getID());
					stmt.setDate(index++, flagStartDate_StartDate);
					stmt.setDate(index++, flagStartDate_EndDate);
				}
			}


			rs = stmt.executeQuery();


			while(rs.next()){

				// Only IDs and the selected fields are set. Columns 2 and 3 give the customer and
				// wearer numbers on the nested objects, and the descriptions use the session
				// language.
				NonUniqueItem   nonUniqueItem = new NonUniqueItem(rs.getLong(1));
				nonUniqueItem.setWearerInventory(new WearerInventory(rs.getLong(4)));
				nonUniqueItem.getWearerInventory().setWearerEmployment(new WearerEmployment(rs.getLong(5)));
				nonUniqueItem.getWearerInventory().getWearerEmployment().setWearer(new Wearer(rs.getLong(6)));
				nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(7)));
				nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(2));
				nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(3));
				nonUniqueItem.getWearerInventory().setProduct(new Product(rs.getLong(8)));
				nonUniqueItem.getWearerInventory().getProduct().setCode(rs.getString(9));
				nonUniqueItem.getWearerInventory().getProduct().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(10)));
				nonUniqueItem.getWearerInventory().setSizeDefinition(new SizeDefinition(rs.getLong(11)));
				nonUniqueItem.getWearerInventory().getSizeDefinition().setCode(rs.getString(12));
				nonUniqueItem.getWearerInventory().getSizeDefinition().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(13)));
				nonUniqueItem.setFreeItem("Y".equals(rs.getString(14)));
				nonUniqueItem.setIssueDate(rs.getDate(15));
				nonUniqueItem.getWearerInventory().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(16)));
				nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(17)));
				nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer().setName(rs.getString(18));
				nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().setFullName(rs.getString(19));
				// A NULL finishing method reads as 0 and still yields a FinishingMethod with ID 0,
				// whereas the flag below is null-checked.
				nonUniqueItem.getWearerInventory().setFinishingMethod(new FinishingMethod(rs.getLong(20)));

				long flagID    							= rs.getLong(21);

				if(rs.wasNull())
					nonUniqueItem.setFlag(null);
				else
					nonUniqueItem.setFlag(new Flag(flagID));

				nonUniqueItem.setFlagStartDate(rs.getDate(22));

				al.add(nonUniqueItem);

			}


		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}

		return al;

	}

	/**
	 * Overload that runs on the transaction's connection.
	 */
	@Override
	public int updateNonUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		return updateNonUniqueItemFlagWhenReplaced(con, replacementWorkOrderLineID, replacementWorkOrderID, quantity);
	}

	/**
	 * Activates pending replacement items for a work order line, or for every line of a work order
	 * when the line ID is -1, and returns how many it handled. It picks items with the type 4 auto
	 * flag whose start date is still after today, oldest issue date first. Each one gets today as
	 * start date, and its wearer inventory's QTYTOBERETURNEDREPLACEMENT goes up by one. quantity
	 * caps the count, and -1 means no cap. Example: quantity 2 with five pending items updates the
	 * two oldest and returns 2.
	 */
	@Override
	public int updateNonUniqueItemFlagWhenReplaced(Connection con, long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity) throws ServerArchipelException
	{
		PreparedStatement  stmt = null;
		ResultSet          rs = null;
		PreparedStatement  stmt2 = null;
		PreparedStatement  stmt3 = null;
		Flag				 autoReplacementFlag = null;

		try{
			// Without this auto flag nothing can match, so 0 is returned before any SQL runs.
			// Cache failures are only logged.
			autoReplacementFlag = (Flag)appServerCache.getAutoFlag(4);
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		if(autoReplacementFlag == null)
			return 0;

		int noOfItemsReplaced = 0;
		Date today = new Date(System.currentTimeMillis());

		try{

			// With line ID -1 the query joins WORKORDERLINE and the first placeholder is compared
			// with WORKORDER_ID. Otherwise REPLACEMENTWORKORDERLINE_ID is compared with the bound
			// line ID directly, and the first bind below picks the matching ID.
			String sqlStatement = "SELECT NONUNIQUEITEM_ID, WEARERINVENTORY_ID FROM NONUNIQUEITEM " +
					(replacementWorkOrderLineID == -1 ? ", WORKORDERLINE " : " ") +
					"WHERE REPLACEMENTWORKORDERLINE_ID = " +
					(replacementWorkOrderLineID == -1 ? " WORKORDERLINE.WORKORDERLINE_ID AND "+
							" WORKORDERLINE.WORKORDER_ID = " : " ") +
							"? AND "+
							" FLAG_ID = ? AND FLAGSTARTDATE > ? ORDER BY ISSUEDATE ";



			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1,(replacementWorkOrderLineID != -1 ? replacementWorkOrderLineID : replacementWorkOrderID));
			stmt.setLong(2,autoReplacementFlag.getID());
			stmt.setDate(3, today);

			rs = stmt.executeQuery();

			sqlStatement = "UPDATE NONUNIQUEITEM SET FLAGSTARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? "+
					" WHERE NONUNIQUEITEM_ID = ? ";

			stmt2 = con.prepareStatement(sqlStatement);

			sqlStatement = "UPDATE WEARERINVENTORY SET QTYTOBERETURNEDREPLACEMENT = QTYTOBERETURNEDREPLACEMENT + 1, "+
					"TIMESTAMP = ?, "+
					"SYSTEMUSER_ID = ? "+
					" WHERE WEARERINVENTORY_ID = ? ";


			stmt3 = con.prepareStatement(sqlStatement);

			// The cap is checked per row. Updates run one item at a time so each item also
			// increments its own wearer inventory, and several items can increment the same one.
			while(rs.next() && (quantity == -1 ? true : noOfItemsReplaced < quantity)){

				long nonUniqueItemToBeReplacedID = rs.getLong(1);
				long wearerInventoryID = rs.getLong(2);

				stmt2.setDate(1, today);
				stmt2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt2.setLong(3, getSession().getSysUserProfile().getID());
				stmt2.setLong(4, nonUniqueItemToBeReplacedID);

				stmt2.execute();

				// When the merchandise buyout module is active, the item's MBYO start date also
				// moves to today.
				if (systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
					MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
					mbyoProcessing.updateNonUniqueMBYOStartDate(nonUniqueItemToBeReplacedID, today);
				}

				stmt3.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
				stmt3.setLong(2, getSession().getSysUserProfile().getID());
				stmt3.setLong(3, wearerInventoryID);

				// One increment per item, so three items of the same inventory add 3.
				stmt3.execute();

				noOfItemsReplaced ++;

			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			try{
				DbUtils.close(rs, stmt);
				DbUtils.close(stmt2);
				DbUtils.close(stmt3);
			}catch(Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}

		return noOfItemsReplaced;

	}

	/**
	 * Starts the type 12 auto flag on items waiting as substitutes for a work order line, or for
	 * every line of a work order when the line ID is -1. It does this by replacing the max-date
	 * start with today. With quantity -1, a single UPDATE handles every match and -1 is returned
	 * instead of a count. Otherwise items are updated one by one, oldest issue date first, up to
	 * quantity, and the number done is returned.
	 */
	@Override
	public int activateNonUniqueItemFlagForSubstitute(long substituteWorkOrderID, long substituteWorkOrderLineID, int quantity) throws ServerArchipelException
	{
		Connection con 			= Transaction.getConnection();
		String sqlStatement = null;
		PreparedStatement  stmt = null;
		PreparedStatement  stmt2 = null;
		PreparedStatement  stmt3 = null;
		ResultSet          rs = null;
		Flag			   autoSubstituteFlag = null;

		try{
			autoSubstituteFlag = (Flag)appServerCache.getAutoFlag(12);
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		if(autoSubstituteFlag == null)
			return 0;

		int noOfItemsActivated = 0;

		try{

			int line = 1;

			if(quantity == -1){


				// EXISTS ties each item to the substitute line, optionally through its work order.
				// Only rows that still have the auto flag and the max date change, so repeated
				// calls leave items that have already started alone.
				sqlStatement = "update nonuniqueitem set flagstartdate = ?, systemuser_id = ?, timestamp = ? " +
						"where exists (select wol.workorderline_id from workorderline wol " +
						(substituteWorkOrderLineID == -1 ? ", workorder wo "  : "") +
						"where nonuniqueitem.substituteworkorderline_id = wol.workorderline_id and " +
						(substituteWorkOrderLineID == -1 ? "wol.workorder_id = wo.workorder_id and wo.workorder_id = ?) " : "wol.workorderline_id = ? ) ") +
						" and flag_id = ?  and flagstartdate = ? ";



				stmt = con.prepareStatement(sqlStatement);

				// Placeholders in order: today, user, timestamp, then the work order or line ID,
				// then the flag and the max date.
				stmt.setDate(line++, new java.sql.Date(System.currentTimeMillis()));
				stmt.setLong(line++, this.getSession().getSysUserProfile().getID());
				stmt.setTimestamp(line++, new java.sql.Timestamp(System.currentTimeMillis()));

				if(substituteWorkOrderLineID == -1)
					stmt.setLong(line++, substituteWorkOrderID);
				else
					stmt.setLong(line++, substituteWorkOrderLineID);

				stmt.setLong(line++, autoSubstituteFlag.getID());
				stmt.setDate(line++, ABSDateUtils.getABSMaxDate());

				stmt.execute();

				return - 1;
			}

			sqlStatement = "select u.nonuniqueitem_id from nonuniqueitem u " +
					(substituteWorkOrderLineID == -1 ? ", workorder wo, workorderline wol " : "")+
					"where u.flag_id =  ? and u.flagstartdate = ? and u.substituteworkorderline_id =  " +
					(substituteWorkOrderLineID == -1 ?  						" wol.workorderline_id and wol.workorder_id = wo.workorder_id and wo.workorder_id = ? " : " ? ")+
					"order by u.issuedate ";



			stmt2 = con.prepareStatement(sqlStatement);

			// The update also requires the flag, so it changes nothing for an item that no longer
			// carries it.
			sqlStatement = "update nonuniqueitem  set flagstartdate = ?, systemuser_id = ?, timestamp = ? where nonuniqueitem_id = ? and flag_id = ? ";

			stmt3 = con.prepareStatement(sqlStatement);

			line = 1;

			stmt2.setLong(line++, autoSubstituteFlag.getID());
			stmt2.setDate(line++, ABSDateUtils.getABSMaxDate());

			if(substituteWorkOrderLineID == -1)
				stmt2.setLong(line++, substituteWorkOrderID);
			else
				stmt2.setLong(line++, substituteWorkOrderLineID);

			rs = stmt2.executeQuery();

			long id = -1;

			while(rs.next() && (quantity == -1 ? true : noOfItemsActivated < quantity)){

				id = rs.getLong(1);

				line =1;

				stmt3.setDate(line++, new java.sql.Date(System.currentTimeMillis()));
				stmt3.setLong(line++, this.getSession().getSysUserProfile().getID());
				stmt3.setTimestamp(line++, new java.sql.Timestamp(System.currentTimeMillis()));
				stmt3.setLong(line++, id);
				stmt3.setLong(line++, autoSubstituteFlag.getID());

				stmt3.execute();

				noOfItemsActivated ++;

			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			try{
				DbUtils.close(stmt);
				if(stmt2 != null)
					stmt2.close();
				if(stmt3 != null)
					stmt3.close();
				DbUtils.close(rs);
			}catch(Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}

		return noOfItemsActivated;

	}

	/**
	 * Same activation as the capped branch of activateNonUniqueItemFlagForSubstitute, but keyed
	 * only by work order line, updating only date, timestamp and user, and with -1 meaning no cap.
	 * Example: quantity 1 with three waiting items starts the oldest one and returns 1.
	 */
	@Override
	public int updateNonUniqueItemFlagWhenSubstitute(long workOrderLineID, int quantity) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement  stmt = null;
		ResultSet          rs = null;
		PreparedStatement  stmt2 = null;
		Flag			   autoSubstituteFlag = null;

		try{
			autoSubstituteFlag = (Flag)appServerCache.getAutoFlag(12);
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		if(autoSubstituteFlag == null)
			return 0;

		int noOfItems = 0;

		try{

			String sqlStatement = "SELECT NONUNIQUEITEM_ID FROM NONUNIQUEITEM WHERE SUBSTITUTEWORKORDERLINE_ID = ? AND "+
					" FLAG_ID = ? AND FLAGSTARTDATE = ? ORDER BY ISSUEDATE ";



			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1,workOrderLineID);
			stmt.setLong(2,autoSubstituteFlag.getID());
			stmt.setDate(3, ABSDateUtils.getABSMaxDate());

			rs = stmt.executeQuery();

			sqlStatement = "UPDATE NONUNIQUEITEM SET FLAGSTARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? "+
					" WHERE NONUNIQUEITEM_ID = ? ";

			stmt2 = con.prepareStatement(sqlStatement);

			while(rs.next() && (quantity == -1 ? true : noOfItems < quantity )){

				long nonUniqueItemToBeReplacedID = rs.getLong(1);

				stmt2.setDate(1, new Date(System.currentTimeMillis()));
				stmt2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt2.setLong(3, getSession().getSysUserProfile().getID());
				stmt2.setLong(4, nonUniqueItemToBeReplacedID);

				stmt2.execute();

				noOfItems ++;

			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			try{
				DbUtils.close(stmt);
				if(stmt2 != null)
					stmt2.close();
				DbUtils.close(rs);
			}catch(Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}

		return noOfItems;

	}

	/**
	 * Rags every charged-for-loss item of the listed inventories with default options: no flag
	 * filter, no cutoff date and not from settlement.
	 */
	@Override
	public void ragInBatch(List<Long> wiList, ReasonCode adjustmentReason, RagReason ragReason)	throws ServerArchipelException {
		ragInBatch(wiList, adjustmentReason, ragReason, false, null, false);
	}

	/**
	 * Wraps the positional options in a RagInBatchParameter. The invoice date becomes the flag
	 * start cutoff.
	 */
	@Override
	public void ragInBatch(List<Long> wiList, ReasonCode adjustmentReason, RagReason ragReason, boolean onlyReplacedItems,
			Date invoiceDate, boolean fromSettlement) throws ServerArchipelException
	{
		RagInBatchParameter ragInBatchParameter = new RagInBatchParameter()
			.setAdjustmentReason(adjustmentReason)
			.setRagReason(ragReason)
			.setOnlyReplacedItems(onlyReplacedItems)
			.setFlagStartDate(invoiceDate)
			.setFromSettlement(fromSettlement);

		this.ragInBatch(wiList, ragInBatchParameter);
	}

	/**
	 * For each listed wearer inventory, rags its items charged for loss, optionally narrowed by
	 * flag and start date and by loss charge invoice line. Flag 0 means both the type 4 and type 7
	 * auto flags, while 4 or 7 means that flag alone. Any other value, or an empty list, does
	 * nothing. Flag filtering applies only when onlyReplacedItems is set and a flag start date is
	 * given.
	 */
	@Override
	public void ragInBatch(List<Long> wiList, RagInBatchParameter paramsObj) throws ServerArchipelException
	{
		if (ABSCollectionsUtils.isEmpty(wiList)
			|| (paramsObj.getFlag() != 0
				&& paramsObj.getFlag() != 7
				&& paramsObj.getFlag() != 4)) {
			return;
		}

		boolean replaceForFlags = paramsObj.isOnlyReplacedItems() && paramsObj.getFlagStartDate() != null;
		// The auto flags are resolved before the SQL is built, so the statement's placeholders and
		// the values bound to them agree.
		setAutoFlagsForRagInBatch(paramsObj, replaceForFlags);

		// A single requested flag that is not configured could not be bound, so the run stops
		// here.
		if (replaceForFlags && paramsObj.getFlag() != 0 && paramsObj.getAutoFlag() == null) {
			return;
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			// One initialized ScanProcedures instance is shared by every item in the batch.
			scanProcedures.initialize(null);

			conn = Transaction.getConnection();
			String sqlStatement = getSqlStmtForRagInBatch(paramsObj.getFlag(), paramsObj.getLossChargeInvoiceLineId(), replaceForFlags);

			stmt = conn.prepareStatement(sqlStatement);

			// These two objects are reused for every row of every inventory: each row resets the
			// ID and reloads them. Any reference kept past one call will see the values of later
			// rows.
			NonUniqueItem nonUniqueItem = new NonUniqueItem();
			WearerInventory wearerInventory = new WearerInventory();

			for (Long wiID : wiList) {
				ragInBatchByWearerInventory(wiID, paramsObj, replaceForFlags, stmt, scanProcedures, nonUniqueItem, wearerInventory);
			}
		} catch(SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Runs the prepared select for one inventory and rags each item it returns. Placeholders are
	 * bound in SQL order: the inventory ID, then one or two flag IDs and the start cutoff when
	 * flag filtering is on, then the loss charge line when it is positive.
	 */
	private void ragInBatchByWearerInventory(Long wiID, RagInBatchParameter parametersObject, boolean replaceForFlags,
			PreparedStatement stmt, ScanProcedures scanProcedures, NonUniqueItem nonUniqueItem,
			WearerInventory wearerInventory) throws SQLException, ServerArchipelException {
		int idx = 1;

		stmt.setLong(idx++, wiID);
		if (replaceForFlags) {
			if (parametersObject.getFlag() != 0) {
				stmt.setLong(idx++, parametersObject.getAutoFlag().getID());

			} else {
				Flag autoReplacementFlag = parametersObject.getAutoReplacementFlag();
				// An unconfigured replacement flag is bound as -1, so the IN list keeps two
				// placeholders and matches only the decrease flag.
				stmt.setLong(idx++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1);
				stmt.setLong(idx++, parametersObject.getAutoDecreaseFlag().getID());
			}
			stmt.setDate(idx++, parametersObject.getFlagStartDate());
		}

		// idx already points past the last bound value, so the final placeholder needs no
		// increment.
		if(parametersObject.getLossChargeInvoiceLineId() > 0)
			stmt.setLong(idx, parametersObject.getLossChargeInvoiceLineId());

		ResultSet rs = stmt.executeQuery();

		wearerInventory.setID(wiID);
		// The inventory is loaded once and shared by all its items, because ragNonUniqueItem reads
		// product, size and finishing method from it.
		this.genericLoadInfo(wearerInventory);

		while (rs.next()) {

			idx = 1;

			// Result columns in order: item ID, customer, default business unit, wearer
			// employment, distribution point.
			nonUniqueItem.setID(rs.getLong(idx++));
			long customerID = rs.getLong(idx++);
			long defBusinessUnitID = rs.getLong(idx++);
			long weID = rs.getLong(idx++);
			long dipID = rs.getLong(idx);


			// loadInfo refills the reused item, and then the loaded inventory replaces the ID-only
			// one that loadInfo attached.
			this.loadInfo(nonUniqueItem);

			nonUniqueItem.setWearerInventory(wearerInventory);

			this.ragNonUniqueItem(nonUniqueItem, parametersObject.getAdjustmentReason(), parametersObject.getRagReason(),
					customerID, defBusinessUnitID, weID, dipID, scanProcedures, parametersObject.isFromSettlement());

		}
		rs.close();
	}

	/**
	 * For a single flag, stores its auto flag; for flag 0, stores both the type 4 and type 7 auto
	 * flags. Nothing is set when flag filtering is off, and getAutoFlag gives null for a type that
	 * is not configured.
	 */
	private void setAutoFlagsForRagInBatch(RagInBatchParameter parametersObject, boolean replaceForFlags) {
		if (replaceForFlags) {
			if (parametersObject.getFlag() != 0) {
				parametersObject.setAutoFlag(this.getAutoFlag(parametersObject.getFlag()));
			} else {
				parametersObject.setAutoReplacementFlag(this.getAutoFlag(4));
				parametersObject.setAutoDecreaseFlag(this.getAutoFlag(7));
			}
		}
	}

	/**
	 * The base query selects an inventory's charged-for-loss items together with the IDs
	 * ragNonUniqueItem needs. Flag filtering adds either one flag or an IN of two, plus
	 * FLAGSTARTDATE <= cutoff. A positive loss charge line adds an equality on
	 * LOSSCHARGEINVOICELINE_ID. ragInBatchByWearerInventory binds the resulting placeholders in
	 * the same order.
	 */
	private String getSqlStmtForRagInBatch(int flag, long lossChargeInvoiceLineId, boolean replaceForFlags)
	{

		String sqlStatement =
				"select NUI.NONUNIQUEITEM_ID, "
				+ "       C.CUSTOMER_ID, "
				+ "       C.DEFAULTBUSINESSUNIT_ID, "
				+ "       WE.WEAREREMPLOYMENT_ID, "
				+ "       WE.DISTRIBUTIONPOINT_ID "
				+ " from NONUNIQUEITEM NUI "
				+ "  join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = NUI.WEARERINVENTORY_ID "
				+ "  join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID  "
				+ "  join WEARER W on W.WEARER_ID = WE.WEARER_ID  "
				+ "  join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID "
				+ " where NUI.WEARERINVENTORY_ID = ? "
				+ "   and NUI.CHARGEDFORLOSS = 'Y' ";

		if (replaceForFlags) {
			sqlStatement += "   and " + (flag != 0 ? "NUI.FLAG_ID = ? " : "NUI.FLAG_ID IN (?, ?) ")
					+ "   and nui.FLAGSTARTDATE <= ?";
		}

		if(lossChargeInvoiceLineId > 0)
			sqlStatement += " and NUI.LOSSCHARGEINVOICELINE_ID = ? ";

		return sqlStatement;
	}

	/**
	 * Rags every item of the given inventory, whether charged for loss or not, and returns how
	 * many were ragged. It uses the customer, default business unit, employment and distribution
	 * point already attached to wInv, so all of them must be set. The joins only drop items whose
	 * customer chain is broken in the database.
	 */
	@Override
	public int ragInBatch(WearerInventory wInv, ReasonCode adjustmentReason, RagReason ragReason, ScanProcedures scanProcedures) throws ServerArchipelException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try{

			conn = Transaction.getConnection();

			stmt = conn.prepareStatement("select nui.nonuniqueitem_id " +
					" from nonuniqueitem nui, wearerinventory wi, weareremployment we, wearer w, customer c " +
					" where nui.wearerinventory_id = ? and  " +
					" 			nui.wearerinventory_id = wi.wearerinventory_id and " +
					" 			wi.weareremployment_id = we.weareremployment_id and " +
					" 			we.wearer_id = w.wearer_id and " +
					" 			w.customer_id = c.customer_id");

			stmt.setLong(1, wInv.getID());

			rs = stmt.executeQuery();

			Customer cust = wInv.getWearerEmployment().getWearer().getCustomer();
			BusinessUnit bu = wInv.getWearerEmployment().getWearer().getCustomer().getDefaultBU();
			WearerEmployment wemp = wInv.getWearerEmployment();
			DistributionPoint dip = wInv.getWearerEmployment().getDistributionPoint();


			while(rs.next()){


				// Unlike the batch path, each row gets a fresh item, which receives the caller's
				// inventory after loading.
				NonUniqueItem nonUniqueItem = new NonUniqueItem(rs.getLong(1));

				this.loadInfo(nonUniqueItem);

				nonUniqueItem.setWearerInventory(wInv);

				this.ragNonUniqueItem(nonUniqueItem, adjustmentReason, ragReason, cust.getID(), bu.getID(), wemp.getID(), dip.getID(), scanProcedures, false);

				count ++;

			}

			return count;

		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after a failure.
		return 0;
	}

	/**
	 * Computes the item's norm lifetime and residual percentage as of today from its issue date,
	 * then rags it through ScanProcedures as a one-item return to stock. The item's wearer
	 * inventory must carry product, size and finishing method. The entered percentage equals the
	 * calculated one, and a wearer garment budget transaction is requested.
	 */
	private void ragNonUniqueItem(NonUniqueItem nonUniqueItem, ReasonCode adjustmentReason, RagReason ragReason, long customerID,
			long defBusinessUnitID, long weID, long dipID, ScanProcedures sp, boolean fromSettlement) throws ServerArchipelException  {

		ArrayList normValueAndResValue = sp.determineResidualValue(customerID, nonUniqueItem.getWearerInventory().getProduct().getID(),
				nonUniqueItem.getWearerInventory().getSizeDefinition().getID(), nonUniqueItem.getWearerInventory().getFinishingMethod().getID(),
				nonUniqueItem.getIssueDate(), new Date(System.currentTimeMillis()));


		// determineResidualValue returns the norm lifetime as an Integer at index 0 and the
		// percentage as a Double at index 1. Any other types would fail these casts.
		int   normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
		double calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();

		ArrayList<NonUniqueItem> nonUniqueItems = new ArrayList<NonUniqueItem>();
		nonUniqueItems.add(nonUniqueItem);

		ReturnToStockNonUIPO dto = new ReturnToStockNonUIPO();
		dto.setNonUniqueItems(nonUniqueItems);
		// The quantity is the list size, which is always 1 here.
		dto.setQuantity(nonUniqueItems.size());
		dto.setProductID(nonUniqueItem.getWearerInventory().getProduct().getID());
		dto.setSizeID(nonUniqueItem.getWearerInventory().getSizeDefinition().getID());
		dto.setCustomerID(customerID);
		dto.setDefaultBUID(defBusinessUnitID);
		dto.setWEmplID(weID);
		dto.setDipID(dipID);
		dto.setCalculatedPercentage(calculatedPercentage);
		dto.setEnteredPercentage(new ResidualValueAmtPerc(calculatedPercentage));
		dto.setReasonCode(adjustmentReason);
		dto.setNormLifeTime(normLifeTime);
		dto.setCreateWearerGarmBudgetTrans(true);
		sp.ragNonUniqueItem(dto, ragReason, fromSettlement);

	}

	/**
	 * Sets the given flag and invoice date on every charged-for-loss item of each listed
	 * inventory. A null or empty list returns at once, and items not charged for loss keep their
	 * flag.
	 */
	@Override
	public void updateNonUniqueItemFlagWhenMakeCOG(List<Long> wiList, long flagID, Date invoiceDate) throws ServerArchipelException
	{

		if(wiList == null || wiList.size() < 1)
			return;

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{

			stmt = conn.prepareStatement(" update nonuniqueitem  " +
					" set flag_id = ?, " +
					"     flagstartdate = ?,  " +
					"      systemuser_id = ?, " +
					"      timestamp = ? " +
					" where wearerinventory_id = ? and chargedforloss = 'Y' ");


			Iterator<Long> it = wiList.iterator();
			while(it.hasNext()){
				long wiID = it.next();

				stmt.setLong(1, flagID);
				stmt.setDate(2, invoiceDate);
				stmt.setLong(3, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(5, wiID);

				stmt.executeUpdate();
			}

		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			try{
				DbUtils.close(stmt);
			}catch(Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}

	}

	/**
	 * Either sets flagID and flagDate on all items of one inventory or, with removeFlag, sets flag
	 * and date to NULL on only the items carrying flagID. reasoncodeID is written only when it is
	 * positive. updateOnlyFutureDate limits the change to items whose start date is after
	 * flagDate. Example: removeFlag and updateOnlyFutureDate with reason 0 bind NULL, NULL, user,
	 * timestamp, inventory, flagID, flagDate.
	 */
	@Override
	public void updateNonUniqueItemFlagWhenUpdWearerInv(long flagID, long reasoncodeID, Date flagDate,
			long wearerInvID, boolean removeFlag, boolean updateOnlyFutureDate) throws ServerArchipelException
	{

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{

			stmt = conn.prepareStatement(" update nonuniqueitem  " +
					" set flag_id = ?, " +
					"     flagstartdate = ?, " +
					(reasoncodeID > 0 ? "     reasoncode_id = ?, " : "") +
					"     systemuser_id = ?, " +
					"      timestamp = ? " +
					"   where wearerinventory_id = ?" +
					(removeFlag ? " and flag_id = ?" : "") +
					(updateOnlyFutureDate ? " and flagstartdate > ?" : ""));

			int index = 1;
			// Positions shift with the optional reason code, so the binds follow the same
			// conditions that built the SQL text.
			if(!removeFlag)
				stmt.setLong(index++, flagID);
			else
				stmt.setNull(index ++, Types.NUMERIC);

			if(!removeFlag)
				stmt.setDate(index ++, flagDate);

			else
				stmt.setNull(index ++, Types.DATE);

			if(reasoncodeID > 0)
				stmt.setLong(index++, reasoncodeID);

			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index ++, wearerInvID);

			if(removeFlag)
				stmt.setLong(index++, flagID);

			// flagDate is still bound as the comparison date, even when removeFlag has set the
			// column to NULL in the SET clause.
			if(updateOnlyFutureDate)
				stmt.setDate(index ++, flagDate);

			stmt.executeUpdate();

		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			try{
				DbUtils.close(stmt);
			}catch(Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}

	}

	/**
	 * Feeds every item whose customer's default business unit belongs to the plant, one at a time
	 * with the log writer, into the internal value calculation. Rows are ordered by customer,
	 * product, size and finishing method, so items of the same kind arrive together. Only IDs,
	 * codes, the issue date and the customer ID are filled. An IOException from processing is
	 * handled like an SQL error and ends the run.
	 */
	@Override
	public void processAllNonUniqueItemsForInternalValue(OutputStreamWriter logProcessing, long plantID, InternalValueCalculationProcess internalValueCalculationProcess)
	throws ServerArchipelException {

		Connection conn = null;
		ResultSet rsNUI = null;
		PreparedStatement stmtNUI = null;
		try
		{

			conn = Transaction.getConnection();
			// DISTINCT applies to the whole selected row, not just to the item ID.
			stmtNUI   = conn.prepareStatement("select distinct(NU.NONUNIQUEITEM_ID), " +
					"       NU.ISSUEDATE, " +
					"       W.CUSTOMER_ID, " +
					"       NU.WEARERINVENTORY_ID, " +
					"       WINV.PRODUCT_ID, " +
					"       WINV.SIZEDEFINITION_ID, " +
					"       WINV.FINISHINGMETHOD_ID, " +
					"       P.CODE, " +
					"       S.CODE, " +
					"       WINV.WEAREREMPLOYMENT_ID, " +
					"       WEMP.WEARER_ID, " +
					"       W.WEARERNUMBER " +
					"  from NONUNIQUEITEM    NU, " +
					"       WEARERINVENTORY  WINV, " +
					"       WEAREREMPLOYMENT WEMP, " +
					"       WEARER           W, " +
					"       CUSTOMER         C, " +
					"       BUSINESSUNIT     BU, " +
					"       PRODUCT          P, " +
					"       SIZEDEFINITION   S " +
					" where NU.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID " +
					"   and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID " +
					"   and WEMP.WEARER_ID = W.WEARER_ID " +
					"   and W.CUSTOMER_ID = C.CUSTOMER_ID " +
					"   and C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
					"   and BU.PLANT_ID = ? " +
					"   and WINV.PRODUCT_ID = P.PRODUCT_ID " +
					"   and WINV.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID " +
					" order by W.CUSTOMER_ID, " +
					"          WINV.PRODUCT_ID, " +
					"          WINV.SIZEDEFINITION_ID, " +
					"          WINV.FINISHINGMETHOD_ID");
			stmtNUI.setLong(1, plantID);
			rsNUI = stmtNUI.executeQuery();

			while(rsNUI.next()){

				NonUniqueItem nu = new NonUniqueItem(rsNUI.getLong(1));
				nu.setIssueDate(rsNUI.getDate(2));
				nu.setCustID(rsNUI.getLong(3));

				nu.setWearerInventory(new WearerInventory(rsNUI.getLong(4)));
				nu.getWearerInventory().setProduct(new Product(rsNUI.getLong(5)));
				nu.getWearerInventory().setSizeDefinition(new SizeDefinition(rsNUI.getLong(6)));
				nu.getWearerInventory().setFinishingMethod(new FinishingMethod(rsNUI.getLong(7)));


				nu.getWearerInventory().getProduct().setCode(rsNUI.getString(8));
				nu.getWearerInventory().getSizeDefinition().setCode(rsNUI.getString(9));

				nu.getWearerInventory().setWearerEmployment(new WearerEmployment(rsNUI.getLong(10)));
				nu.getWearerInventory().getWearerEmployment().setWearer(new Wearer(rsNUI.getLong(11)));
				nu.getWearerInventory().getWearerEmployment().getWearer().setWearerNumber(rsNUI.getLong(12));


				internalValueCalculationProcess.processNonUniqueItem(logProcessing, nu);

			}

		} catch (SQLException | IOException ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			try{
				if(stmtNUI != null)
					stmtNUI.close();
				if(rsNUI != null)
					rsNUI.close();
			}catch(SQLException ex){
				ExceptionHandlerServer.handle(ex);
			}
		}

	}

	/**
	 * Returns the items of one inventory that are not yet in NONUNIQUEITEMMBYO and whose reason
	 * code's INVENTORYTRIGGER differs from the bound value. An item without a reason code makes
	 * the subquery NULL, and a comparison with NULL is never true, so such items are left out.
	 */
	@Override
	public List<NonUniqueItem> getAllNonUniqueItemsPerWearerInvForMBYO(long wInvID) throws ServerArchipelException
	{

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = Transaction.getConnection();

			String sqlStatement = "select NUI.NONUNIQUEITEM_ID, "
					+ "				NUI.WEARERINVENTORY_ID, "
					+ "       WI.PRODUCT_ID, "
					+ "       WI.SIZEDEFINITION_ID, "
					+ "       WI.FINISHINGMETHOD_ID, "
					+ "       WI.LOSSCHARGEMAXINVOICELINE_ID "
					+ "  from NONUNIQUEITEM NUI "
					+ "  left outer join WEARERINVENTORY WI "
					+ "    on NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID "
					+ "	where NUI.WEARERINVENTORY_ID = ? "
					+ " 	and ? <> (select RC.INVENTORYTRIGGER "
					+ "             from REASONCODE RC "
					+ "            where RC.REASONCODE_ID = NUI.REASONCODE_ID) "
					+ " 	and not exists "
					+ "							  (select 1 "
					+ "          					 from NONUNIQUEITEMMBYO UM "
					+ "         					where UM.NONUNIQUEITEM_ID = NUI.NONUNIQUEITEM_ID)";

			stmt = conn.prepareStatement(sqlStatement);

			stmt.setLong(1, wInvID);
			stmt.setInt(2, 9);
			rs = stmt.executeQuery();

			return getNonUniqueItemList(rs);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return new ArrayList<NonUniqueItem>();

	}
	
	/**
	 * Returns all items of the inventory and locks them with FOR UPDATE OF an item column, so only
	 * NONUNIQUEITEM rows are locked and the joined inventory rows are not.
	 */
	@Override
	public List<NonUniqueItem> getAllNonUniqueItemsPerWearerInvForMoveWearerInventory(long wInvID) throws ServerArchipelException
	{

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = Transaction.getConnection();

			String sqlStatement = "select NUI.NONUNIQUEITEM_ID, "
					+ "				NUI.WEARERINVENTORY_ID, "
					+ "       WI.PRODUCT_ID, "
					+ "       WI.SIZEDEFINITION_ID, "
					+ "       WI.FINISHINGMETHOD_ID, "
					+ "       WI.LOSSCHARGEMAXINVOICELINE_ID "
					+ "  from NONUNIQUEITEM NUI "
					+ "  left outer join WEARERINVENTORY WI "
					+ "    on NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID "
					+ "	where NUI.WEARERINVENTORY_ID = ? "
					+ " for update of NUI.NONUNIQUEITEM_ID ";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, wInvID);
			rs = stmt.executeQuery();

			return getNonUniqueItemList(rs);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return new ArrayList<NonUniqueItem>();

	}

	/**
	 * Maps rows of six columns: item ID, inventory ID, product, size, finishing method and loss
	 * charge max invoice line. The line is set only when positive, so NULL, which reads as 0, is
	 * skipped. NULLs in the other columns become references with ID 0.
	 */
	private List<NonUniqueItem> getNonUniqueItemList(ResultSet rs) throws SQLException {

		List<NonUniqueItem> nonUniqueItems = new ArrayList<NonUniqueItem>();

		while (rs.next()) {
			int idx = 1;

			NonUniqueItem nonUniqueItem = new NonUniqueItem(rs.getLong(idx++));
			nonUniqueItem.setWearerInventory(new WearerInventory(rs.getLong(idx++)));
			nonUniqueItem.getWearerInventory().setProduct(new Product(rs.getLong(idx++)));
			nonUniqueItem.getWearerInventory().setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			nonUniqueItem.getWearerInventory().setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));

			long lossChargeMaxInvoiceLineID	= rs.getLong(idx);
			if (lossChargeMaxInvoiceLineID > 0) {
				nonUniqueItem.getWearerInventory().setLossChargeMaxInvoiceLine(new InvoiceLineProduct(lossChargeMaxInvoiceLineID));
			}

			nonUniqueItems.add(nonUniqueItem);
		}

		return nonUniqueItems;
	}


	/**
	 * Marks items charged for loss in two passes. The first pass handles each inventory in
	 * wearerInventories that has a loss charge line, or has a dummy line with a dummy flag or
	 * decrease start date set to a real date: all its uncharged non-free items get that line. The
	 * second pass handles replacement-list inventories that have a loss charge line and are not in
	 * the first list. It charges only uncharged items carrying the type 4 auto flag started on or
	 * before invoiceDate, then passes those inventories to
	 * pdWearerInventory.updateLossInvoiceLine.
	 */
	@Override
	public void updateChargedForLoss(List wearerInventories, List wearerInventoriesReplacement, Date invoiceDate)
	throws ServerArchipelException
	{

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();

			String sqlStatementNUI = "update NONUNIQUEITEM "
					+ "		set CHARGEDFORLOSS = 'Y', "
					+ "				LOSSCHARGEINVOICELINE_ID = ?, "
					+ "				SYSTEMUSER_ID = ?, "
					+ "				TIMESTAMP = ? "
					+ " where NONUNIQUEITEM_ID in ( select NONUNIQUEITEM_ID "
					+ "    FROM NONUNIQUEITEM A\n"
					+ "   WHERE A.chargedforloss = 'N'\n"
					+ "   AND A.freeitem = 'N' "
					+ " and A.WEARERINVENTORY_ID = ? )";

			stmt = con.prepareStatement(sqlStatementNUI);

			if (wearerInventories != null && !wearerInventories.isEmpty()) {

				Iterator it = wearerInventories.iterator();
				while(it.hasNext()) {
					WearerInventory wInv = (WearerInventory)it.next();
					if (wInv.getLossChargeInvoiceLine() != null ||
							(wInv.getDummyLossChargeInvoiceLine() != null &&
							!((wInv.getDummyFlagStartDate() == null ||
							(ABSDateUtils.compareSQLDates(wInv.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) == 0)) &&
									(wInv.getDummyFlagDecreaseStartDate() == null ||
									(ABSDateUtils.compareSQLDates(wInv.getDummyFlagDecreaseStartDate(), ABSDateUtils.getABSMaxDate()) == 0)))))
					{
						// The real loss charge line takes precedence over the dummy one.
						stmt.setLong(1, wInv.getLossChargeInvoiceLine() != null ? wInv.getLossChargeInvoiceLine().getID() : wInv.getDummyLossChargeInvoiceLine().getID());
						stmt.setLong(2, this.getSysUserID());
						stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
						stmt.setLong(4, wInv.getID());

						stmt.executeUpdate();
					}
				}
			}

			if (wearerInventoriesReplacement != null && !wearerInventoriesReplacement.isEmpty()) {

				sqlStatementNUI = "update nonuniqueitem n set chargedforloss = 'Y', "
				+ "losschargeinvoiceline_id = ?, \n"
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where nonuniqueitem_id in ( select a.nonuniqueitem_id from nonuniqueitem a "
				+ "         where a.flag_id = ? "
				+ "           and a.flagstartdate <= ? "
				+ "           and a.chargedforloss = 'N' and a.wearerinventory_id = ? )";

				// The first statement is closed before the second one is prepared into the same
				// variable, so the finally block only has to close the one still open.
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatementNUI);

				Flag autoReplacementFlag = (Flag)appServerCache.getAutoFlag(4);

				Iterator it = wearerInventoriesReplacement.iterator();

				ArrayList wearerInventoriesReplacementForUpdate = new ArrayList();

				while (it.hasNext()) {
					WearerInventory wInv = (WearerInventory)it.next();
					// contains relies on WearerInventory equality, so an inventory that is in both
					// lists is handled only by the first pass.
					if (wInv.getLossChargeInvoiceLine() != null &&
							(wearerInventories == null || !wearerInventories.contains(wInv)))
					{
						stmt.setLong(1, wInv.getLossChargeInvoiceLine() != null ? wInv.getLossChargeInvoiceLine().getID() : wInv.getDummyLossChargeInvoiceLine().getID());
						stmt.setLong(2, this.getSysUserID());
						stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

						stmt.setLong(4, autoReplacementFlag.getID());
						stmt.setDate(5, invoiceDate);
						stmt.setLong(6, wInv.getID());

						stmt.executeUpdate();

						wearerInventoriesReplacementForUpdate.add(wInv);
					}
				}
				pdWearerInventory.updateLossInvoiceLine(wearerInventoriesReplacementForUpdate);
			}

		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * For each inventory with a decrease loss charge line or a loss charge line, charges the
	 * uncharged items that carry the type 7 auto flag with a start on or before invoiceDate. The
	 * decrease line is used when present.
	 */
	@Override
	public void updateChargedForLossDecreaseInv(List wearerInventoriesReplacement, Date invoiceDate)
			throws ServerArchipelException {

		Connection con = null;
		PreparedStatement stmt = null;

		String sqlStatementNUI = null;
		try {
			con = Transaction.getConnection();

			if (wearerInventoriesReplacement != null && !wearerInventoriesReplacement.isEmpty()) {

				sqlStatementNUI = "update nonuniqueitem n set chargedforloss = 'Y', "
				+ "losschargeinvoiceline_id = ?, \n"
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where nonuniqueitem_id in ( select a.nonuniqueitem_id from nonuniqueitem a "
				+ "         where a.flag_id = ? "
				+ "           and a.flagstartdate <= ? "
				+ "           and a.chargedforloss = 'N' and a.wearerinventory_id = ? )";

				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatementNUI);


				Flag autoDecreaseMaxInvFlag = (Flag)appServerCache.getAutoFlag(7);

				Iterator it = wearerInventoriesReplacement.iterator();

				while (it.hasNext()) {
					WearerInventory wInv = (WearerInventory)it.next();
					if (wInv.getLossChargeInvoiceLine() != null || wInv.getDecreaseLossChargeInvoiceLine() != null) {

						stmt.setLong(1, wInv.getDecreaseLossChargeInvoiceLine() != null ? wInv.getDecreaseLossChargeInvoiceLine().getID() : wInv.getLossChargeInvoiceLine().getID());
						stmt.setLong(2, this.getSysUserID());
						stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

						stmt.setLong(4, autoDecreaseMaxInvFlag.getID());
						stmt.setDate(5, invoiceDate);
						stmt.setLong(6, wInv.getID());

						stmt.executeUpdate();
					}
				}
			}

		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}


	@Override
	public void updateChargedForLossToNo(List<WearerInventory> wearerInventories, double qty) throws ServerArchipelException
	{
		if(qty <= 0)
			return;

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();

			// ROWNUM caps the rows updated per inventory, and the matching items are not ordered.
			// Example: qty 2.0 on an inventory with five charged items resets two of them.
			String sqlStatementNUI = "update nonuniqueitem \n"
					+ "set chargedforloss = 'N',\n"
					+ "losschargeinvoiceline_id = 0, \n"
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where nonuniqueitem_id in ( select nonuniqueitem_id "
					+ "    FROM NONUNIQUEITEM A\n"
					+ "   WHERE A.chargedforloss = 'Y'\n"
					+ "   AND A.freeitem = 'N' "
					+ " and A.wearerinventory_id = ? ) and rownum <= ?";

			stmt = con.prepareStatement(sqlStatementNUI);

			if (wearerInventories != null && !wearerInventories.isEmpty()) {

				Iterator it = wearerInventories.iterator();
				while(it.hasNext()) {
					WearerInventory wInv = (WearerInventory)it.next();
					// Example: no line, dummy start at the max date and decreaseInventory 3
					// qualifies; the same inventory with decreaseInventory 0 does not.
					if (wInv.getLossChargeInvoiceLine() != null ||
							(wInv.getDummyFlagStartDate() != null &&
							!(ABSDateUtils.compareSQLDates(wInv.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) == 0 &&
							wInv.getDecreaseInventory() <= 0))) {

						stmt.setLong(1, this.getSysUserID());
						stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
						stmt.setLong(3, wInv.getID());
						stmt.setDouble(4, qty);

						stmt.executeUpdate();
					}
				}
			}

		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * True when the item's flag is linked to the given automatic flag ID. False when it is not,
	 * when the item has no flag, or after a handled failure.
	 */
	@Override
	public boolean existsAutomaticFlagForNonUnique(int automaticFlag, long nonUniqueItem_ID) throws ServerArchipelException
	{

		Connection con = Transaction.getConnection();
		PreparedStatement  stmt = null;
		ResultSet         rs = null;

		try{

			String sqlStatement = "select af.flag_id\n" +
			"  from nonuniqueitem nuiq, flag f, automaticflag af \n" +
			" where nuiq.flag_id = f.flag_id \n" +
			"   and af.flag_id = f.flag_id \n" +
			"   and af.automaticflag_id = ? \n" +
			"   and nuiq.nonuniqueitem_id = ? ";



			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(1, automaticFlag);
			stmt.setLong(2, nonUniqueItem_ID);

			rs = stmt.executeQuery();

			if(rs.next()){
				return true;

			}

		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}

		return false;
	}
	
	/**
	 * Looks up the cached flag by automatic flag type. Failures are only logged and give null, so
	 * callers must check for null.
	 */
	@Override
	public Flag getAutoFlag(int type)
	{
		Flag flag = null;
		try{
			flag = appServerCache.getAutoFlag(type);
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		return flag;
	}
	
	/**
	 * Returns, for each requested inventory ID, the counts of non-free and free items carrying the
	 * given flag. Every requested ID is put in the map first with an empty list, so an inventory
	 * without such items maps to an empty list, not to [0, 0]. Example: an inventory with three
	 * flagged items, one of them free, maps to [2, 1].
	 */
	@Override
	public Map<Long, ArrayList<Integer>> getNoOfNonUniqueItemForReplacementFlag(List<WearerInventory> wiList, long autoReplacementFlagID)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement  stmt = null;
		ResultSet          rs = null;
		HashMap<Long, ArrayList<Integer>> noOfNonUniqueItemNonPoolForWI = new HashMap<Long, ArrayList<Integer>>();

		try{
			// COUNT skips NULLs, so each CASE counts only the rows that yield 1. A NULL FREEITEM
			// counts as non-free, because NULL = 'Y' is not true. The IN condition takes one
			// placeholder per inventory, bound in list order after the three leading values.
			String sqlStatement = " select UN.wearerinventory_id,"
				+	"				count(case when UN.FREEITEM = ? then null else 1 end) countNonFree,\n"
				+   "       count(case when UN.FREEITEM = ? then 1 else null end) countFree\n"
				+   "  from NONUNIQUEITEM UN\n"
				+   " where UN.FLAG_ID = ?\n"
				+ 	"		and " +prepareConditionsForSqlInSplitted("UN.WEARERINVENTORY_ID", wiList.size())
				+   "\n group by UN.wearerinventory_id\n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, "Y");
			stmt.setString(idx++, "Y");
			stmt.setLong(idx++, autoReplacementFlagID);
			for (WearerInventory wi : wiList) {
				stmt.setLong(idx++, wi.getID());
				noOfNonUniqueItemNonPoolForWI.put(wi.getID(), new ArrayList<Integer>(2));
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				ArrayList<Integer> quantities = noOfNonUniqueItemNonPoolForWI.get(rs.getLong(1));
				if (quantities != null) {
					// Adding at index 0 and then at index 1 on an empty list puts the non-free
					// count first and the free count second.
					quantities.add(0, Integer.valueOf(rs.getInt(2))); //non free items
					quantities.add(1, Integer.valueOf(rs.getInt(3))); //free items
				}
			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}

		return noOfNonUniqueItemNonPoolForWI;
	}

	/**
	 * Locks the item row while its last user and timestamp are read.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from NONUNIQUEITEM where NONUNIQUEITEM_ID = ? for update ";
	}

	/**
	 * Locks one item row and returns its last user and timestamp. A non-empty waitForLock is
	 * appended verbatim after FOR UPDATE, so it must be valid SQL in that position. A missing row
	 * raises the 'already processed' exception, and null is returned after a handled failure.
	 */
	@Override
	public POUpdateInfo lockAndGetUpdateInfo(NonUniqueItem obj, String waitForLock) throws ServerArchipelException
	{
		if(LOCK_AND_GET_UPD_INFO == null)
			throw new ServerArchipelException("Stored procedure LOCK_AND_GET_UPD_INFO not specified in "+this.getClass().getName(),null);

		Connection          conn = null;
		PreparedStatement stmt = null;
		ResultSet             rs = null;
		long sysUserID = 0;
		try{
			conn      = Transaction.getConnection();
			if (waitForLock != null && !"".equals(waitForLock))
				stmt  = conn.prepareStatement(LOCK_AND_GET_UPD_INFO + " " + waitForLock);
			else
				stmt  = conn.prepareStatement(LOCK_AND_GET_UPD_INFO);

			stmt.setLong(1,obj.getID());
			rs = stmt.executeQuery();

			if(!rs.next())
				throw new ServerArchipelException("", "Item was already processed by another user.");

			return(new POUpdateInfo(rs.getLong(1),rs.getTimestamp(2)));

		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally{
			try
			{
				DbUtils.close(rs, stmt);
			}catch(Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * When an auto flag of type 4 is configured, the buyout module is active, the stored item
	 * carries that flag, and its start date is null or not the max date, the MBYO start date is
	 * updated to the item's start date. The base hook runs afterwards.
	 */
	@Override
	protected void actionsAfterStorePO(NonUniqueItem po) throws ServerArchipelException {
		Flag autoFlag = this.getAutoFlag(4);
		if (autoFlag != null
			&& systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)
			&& po.getFlag() != null && po.getFlag().getID() == autoFlag.getID()
			&& (po.getFlagStartDate() == null
				|| ABSDateUtils.compareSQLDates(po.getFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0)){

			MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
			mbyoProcessing.updateNonUniqueMBYOStartDate(po.getID(), po.getFlagStartDate());
		}
		super.actionsAfterStorePO(po);
	}

	/**
	 * Rags each item linked through NONUNIQUEITEMMBYO to any invoice line of the given invoice
	 * header. The customer is reached through distribution point and department rather than
	 * through the wearer. Column 4 is the wearer inventory ID used to load the inventory. The
	 * employment ID passed on comes from that loaded inventory, and column 5 gives the
	 * distribution point.
	 */
	@Override
	public void ragInBatchForMBYO(ReasonCode adjustmentReason, RagReason ragReason, long invoiheaderID)
			throws ServerArchipelException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{

			// One item object is reused for every row, and loadInfo overwrites it each time.
			NonUniqueItem nonUniqueItem = new NonUniqueItem();

			ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);

			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(  "select nui.nonuniqueitem_id, c.customer_id, c.defaultbusinessunit_id, wi.wearerinventory_id, dp.distributionpoint_id\n"
					                    +  "from nonuniqueitemmbyo nui join invoiceline il on nui.invoiceline_id = il.invoiceline_id\n"
					                    +  "                           join nonuniqueitem n on n.nonuniqueitem_id = nui.nonuniqueitem_id\n"
					                    +  "                           join wearerinventory wi on n.wearerinventory_id = wi.wearerinventory_id\n"
					                    +  "                           join weareremployment we on wi.weareremployment_id = we.weareremployment_id\n"
					                    +  "                           join distributionpoint dp on we.distributionpoint_id = dp.distributionpoint_id\n"
					                    +  "                           join department dep on dp.department_id = dep.department_id\n"
					                    +  "                           join customer c on dep.customer_id = c.customer_id\n"
					                    +  "where il.invoiceheader_id = ? ");

			stmt.setLong(1, invoiheaderID);
			rs = stmt.executeQuery();

			while(rs.next()){

				nonUniqueItem.setID(rs.getLong(1));
				long customerID = rs.getLong(2);
				long defBusinessUnitID = rs.getLong(3);
				long weID = rs.getLong(4);
				long dipID = rs.getLong(5);

				this.loadInfo(nonUniqueItem);

				// A new inventory per row, fully loaded because ragNonUniqueItem needs its
				// product, size and finishing method.
				WearerInventory wearerInventory = new WearerInventory(weID);
				this.genericLoadInfo(wearerInventory);
				nonUniqueItem.setWearerInventory(wearerInventory);

				this.ragNonUniqueItem(nonUniqueItem, adjustmentReason, ragReason, customerID, defBusinessUnitID, wearerInventory.getWearerEmployment().getID(), dipID, scanProcedures, false);

			}

		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			try{
				DbUtils.close(rs, stmt);
			}catch(Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Returns a single-entry map from one item of the inventory to its flag ID, preferring an
	 * unflagged item because NULL flags sort first. A NULL flag reads as 0. When there is no item,
	 * or after a handled failure, the map is {-1=-1}, so it is never empty.
	 */
	@Override
	public Map<Long,Long> getOneNonUniqueItemForWearerInventory(long wearerInventoryId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long nonUniqueID = -1;
		long flagID = -1;
		try{

			String sqlStatement = "select NUI.NONUNIQUEITEM_ID, NUI.FLAG_ID "
					+ " from NONUNIQUEITEM NUI "
					+ " where NUI.WEARERINVENTORY_ID = ? "
					+ "order by NUI.FLAG_ID nulls first fetch first row only";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerInventoryId);

			rs = stmt.executeQuery();
			if(rs.next())
			{
				nonUniqueID = rs.getLong(1);
				flagID = rs.getLong(2);
			}

		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}

		return Collections.singletonMap(nonUniqueID, flagID);
	}

	/**
	 * Prefers an item carrying one of the four return-related auto flags. It falls back to
	 * getOneNonUniqueItemForWearerInventory only when no such item exists.
	 */
	@Override
	public Map<Long, Long> getOneNonUniqueItemForWearerInventoryForReturnsOnRA(long wearerInventoryId) throws ServerArchipelException
	{
		Map<Long, Long> nuiWithReturnFlags = getOneNonUniqueItemForWIWithReturnFlags(wearerInventoryId);
		if(ABSCollectionsUtils.isNotEmpty(nuiWithReturnFlags))
		{
			return nuiWithReturnFlags;
		}
		return getOneNonUniqueItemForWearerInventory(wearerInventoryId);
	}

	/**
	 * Gets one non unique item for the given WearerInventory that has one of the return flags:
	 * - "Quit Employee"
	 * - "Quit Inventory"
	 * - "Replacement"
	 * - "Decrease Inventory"
	 *
	 * It doesn't fall back here if there aren't existing NUIs with the mentioned flags.
	 * @param wearerInventoryId ID of the wearer Inventory
	 * @return a {@link Map} with one entry, having key = NonUniqueItemID, value = flagID<br>
	 * 	Or an <b>empty</b> {@link Map} if there is no item found
	 * @throws ServerArchipelException
	 */
	private Map<Long, Long> getOneNonUniqueItemForWIWithReturnFlags(long wearerInventoryId) throws ServerArchipelException
	{
		Flag quitWearerFlag = appServerCache.getAutoFlag(8);
		Flag quitWIFlag = appServerCache.getAutoFlag(24);
		Flag replacementFlag = appServerCache.getAutoFlag(4);
		Flag decreaseFlag = appServerCache.getAutoFlag(7);

		// With no flag configured the query could not match, so it is skipped and an empty map
		// returned.
		if(quitWearerFlag == null && quitWIFlag == null && replacementFlag == null && decreaseFlag == null) {
			return new HashMap<Long, Long>();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "select NUI.NONUNIQUEITEM_ID, NUI.FLAG_ID "
					+ " from NONUNIQUEITEM NUI "
					+ " where NUI.WEARERINVENTORY_ID = ? "
					+ "   and NUI.FLAG_ID in (?, ?, ?, ?) fetch first row only";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, wearerInventoryId);
			// An unconfigured flag is bound as -1, which matches no item and keeps all four
			// placeholders filled.
			stmt.setLong(idx++, quitWearerFlag == null ? -1 : quitWearerFlag.getID());
			stmt.setLong(idx++, quitWIFlag == null ? -1 : quitWIFlag.getID());
			stmt.setLong(idx++, replacementFlag == null ? -1 : replacementFlag.getID());
			stmt.setLong(idx, decreaseFlag == null ? -1 : decreaseFlag.getID());

			rs = stmt.executeQuery();
			if(rs.next())
			{
				return Collections.singletonMap(rs.getLong(1), rs.getLong(2));
			}

		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}

		return new HashMap<Long, Long>();
	}

	/**
	 * Returns any one item of the inventory with its issue date and flag set, or null if there is
	 * none. ROWNUM < 2 without ORDER BY leaves which item is returned undefined.
	 */
	@Override
	public NonUniqueItem selectOneNonUniqueItemForWearerInventory(long wearerInventoryId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtSelect = null;
		ResultSet rs = null;
		NonUniqueItem nonUniqueItem = null;
		try {
			String sqlSelectStatement = "select NUI.NONUNIQUEITEM_ID, "
					+ "				NUI.ISSUEDATE, "
					+ "				NUI.FLAG_ID "
					+ "  from NONUNIQUEITEM NUI"
					+ " where NUI.WEARERINVENTORY_ID = ? "
					+ "  and ROWNUM < 2";

			stmtSelect = con.prepareStatement(sqlSelectStatement);

			stmtSelect.setLong(1, wearerInventoryId);

			rs = stmtSelect.executeQuery();

			if(rs.next()){
				nonUniqueItem = new NonUniqueItem(rs.getLong(1));
				nonUniqueItem.setIssueDate(rs.getDate(2));

				long flagID = rs.getLong(3);
				if(!rs.wasNull())
				{
					nonUniqueItem.setFlag(new Flag(flagID));
				}
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtSelect);
		}
		return nonUniqueItem;
	}

	/**
	 * Marks every item of the inventory as charged for loss, regardless of flag or free status.
	 */
	@Override
	public void updateNonUniqueItemChargedForLossStatus(long wearerInvID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "update NONUNIQUEITEM NUI\n" +
					"   set NUI.CHARGEDFORLOSS = ?,\n" +
					"       NUI.SYSTEMUSER_ID = ?,\n" +
					"       NUI.TIMESTAMP = ?\n" +
					" where NUI.WEARERINVENTORY_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setString(idx++, "Y");
			stmt.setLong(idx++, this.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, wearerInvID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Returns up to decreasedQty items of the inventory that are not linked to NONUNIQUEITEMMBYO,
	 * oldest issue date and lowest sequence first, in getNonUniqueItemList's column layout.
	 */
	@Override
	public List<NonUniqueItem> getAllNonUniqueItemsPerWearerInv(long wearerInventoryID, int decreasedQty)
			throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = Transaction.getConnection();

			String sqlStatement = "	select NUI.NONUNIQUEITEM_ID, "
					+ "				 NUI.WEARERINVENTORY_ID, "
					+ "        WI.PRODUCT_ID, "
					+ "        WI.SIZEDEFINITION_ID, "
					+ "        WI.FINISHINGMETHOD_ID, "
					+ "        WI.LOSSCHARGEMAXINVOICELINE_ID "
					+ "  	from NONUNIQUEITEM NUI "
					+ " 	left outer join WEARERINVENTORY WI "
					+ "		on NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID "
					+ " where NUI.WEARERINVENTORY_ID = ?"
					+ "   and not exists "
					+ "						(select 1 "
					+ "		            	 from NONUNIQUEITEMMBYO NUIM "
					+ "		        		where NUIM.NONUNIQUEITEM_ID = NUI.NONUNIQUEITEM_ID) "
					+ " order by NUI.ISSUEDATE, NUI.SEQUENCENUMBER "
					+ " fetch first ? rows only ";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			stmt.setInt(2, decreasedQty);

			rs = stmt.executeQuery();

			return getNonUniqueItemList(rs);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return new ArrayList<NonUniqueItem>();
	}

	@Override
	public void updateChargedForLossToNoForReplacementOrDecrease(List<WearerInventory> wearerInventories, double qty,
			Date date, int flag) throws ServerArchipelException {
		if(flag != 7 && flag != 4)
			return;
		Flag autoFlag = this.getAutoFlag(flag);

		if (autoFlag == null || wearerInventories == null || wearerInventories.isEmpty())
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement  stmt = null;

		try {

			String sqlStatementNUI = "update nonuniqueitem \n"
					+ "set chargedforloss = 'N',\n"
					+ "losschargeinvoiceline_id = 0, \n"
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where nonuniqueitem_id in ( select nonuniqueitem_id "
					+ "    FROM NONUNIQUEITEM A\n"
					+ "   WHERE A.chargedforloss = 'Y'\n"
					+ "   AND A.freeitem = 'N' "
					+ " and A.wearerinventory_id = ? and "
					+ " FLAG_ID = ? AND FLAGSTARTDATE < ? )"
					+ (qty > 0 ? " and "
							+" rownum <= " +qty : "");

			// qty is concatenated as a double, so 2 becomes 'rownum <= 2.0', which is still a
			// valid numeric literal.
			stmt = con.prepareStatement(sqlStatementNUI);

				Iterator it = wearerInventories.iterator();
				while(it.hasNext()) {
					WearerInventory wInv = (WearerInventory)it.next();
					if (wInv.getLossChargeInvoiceLine() != null ||
							(wInv.getDummyFlagStartDate() != null &&
							!(ABSDateUtils.compareSQLDates(wInv.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) == 0 &&
							wInv.getDecreaseInventory() <= 0))) {

						stmt.setLong(1, this.getSysUserID());
						stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
						stmt.setLong(3, wInv.getID());
						stmt.setLong(4, autoFlag.getID());
						stmt.setDate(5, date);
						stmt.executeUpdate();
					}
				}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Updates one item's inventory, its flag, or both; -1 for either leaves that column unchanged.
	 * A new flag always gets today as its start date. User and timestamp are stamped even when
	 * both arguments are -1.
	 */
	@Override
	public void updateNonUniqueItemWhenFlagOrWearerInventoryWasChanged(long nonUniqueItemID,
			long toWearerInventoryID, long flagID)	throws ServerArchipelException {

		Connection         con = Transaction.getConnection();
		PreparedStatement  stmt = null;
		int                index = 1;
		try
		{
			String sqlStatementNUI = "update NONUNIQUEITEM NUI"
			+ "		set NUI.SYSTEMUSER_ID = ?, "
			+ "       NUI.TIMESTAMP = ? ";

			if(toWearerInventoryID != -1)
				sqlStatementNUI += ",       NUI.WEARERINVENTORY_ID = ? ";

			if(flagID != -1)
				sqlStatementNUI += ",       NUI.FLAG_ID = ? "
				+ ",       NUI.FLAGSTARTDATE = ? ";

			sqlStatementNUI += "	where NUI.NONUNIQUEITEM_ID = ? ";

			stmt = con.prepareStatement(sqlStatementNUI);

			index = 1;
			stmt.setLong(index++, this.getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

			if(toWearerInventoryID != -1)
				stmt.setLong(index++, toWearerInventoryID);

			if(flagID != -1){
				stmt.setLong(index++, flagID);
				stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			}

			stmt.setLong(index, nonUniqueItemID);

			stmt.executeUpdate();

		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * For a customer who is not charged loss charge, marks uncharged non-free items as charged in
	 * two cases. The first is when their inventory became inactive on or before the invoice date.
	 * The second is when the inventory is still active after that date and the item's flag is
	 * linked to automatic flag 4 or 7 with a start on or before it. Only inventories whose
	 * MAXINVENTORY exceeds RETURNEDQTY take part.
	 */
	@Override
	public void updateNonUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
	    // Customers who are charged loss charge are not handled here.
	    if(invoiceHeader.getCustomer().isChargeLossCharge())
	        return;

		Connection         con = Transaction.getConnection();
	    PreparedStatement  stmt = null;

	    try
	    {
	        // The two UNION ALL branches split on WIINACTIVE (<= date versus > date), so an item
	        // appears at most once in the merge source. A NULL DATEINACTIVE satisfies neither
	        // branch, so the item is skipped.
	        String sqlStatementUI = "merge into NONUNIQUEITEM NUI\n" +
                "using (\n" +
                "  with WI as\n" +
                "   (select WINV.WEARERINVENTORY_ID,\n" +
                "           WINV.WEAREREMPLOYMENT_ID,\n" +
                "           WINV.DATEINACTIVE WIINACTIVE\n" +
                "      from WEARERINVENTORY WINV, WEARER W, WEAREREMPLOYMENT WEMP, CUSTOMER C\n" +
                "     where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" +
                "       and WEMP.WEARER_ID = W.WEARER_ID\n" +
                "       and W.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                "       and W.CUSTOMER_ID = ?\n" +
                "       and C.CHARGELOSSCHARGE = 'N'\n" +
                "       and WINV.MAXINVENTORY - WINV.RETURNEDQTY > 0),\n" +
                "  ITEMS as\n" +
                "   (select A.NONUNIQUEITEM_ID, A.FLAG_ID, A.FLAGSTARTDATE, WI.WIINACTIVE\n" +
                "      from NONUNIQUEITEM A, WI\n" +
                "     where A.CHARGEDFORLOSS = 'N'\n" +
                "       and A.FREEITEM = 'N'\n" +
                "       and A.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID)\n" +
                "  select ITEMS.NONUNIQUEITEM_ID\n" +
                "    from ITEMS\n" +
                "   where ITEMS.WIINACTIVE <= ?\n" +
                "  union all\n" +
                "  select ITEMS.NONUNIQUEITEM_ID\n" +
                "    from ITEMS\n" +
                "   where exists (select 1 from AUTOMATICFLAG F where F.FLAG_ID = ITEMS.FLAG_ID\n" +
                "     and F.AUTOMATICFLAG_ID in (4, 7))\n" +
                "     and ITEMS.FLAGSTARTDATE <= ?\n" +
                "     and ITEMS.WIINACTIVE > ?) LOSSNUI on (NUI.NONUNIQUEITEM_ID = LOSSNUI.NONUNIQUEITEM_ID) when matched then \n"+
                "   update \n" +
                "       set NUI.CHARGEDFORLOSS = 'Y',\n" +
                "           NUI.SYSTEMUSER_ID  = ?,\n" +
                "           NUI.TIMESTAMP      = ?";

            stmt = con.prepareStatement(sqlStatementUI);

            int index = 1;

            // Binds in order: customer, the invoice date three times (inactive cutoff, flag start
            // cutoff, active check), user, timestamp.
            stmt.setLong(index++, invoiceHeader.getCustomer().getID());
            stmt.setDate(index++, invoiceHeader.getInvoiceDate());
            stmt.setDate(index++, invoiceHeader.getInvoiceDate());
            stmt.setDate(index++, invoiceHeader.getInvoiceDate());

            stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));

            stmt.executeUpdate();
	    }
	    catch(Exception ex)
	    {
	        ExceptionHandlerServer.handle(ex);
	    }
	    finally
	    {
	        DbUtils.close(stmt);
	    }
	}

	/**
	 * Returns the work order of the item's replacement line, or 0 when the item has no such line
	 * or does not exist.
	 */
	@Override
	public long getReplacementWorkOrder(long nonUniqueItemID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0;

		try {

			String sqlStatement = "	select WOL.WORKORDER_ID "
					+ "  from NONUNIQUEITEM NUI "
					+ "  join WORKORDERLINE WOL "
					+ "    on WOL.WORKORDERLINE_ID = NUI.REPLACEMENTWORKORDERLINE_ID "
					+ " where NUI.NONUNIQUEITEM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, nonUniqueItemID);

			rs = stmt.executeQuery();

			if (rs.next())
				result = rs.getLong(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Marks as charged the items of the inventory that carry the type 4 or type 7 auto flag with a
	 * start on or before invDate. Both auto flags must be configured, because their IDs are read
	 * directly.
	 */
	@Override
	public void updateFlaggedNonUniqueItemChargedForLossStatus(long wearerInvID, Date invDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		Flag autoReplacementFlag = appServerCache.getAutoFlag(4);
		Flag autoDecreaseFlag = appServerCache.getAutoFlag(7);

		try {
			String sqlStatement = "update NONUNIQUEITEM NUI "
					+ "   set NUI.CHARGEDFORLOSS = ?, NUI.SYSTEMUSER_ID = ?, NUI.TIMESTAMP = ? "
					+ " where NUI.WEARERINVENTORY_ID = ? "
					+ "   and NUI.FLAG_ID in (?, ?)"
					+ "   and NUI.FLAGSTARTDATE <= ?";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setString(idx++, "Y");
			stmt.setLong(idx++, this.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, wearerInvID);
			stmt.setLong(idx++, autoReplacementFlag.getID());
			stmt.setLong(idx++, autoDecreaseFlag.getID());
			stmt.setDate(idx, invDate);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Counts the distinct uncharged items of the inventory carrying either auto flag, with no date
	 * limit. Both flags must be configured, because their IDs are read before the try block.
	 */
	@Override
	public int getNumberOfFlaggedNonUniques(long wearerInvID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long autoReplacementFlagID = appServerCache.getAutoFlag(4).getID();
		long autoDecreaseFlagID = appServerCache.getAutoFlag(7).getID();

		int nrItemsFound = 0;

		String sqlStatement =
				"	select count(distinct NUI.NONUNIQUEITEM_ID) "
						+ "  from NONUNIQUEITEM NUI"
						+ " where NUI.WEARERINVENTORY_ID = ? "
						+ "   and NUI.FLAG_ID in (?, ?)"
						+ "   and NUI.CHARGEDFORLOSS = 'N'";

		try {

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, wearerInvID);
			stmt.setLong(idx++, autoReplacementFlagID);
			stmt.setLong(idx++, autoDecreaseFlagID);

			rs = stmt.executeQuery();

			if (rs.next())
				nrItemsFound = rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return nrItemsFound;
	}

	/**
	 * Clears flag and start date on up to nrOfItemsToBeUpdated items of the inventory that carry
	 * the type 7 auto flag. It does nothing when that flag is not configured, and the rows cleared
	 * are not ordered.
	 */
	@Override
	public void updateNonUniqueItemDecreaseFlag(long wearerInventoryID, int nrOfItemsToBeUpdated) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long autoDecreaseFlagID = -1;
		final Flag autoFlag = appServerCache.getAutoFlag(7);
		if(autoFlag != null)
		{
			autoDecreaseFlagID = autoFlag.getID();
		}

		try
		{

			if(autoDecreaseFlagID > 0)
			{
				String sqlStatement = "update NONUNIQUEITEM N\n" +
						"   set N.FLAG_ID       = ?,\n" +
						"       N.FLAGSTARTDATE = ?,\n" +
						"       N.SYSTEMUSER_ID = ?,\n" +
						"       N.TIMESTAMP     = ?\n" +
						" where N.WEARERINVENTORY_ID = ?\n" +
						"   and N.FLAG_ID = ?\n" +
						"   and ROWNUM <= ?";

				stmt = con.prepareStatement(sqlStatement);

				int idx = 1;
				stmt.setNull(idx++, Types.NUMERIC);
				stmt.setNull(idx++, Types.DATE);
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(idx++, wearerInventoryID);
				stmt.setLong(idx++, autoDecreaseFlagID);
				stmt.setInt(idx, nrOfItemsToBeUpdated);

				stmt.executeUpdate();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the highest sequence number used by the inventory, or 0 when it has no items: MAX
	 * over no rows is NULL, and getInt reads NULL as 0.
	 */
	@Override
	public int getMaxSequenceForWearerInventory(long wearerInventoryID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int sequence = 0;

		try
		{
			String sqlStatement = "select max(NONUI.SEQUENCENUMBER)\n" +
					"  from NONUNIQUEITEM NONUI\n" +
					" where NONUI.WEARERINVENTORY_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerInventoryID);

			rs = stmt.executeQuery();

			if(rs.next())
				sequence = rs.getInt(1);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return sequence;
	}

	/**
	 * On every item of every wearer of the customer, sets the flag linked to automatic flag 18
	 * together with flagStartDate. When flagStartDate is null, it clears both flag and date
	 * instead.
	 */
	@Override
	public void updateNonUniqueItemFlagForCustomerID(long customerID, Date flagStartDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Long flagID = (flagStartDate == null) ? null : pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(18L);

		try
		{
			String sqlStatement = "update NONUNIQUEITEM N\n" +
					"   set N.FLAG_ID       = ?,\n" +
					"       N.FLAGSTARTDATE = ?,\n" +
					"       N.TIMESTAMP     = ?,\n" +
					"       N.SYSTEMUSER_ID = ?\n" +
					" where N.WEARERINVENTORY_ID in\n" +
					"       (select WI.WEARERINVENTORY_ID\n" +
					"          from WEARER W\n" +
					"          join WEAREREMPLOYMENT WE\n" +
					"            on W.WEARER_ID = WE.WEARER_ID\n" +
					"          join WEARERINVENTORY WI\n" +
					"            on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID\n" +
					"           and W.CUSTOMER_ID = ?)";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			if(flagID == null)
				stmt.setNull(idx++, Types.NUMERIC);
			else
				stmt.setLong(idx++, flagID);
			// flagStartDate is bound as given, so a null date clears the column together with the
			// flag.
			stmt.setDate(idx++, flagStartDate);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx, customerID);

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
	 * Counts the uncharged non-free items of the inventory whose flag is in flagIDs and whose
	 * start date is on or before invoiceDate. Only four values are bound, so the flag condition
	 * built from the list must carry the IDs itself.
	 */
	@Override
	public int getNoOfNonUniqueItemsFlagged(List<Long> flagIDs, long wearerInventoryID, Date invoiceDate) throws ServerArchipelException
	{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			String sqlStatement = " select count(*)"
				+ " from NONUNIQUEITEM NUI \n"
				+ "where NUI.WEARERINVENTORY_ID = ? \n"
				+ "		and NUI.FLAGSTARTDATE <= ? "
				+ "	and NUI.CHARGEDFORLOSS = ?"
				+ "		"
				+ "and NUI.FREEITEM = ? "
				+ "	and " +prepareConditionsForSqlInSplitted("NUI.FLAG_ID", flagIDs, flagIDs.size());
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, wearerInventoryID);
			stmt.setDate(idx++, invoiceDate);
			stmt.setString(idx++, "N");
			stmt.setString(idx, "N");
			rs = stmt.executeQuery();

			// COUNT always returns a row, so this check only guards the read.
			if (!rs.next()) {
				return 0;
			}

			return rs.getInt(1);
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}

		return 0;
	}
}
