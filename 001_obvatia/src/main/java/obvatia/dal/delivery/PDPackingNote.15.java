package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate that reads packing notes and packing note lines for route controls,
 * building the customer, department and distribution point graph from joined rows rather than
 * loading each object separately.
 */
@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns the customer-specific bundle size for a product, size and finishing method active on
	 * snapshotDate, or 0 if no matching row has a bundle put-up type. The first bundle row wins.
	 */
	private int getPLPCCustomBundleSize(long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date snapshotDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			boolean putUpTypeBundle = false;
			String sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ "
					+ "plpc.specificputuptype, p.putuptype, plpc.custombundlesize from productlistpercustomer plpc, product p "
					+ "where plpc.customer_id = ? "
					+ "      and plpc.product_id = ? "
					+ "      and plpc.sizedefinition_id = ? "
					+ "      and plpc.finishingmethod_id = ? "
					+ "      and plpc.dateactive <= ? "
					+ "      and plpc.dateinactive >= ? "
					+ "      and p.product_id = plpc.product_id";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);
			stmt.setDate(5, snapshotDate);
			stmt.setDate(6, snapshotDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				long specificPutUpType = rs.getInt(1);
				long idPutUpType = rs.getInt(2);
				int bundleSize = rs.getInt(3);
				// A specific put-up type of 0 means the customer row does not override, so the
				// product's own put-up type decides.
				if (specificPutUpType == 0) {
					putUpTypeBundle = idPutUpType == 3; //IDPUTUPTYPEBUNDLE
				} else {
				    putUpTypeBundle = specificPutUpType == 3; //IDPUTUPTYPEBUNDLE
				}
				if (putUpTypeBundle) {
					return bundleSize;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Also reached after a handled exception, so callers see 0, the same as "no custom size".
		return 0;
	}

	@Override
	public ArrayList getBundlePackingNotesForRouteControls(ArrayList routes, String minPlantDepartment, String maxPlantDepartment) throws ServerArchipelException {
		ArrayList all = new ArrayList();
		Iterator it = routes.iterator();
		while (it.hasNext()) {
			RouteControl rc = (RouteControl)it.next();
			// Only routes with the bundle tags flag set contribute; the others add nothing to the
			// result.
			if (rc.getRoute().getBundleTagsFlatw() != 0) {
				ArrayList as = getBundlePackingNotesForRouteControl(rc, minPlantDepartment, maxPlantDepartment);
				all.addAll(as);
			}
		}
		return all;
	}

	/**
	 * Returns one PackingNoteLine per bundle line (put-up type 3) on the route control, each
	 * carrying its own freshly built PackingNote. Lines of the same note do not share one object.
	 */
	public ArrayList getBundlePackingNotesForRouteControl(RouteControl rc, String minPlantDepartment, String maxPlantDepartment) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT H.PACKINGNOTE_ID, H.NOTENUMBER, H.PLANTDEPARTMENT_ID, PD.CODE, "
					+ "    dp.distributionpoint_id, dp.distributionpointnumber, d.department_id, d.departmentnumber, "
					+ "    C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.PAYMENTMETHOD, C.VISITADDRESS_ID, "
					+ "   l.packingnoteline_id, l.standardamount, l.tobedeliveredamount, "
					+ "   l.product_id, p.code p_code, " + getCFsDescriptionSubSelect("L.PRODUCT_ID", "PRODUCT") + " p_desc, p.packingamount, "
					+ "   l.sizedefinition_id, s.code s_code, " + getCFsDescriptionSubSelect("L.SIZEDEFINITION_ID", "SIZEDEFINITION") + " s_desc, "
					+ "    l.finishingmethod_id, f.code, " + getCFsDescriptionSubSelect("L.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + " f_desc, "
					+ "   (select ps.packingamount from productsize ps "
					+ "     where ps.product_id = l.product_id "
					+ "      and ps.sizedefinition_id = l.sizedefinition_id) "
					+ "ps_bundle, "
					+ "    h.deliverydate, h.stopnumber "
					+ "FROM PACKINGNOTE H, PLANTDEPARTMENT PD, "
					+ "     DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C, "
					+ "     packingnoteline l, product p, sizedefinition s, finishingmethod f "
					+ "WHERE H.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID "
					+ "       AND PD.CODE >= ? AND PD.CODE <= ? "
					+ "      AND H.ROUTECONTROL_ID = ? "
					+ "       AND H.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
					+ "       AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
					+ "       AND D.CUSTOMER_ID = C.CUSTOMER_ID "
					+ "       and l.packingnote_id = H.PACKINGNOTE_ID "
					+ "      and l.putuptype = ? "
					+ "      and l.product_id = p.product_id "
					+ "      and l.sizedefinition_id = s.sizedefinition_id "
					+ "      and l.finishingmethod_id = f.finishingmethod_id";
			
			// Parameters 1 to 3 fill the language placeholders of the three description
			// sub-selects, in the order they appear in the select list.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			//The next two are for the plant departments
			stmt.setString(4, minPlantDepartment);
			stmt.setString(5, maxPlantDepartment);
			stmt.setLong(6, rc.getID());
			// 3 is the bundle put-up type, the same value tested in getPLPCCustomBundleSize.
			stmt.setInt(7, 3);
			ArrayList al = new ArrayList();
			long pnID = -1;
			rs = stmt.executeQuery();
			while (rs.next()) {
				//Packing note fetch			
				pnID = rs.getLong(1);
				PackingNote pn = new PackingNote(pnID);
				pn.setNoteNumber(rs.getLong(2));

				PlantDepartment pd = new PlantDepartment(rs.getLong(3));
				pd.setCode(rs.getString(4));
				pn.setPlantDepartment(pd);
				DistributionPoint dp = new DistributionPoint(rs.getLong(5));
				dp.setDistributionPointNumber(rs.getLong(6));
				Department d = new Department(rs.getLong(7));
				d.setNumber(rs.getLong(8));
				Customer c = new Customer(rs.getLong(9));
				c.setNumber(rs.getLong(10));
				c.setName(rs.getString(11));
				c.setPaymentMethod(rs.getInt(12));
				c.setVisitAddress(new Address(rs.getLong(13)));
				d.setCustomer(c);
				dp.setDepartment(d);
				pn.setDistributionPoint(dp);
				// The same route control is reloaded for every row; all lines share this one
				// instance.
				genericLoad(rc);
				pn.setRouteControl(rc);
				// Columns 28 and 29 come after ps_bundle (27), so reading them by index depends on
				// the exact select list order.
				pn.setDeliveryDate(rs.getDate(28));
				pn.setStopNumber(rs.getInt(29));
				PackingNoteLine pl = new PackingNoteLine(rs.getLong(14));
				pl.setStandardAmount(rs.getInt(15));
				pl.setToBeDeliveredAmount(rs.getInt(16));
				Product p = new Product(rs.getLong(17));
				p.setCode(rs.getString(18));
				p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(19)));
				p.setPackingAmount(rs.getShort(20));
				SizeDefinition s = new SizeDefinition(rs.getLong(21));
				s.setCode(rs.getString(22));
				s.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(23)));
				FinishingMethod f = new FinishingMethod(rs.getLong(24));
				f.setCode(rs.getString(25));
				f.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(26)));
				pl.setPutUpType(3);
				// Starts from the product-size packing amount, which may be null and read as 0. A
				// customer bundle size above 1 replaces it, so a custom size of 0 or 1 never
				// overrides.
				pl.setUpdateRentQty(rs.getInt(27));
				pl.setProduct(p);
				pl.setSizeDefinition(s);
				pl.setFinishingMethod(f);
				pl.setPackingNote(pn);
				// One extra query per line, using the note's delivery date as the date the
				// customer product row must be active on.
				int plpcBundleSize = getPLPCCustomBundleSize(c.getID(), p.getID(), s.getID(), f.getID(), pn.getDeliveryDate());
				if (plpcBundleSize > 1) {
					pl.setUpdateRentQty(plpcBundleSize);
				}
				al.add(pl); 
			}
			return al;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public ArrayList getPackingNotesForRouteControls(List<RouteControl> routes,
			String minPlantDepartment, String maxPlantDepartment, 
			boolean fromGeneration, boolean showOnlyFromInternalBU) throws ServerArchipelException {
		ArrayList all = new ArrayList();
		Iterator it = routes.iterator();
		while (it.hasNext()) {
			RouteControl rc = (RouteControl)it.next();
			ArrayList as = getPackingNotesForRouteControl(rc, minPlantDepartment, maxPlantDepartment, showOnlyFromInternalBU);
			all.addAll(as);
		}
		return all;
	}
	
	/**
	 * Lists the packing notes of one route control. Cancelled and pre-packing statuses are
	 * excluded by the SQL, and notes linked to a customer packing note are skipped.
	 */
	@Override
	public ArrayList getPackingNotesForRouteControl(RouteControl rc,
			String minPlantDepartment, String maxPlantDepartment, boolean showOnlyFromInternalBU) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		try {
		    String sqlStatement = prepareSQLForPackingNotesForRouteControl(minPlantDepartment, maxPlantDepartment);
		    // This placeholder is appended last, so its value must be bound after the route
		    // control ID.
		    if (showOnlyFromInternalBU) {
		    	sqlStatement += " and PN.INTERNALPROCESSINGBU_ID = ? ";
		    }
			// A put-up report per customer returns stops in ascending order; otherwise the order
			// is descending.
			if (rc.getRoute().getPutUpReportPerCustomer() == 1) {
				sqlStatement += " order by PN.STOPNUMBER ";
			} else {
				sqlStatement += " order by PN.STOPNUMBER DESC";
			}
			
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);		
			// Binding order must follow prepareSQLForPackingNotesForRouteControl: the min pair,
			// the max pair, the route control, then the business unit. Each plant department value
			// is bound twice, and a null bound skips both of its binds.
			if (minPlantDepartment != null) {
			    stmt.setString(idx++, minPlantDepartment);
			    stmt.setString(idx++, minPlantDepartment);
			}
			if (maxPlantDepartment != null) {
				stmt.setString(idx++, maxPlantDepartment);			
				stmt.setString(idx++, maxPlantDepartment);
			}
			stmt.setLong(idx++, rc.getID() );
			if (showOnlyFromInternalBU) { 
				stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
			}
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();
			// Column of PN.STATUS_ID shifts when the load optimizer columns are selected
			idx = hasLoadOptimizer() ? 14 : 12;
			while (rs.next()) {
				PackingNote pn = new PackingNote();
				pn.setNoteNumber(rs.getLong(1));
				pn.setRoute(rc.getRoute());
				pn.setDistributionPoint(new DistributionPoint());
				pn.getDistributionPoint().setDepartment(new Department());
				pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(4)));
				pn.getCustomer().setDelnoteForBulkputupItems(rs.getInt(5));
				pn.getCustomer().setLanguage(new Language());
				pn.getCustomer().getLanguage().setCode(rs.getString(6));
				pn.getCustomer().getLanguage().setTranslateDescription("Y".equals(rs.getString(7)));
				pn.setStraightEvenReturn("Y".equals(rs.getString(8)));
				pn.setID(rs.getLong(9));                                
				// Checked before the remaining columns are read, so skipped notes cost no further
				// column reads or line loading.
				if (isLinkedToCustomerPackingNote(pn.getID())) {
					continue; //Do not return packing notes linked to customer packing notes to be printed on customer packing note
				}
				pn.getCustomer().setSuppressPrintDelNote("Y".equals(rs.getString(10)));
				pn.getCustomer().setName(rs.getString(11));
				if (hasLoadOptimizer()) {
					if (pn.getCustomer() != null) {
						pn.getCustomer().setAutoLoadPacking("Y".equals(rs.getString(12)));
						pn.getCustomer().setPrintLoadOptimizerDocument(rs.getByte(13));
					}
					// All lines are loaded only for customers with auto load packing and document
					// mode 1, one document per packing note.
					if (pn.getCustomer().isAutoLoadPacking() && pn.getCustomer().getPrintLoadOptimizerDocument() == 1) { //1 = Create document per packing note
						pn.setAllPackingNoteLines(genericLoadAll(pn.getID(), PackingNoteLine.class));
					}
				}
				pn.setStatus(new Status(rs.getLong(idx)));
				genericLoadInfo(pn.getStatus());
				pn.setTimestamp(rs.getTimestamp(idx + 1));
				al.add(pn);
			}
			return al;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	private boolean hasLoadOptimizer() {
		return this.systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
	}
	
	/**
	 * The column list changes with the load optimizer module. Readers must use the same
	 * hasLoadOptimizer result to index the status and timestamp columns.
	 */
	public String prepareSQLForPackingNotesForRouteControl(String minPlantDepartment, String maxPlantDepartment) throws ServerArchipelException {
		// Status IDs are resolved through the cache and placed in the SQL text as numbers, not as
		// bind parameters.
		long statusIDCANCELLED = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		long statusIDPREPACKINGNOTE = appServerCache.getStatusID("PN", "60", getSession().getLocale());
		return "select PN.NOTENUMBER,PN.ROUTECONTROL_ID,PN.STOPNUMBER, C.CUSTOMER_ID, C.DELNOTEFORBULKPUTUPITEMS, "+
		"L.CODE, L.TRANSLATEDESCRIPTION, PN.STRAIGHTEVENRETURN, pn.packingnote_id,C.Suppressprintdelnote, c.name  " +
		(hasLoadOptimizer() ? ", C.AutoLoadPacking, C.printloadoptimizerdocument, "  : ", ") +
		"PN.STATUS_ID, PN.TIMESTAMP " +
		"from PACKINGNOTE PN, PLANTDEPARTMENT PD," +
		"DISTRIBUTIONPOINT DP, DEPARTMENT DEP," +
		"CUSTOMER C, LANGUAGES L where PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID " +
		(minPlantDepartment != null ? prepareConditionForStringAsNumber(" PD.CODE ", getCodeLength() , getRelationalOperator(4)) : " ")+
		(maxPlantDepartment != null ? prepareConditionForStringAsNumber(" PD.CODE ", getCodeLength() , getRelationalOperator(5)) : " ")+
		"AND PN.ROUTECONTROL_ID = ? "+
		"AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "+
		"AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "+
		"AND DEP.CUSTOMER_ID = C.CUSTOMER_ID " +
		"AND C.LANGUAGE_ID = L.LANGUAGE_ID " +
		"AND PN.status_id not in (" + statusIDCANCELLED + ", " + statusIDPREPACKINGNOTE + ") ";
	}
	
	/**
	 * Same filters as the route control query but without plant department bounds. The last column
	 * is the container count per packing note, and only the route control ID is bound.
	 */
	public String prepareSQLForPackingNotesForPackingAssistant() throws ServerArchipelException {
		long statusIDCANCELLED = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		long statusIDPREPACKINGNOTE = appServerCache.getStatusID("PN", "60", getSession().getLocale());
		return " select PN.NOTENUMBER, C.CUSTOMER_ID, C.DELNOTEFORBULKPUTUPITEMS," +
		"  L.CODE, L.TRANSLATEDESCRIPTION, PN.STRAIGHTEVENRETURN, PN.PACKINGNOTE_ID, C.SUPPRESSPRINTDELNOTE, C.NAME, " +
		" (select count(*) from PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID) " +
		" from PACKINGNOTE PN, PLANTDEPARTMENT PD, DISTRIBUTIONPOINT DP, DEPARTMENT DEP," +
		"CUSTOMER C, LANGUAGES L " +
		" where PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID " +
		" AND PN.ROUTECONTROL_ID = ? AND " +
		" PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND " +
		" DEP.CUSTOMER_ID = C.CUSTOMER_ID AND C.LANGUAGE_ID = L.LANGUAGE_ID AND " +
		" PN.status_id not in ("+ statusIDCANCELLED + ", " + statusIDPREPACKINGNOTE + ") ";
	}
	
	
}
