package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for unique items: buy-out queries plus updates that follow wearers, wearer
 * inventories and pool items when they move or change customer. Every method uses the connection
 * of the current transaction and never commits.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	/**
	 * Supplies the processing business unit used by the two business unit updates; it must be set
	 * before those are called, otherwise they fail inside the try and the failure goes to the
	 * exception handler.
	 */
	private IPDCustomerActivities pdCustomerActivities;

	private PreparedStatement prepareGetUniqueItemsForBuyOut(Connection conn, ProductListPerCustomer plpc,
		long statusUICirc, long statusUIStock) throws Exception
	{
		// Five branches joined with union all, so an item matched by more than one branch comes
		// back more than once. The leading constant is 2 for rows that carry a wearer employment
		// and 1 for rows tied only to a distribution point. The first three branches read the live
		// tables for items in circulation: non-pool items through the wearer, pool items without a
		// current point through their last linked point, and pool items through their current
		// point. The last two read the link tables for items in stock and add the stockroom
		// location and stockroom. All branches must keep the same column count and order, because
		// readers address columns by position.
		PreparedStatement stmt = conn.prepareStatement(
			"select 2, dep.customer_id, dip.distributionpoint_id, we.weareremployment_id, ui.product_id, \t\t\t\t" +
			"ui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, \t\t\t\t" +
			"uifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  \t\t\t\t" +
			"ui.customerowned, ui.relatedcustomer_id, uifi.currency_id, null, ui.status_id,        null, " +
			"ui.sizedefinition_id, ui.finishingmethod_id \tfrom uniqueitem ui, uniqueitemnonpool uinp, " +
			"uniqueitemfixedinfo uifi, weareremployment we, distributionpoint dip, department dep  \t" +
			"where ui.status_id = ? and ui.leaseweeks is not null and  \t\t\t\tui.uniqueitem_id = " +
			"uinp.uniqueitem_id and  \t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and \t\t\t\tuinp." +
			"weareremployment_id = we.weareremployment_id and  \t\t\t\twe.distributionpoint_id = " +
			"dip.distributionpoint_id and  \t\t\t\tdip.department_id = dep.department_id and  \t\t\t\t" +
			"dep.customer_id = ? and  \t\t\t\tui.product_id = ?  union all  select 1, dep.customer_id, " +
			"dip.distributionpoint_id, null, ui.product_id, \t\t\t\tui.uniqueitem_id, ui.primaryid, " +
			"ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, \t\t\t\tuifi.daysincircprevissue, " +
			"uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  \t\t\t\tui.customerowned, " +
			"ui.relatedcustomer_id, uifi.currency_id, null, ui.status_id,        null, ui.sizedefinition_id, " +
			"ui.finishingmethod_id \tfrom uniqueitem ui, uniqueitemfixedinfo uifi, distributionpoint dip, " +
			"department dep \twhere ui.status_id = ? and ui.leaseweeks is not null and  " +
			"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and \t\t\t\tui.poolitem = 1 and  " +
			"\t\t\t\tnvl(ui.distributionpoint_id, 0) = 0 and  \t\t\t\tui.lastdistributionpoint_link_id = " +
			"dip.distributionpoint_id and  \t\t\t\tdip.department_id = dep.department_id and  " +
			"\t\t\t\tdep.customer_id = ? and  \t\t\t\tui.product_id = ?  union all  select 1, dep.customer_id, " +
			"dip.distributionpoint_id, null, ui.product_id, \t\t\t\tui.uniqueitem_id, ui.primaryid, " +
			"ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, \t\t\t\tuifi.daysincircprevissue, " +
			"uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  \t\t\t\tui.customerowned, " +
			"ui.relatedcustomer_id, uifi.currency_id, null, ui.status_id,        null, ui.sizedefinition_id, " +
			"ui.finishingmethod_id \tfrom uniqueitem ui, uniqueitemfixedinfo uifi, distributionpoint dip, " +
			"department dep \twhere ui.status_id = ? and ui.leaseweeks is not null and  " +
			"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and \t\t\t\tui.poolitem = 1 and  " +
			"\t\t\t\tui.distributionpoint_id = dip.distributionpoint_id and  \t\t\t\t" +
			"dip.department_id = dep.department_id and  \t\t\t\tdep.customer_id = ? and  " +
			"\t\t\t\tui.product_id = ?  union all  select 2, dep.customer_link_id, dip.distributionpoint_link_id, " +
			"we.weareremployment_link_id, ui.product_id, \t\t\t\tui.uniqueitem_id, ui.primaryid, " +
			"ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, \t\t\t\tuifi.daysincircprevissue, " +
			"uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  \t\t\t\tui.customerowned, " +
			"ui.relatedcustomer_id, uifi.currency_id, uifi.stockroomlocation_id, ui.status_id,        s.stockroom_id, " +
			"ui.sizedefinition_id, ui.finishingmethod_id \tfrom uniqueitem ui,         uniqueitemfixedinfo uifi " +
			"left outer join stockroomlocation s on uifi.stockroomlocation_id = s.stockroomlocation_id, " +
			"        weareremployment_link we, distributionpoint_link dip, department_link dep " +
			"\twhere ui.status_id = ? and ui.leaseweeks is not null and   " +
			"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and \t\t\t\tui.lastweareremployment_link_id = we.weareremployment_link_id and  " +
			"\t\t\t\twe.distributionpoint_link_id = dip.distributionpoint_link_id and  " +
			"\t\t\t\tdip.department_link_id = dep.department_link_id and   \t\t\t\tdep.customer_link_id = ? and   " +
			"\t\t\t\tui.product_id = ?  union all  select 1, dep.customer_link_id, dip.distributionpoint_link_id, " +
			"null, ui.product_id, \t\t\t\tui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, " +
			"uifi.reasoncode_id, \t\t\t\tuifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, " +
			"ui.residualvalueamount,  \t\t\t\tui.customerowned, ui.relatedcustomer_id, uifi.currency_id, " +
			"uifi.stockroomlocation_id, ui.status_id,        s.stockroom_id, ui.sizedefinition_id, " +
			"ui.finishingmethod_id \tfrom uniqueitem ui,         uniqueitemfixedinfo uifi left outer join " +
			"stockroomlocation s on uifi.stockroomlocation_id = s.stockroomlocation_id,         " +
			"distributionpoint_link dip, department_link dep \twhere ui.status_id = ? and " +
			"ui.leaseweeks is not null and  \t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and " +
			"\t\t\t\tui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and  " +
			"\t\t\t\tdip.department_link_id = dep.department_link_id and  " +
			"\t\t\t\tdep.customer_link_id = ? and  \t\t\t\tui.product_id = ? "
		);

		// Placeholder order must follow the five union branches: the first three take the
		// in-circulation status, the last two the stock status, and each binds status, customer
		// and product in that order. Adding or reordering a branch means reordering these binds.
		int i = 1;
		stmt.setLong(i++, statusUICirc);  //status_id
		stmt.setLong(i++, plpc.getCustomer().getID());  //customer_id
		stmt.setLong(i++, plpc.getProduct().getID());  //product_id

		stmt.setLong(i++, statusUICirc);  //status_id
		stmt.setLong(i++, plpc.getCustomer().getID());  //customer_id
		stmt.setLong(i++, plpc.getProduct().getID());  //product_id

		stmt.setLong(i++, statusUICirc);  //status_id
		stmt.setLong(i++, plpc.getCustomer().getID());  //customer_id
		stmt.setLong(i++, plpc.getProduct().getID());  //product_id

		stmt.setLong(i++, statusUIStock);  //status_id
		stmt.setLong(i++, plpc.getCustomer().getID());  //customer_id
		stmt.setLong(i++, plpc.getProduct().getID());  //product_id

		stmt.setLong(i++, statusUIStock);  //status_id
		stmt.setLong(i++, plpc.getCustomer().getID());  //customer_id
		stmt.setLong(i++, plpc.getProduct().getID());  //product_id

		return stmt;
	}

	private PreparedStatement prepareGetUniqueItemsForBuyOut(Connection conn, WearerInventory wi,
		long statusUICirc) throws Exception
	{
		// Same column layout as the per-customer buy-out query, so rows can be read by the same
		// positional reader. Only non-pool items in circulation qualify, matched to the wearer
		// inventory by product and size definition.
		PreparedStatement stmt = conn.prepareStatement(
			"select 2, dep.customer_id, we.distributionpoint_id, we.weareremployment_id, ui.product_id, \t\t\t\t" +
			"ui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, \t\t\t\t" +
			"uifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  \t\t\t\t" +
			"ui.customerowned, ui.relatedcustomer_id, uifi.currency_id, null, ui.status_id,        null, " +
			"ui.sizedefinition_id, ui.finishingmethod_id \tfrom uniqueitem ui, uniqueitemnonpool uinp, " +
			"uniqueitemfixedinfo uifi, weareremployment we, wearerinventory wi, distributionpoint dip, " +
			"department dep  \twhere ui.status_id = ? and ui.leaseweeks is not null and  " +
			"\t\t\t\tui.uniqueitem_id = uinp.uniqueitem_id and  \t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and " +
			"\t\t\t\tuinp.weareremployment_id = we.weareremployment_id and  \t\t\t\t" +
			"we.weareremployment_id = wi.weareremployment_id and  \t\t\t\t" +
			"we.distributionpoint_id = dip.distributionpoint_id and  \t\t\t\t" +
			"dip.department_id = dep.department_id and  \t\t\t\t" +
			"wi.wearerinventory_id = ?  " +
			"and        wi.product_id = ui.product_id and        wi.sizedefinition_id = ui.sizedefinition_id "
		);

		// Binds status first, then the wearer inventory id, matching the placeholder order.
		int i = 1;
		stmt.setLong(i++, statusUICirc);  //status_id
		stmt.setLong(i++, wi.getID());  //wearerinventory_id

		return stmt;
	}

	/**
	 * this Method checks if the Wearer Related with WeareremploymetID has Garmnets that are customer
	 * Owned
	 */
	public boolean existsCustomerOwnedGarmentsPerWearer(long wearer_id, short emplSeqNr)
		throws ServerArchipelException
	{
		// The connection belongs to the transaction, so only the statement and result set are
		// closed here.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "SELECT 1 from UNIQUEITEM A , UNIQUEITEMNONPOOL C,WEAREREMPLOYMENT E"
				+ " where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID"
				+ " and E.WEARER_ID = ? AND E.SEQUENCENUMBER =  ? AND " + "( A.STATUS_ID = ? OR A.STATUS_ID = ? ) "
				+ "AND A.Customerowned = 'Y' ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, wearer_id);
			stmt.setShort(idx++, emplSeqNr);
			// Only items in the in-circulation or assigned status count.
			stmt.setLong(idx++, getStatusInCirculationID());
			stmt.setLong(idx++, getStatusAssignedID());

			rs = stmt.executeQuery();

			if (rs.next())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			// A failed query is handed to the handler and then reported as "no customer owned
			// garments".
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns null rather than an empty list when nothing matches, and also when the query fails
	 * before the first row; callers must check for null.
	 */
	public ArrayList getRelatedGarmentsPerWearer(long wearer_id, short emplSeqNr) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItemNonPool ui;
		ArrayList<UniqueItemNonPool> al = null;
		try
		{
			String sqlStatement = "SELECT A.UNIQUEITEM_ID, A.RELATEDCUSTOMER_ID from UNIQUEITEM A , UNIQUEITEMNONPOOL C"
				+ ",WEAREREMPLOYMENT E, STATUS where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND C.WEAREREMPLOYMENT_ID = "
				+ "E.WEAREREMPLOYMENT_ID and E.WEARER_ID = ? AND E.SEQUENCENUMBER =  ? AND A.STATUS_ID = "
				+ "STATUS.STATUS_ID AND (STATUS.CODE = '20' OR STATUS.CODE = '30') AND A.RELATEDCUSTOMER_ID IS NOT NULL ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearer_id);
			stmt.setShort(2, emplSeqNr);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				ui = new UniqueItemNonPool(rs.getLong(1));
				// The related customer is built from its id only, with no further fields loaded.
				ui.setRelatedCustomer(new Customer(rs.getLong(2)));
				if (al == null)
				{
					al = new ArrayList<UniqueItemNonPool>();
				}
				al.add(ui);

			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return al;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * when a wearer is been moved its linked Unique items are moved with her
	 */
	public void moveWearerGarments(long oldWearerEmploymentID, long newWearerEmploymentID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// Moves every non-pool item of the old employment in one statement; zero matching rows
			// is not treated as an error.
			String sqlStatement = "UPDATE UNIQUEITEMNONPOOL SET WEAREREMPLOYMENT_ID = ?,SYSTEMUSER_ID = ? , TIMESTAMP = ? WHERE "
				+ "WEAREREMPLOYMENT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, newWearerEmploymentID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, oldWearerEmploymentID);

			stmt.executeUpdate();

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	public void changeUIFinishingMethodForMove(long oldWearerInventoryID, long finishingMethodID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// Applies to every non-pool item of the given wearer inventory; the parameter name
			// aside, the id passed is used as is.
			String sqlStatement = "UPDATE UNIQUEITEM\n" + "   SET FINISHINGMETHOD_ID = ?\n" + " WHERE UNIQUEITEM_ID IN\n"
				+ "       (SELECT UI.UNIQUEITEM_ID\n" + "          FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI\n"
				+ "         WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" + "           AND UINP.WEARERINVENTORY_ID = ?)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, finishingMethodID);
			stmt.setLong(2, oldWearerInventoryID);

			stmt.executeUpdate();

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	public void updateBusinessUnit(long wearerInventoryID, long newCustomerID, long productID) 
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long processBU_id = -1;
		int idx = 1;
		try
		{
			 // A result of -1 means no processing business unit is known, and nothing is updated
			 // in that case.
			 processBU_id = pdCustomerActivities.getProcessBUForProduct(newCustomerID, productID);
			 if(processBU_id == -1)
				 return;

			// business unit of the unique items of the wearer inventory and of their secondary unique items
			String sqlStatement = "update UNIQUEITEM  \n set UNIQUEITEM.BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, " 
					+  "TIMESTAMP = ? \n  where UNIQUEITEM.UNIQUEITEM_ID in\n  ( select A.Uniqueitem_Id from  UNIQUEITEM A, UNIQUEITEMNONPOOL C\n" 
					+  "    where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID \n     and C.WEARERINVENTORY_ID = ? ) ";
			
			idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, processBU_id);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
			stmt.setLong(idx, wearerInventoryID);
	
			stmt.executeUpdate();
			// Closed here because the variable is reused for the second statement; the finally
			// block closes only the last one.
			DbUtils.close(stmt);
			
			
			
		    // Secondary unique items of the same wearer inventory get the same business unit, so
		    // both tables stay in line.
		    sqlStatement =
		    		"update SECONDARYUNIQUEITEM set BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  " 
		    		+ "where UNIQUEITEM_ID in\n" 
		    		+ "	( select C.UNIQUEITEM_ID from UNIQUEITEMNONPOOL C\n" 
					+ "		where C.WEARERINVENTORY_ID = ? ) ";
		    
		    idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, processBU_id);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
			stmt.setLong(idx, wearerInventoryID);	
			stmt.executeUpdate();

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return;
	}

	public void updateBuWithProcessingBuOfCustomer(long uniqueItemID, long newCustomerID, long productID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long processBuId = -1;
		int idx = 1;
		try
		{
			// As above, -1 leaves the item and its secondary items unchanged.
			processBuId = pdCustomerActivities.getProcessBUForProduct(newCustomerID, productID);
			if (processBuId == -1)
				return;
			// Update uniqueitem.businessunit_id from processingbusinessunit of uniqueitem.product_id find via customer_id
			String sqlStatement = "update UNIQUEITEM  \n set UNIQUEITEM.BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, "
					+ "TIMESTAMP = ? \n  where UNIQUEITEM.UNIQUEITEM_ID = ? ";

			idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, processBuId);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
			stmt.setLong(idx, uniqueItemID);

			stmt.executeUpdate();
			DbUtils.close(stmt);

			// Keeps the secondary unique items of this item on the same business unit as the item
			// itself.
			sqlStatement =
				"update SECONDARYUNIQUEITEM set BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where UNIQUEITEM_ID = ? ";

			idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, processBuId);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
			stmt.setLong(idx, uniqueItemID);

			stmt.executeUpdate();

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Save the last distribution point linked to pool item
	 */
	public void updateDistributionPointForPoolItems(long uniqueItemID, long distributionPointID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			// Clearing the current distribution point while storing the last linked one is what
			// lets the buy-out query find the pool item through its last point, since that branch
			// requires a null or zero current point.
			String sqlStatement = 
				"update UNIQUEITEM " +
			   "   set UNIQUEITEM.DISTRIBUTIONPOINT_ID = null, " +
				"			UNIQUEITEM.LASTDISTRIBUTIONPOINT_LINK_ID = ?, " +
			   "       UNIQUEITEM.SYSTEMUSER_ID   = ?, " +
			   "       UNIQUEITEM.TIMESTAMP       = ? " +
			   " where UNIQUEITEM.UNIQUEITEM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, distributionPointID);
			// Takes the user from the session profile, unlike the other updates, which use
			// getSysUserID.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, uniqueItemID);

			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * updating Related Customer ID in Unique Items that are Customer owned and related to a weareremplyment that is being replaced with a new one.
	 * @param wearerEmploymentID
	 * @param relatedCustomerID
	 * @throws ServerArchipelException
	 */
	public void updateRelatedCustomerID(long wearerEmploymentID, long relatedCustomerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// Only customer owned items in status code 20 or 30 get the new related customer. This
			// update does not set the system user or timestamp columns.
			String sqlStatement = "UPDATE UNIQUEITEM \nSET UNIQUEITEM.Relatedcustomer_Id = ?\n" + "WHERE UNIQUEITEM.UNIQUEITEM_ID in \n"+
				"( select A.Uniqueitem_Id from  UNIQUEITEM A, UNIQUEITEMNONPOOL C, STATUS\n" +
				" where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID\n" +
				"   AND C.WEAREREMPLOYMENT_ID =?\n" +
				"   AND A.STATUS_ID = STATUS.STATUS_ID\n" +
				"   AND (STATUS.CODE = '20' OR STATUS.CODE = '30')\n" +
				"   AND A.Customerowned = 'Y') ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, relatedCustomerID);
			stmt.setLong(2, wearerEmploymentID);

			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	public boolean isUniqueItemConnectedToWearerWithGD(long uniqueItemID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// True when any non-pool link of the item points to an employment with a garment
			// dispenser; pool items without such a link give false.
			stmt = con.prepareStatement("select * from uniqueitemnonpool a, weareremployment b " +
				"where a.uniqueitem_id = ? and a.weareremployment_id = b.weareremployment_id " +
				"and b.garmentdispenser_id is not null ");
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if(rs.next())
				return true;
			else
				return false;
		}
		catch (Exception ex)
		{
			// Errors are passed to the handler and reported as not connected.
			ExceptionHandlerServer.handle(ex);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
