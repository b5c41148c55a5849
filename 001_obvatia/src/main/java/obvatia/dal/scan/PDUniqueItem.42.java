package obvatia.dal.scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.ors.IPDProductORPack;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem   {

    private IPDProductORPack pdProductORPack;

	@Override
	public ArrayList getUniqueItemInfoORSForScan(String primaryID, int scanType) throws ServerArchipelException {
		ArrayList uisi = null;
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    String sqlString = null;
        long currentLanguageID = getSession().getCurrentLanguage().getID();
	    try {
			sqlString = "SELECT ui.uniqueitem_id, ui.poolitem, ui.businessunit_id, ui.status_id, s.code, uop.treatmenttype_id, ui.expirationdate, " + 
						"\t\t\tuop.stockexpirationdate, tt.code, tt.color, " + PersistenceDelegate.getCFsDescriptionSubSelect("tt.treatmenttype_id", "treatmenttype") + "," + PersistenceDelegate.getCFsDescriptionSubSelect("S.STATUS_ID", "status") + 
						"\t\t\t\t, (select cuid.primaryid from cartuniqueid cuid, uniqueorpackcart uopc where uopc.cart_id=cuid.cart_id and uopc.uniqueitem_id = ui.uniqueitem_id and cuid.plant_id = ?),(select c.cartnumber from cart c, uniqueorpackcart uopc where uopc.cart_id=c.cart_id and uopc.uniqueitem_id = ui.uniqueitem_id ), p.active FROM uniqueitem ui,   " +
						"\t\t\tuniqueorpack uop left outer join treatmenttype tt on uop.treatmenttype_id = tt.treatmenttype_id\n" +
						"  \t\t\t, status s, product p  WHERE ui.primaryid = ?   " +
						"\tand ui.uniqueitem_id = uop.uniqueitem_id " +
						"\t\tand ui.status_id = s.status_id  and ui.product_id = p.product_id";

	        // Bind order follows the placeholder order. Parameters 1 and 2 belong to the two
	        // description subselects, 3 is the plant for the cart ID subselect, and 4 is the
	        // scanned primary ID. Reordering the SELECT list means renumbering these.
	        stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, currentLanguageID);
	        stmt.setLong(2, currentLanguageID);
		    stmt.setLong(3, this.getSession().getCurrentBusinessUnit().getPlant().getID());
	        stmt.setString(4, primaryID);
	        rs = stmt.executeQuery();
	        if (!rs.next())
	        	throw new ServerArchipelException(getResourceBundle().getString("msgNotAnORPack"), getResourceBundle().getString("msgNotAnORPack"));
	        // Column 15 is p.active. Only an explicit "N" rejects the pack, so a null value
	        // passes.
	        if ("N".equalsIgnoreCase(rs.getString(15) ))
	        	throw new ServerArchipelException(getResourceBundle().getString("msgProductIsInactive"), getResourceBundle().getString("msgProductIsInactive"));
	        // A pack registered as the contents of another pack cannot be scanned on its own.
	        if (pdProductORPack.isORPackContents(rs.getLong(1))!=null)
	        	throw new ServerArchipelException(getResourceBundle().getString("msgPackIsContents"), getResourceBundle().getString("msgPackIsContents"));
            uisi = new ArrayList();
           	// Only items whose poolitem value is 3 are accepted as OR labels.
           	if (rs.getInt(2)!=3)
           		throw new ServerArchipelException(getResourceBundle().getString("msgNotORLabel"), getResourceBundle().getString("msgNotORLabel"));
           	String statusCode = rs.getString(5);
           	// Scan type 29 expects status "20". For status "25" or "30", the error names the cart
           	// when the pack is linked to one (column 13). Otherwise it reports the status
           	// description.
           	if (scanType==29 && !"20".equalsIgnoreCase(statusCode) ) {
				if ("25".equalsIgnoreCase(statusCode)
						|| "30".equalsIgnoreCase(statusCode)) {
					String cartIDCode = rs.getString(13);
					// wasNull must directly follow the getString it refers to. Any read between
					// them changes what it reports.
					if (!rs.wasNull())
						throw new ServerArchipelException(getResourceBundle().getString("msgPackAlreadyLoaded") + ' ' + cartIDCode, getResourceBundle().getString("msgPackAlreadyLoaded") + ' ' + cartIDCode);
				}
				String statusDesc = rs.getString(12);
				// If the status has no description, this branch throws nothing and the scan
				// continues.
				if (!rs.wasNull())
					throw new ServerArchipelException(getResourceBundle().getString("msgStatusOfPackIs") + ' ' + statusDesc, getResourceBundle().getString("msgStatusOfPackIs") + ' ' + statusDesc);
           	}
            // Scan types 28 and 30 expect status "10". Only status "25" reports the cart.
            if ((scanType==28 || scanType==30)
            	&& !"10".equalsIgnoreCase(statusCode)) {
	        	if ("25".equalsIgnoreCase(statusCode)) {
	        		String cartIDCode = rs.getString(13);
		        	if (!rs.wasNull())
			    		throw new ServerArchipelException(getResourceBundle().getString("msgPackAlreadyLoaded") + ' ' + cartIDCode, getResourceBundle().getString("msgPackAlreadyLoaded") + ' ' + cartIDCode);
	        	}
	        	String statusDesc = rs.getString(12);
				if (!rs.wasNull())
					throw new ServerArchipelException(getResourceBundle().getString("msgStatusOfPackIs") + ' ' + statusDesc, getResourceBundle().getString("msgStatusOfPackIs") + ' ' + statusDesc);
            }
           	java.sql.Date packExpirationDate = rs.getDate(7);
           	// A pack that expires today is also rejected, because a comparison result of 0 counts
           	// as expired. A null expiration date never fails.
           	if (!rs.wasNull() && (ABSDateUtils.compareSQLDates(packExpirationDate, new java.sql.Date(System.currentTimeMillis()))<=0))
           		throw new ServerArchipelException(getResourceBundle().getString("msgPackExpired"), getResourceBundle().getString("msgPackExpired"));
           	java.sql.Date stockExpirationDate = rs.getDate(8);
           	if (!rs.wasNull())
           		uisi.add(stockExpirationDate);
           	else
           		uisi.add(null);
           	uisi.add(rs.getString(9));
           	uisi.add(rs.getString(10));
           	uisi.add(rs.getString(11));
           	long ttID = rs.getLong(6);
           	// A null treatment type marks a non-sterile pack. Only scan type 29 refuses it; other
           	// scan types get null in the last slot.
           	if (rs.wasNull()) {
           		if (scanType == 29)
           			throw new ServerArchipelException(getResourceBundle().getString("msgNonSterilePack"), getResourceBundle().getString("msgNonSterilePack"));
           		uisi.add(null);
           	} else {
           		uisi.add(ttID);
           	}
        } catch (Exception e) {
			// All exceptions, including the validation ones thrown above, are passed to the
			// central handler. If the handler returns, uisi may be null or partly filled.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
        return uisi;
	};

	@Override
	public ArrayList getUniqueItemInfoORSForQuickAssembleScan(String primaryID, UniqueItemScanInfo uisiFirst) throws ServerArchipelException {
		ArrayList uisi = null;
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    String sqlString = null;
        long currentLanguageID = getSession().getCurrentLanguage().getID();
	    try {
			// The language ID is built into the SQL text here, so primaryID is the only bind
			// parameter. Columns 13 and 14 are both the cart number. Columns 15–18 are product,
			// size, finishing method and primary ID.
			sqlString = "SELECT UI.UNIQUEITEM_ID, UI.POOLITEM, UI.BUSINESSUNIT_ID, UI.STATUS_ID, S.CODE, UOP.TREATMENTTYPE_ID, UI.EXPIRATIONDATE, UOP.STOCKEXPIRATIONDATE, TT.CODE, TT.COLOR, "
						+ PersistenceDelegate.getCFsDescriptionSubSelect("TT.TREATMENTTYPE_ID", "TREATMENTTYPE", "" + currentLanguageID) + "," + PersistenceDelegate.getCFsDescriptionSubSelect("S.STATUS_ID", "STATUS", "" + currentLanguageID)
						+ ",(SELECT C.CARTNUMBER FROM CART C, UNIQUEORPACKCART UOPC WHERE UOPC.CART_ID=C.CART_ID AND UOPC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ),"
						+ "(SELECT C.CARTNUMBER FROM CART C, UNIQUEORPACKCART UOPC WHERE UOPC.CART_ID=C.CART_ID AND UOPC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ), " +
							"UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID, UI.PRIMARYID "
						+ " FROM UNIQUEITEM UI, UNIQUEORPACK UOP LEFT OUTER JOIN TREATMENTTYPE TT ON UOP.TREATMENTTYPE_ID = TT.TREATMENTTYPE_ID, "
						+ " STATUS S  WHERE UI.PRIMARYID = ? "
						+ " AND UI.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID "
						+ " AND UI.STATUS_ID = S.STATUS_ID ";

	        stmt = con.prepareStatement(sqlString);
	        stmt.setString(1, primaryID);
	        rs = stmt.executeQuery();
	        if (!rs.next())
	        	throw new ServerArchipelException(getResourceBundle().getString("msgNotAnORPack"), getResourceBundle().getString("msgNotAnORPack"));
	        if (pdProductORPack.isORPackContents(rs.getLong(1))!=null)
	        	throw new ServerArchipelException(getResourceBundle().getString("msgPackIsContents"), getResourceBundle().getString("msgPackIsContents"));
            uisi = new ArrayList();
           	if (rs.getInt(2)!=3)
           		throw new ServerArchipelException(getResourceBundle().getString("msgNotORLabel"), getResourceBundle().getString("msgNotORLabel"));
           	String statusCode = rs.getString(5);
           	// Any status other than "10" fails only when the pack is at status "25" and linked to
           	// a cart. All other statuses continue.
           	if (!"10".equalsIgnoreCase(statusCode)) {
            	if ("25".equalsIgnoreCase(statusCode)) {
	        		int cartNumber = rs.getInt(13);
		        	if (!rs.wasNull())
			    		throw new ServerArchipelException(getResourceBundle().getString("msgPackAlreadyLoaded") + ' ' + cartNumber, getResourceBundle().getString("msgPackAlreadyLoaded") + ' ' + cartNumber);
            	}
            	String statusDesc = rs.getString(12);
            }
           	java.sql.Date packExpirationDate = rs.getDate(7);
           	if (!rs.wasNull() && (ABSDateUtils.compareSQLDates(packExpirationDate, new java.sql.Date(System.currentTimeMillis()))<=0))
           		throw new ServerArchipelException(getResourceBundle().getString("msgPackExpired"), getResourceBundle().getString("msgPackExpired"));
           	java.sql.Date stockExpirationDate = rs.getDate(8);
           	if (!rs.wasNull())
           		uisi.add(stockExpirationDate);
           	else
           		uisi.add(null);
           	long ttID = rs.getLong(6);
           	// getLong returns 0 for SQL NULL, so -1 is set explicitly to mark "no treatment type".
           	// The comparison below also maps 0 to -1. A stored ID of 0 therefore matches a first
           	// pack with no treatment type.
           	if (rs.wasNull())
           		ttID = -1;
           	//Check if this pack has same product, size, sterilization with this list of packs
           	if (rs.getLong(15)!=uisiFirst.getProductID() ||
           			rs.getLong(16)!=uisiFirst.getSizeID() ||
           			(ttID!=0?ttID:-1)!=uisiFirst.getTreatmentTypeID()) {
           		throw new ServerArchipelException(getResourceBundle().getString("msgProductSizeSterilizationNotsame"), getResourceBundle().getString("msgProductSizeSterilizationNotsame"));
           	}
           	uisi.add(rs.getString(9));
           	uisi.add(rs.getString(10));
           	uisi.add(rs.getString(11));
           	uisi.add(ttID);
           	//Check that this pack's identification code is not smaller than the first pack's
           	if (ABSStringUtils.compareStrings(rs.getString(18), uisiFirst.getPrimaryID())<0)
           		throw new ServerArchipelException(getResourceBundle().getString("msgLastIDCodeBigger"), getResourceBundle().getString("msgLastIDCodeBigger"));
        } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
        return uisi;
	};

	@Override
	public UniqueItemScanInfo getUniqueItemInfoForScanInPack(
			String IDCode,
			int packageType,
			long packContentsID,
			byte allowPackContents,
			boolean useForMultiScan,
			long parentPackID,
			long packID)
	throws ServerArchipelException {
		// Delegates with true for the trailing flag. All other arguments are passed through
		// unchanged.
		return getUniqueItemInfoForScanInPack(
				IDCode,
				packageType,
				packContentsID,
				allowPackContents,
				useForMultiScan,
				parentPackID,
				packID,
				true);
	}
}
