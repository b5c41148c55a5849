package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	protected void countNoOfProductsPerWantedStay(
		ResultSet rs, Hashtable expectedProducts, int crtStay, int numberOfWantedStays)
		throws SQLException {

		// Each row holds product ID, code, description and item count, in that order. The count
		// goes into slot crtStay of the product's array, so crtStay must be in
		// 0..numberOfWantedStays-1. For example, with 3 wanted stays and 5 items at stay 1, a new
		// product gets [0, 5, 0].
		while (rs.next()) {
			Product product = new Product(rs.getLong(1));
			product.setCode(rs.getString(2));
			product.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(3)));
			int nrItems = rs.getInt(4);
			// verific daca produsul respectiv era in lista pentru statia de achizitie
			int[] nrsOfItems = null;

			// A product seen at an earlier stay reuses its array, so counts from several calls for
			// different stays add up per product.
			if (expectedProducts.containsKey(product)) {
				nrsOfItems = (int[]) expectedProducts.get(product);
			} else {
				// daca nu era inca, alcatuiesc (in ordine) lista de statii de achizitie pt. respectivul produs
				nrsOfItems = new int[numberOfWantedStays];
				for (int j = 0; j < numberOfWantedStays; j++)
					nrsOfItems[j] = 0;
			}

			nrsOfItems[crtStay] += nrItems;
			// The put is needed for a newly built array. For an existing one it is the same array,
			// already updated in place.
			expectedProducts.put(product, nrsOfItems);

		} // while rs.next()
	}

	@Override
	public void loadInfoForPrintQueue(UniqueItem uniqueItem) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select BU.PLANT_ID, PLANT.CODE, PLANT.NAME, PLANT.LANGUAGE_ID, UI.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, UI.PRIMARYID, SECUI.SECONDARYID, UIFIXEDINFO.FIRSTISSUEDATE, UIFIXEDINFO.LASTISSUEDATE, UIFIXEDINFO.ENDDATEFULLRENT, UINP.GARMENTSEQUENCENUMBER, UIFIXEDINFO.QUALITYGRADE_ID, QG.CODE, UI.CUSTOMEROWNED, UI.POOLITEM, UI.FINISHINGMETHOD_ID "
				+ "from UNIQUEITEM UI "
				+ "       left outer join SECONDARYUNIQUEITEM SECUI on UI.UNIQUEITEM_ID = SECUI.UNIQUEITEM_ID "
				+ "        left outer join UNIQUEITEMNONPOOL UINP on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
				+ ", BUSINESSUNIT BU, PLANT, UNIQUEITEMFIXEDINFO UIFIXEDINFO "
				+ "     left outer join QUALITYGRADE QG on UIFIXEDINFO.QUALITYGRADE_ID = QG.QUALITYGRADE_ID "
				+ "where UI.UNIQUEITEM_ID = ? and UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = PLANT.PLANT_ID "
				+ "and UI.UNIQUEITEM_ID = UIFIXEDINFO.UNIQUEITEM_ID ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItem.getID());
			rs = stmt.executeQuery();

			// At most the first row is used. An item without a fixed-info row, business unit or
			// plant yields no row and is reported as NO_DATA_FOUND.
			if (rs.next()) {
				uniqueItem.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
				uniqueItem.getBusinessUnit().setPlant(new Plant(rs.getLong(1)));
				uniqueItem.getBusinessUnit().getPlant().setCode(rs.getString(2));
				uniqueItem.getBusinessUnit().getPlant().setName(rs.getString(3));
				uniqueItem.getBusinessUnit().getPlant().setLanguage(new Language(rs.getLong(4)));
				uniqueItem.getBusinessUnit().setCode(rs.getString(6));
				uniqueItem.getBusinessUnit().setDescription(rs.getString(7));
				uniqueItem.setPrimaryID(rs.getString(8));
				uniqueItem.setSecondaryID(rs.getString(9));

				uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
				uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(10));
				uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(11));
				uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(12));
				if (uniqueItem instanceof UniqueItemNonPool) {
					UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
					// This is 0 when the item has no UNIQUEITEMNONPOOL row, because the column
					// comes from an outer join.
					uniqueItemNonPool.setGarmentSequenceNumber(rs.getInt(13));
				}
				long qualityGradeID = rs.getLong(14);
				// wasNull distinguishes a missing grade from ID 0, which getLong would also return
				// for NULL.
				if (rs.wasNull()) {
					uniqueItem.getUniqueItemFixedInfo().setQualityGrade(null);
				} else {
					uniqueItem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(qualityGradeID));
					uniqueItem.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(15));
				}

				// Only the exact value "Y" means customer owned. NULL or any other value gives
				// false.
				uniqueItem.setCustomerOwned("Y".equals(rs.getString(16)));

				uniqueItem.setPoolItem(rs.getInt(17));

				long fmID = rs.getLong(18);
				if (!rs.wasNull()) {
					uniqueItem.setFinishingMethod(new FinishingMethod(fmID));
				} else
					uniqueItem.setFinishingMethod(null);

			} else {
				// No data found
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public long clearReplacementWorkOrder(long uniqueItemID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long prevWorkOrderID = -1;

		try {
			con = Transaction.getConnection();
			String sqlStatement = "SELECT REPLACEMENTWORKORDERLINE_ID FROM UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			// The old value is read before the updates, so the caller can still act on the line
			// being unlinked.
			if (rs.next()) {
				prevWorkOrderID = rs.getLong(1);
				if (rs.wasNull()) {
					// Nothing to clear, so both updates are skipped.
					return -1;
				}
			} else {
				// No data found
				return -1;
			}

			sqlStatement = "UPDATE UNIQUEITEMNONPOOL SET REPLACEMENTWORKORDERLINE_ID = NULL, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? ";
			// The statement is closed before the variable is reused. Otherwise only the last one
			// would be closed in finally.
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, uniqueItemID);

			stmt.executeUpdate();

			// The line reference and the work order reference on the parent item are cleared
			// together, each stamped with the current user and time.
			sqlStatement = "UPDATE UNIQUEITEM SET REPLACEMENTWORKORDER_ID = NULL, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? ";
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, uniqueItemID);

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return prevWorkOrderID;
	}

	@Override
	public void clearPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		// This variable is never read in this method.
		long prevWorkOrderID = -1;

		try {
			con = Transaction.getConnection();
			// Only the planned delivery date is cleared. The user and timestamp columns record who
			// changed the row.
			String sqlStatement = "UPDATE UNIQUEITEM SET planneddeliverydate = NULL, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, uniqueItemID);

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public String getStringSequenceNextVal(String seqName) throws Exception {
		Connection conn = null;

		try {
			conn = Transaction.getConnection();
			return getStringSequenceNextVal(conn, seqName);

		} catch (SQLException e) {
			if (e.getErrorCode() == ExceptionHandlerServer.SEQ_NOT_FOUND) {
				ExceptionHandlerServer.handle(e, "", getResourceBundle(
					"ServerMessages_Res").getString("msgError_SEQ_NOT_FOUND"), true, true);
			} else
				ExceptionHandlerServer.handle(e);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return "";
	}
	
	public String getStringSequenceNextVal(Connection conn, String seqName) throws SQLException {
		// The numeric value is converted by string concatenation, for example 42 becomes "42".
		return "" + super.getSequenceNextVal(conn, seqName);
	}
	

	@Override
	public void loadInfoForIssue(UniqueItem uniqueItem) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = getSqlStatementForIssueLoadInfo();

			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in placeholder order: language ID first, then the unique item
			// ID.
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index, uniqueItem.getID());

			rs = stmt.executeQuery();

			// Columns are read by a running index, so every branch must advance it by exactly the
			// number of columns it covers. Otherwise every later field shifts onto the wrong
			// column.
			if (rs.next()) {
				index = 1;

				// UniqueItemFixedInfo
				UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
				uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

				// QualityGrade (read first only to test the column for null)
				rs.getLong(index);
				// The quality grade ID column was only tested above, without advancing the index.
				// It is read again here as the grade ID.
				QualityGrade qualityGrade = null;
				if (!rs.wasNull()) {
					qualityGrade = new QualityGrade(rs.getLong(index++));
					qualityGrade.setCode(rs.getString(index++));
					qualityGrade.addDescription(new DescriptionObject(
						' ', getSession().getCurrentLanguage(), rs.getString(index++)));
					qualityGrade.setPriority(rs.getInt(index++));
				} else {
					// Skips the four quality grade columns: ID, code, description and priority.
					index += 4;
				}
				uniqueItemFixedInfo.setQualityGrade(qualityGrade);

				// OtherFixedData
				uniqueItemFixedInfo.setTemporaryID("Y".equals(rs.getString(index++)));

				long stockroomLocationID = rs.getLong(index++);
				uniqueItemFixedInfo.setStockRoomLocation(rs.wasNull() ? null : new StockRoomLocation(stockroomLocationID));

				// Product
				uniqueItem.getProduct().setCode(rs.getString(index++));
				uniqueItem.getProduct().addDescription(
					new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));

				// we do not load all the list of (both CFs and FKs) product attributes here

				// StockRoomLocation + Stockroom
				if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
					uniqueItemFixedInfo.getStockRoomLocation().setStockRoom(new StockRoom(rs.getLong(index++)));
					uniqueItemFixedInfo.getStockRoomLocation().getStockRoom().setCode(rs.getString(index++));
				} else {
					// Skips the stockroom ID and stockroom code columns when the item has no
					// stockroom location.
					index += 2;
				}

				// other fixed data
				uniqueItemFixedInfo.setFirstIssueDate(rs.getDate(index++));
				uniqueItemFixedInfo.setLastIssueDate(rs.getDate(index++));
				uniqueItemFixedInfo.setNumberOfIssues(rs.getInt(index++));
				uniqueItemFixedInfo.setDaysInCircPrevIssue(rs.getInt(index++));
				uniqueItemFixedInfo.setDaysInStockPrevious(rs.getInt(index++));
				uniqueItemFixedInfo.setLastOnStockDate(rs.getDate(index++));
				uniqueItemFixedInfo.setHistReplacementPriceFirstUse(rs.getDouble(index++));
				uniqueItemFixedInfo.setHistReplacementPriceLastUse(rs.getDouble(index++));
				uniqueItemFixedInfo.setPurchaseDate(rs.getDate(index++));
				uniqueItemFixedInfo.setEndDateFullRent(rs.getDate(index++));
				uniqueItemFixedInfo.setPurchasePrice(rs.getDouble(index++));
				// JDBC getLong returns 0 for SQL NULL. These references are always created, with
				// ID 0 when the column is empty.
				uniqueItemFixedInfo.setSupplier(new Supplier(rs.getLong(index++)));
				uniqueItemFixedInfo.setCurrency(new Currency(rs.getLong(index++)));
				uniqueItemFixedInfo.setReasonCode(new ReasonCode(rs.getLong(index++)));
				uniqueItemFixedInfo.setLossChargeInvoiceLine(new InvoiceLineProduct(rs.getLong(index++)));

				// This is the last column, so the index is not advanced.
				uniqueItemFixedInfo.setWearerInventoryCreditID(rs.getLong(index));

			} else {
				// No data found
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The column order here must match the index sequence in loadInfoForIssue, including the four
	 * quality grade columns and the two stockroom columns that are skipped as blocks.
	 */
	private String getSqlStatementForIssueLoadInfo() {
		return
				"select UIFI.QUALITYGRADE_ID,\n" +
						"       QG.CODE,\n" +
						getCFsDescriptionSubSelect("UIFI.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(getSession().getCurrentLanguage().getID())) +
						",\n" +
						"       QG.PRIORITY,\n" +
						"       UIFI.TEMPORARYID,\n" +
						"       UIFI.STOCKROOMLOCATION_ID,\n" +
						"       P.CODE,\n" +
						"       PRODUCT_DESC.DESCRIPTION,\n" +
						"       SRL.STOCKROOM_ID,\n" +
						"       SR.CODE,\n" +
						"       UIFI.FIRSTISSUEDATE,\n" +
						"       UIFI.LASTISSUEDATE,\n" +
						"       UIFI.NUMBEROFISSUES,\n" +
						"       UIFI.DAYSINCIRCPREVISSUE,\n" +
						"       UIFI.DAYSINSTOCKPREVIOUS,\n" +
						"       UIFI.LASTONSTOCKDATE,\n" +
						"       UIFI.HISTREPLACEMENTPRICEFIRSTISSUE,\n" +
						"       UIFI.HISTREPLACEMENTPRICELASTISSUE,\n" +
						"       UIFI.PURCHASEDATE,\n" +
						"       UIFI.ENDDATEFULLRENT,\n" +
						"       UIFI.PURCHASEPRICE,\n" +
						"       UIFI.SUPPLIER_ID,\n" +
						"       UIFI.CURRENCY_ID,\n" +
						"       UIFI.REASONCODE_ID,\n" +
						"       UIFI.LOSSCHARGEINVOICELINE_ID,\n" +
						"       UIFI.WEARERINVENTORYCREDIT_ID\n" +
						"  from UNIQUEITEMFIXEDINFO UIFI\n" +
						"  left outer join STOCKROOMLOCATION SRL\n" +
						"    on (SRL.STOCKROOMLOCATION_ID = UIFI.STOCKROOMLOCATION_ID)\n" +
						"  left outer join STOCKROOM SR\n" +
						"    on (SR.STOCKROOM_ID = SRL.STOCKROOM_ID)\n" +
						"  left outer join QUALITYGRADE QG\n" +
						"    on UIFI.QUALITYGRADE_ID = QG.QUALITYGRADE_ID, UNIQUEITEM UI, PRODUCT P\n" +
						getCFsDescription("P.PRODUCT_ID", "PRODUCT") +
						" where UIFI.UNIQUEITEM_ID = ?\n" +
						"   and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
						"   and UI.PRODUCT_ID = P.PRODUCT_ID";
	}

	@Override
	public long getUniqueItemIDCheckTemporary(String idCodeStr) throws ServerArchipelException {
		// Looks up the item ID for the given code with all four flags of getUniqueItemID set to
		// true.
		return getUniqueItemID(idCodeStr, true, true, true, true);
	}
}
