package obvatia.dal.delivery;

import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.DeliveryPickUpDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

	private DeliveryService deliveryService;

	/***
	 * This method returns information about delivery and pick up needed for a RA
	 * Mobile driver
	 * 
	 * @param stopIDListForRoutesDownloaded
	 * @return list of DeliveryPickUpDTO
	 * @throws ServerArchipelException
	 */
	@Override
	public List<DeliveryPickUpDTO> getDelPickUpInfoForRAMobile(List<Long> stopIDListForRoutesDownloaded)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryPickUpDTO> delPickList = new ArrayList<DeliveryPickUpDTO>();
		String sqlDelNotesAndSer = null;
		String straigthEvenNoDeliv = null;
		String soilCountNoDeliv = null;
		try {
			// An empty list returns null instead of an empty list. Otherwise the IN condition
			// built below would be empty and the SQL would be invalid.
			if (stopIDListForRoutesDownloaded.isEmpty())
				return null;

			// Branch 1 covers packing note lines on the requested stops. It leaves out origin 13
			// and PN statuses 40, 50 and 60. The pick-up quantity is the sum of open straight-even
			// returns with SR status 10 for the same product, size and finishing method. When the
			// line has no delivery scheme, all schemes are counted.
			sqlDelNotesAndSer = "select distinct pn.stop_id,\r\n"
					+ "                pn.distributionpoint_id,\r\n"
					+ "                1, -- deliverpickuptype\r\n"
					+ "                pnl.packingnoteline_id source_id,\r\n"
					+ "                pnl.packingnote_id,\r\n"
					+ "                pnl.product_id,\r\n"
					+ "                pnl.sizedefinition_id,\r\n"
					+ "                pnl.finishingmethod_id,\r\n"
					+ "                ds.deliveryscheme_id,\r\n"
					+ "                ds.code,\r\n"
					+ "                pnl.location tube,\r\n"
					+ "                nvl(pnds.deliveredqty, pnl.deliveredamount) todeliverqty,\r\n"
					+ "                (select sum(s.qtyexpected)\r\n"
					+ "                   from straightevenreturn s, status t\r\n"
					+ "                  where s.distributionpoint_id = pn.distributionpoint_id\r\n"
					+ "                    and s.stop_id = pn.stop_id\r\n"
					+ "                    and s.product_id = pnl.product_id\r\n"
					+ "                    and s.finishingmethod_id = pnl.finishingmethod_id\r\n"
					+ "                    and s.sizedefinition_id = pnl.sizedefinition_id\r\n"
					+ "                    and (s.deliveryscheme_id = pnds.deliveryscheme_id \r\n"
					+ "                    or  nvl(pnds.deliveryscheme_id, -1) = -1)\r\n"
					+ "                    and s.status_id = t.status_id\r\n"
					+ "                    and t.statustype = 'SR'\r\n"
					+ "                    and t.code = '10') topickupqty\r\n"
					+ "  from packingnote pn, packingnoteline pnl\r\n" + "  left outer join(packingnotelineperdelscheme pnds\r\n"
					+ "  left outer join deliveryscheme ds\r\n"
					+ "    on ds.deliveryscheme_id = pnds.deliveryscheme_id) on pnl.packingnoteline_id = pnds.packingnoteline_id, status st, stop s\r\n"
					+ " where pn.stop_id = s.stop_id\r\n" + "   and pn.origin <> 13 -- no client delivery notes\r\n"
					+ "   and pnl.packingnote_id = pn.packingnote_id\r\n" + "   and st.status_id = pn.status_id\r\n"
					+ "   and st.statustype = 'PN'\r\n" + "   and st.code <> 40\r\n" + "   and st.code <> 50\r\n"
					+ "   and st.code <> 60\r\n" + " and "
					+ prepareConditionsForSqlInSplitted("s.stop_id", stopIDListForRoutesDownloaded,
							stopIDListForRoutesDownloaded.size());

			// Branch 2 covers open straight-even returns that no active packing note line covers
			// for the same stop, distribution point, article and delivery scheme. These rows have
			// nothing to deliver, so they exist only for pick-up.
			straigthEvenNoDeliv = "select distinct str.stop_id,\r\n"
					+ "                dp.distributionpoint_id,\r\n"
					+ "                2, -- deliverpickuptype straight even return\r\n"
					+ "                str.straightevenreturn_id source_id,\r\n"
					+ "                null                      packingnote_id,\r\n"
					+ "                str.product_id,\r\n"
					+ "                str.sizedefinition_id,\r\n"
					+ "                str.finishingmethod_id,\r\n"
					+ "                str.deliveryscheme_id,\r\n"
					+ "                ds.code                   deliveryschemecode,\r\n"
					+ "                null                      tube,\r\n" + "                0                         todeliverqty,\r\n"
					+ "                str.qtyexpected           topickupqty\r\n" + "  from distributionpoint  dp,\r\n"
					+ "       department         d,\r\n" + "       deliveryscheme     ds,\r\n"
					+ "       status             st,\r\n" + "       straightevenreturn str\r\n"
					+ " where dp.distributionpoint_id = str.distributionpoint_id\r\n"
					+ "   and dp.department_id = d.department_id\r\n"
					+ "   and ds.deliveryscheme_id = str.deliveryscheme_id\r\n" + "   and st.status_id = str.status_id\r\n"
					+ "   and st.statustype = 'SR'\r\n" + "   and st.code = '10'\r\n" + "   and not exists\r\n"
					+ " (select /*+index(pn XIF14PACKINGNOTE)*/\r\n" + "         pnl.packingnoteline_id\r\n"
					+ "          from packingnote                 pn,\r\n" + "               packingnoteline             pnl,\r\n"
					+ "               packingnotelineperdelscheme pnlds,\r\n"
					+ "               status                      s\r\n" + "         where pn.packingnote_id = pnl.packingnote_id\r\n"
					+ "           and pn.distributionpoint_id = str.distributionpoint_id\r\n"
					+ "           and pn.stop_id = str.stop_id\r\n" + "           and s.status_id = pn.status_id\r\n"
					+ "           and s.statustype = 'PN'\r\n" + "           and s.code <> 40\r\n"
					+ "           and s.code <> 50\r\n" + "           and s.code <> 60\r\n"
					+ "           and pnl.product_id = str.product_id\r\n"
					+ "           and pnl.finishingmethod_id = str.finishingmethod_id\r\n"
					+ "           and pnl.sizedefinition_id = str.sizedefinition_id\r\n"
					+ "           and pnl.packingnoteline_id = pnlds.packingnoteline_id\r\n"
					+ "           and pnlds.deliveryscheme_id = str.deliveryscheme_id)\r\n" + " and "
					+ prepareConditionsForSqlInSplitted("str.stop_id", stopIDListForRoutesDownloaded,
							stopIDListForRoutesDownloaded.size());

			// Branch 3 covers soil-count lines counted on the route's driving date, for
			// soil-count-method 1 articles without straight-even exchange. Articles already
			// present in an active packing note line or a straight-even return for the stop are
			// left out. The pick-up quantity is left null.
			soilCountNoDeliv = "select distinct st.stop_id,\r\n" + "                dp.distributionpoint_id,\r\n"
					+ "                3, -- deliverpickuptype Soil count\r\n"
					+ "                scl.soilcountline_id       source_id,\r\n"
					+ "                null                       packingnote_id,\r\n"
					+ "                scl.product_link_id,\r\n"
					+ "                scl.sizedefinition_link_id,\r\n"
					+ "                scl.finishingmethod_id,\r\n"
					+ "                null                       deliveryscheme_id,\r\n"
					+ "                null                       deliveryschemecode,\r\n" + "                null                       tube,\r\n"
					+ "                0                          todeliverqty,\r\n"
					+ "                null                       topickupqty\r\n" + "  from productlistpercustomer plpc,\r\n"
					+ "       distributionpoint      dp,\r\n" + "       department             d,\r\n"
					+ "       stop                   st,\r\n" + "       routecontrol           rc,\r\n"
					+ "       routestop              rs,\r\n" + "       soilcountline          scl,\r\n"
					+ "       soilcount              sc\r\n" + " where plpc.customer_id = rs.customer_id\r\n"
					+ "   and plpc.product_id = scl.product_link_id\r\n"
					+ "   and plpc.sizedefinition_id = scl.sizedefinition_link_id\r\n"
					+ "   and plpc.finishingmethod_id = scl.finishingmethod_id\r\n" + "   and plpc.soilcountmethod = 1\r\n"
					+ "   and plpc.straightevenexchange = 'N'\r\n" + "   and dp.department_id = d.department_id\r\n"
					+ "   and d.customer_id = st.customer_link_id\r\n" + "   and sc.soilcount_id = scl.soilcount_id\r\n"
					+ "   and rc.routecontrol_id = st.routecontrol_id\r\n" + "   and trunc(sc.countdate) = trunc(rc.drivingdate)\r\n"
					+ "   and sc.distributionpoint_link_id = dp.distributionpoint_id\r\n" + "   and not exists\r\n"
					+ " (select /*+index(pn XIF14PACKINGNOTE)*/\r\n" + "         pnl.packingnoteline_id\r\n"
					+ "          from packingnote pn, packingnoteline pnl, status s\r\n"
					+ "         where pn.packingnote_id = pnl.packingnote_id\r\n"
					+ "           and pn.distributionpoint_id = dp.distributionpoint_id\r\n"
					+ "           and pn.stop_id = st.stop_id\r\n" + "           and s.status_id = pn.status_id\r\n"
					+ "           and s.statustype = 'PN'\r\n" + "           and s.code <> 40\r\n"
					+ "           and s.code <> 50\r\n" + "           and s.code <> 60\r\n"
					+ "           and pnl.product_id = scl.product_link_id\r\n"
					+ "           and pnl.finishingmethod_id = scl.finishingmethod_id\r\n"
					+ "           and pnl.sizedefinition_id = scl.sizedefinition_link_id)\r\n" + "   and not exists\r\n"
					+ " (select str.straightevenreturn_id\r\n" + "          from straightevenreturn str\r\n"
					+ "         where str.product_id = scl.product_link_id\r\n"
					+ "           and str.sizedefinition_id = scl.sizedefinition_link_id\r\n"
					+ "           and str.finishingmethod_id = scl.finishingmethod_id\r\n"
					+ "           and str.distributionpoint_id = dp.deliverypoint_id\r\n"
					+ "           and str.distributionpoint_id = dp.distributionpoint_id\r\n"
					+ "           and str.stop_id = st.stop_id)\r\n" + "   and rs.routestop_id = st.routestop_id\r\n"
					+ "   and (st.deliverypoint_id = dp.deliverypoint_id or\r\n" + "       st.deliverypoint_id is null)\r\n"
					+ "   and sc.processbusinessunit_id in\r\n" + "       (select businessunit_id\r\n"
					+ "          from businessunit bu\r\n" + "         where bu.plant_id = rc.plant_id)\r\n" + " and "
					+ prepareConditionsForSqlInSplitted("st.stop_id", stopIDListForRoutesDownloaded,
							stopIDListForRoutesDownloaded.size());

			// All three branches must keep the same 13 columns in the same order. UNION ALL
			// matches by position, and the mapping loop below reads by index.
			String unionALL = " UNION ALL \r\n";

			String sqlStatement = sqlDelNotesAndSer + unionALL + straigthEvenNoDeliv + unionALL + soilCountNoDeliv;

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			int idx = 1;
			while (rs.next()) {
				idx = 1;
				DeliveryPickUpDTO delPickDTO = new DeliveryPickUpDTO();
				delPickDTO.setStopId(rs.getLong(idx++));
				delPickDTO.setConsPointId(rs.getLong(idx++));
				delPickDTO.setDeliverPickUpType(rs.getInt(idx++));
				delPickDTO.setSourceID(rs.getInt(idx++));
				// A null packingnote_id in branches 2 and 3, and a null scheme in branch 3, come
				// back from getLong as 0, not null.
				delPickDTO.setDeliveryNoteId(rs.getLong(idx++));
				delPickDTO.setProductId(rs.getLong(idx++));
				delPickDTO.setSizeId(rs.getLong(idx++));
				delPickDTO.setFinMethodId(rs.getLong(idx++));
				delPickDTO.setDeliverySchemeId(rs.getLong(idx++));
				delPickDTO.setDeliverySchemeCode(rs.getString(idx++));
				delPickDTO.setTube(rs.getString(idx++));
				delPickDTO.setToDeliverQty(rs.getString(idx++));
				delPickDTO.setToPickUpQty(rs.getString(idx++));
				delPickList.add(delPickDTO);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// Errors are passed to the handler, and whatever rows were already mapped are still
			// returned.
			return delPickList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return delPickList;
	}

	/**
	 *  Returns
	 * [0] boolean to see if there are packing notes
	 * [1] boolean to see if there are clientdeliverynotes
	 * 
	 * @param stopId
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<Boolean> existNotesForCancelStop(long stopId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			ArrayList<Boolean> result = new ArrayList<Boolean>(2);
			String sqlStatement = "select 1 from PACKINGNOTE PN where PN.STOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopId);
			rs = stmt.executeQuery();
			// result[0] is true when any packing note exists for the stop, and result[1] when any
			// client delivery note exists. The first statement is closed here so the second can
			// reuse the same variables; the finally block closes only the second.
			result.add(rs.next());
			rs.close();
			stmt.close();

			sqlStatement = "select 1 from CLIENTDELIVERYNOTE CDN where CDN.STOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopId);
			rs = stmt.executeQuery();
			result.add(rs.next());

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/***
	 * Load data for those notes that makes referece to the given bulkPackingNote's
	 * id
	 * 
	 * @param packingNoteId
	 * @return list of packingnotes
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<PackingNote> getAllLinkedNotes(long packingNoteId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String languageID = String.valueOf(getSession().getCurrentLanguage().getID());
		try {
			String sqlStatement = "select PN.PACKINGNOTE_ID, " + "PN.NOTENUMBER, " + "PN.DELIVERYDATE, "
					+ "PN.ORIGIN, " + "PN.REFERENCENUMBER, " + "PN.SYSTEMUSER_ID, " + "PN.TIMESTAMP, "
					+ "PN.PROCESSBUSINESSUNIT_ID, " + "PN.STOP_ID, " + "DIP.DISTRIBUTIONPOINT_ID, "
					+ "DIP.DISTRIBUTIONPOINTNUMBER, " + "DIP.DESCRIPTION, " + "DIP.DEPARTMENT_ID, "
					+ "DEP.DEPARTMENTNUMBER, " + "DEP.DESCRIPTION, " + "DEP.CUSTOMER_ID, " + "DP.DELIVERYPOINT_ID, "
					+ "DP.CODE, " + "DP.DESCRIPTION, " + "PD.CODE, " + "PD.DESCRIPTION, " + "S.STATUS_ID, "
					+ "S.CODE, " + getCFsDescriptionSubSelect("PN.STATUS_ID", "STATUS", languageID) + ", "
					+ "s.factorydescription " + "from PACKINGNOTE PN " + ", DISTRIBUTIONPOINT DIP" + ", DEPARTMENT DEP"
					+ ", DELIVERYPOINT DP" + ", PLANTDEPARTMENT PD" + ", STATUS S"

					+ " where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID and PD.PLANTDEPARTMENT_ID=PN.PLANTDEPARTMENT_ID and S.STATUS_ID = PN.STATUS_ID and "
					+ "PN.BULKPACKINGNOTE_ID = ? and PN.ORIGIN <> ? "
					+ " order by DP.CODE,  DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, PN.NOTENUMBER "
					+ " for update of PN.PACKINGNOTE_ID";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, packingNoteId);
			stmt.setLong(idx++, 16); // excluded origin
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				PackingNote pn = new PackingNote(rs.getLong(idx++));
				pn.setNoteNumber(rs.getLong(idx++));
				pn.setDeliveryDate(rs.getDate(idx++));
				pn.setOrigin(rs.getInt(idx++));
				pn.setReferenceNumber(rs.getString(idx++));
				pn.setSystemUserID(rs.getLong(idx++));
				pn.setTimestamp(rs.getTimestamp(idx++));
				pn.setProcessBU(new BusinessUnit(rs.getLong(idx++)));

				// The stop is optional, so a Stop is set only when STOP_ID is not null.
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					pn.setStop(new Stop(id));
				}
				pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				// distributionPoint
				pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
				pn.getDistributionPoint().setDescription(rs.getString(idx++));

				pn.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));

				// department
				pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
				pn.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));

				// customer
				pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));

				// deliverypoint
				pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
				pn.getDeliveryPoint().setCode(rs.getString(idx++));
				pn.getDeliveryPoint().setDescription(rs.getString(idx++));

				// plantDepartment
				pn.setPlantDepartment(new PlantDepartment());
				pn.getPlantDepartment().setCode(rs.getString(idx++));
				pn.getPlantDepartment().setDescription(rs.getString(idx++));

				// status; falls back to the factory description when no translation exists
				Status status = new Status(rs.getLong(idx++));
				status.setCode(rs.getString(idx++));
				String statusDescr = rs.getString(idx++);
				// This reads the factory description column only when the translated one is empty.
				// The column is the last one in the select, so skipping it never shifts any later
				// index.
				if (statusDescr == null || "".equals(statusDescr.trim())) {
					statusDescr = rs.getString(idx++);
				}
				status.setDescription(statusDescr);

				pn.setStatus(status);

				al.add(pn);
			}

			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/***
	 * Update actual delivery packing notes packingnote lines linked with the given
	 * bulk one
	 * 
	 * @param pn
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateLinkedNotes(PackingNote pn) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtSelect = null;
		PreparedStatement stmtUpdate = null;
		ResultSet rs = null;
		try {
			String sqlSelect = "select PNL.PACKINGNOTELINE_ID, " + "PNL.ACTUALDELIVERY, " + "PNL.BUNDLEQTY, "
					+ "DEP.STANDARDPACKAMOUNT " + "  from PACKINGNOTELINE PNL, " + "PACKINGNOTE PN, "
					+ "DISTRIBUTIONPOINT DIP, " + "DEPARTMENT DEP " + " where "
					+ "PN.DISTRIBUTIONPOINT_ID=DIP.DISTRIBUTIONPOINT_ID AND "
					+ "DIP.DEPARTMENT_ID=DEP.DEPARTMENT_ID and " + "PNL.PRODUCT_ID = ? and "
					+ "PNL.SIZEDEFINITION_ID = ? and " + "PNL.FINISHINGMETHOD_ID = ? and "
					+ "PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and " + "PN.BULKPACKINGNOTE_ID = ? and "
					+ "PN.ORIGIN <> ? and " + "PN.STATUS_ID <> ?";

			stmtSelect = con.prepareStatement(sqlSelect);

			String sqlUpdate = "update PACKINGNOTELINE" + "\t\tset ACTUALDELIVERY = ?,"
					+ "\t\t\t\t SYSTEMUSER_ID = ?, " + "\t\t\t\t TIMESTAMP = ? "
					+ "\t\twhere PACKINGNOTELINE_ID = ? ";

			stmtUpdate = con.prepareStatement(sqlUpdate);

			// The -1 values are placeholders; they are overwritten before use on every qualifying
			// line.
			List pnLines = pn.getAllPackingNoteLines();

			long productID = -1;
			long sizedefinitionID = -1;
			long finishingmethodID = -1;
			if (pnLines != null) {
				Iterator itForPNlines = pnLines.iterator();
				while (itForPNlines.hasNext()) {
					PackingNoteLine pnl = (PackingNoteLine) itForPNlines.next();

					// Only updated lines whose previous actual delivery was positive and has
					// changed are spread. The > 0 check keeps the percentage below from dividing
					// by zero, and unchanged lines are skipped so no linked rows are rewritten for
					// nothing.
					if (pnl.getDbFlag() == 'U' && pnl.getPrevActualDelivery() > 0
							&& (pnl.getActualDelivery() != pnl.getPrevActualDelivery())) {
						productID = pnl.getProduct().getID();
						sizedefinitionID = pnl.getSizeDefinition().getID();
						finishingmethodID = pnl.getFinishingMethod().getID();

						// percentage decrease or increase from the previous
						// actual delivery
						double perc = (double) (pnl.getActualDelivery() * 100) / pnl.getPrevActualDelivery();

						int idx = 1;
						stmtSelect.setLong(idx++, productID);
						stmtSelect.setLong(idx++, sizedefinitionID);
						stmtSelect.setLong(idx++, finishingmethodID);
						stmtSelect.setLong(idx++, pn.getID());
						stmtSelect.setInt(idx++, 16); // excluded origin
						// Linked notes whose status is PN/40 are not updated. This is looked up on
						// every qualifying line instead of once per call.
						stmtSelect.setLong(idx++, deliveryService.getStatus("PN", "40").getID()); // excluded status

						// This placeholder starts with the default actual delivery, and any row
						// with a larger value replaces it. If every linked value is 0 or less, no
						// row replaces it, the correction at the end touches only the placeholder,
						// and the rows are written unadjusted.
						PackingNoteLine pnlMaxDeliveredAmount = new PackingNoteLine();
						int sumDeliveredAmount = 0;
						ArrayList pnlLinkedList = new ArrayList();
						// The same select statement is reused for every qualifying bulk line. Only
						// the previous result set is held in rs, and the finally block closes only
						// the last one.
						rs = stmtSelect.executeQuery();
						boolean depIsUsingBundles = false;
						while (rs.next()) {
							PackingNoteLine pnlLinked = new PackingNoteLine(rs.getLong(1));
							pnlLinked.setBundleQty(rs.getInt(3));
							// Each linked line keeps the same ratio as the bulk line: with perc
							// 80.0 and a linked actual delivery of 25, the new value is round(80.0
							// * 25 / 100) = 20. Per-line rounding is why the sum can drift from
							// the bulk total.
							pnlLinked.setActualDelivery((int) Math.round(perc * rs.getInt(2) / 100));
							// Column 4 is the department's STANDARDPACKAMOUNT. It is read as a Y/N
							// flag, and anything other than exactly "Y", including null, means no
							// bundle rounding.
							depIsUsingBundles = "Y".equals(rs.getString(4));
							if (pnlLinked.getBundleQty() > 1 && depIsUsingBundles) {
								// actual delivery must be a multiplicity of
								// bundle qty, if the department uses bundles
								pnlLinked.setActualDelivery(
										(int) Math.ceil((double) pnlLinked.getActualDelivery()
												/ (double) pnlLinked.getBundleQty()) * pnlLinked.getBundleQty());
							}

							pnlLinkedList.add(pnlLinked);
							if (pnlLinked.getActualDelivery() > pnlMaxDeliveredAmount.getActualDelivery()) {
								pnlMaxDeliveredAmount = pnlLinked;
							}
							sumDeliveredAmount += pnlLinked.getActualDelivery();
						}
						// adjust the delivered amount in the pn line with the
						// highest value in case of approximation of the result
						if (sumDeliveredAmount != pnl.getActualDelivery()) {
							pnlMaxDeliveredAmount.setActualDelivery(pnlMaxDeliveredAmount.getActualDelivery()
									- (sumDeliveredAmount - pnl.getActualDelivery()));
							// The correction can go below zero when the difference is larger than
							// the biggest line. It is clamped to 0, so after clamping the written
							// lines may still not add up to the bulk value.
							if (pnlMaxDeliveredAmount.getActualDelivery() < 0)
								pnlMaxDeliveredAmount.setActualDelivery(0);
						}
						Iterator itPNlines = pnlLinkedList.iterator();
						while (itPNlines.hasNext()) {
							PackingNoteLine pnlForUpdate = (PackingNoteLine) itPNlines.next();
							stmtUpdate.setInt(1, pnlForUpdate.getActualDelivery());
							stmtUpdate.setLong(2, getSysUserID());
							stmtUpdate.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
							stmtUpdate.setLong(4, pnlForUpdate.getID());
							stmtUpdate.executeUpdate();
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtSelect != null)
					stmtSelect.close();
				if (stmtUpdate != null)
					stmtUpdate.close();
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

}
