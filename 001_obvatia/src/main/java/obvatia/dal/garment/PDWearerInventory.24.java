package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.ra.WearerInventoryModDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public void loadRelatedInfoForInvoiceLine(WearerInventory wearerInventory, Language language) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlString = "SELECT WE.WEAREREMPLOYMENT_ID,\r\n" + "       W.WEARER_ID,\r\n" + " \t\t\tW.WEARERNUMBER,\r\n" + "       W.FULLNAME,\r\n"
					+ "       W.CUSTOMER_ID,\r\n" + "       W.DATEINACTIVE,\r\n" + "       WI.CIRCINVENTORY,\r\n"
					+ "       WI.PRODUCT_ID,\r\n" + "       WI.SIZEDEFINITION_ID,\r\n" + "       WI.FINISHINGMETHOD_ID,       \r\n"
					+ "       P.PRODUCTGROUP_ID,\r\n" + "       P.CODE,\r\n" + "       P.SHORTDESCRIPTION,\r\n"
					+ "       (SELECT SD.CODE\r\n" + "          FROM SIZEDEFINITION SD\r\n"
					+ "         WHERE SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID) AS SDCODE,\r\n" + getCFsDescriptionSubSelect("WI.SIZEDEFINITION_ID", "SIZEDEFINITION")
					+ " AS SDDESC,\r\n" + "       (SELECT FM.CODE\r\n" + "          FROM FINISHINGMETHOD FM\r\n"
					+ "         WHERE FM.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID) AS FMCODE,\r\n" + getCFsDescriptionSubSelect("WI.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
					+ " AS FMDESC,\r\n" + "       (SELECT FM.PRICEFACTOR\r\n" + "          FROM FINISHINGMETHOD FM\r\n"
					+ "         WHERE FM.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID) AS FMPRICEFACTOR,\r\n"
					+ "       (SELECT PGPC.CUSTOMCODE\r\n" + "          FROM PRODUCTGROUPPERCUSTOMER PGPC\r\n"
					+ "         WHERE PGPC.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"
					+ "           AND PGPC.CUSTOMER_ID = W.CUSTOMER_ID) AS PGPCCUSTOMCODE,\r\n"
					+ "       (SELECT PG.CODE\r\n" + "          FROM PRODUCTGROUP PG\r\n"
					+ "         WHERE PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID) AS PGCODE,\r\n"
					+ "       (SELECT PGPC.CUSTOMDESCRITPION\r\n" + "          FROM PRODUCTGROUPPERCUSTOMER PGPC\r\n"
					+ "         WHERE PGPC.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"
					+ "           AND PGPC.CUSTOMER_ID = W.CUSTOMER_ID) AS PGPCCUSTOMDESC,\r\n"
					+ getCFsDescriptionSubSelect("P.PRODUCTGROUP_ID", "PRODUCTGROUP") + " AS PGDESC\r\n"
					+ "  FROM PRODUCT P, WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W\r\n" + " WHERE P.PRODUCT_ID = WI.PRODUCT_ID\r\n"
					+ "   AND WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n" + "   AND WE.WEARER_ID = W.WEARER_ID\r\n"
					+ "   AND WI.WEARERINVENTORY_ID = ?\r\n";
			stmt = conn.prepareStatement(sqlString);
			// Placeholders 1 to 3 belong to the three getCFsDescriptionSubSelect fragments, which
			// appear in the select list before the WHERE clause. The inventory id therefore comes
			// last as placeholder 4. Adding or reordering a description subselect means
			// renumbering these bindings.
			stmt.setLong(1, language.getID());
			stmt.setLong(2, language.getID());
			stmt.setLong(3, language.getID());
			stmt.setLong(4, wearerInventory.getID());
			rs = stmt.executeQuery();
			// When the id matches no row, the inventory object is left unchanged.
			if (rs.next()) {
				// Columns are read strictly in select-list order through idx. Any change to the
				// select list must be mirrored here.
				int idx = 1;
				wearerInventory.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
				Wearer wearer = new Wearer(rs.getLong(idx++));
				wearer.setWearerNumber(rs.getLong(idx++));
				wearer.setFullName(rs.getString(idx++));
				wearer.setCustomer(new Customer(rs.getLong(idx++)));
				wearer.setDateInactive(rs.getDate(idx++));
				wearerInventory.getWearerEmployment().setWearer(wearer);
				wearerInventory.setCircInventory(rs.getInt(idx++));
				wearerInventory.setProduct(new Product(rs.getLong(idx++)));
				wearerInventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wearerInventory.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
				wearerInventory.getProduct().setCode(rs.getString(idx++));
				wearerInventory.getProduct().setShortDescription(rs.getString(idx++));
				wearerInventory.getSizeDefinition().setCode(rs.getString(idx++));
				String sizeDesc = rs.getString(idx++);
				// When no description exists in the requested language, the size code is used
				// instead, so the size definition always gets one description.
				DescriptionObject dObjNew = new DescriptionObject('X', null, sizeDesc == null ? wearerInventory.getSizeDefinition().getCode() : sizeDesc);
				wearerInventory.getSizeDefinition().addDescription(dObjNew);
				wearerInventory.getFinishingMethod().setCode(rs.getString(idx++));
				String finishingDesc = rs.getString(idx++);
				dObjNew = new DescriptionObject('X', null, finishingDesc == null ? wearerInventory.getFinishingMethod().getCode() : finishingDesc);
				wearerInventory.getFinishingMethod().addDescription(dObjNew);
				wearerInventory.getFinishingMethod().setPriceFactor(rs.getInt(idx++));
				// The custom code from PRODUCTGROUPPERCUSTOMER is read first and wins when
				// present; otherwise the standard product group code in the next column is used.
				// Both branches must advance idx past both columns, or every later read shifts by
				// one.
				String productGroupCode = rs.getString(idx++);
				if (productGroupCode == null) {
					productGroupCode = rs.getString(idx++);
				} else {
					idx++; // custom code present: skip the standard code
				}
				wearerInventory.getProduct().getProductGroup().setCode(productGroupCode);
				// The description uses the same rule: PGPCCUSTOMDESC wins, otherwise PGDESC.
				// Column order in the select must stay custom-then-standard for this to work.
				String productGroupDesc = rs.getString(idx++);
				if (productGroupDesc == null) {
					productGroupDesc = rs.getString(idx++);
				} else {
					idx++; // custom description present: skip the standard description
				}
				wearerInventory.getProduct().getProductGroup().setDescription(productGroupDesc);
			}
		} catch (Exception e) {
			// Failures go to the handler. If it does not rethrow, the inventory object may be left
			// partly filled.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadProdSizeFmIDs(WearerInventory wearerInventory) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlString = "select WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID, WI.LOSSCHARGEMAXINVOICELINE_ID  " + " from WEARERINVENTORY WI "
					+ " where WI.WEARERINVENTORY_ID = ? ";
			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(1, wearerInventory.getID());
			rs = stmt.executeQuery();
			// When the id matches no row, product, size and finishing method remain as they were.
			if (rs.next()) {
				int idx = 1;
				wearerInventory.setProduct(new Product(rs.getLong(idx++)));
				wearerInventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				long lossChargeMaxInvoiceLineID = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so a missing invoice line leaves
				// LossChargeMaxInvoiceLine unset instead of pointing to id 0.
				if (lossChargeMaxInvoiceLineID > 0) {
					wearerInventory.setLossChargeMaxInvoiceLine(new InvoiceLineProduct(lossChargeMaxInvoiceLineID));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadFmID(WearerInventory wearerInventory) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlString = "select WI.FINISHINGMETHOD_ID  " + " from WEARERINVENTORY WI " + " where WI.WEARERINVENTORY_ID = ? ";
			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(1, wearerInventory.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/*
	 * Return WO number for replacement for existing garment
	 */
	@Override
	public long getReplacementWorkOrderID(long wearerInventoryID, boolean notCancelled) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// This returns WORKORDERNUMBER, not the work order id. Inventory rows with both
			// maxinventory and circinventory at zero never match. The work order line must agree
			// with the inventory on product, size and finishing method.
			String sqlStatement = "SELECT WO.WORKORDERNUMBER " + "FROM WORKORDER WO, WORKORDERLINE WOL, WEARERINVENTORY WI "
					+ "WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID "
					+ "AND WOL.PRODUCT_LINK_ID = WI.PRODUCT_ID AND WOL.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID "
					+ "AND WOL.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID " + "AND WO.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID "
					+ "AND WOL.OLDWEARERINVENTORY_ID = ?  and (wi.maxinventory != 0 or wi.circinventory != 0) " + (notCancelled ? "AND WO.STATUS_ID <> ? " : "");

			stmt = con.prepareStatement(sqlStatement);
			// The cancelled-status placeholder exists only when notCancelled is true, so the index
			// is counted rather than fixed.
			int i = 1;
			stmt.setLong(i++, wearerInventoryID);
			if (notCancelled)
				stmt.setLong(i++, getStatusWOCancelled());

			rs = stmt.executeQuery();
			// -1 means no matching work order. Only the first row is used when several match.
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After the handler returns, -1 is also what callers get on failure, which makes an
			// error indistinguishable from "none found".
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/*
	 * Update quantity to be returned for replacement garments
	 */
	@Override
	public void updateQtytoBeReturned(long wearerInventoryID, boolean replacement, double qty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			StringBuffer sqlStatementBuff = new StringBuffer("update wearerinventory  ");

			// The quantity is clamped at zero rather than going negative. For example, 5 minus 2
			// gives 3, while 3 minus 5 gives 0. The same qty is bound to both placeholders, the
			// comparison and the subtraction.
			if (replacement) {
				sqlStatementBuff.append(
						"set qtytobereturnedreplacement = case when qtytobereturnedreplacement < ? then 0 else qtytobereturnedreplacement - ? end, ");
			} else {
				sqlStatementBuff.append(
						"set qtytobereturneddecreasemax = case when qtytobereturneddecreasemax < ? then 0 else qtytobereturneddecreasemax - ? end, ");
			}
			// Every update also stamps the current system user and time on the row.
			sqlStatementBuff.append("systemuser_id = ?, timestamp = ? where wearerinventory_id = ? ");

			stmt = con.prepareStatement(sqlStatementBuff.toString());
			stmt.setDouble(1, qty);
			stmt.setDouble(2, qty);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(5, wearerInventoryID);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

	/**
	 * Returns an extra condition on the DIPBP alias, beginning with " and", so it can only be
	 * appended after an existing WHERE clause that joins DIPBP. Any value outside 1 to 6 yields an
	 * empty string, which means no filter is applied.
	 */
	private String selectForBgProtection(int fieldNumberBudgetProtectionType) {
		String bgProtection = "";
		switch (fieldNumberBudgetProtectionType) {
		case 1:
			bgProtection = " and DIPBP.GARMENTMAINTENANCE = 'Y' ";
			break;
		case 2:
			bgProtection = " and DIPBP.GARMENTSETUP = 'Y' ";
			break;
		case 3:
			bgProtection = " and DIPBP.GARMENTLOSS = 'Y' ";
			break;
		case 4:
			bgProtection = " and DIPBP.GARMENTREPAIR = 'Y' ";
			break;
		case 5:
			bgProtection = " and DIPBP.MBYOPROTECTION = 'Y' ";
			break;
		case 6:
			bgProtection = " and DIPBP.GARMENTEMBLEM = 'Y' ";
			break;
		}
		return bgProtection;
	}

	private boolean hasBudgetProtection() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
	}

	@Override
	public List<WearerInventoryModDTO> getAllModificationsPerWearerInvForRA(long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<WearerInventoryModDTO> al = new ArrayList<WearerInventoryModDTO>();
		try {
			// A modification is tied to its group through the product's PRODUCTMODIFICATIONGROUP
			// row with the same sequence number. A modification with no such row is not returned.
			stmt = con.prepareStatement("select WINVM.WEARERINVENTORY_ID, " + "\t\t\t\tWINVM.MODIFICATION_ID, "
					+ "       PMG.MODIFICATIONGROUP_ID " + "  from WEARERINVENTORYMODIFICATION WINVM, "
					+ "       PRODUCTMODIFICATIONGROUP    PMG, " + "       WEARERINVENTORY             WINV "
					+ " where WINVM.WEARERINVENTORY_ID = ? " + "   and WINVM.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID "
					+ "   and PMG.PRODUCT_ID = WINV.PRODUCT_ID " + "   and PMG.SEQUENCENUMBER = WINVM.SEQUENCENUMBER");

			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();

			// An empty list means no modifications, or that the handled exception stopped the
			// read. Rows added before a failure are still returned.
			while (rs.next()) {
				WearerInventoryModDTO wearerInvModif = new WearerInventoryModDTO();
				wearerInvModif.setWearerInventoryID(rs.getLong(1));
				wearerInvModif.setModificationID(rs.getLong(2));
				wearerInvModif.setModificationGroupID(rs.getLong(3));
				al.add(wearerInvModif);

			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<WearerInventoryModification> loadModificationAndModificationGroupDesc(long wearerInventoryID, Language pdaPlantLanguage)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WearerInventoryModification> al = new ArrayList<WearerInventoryModification>();
		try {
			// These are inner joins, so a modification is left out unless both its own description
			// and its group description exist in the given language.
			stmt = con.prepareStatement("select WIM.SEQUENCENUMBER,MDESC.DESCRIPTION, MGDESC.DESCRIPTION\r\n" + "  from WEARERINVENTORYMODIFICATION WIM,\r\n"
					+ "       PRODUCTMODIFICATIONGROUP    PMG,\r\n" + "       MODIFICATION                M,\r\n"
					+ "       MODIFICATIONGROUP           MG,\r\n" + "       MODIFICATION_DESC           MDESC,\r\n"
					+ "       MODIFICATIONGROUP_DESC      MGDESC,\r\n" + "       WEARERINVENTORY             WINV\r\n"
					+ " where WIM.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID\r\n" + "   and PMG.PRODUCT_ID = WINV.PRODUCT_ID\r\n"
					+ "   and WIM.MODIFICATION_ID = M.MODIFICATION_ID\r\n" + "   and PMG.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID\r\n"
					+ "   and M.MODIFICATION_ID = MDESC.MODIFICATION_ID\r\n" + "   and MGDESC.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID\r\n"
					+ "   and PMG.SEQUENCENUMBER = WIM.SEQUENCENUMBER\r\n" + "   and WIM.WEARERINVENTORY_ID = ?\r\n" + "   and MDESC.LANGUAGE_ID = ?\r\n"
					+ "   and MGDESC.LANGUAGE_ID = ?\r\n");
			stmt.setLong(1, wearerInventoryID);
			stmt.setLong(2, pdaPlantLanguage.getID());
			stmt.setLong(3, pdaPlantLanguage.getID());
			rs = stmt.executeQuery();

			while (rs.next()) {
				WearerInventoryModification wiModif = new WearerInventoryModification();
				wiModif.setSequenceNumber(rs.getShort(1));
				wiModif.setDescription(rs.getString(2));
				wiModif.setLegacyModificationCode(rs.getString(3));
				al.add(wiModif);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	} // loadModificationAndModificationGroupDesc

}
