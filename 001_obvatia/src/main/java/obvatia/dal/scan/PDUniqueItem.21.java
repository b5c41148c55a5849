package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	@Override
	public ArrayList getUniqueItemsInGarmentDispenser(SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		long languageID = getSession().getCurrentLanguage().getID();
		String sqlStatement;
		String addSql = "";
		try {
			long statusIDInCirc = this.getStatusInCirculationID();
			
			// Each recognised condition is removed from the criteria once turned into SQL; any
			// other conditions left in sc are not applied by this query.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("customer_id");
			long customerID = -1;
			if (co != null) {
				addSql = " AND WEARER.CUSTOMER_ID = ? ";
				customerID = ((Long)co.value).longValue();				
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("possibleStays");
			ArrayList possibleStays = null;
			if (co != null) {
				possibleStays = (ArrayList)co.value;
				// The stay numbers are appended as literal text rather than bound, so they add no
				// placeholders and do not shift the positions bound below.
				addSql += " AND " + getEquivalentORStatement("STAY.STAYNR", possibleStays, false);
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("garmentdispenser_id");
			long garmentDispenserID = -1;
			if (co != null) {
				addSql += " AND GD.GARMENTDISPENSER_ID = ? ";
				garmentDispenserID = ((Long)co.value).longValue();				
				sc.removeCondition(co);
			}
			sqlStatement = "select U.UNIQUEITEM_ID,\r\n" +
					"       SU.SECONDARYID,\r\n" + 
					"       U.PRIMARYID,\r\n" + 
					"       U.STAYCHANGEDATE,\r\n" + 
					"       U.LASTINSCANDATE,\r\n" + 
					"       U.LASTOUTSCANDATE,\r\n" + 
					"       U.LASTSCANDATE,\r\n" + 
					"       U.PREVSTAY_ID,\r\n" + 
					"       U.STAY_ID,\r\n" + 
					"       U.PRODUCT_ID,\r\n" + 
					"       U.SIZEDEFINITION_ID,\r\n" + 
					"       U.SYSTEMUSER_ID,\r\n" + 
					"       U.TIMESTAMP,\r\n" + 
					"       PRODUCT.CODE,\r\n" + 
					"       " + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ",\r\n" +  
					"       SIZEDEFINITION.CODE,\r\n" + 
					"       " + PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) + ",\r\n" + 
					"       STAY.STAYNR,\r\n" + 
					"       " + PersistenceDelegate.getCFsDescriptionSubSelect("STAY.STAY_ID", "STAY", String.valueOf(languageID)) + ",\r\n" +
					"       PREVSTAY.STAYNR,\r\n" + 
					"       " + PersistenceDelegate.getCFsDescriptionSubSelect("prevStay.STAY_ID", "STAY", String.valueOf(languageID)) + ",\r\n" +
					"       UN.WEAREREMPLOYMENT_ID,\r\n" + 
					"       WEARER.WEARER_ID,\r\n" + 
					"       WEARER.DUMMYFORPOOL,\r\n" + 
					"       WEARER.WEARERNUMBER,\r\n" + 
					"       WEARER.FULLNAME,\r\n" + 
					"       WEARER.SEARCHNAME,\r\n" + 
					"       U.LASTWEAREREMPLOYMENT_LINK_ID,\r\n" + 
					"       WEAREREMPLOYMENT_LINK.WEARERNUMBER,\r\n" + 
					"       WEAREREMPLOYMENT_LINK.WEARERNAME,\r\n" + 
					"       WEAREREMPLOYMENT_LINK.WEARERSEARCHNAME,\r\n" + 
					"       GD.GARMENTDISPENSER_ID,\r\n" + 
					"       GD.DISPENSERNUMBER,\r\n" + 
					"       GD.CODE,\r\n" + 
					"       GD.DESCRIPTION\r\n" + 
					"  from UNIQUEITEM U\r\n" + 
					"  left outer join SECONDARYUNIQUEITEM SU\r\n" + 
					"    on SU.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" + 
					"  left outer join STAY PREVSTAY\r\n" + 
					"    on U.PREVSTAY_ID = PREVSTAY.STAY_ID\r\n" + 
					"  left outer join WEAREREMPLOYMENT_LINK\r\n" + 
					"    on U.LASTWEAREREMPLOYMENT_LINK_ID =\r\n" + 
					"       WEAREREMPLOYMENT_LINK.WEAREREMPLOYMENT_LINK_ID,\r\n" + 
					" UNIQUEITEMNONPOOL UN, PRODUCT, SIZEDEFINITION, WEAREREMPLOYMENT WE, STAY,\r\n" + 
					" WEARER, GARMENTDISPENSER GD\r\n" + 
					" where U.UNIQUEITEM_ID = UN.UNIQUEITEM_ID\r\n" + 
					"   and UN.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n" + 
					"   and WE.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID\r\n" + 
					"   and WE.WEARER_ID = WEARER.WEARER_ID\r\n" + 
					"   and U.STATUS_ID = " + statusIDInCirc +"\r\n" + 
					"   and U.STAY_ID = STAY.STAY_ID\r\n" + 
					"   and STAY.STAYTYPE = 1\r\n" + 
					"   and U.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" + 
					"   and U.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ";
			sqlStatement += addSql;
			// Placeholders are bound in the order their clauses were appended: customer first,
			// then garment dispenser, and -1 marks a condition that was absent.
			stmt = con.prepareStatement(sqlStatement);
			int pos = 1;
			if (customerID != -1) {
				stmt.setLong(pos++, customerID);
			}
			if (garmentDispenserID != -1) {
				stmt.setLong(pos++, garmentDispenserID);
			}
			rs = stmt.executeQuery();

			while (rs.next()) {					
				
				UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool(rs.getLong(1));
				uniqueItemNonPool.setSecondaryID(rs.getString(2));
				// A null secondary ID, as left by the outer join to SECONDARYUNIQUEITEM, is stored
				// as null explicitly.
				if (rs.wasNull()) {
					uniqueItemNonPool.setSecondaryID(null);
				}
				uniqueItemNonPool.setPrimaryID(rs.getString(3));
				Timestamp scanTime = rs.getTimestamp(4);
				uniqueItemNonPool.setStayChangeDate(rs.wasNull() ? null : scanTime);
				scanTime = rs.getTimestamp(5);
				uniqueItemNonPool.setLastInScanDate(rs.wasNull() ? null : scanTime);
				scanTime = rs.getTimestamp(6);
				uniqueItemNonPool.setLastOutScanDate(rs.wasNull() ? null : scanTime);
				scanTime = rs.getTimestamp(7);
				uniqueItemNonPool.setLastScanDate(rs.wasNull() ? null : scanTime);
				long prevStayID = rs.getLong(8);
				// The previous stay comes from an outer join, so it stays null when the column is
				// null and its number and description are only read when it exists.
				uniqueItemNonPool.setPrevStay(rs.wasNull() ? null : new Stay(prevStayID));
				uniqueItemNonPool.setStay(new Stay(rs.getLong(9)));
				uniqueItemNonPool.setProduct(new Product(rs.getLong(10)));
				uniqueItemNonPool.setSizeDefinition(new SizeDefinition(rs.getLong(11)));
				uniqueItemNonPool.setSystemUserID(rs.getLong(12));
				uniqueItemNonPool.setTimestamp(rs.getTimestamp(13));
				uniqueItemNonPool.getProduct().setCode(rs.getString(14));
				uniqueItemNonPool.getProduct().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(15)));
				uniqueItemNonPool.getSizeDefinition().setCode(rs.getString(16));
				uniqueItemNonPool.getSizeDefinition().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(17)));
				uniqueItemNonPool.getStay().setStayNr(rs.getInt(18));
				uniqueItemNonPool.getStay().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(19)));				
				if (uniqueItemNonPool.getPrevStay() != null ) {
					uniqueItemNonPool.getPrevStay().setStayNr(rs.getInt(20));
					uniqueItemNonPool.getPrevStay().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(21)));				
				}
				uniqueItemNonPool.setWearerEmployment(new WearerEmployment(rs.getLong(22)));
				uniqueItemNonPool.getWearerEmployment().setWearer(new Wearer(rs.getLong(23)));
				// Only the exact value "Y" marks a pool dummy wearer; null or any other text
				// counts as false.
				uniqueItemNonPool.getWearerEmployment().getWearer().setDummyForPool("Y".equals(rs.getString(24)));
				uniqueItemNonPool.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(25));
				uniqueItemNonPool.getWearerEmployment().getWearer().setFullName(rs.getString(26));
				uniqueItemNonPool.getWearerEmployment().getWearer().setSearchName(rs.getString(27));
				// The link ID is read into prevStayID, reusing the variable; unlike the previous
				// stay, a null link ID is not checked, and getLong returns 0 for it, so a link
				// object is always created.
				prevStayID = rs.getLong(28);
				uniqueItemNonPool.setLastWearerEmpLink(new WearerEmploymentLink(prevStayID));
				uniqueItemNonPool.getLastWearerEmpLink().setWearerNumber(rs.getLong(29));
				uniqueItemNonPool.getLastWearerEmpLink().setWearerName(rs.getString(30));
				uniqueItemNonPool.getLastWearerEmpLink().setWearerSearchName(rs.getString(31));
				uniqueItemNonPool.getWearerEmployment().setGarmentDispenser(new GarmentDispenser(rs.getLong(32)));
				uniqueItemNonPool.getWearerEmployment().getGarmentDispenser().setDispenserNumber(rs.getInt(33));
				uniqueItemNonPool.getWearerEmployment().getGarmentDispenser().setCode(rs.getString(34));
				uniqueItemNonPool.getWearerEmployment().getGarmentDispenser().setDescription(rs.getString(35));
				al.add(uniqueItemNonPool);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}
	
	private ArrayList getGarmentPutupType(long customerID, long productID, long sizeID,
			long finMethID, Date originalDrivingDate) throws ServerArchipelException {
		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList putUpInfo = new ArrayList(2);
		try {
			long plpcPutUpType, productPutUpType;
			boolean putUpTypeBundle = false;
			int customBundle;
			String sqlStatement = "select plpc.specificputuptype, p.putuptype, plpc.custombundlesize " +
					"from productlistpercustomer plpc, product p " +
					"where plpc.customer_id = ? " +
					"      and plpc.product_id = ? " +
					"      and plpc.sizedefinition_id = ? " +
					"      and plpc.finishingmethod_id = ? " +
					"      and plpc.dateactive <= ? " +
					"      and plpc.dateinactive >= ? " +
					"      and p.product_id = plpc.product_id";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finMethID);
			// The same driving date is bound twice so the row must be active on that day, with
			// both bounds inclusive.
			stmt.setDate(5, originalDrivingDate);
			stmt.setDate(6, originalDrivingDate);
			rs = stmt.executeQuery();
			boolean atLeastOne = false;
			while (rs.next()) {
				atLeastOne = true;
				plpcPutUpType = rs.getInt(1);
				productPutUpType = rs.getInt(2);
				customBundle = rs.getInt(3);
				// A specific put-up type of 0 on the customer product list defers to the product's
				// own put-up type; any other value overrides it, and 3 is the only value treated
				// as bundle.
				if (plpcPutUpType == 0) {
					putUpTypeBundle = (productPutUpType == 3);
				} else {
					putUpTypeBundle = (plpcPutUpType == 3);
				}
				// Returns on the first bundle row found, giving [true, custombundlesize]; if rows
				// exist but none is bundle, the list is returned empty and the caller treats the
				// item as not bundle.
				if (putUpTypeBundle) {
					putUpInfo.add(0, Boolean.valueOf(true));
					putUpInfo.add(1, customBundle);
					return putUpInfo;				
				}
			}
			// The size wildcard is tried only when the exact size has no row at all; a row for the
			// exact size that is not bundle blocks the fallback.
			if (!atLeastOne) {
				//retry with the wildcard size '*'
				sqlStatement = "select plpc.specificputuptype, p.putuptype, plpc.custombundlesize " +
						"from productlistpercustomer plpc, product p, sizedefinition s " +
						"where plpc.customer_id = ? " +
						"      and plpc.product_id = ? " +
						"      and plpc.sizedefinition_id = s.sizedefinition_id and s.code ='*' " +
						"      and plpc.finishingmethod_id = ? " +
						"      and plpc.dateactive <= ? " +
						"      and plpc.dateinactive >= ? " +
						"      and p.product_id = plpc.product_id ";
				// The first statement is closed before the reference is replaced, because the
				// finally block only closes whichever statement is held at the end.
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				stmt.setLong(3, finMethID);
				stmt.setDate(4, originalDrivingDate);
				stmt.setDate(5, originalDrivingDate);
				rs = stmt.executeQuery();
				while (rs.next()) {
					atLeastOne = true;
					plpcPutUpType = rs.getInt(1);
					productPutUpType = rs.getInt(2);
					customBundle = rs.getInt(3);
					if (plpcPutUpType == 0) {
						putUpTypeBundle = (productPutUpType == 3);
					} else {
						putUpTypeBundle = (plpcPutUpType == 3);
					}
					if (putUpTypeBundle) {
						putUpInfo.add(0, Boolean.valueOf(true));
						putUpInfo.add(1, customBundle);
						return putUpInfo;				
					}
				}

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns null rather than the partly filled list so the caller can tell a failed
			// lookup from a plain non-bundle answer.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return putUpInfo;
	}	
	
	private int getStopNumber(long routeControlID, long customerID) throws ServerArchipelException {
		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			boolean putUpTypeBundle = false;
			String sqlStatement = "select t.stopnumber from stop t, customer_link cl " +
					"where t.routecontrol_id = ? " +
					"   and t.customer_link_id = cl.customer_link_id " +
					"   and cl.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			// A customer without a stop on this route control gets stop number 0; only the first
			// matching stop is used if there are several.
			if (!rs.next()) {
				return 0;
			} else {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}	
	
	@Override
	public ArrayList getBundleGarmentsForRouteControls(ArrayList routes) throws ServerArchipelException {
		ArrayList all = new ArrayList();
		Iterator it = routes.iterator();
		RouteControl rc;
		while (it.hasNext()) {
			rc = (RouteControl)it.next();
			// Route controls whose route has no bundle tag setting of its own are skipped without
			// querying.
			if (rc.getRoute().getBundleTagsGarm() != 0) {
				all.addAll(getBundleGarmentsForRouteControl(rc));
			}
		}
		return all;
	}
	
	public ArrayList getBundleGarmentsForRouteControl(RouteControl rc) throws ServerArchipelException {

		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select ui.uniqueitem_id, ui.primaryid, "+
					"        ui.product_id, p.code, p.packingamount, p.finishingcode_id, "+    
					"       (select fc.finishingcode from finishingcode fc "+    
					"            where fc.finishingcode_id = p.finishingcode_id) finishingcode, "+    
					"       ui.sizedefinition_id, s.code, ps.packingamount, "+    
					"       ui.finishingmethod_id, fm.code, "+    
					"       uinp.weareremployment_id, we.sequencenumber, w.wearer_id, w.wearernumber, w.fullname, "+    
					"       c.customer_id, c.customernumber, c.paymentmethod, c.visitaddress_id, c.name, "+    
					"       uinp.wearerinventory_id, " + PersistenceDelegate.getCFsDescriptionSubSelect("ui.product_id", "PRODUCT") + " p_desc from uniqueitem ui, uniqueitemnonpool uinp, uniqueitemroute uir, status st, "+    
					"      product p, sizedefinition s, productsize ps, finishingmethod fm, "+    
					"     weareremployment we, wearer w, customer c where "+    
					"      ui.uniqueitem_id = uinp.uniqueitem_id and "+    
					"     ui.uniqueitem_id = uir.uniqueitem_id "+     
					"      and uir.plannedoutroute_id = ? "+    
					"     and ui.planneddeliverydate <= ? "+     
					"      and ui.status_id = st.status_id "+    
					"     and st.statustype = ? and st.code = ? "+    
					"     and ui.product_id = p.product_id "+    
					"     and ui.sizedefinition_id = s.sizedefinition_id "+    
					"     and ui.product_id = ps.product_id "+    
					"     and ui.sizedefinition_id = ps.sizedefinition_id "+    
					"     and ui.finishingmethod_id = fm.finishingmethod_id "+    
					"     and uinp.weareremployment_id = we.weareremployment_id "+    
					"     and w.wearer_id = we.wearer_id "+    
					"     and w.customer_id = c.customer_id";
			stmt = con.prepareStatement(sqlStatement);
			// The description sub-select built without a language argument carries the first
			// placeholder, so the language ID is bound at 1 and the route, date, status type and
			// code follow at 2 to 5; moving the sub-select in the column list shifts every index.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, rc.getRoute().getID());
			stmt.setDate(3, rc.getOriginalDrivingDate());
			stmt.setString(4, "UI");
			stmt.setString(5, "20");
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();
			while (rs.next()) {
				long id = rs.getLong(1);
				UniqueItemNonPool uinp = new UniqueItemNonPool(id);
				// Pool item value 2 is set on every item built here.
				uinp.setPoolItem(2);
				uinp.setPrimaryID(rs.getString(2));
				Product p = new Product(rs.getLong(3));
				p.setCode(rs.getString(4));
				p.setPackingAmount(rs.getShort(5));
				FinishingCode fc = new FinishingCode(rs.getLong(6));
				fc.setCode(rs.getString(7));
				p.setFinishingCode(fc);
				p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(24)));
				uinp.setProduct(p);
				SizeDefinition size = new SizeDefinition(rs.getLong(8));
				size.setCode(rs.getString(9));
				uinp.setSizeDefinition(size);
				// The productsize packing amount is kept in the repairs total field, and the
				// bundle size may replace it below.
				uinp.setRepairsTotal(rs.getInt(10));
				FinishingMethod fm = new FinishingMethod(rs.getLong(11));
				fm.setCode(rs.getString(12));
				uinp.setFinishingMethod(fm);
				UniqueItemRoute uir = new UniqueItemRoute(id);
				uir.setPlannedOutRoute(rc.getRoute());
				uir.setPlannedOutDate(rc.getOriginalDrivingDate());
				uinp.setUniqueItemRoute(uir);
				WearerEmployment we = new WearerEmployment(rs.getLong(13));
				we.setSequenceNumber(rs.getShort(14));
				Wearer w = new Wearer(rs.getLong(15));
				w.setWearerNumber(rs.getLong(16));
				w.setFullName(rs.getString(17));
				Customer c = new Customer(rs.getLong(18));
				c.setNumber(rs.getLong(19));
				c.setPaymentMethod(rs.getInt(20));
				c.setVisitAddress(new Address(rs.getLong(21)));
				c.setName(rs.getString(22));
				w.setCustomer(c);
				we.setWearer(w);
				uinp.setWearerEmployment(we);
				uinp.setWearerInventory(new WearerInventory(rs.getLong(23)));
				// Runs one query per item for the stop number and up to two more inside
				// getGarmentPutupType, so a route with many candidate items issues several queries
				// per row.
				uinp.setGarmentSequenceNumber(this.getStopNumber(rc.getID(), c.getID()));
				ArrayList plpcInfo = this.getGarmentPutupType(c.getID(), p.getID(), size.getID(), fm.getID(), rc.getOriginalDrivingDate());
				boolean isBundle = false;
				int packingAmount = 0;
				// A null result means the put-up lookup failed and was already handled, and an
				// empty list means no bundle row was found; both leave the item out of the result.
				if (plpcInfo != null && (!plpcInfo.isEmpty())) {
					isBundle = ((Boolean)plpcInfo.get(0)).booleanValue();
					packingAmount = ((Integer)plpcInfo.get(1)).intValue();
				}
				if (isBundle) {
					// Only a bundle size above 1 replaces the value read from ps.packingamount; a
					// bundle size of 0 or 1 keeps the productsize amount in the repairs total
					// field.
					if (packingAmount > 1) {
						uinp.setRepairsTotal(packingAmount);
					}
					al.add(uinp);
				}
			}
			return al;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}
