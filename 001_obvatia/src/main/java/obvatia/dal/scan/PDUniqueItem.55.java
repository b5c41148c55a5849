package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DTOMissingItemsParameters;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.id.ItemDispenseUIFlagDTO;
import obvatia.dto.id.ItemDispenseUniqueItemDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	@Override
	public void updateUniqueItemLastDistributionPoint(UniqueItem uniqueItem) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		long currentTime = System.currentTimeMillis();
		try {
			con = Transaction.getConnection();
			// Moves the item back to the distribution point it is last linked to. The current user
			// and time are recorded as the editor.
			String sqlStatement = "update uniqueitem ui" +
								  "    set ui.distributionpoint_id = ui.lastdistributionpoint_link_id, " +
								  "\t\t\t\tui.systemuser_id = ?, " +
								  "\t\t\t\tui.timestamp = ?" +
								  "  where ui.uniqueitem_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(currentTime));
			stmt.setLong(idx++, uniqueItem.getID());

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Only the statement is closed here. The connection belongs to the transaction.
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateUniqueItemPreviousState(UniqueItem uniqueItem) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		Date today = new Date(System.currentTimeMillis());
		try {
			con = Transaction.getConnection();

			// Restores the previous stay, stamps today as the stay change date and clears the last
			// delivery note number.
			String sqlStatement = "update uniqueitem ui\r\n" + 
								  "   set ui.stay_id                = ui.prevstay_id,\r\n" + 
								  "       ui.staychangedate         = ?,\r\n" + 
								  "       ui.lastdeliverynotenumber = null\r\n" + 
								  " where ui.uniqueitem_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			stmt.setDate(idx++, today);
			stmt.setLong(idx++, uniqueItem.getID());

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Builds the missing-items report query from the parameter ranges. Every returned item has the
	 * requested status, belongs to the current business unit, and was last scanned before the
	 * cutoff date.
	 */
	@SuppressWarnings("boxing")
	@Override
	public ArrayList<UniqueItem> getUniqueItemsForReportMissingItems(DTOMissingItemsParameters parameters)
			throws ServerArchipelException {
		ArrayList<UniqueItem> itemList = new ArrayList<UniqueItem>();

		// The column list must keep its order. The reading loop takes the columns by position:
		// pool type, id, customer id, product, size, finishing method, the two residual values,
		// the last-employment customer, washes and the three fixed-info values.
		String sqlStatement = "select UQ.POOLITEM, UQ.UNIQUEITEM_ID ";
		// Whichever of wearer, department or customer has the narrowest filter decides where the
		// customer comes from. A wearer filter uses only the wearer's customer (CU3). A department
		// filter uses CU3 or the distribution point's customer (CU2), depending on pool type.
		// Otherwise the related customer (CU1) is the fallback.
		if (parameters.getMinWearerNo() > 0)
			sqlStatement += ", CU3.CUSTOMER_ID CUSTOMERID ";
		else if (parameters.getMinDepartmentNo() > 0)
			sqlStatement += ", (case UQ.POOLITEM " +
							"when 2 then CU3.CUSTOMER_ID " +
							"\t\t\t\t\t\t\t\t\t when 1\tthen CU2.CUSTOMER_ID " +
							"\t\t\t\t\t\t\t\t\t else -1 " +
							"\tend) CUSTOMERID ";
		else
			sqlStatement += ", (case when UQ.POOLITEM  = 2 then CU3.CUSTOMER_ID " +
							"\t\t\t\twhen UQ.POOLITEM  = 1 and NVL(UQ.DISTRIBUTIONPOINT_ID, 0) > 0 then CU2.CUSTOMER_ID " +
							"\t\t\t\telse CU1.CUSTOMER_ID" +
							"\t\tend) CUSTOMERID ";

		sqlStatement += ", UQ.PRODUCT_ID, UQ.SIZEDEFINITION_ID, UQ.FINISHINGMETHOD_ID, UQ.RESIDUALVALUE, UQ.RESIDUALVALUEAMOUNT, " +
						"       (select CL.CUSTOMER_ID " +
						"          from WEAREREMPLOYMENT_LINK  WEMP, " +
						"               DISTRIBUTIONPOINT_LINK DIPL, " +
						"               DEPARTMENT_LINK        DEPL, " +
						"               CUSTOMER_LINK          CL " +
						"         where WEMP.DISTRIBUTIONPOINT_LINK_ID = DIPL.DISTRIBUTIONPOINT_LINK_ID " +
						"           and DIPL.DEPARTMENT_LINK_ID = DEPL.DEPARTMENT_LINK_ID " +
						"           and DEPL.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID " +
						"\t\t\t\t\t\tand UQ.LASTWEAREREMPLOYMENT_LINK_ID = WEMP.WEAREREMPLOYMENT_LINK_ID) , UQ.WASHESTOTAL, UF.LASTISSUEDATE, UF.DAYSINCIRCPREVISSUE, UF.FIRSTISSUEDATE " +
						"   from UNIQUEITEM UQ join UNIQUEITEMFIXEDINFO UF on UQ.UNIQUEITEM_ID = UF.UNIQUEITEM_ID " +
						(parameters.getMinDepartmentNo() == 0 ? "  left outer join CUSTOMER CU1 " +
								(" ".equals(parameters.getMinChainCode()) ? "" : " join CHAIN CH1 on CH1.CHAIN_ID = CU1.CHAIN_ID ") +
								"    on UQ.RELATEDCUSTOMER_ID = CU1.CUSTOMER_ID " :
						"") +
						(parameters.getMinWearerNo() == 0 ? "  left outer join(DISTRIBUTIONPOINT DP1 " +
								"  join(DEPARTMENT DT1 " +
								"  join CUSTOMER CU2 " +
								(" ".equals(parameters.getMinChainCode()) ? "" : " join CHAIN CH2 on CH2.CHAIN_ID = CU2.CHAIN_ID ") +
								"    on DT1.CUSTOMER_ID = CU2.CUSTOMER_ID)" +
								" on DP1.DEPARTMENT_ID = DT1.DEPARTMENT_ID)" +
								" on UQ.DISTRIBUTIONPOINT_ID = DP1.DISTRIBUTIONPOINT_ID " :
						"") +
						"  left outer join(UNIQUEITEMNONPOOL UQNOO " +
						"  join(WEAREREMPLOYMENT WEMP " +
						"  join WEARER WE " +
						"    on WEMP.WEARER_ID = WE.WEARER_ID " +
						"  join(DISTRIBUTIONPOINT DP2 " +
						"  join(DEPARTMENT DT2 " +
						"  join CUSTOMER CU3 " +
						(" ".equals(parameters.getMinChainCode()) ? "" : " join CHAIN CH3 on CH3.CHAIN_ID = CU3.CHAIN_ID ") +
						"    on DT2.CUSTOMER_ID = CU3.CUSTOMER_ID)" +
						" on DP2.DEPARTMENT_ID = DT2.DEPARTMENT_ID)" +
						" on WEMP.DISTRIBUTIONPOINT_ID = DP2.DISTRIBUTIONPOINT_ID)" +
						"  on UQNOO.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID)" +
						" on UQ.UNIQUEITEM_ID = UQNOO.UNIQUEITEM_ID " +
						(" ".equals(parameters.getMinProductCode()) ? "" : "\t join PRODUCT PRD on UQ.PRODUCT_ID = PRD.PRODUCT_ID") +
						(" ".equals(parameters.getMinSizeCode()) ? "" : " join SIZEDEFINITION SIZEDEF on UQ.SIZEDEFINITION_ID = SIZEDEF.SIZEDEFINITION_ID") +
						(" ".equals(parameters.getMinFinCode()) ? "" : " join FINISHINGMETHOD FM on UQ.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID") +
						(" ".equals(parameters.getMinStayCode()) ? "" : " join STAY on UQ.STAY_ID = STAY.STAY_ID ") +

						" where  UQ.STATUS_ID = ? " +
						"\t\tand  UQ.BUSINESSUNIT_ID = ? ";
		// Each chain alias gets its own between range, and they are combined with "or". An item
		// therefore matches when any of its customers lies in the chain range.
		if (!" ".equals(parameters.getMinChainCode())) {
			sqlStatement += " and ((CH3.CODE between ? and ? ) ";

			if (parameters.getMinDepartmentNo() == 0)
				sqlStatement += " or (CH1.CODE between ? and ? ) ";
			if (parameters.getMinWearerNo() == 0)
				sqlStatement += " or (CH2.CODE between ? and  ? )";

			sqlStatement += ")";
		}
		if (parameters.getMinCustomerNo() > 0) {
			sqlStatement += " and UQ.POOLITEM <> ? ";

			sqlStatement += "   and (COALESCE(CU3.CUSTOMERNUMBER,";

			if (parameters.getMinWearerNo() == 0)
				sqlStatement += "CU2.CUSTOMERNUMBER,";

			sqlStatement += " 0) between ? and ? ";
			if (parameters.getMinDepartmentNo() == 0 && parameters.getMinWearerNo() == 0)
				sqlStatement += "or CU1.CUSTOMERNUMBER between ? and ? ";

			sqlStatement += ")";
		}
		if (parameters.getMinDepartmentNo() > 0) {
			sqlStatement += " and COALESCE(DT2.DEPARTMENTNUMBER,";

			if (parameters.getMinWearerNo() == 0)
				sqlStatement += "DT1.DEPARTMENTNUMBER, ";

			sqlStatement += " 0) between ? and ? ";
		}
		if (parameters.getMinWearerNo() > 0)
			sqlStatement += " and UQ.POOLITEM = ? and WE.WEARERNUMBER between ? and ? ";

		if (!" ".equals(parameters.getMinProductCode()))
			sqlStatement += " and PRD.CODE between ? and ? ";

		if (!" ".equals(parameters.getMinSizeCode()))
			sqlStatement += " and SIZEDEF.CODE between ? and ? ";

		if (!" ".equals(parameters.getMinFinCode()))
			sqlStatement += " and FM.CODE between ? and ? ";

		// For stay, the "no filter" value is "0" rather than a single space. When a filter is set,
		// both stay bounds must parse as integers, or the parsing below fails.
		if (!"0".equals(parameters.getMinStayCode()))
			sqlStatement += " and STAY.STAYNR between ? and ? ";

		// Only items whose last scan comes strictly before the given date count as missing.
		sqlStatement += " and UQ.LASTSCANDATE < ? ";

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlStatement);

			// The status code is turned into its id through the server cache for the "UI" domain.
			// The same id is used as the filter and is set on every returned item.
			long statusID = appServerCache.getStatusID("UI", parameters.getStatusCode(), getSession().getLocale());

			// Parameters are bound in the same order in which the clauses were appended above. The
			// status and business unit come first, and the not-scanned-after date comes last. Any
			// new clause needs its bind added at the matching position.
			int index = 1;
			stmt.setLong(index++, statusID);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());

			if (!" ".equals(parameters.getMinChainCode())) {
				stmt.setString(index++, parameters.getMinChainCode());
				stmt.setString(index++, parameters.getMaxChainCode());

				if (parameters.getMinDepartmentNo() == 0) {
					stmt.setString(index++, parameters.getMinChainCode());
					stmt.setString(index++, parameters.getMaxChainCode());
				}
				if (parameters.getMinWearerNo() == 0) {
					stmt.setString(index++, parameters.getMinChainCode());
					stmt.setString(index++, parameters.getMaxChainCode());
				}
			}
			if (parameters.getMinCustomerNo() > 0) {
				// Fills the "UQ.POOLITEM <> ?" placeholder with 0, so a customer filter leaves out
				// items of pool type 0.
				stmt.setInt(index++, 0);
				stmt.setLong(index++, parameters.getMinCustomerNo());
				stmt.setLong(index++, parameters.getMaxCustomerNo());

				if (parameters.getMinDepartmentNo() > 0) {
					stmt.setLong(index++, parameters.getMinDepartmentNo());
					stmt.setLong(index++, parameters.getMaxDepartmentNo());
				} else if (parameters.getMinWearerNo() == 0) {
					stmt.setLong(index++, parameters.getMinCustomerNo());
					stmt.setLong(index++, parameters.getMaxCustomerNo());
				}
			}

			if (parameters.getMinWearerNo() > 0) {
				// Fills the "UQ.POOLITEM = ?" placeholder with 2, so a wearer filter keeps only
				// items of pool type 2.
				stmt.setInt(index++, 2);
				stmt.setLong(index++, parameters.getMinWearerNo());
				stmt.setLong(index++, parameters.getMaxWearerNo());
			}

			if (!" ".equals(parameters.getMinProductCode())) {
				stmt.setString(index++, parameters.getMinProductCode());
				stmt.setString(index++, parameters.getMaxProductCode());
			}
			if (!" ".equals(parameters.getMinSizeCode())) {
				stmt.setString(index++, parameters.getMinSizeCode());
				stmt.setString(index++, parameters.getMaxSizeCode());
			}
			if (!" ".equals(parameters.getMinFinCode())) {
				stmt.setString(index++, parameters.getMinFinCode());
				stmt.setString(index++, parameters.getMaxFinCode());
			}
			if (!"0".equals(parameters.getMinStayCode())) {
				stmt.setInt(index++, Integer.parseInt(parameters.getMinStayCode()));
				stmt.setInt(index++, Integer.parseInt(parameters.getMaxStayCode()));
			}

			stmt.setDate(index++, parameters.getNotScannedAfter());

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				int poolItem = rs.getInt(index++);
				long id = rs.getLong(index++);
				long customerID = rs.getLong(index++);
				UniqueItem ui = new UniqueItemPool(id);
				// The null check applies to the CUSTOMERID column just read. When it is null, the
				// item stays a plain pool item with no customer, even if its pool type is 2.
				if (!rs.wasNull()) {
					// Pool type 2 is a non-pool item whose customer comes through its wearer. Type
					// 1 gets its customer through the distribution point. Any other type gets its
					// customer as the related customer. This follows the CASE expressions in the
					// select.
					if (poolItem == 2) {
						ui = new UniqueItemNonPool(id);
						((UniqueItemNonPool) ui).setWearerEmployment(new WearerEmployment());
						((UniqueItemNonPool) ui).getWearerEmployment().setWearer(new Wearer());
						((UniqueItemNonPool) ui).getWearerEmployment().getWearer().setCustomer(new Customer(customerID));
					} else if (poolItem == 1) {
						((UniqueItemPool) ui).setDistributionPoint(new DistributionPoint());
						((UniqueItemPool) ui).getDistributionPoint().setDepartment(new Department());
						((UniqueItemPool) ui).getDistributionPoint().getDepartment()
								.setCustomer(new Customer(customerID));
					} else
						ui.setRelatedCustomer(new Customer(customerID));
				}
				ui.setPoolItem(poolItem);
				ui.setProduct(new Product(rs.getLong(index++)));
				ui.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				long fmID = rs.getLong(index++);
				if (!rs.wasNull())
					ui.setFinishingMethod(new FinishingMethod(fmID));
				ui.setResidualValue(rs.getDouble(index++));
				ui.setResidualValueAmount(rs.getDouble(index++));

				// the customer of the last wearer employment is only kept for items of pool type 0
				if (poolItem == 0) {
					long custLinkID = rs.getLong(index++);
					if (!rs.wasNull()) {
						ui.setLastWearerEmpLink(new WearerEmploymentLink());
						ui.getLastWearerEmpLink().setDistributionPoint(new DistributionPointLink());
						ui.getLastWearerEmpLink().getDistributionPoint().setDepartmentLink(new DepartmentLink());
						ui.getLastWearerEmpLink().getDistributionPoint().getDepartmentLink()
								.setCustomerLink(new CustomerLink(custLinkID));
					}
				} else
					index++;
				ui.setWashesTotal(rs.getInt(index++));

				ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
				ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(index++));
				ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(index++));
				ui.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(index++));

				// Every returned item carries the requested status, because the query filters on
				// that status.
				ui.setStatus(new Status(statusID));
				ui.getStatus().setCode(parameters.getStatusCode());

				itemList.add(ui);
			}
		} catch (Exception ex) {
			// Errors go to the server exception handler. If that handler returns, the items
			// collected so far are still returned.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return itemList;
	}

	@Override
	public void updateBatchNumber(long uniqueItemId, long cleanroomBatchNo) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "UPDATE UNIQUEITEM UI SET UI.BATCHNUMBER = ? WHERE UI.UNIQUEITEM_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchNo);
			stmt.setLong(2, uniqueItemId);
			stmt.execute();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Loads the items of the web user's customers for the given products, limited to active
	 * products, along with their flags. The items and flags are set on the DTO, and the distinct
	 * size definition ids are returned.
	 */
	@SuppressWarnings("boxing")
	@Override
	public Set<Long> fillAllUniqueItemsAndFlagsAndRetrieveSizeIds(ItemDispenseWebUserDTO webUserDTO, List<Long> productIds)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<ItemDispenseUniqueItemDTO> uniqueItemList = new ArrayList<ItemDispenseUniqueItemDTO>();
		List<ItemDispenseUIFlagDTO> uniqueItemFlagList = new ArrayList<ItemDispenseUIFlagDTO>();
		Set<Long> hsSizeDefIds = new HashSet<Long>();

		ItemDispenseUniqueItemDTO prevUI = new ItemDispenseUniqueItemDTO();
		prevUI.setId(-1L);

		try {
			String sqlStatement = 
			  "select UI.UNIQUEITEM_ID, "
			+ "        UI.PRIMARYID, "
			+ "        SI.SECONDARYID, "
			+ "        UI.PRODUCT_ID, "
			+ "        UI.SIZEDEFINITION_ID, "
			+ "        UI.WASHESTOTAL, "
			+ "        UI.RELATEDCUSTOMER_ID, "
			+ "        UIF.FLAG_ID, "
			+ "        UIF.STARTDATE "
			+ "   from UNIQUEITEM UI "
			+ "   left outer join SECONDARYUNIQUEITEM SI "
			+ "     on UI.UNIQUEITEM_ID = SI.UNIQUEITEM_ID "
			+ "   left outer join UNIQUEITEMFLAG UIF "
			+ "     on UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID, PRODUCT P "
			+ "  where UI.RELATEDCUSTOMER_ID in "
			+ "        (select WC.CUSTOMER_ID "
			+ "           from WEBUSERCUSTOMER WC "
			+ "          where WC.WEBUSER_ID = ?) "
			+ "    and " + prepareConditionsForSqlInSplitted("UI.PRODUCT_ID", productIds, productIds.size())
			+ "\t\tand UI.PRODUCT_ID = P.PRODUCT_ID "
			+ "   and P.ACTIVE = ? "
			+ " order by UI.UNIQUEITEM_ID";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserDTO.getWebUserID());
			// "Y" marks products as active.
			stmt.setString(2, "Y");

			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				long uiId = rs.getLong(index++);
				// an item comes once per flag; its own columns are read only on its first row
				if(prevUI.getId() != uiId) {
					ItemDispenseUniqueItemDTO uniqueItem = new ItemDispenseUniqueItemDTO();
					uniqueItem.setId(uiId);
					uniqueItem.setPrimaryId(rs.getString(index++));
					uniqueItem.setSecondaryId(rs.getString(index++));
					uniqueItem.setProductId(rs.getLong(index++));
					uniqueItem.setSizeDefinitionId(rs.getLong(index++));
					uniqueItem.setWashes(rs.getInt(index++));
					uniqueItem.setRelatedCustomerId(rs.getLong(index++));

					hsSizeDefIds.add(uniqueItem.getSizeDefinitionId());

					uniqueItemList.add(uniqueItem);
					prevUI = uniqueItem;
				} else {
					// Skips the six item columns already read from this item's first row, so that
					// the flag columns after them are read at the right position.
					index += 6;
				}

				long flagID = rs.getLong(index++);
				// Items without any flag come through the left outer join with a null FLAG_ID.
				// They get no flag entry, and their start date is not read.
				if (!rs.wasNull()) {
					ItemDispenseUIFlagDTO uiFlag = new ItemDispenseUIFlagDTO();
					uiFlag.setUniqueItemId(prevUI.getId());
					uiFlag.setFlagId(flagID);
					// The flag start date is converted to a long through ABSDateUtils and stored
					// as the date the flag was raised.
					uiFlag.setRaisedDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));

					uniqueItemFlagList.add(uiFlag);
				}
			}
			
			webUserDTO.setUniqueItemList(uniqueItemList);
			webUserDTO.setUniqueItemFlagList(uniqueItemFlagList);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return hsSizeDefIds;
	}

	@Override
	public boolean isUniqueItemCOG(long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			String sql = "select UI.CUSTOMEROWNED from UNIQUEITEM UI where UI.UNIQUEITEM_ID = ?";

			stmt = con.prepareStatement(sql);
			stmt.setLong(1, uniqueItemID);

			rs = stmt.executeQuery();

			if (rs.next())
				result = "Y".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
