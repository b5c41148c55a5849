package obvatia.dal.scan;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    @Override
    public ArrayList getAllUniqueItemsForConversionItemsOwned(long cust_id, long businessunit_id, int uniqueItemType, String convertFrom, String minProductCode, String maxProductCode, boolean allProducts, String minSizeCode, String maxSizeCode, boolean allSizes, String minFinMethCode, String maxFinMethCode, boolean allFinMethods, long minWearerNr, long maxWearerNr, boolean allWearers, String minWearerFunctionCode, String maxWearerFunctionCode, boolean allWearerFunctions, boolean onlyActiveWearers) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Taken once so both date bounds compare against the same day.
		Date today = new Date(System.currentTimeMillis());
		ArrayList uniqueItems = new ArrayList();
		String sqlStatement = "";
        try {
			// The finishing method is outer-joined so items without one still appear when
			// allFinMethods is true; setting a finishing-method range drops them, because a null
			// f.code fails both comparisons.
			sqlStatement = "select ui.uniqueitem_id " +
						"from uniqueitem ui left outer join finishingmethod f on ui.finishingmethod_id = f.finishingmethod_id, " +
						"     product p, sizedefinition s ";				
			// Type 1 selects non-pool items through their wearer; any other value selects pool
			// items tied directly to a customer.
			if (uniqueItemType == 1) {
				sqlStatement += "     , uniqueitemnonpool uinp " +
						"      , weareremployment we left outer join wearerfunction wf on wf.wearerfunction_id = we.wearerfunction_id " +
						"      , wearer w ";
			}
			
			sqlStatement += "where ui.product_id = p.product_id " +
						"       and ui.sizedefinition_id = s.sizedefinition_id " +
						"       and ui.businessunit_id = ? " +
						"       and ui.customerowned = ? ";
			
			if (!allProducts) {
				sqlStatement += "      and p.code >= ? and p.code <= ? ";
			}
			if (!allSizes) {
				sqlStatement += "      and s.code >= ? and s.code <= ? ";
			}
			if (!allFinMethods) {
				sqlStatement += "      and f.code >= ? and f.code <= ? ";
			}
			if (uniqueItemType == 1) {
				// Status IDs are concatenated into the SQL text rather than bound, so they add no
				// parameter and must not get a setXxx call.
				sqlStatement += "     and (ui.status_id = " + getStatusInCirculationID() + 
							" or ui.status_id = " + getStatusAssignedID() + ") " +
							"      and ui.uniqueitem_id = uinp.uniqueitem_id " +
							"      and uinp.weareremployment_id = we.weareremployment_id " +
							"      and we.wearer_id = w.wearer_id " +
							"      and w.customer_id = ? ";
				if (!allWearers) {
					sqlStatement += "     and w.wearernumber >= ? and w.wearernumber <= ? ";
				}
				if (!allWearerFunctions) {
					sqlStatement += "     and wf.code >= ? and wf.code <= ? ";
				}
				if (onlyActiveWearers) {
					// A wearer counts as active when today lies in [dateactive, dateinactive); a
					// wearer whose dateinactive equals today is excluded.
					sqlStatement += "     and w.dateactive <= ? and w.dateinactive > ? ";
				}
			}
			else {
				sqlStatement += "     and ui.status_id = " + getStatusInCirculationID() + 
				            "      and ui.poolitem = 1 " +
				            "      and ui.relatedcustomer_id = ? ";
			}
			sqlStatement += "order by  ";
			if (uniqueItemType == 1) {
				sqlStatement += "      w.wearernumber, ";
			}
			sqlStatement += "      p.code, s.code, f.code, ui.primaryid ";			
			
			// The bind order below must mirror the order in which the optional clauses were
			// appended above; adding or moving a clause means moving its setXxx calls in step, or
			// every later parameter shifts.
			stmt = con.prepareStatement(sqlStatement);  
			int index = 1;
			stmt.setLong(index++, businessunit_id);
			// convertFrom is bound to ui.customerowned, so it selects which ownership flag the
			// items must carry.
			stmt.setString(index++, convertFrom);
			if (!allProducts) {
				stmt.setString(index++, minProductCode);
				stmt.setString(index++, maxProductCode);
			}
			if (!allSizes) {
				stmt.setString(index++, minSizeCode);
				stmt.setString(index++, maxSizeCode);
			}
			if (!allFinMethods) {
				stmt.setString(index++, minFinMethCode);
				stmt.setString(index++, maxFinMethCode);
			}
			if (uniqueItemType == 1) {
				stmt.setLong(index++, cust_id);
				if (!allWearers) {
					stmt.setLong(index++, minWearerNr);
					stmt.setLong(index++, maxWearerNr);
				}
				if (!allWearerFunctions) {
					stmt.setString(index++, minWearerFunctionCode);
					stmt.setString(index++, maxWearerFunctionCode);
				}
				if (onlyActiveWearers) {
					stmt.setDate(index++, today);
					stmt.setDate(index++, today);
				}
			}
			else {
				stmt.setLong(index++, cust_id);				
			}
			        
			rs = stmt.executeQuery();

			UniqueItemPool uip = null;
			UniqueItemNonPool uinp = null;
			while (rs.next()) {
				if (uniqueItemType == 1) {
					uinp = new UniqueItemNonPool(rs.getLong(1));
					load(uinp);
					uniqueItems.add(uinp);
				} else {
					uip = new UniqueItemPool(rs.getLong(1));
					load(uip);
					// Only pool items can carry a distribution point; its department is loaded too
					// so callers can read it without another query.
					if (uip.getDistributionPoint() != null) {
						genericLoadInfo(uip.getDistributionPoint()); // @todo: is this necessary?
						genericLoadInfo(uip.getDistributionPoint().getDepartment());
					}
					uniqueItems.add(uip);
				}
			} // End while resultset to loop records
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItems;
	}
	
	@Override
	public ArrayList<Long> getAllUniqueItemIDsPerWearerInventory(long wearerInventoryID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays null if the query fails and the handler returns without throwing.
		ArrayList<Long> ret = null;
		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID \n" +
					"from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI \n" +
					"where UINP.WEARERINVENTORY_ID = ? \n" +
					"      and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list still grows to hold every row.
            ret = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				ret.add(rs.getLong(1));
			}
		} catch (Exception e) {
            ExceptionHandlerServer.handle(e);
		} finally {
            DbUtils.close(rs, stmt);
		}
		return ret;
	}	
	
	@Override
	public List<UniqueItemNonPool> getAllUniqueItemsPerWearerInvForMBYO(long wInvID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		List<UniqueItemNonPool> uniqueItemsList = new ArrayList<>();
		// Both filters are on, so parameters are bound in order: inventory ID, two status IDs,
		// then the customer-owned flag.
		String sqlStatement = getAllUniqueItemsPerWearerInvSQL(true, true);
		
		// Skip items that are already linked to an MBYO item
		sqlStatement += "and not exists\r\n" + 
				" (select 1\r\n" + 
				"          from UNIQUEITEMMBYO UM\r\n" + 
				"         where UM.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID)";
			
		try {						
			stmt = con.prepareStatement(sqlStatement);  
			
			int index = 1;
			stmt.setLong(index++, wInvID);
			stmt.setLong(index++, appServerCache.getStatusID("UI", "30", getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("UI", "20", getSession().getLocale()));
			// Last parameter, so index is not incremented.
			stmt.setString(index, "N");

			rs = stmt.executeQuery();
						
			uniqueItemsList = getUniqueItemsListFromResultSet(rs);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return uniqueItemsList;
	}

	/**
	 * Reads unique item IDs from column 1 and fully loads each one, including its fixed info,
	 * which shares the item's ID.
	 */
	private List<UniqueItemNonPool>
			getUniqueItemsListFromResultSet(ResultSet rs) throws SQLException, ServerArchipelException {
		UniqueItemNonPool ui;
		List<UniqueItemNonPool> uniqueItemsList = new ArrayList<>(rs.getFetchSize());
		while (rs.next()) {
			ui = new UniqueItemNonPool(rs.getLong(1));
			loadInfo(ui);
			loadDetails(ui);
			genericLoadInfo(ui);
			ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
			genericLoadInfo(ui.getUniqueItemFixedInfo());
			uniqueItemsList.add(ui);			
		}
		return uniqueItemsList;
	}
	
	@Override
	public List<UniqueItemNonPool> getAllUniqueItemsForMoveWearerInventory(long wInvID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		List<UniqueItemNonPool> uniqueItemsList = new ArrayList<>();
		// No status or ownership filter here, so only the inventory ID is bound; every item of the
		// inventory is moved.
		String sqlStatement = getAllUniqueItemsPerWearerInvSQL(false, false);
		
		// Lock the selected unique items
		sqlStatement += " for update of UI.UNIQUEITEM_ID ";		
			
		try {						
			stmt = con.prepareStatement(sqlStatement);  
			
			int index = 1;
			stmt.setLong(index++, wInvID);
			rs = stmt.executeQuery();
						
			uniqueItemsList = getUniqueItemsListFromResultSet(rs);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return uniqueItemsList;
	}

	/**
	 * Parameter order of the result: inventory ID, then two status IDs if assignedOrInCirc, then
	 * the ownership flag if checkCOG. Callers bind in that order and may append further clauses
	 * after it.
	 */
	private String getAllUniqueItemsPerWearerInvSQL(boolean assignedOrInCirc, boolean checkCOG) {
		String sqlStatement = "select UI.UNIQUEITEM_ID " +
				"	 from UNIQUEITEMNONPOOL UINP, " +
				"				UNIQUEITEM UI " +
				"	where UINP.WEARERINVENTORY_ID = ? " +
				"		and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ";
		if (assignedOrInCirc) {
			sqlStatement += " and UI.STATUS_ID in (?, ?) ";
		}
		if (checkCOG) {
			sqlStatement += " and UI.CUSTOMEROWNED = ? ";
		}
		return sqlStatement;
	}		
	
	@Override
	public List<IUniqueItem>
			getAllUniqueItemsPerWearerInvIncludingRaggedItems(long wInvID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		List<IUniqueItem> al = new ArrayList<>();
		
		try
		{						
			// The first column tags each row's source, 'Y' for a unique item and 'N' for a ragged
			// item, because both ID sets share the second column.
			String sqlStatement = " select 'Y', UI.UNIQUEITEM_ID " 
				+ "  	from UNIQUEITEMNONPOOL UINP, "
				+ "	         UNIQUEITEM UI "
				+ " 	where UINP.WEARERINVENTORY_ID = ? "
				+ " 	    and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " 
				+ " 	    and UI.STATUS_ID in (?, ?) " 
				+ "     and UI.CUSTOMEROWNED = ? "
				+ " union all  "
				// Ragged items of the same wearer employment
				+ " select 'N', RI.RAGGEDITEM_ID  \r\n"
				+ " from RAGGEDITEM RI  , WEARERINVENTORY WI\r\n"
				+ " where RI.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID\r\n"
				+ " and WI.WEARERINVENTORY_ID = ? \r\n"
				+ " and RI.CUSTOMEROWNED = ? ";
			
			stmt = con.prepareStatement(sqlStatement);  			
			int index = 1;
			stmt.setLong(index++, wInvID);
			stmt.setLong(index++, appServerCache.getStatusID("UI", "30", getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("UI", "20", getSession().getLocale()));
			stmt.setString(index++, "N");
			stmt.setLong(index++, wInvID);
			stmt.setString(index++, "N");
			rs = stmt.executeQuery();			
			
			while (rs.next()) {
				// Any tag other than "Y" is treated as a ragged item.
				boolean uniqueItem = "Y".equals(rs.getString(1));
				if (uniqueItem) {
					UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(2));
					genericLoadInfo(ui);	        	
					al.add(ui);
				}
				else {
					RaggedItem ui = new RaggedItem(rs.getLong(2));
					genericLoadInfo(ui);	        	
					al.add(ui);
				}				

			}
        }
		catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
		finally {
            DbUtils.close(rs, stmt);
        }
		return al;
	}	
}
