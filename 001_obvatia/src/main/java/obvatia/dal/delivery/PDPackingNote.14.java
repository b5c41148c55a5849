package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

	private IPDSizeDefinition pdSizeDefinition;

	@Override
	public void setDeliveryNotesToInvoiced(List<PackingNote> deliveryNotes, InvoiceHeader invoiceHeader) 
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtContainer = null;
		String sqlStatement = "";
		
		List<PackingNoteContainer> allPNContainers = null;
		
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			// A null or empty list leaves everything untouched. One timestamp is shared by every
			// row written in this call.
			if(deliveryNotes != null && !deliveryNotes.isEmpty()) {
				// Containers are only claimed while still unbilled, so a container already on
				// another invoice is never moved.
				sqlStatement = "update PACKINGNOTECONTAINER\n" +
									"   set INVOICEHEADER_ID = ?, \n" +
									"        SYSTEMUSER_ID = ?, \n" +
									"        TIMESTAMP = ? \n" + 
									"   where PACKINGNOTECONTAINER_ID = ? and INVOICEHEADER_ID is null ";
				// One container statement is prepared once and reused for every note. The line
				// statement is rebuilt per note because its placeholder count depends on the
				// note's line count.
				stmtContainer = con.prepareStatement(sqlStatement);
				
				for (Iterator<PackingNote> it = deliveryNotes.iterator(); it.hasNext();) {
					PackingNote pn = it.next();
					ArrayList pnLines = pn.getPackingNoteLinesIds();

					int updates = 0;
					if(pnLines != null && !pnLines.isEmpty()) {
						// Lines are taken when unbilled (null or 0) or already on this same
						// invoice, so calling again for the same invoice still counts them as
						// updated.
						sqlStatement = "update PACKINGNOTELINE\n" +
								"		set INVOICEHEADER_ID = ?, \n" +
								"				 SYSTEMUSER_ID = ?, \n" +
								"				 TIMESTAMP = ? \n" +
								"		where (nvl(INVOICEHEADER_ID, 0) = 0 or INVOICEHEADER_ID = ? ) and "					
							+ prepareConditionsForSqlInSplitted("PACKINGNOTELINE_ID", pnLines.size());
								
						stmt = con.prepareStatement(sqlStatement);
						int idx = 1;
						Iterator itForPNlines = pnLines.iterator();
						stmt.setLong(idx++, invoiceHeader.getID());
						stmt.setLong(idx++, getSysUserID());
						stmt.setTimestamp(idx++, timestamp);
						stmt.setLong(idx++, invoiceHeader.getID());
						// The four fixed parameters occupy 1 to 4, so line IDs bind from 5 on. For
						// 3 lines they bind to 5, 6 and 7, matching the placeholders built for
						// pnLines.size().
						for (int k = 5; k < pnLines.size() + 5; k++) {
							stmt.setLong(k, (long) itForPNlines.next());
						}
						
						// updates counts changed rows across both the line and container
						// statements for this note only. It decides whether the note's invoice
						// status is refreshed.
						updates = updates + stmt.executeUpdate();
					} 
					
					allPNContainers = pn.getAllPNContainers();
					if(allPNContainers != null) {
						for (Iterator itForPNContainers = allPNContainers.iterator(); itForPNContainers.hasNext();) {
							PackingNoteContainer pnc = (PackingNoteContainer) itForPNContainers.next();
							if(pnc != null) {
								int idx = 1;
								stmtContainer.setLong(idx++, invoiceHeader.getID());
								stmtContainer.setLong(idx++, getSysUserID());
								stmtContainer.setTimestamp(idx++, timestamp);
								stmtContainer.setLong(idx++, pnc.getID());
								updates = updates + stmtContainer.executeUpdate();
							}
						}
					}
					
					// A note with neither lines nor containers has nothing to mark, yet it still
					// counts as one update so its invoice status is set.
					if((pnLines == null || pnLines.isEmpty()) && (allPNContainers == null || allPNContainers.isEmpty())){
						//Behoeft niet te worden geupdate.
						updates = updates + 1;
					}
					
					if(updates > 0) {
						updateInvoiceStatus(pn.getID());
					}
					// The per-note line statement is closed here before the next note prepares a
					// new one. The finally block closes whichever statement is left.
					DbUtils.close(stmt);
				}
			}
		} catch(Exception e) {ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
				if(stmtContainer != null) {
					stmtContainer.close();
				}
			} catch(Exception e) {ExceptionHandlerServer.handle(e);}
		}
	}


	@Override
	public void updateDeliveryNotesLinesWithInvoiceHeaderNullForDelDays(ArrayList<PackingNote> deliveryNotes, InvoiceHeader invoiceHeader, Map<Long, Boolean> plpcBillingDay) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());		
		PreparedStatement stmtDeliveryDays = null;
		
		if(!CollectionUtils.isEmpty(deliveryNotes) && invoiceHeader != null) {
			// Get PLPC IDs that are on delivery days
			List<Long> plpcIdsThatAreOnDeliveryDay = plpcBillingDay.
					entrySet().
					stream().
					filter(entry -> !entry.getValue()).
					map(entry -> entry.getKey()).
					collect(Collectors.toList());
			
			// With no delivery-day entries there is nothing to detach, so no statement is
			// prepared.
			if(CollectionUtils.isEmpty(plpcIdsThatAreOnDeliveryDay)) {
				return;
			}
			
			try {				
				long sizeStarID = pdSizeDefinition.getSizeStarID();
				// This clears the invoice header only for a line that belongs to the given note
				// and is currently on this invoice. Its product and finishing method must also
				// match a delivery-day entry. The size must match too, unless the entry uses the
				// size-star definition, which matches any size.
				String sqlStatement = "update PACKINGNOTELINE PNL\r\n" + 
						"   set PNL.INVOICEHEADER_ID = ?, PNL.SYSTEMUSER_ID = ?, PNL.timestamp = ?\r\n" + 
						" where PNL.PACKINGNOTELINE_ID = ?\r\n" + 
						"   and PNL.PACKINGNOTE_ID = ?\r\n" + 
						"   and PNL.INVOICEHEADER_ID = ?\r\n" + 
						"   and exists\r\n" + 
						" (select *\r\n" + 
						"          from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
						"         where PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
						"           and (PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?)\r\n" + 
						"           and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n";
				// The IN condition is appended inside the EXISTS subquery, and the trailing
				// parenthesis closes it.
				String sqlStatementForPLPCIdsDeliveryDay = sqlStatement+
						"\r\n" +
						" and \r\n" +
						prepareConditionsForSqlInSplitted("PLPC.PRODUCTLISTPERCUSTOMER_ID", plpcIdsThatAreOnDeliveryDay, plpcIdsThatAreOnDeliveryDay.size()) +
						")\r\n";

				stmtDeliveryDays = con.prepareStatement(sqlStatementForPLPCIdsDeliveryDay);

				for(PackingNote pn : deliveryNotes) {
					// Notes without line IDs are skipped. Each line runs its own update.
					if(pn.getPackingNoteLinesIds() != null) {
						for(Long pnlID : pn.getPackingNoteLinesIds()) {
							// Parameter 1 is set to NULL, which detaches the line from the invoice
							// rather than moving it.
							stmtDeliveryDays.setNull(1, java.sql.Types.NUMERIC);
							stmtDeliveryDays.setLong(2, getSysUserID());
							stmtDeliveryDays.setTimestamp(3, timestamp);
							stmtDeliveryDays.setLong(4, pnlID);
							stmtDeliveryDays.setLong(5, pn.getID());
							stmtDeliveryDays.setLong(6, invoiceHeader.getID());
							// sizeStarID is bound to the wildcard size comparison in the subquery.
							stmtDeliveryDays.setLong(7, sizeStarID);
							stmtDeliveryDays.executeUpdate();
						}
					}
				}
			} catch(Exception e) { ExceptionHandlerServer.handle(e);				
			} finally {
				DbUtils.close(stmtDeliveryDays);
			}
		}
	}


	@Override
	public PackingNote getLastNote(long distributionPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		PackingNote pn = null;
		try {
			// The description subselect comes before the WHERE clause. That is why its language
			// parameter is 1 and the distribution point is 2.
			sqlStatement = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE, PN.STATUS_ID, STATUS.CODE, " +
					getCFsDescriptionSubSelect("PN.STATUS_ID", "STATUS") + ", PN.ORIGIN" +
					" from PACKINGNOTE PN, STATUS" +
					" where PN.DISTRIBUTIONPOINT_ID = ? and PN.STATUS_ID = STATUS.STATUS_ID" +
					" order by PN.TIMESTAMP desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, distributionPointID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				pn = new PackingNote(rs.getLong(1));
				pn.setNoteNumber(rs.getLong(2));
				pn.setDeliveryDate(rs.getDate(3));
				pn.setStatus(new Status(rs.getLong(4)));
				pn.getStatus().setCode(rs.getString(5));
				pn.getStatus().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)));
				pn.setOrigin(rs.getInt(7));
			}
		} catch(Exception e) {ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pn;
	}

	@Override
	public PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote packingNote = null;
		try {
				// Returns the first note, in number order, whose number is at least noteNumber and
				// whose packing-note status code is 10 or 20. Null is returned if none qualifies.
				String sqlStatement = "SELECT A.PACKINGNOTE_ID, A.EMPLOYEE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, A.DELIVERYDATE, A.REMARK, A.STATUS_ID, A.DISTRIBUTIONPOINT_ID, A.DELIVERYPOINT_ID, A.PLANTDEPARTMENT_ID, A.TRANSPORTARTICLE_ID, A.PROCESSBUSINESSUNIT_ID, A.INVOICEBUSINESSUNIT_ID, A.ROUTE_ID, A.CLEANRETURN, A.DEADLINE, A.SYSTEMUSER_ID, A.TIMESTAMP ,A.SEQUENCENUMBER ,A.OCCUPANCY ,A.ORIGIN FROM PACKINGNOTE A left outer join ROUTE E on A.ROUTE_ID = E.ROUTE_ID, CUSTOMER B,DEPARTMENT C,DISTRIBUTIONPOINT D,STATUS S WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID AND D.DEPARTMENT_ID = C.DEPARTMENT_ID AND C.CUSTOMER_ID = B.CUSTOMER_ID AND A.STATUS_ID = S.STATUS_ID AND A.NOTENUMBER >= ? AND S.STATUSTYPE = 'PN' AND ";
				
				// A plant department of 0 or less means any department. The extra placeholder, and
				// its binding as parameter 2, exist only in that positive case.
				if(plantDepartmentID > 0) {
					sqlStatement+="A.PLANTDEPARTMENT_ID = ? AND ";
				}
				sqlStatement+="(S.CODE = '20' OR S.CODE = '10') order by A.NOTENUMBER ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1,noteNumber);
				
				if(plantDepartmentID > 0) {
					stmt.setLong(2, plantDepartmentID);
				}
				rs = stmt.executeQuery();
				if(rs.next()) {
					long id = rs.getLong(1);
					packingNote = new PackingNote(id);
					long idEmployee = rs.getLong(2);
					// A NULL employee column yields no Employee object rather than one with ID 0.
					// Route is handled the same way.
					if(rs.wasNull()) {
						packingNote.setEmployee(null);
					} else {
						packingNote.setEmployee(new Employee(idEmployee));
					}
					packingNote.setNoteNumber(rs.getLong(3));
					packingNote.setProductionDate(rs.getDate(4));
					packingNote.setDeliveryDate(rs.getDate(5));
					packingNote.setRemark(rs.getString(6));
					packingNote.setStatus(new Status(rs.getLong(7)));
					
					packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(8)));
					packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(9)));
					packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(10)));
					
					packingNote.setTransportArticle(new TransportArticle(rs.getLong(11)));
					packingNote.setProcessBU(new BusinessUnit(rs.getLong(12)));
					packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(13)));
					
					long idRoute = rs.getLong(14);
					if(rs.wasNull()) {
						packingNote.setRoute(null);
					} else {
						packingNote.setRoute(new Route(idRoute));
					}
					packingNote.setCleanReturn("Y".equals(rs.getString(15)));
					packingNote.setDeadline(rs.getTime(16));
					packingNote.setSystemUserID(rs.getLong(17));
					packingNote.setTimestamp(rs.getTimestamp(18));
					packingNote.setSequenceNumber(rs.getByte(19));
					packingNote.setOccupancy(rs.getShort(20));
					packingNote.setOrigin(rs.getInt(21));

					// The distribution point is fully loaded before its department and customer
					// are read through it. Those nested loads depend on that order.
					genericLoadInfo(packingNote.getStatus());
					genericLoad(packingNote.getDistributionPoint());
					genericLoadInfo(packingNote.getDistributionPoint().getDepartment());
					genericLoadInfo(packingNote.getDistributionPoint().getDepartment().getCustomer());
					genericLoadInfo(packingNote.getPlantDepartment());
					if(packingNote.getRoute() != null) {
						genericLoad(packingNote.getRoute());
					}
					packingNote.setAllPNContainers(this.genericLoadAll(packingNote.getID(), PackingNoteContainer.class));
				}
		} catch(Exception e) {ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNote;
	}
	
	@Override
	public ArrayList getBundlePackingNotes(ArrayList pnIDs, boolean passNumbers) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlWhere = "";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder result = new StringBuilder("");
			
			// A null or empty ID list returns null rather than an empty list.
			if(pnIDs == null || pnIDs.isEmpty()) {
				return null;
			}
			// The values are joined into the SQL text as a comma list, for example 12, 15, 20.
			// They are not bound as parameters, so the placeholder count stays fixed.
			for(int k=0;k < pnIDs.size();k++) {
				if(k==0) {
					ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{""+(long)pnIDs.get(k)});
				}else {
					ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{", "+(long)pnIDs.get(k)});
				}
			}
			sqlWhere+=result.toString();
			String sqlStatement = "SELECT H.PACKINGNOTE_ID, H.NOTENUMBER, H.PLANTDEPARTMENT_ID, PD.CODE,     "
					+ "dp.distributionpoint_id, dp.distributionpointnumber, d.department_id, d.departmentnumber,     "
					+ "C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.PAYMENTMETHOD, C.VISITADDRESS_ID,    "
					+ "l.packingnoteline_id, l.standardamount, l.tobedeliveredamount,    "
					+ "l.product_id, p.code p_code, "+getCFsDescriptionSubSelect("L.PRODUCT_ID", "PRODUCT")+" p_desc, p.packingamount,    "
					+ "l.sizedefinition_id, s.code s_code, "+getCFsDescriptionSubSelect("L.SIZEDEFINITION_ID", "SIZEDEFINITION")+" s_desc,     "
					+ "l.finishingmethod_id, f.code, "+getCFsDescriptionSubSelect("L.FINISHINGMETHOD_ID", "FINISHINGMETHOD")+" f_desc,    "
					+ "(select ps.packingamount from productsize ps      "
					+ "where ps.product_id = l.product_id       "
					+ "and ps.sizedefinition_id = l.sizedefinition_id) ps_bundle,     "
					+ "H.ROUTECONTROL_ID, h.stopnumber, h.deliverydate "
					+ "FROM PACKINGNOTE H, PLANTDEPARTMENT PD,      "
					+ "DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C,      packingnoteline l, "
					+ "product p, sizedefinition s, finishingmethod f "
					+ "WHERE H.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID  ";
			// passNumbers selects whether the list holds note numbers or note IDs.
			if(passNumbers) {
				sqlStatement += "      AND H.NOTENUMBER in ( "+sqlWhere+" ) ";
			}else {
				sqlStatement += "      AND H.Packingnote_Id in ( "+sqlWhere+" ) ";
			}
			sqlStatement +=	"      AND H.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID        "
					+ "AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID        "
					+ "AND D.CUSTOMER_ID = C.CUSTOMER_ID        "
					+ "and l.packingnote_id = H.PACKINGNOTE_ID       "
					+ "and l.putuptype = ?       "
					+ "and l.product_id = p.product_id       "
					+ "and l.sizedefinition_id = s.sizedefinition_id       "
					+ "and l.finishingmethod_id = f.finishingmethod_id";
			
			stmt = con.prepareStatement(sqlStatement);
			// Parameters 1 to 3 are the language for the product, size and finishing-method
			// description subselects, in the order they appear in the select list.
			stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(2, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(3, this.getSession().getCurrentLanguage().getID());
			// Parameter 4 filters lines on put-up type 3. The same value is set on each line
			// object below.
			stmt.setInt(4, 3);
			// The result holds one PackingNoteLine per row, not one note per row. Each row builds
			// its own PackingNote, so lines of the same note do not share an instance.
			ArrayList al = new ArrayList();
			long pnID = -1;
			rs = stmt.executeQuery();
			while(rs.next()) {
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
				// Every row loads its route control and route from the database, so a note with
				// many lines loads them once per line.
				long rcID = rs.getLong(28);
				RouteControl rc = new RouteControl(rcID);
				genericLoad(rc);
				genericLoadInfo(rc.getRoute());
				pn.setRouteControl(rc);
				pn.setStopNumber(rs.getInt(29));
				pn.setDeliveryDate(rs.getDate(30));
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
				// Column 27 is the product-size packing amount from the ps_bundle subselect.
				pl.setUpdateRentQty(rs.getInt(27));
				pl.setProduct(p);
				pl.setSizeDefinition(s);
				pl.setFinishingMethod(f);
				pl.setPackingNote(pn);
				al.add(pl);
			}
			return al;	
		}catch(Exception e) {ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
