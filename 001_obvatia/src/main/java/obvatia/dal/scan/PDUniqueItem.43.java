package obvatia.dal.scan;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
	private IPDStatus pdStatus;
	private IPDUniqueORPack pdUniqueORPack;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public UniqueItemScanInfo getUniqueItemInfoForScanInPack(final String iDCode, final int packageType, final long packContentsID, final byte allowPackContents,
			final boolean useForMultiScan, final long parentPackID, final long packID, final boolean checkPackContents) throws ServerArchipelException {
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		long uniqueID;
		UniqueItemScanInfo result = null;

		final boolean primary = true;
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;

		//select the id of the uniqueItem through its primaryID

		uniqueID = -1;

		final long languageID = getSession().getCurrentLanguage().getID();
		int ssPackLabelPrinting = 0;
		long currentBuID;

		currentBuID = getSession().getCurrentBusinessUnit().getID();
		try {
			// If the setting cannot be read it is logged and treated as 0, so the
			// sterilized-already-scanned rule stays off.
			ssPackLabelPrinting = systemSettingsAndModulesMgr.getIntSettingValue("PACKLABELPRINTING");
		} catch (final Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			ssPackLabelPrinting = 0;
		}

		try {
			conn = Transaction.getConnection();

			String selectString = "SELECT A.UNIQUEITEM_ID "
					+ ",A.BUSINESSUNIT_ID, A.STATUS_ID, A.STAY_ID , S.CODE, ST.STAYNR, \n         A.PREVSTAY_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID,\n         PRODUCT.CODE\n, "
					+
					//descriptions
					getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", A.POOLITEM, B.CODE , " +
					//descriptions
					getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(languageID)) + ", A.EXPIRATIONDATE, A.FINISHINGMETHOD_ID,PRODUCT.ACTIVE " +
					//for OR packs, load also the treatment type
					(packageType == 6 ? ", UOP.TREATMENTTYPE_ID, TT.CODE" : "")
					+ ", A.CUSTOMEROWNED"
					+ "   FROM UNIQUEITEM A, STATUS S, STAY ST, PRODUCT, BUSINESSUNIT B" + (packageType == 6
							? ", UNIQUEORPACK UOP LEFT OUTER JOIN TREATMENTTYPE TT ON UOP.TREATMENTTYPE_ID=TT.TREATMENTTYPE_ID\n" : "")
					+ " WHERE A.STATUS_ID = S.STATUS_ID\n" + "   AND A.STAY_ID = ST.STAY_ID\n" + "   AND A.PRODUCT_ID = PRODUCT.PRODUCT_ID\n"
					+ "   AND A.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID\n" + (packageType == 6 ? "   AND A.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID\n" : "")
					+ "   AND A.PRIMARYID = ?  "
					+ "\tAND (A.BUSINESSUNIT_ID = ? OR A.BUSINESSUNIT_ID IN (SELECT C.DELIVERTOBUSINESSUNIT_ID FROM ORDELIVERBUSINESSUNIT C WHERE C.ORBUSINESSUNIT_ID = ? ))";

			// The trailing columns shift with packageType: for 6 the treatment type takes 18 and
			// 19 and CUSTOMEROWNED moves to 20, otherwise CUSTOMEROWNED is 18; every rs.getXxx
			// index below depends on this order.
			stmt = conn.prepareStatement(selectString);

			int index = 1;
			stmt.setString(index++, iDCode);
			stmt.setLong(index++, currentBuID);
			stmt.setLong(index++, currentBuID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				uniqueID = rs.getLong(1);

				UniqueItem ui = null;
				long wearerEmpl = 0;
				long distributionPoint = 0;

				final int poolValue = rs.getInt(12);

				long stayID = -1;

				if (poolValue == 0) {
					//category is still stock
					throw new ServerArchipelException(getResourceBundle().getString("msgItemStillStock"), getResourceBundle().getString("msgItemStillStock"));
				}

				// if the pack containing this item has a wrong status, throw an error
				if (!pdUniqueORPack.validateUIStatusIfUIIsPackContent(uniqueID)) {
					throw new ServerArchipelException(getResourceBundle().getString("msgStatusOfPackOfUniqueItemIs"), getResourceBundle().getString("msgStatusOfPackOfUniqueItemIs"));
				}

				// Items with pool value 3 skip the assembled-stay check, so an OR pack already in
				// the assembled stay can still be scanned into a parent pack.
				if (poolValue != 3) {
					//the item must not already be in the assembled stay
					stayID = appServerCache.getStayID(1, 35, getSession().getLocale());
					if (rs.getLong(4) == stayID) {
						throw new ServerArchipelException(getResourceBundle().getString("msgItemAlreadyAssembled"), getResourceBundle().getString("msgItemAlreadyAssembled"));
					}
				}
				if ("N".equalsIgnoreCase(rs.getString(17))) {
					throw new ServerArchipelException(getResourceBundle().getString("msgProductIsInactive"), getResourceBundle().getString("msgProductIsInactive"));
				}

				if ((poolValue == 1) || (poolValue == 3) || (poolValue == 2)) {
					// get the customer owning this item, in case this is a pool item
					ui = new UniqueItemPool(uniqueID);
					load(ui);
				}

				//pool item
				//check if the pool item can be assigned to some customer
				if ((ui == null) || ((poolValue == 1) && (ui.getRelatedCustomer() != null) && ((allowPackContents == 0) || (allowPackContents == 2)))) {
					throw new ServerArchipelException(getResourceBundle().getString("msgPoolItemNptAllowed"), getResourceBundle().getString("msgPoolItemNptAllowed"));
				}

				if (poolValue == 2) { //non pool
					stmt2 = conn.prepareStatement(
							"SELECT W.CUSTOMER_ID, UIN.WEAREREMPLOYMENT_ID, WE.DISTRIBUTIONPOINT_ID FROM UNIQUEITEMNONPOOL UIN, WEAREREMPLOYMENT WE, WEARER W WHERE UIN.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID AND WE.WEARER_ID = W.WEARER_ID AND UIN.UNIQUEITEM_ID = ?");
					stmt2.setLong(1, uniqueID);
					rs2 = stmt2.executeQuery();
					if (rs2.next()) {
						// Only allowPackContents 2 or 3 accept a wearer-related item; the
						// customer, wearer employment and distribution point are kept for the
						// result and set only when poolValue is 2.
						if ((allowPackContents == 2) || (allowPackContents == 3)) {
							ui.setRelatedCustomer(new Customer(rs2.getLong(1)));

							wearerEmpl = rs2.getLong(2);
							distributionPoint = rs2.getLong(3);
						} else {
							throw new ServerArchipelException(getResourceBundle().getString("msgNotWearerRelated"), getResourceBundle().getString("msgNotWearerRelated"));
						}
					}
					DbUtils.close(rs2, stmt2);
				}

				//if it is an orpack - continue with verification
				if (packageType == 6) {
					if (poolValue != 3) {
						throw new ServerArchipelException(getResourceBundle().getString("msgNotAnORPack"), getResourceBundle().getString("msgNotAnORPack"));
					}

					long uniqueItemBU = rs.getLong(2);

					if (uniqueItemBU != getSession().getCurrentBusinessUnit().getID()) {
						throw new ServerArchipelException(getResourceBundle().getString("msgBelongsToBU") + " " + rs.getString(13), getResourceBundle().getString("msgBelongsToBU") + " " + rs.getString(13));
					}

					final long uiStatusID = rs.getLong(3);
					final Status statusAssembled = new Status();
					statusAssembled.setStatusType("OR");
					statusAssembled.setCode("20"); //Assembled
					this.pdStatus.loadByUniqueIndex(statusAssembled);
					final Status statusSterilized = new Status();
					statusSterilized.setStatusType("OR");
					statusSterilized.setCode("30"); //Sterilized
					this.pdStatus.loadByUniqueIndex(statusSterilized);
					// With pack label printing setting 2 a sterilized pack counts as already
					// scanned; otherwise both assembled and sterilized packs are accepted and any
					// other status is rejected.
					if ((ssPackLabelPrinting == 2) && (uiStatusID == statusSterilized.getID())) {
						throw new ServerArchipelException("ItemSterilizedAllreadyScanned"); //item sterilized;
					} else {
						if ((uiStatusID != statusAssembled.getID()) && (uiStatusID != statusSterilized.getID())) {
							throw new ServerArchipelException(getResourceBundle().getString("msgStatusOfPackIs") + " " + rs.getString(14),
									getResourceBundle().getString("msgStatusOfPackIs") + " " + rs.getString(14));
						}
					}

					// if it is expired , throw an error
					if (ABSDateUtils.compareSQLDates(rs.getDate(15), new Date(System.currentTimeMillis())) <= 0) {
						throw new ServerArchipelException(getResourceBundle().getString("msgPackExpired"), getResourceBundle().getString("msgPackExpired"));
					}

					// check that the sterility of the scanned pack fits the parent pack
					final String sterileCompatibleSQL = "SELECT PORP.STERILE, SONPORP.STERILE, SONPACK.STATUS_ID FROM PRODUCTORPACK PORP, UNIQUEITEM PACK, PRODUCTORPACK SONPORP, UNIQUEITEM SONPACK WHERE PORP.PRODUCT_ID = PACK.PRODUCT_ID AND PACK.UNIQUEITEM_ID = ? AND SONPACK.PRODUCT_ID = SONPORP.PRODUCT_ID AND SONPACK.UNIQUEITEM_ID = ? ";

					PreparedStatement sterileCompatibleSTMT = null;
					ResultSet sterileCompatibleRS = null;
					try {
						sterileCompatibleSTMT = conn.prepareStatement(sterileCompatibleSQL);
						sterileCompatibleSTMT.setLong(1, parentPackID);
						sterileCompatibleSTMT.setLong(2, uniqueID);
						sterileCompatibleRS = sterileCompatibleSTMT.executeQuery();
						// No row means the parent or child has no PRODUCTORPACK entry, and the
						// sterility check is then skipped.
						if (sterileCompatibleRS.next()) {
							final int sterileParent = sterileCompatibleRS.getInt(1);
							final int sterileSonPack = sterileCompatibleRS.getInt(2);
							final long statusSterileSonPack = sterileCompatibleRS.getLong(3);
							// A sterile child pack may go into a non-sterile parent only once it
							// is sterilized, and into a sterile parent only before it is
							// sterilized, since the parent is sterilized as a whole.
							if ((sterileParent == 0) && (sterileSonPack == 1) && (statusSterileSonPack != statusSterilized.getID())) {

								throw new ServerArchipelException(getResourceBundle().getString("msgPackNotSterilized"), null);
							}
							if ((sterileParent == 1) && (sterileSonPack == 1) && (statusSterileSonPack == statusSterilized.getID())) {

								throw new ServerArchipelException(getResourceBundle().getString("msgPackAlreadytSterilized"), null);
							}
						}
					} finally {
						try {
							if (sterileCompatibleRS != null) {
								sterileCompatibleRS.close();
							}
							if (sterileCompatibleSTMT != null) {
								sterileCompatibleSTMT.close();
							}
						} catch (final Exception e) {
							ExceptionHandlerServer.handle(e);
						}
					}
				}

				// if it has a wrong status, throw an error
				if (!useForMultiScan) {
					if (!rs.getString(5).equals("20")) { //status code 20 means in circulation
						throw new ServerArchipelException(getResourceBundle().getString("msgItemNotInCirculation"), null);
					}

					// Items in stay number 20 are scanned in first, so the scan continues as if
					// the item had been received.
					if (rs.getInt(6) == 20) { //force a scan in for items in stay number 20
						final ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
						scanProcedures.initialize(null);
						scanProcedures.processInScan(ui, null, false, null, null, 0.0);
					}

					// First look for the item's product and size on the exact pack row, then
					// anywhere else in the pack; a match elsewhere means the scan hit the wrong
					// row. The same two steps are then repeated for alternatives, and an item
					// matching none of them is refused.
					if (checkPackContents) {
						//check if item is predefined content or alternative of a pack
						boolean isContent = false;
						stmt2 = conn.prepareStatement(
								"SELECT 1 FROM UNIQUEITEM UI INNER JOIN PACKCONTENTS PC ON UI.PRODUCT_ID = PC.PRODUCT_ID AND UI.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID WHERE UI.PRIMARYID = ? AND PC.PACKCONTENTS_ID = ? ");

						stmt2.setString(1, iDCode);
						stmt2.setLong(2, packContentsID);
						rs2 = stmt2.executeQuery();
						if (rs2.next()) {
							isContent = true;
						} else {
							DbUtils.close(rs2, stmt2);
							stmt2 = conn.prepareStatement(
									"SELECT 1 FROM UNIQUEITEM UI INNER JOIN PACKCONTENTS PC ON UI.PRODUCT_ID = PC.PRODUCT_ID AND UI.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID WHERE UI.PRIMARYID = ? AND PC.PACK_ID = ? ");

							stmt2.setString(1, iDCode);
							stmt2.setLong(2, packID);
							rs2 = stmt2.executeQuery();
							if (rs2.next()) {
								throw new ServerArchipelException(getResourceBundle().getString("msgProductDefinedForDifferentRow"), null);
							}
						}

						if (!isContent) {
							DbUtils.close(rs2, stmt2);
							stmt2 = conn.prepareStatement(
									"SELECT 1 FROM UNIQUEITEM UI ,PACKCONTENTS PC,PACKCONTENTSALTERNATIVE PCA WHERE PCA.PACKCONTENTS_ID = PC.PACKCONTENTS_ID AND  UI.PRODUCT_ID = PCA.PRODUCT_ID AND  UI.SIZEDEFINITION_ID = PCA.SIZEDEFINITION_ID AND UI.PRIMARYID = ? AND PC.PACKCONTENTS_ID = ? ");

							stmt2.setString(1, iDCode);
							stmt2.setLong(2, packContentsID);
							rs2 = stmt2.executeQuery();
							if (rs2.next()) {
								isContent = true;
							} else {
								DbUtils.close(rs2, stmt2);
								stmt2 = conn.prepareStatement(
										"SELECT 1 FROM UNIQUEITEM UI ,PACKCONTENTS PC,PACKCONTENTSALTERNATIVE PCA WHERE PCA.PACKCONTENTS_ID = PC.PACKCONTENTS_ID AND  UI.PRODUCT_ID = PCA.PRODUCT_ID AND  UI.SIZEDEFINITION_ID = PCA.SIZEDEFINITION_ID AND UI.PRIMARYID = ? AND PC.PACK_ID = ? ");

								stmt2.setString(1, iDCode);
								stmt2.setLong(2, packID);
								rs2 = stmt2.executeQuery();
								if (rs2.next()) {
									throw new ServerArchipelException(getResourceBundle().getString("msgProductDefinedForDifferentRow"), null);
								}
								throw new ServerArchipelException(getResourceBundle().getString("msgProductNotContentsOrAlternatives"), null);
							}
						}
					}
				}

				result = new UniqueItemScanInfo();
				result.setId(uniqueID);
				result.setStatusID(rs.getLong(3));
				result.setStayID(rs.getLong(4));
				result.setPrevStayID(rs.getLong(7));
				result.setProductID(rs.getLong(8));
				result.setSizeID(rs.getLong(9));
				result.setProductCode(rs.getString(10));
				result.setProductDescription(rs.getString(11));
				result.setPrimaryID(iDCode);

				final long finishingMethod = rs.getLong(16);
				// A NULL finishing method would read as 0, so wasNull maps it to -1 to keep "none"
				// apart from an id of 0.
				if (rs.wasNull()) {
					result.setFinishingMethodID(-1L);
				} else {
					result.setFinishingMethodID(finishingMethod);
				}

				// get item flags
				final ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
				scanProcedures.initialize(null);
				scanProcedures.addUI(ui);
				final List flagList = scanProcedures.getAndRefreshUniqueItemFlagsPerDialogWithinTrans(uniqueID, 32);
				result.setFlags(flagList);

				// CUSTOMEROWNED is read at lastIndex + 1, so it is 18 for ordinary packs and 20
				// for OR packs, where columns 18 and 19 hold the treatment type.
				int lastIndex = 17;
				if (packageType == 6) {
					result.setTreatmentTypeID(rs.getLong(18));
					result.setTreatmentTypeCode(rs.getString(19));
					lastIndex = 19;
				}
				result.setPoolItemValue(poolValue);
				result.setPoolItem(poolValue != 2);
				if (ui.getRelatedCustomer() != null) {
					result.setCustomerID(ui.getCustomer().getID());
				}
				//non pool item: customer ownership and wearer data
				if (poolValue == 2) {
					result.setCustomerOwned("Y".equals(rs.getString(lastIndex + 1)));
					result.setWearerConsID(wearerEmpl);
					result.setDepartmentID(distributionPoint);
				}

			} else { // if there is no such uniqueItem item in list, throw an error
				// An unknown primary id, or one outside the current business unit and the units it
				// delivers to, is raised as NO_DATA_FOUND.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

		} catch (final SQLException ex) {
			ExceptionHandlerServer.handle(ex, true);
			result = null;
		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(rs2, stmt2);
		}

		return result;
	}

	@Override
	public int getActualNumberOfWashes(final long uniqueItemID) throws ServerArchipelException {
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		String sqlString = null;
		int noOfWashes = 0;

		try {

			conn = Transaction.getConnection();

			sqlString = "select ui.washestotal from uniqueitem ui where ui.uniqueitem_id = ?";
			stmt = conn.prepareStatement(sqlString);

			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();

			// An unknown id yields 0 washes rather than an error.
			if (rs.next()) {
				noOfWashes = rs.getInt(1);
			}
			// The early close lets the connection be released sooner; the finally block closes
			// again on the error path.
			DbUtils.close(rs, stmt);

		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return noOfWashes;
	}

	@Override
	public long getUniqueItemID(final String idCodeStr, final boolean checkBusinessUnit, final boolean checkForTemporaryID, final boolean checkForPrimaryID,
			final boolean checkForSecondaryID, final long buId) throws ServerArchipelException {
		return getUniqueItemID(idCodeStr, checkBusinessUnit, checkForTemporaryID, checkForPrimaryID, checkForSecondaryID, buId, false);
	}

	/**
	 * The incoming statement is closed and replaced, and results are counted into
	 * expectedProducts; the rs argument is only used as a holder.
	 */
	public void getNoDeliveryCount(PreparedStatement stmt, final Connection con, ResultSet rs, final long departmentID, final Hashtable expectedProducts,
			final int numberOfWantedStays, final int crtStay,
			final int outscanNoDelivery) throws SQLException {
		stmt.close();

		String sqlColumns = "PRODUCT.PRODUCT_ID, PRODUCT.CODE, " + "  (SELECT PRODUCT_DESC.DESCRIPTION "
				+ "     FROM PRODUCT_DESC "
				+ "    WHERE PRODUCT_DESC.PRODUCT_ID = PRODUCT.PRODUCT_ID "
				+ "      AND PRODUCT_DESC.LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + " " + " ) PRODUCT_DESC_DESCRIPTION, "
				+ " COUNT(distinct UNIQUEITEM.UNIQUEITEM_ID) ";

		String sqlTables = "FROM PRODUCT , UNIQUEITEM, DELIVERYSCAN ";

		// With outscanNoDelivery 4 items must be in the late stay; otherwise it counts items whose
		// stay equals their previous stay. Only delivery scans not yet on a packing note count.
		String sqlWhere = " WHERE PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID AND UNIQUEITEM.STATUS_ID = ? AND "
				+ (outscanNoDelivery == 4
						? " UNIQUEITEM.STAY_ID = ? " : " UNIQUEITEM.STAY_ID = UNIQUEITEM.PREVSTAY_ID ")
				+ " AND DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID AND DELIVERYSCAN.BUSINESSUNIT_ID = ? AND NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) = 0 ";

		// The department filter restricts to non-pool items of wearers at that department and
		// drops items with a later scan of another outscan type; its three extra parameters are
		// bound last in the same order.
		if (departmentID != -1) {
			sqlColumns = "SELECT --+index(deliveryscan XSP2DELIVERYSCAN) \n" + sqlColumns;

			sqlTables += ", UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, DISTRIBUTIONPOINT ";
			sqlWhere += " AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID AND "
					+ "  UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID AND "
					+ " WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID AND "
					+ " DISTRIBUTIONPOINT.DEPARTMENT_ID = ? AND  DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID AND "
					+ " DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID  " + "  AND DELIVERYSCAN.OUTSCANNODELIVERY = ? "
					+ "   AND DELIVERYSCAN.UNIQUEITEM_LINK_ID NOT IN "
					+ "      (SELECT D.UNIQUEITEM_LINK_ID "
					+ "         FROM DELIVERYSCAN D "
					+ "        WHERE D.TIMESTAMP > DELIVERYSCAN.TIMESTAMP "
					+ "          AND D.OUTSCANNODELIVERY <> ? " + "          AND D.BUSINESSUNIT_ID = DELIVERYSCAN.BUSINESSUNIT_ID)";

		}

		final String sqlStatement = sqlColumns + sqlTables + sqlWhere + " GROUP BY PRODUCT.PRODUCT_ID, PRODUCT.CODE ";

		try {
			stmt = con.prepareStatement(sqlStatement);

			// Parameters follow the placeholder order: status, optional stay, business unit, then
			// the department-only values.
			int indexN = 1;

			stmt.setLong(indexN++, getStatusInCirculationID());
			if (outscanNoDelivery == 4) {
				stmt.setLong(indexN++, getStayLateID());
			}
			stmt.setLong(indexN++, getSession().getCurrentBusinessUnit().getID());

			if (departmentID != -1) {
				stmt.setLong(indexN++, departmentID);
				stmt.setInt(indexN++, outscanNoDelivery);
				stmt.setInt(indexN++, outscanNoDelivery);
			}

			rs = stmt.executeQuery();

			// count the no of products per wanted stay
			countNoOfProductsPerWantedStay(rs, expectedProducts, crtStay, numberOfWantedStays);

		} finally {
			DbUtils.close(rs, stmt);
		}

	}
}
