package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
	private ScanService scanService;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDWearerEmployment pdWearerEmployment;

	@Override
	public void ragUniqueItem(UniqueItemNonPool uniqueItem, ReasonCode reasonCode, RagReason ragReason,
			ScanProcedures scanProcedures, boolean rentalToRebuild, List<Flag> flagsOnCache)
			throws ServerArchipelException {
		loadInfo(uniqueItem);
		// A fresh fixed info object replaces any loaded one and is then filled from storage. The
		// previous status is loaded only when one is set.
		uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
		if (uniqueItem.getPrevStatus() != null) {
			genericLoadInfo(uniqueItem.getPrevStatus());
		}
		genericLoadInfo(uniqueItem.getUniqueItemFixedInfo());
		pdUniqueItemNonPool.loadInfo(uniqueItem, true, false);
		pdWearerEmployment.loadRelatedInfo(uniqueItem.getWearerEmployment());
		uniqueItem.getUniqueItemFixedInfo().setReasonCode(reasonCode);
		// The residual value is calculated as of today's date, not as of any scan or invoice date.
		ArrayList normAndRes = scanProcedures.determineResidualValue(uniqueItem, Date.valueOf(LocalDate.now()));
		scanProcedures.ragUniqueItem(false, true,
				scanProcedures.fillReturntoStockUIPoMinimal(uniqueItem, normAndRes), ragReason, -1, rentalToRebuild,
				flagsOnCache);
	}

	// Makes the chargeable items of the given wearer inventories customer owned
	// and, where applicable, updates the returned quantity of each wearer inventory.
	@Override
	public void makeCOGFromCompleteSettlement(final List<Long> wearerInventories, final ReasonCode reasonCode)
			throws ServerArchipelException {
		// Without auto replacement and without an invoice date, the returned quantity is never
		// updated.
		makeCOGFromCompleteSettlement(wearerInventories, reasonCode, false, null);
	}

	@Override
	public void makeCOGFromCompleteSettlement(final List<Long> wearerInventories, final ReasonCode reasonCode,
			final boolean autoReplacement, Date invoiceDate) throws ServerArchipelException {
		// A null or empty list does nothing and opens no connection.
		if (wearerInventories != null && wearerInventories.size() >= 1) {
			final String sqlIDs = "select uinp.uniqueitem_id "
					+ "\tfrom uniqueitemnonpool uinp, uniqueitem ui "
					+ "\twhere ui.uniqueitem_id = uinp.uniqueitem_id and "
					+ "       uinp.wearerinventory_id = ? and ui.customerowned = 'N' and uinp.chargedforloss = 'Y' "
					+ " and ui.status_id <> ? ";
			final String sqlWINV = "update wearerinventory  "
					+ " set returnedqty = ? , systemuser_id = ?, timestamp = ?  where wearerinventory_id = ?";

			Connection conn = null;
			PreparedStatement stmtIDs = null;
			PreparedStatement stmtUpdateWearerInventory = null;
			PreparedStatement stmtDeleteFlag = null;
			ResultSet rsIDs = null;
			// One item object is reused for every row of every inventory, and loadInfo refreshes
			// it after setID on each row.
			UniqueItemNonPool uniqueItem = new UniqueItemNonPool();
			Flag autoReplacement_flag = null;
			Flag autoDecreased_flag = null;

			// Specific for Auto Replacement.
			
			if (autoReplacement && invoiceDate != null) {
				// Both flags are looked up once, before the loop, and only when both the switch
				// and the invoice date are set. Every later use of them is guarded by the same
				// condition.
				autoReplacement_flag = getAutoFlag(4);
				autoDecreased_flag = getAutoFlag(7);
			}
			try {
				conn = Transaction.getConnection();
				if (autoReplacement && invoiceDate != null) {
					stmtIDs = conn.prepareStatement(
							"select uinp.uniqueitem_id "
							+ "\tfrom uniqueitemnonpool uinp, uniqueitem ui, uniqueitemflag uf "
							+ "\twhere ui.uniqueitem_id = uinp.uniqueitem_id and "
							+ "       uinp.wearerinventory_id = ? and ui.customerowned = 'N' and "
							+ "       ui.uniqueitem_id = uf.uniqueitem_id and uf.flag_id in (?, ?) and "
							+ "       uf.startdate <= ? and uinp.chargedforloss = 'Y'  and ui.status_id <> ? ");
					// The query selects items that carry either of the two flags, but only the
					// auto replacement flag is deleted here. The decreased flag stays on the item.
					stmtDeleteFlag = conn.prepareStatement("delete from uniqueitemflag where uniqueitem_id = ? and flag_id = ? ");
				} else {
					stmtIDs = conn.prepareStatement(sqlIDs);
				}
				stmtUpdateWearerInventory = conn.prepareStatement(sqlWINV);
				for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
					long wearerInventoryID = (Long) it.next();
					// Placeholder order depends on the branch: the inventory id always comes first
					// and the excluded status id always comes last. In the auto replacement branch
					// the two flag ids and the invoice date sit between them.
					int inddx = 1;
					stmtIDs.setLong(inddx++, wearerInventoryID);
					
					// Specific for Auto Replacement.
					
					if (autoReplacement && invoiceDate != null) {
						stmtIDs.setLong(inddx++, autoReplacement_flag.getID());
						stmtIDs.setLong(inddx++, autoDecreased_flag.getID());
						stmtIDs.setDate(inddx++, invoiceDate);
					}
					// Items already in stock are left out, so they are never turned customer owned
					// again.
					stmtIDs.setLong(inddx++, getStatusInStockID());
					
					// A new result set is opened for each inventory and closed at the end of that
					// pass. The finally block closes whichever one was opened last.
					rsIDs = stmtIDs.executeQuery();
					int itemCount = 0;
					while (rsIDs.next()) {
						uniqueItem.setID(rsIDs.getLong(1));
						loadInfo(uniqueItem);
						uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
						genericLoadInfo(uniqueItem.getUniqueItemFixedInfo());
						genericLoadInfo(uniqueItem);
						// Items without a wearer employment are skipped. They are not counted in
						// itemCount and do not get the flag delete.
						if (uniqueItem.getWearerEmployment() == null)
							continue;
						pdWearerEmployment.loadRelatedInfo(uniqueItem.getWearerEmployment());
						genericLoadInfo(uniqueItem.getStatus());
						int whereAccntHandeled = uniqueItem.getWearerEmployment().getWearer().getCustomer()
								.getCustomerRelated();
						Customer cust = uniqueItem.getWearerEmployment().getWearer().getCustomer();
						// customerRelated chooses which account the item is booked against: 2 is
						// the debtor, 3 the master account, 4 the common customer and 5 the other
						// customer. Any other value uses the wearer's own customer.
						if (whereAccntHandeled == 2)
							uniqueItem.setRelatedCustomer(new Customer(cust.getDebtor().getID()));
						else if (whereAccntHandeled == 3)
							uniqueItem.setRelatedCustomer(new Customer(cust.getMasterAccount().getID()));
						else if (whereAccntHandeled == 4) 
							uniqueItem.setRelatedCustomer(new Customer(cust.getCommonCustomer().getID()));
						else if (whereAccntHandeled == 5) 
							uniqueItem.setRelatedCustomer(new Customer(cust.getOtherCustomer().getID()));
						else
							uniqueItem.setRelatedCustomer(new Customer(cust.getID()));
						uniqueItem.setCustomerOwned(true);
						uniqueItem.getUniqueItemFixedInfo().setReasonCode(reasonCode);
						scanService.updateUniqueItemAndStockInfo(uniqueItem);
						
						// Specific for Auto Replacement. Delete the auto replacement flag.
						
						if (autoReplacement && invoiceDate != null) {
							stmtDeleteFlag.setLong(1, uniqueItem.getID());
							stmtDeleteFlag.setLong(2, autoReplacement_flag.getID());
				    	    stmtDeleteFlag.executeUpdate();
						}
						itemCount++;
					}
					rsIDs.close();
					
					// Update the Wearerinventory
					boolean setToReturnedQty = (itemCount > 0 && autoReplacement);
					
					// Specific for Auto Replacement.
					
					if (autoReplacement && invoiceDate != null) {
						// With an invoice date the returned quantity is always reset to 0,
						// whatever the loop counted.
						itemCount = 0;
						setToReturnedQty = true;
					}
					
					if (setToReturnedQty) {
						stmtUpdateWearerInventory.setInt(1, itemCount);
						stmtUpdateWearerInventory.setLong(2, getSysUserID());
						stmtUpdateWearerInventory.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
						stmtUpdateWearerInventory.setLong(4, wearerInventoryID);
						stmtUpdateWearerInventory.executeUpdate();
					}

				}
			} catch (SQLException ex) {
				// On a SQL error the remaining inventories are not processed. Updates already made
				// on this connection are left to the surrounding transaction.
				ExceptionHandlerServer.handle(ex);
			} finally {
				DbUtils.close(rsIDs, stmtIDs);
				DbUtils.close(stmtUpdateWearerInventory);
				DbUtils.close(stmtDeleteFlag);
			}
		}
	}
	
	@Override
	public void processAllUniqueItemsForInternalValue(OutputStreamWriter opStreamLogProcessing, Status statusToUse,
			long plantID, ArrayList<CostPriceListPerPlant> costPriceLists,
			InternalValueCalculationProcess internalValueCalculationProcess) throws ServerArchipelException {
		final String sql = "select distinct(UI.UNIQUEITEM_ID),\r\n" + "       UI.PRIMARYID,\r\n"
				+ "       UI.POOLITEM,\r\n" + "       UINP_CUST.CUSTOMER_ID,\r\n" + "       W1.CUSTOMER_ID,\r\n"
				+ "       DEP2.CUSTOMER_ID,\r\n" + "       DEP1.CUSTOMER_ID,\r\n" + "       UI.RELATEDCUSTOMER_ID,\r\n"
				+ "       UI.PRODUCT_ID,\r\n" + "       UI.SIZEDEFINITION_ID,\r\n" + "       UI.FINISHINGMETHOD_ID,\r\n"
				+ "       UIFI.FIRSTISSUEDATE,\r\n" + "       UIFI.LASTONSTOCKDATE,\r\n"
				+ "       UIFI.DAYSINCIRCPREVISSUE,\r\n" + "       UIFI.DAYSINSTOCKPREVIOUS,\r\n"
				+ "       UIFI.QUALITYGRADE_ID,\r\n" + "       QG.INTERNALVALUEPERCENTAGE,\r\n"
				+ "       QG.NEWGARMENT,\r\n" + "       P.CODE,\r\n" + "       S.CODE,\r\n"
				+ "       UIFI.LASTISSUEDATE,\r\n" + "       UI.WASHESTOTAL,\r\n"
				+ "       RVS.RESIDUALVALUESCHEME_ID,\r\n" + "       RVS.CALCULATIONBASIS,\r\n"
				+ "       RVS.INTERNALVALUEMAXWEEKS,\r\n" + "       CUST.CUSTOMERNUMBER,\r\n" + "       CUST.NAME\r\n" + 
				"  from UNIQUEITEM UI\r\n"
				+ "  join STATUS ST\r\n" + "    on ST.STATUS_ID = UI.STATUS_ID\r\n" + "  left outer join WEARERINVENTORY WINV1\r\n"
				+ "    on UI.LASTWEAREREMPLOYMENT_LINK_ID = WINV1.WEAREREMPLOYMENT_ID\r\n"
				+ "   and WINV1.PRODUCT_ID = UI.PRODUCT_ID\r\n"
				+ "   and WINV1.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID\r\n"
				+ "  left outer join(WEAREREMPLOYMENT WEMP1\r\n" + "  left outer join WEARER W1\r\n"
				+ "    on WEMP1.WEARER_ID = W1.WEARER_ID) on UI.LASTWEAREREMPLOYMENT_LINK_ID = WEMP1.WEAREREMPLOYMENT_ID\r\n"
				+ "  left outer join(DISTRIBUTIONPOINT DIP1\r\n" + "  left outer join DEPARTMENT DEP1\r\n"
				+ "    on DIP1.DEPARTMENT_ID = DEP1.DEPARTMENT_ID) on UI.LASTDISTRIBUTIONPOINT_LINK_ID = DIP1.DISTRIBUTIONPOINT_ID\r\n"
				+ "  left outer join(DISTRIBUTIONPOINT DIP2\r\n" + "  left outer join DEPARTMENT DEP2\r\n"
				+ "    on DIP2.DEPARTMENT_ID = DEP2.DEPARTMENT_ID) on UI.DISTRIBUTIONPOINT_ID = DIP2.DISTRIBUTIONPOINT_ID\r\n"
				+ "  left outer join (select W.CUSTOMER_ID, UINP.UNIQUEITEM_ID\r\n"
				+ "                     from UNIQUEITEMNONPOOL UINP,\r\n"
				+ "                          WEAREREMPLOYMENT  WEMP,\r\n"
				+ "                          WEARER            W\r\n"
				+ "                    where UINP.WEAREREMPLOYMENT_ID =\r\n"
				+ "                          WEMP.WEAREREMPLOYMENT_ID\r\n"
				+ "                      and WEMP.WEARER_ID = W.WEARER_ID) UINP_CUST\r\n"
				+ "    on UINP_CUST.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + "  left outer join(PRODUCTLISTPERCUSTOMER PLPC\r\n"
				+ "  join SIZEDEFINITION SDSTAR\r\n" + "    on SDSTAR.CODE = '*'\r\n"
				+ "  join CUSTOMER CUST\r\n" + "    on CUST.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n"
				+ "  left outer join RESIDUALVALUESCHEME RVS\r\n"
				+ "    on PLPC.RESIDUALVALUESCHEME_ID = RVS.RESIDUALVALUESCHEME_ID) on PLPC.PRODUCT_ID = UI.PRODUCT_ID and PLPC.CUSTOMER_ID ="
				+ "case\r\n" + "  when NVL(UINP_CUST.CUSTOMER_ID, 0) <> 0 then\r\n" + "   UINP_CUST.CUSTOMER_ID\r\n"
				+ "  when NVL(W1.CUSTOMER_ID, 0) <> 0 then\r\n" + "   W1.CUSTOMER_ID\r\n"
				+ "  when UI.POOLITEM = ? and NVL(DEP2.CUSTOMER_ID, 0) <> 0 then\r\n" + "   DEP2.CUSTOMER_ID\r\n"
				+ "  when UI.POOLITEM = ? and NVL(DEP2.CUSTOMER_ID, 0) = 0 and\r\n"
				+ "       ST.CODE = ? and ST.STATUSTYPE = ? and\r\n"
				+ "       NVL(UI.RELATEDCUSTOMER_ID, 0) = 0 then\r\n" + "   DEP2.CUSTOMER_ID\r\n"
				+ "  when UI.POOLITEM = ? and NVL(DEP2.CUSTOMER_ID, 0) = 0 and\r\n"
				+ "       NVL(UI.RELATEDCUSTOMER_ID, 0) <> 0 then\r\n" + "   UI.RELATEDCUSTOMER_ID\r\n"
				+ "  when ST.CODE = ? and ST.STATUSTYPE = ? and\r\n"
				+ "       NVL(W1.CUSTOMER_ID, 0) = 0 and\r\n"
				+ "       NVL(UI.RELATEDCUSTOMER_ID, 0) = 0 and\r\n"
				+ "       NVL(DEP1.CUSTOMER_ID, 0) <> 0 then\r\n" + "   DEP1.CUSTOMER_ID\r\n"
				+ "  when ST.CODE = ? and ST.STATUSTYPE = ? and\r\n"
				+ "       NVL(W1.CUSTOMER_ID, 0) = 0 and\r\n"
				+ "       NVL(UI.RELATEDCUSTOMER_ID, 0) <> 0 and\r\n"
				+ "       NVL(DEP1.CUSTOMER_ID, 0) <> 0 then\r\n" + "   UI.RELATEDCUSTOMER_ID\r\n" + "end"
				+ " and PLPC.PRODUCT_ID = UI.PRODUCT_ID and PLPC.SIZEDEFINITION_ID in(UI.SIZEDEFINITION_ID,\r\n"
				+ "                                                                      SDSTAR.SIZEDEFINITION_ID)"
				+ " and (PLPC.FINISHINGMETHOD_ID = NVL(UI.FINISHINGMETHOD_ID, WINV1.FINISHINGMETHOD_ID) or (UI.FINISHINGMETHOD_ID is null and WINV1.FINISHINGMETHOD_ID is null)), UNIQUEITEMFIXEDINFO UIFI\r\n"
				+ "  left outer join QUALITYGRADE QG\r\n" + "    on UIFI.QUALITYGRADE_ID = QG.QUALITYGRADE_ID, PRODUCT P, SIZEDEFINITION S,\r\n"
				+ " BUSINESSUNIT BU\r\n" + " where UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID\r\n" + "   and UI.STATUS_ID = ?\r\n"
				+ "   and UI.CUSTOMEROWNED = 'N'\r\n" + "   and NVL(UI.LEASEWEEKS, 0) = 0\r\n"
				+ "   and UI.PRODUCT_ID = P.PRODUCT_ID\r\n" + "   and UI.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID\r\n"
				+ "   and UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + "   and BU.PLANT_ID = ?\r\n"
				+ "   and NVL(PLPC.DATEINACTIVE, TO_DATE('01-01-1900', 'dd-mm-yyyy')) =\n"
				+ "       NVL((select max(PLPC1.DATEINACTIVE)\n" + "             from PRODUCTLISTPERCUSTOMER PLPC1\n"
				+ "            where PLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n"
				+ "              and PLPC1.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
				+ "              and PLPC1.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
				+ "              and PLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID),\n"
				+ "           TO_DATE('01-01-1900', 'dd-mm-yyyy'))\n" + " order by UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Status inCirculation = new Status(getStatusInCirculationID());
			Status inStock = new Status(getStatusInStockID());
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sql);
			int index = 1;
			// These bindings must follow the placeholder order of the CASE expression. The pool
			// flag 1 is bound three times, status code "20" is bound once and "10" twice, each
			// with status type "UI". The item status and the plant follow last.
			stmt.setLong(index++, 1);
			stmt.setLong(index++, 1);
			stmt.setString(index++, "20");
			stmt.setString(index++, "UI");
			stmt.setLong(index++, 1);
			stmt.setString(index++, "10");
			stmt.setString(index++, "UI");
			stmt.setString(index++, "10");
			stmt.setString(index++, "UI");
			stmt.setLong(index++, statusToUse.getID());
			stmt.setLong(index++, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemPool uniqueItem = new UniqueItemPool(rs.getLong(1));
				uniqueItem.setPrimaryID(rs.getString(2));
				uniqueItem.setPoolItem(rs.getInt(3));
				long tmp = rs.getLong(4);
				// getLong returns 0 for SQL NULL, so wasNull is checked and -1 marks a missing
				// customer for detCustomerForPLPC.
				long pLPCANDCUST_CustID1 = rs.wasNull() ? -1 : tmp;
				tmp = rs.getLong(5);
				long pLPCANDCUST_CustID2 = rs.wasNull() ? -1 : tmp;
				tmp = rs.getLong(6);
				long pLPCANDCUST_CustID3 = rs.wasNull() ? -1 : tmp;
				tmp = rs.getLong(7);
				long pLPCANDCUST_CustID4 = rs.wasNull() ? -1 : tmp;
				tmp = rs.getLong(8);
				// A missing related customer stays null, and detCustomerForPLPC treats null as the
				// "no related customer" case.
				uniqueItem.setDTORelatedCustomer(rs.wasNull() ? null : new DTONumber(tmp));
				uniqueItem.setDTOProd(new DTOCodeDesc(rs.getLong(9), rs.getString(19)));
				uniqueItem.setDTOSize(new DTOCodeDesc(rs.getLong(10), rs.getString(20)));
				tmp = rs.getLong(11);
				uniqueItem.setDTOFM(rs.wasNull() ? null : new DTOCodeDesc(tmp, ""));
				uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
				uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(12));
				uniqueItem.getUniqueItemFixedInfo().setLastOnStockDate(rs.getDate(13));
				uniqueItem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(14));
				uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(rs.getInt(15));
				long qualGradeID = rs.getLong(16);
				uniqueItem.getUniqueItemFixedInfo()
						.setQualityGrade(rs.wasNull() ? null : new QualityGrade(qualGradeID));
				// Percentage and new garment flag are read only when a quality grade row was
				// joined. Otherwise the grade stays null.
				if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null) {
					uniqueItem.getUniqueItemFixedInfo().getQualityGrade()
							.setInternalValuePercentage(rs.getDouble(17));
					uniqueItem.getUniqueItemFixedInfo().getQualityGrade().setNewGarment("Y".equals(rs.getString(18)));
				}
				uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(21));
				uniqueItem.setWashesTotal(rs.getInt(22));
				uniqueItem.setStatus(statusToUse);

				// Determine the related customer; when no valid situation applies the message is kept in the batch number
				try {
					uniqueItem.setDebtOrMasterAccntRelatedCustID(detCustomerForPLPC(uniqueItem, pLPCANDCUST_CustID1,
							pLPCANDCUST_CustID2, pLPCANDCUST_CustID3, pLPCANDCUST_CustID4, inCirculation.getID(),
							inStock.getID()));
					uniqueItem.setBatchNumber(null);
				} catch (Exception exLoop) {
					uniqueItem.setBatchNumber(exLoop.getMessage());
				}
				// The scheme's basis and maximum weeks are set only when a residual value scheme
				// was joined.
				tmp = rs.getLong(23);
				if (!rs.wasNull()) {
					uniqueItem.setResidualValueScheme(new ResidualValueScheme(tmp));
					uniqueItem.getResidualValueScheme().setCalculationBasis(rs.getInt(24));
					uniqueItem.getResidualValueScheme().setInternalValueMaxWeeks(rs.getInt(25));
				}
				// A missing customer number comes back from getLong as 0.
				uniqueItem.setDebtOrMasterAccntRelatedCustNumber(rs.getLong(26));
				internalValueCalculationProcess.processUniqueItem(opStreamLogProcessing, uniqueItem, costPriceLists);
			}
		} catch (SQLException | IOException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Resolves the customer whose product list prices the item, checking candidates in the same
	 * order as the CASE in the query. Candidates in order: the non pool wearer's customer, the
	 * last wearer's customer, the pool item's department customer, then the related customer. -1
	 * is a valid result meaning no customer, for example a pool item in circulation with neither
	 * department nor related customer.
	 */
	private long detCustomerForPLPC(UniqueItem uItem, long pLPCANDCUST_CustID1, long pLPCANDCUST_CustID2,
			long pLPCANDCUST_CustID3, long pLPCANDCUST_CustID4, long inCirculationID, long inStockID) {
		if (pLPCANDCUST_CustID1 != -1) {
			return pLPCANDCUST_CustID1;
		}
		if (pLPCANDCUST_CustID2 != -1) {
			return pLPCANDCUST_CustID2;
		}
		if (uItem.getPoolItem() == 1 && pLPCANDCUST_CustID3 != -1) {
			return pLPCANDCUST_CustID3;
		}
		if (uItem.getPoolItem() == 1 && pLPCANDCUST_CustID3 == -1 && uItem.getStatus().getID() == inCirculationID
				&& uItem.getDTORelatedCustomer() == null) {
			return -1;
		}
		if (uItem.getPoolItem() == 1 && pLPCANDCUST_CustID3 == -1 && uItem.getDTORelatedCustomer() != null) {
			return uItem.getDTORelatedCustomer().getID();
		}
		// In stock
		if (uItem.getStatus().getID() == inStockID && pLPCANDCUST_CustID2 == -1 && uItem.getDTORelatedCustomer() == null
				&& pLPCANDCUST_CustID4 != -1) {
			return -1;
		}
		if (uItem.getStatus().getID() == inStockID && pLPCANDCUST_CustID2 == -1 && uItem.getDTORelatedCustomer() != null
				&& pLPCANDCUST_CustID4 != -1) {
			return uItem.getDTORelatedCustomer().getID();
		}

		// Reached when no rule matches, for example a non pool item whose status is neither
		// handled case. The caller turns this into the item's batch number message.
		throw new RuntimeException("Cannot determine any valid situation for " + uItem.getPrimaryID());
	}

}
