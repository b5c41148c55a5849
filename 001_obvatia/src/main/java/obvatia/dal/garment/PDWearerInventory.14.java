package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

	/**
	 * Returns false both when products are missing and when the query fails, so callers cannot
	 * tell the two cases apart.
	 */
	@Override
	public boolean isWearerInventoryWFComplete(long wearerEmpID,long wearerFunctionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			// A function counts as complete when every product in its standard inventory already
			// has a wearer inventory row for this employment, so a count of 0 missing products
			// means true.
			String sqlStatement = "select count(*) from STANDARDINVENTORY SI " + 
								  "where SI.WEARERFUNCTION_ID = ? " + 
								  "  and not exists (select WI.WEARERINVENTORY_ID " + 
								  "                    from WEARERINVENTORY WI" +
								  "                   where WI.PRODUCT_ID = SI.PRODUCT_ID " + 
								  "                     and WI.WEAREREMPLOYMENT_ID = ?) ";
			
			stmt = con.prepareStatement(sqlStatement);
			// The function ID is bound first because the outer query uses it first; this is the
			// reverse of the parameter order in the method signature.
			stmt.setLong(1, wearerFunctionID);
			stmt.setLong(2, wearerEmpID);
			rs = stmt.executeQuery();
			
			// A count query always returns one row, so reaching this branch means the result set
			// itself misbehaved.
			if (!rs.next()) {
				throw  new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			
			return rs.getInt(1) == 0;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			
			return false;
		} finally {
			DbUtils.close(rs , stmt);
		}
	}
	
	@Override
	public boolean isSizeUsedByWearerInventory(long sizeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			// Any single matching row is enough, so only the first row is read.
			String sqlStatement = "select * from WEARERINVENTORY WI " + 
								  "where WI.SIZEDEFINITION_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sizeID);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			} else {
				return true;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			
			return false;
		} finally {
			DbUtils.close(rs , stmt);
		}
	}
	
	@Override
	public ArrayList<Product> getAllProducts(ArrayList<Long> customerIDs, WebLanguagesDTO languages) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> result = null;
		
		try {
			 // The custom code comes from the customer's active product list entry for the same
			 // size or the '*' size and the same finishing method; without one it falls back to
			 // the product code. The description prefers the web user's language and falls back to
			 // the plant language.
			 String sqlStatement = 
			   "select distinct WINV.PRODUCT_ID, "
			  +"                       COALESCE((select PLPC.CUSTOMCODE" + 
			  "                            from PRODUCTLISTPERCUSTOMER PLPC" + 
			  "                           where PLPC.PRODUCT_ID = WINV.PRODUCT_ID" + 
			  "                             and PLPC.SIZEDEFINITION_ID in ( WINV.SIZEDEFINITION_ID, (select SDSTAR.SIZEDEFINITION_ID from SIZEDEFINITION SDSTAR where SDSTAR.CODE = '*') )" + 
			  "                             and PLPC.FINISHINGMETHOD_ID =" + 
			  "                                 WINV.FINISHINGMETHOD_ID" + 
			  "                             and PLPC.CUSTOMER_ID = w.CUSTOMER_ID" + 
			  "                             and PLPC.DATEACTIVE <= sysdate" + 
			  "                             and PLPC.DATEINACTIVE > sysdate)," + 
			  "                          P.CODE) pcode, \n" + 
			  " COALESCE( (select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID and PRODUCT_DESC.LANGUAGE_ID = ?) \n" + 
			  "         , (select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID and PRODUCT_DESC.LANGUAGE_ID = ?) \n" + 
			  "         ) \n" + 
			  "from WEARERINVENTORY WINV, PRODUCT P, WEAREREMPLOYMENT WEMP, WEARER W \n" + 
			  "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID \n" + 
			  "      and WEMP.WEARER_ID = W.WEARER_ID \n" + 
			  "      and W.CUSTOMER_ID IN ("+getParams(customerIDs.size())+") \n" + 
			  "      and WINV.PRODUCT_ID = P.PRODUCT_ID \n" +
			  "order by PCODE ";

			// The placeholders are bound in SQL text order: the two language IDs in the select
			// list come before the customer IDs in the where clause.
			stmt= con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, languages.getWebUserLanguageID());
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			
			// One placeholder per customer ID; the count built by getParams must match
			// customerIDs.size() or binding fails.
			for (Long l : customerIDs) {
				stmt.setLong(idx++, l);
			}
			rs = stmt.executeQuery();
			
			result = new ArrayList<Product>();
			Product p = null;
			while (rs.next()) {
				idx = 1;
				p = new Product(rs.getLong(idx++));
				p.setCode(rs.getString(idx++));
				// 'X' is passed as the description's language marker because the text may come
				// from either of the two languages.
				p.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				// The distinct applies to ID, code and description together, so one product can
				// come back more than once, for example when customers have different custom
				// codes. This check keeps only the first row by Product equality.
				if (!result.contains(p)) {
					result.add(p);
				}
			}
			
		} catch (Exception e) {
			// On failure the caller gets null, not a partly filled list.
			result = null;
			ExceptionHandlerServer.handle(e);
			
			return result;
		} finally {
			DbUtils.close(rs , stmt);
		}
		
		return result;
}

	@Override
	public void updateWearerInventoryChangesPerWeek(long wearerID,long productID, int changesPerWeek) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			
			// Updates the product's row on every employment of the wearer, not on just one.
			String sqlStatement = 
				  "update wearerinventory set changesperweek = ?, systemuser_id = ?, timestamp = ? " + "where weareremployment_id in (select a.weareremployment_id from weareremployment a where a.wearer_id = ?) " +
				  "and product_id = ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, changesPerWeek);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, wearerID);
			stmt.setLong(5, productID);	
			
			stmt.executeUpdate();
			
			 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public boolean existsWearerInventoryForWearerFunction(long wearerFunctionID,long productID, int maxInventory) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			// Matches maxinventory exactly, so a row for the same product with a different maximum
			// does not count.
			String sqlStatement =  "select * from weareremployment a, wearerinventory b " +
								   "where a.wearerfunction_id = ? and a.weareremployment_id = b.weareremployment_id " + 
								   "and b.product_id = ? and b.maxinventory = ?";
					
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerFunctionID);
			stmt.setLong(2, productID);
			stmt.setInt(3, maxInventory);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				
				return false;
			} else {
				
				return true;
			}			 
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			
			return false;
		} finally {
			DbUtils.close(rs , stmt);
		}
		
	}

	@Override
	public ArrayList<?> getAllWearerInventoriesForStandardInventory(long wearerFunctionID, long productID,
			int prevMaxInventory) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<WearerInventory> all = new ArrayList<WearerInventory>();
		
		try {
			
			// Finds the rows that still carry the previous standard maximum, so they can be
			// reloaded and adjusted together.
			String sqlStatement =  "select b.wearerinventory_id from weareremployment a, wearerinventory b " +
					   "where a.wearerfunction_id = ? and a.weareremployment_id = b.weareremployment_id " + 
					   "and b.product_id = ? and b.maxinventory = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerFunctionID);
			stmt.setLong(2, productID);
			stmt.setInt(3, prevMaxInventory);
			
			rs = stmt.executeQuery();
			
			 while (rs.next()) {
				 
				WearerInventory wi = new WearerInventory(rs.getLong(1));
				
				// Each row is fully loaded one at a time, which issues an extra lookup per
				// inventory.
				load(wi);
				
				all.add(wi);
			 } 
			 
		} catch (Exception e) {
			// On failure the rows loaded so far are returned, and the list may be incomplete.
			ExceptionHandlerServer.handle(e);
			
		} finally {
			DbUtils.close(rs , stmt);
		}
		
		return all;
		
	}
	
	@Override
	public int countWearerInventories(long wearerEmploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = null;
			sqlStatement = "select count(1) from wearerinventory wi where wi.weareremployment_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			 
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				
				return 0;
			}
			
			return rs.getInt(1);
			 
		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs , stmt);
		}		
	}
	
	@Override
	public int countWearerInventoryWithCircInventory(long wearerEmploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = null;
			// A row counts if it has items in circulation or free-of-charge quantity, even when
			// the other value is 0.
			sqlStatement = "select count(*) from wearerinventory wi where wi.weareremployment_id = ? and (circinventory > 0 or freeofchargeqty > 0) ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			 
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				
				return 0;
			}
			
			return rs.getInt(1);
			 
		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs , stmt);
		}		
	}
	
	@Override
	public void updateInventoriesForGDWearer(long wearerID, Date newDateActive, Date newDateInactive, Date oldDateActive, Date oldDateInactive) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// Only rows whose dateactive equals the old active date or whose dateinactive equals
			// the old inactive date are changed. Both columns are then set to the new dates, even
			// if only one of them matched.
			String sqlStatement = 
					 "update wearerinventory set dateactive = ?,"
				   + "     dateinactive = ?,"
				   + "     systemuser_id = ?,"
				   + "     timestamp = ?"
				   + " where weareremployment_id in (select distinct weareremployment_id from                                "
				   + "                               weareremployment where wearer_id = ?)      " 
				   + "       and (dateactive = ? or dateinactive = ?) ";

			stmt= con.prepareStatement(sqlStatement);
			// One timestamp is shared by all rows in this update.
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			
			stmt.setDate(1, newDateActive);
			stmt.setDate(2, newDateInactive);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, timestamp);
			stmt.setLong(5, wearerID);
			stmt.setDate(6, oldDateActive);
			stmt.setDate(7, oldDateInactive);

			
			stmt.executeUpdate();
			
			 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public boolean hasWearerInventorySubstitutes(long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		
		try {
			String sqlStatement = "select count(a.uniqueitem_id) from uniqueitem a, uniqueitemnonpool b " +
					"where a.uniqueitem_id = b.uniqueitem_id and b.wearerinventory_id = ? and a.substituteforproduct_id is not null ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);			
			}
			// The first statement is closed here because the same variables are reused for the
			// second query; the finally block closes only the second pair.
			rs.close(); stmt.close();
			
			// Substitutes are counted over both unique items (via the non-pool link) and
			// non-unique items, and the two counts are added.
			sqlStatement = "select count(a.nonuniqueitem_id) from nonuniqueitem a where a.wearerinventory_id = ? and a.substituteforproduct_id is not null ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				count += rs.getInt(1);			
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		
		} finally {
			DbUtils.close(rs , stmt);
		}
		
		return count > 0;
	}
	
	@Override
	public ArrayList getAllWInvForRagAfterGracePeriod(Date lossChargeDateTill, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// A customer belongs to the plant either through its default business unit or through
			// an activity whose process business unit handles the inventory's product group. Only
			// rows whose loss charge date is before the cutoff and that still have items in
			// circulation are included.
			String sqlStatement = 
				  "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, WEMP.DISTRIBUTIONPOINT_ID, " +
				  "       WEMP.WEARER_ID, W.WEARERNUMBER, W.CUSTOMER_ID, C.CUSTOMERNUMBER, C.DEFAULTBUSINESSUNIT_ID " +
				  "from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, WEARER W, CUSTOMER C, BUSINESSUNIT B " +
				  "where WINV.LOSSCHARGEDATE < ? and WINV.CIRCINVENTORY > 0 and " +
				  "      WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and WEMP.WEARER_ID = W.WEARER_ID and " +
				  "      W.CUSTOMER_ID = C.CUSTOMER_ID and " +
				  "      ((C.DEFAULTBUSINESSUNIT_ID = B.BUSINESSUNIT_ID and " +
				  "        B.PLANT_ID = ?) or " + 
				  "       exists (select 1 " +
				  "               from CUSTOMERACTIVITIES CUA, PRODUCT PR, PRODUCTGROUP PRG " +
				  "               where CUA.CUSTOMER_ID = C.CUSTOMER_ID and " +
				  "                     CUA.PROCESSBUSINESSUNIT_ID = B.BUSINESSUNIT_ID and " +
				  "                     CUA.ACTIVITY_ID = PRG.ACTIVITY_ID and " +
				  "                     PRG.PRODUCTGROUP_ID = PR.PRODUCTGROUP_ID and " +
				  "                     PR.PRODUCT_ID = WINV.PRODUCT_ID and " +
				  "                     B.PLANT_ID = ? )) " + 
				  "order by C.CUSTOMERNUMBER, W.WEARERNUMBER, WEMP.SEQUENCENUMBER ";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, lossChargeDateTill);
			// The plant ID is bound twice because both branches of the or test it.
			stmt.setLong(2, plantID);
			stmt.setLong(3, plantID);
			
			rs = stmt.executeQuery();
			
			// Only the keys and numbers needed for sorting and grouping are filled in; the rest of
			// each object is not loaded.
			ArrayList al = new ArrayList();
			while (rs.next()) {
				WearerInventory wInv = new WearerInventory(rs.getLong(1));
				wInv.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
				wInv.getWearerEmployment().setSequenceNumber(rs.getShort(3));
				wInv.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(4)));
				wInv.getWearerEmployment().setWearer(new Wearer(rs.getLong(5)));
				wInv.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(6));
				wInv.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(7)));
				wInv.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(8));
				wInv.getWearerEmployment().getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(9)));
				al.add(wInv);
			}
			
			// Returns an empty list when nothing matches and null on failure.
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs , stmt);
		}
	}
	
	@Override
	public void updateLossInvoiceLine(List wearerInventories) throws ServerArchipelException {
		updateLossInvoiceLine(wearerInventories, false);
	}
	
	@Override
	public void updateLossInvoiceLine(List wearerInventories, boolean invoiceAgain) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		// One timestamp is shared by every row in the batch.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			
			// Returns before preparing any statement when there is nothing to update.
			if (wearerInventories == null || wearerInventories.isEmpty()) {
				return;
			}
			
			String sqlStatement = 
					  "update WEARERINVENTORY W\r\n" + 
					  "   set LOSSCHARGEINVOICELINE_ID = ?, LOSSCHARGEMAXINVOICELINE_ID = ?, LOSSCHARGEDATE = ?, SYSTEMUSER_ID = ?, timestamp = ?\r\n" + 
					  " where WEARERINVENTORY_ID = ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			
			Iterator it = wearerInventories.iterator();
			
			while (it.hasNext()) {
				
				WearerInventory wInv = (WearerInventory)it.next();
				
				// Inventories without a loss charge invoice line are skipped, even when
				// invoiceAgain is set.
				if (wInv.getLossChargeInvoiceLine() != null) {
					int idx = 1;
					
					// Normally stores the invoice lines and charge date held by the object. The
					// max invoice line is optional and is written as NULL when absent.
					if (!invoiceAgain) {
						stmt.setLong(idx++, wInv.getLossChargeInvoiceLine().getID());
						if (wInv.getLossChargeMaxInvoiceLine() != null) {
							stmt.setLong(idx++, wInv.getLossChargeMaxInvoiceLine().getID());
						} else {
							stmt.setNull(idx++, Types.INTEGER);
						}
						stmt.setDate(idx++, wInv.getLossChargeDate());
					} else {
						// When invoiceAgain is set, the invoice line is reset to 0 and the max
						// line and charge date are cleared, so the row no longer carries its
						// earlier invoice links.
						stmt.setLong(idx++, 0);
						stmt.setNull(idx++, Types.INTEGER);
						stmt.setDate(idx++, null);
					}
					stmt.setLong(idx++, getSysUserID());
					stmt.setTimestamp(idx++, timestamp);
					stmt.setLong(idx++, wInv.getID());
					
					// Rows are updated one at a time. If one fails, the rows before it stay
					// updated and the rest are not processed.
					stmt.executeUpdate();
				}
			}
			
			
		
		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
			
		} finally {
			
			DbUtils.close(stmt);
		}
	}
}
