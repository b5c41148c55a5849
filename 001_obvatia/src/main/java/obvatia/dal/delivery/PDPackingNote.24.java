package obvatia.dal.delivery;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.QuantityDTO;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.VCreatePickListRscPnas;
import obvatia.bl.garment.VCreatePickListRscPnps;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
final public class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

	/**
	 * Loads the packing note info needed for an error message, together with its distribution point,
	 * delivery point, department and customer. Do it directly in a single statement.
	 * @param pnID : the PackingNote.ID field
	 * @return PackingNote object with set fields:
	 * 		ID
	 * 		NoteNumber
	 * 		DeliveryDate
	 * 		DistributionPoint
	 * 		DistributionPoint.DistributionPointNumber
	 * 		DistributionPoint.DeliveryPoint
	 * 		DistributionPoint.DeliveryPoint.Code
	 * 		DistributionPoint.Department
	 * 		DistributionPoint.Department.Number
	 * 		DistributionPoint.Department.DelNoteToEmail
	 * 		DistributionPoint.Department.Customer
	 * 		DistributionPoint.Department.Customer.Number
	 * 		DistributionPoint.Department.Customer.Name
	 * @throws ServerArchipelException
	 */
	@Override
	public PackingNote loadInfoForErrorMessage (long pnID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote pn = null;

		try {

			String sqlStatement = 
			"SELECT PN.Packingnote_Id, PN.Notenumber, PN.Deliverydate \n" +
			"       , PN.Distributionpoint_Id, DP.Distributionpointnumber, dyp.deliverypoint_id, dyp.code \n" +
			"       , DP.Department_Id, D.Departmentnumber, D.Delnotetoemail \n" +
			"       , C.CUSTOMER_ID, C.Customernumber, C.Name \n" +
			"FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C, DELIVERYPOINT DYP \n" +
			"WHERE pn.packingnote_id = ? \n" +
			"      AND PN.Distributionpoint_Id = DP.Distributionpoint_Id \n" +
			"      and DP.Department_Id = D.Department_Id \n" +
			"      and D.Customer_Id = C.Customer_Id \n" +
			"      and DYP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID ";

			stmt = con.prepareStatement (sqlStatement);

			int idx = 1;
			stmt.setLong (idx++, pnID);

			rs = stmt.executeQuery ();
			// Inner joins mean no row, and so a null result, when the note or any of its linked
			// distribution point, department, customer or delivery point is missing.
			if (rs.next()) {
				idx = 1;
				// Columns are read by a running index, so the setter order must match the SELECT
				// column order.
				pn = new PackingNote (rs.getLong (idx++));
				pn.setNoteNumber (rs.getLong (idx++));				// PN.Notenumber
				pn.setDeliveryDate (rs.getDate (idx++));			// PN.Deliverydate
				pn.setDistributionPoint (new DistributionPoint (rs.getLong (idx++)));		/* PN.Distributionpoint_Id */
				pn.getDistributionPoint().setDistributionPointNumber (rs.getLong (idx++));	// DP.Distributionpointnumber
				pn.getDistributionPoint().setDeliveryPoint (new DeliveryPoint (rs.getLong (idx++)));
				pn.getDistributionPoint().getDeliveryPoint().setCode (rs.getString (idx++));
				pn.getDistributionPoint().setDepartment (new Department (rs.getLong (idx++)));	/* DP.Department_Id */
				pn.getDistributionPoint().getDepartment().setNumber (rs.getLong (idx++));		// D.Departmentnumber
				// Only the value "Y", in any case, counts as true; NULL or any other value gives
				// false.
				pn.getDistributionPoint().getDepartment().setDelNoteToEmail ("Y".equalsIgnoreCase (rs.getString (idx++)));	// D.Delnotetoemail
				pn.getDistributionPoint().getDepartment().setCustomer (new Customer (rs.getLong (idx++)));	/* C.Customer_Id */
				pn.getDistributionPoint().getDepartment().getCustomer().setNumber (rs.getLong (idx++));		// C.Customernumber
				pn.getDistributionPoint().getDepartment().getCustomer().setName (rs.getString (idx++));		// C.Name
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally {
			DbUtils.close (rs, stmt);
		}

		return pn;
	}

	/**
	 * Checks if a packing note has at least one deliverable line. For a packing note to be deliverable means
	 * a packing note to either have a packing note line with delivered amount != 0 or to have a packing
	 * note container with gross weight != 0
	 * @param packingNoteID : the packing note to check
	 * @return true if the packing note has a deliverable line or container
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean packingNoteHasDeliverableLine (long packingNoteID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// packing notes in status PN 30 are excluded; a PNL or PNC with delivered amount or gross-weight <> 0 is required

			String sqlStatement =
			" SELECT PN.PACKINGNOTE_ID, PNL.PACKINGNOTELINE_ID, PNC.PACKINGNOTECONTAINER_ID " +
			" FROM PACKINGNOTE PN left outer join PACKINGNOTELINE PNL on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID AND PNL.DELIVEREDAMOUNT != 0 " +
			"left outer join PACKINGNOTECONTAINER PNC on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PNC.GROSSWEIGHT != 0 " +
			" WHERE PN.PACKINGNOTE_ID = ? AND PN.STATUS_ID != ?  ";

			stmt = con.prepareStatement (sqlStatement);

			stmt.setLong (1, packingNoteID);
			// Packing notes in status PN 30 are excluded; if none match, no row comes back and
			// false is returned.
			stmt.setLong (2, appServerCache.getStatusID ("PN", "30", getSession().getLocale()));

			rs = stmt.executeQuery ();

			if (!rs.next()) {
				return false;
			}

			// With the outer joins a packing note with no qualifying line or container still
			// returns a row, with NULL IDs; those are mapped to -1 so they count as not
			// deliverable.
			long pnlID = rs.getLong (2);
			if (rs.wasNull()) {
				pnlID = -1;
			}
			long pncID = rs.getLong (3);
			if (rs.wasNull()) {
				pncID = -1;
			}

			// Checking only the first row is enough: any qualifying line or container gives a
			// non-null ID on every joined row.
			if (pnlID <= 0 && pncID <= 0) {
				return false;
			}

			return true;

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally {
			DbUtils.close (rs, stmt);
		}

		// Reached only when an exception was handled without being rethrown.
		return false;
	}

	/**
	 * To be used for garment.
	 * <br>
	 * Unlinks PNs for a certain static stop, particularly for RSC type of static stops
	 * @param stopID
	 * @throws ServerArchipelException
	 */
	@Override
	public void unlinkPNFromStop (long stopID) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement =
			" UPDATE PACKINGNOTE " +
			"    SET ROUTECONTROL_ID = NULL, " +
			"        STOP_ID = NULL, " +
			"        SYSTEMUSER_ID = ?, " +
			"        TIMESTAMP = ? " +
			"  WHERE STOP_ID = ? "; 

			stmt = con.prepareStatement (sqlStatement);

			int idx = 1;
			// Every unlinked packing note is stamped with the current user and time.
			stmt.setLong (idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp (idx++, new Timestamp (System.currentTimeMillis()));
			stmt.setLong (idx++, stopID);

			// The UPDATE runs through executeQuery and the row count is not returned to the
			// caller.
			rs = stmt.executeQuery ();

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally {
			DbUtils.close (rs, stmt);
		}
	}

	@Override
	public ArrayList getCollectionFromVCreatePickListRscPnas (long routeControlId) throws ServerArchipelException {

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		/*
		 * The order of PN lines matters for the truck load list, so PACKINGNOTELINE_ID
		 * is part of the GROUP BY and ORDER BY clauses.
		 */
		QuantityDTO quantityDTO = new QuantityDTO(-1);

		try {

			String sqlString =
			" SELECT PRODUCT_ID, SIZEDEFINITION_ID,   CODEUNIQUELY, PACKINGNOTELINE_ID, SUM( QUANTITY ), " +
			"   PRODUCT_CODE, SIZE_DEFINITION_CODE, NOTENUMBER " +
			" FROM V_CREATEPICKLIST_RSC_PNAS " +
			"  WHERE ROUTECONTROL_ID = ? " +
			" GROUP BY PRODUCT_CODE, PRODUCT_ID, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, " +
			" PACKINGNOTELINE_ID,NOTENUMBER " + 
			" ORDER BY PRODUCT_CODE, PRODUCT_ID, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, " +
			" PACKINGNOTELINE_ID ";

			stmt = con.prepareStatement (sqlString);

			stmt.setLong (1, routeControlId);

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint; the list grows as needed.
			al = new ArrayList (rs.getFetchSize());

			long crtProductID = -1;
			long crtSizeDefinitionID = -1;
			boolean crtUniquelyCoded = false;
			long prevProductID = -1;
			long prevSizeDefinitionID = -1;
			boolean prevUniquelyCoded = false;

			VCreatePickListRscPnas vcplRscPnas = null;

			while (rs.next()) {

				crtProductID = rs.getLong (1);
				crtSizeDefinitionID = rs.getLong (2);
				crtUniquelyCoded = "Y".equals(rs.getString (3));
				// Consecutive rows with the same product, size definition and coded uniquely flag
				// are folded into one record; this relies on the ORDER BY keeping such rows
				// adjacent.
				if (crtProductID == prevProductID && crtSizeDefinitionID == prevSizeDefinitionID && crtUniquelyCoded == prevUniquelyCoded) {
		            // Each merged row adds its own packing note line and quantity to the list and
		            // to the running total of the current record.
		            quantityDTO = new QuantityDTO(rs.getLong (4));
		            quantityDTO.setQuantity(rs.getInt (5));
		            vcplRscPnas.getPackingNoteLineIDs().add(quantityDTO);

		            vcplRscPnas.setQuantity (vcplRscPnas.getQuantity() + rs.getInt (5));
					continue;
				}

				// if here, then the product id, the size definition or the coded uniquely flag changed. A brand new record

				vcplRscPnas = new VCreatePickListRscPnas();
				vcplRscPnas.setProduct (new Product (crtProductID));
				vcplRscPnas.setSizeDefinition (new SizeDefinition (crtSizeDefinitionID));
				vcplRscPnas.setCodeUniquely ("Y".equals(rs.getString (3)));
				// The list is created only if the new object does not already provide one.
				if (vcplRscPnas.getPackingNoteLineIDs() == null) {
					vcplRscPnas.setPackingNoteLineIDs (new ArrayList());
				}
				quantityDTO = new QuantityDTO(rs.getLong (4));
                quantityDTO.setQuantity(rs.getInt (5));
                vcplRscPnas.getPackingNoteLineIDs().add(quantityDTO);

				vcplRscPnas.setQuantity (rs.getInt (5));
				vcplRscPnas.getProduct().setCode (rs.getString (6));
				vcplRscPnas.getSizeDefinition().setCode (rs.getString (7));
				// Only the note number of the first row in a group is kept; the packing note ID is
				// a placeholder of -1.
				vcplRscPnas.setPackingNote(new PackingNote(-1));
				vcplRscPnas.getPackingNote().setNoteNumber(rs.getLong(8));

				prevProductID = rs.getLong (1);
				prevSizeDefinitionID = rs.getLong (2);
				prevUniquelyCoded = "Y".equals(rs.getString (3));

				al.add (vcplRscPnas);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally {
			DbUtils.close (rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList getCollectionFromVCreatePickListRscPnps (long routeControlId, long stockRoomId) throws ServerArchipelException {

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		/*
		 * The order of PN lines matters for the truck load list, so PACKINGNOTELINE_ID
		 * is part of the GROUP BY and ORDER BY clauses. Consecutive rows with the same
		 * stock reservation per grade and coded uniquely flag are consolidated.
		 */
		long crtSrgID = -1;
		boolean crtUniquelyCoded = false;
		long prevSrgID = -1;
		boolean prevUniquelyCoded = false;
		QuantityDTO quantityDTO = new QuantityDTO(-1);

		try {

			String sqlString =
			" SELECT PRODUCT_ID, SIZEDEFINITION_ID, CODEUNIQUELY,  PACKINGNOTELINE_ID, SUM( QUANTITY ), NOTENUMBER," +
			"  PRODUCT_CODE, SIZE_DEFINITION_CODE" +
			"   ,(SELECT SRG.STOCKRESERVATIONPERGRADE_ID FROM STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG" +
			"         WHERE SDI.STOCKROOM_ID = ?" +
			"         AND SDI.PRODUCT_ID = V_CREATEPICKLIST_RSC_PNPS.PRODUCT_ID" +
			"         AND SDI.SIZEDEFINITION_ID = V_CREATEPICKLIST_RSC_PNPS.SIZEDEFINITION_ID" +
			"         AND nvl(SDI.CUSTOMER_ID, 0) = 0" +
			"         AND SDI.CUSTOMEROWNED = 'N'" +
			"         AND SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID" +
			"         AND SRG.QUALITYGRADE_ID =" +
			"            ( SELECT T.QUALITYGRADE_ID" +
			"                FROM QUALITYGRADE T" +
			"               WHERE T.PRIORITY = (SELECT MIN(T1.PRIORITY)" +
			"                                   FROM QUALITYGRADE T1" +
			"                                   WHERE T1.NEWGARMENT  = 'Y'" + 
            "                                 AND T1.DEFECTITEM =  'N'" +
            "                                  )" +
			"           ) )" +
			"  ,( SELECT T.CODE" +
			"       FROM QUALITYGRADE T" +
			"     WHERE T.PRIORITY = ( SELECT MIN(T1.PRIORITY)" +
			"                         FROM QUALITYGRADE T1" +
			"                         WHERE T1.NEWGARMENT  = 'Y'" +
            "                       AND T1.DEFECTITEM =  'N'" +
			"                         )" +
			"    )" +
			"   FROM V_CREATEPICKLIST_RSC_PNPS" +
			"   WHERE ROUTECONTROL_ID = ?" +
			"  GROUP BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, PACKINGNOTELINE_ID, NOTENUMBER" +
			"   ORDER BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, PACKINGNOTELINE_ID, NOTENUMBER ";

			stmt = con.prepareStatement (sqlString);

			stmt.setLong (1, stockRoomId);
			stmt.setLong (2, routeControlId);

			rs = stmt.executeQuery();

			al = new ArrayList (rs.getFetchSize());

			VCreatePickListRscPnps vcplPnps = null;

			while (rs.next()) {
				crtUniquelyCoded = "Y".equals(rs.getString (3));
				crtSrgID = rs.getLong (9);

				// Rows are merged only when the reservation per grade ID is non-null; wasNull here
				// refers to column 9 just read, so rows with no reservation always start a new
				// record even if the previous one also had none.
				if (crtSrgID == prevSrgID && crtUniquelyCoded == prevUniquelyCoded && !rs.wasNull()) {

		            quantityDTO = new QuantityDTO(rs.getLong (4));
		            quantityDTO.setQuantity(rs.getInt (5));
		            vcplPnps.getPackingNoteLineIDs().add(quantityDTO);

					vcplPnps.setQuantity (vcplPnps.getQuantity() + rs.getInt (5));
					continue;
				}

				// if here, then the stock reservation per grade id changed or the coded uniquely changed. A brand new record

				vcplPnps = new VCreatePickListRscPnps();
				vcplPnps.setProduct (new Product (rs.getLong (1)));
				vcplPnps.setSizeDefinition (new SizeDefinition (rs.getLong (2)));
				vcplPnps.setCodeUniquely ("Y".equals(rs.getString (3)));
				if (vcplPnps.getPackingNoteLineIDs() == null) {
					vcplPnps.setPackingNoteLineIDs (new ArrayList());
				}
				quantityDTO = new QuantityDTO(rs.getLong (4));
                quantityDTO.setQuantity(rs.getInt (5));
                vcplPnps.getPackingNoteLineIDs().add(quantityDTO);
				vcplPnps.setQuantity (rs.getInt (5));
				vcplPnps.setNoteNumber (rs.getLong (6));
				vcplPnps.getProduct().setCode (rs.getString (7));
				vcplPnps.getSizeDefinition().setCode (rs.getString (8));

				// The previous values are taken from this row only after a new record is started,
				// so merged rows compare against the first row of their group.
				prevSrgID = crtSrgID;
				prevUniquelyCoded = crtUniquelyCoded;

				// Re-reads column 9 so that wasNull reflects this column and not the string
				// columns read in between.
				crtSrgID = rs.getLong (9);
				if (rs.wasNull()) {
					vcplPnps.setStockReservationPerGrade (null);
				} else {
					vcplPnps.setStockReservationPerGrade (new StockReservationPerGrade (crtSrgID));
				}

				// The quality grade has no ID from this query, only the code of the
				// lowest-priority new, non-defective grade, which is the same for every row.
				vcplPnps.setQualityGrade (new QualityGrade (-1));
				vcplPnps.getQualityGrade().setCode (rs.getString (10));

				al.add (vcplPnps);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally {
			DbUtils.close (rs, stmt);
		}
		return al;
	}

	/**
	 * Updates all packing notes having at least one pn line involved, by setting the
	 * pick list printed status (PickListPrinted = 'Y') and system user id info.
	 * @param packingNoteLineForUpdateIds : the packing note line IDs to be used for building the SQL statement.
	 * @return int : the number of updated packing notes
	 * @throws ServerArchipelException
	 */
	@Override
	public int updatePackingNoteForTruckLoadList (ArrayList packingNoteLineForUpdateIds) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int noOfRecs = 0;

		try {

			String sqlStatement = 
			"UPDATE PACKINGNOTE " +
			"   SET PACKINGNOTE.PICKLISTPRINTED = 'Y', " +
			"        PACKINGNOTE.SYSTEMUSER_ID   = ?, " +
			"        PACKINGNOTE.TIMESTAMP       = ? " +
			"  WHERE PACKINGNOTE.PACKINGNOTE_ID IN " +
			"  (SELECT DISTINCT PN.PACKINGNOTE_ID " +
			" FROM PACKINGNOTELINE PNL, PACKINGNOTE PN " +
			" WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
			" AND " + prepareConditionsForOptimizedSqlIn("PNL.PACKINGNOTELINE_ID", packingNoteLineForUpdateIds) + " ) ";

			stmt = con.prepareStatement (sqlStatement);

			int idx = 1;
			stmt.setLong (idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp (idx++, new Timestamp (System.currentTimeMillis()));

			// Returns the number of packing notes updated, not the number of lines passed in.
			noOfRecs = stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (stmt);
		}

		return noOfRecs;
	}

	/**
	 * Finds the ID of the first packing note conform to an invoice header and a certain origin.
	 * <br>
	 * All PNLs belonging to an invoice should have an fm link to an invoice header record or be the link updated
	 * to a single value.
	 * @param invoiceHeaderID : f.m. from IH
	 * @param packingNoteOrigin : PN origin
	 * @return the ID found or 0
	 * @throws ServerArchipelException
	 */
	@Override
	public long getPackingNoteIDForinvoiceAndOrigin (long invoiceHeaderID, int packingNoteOrigin) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long pnID = 0;

		try {

			String sqlStatement = 
			"select MIN(pn.packingnote_id) \n" +
			"from packingnote pn, packingnoteline pnl \n" +
			"where pn.packingnote_id = pnl.packingnote_id \n" +
			"      and pn.origin = ? \n" +
			"      and pnl.invoiceheader_id = ? ";

			stmt = con.prepareStatement (sqlStatement);

			int idx = 1;
			stmt.setInt (idx++, packingNoteOrigin);
			stmt.setLong (idx++, invoiceHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// MIN over no matching rows gives one NULL row, mapped to 0 as the not-found
				// value.
				pnID = rs.getLong (1);
				if (rs.wasNull()) {
					pnID = 0;
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (rs, stmt);
		}

		return pnID;
	}

	/**
	 * Finds the packing notes which have lines linked to invoices listed in the
	 * INVOICESTOBEDELETED table.
	 * @return the distinct packing note IDs found
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getPackingNotesForInvoices() throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList packingNoteIDs = new ArrayList();

		try {

			String sqlStatement = 
			"SELECT DISTINCT L.PACKINGNOTE_ID \n" +
			"FROM PACKINGNOTELINE L \n" +
			"WHERE EXISTS (SELECT INVOICE_ID FROM INVOICESTOBEDELETED WHERE INVOICE_ID = L.INVOICEHEADER_ID) ";

			stmt = con.prepareStatement (sqlStatement);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// DISTINCT ensures each packing note ID appears once even when several of its
				// lines point to invoices being deleted.
				packingNoteIDs.add (rs.getLong (1));
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		} finally {
			DbUtils.close (rs, stmt);
		}

		return packingNoteIDs;
	}

	/**
	 * Updates an individual packing note invoice status, by invoking the corresponding
	 * method for the standard array list approach.
	 * @param packingNoteID : the record ID whose status is to be updated 
	 * @throws ServerArchipelException
	 */
	private void updateInvoiceStatus(long packingNoteID) throws ServerArchipelException
	{
		// Wraps a single ID so it goes through the same batched path.
		ArrayList packingNoteIDs = new ArrayList (1);
		packingNoteIDs.add (packingNoteID);
		updateInvoiceStatus(packingNoteIDs);
	}

	/**
	 * Updates the invoice status field for a batch of packing notes.
	 * @param packingNoteIDs : the record ID list whose status is to be updated 
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateInvoiceStatus (ArrayList packingNoteIDs) throws ServerArchipelException {
		// Without a stop, null is passed on to the batch update.
		updateInvoiceStatus (packingNoteIDs, null);
	}

	@Override
	public void updateInvoiceStatus (ArrayList packingNoteIDs, Stop invoiceStop) throws ServerArchipelException {
		
		// the IDs are processed in chunks of at most 1000 records
		ArrayList temp = new ArrayList();

		for (int i = 0; i < packingNoteIDs.size(); i++) {

			// Flushes before adding the element at index 1000, 2000, ... so each batch holds
			// exactly 1000 IDs; e.g. 2500 IDs give batches of 1000, 1000 and the final 500 sent
			// after the loop.
			if (i > 0 && i % 1000 == 0) {
				updateInvoiceStatusMax1000Rec (temp, invoiceStop);
				temp.clear();
			}

			temp.add (packingNoteIDs.get(i));
		}

		// Sends the last partial batch; for an empty input list nothing is sent at all.
		if (!temp.isEmpty()) {
			updateInvoiceStatusMax1000Rec (temp, invoiceStop);
		}
	}
}
