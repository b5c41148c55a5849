package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.ra.InvoiceForRouteStopDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceHeader extends PDGenericInvoiceHeader implements IPDInvoiceHeader, IOpenAmountARTransaction {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public List<InvoiceForRouteStopDTO> getInvoicesWhenRouteStopHasNoInvoice(List<String> stopIds,
			List<String> routeControlIds) throws ServerArchipelException {
		// For each route stop that has route transactions but no invoice, this returns the stop's
		// customer paired with that customer's highest invoice header id as bill-to. Only
		// customers with at least one earlier invoice produce a row.
		List<InvoiceForRouteStopDTO> routeStopAndInvoiceLine = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			sqlStatement = "with viewRouteStopNoInvoices as\r\n" +
					" (select RT.ROUTECONTROL_ID, RT.STOP_ID,count(*)\r\n" +
					"    from ROUTETRANSACTION RT\r\n" +
					"   where  " + prepareConditionsForSqlInSplitted("RT.STOP_ID", stopIds, stopIds.size()) +
					"     and " + prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeControlIds, routeControlIds.size()) +
					"     and not exists (select 1\r\n" +
					"            from INVOICEHEADER IH\r\n" +
					"           where IH.ROUTECONTROL_ID = RT.ROUTECONTROL_ID\r\n" +
					"             and IH.STOP_ID = RT.STOP_ID)\r\n" +
					" group by RT.ROUTECONTROL_ID, RT.STOP_ID),\r\n" +
					" viewNoInvoicesCust as\r\n" +
					" (select C.CUSTOMER_ID, vw1.ROUTECONTROL_ID, vw1.STOP_ID\r\n" +
					"    from viewRouteStopNoInvoices vw1, STOP S, CUSTOMER C\r\n" +
					"   where vw1.STOP_ID = S.STOP_ID\r\n" +
					"     and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID),\r\n" +
					" viewMaxInvoiceHeader as\r\n" +
					" (select IH.BILLTOCUSTOMER_LINK_ID,\r\n" +
					"         max(IH.INVOICEHEADER_ID) MAXINVOICEHEADERID\r\n" +
					"    from INVOICEHEADER IH\r\n" +
					"   where IH.BILLTOCUSTOMER_LINK_ID in\r\n" +
					"         (select CUSTOMER_ID from viewNoInvoicesCust)\r\n" +
					"   group by IH.BILLTOCUSTOMER_LINK_ID)\r\n" +
					" select vNoInvoicesCust.ROUTECONTROL_ID,\r\n" +
					"       vNoInvoicesCust.STOP_ID,\r\n" +
					"       IH.INVOICEHEADER_ID,\r\n" +
					"       null as WEARER_ID,\r\n" +
					"       null WEAREREMPLOYMENT_ID,\r\n" +
					"       null as WEARERINVENTORY_ID,\r\n" +
					"       (select min(IL.INVOICELINE_ID)\r\n" +
					"          from INVOICELINE IL\r\n" +
					"         where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID) INVOICELINE_ID,\r\n" +
					"       1 as LINENUMBER\r\n" +
					"  from INVOICEHEADER        IH,\r\n" +
					"       viewMaxInvoiceHeader VMAXINVOICE,\r\n" +
					"       viewNoInvoicesCust   vNoInvoicesCust\r\n" +
					" where IH.INVOICEHEADER_ID = VMAXINVOICE.MAXINVOICEHEADERID\r\n" +
					"   and VMAXINVOICE.BILLTOCUSTOMER_LINK_ID = vNoInvoicesCust.CUSTOMER_ID";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				InvoiceForRouteStopDTO invoiceForRouteStopDTO = new InvoiceForRouteStopDTO();

				invoiceForRouteStopDTO.setRouteControlId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setStopId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceHeaderId(rs.getLong(idx++));
				// The wearer columns are selected as literal nulls, and getLong returns 0 for SQL
				// null, so these three ids are always 0. The invoice line id is also 0 when the
				// chosen header has no lines.
				invoiceForRouteStopDTO.setWearerId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerEmploymentId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerInventoryId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceLineId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setLinenumber(rs.getLong(idx++));

				routeStopAndInvoiceLine.add(invoiceForRouteStopDTO);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// On a SQL error the rows collected so far are returned rather than an empty list.
			return routeStopAndInvoiceLine;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeStopAndInvoiceLine;
	}

	@Override
	public void loadInvoiceLinesForVertexBCITax(InvoiceHeader invoiceHeader, boolean isDistributionBatch)
			throws ServerArchipelException {
		// The US tax setting is read once per call and passed down to each line. It affects only
		// which lines receive a tax group.
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select IL.INVOICELINE_ID, ILP.INVOICELINE_ID, ILV.INVOICELINE_ID, ILEA.INVOICELINE_ID, IL.LINENUMBER, IL.CODE, IL.AMOUNT, IL.INVOICELINETYPE_ID ";
		if (isDistributionBatch) {
			sqlStatement += ", IL.INVOICELINESUBTYPE, IL.PROCESSINGBUSINESSUNIT_ID, IL.ADJUSTEDAMOUNT, IL.ADJUSTMENTREASON_ID," +
					"                   IL.EXTEND, IL.GENERATED, ILT.TAXTYPE, IL.TAXGROUPCODE, IL.TURNOVERGROUP_ID, ILP.PRODUCT_LINK_ID, ILP.WEIGHINGCATEGORY_LINK_ID ";
		}
		sqlStatement += " " +
				" from INVOICELINE IL " +
				" left outer join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID " +
				" left outer join INVOICELINEVARIOUS ILV on ILV.INVOICELINE_ID = IL.INVOICELINE_ID " +
				" left outer join INVOICELINEEXCESSAMOUNT ILEA on ILEA.INVOICELINE_ID = IL.INVOICELINE_ID " +
				" join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID" +
				" where IL.INVOICEHEADER_ID = ? " +
				"order by IL.LINENUMBER";

		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeader.getID());
			rs = stmt.executeQuery();

			List<InvoiceLine> invoiceLines = new ArrayList<>();
			InvoiceLine invoiceLine = null;
			InvoiceLineProduct invoiceLineP = null;
			InvoiceLineVarious invoiceLineV = null;
			InvoiceLineExcessAmount invoiceLineE = null;

			int idx = 0;
			while (rs.next()) {
				idx = 1;
				// the line's concrete type follows from the subtype table that holds a row for it
				long id = rs.getLong(idx++);
				// The first column, the base line id, is read only to advance the index and is
				// then overwritten by the subtype ids. The line object is built from whichever
				// subtype table has a row, and it takes that table's id.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					invoiceLineP = new InvoiceLineProduct(id);
					invoiceLine = invoiceLineP;
				}
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					invoiceLineV = new InvoiceLineVarious(id);
					invoiceLine = invoiceLineV;
				}
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					invoiceLineE = new InvoiceLineExcessAmount(id);
					invoiceLine = invoiceLineE;
				}

				invoiceLine.setInvoiceHeader(invoiceHeader);
				// The column index passed here must point at LINENUMBER. readDataIntoObject reads
				// the remaining columns in exactly the order of the select list built above, so
				// adding or moving a column there means changing both places.
				readDataIntoObject(rs, invoiceLine, idx, isDistributionBatch, isTaxDefinitionUS);
				invoiceLines.add(invoiceLine);
			}

			invoiceHeader.setInvoiceLines(invoiceLines);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fills a line from the current row starting at column idx and returns the next unread index.
	 * The extra distribution-batch columns are read only when the same flag added them to the
	 * select list. Activities are loaded per line by a separate query, so each row costs one more
	 * round trip in batch mode.
	 */
	private int readDataIntoObject(ResultSet rs, InvoiceLine invoiceLine, int idx, boolean isDistributionBatch,
			boolean isTaxDefinitionUS) throws ServerArchipelException, SQLException {
		invoiceLine.setLineNumber(rs.getInt(idx++));
		invoiceLine.setCode(rs.getString(idx++));
		invoiceLine.setAmount(rs.getDouble(idx++));
		invoiceLine.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));

		if (isDistributionBatch) {

			invoiceLine.setInvoiceLineSubType(rs.getLong(idx++));

			long processingBusinessUnitId = rs.getLong(idx++);
			if (!rs.wasNull()) {
				invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processingBusinessUnitId));
			}

			invoiceLine.setAdjustmentAmount(rs.getDouble(idx++));

			long adjustmentReasonId = rs.getLong(idx++);
			if (!rs.wasNull()) {
				invoiceLine.setAdjustmentReason(new ReasonCode(adjustmentReasonId));
			}

			invoiceLine.setExtend("Y".equals(rs.getString(idx++)));
			invoiceLine.setGenerated("Y".equals(rs.getString(idx++)));

			// TAXTYPE is read before TAXGROUPCODE so that wasNull below refers to the group code.
			// A line gets a tax group only when its code is not null and, under the US tax
			// definition, its line type has a non-zero tax type.
			int taxType = rs.getInt(idx++);
			String taxGroupCode = rs.getString(idx++);
			if (!rs.wasNull() && !(isTaxDefinitionUS && taxType == 0)) {
				invoiceLine.setTaxGroup(new TaxGroup());
				invoiceLine.getTaxGroup().setCode(taxGroupCode);
			}

			long turnoverGroupId = rs.getLong(idx++);
			if (!rs.wasNull()) {
				invoiceLine.setTurnoverGroup(new TurnoverGroup(turnoverGroupId));
			}

			// Product and weighing category are the last two columns for every line. For
			// non-product lines they are still present, so the index must move past them to stay
			// in step.
			if (invoiceLine instanceof InvoiceLineProduct) {
				long productId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					((InvoiceLineProduct) invoiceLine).setProduct(new Product(productId));
				}

				long weighingCategoryId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					((InvoiceLineProduct) invoiceLine).setWeighingCategory(new WeighingCategory(weighingCategoryId));
				}
			} else {
				// skip the product and weighing category columns
				idx++;
				// Both skipped columns must be counted, because the returned index is one past
				// them.
				idx++;
			}

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("invoiceLine_id", 1, invoiceLine.getID(), 9);

			ArrayList<InvoiceLineActivity> allInvoiceLineActivities = genericGetAll(sc, InvoiceLineActivity.class);
			invoiceLine.setAllInvoiceLineActivities(allInvoiceLineActivities);

		}

		return idx;
	}

	@Override
	public void updateEmailStatusToNotApplicable(long customerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		String sqlString = "update INVOICEHEADER\r\n" +
				"   set EMAILSTATUS = ?\r\n" +
				" where DOCUMENTTYPE = ?\r\n" +
				"   and EMAILSTATUS in (?, ?)\r\n" +
				"   and BILLTOCUSTOMER_LINK_ID = ?";
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);
			int index = 1;
			// Placeholder order is the new status, the document type, the two current statuses to
			// replace, then the customer. Only invoices of that customer already in one of those
			// two statuses change.
			stmt.setLong(index++, 0L);
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 3L);
			stmt.setLong(index, customerID);

			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public List<Long> getInvoiceNumberListWhereExistsVertexTransactionLog(List<Long> invoiceNumbers)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> invoiceNumbersList = new ArrayList<>();

		try {
			// Oracle RTRIM with a character set strips any trailing L and D characters, for
			// example "12345LD" becomes "12345". This lets the Vertex document number be compared
			// with plain invoice numbers and read back as a long.
			String sqlStatement = "select RTRIM(VTL.DOCUMENTNUMBER, 'LD') " +
					" from VERTEXTRANSACTIONLOG VTL, VERTEXBATCHCONTROL VBC" +
					"\n where VTL.BATCHID = VBC.BATCHID" +
					"\n"
					+ "\t\tand " + prepareConditionsForSqlInSplitted("RTRIM(VTL.DOCUMENTNUMBER, 'LD')", invoiceNumbers,
							invoiceNumbers.size()) +
					"   and VTL.STATUS = ?" +
					"\n" +
					"   and VBC.BATCHSTATUS = ?" +
					"\n";

			stmt = con.prepareStatement(sqlStatement);
			// The bind order follows the placeholders: VTL.STATUS first, then VBC.BATCHSTATUS. The
			// in-list values are written into the SQL text itself, not bound.
			stmt.setInt(1, 0);
			stmt.setInt(2, 1);

			rs = stmt.executeQuery();
			while (rs.next()) {
				invoiceNumbersList.add(rs.getLong(1));
			}

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return invoiceNumbersList;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return invoiceNumbersList;
	}

	@Override
	public int updateVertexBatchStatus(List<Long> invoiceNumberList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int rowsUpdated = 0;

		try {
			// Only batches that have at least one matching log row in the given status, and are
			// themselves in the given batch status, are updated. The returned count is the number
			// of batch rows changed, not the number of invoices.
			String sqlStatement = "merge into VERTEXBATCHCONTROL VBC\n" +
					"using (select distinct VTL.BATCHID\n" +
					"         from VERTEXTRANSACTIONLOG VTL, VERTEXBATCHCONTROL VBC\n" +
					"        where VTL.BATCHID = VBC.BATCHID\n" +
					"\t\t\t\t\t and " + prepareConditionsForSqlInSplitted("RTRIM(VTL.DOCUMENTNUMBER, 'LD')",
							invoiceNumberList, invoiceNumberList.size())
					+ "          and VTL.STATUS = ?\n" +
					"          and VBC.BATCHSTATUS = ?) MERGE_SUBQUERY\n" +
					"on (VBC.BATCHID = MERGE_SUBQUERY.BATCHID)\n" +
					"when matched then\n" +
					"  update set VBC.BATCHSTATUS = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// These binds must use the same status pair as
			// getInvoiceNumberListWhereExistsVertexTransactionLog, so both select the same
			// batches. The third value is the new batch status.
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 1);
			stmt.setInt(index, 6);
			rowsUpdated = stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return rowsUpdated;
		} finally {
			DbUtils.close(stmt);
		}

		return rowsUpdated;
	}

	@Override
	public void updateFirstServiceDate(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update CUSTOMER " +
					"             set FIRSTSERVICEDATE = (" + getSqlOldestSettledInvoiceDate() + ")," +
					"                 SYSTEMUSER_ID = ?," +
					"                 TIMESTAMP = ?" +
					"           where CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			// The subquery's placeholders come first in the statement, so they are bound first.
			// The returned index is where the outer SET and WHERE parameters start.
			int idx = setStmtOldestSettledInvoiceDate(stmt, invoiceHeader);
			stmt.setLong(idx++, getSysUserID());
			// The timestamp is the application server's local time, not the database time.
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, invoiceHeader.getCustomer().getID());

			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public List<DTOInvoiceHeaderForInvoiceAdj> getInvoiceHeaderForInvoiceAdjustementsFromWebX(long routeControlId)
			throws ServerArchipelException {
		List<DTOInvoiceHeaderForInvoiceAdj> list = new ArrayList<DTOInvoiceHeaderForInvoiceAdj>();
		boolean hasVertexTax = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
		boolean hasRouteSorting = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
		boolean hasUNFCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
		int routeCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// ISFULLCREDIT is 'Y' when any route transaction of the invoice has NUMBERVALUE10 =
			// 707. ROWNUM = 1 stops the exists check after the first match.
			String sqlStatement = "select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.STOP_ID, S.STOPNUMBER, "
					+ "IH.INVOICEDATE, IH.INVOICETYPE, IH.ORIGINALINVOICEDATE,"
					+ "        IH.INVOICECOMMENTS, IH.DELTOCUSTOMER_LINK_ID, IH.DELTOCUSTOMERNUMBER, IH.DELTOCUSTOMERNAME, IH.BILLTOCUSTOMER_LINK_ID,"
					+ "        IH.BILLTOCUSTOMERNUMBER, IH.BILLTOCUSTOMERNAME, IH.PREBILLAMOUNT, IH.CASHCOLLECTED, IH.PAYTHISAMOUNT, IH.ROUTE_ID, R.ROUTENUMBER, C.CUSTOMER_ID,"
					+ "        C.CUSTOMERNUMBER, C.NAME, IH.ROUTECONTROL_ID ,"
					+ "        case "
					+ "          when exists (select 1 from ROUTETRANSACTION RT "
					+ "where RT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
					+ "                   and RT.NUMBERVALUE10 = 707 and ROWNUM = 1)"
					+ "          then 'Y' else 'N' end as ISFULLCREDIT "
					+ (hasRouteSorting && routeCodeCheck == 2 ? " ,"
							+ "GETROUTESTOPCODE((select max(RS.ROUTESTOP_ID) " +
							"   from ROUTESTOP RS " +
							"   where RS.CUSTOMER_ID = S.CUSTOMER_LINK_ID " +
							"   \tand RS.DATEACTIVE <= sysdate " +
							"     and sysdate < RS.DATEINACTIVE)) as ROUTESTOPCODE " +
							"" : "") +
					"  from INVOICEHEADER IH " +
					"  join INVOICEHEADEREXTRAINFO IHX " +
					"    on IHX.INVOICEHEADER_ID = IH.INVOICEHEADER_ID " +
					"  join STOP S " +
					"    on S.STOP_ID = IH.STOP_ID " +
					"  join CUSTOMER C " +
					"    on S.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
					"  join ROUTE R " +
					"    on R.ROUTE_ID = IH.ROUTE_ID " +
					" where IHX.LOCKANDAUTOSETTLEONRA = 'N' " +
					"   and IH.STATUS_ID = 1" +
					"  and IH.ADJUSTMENTREASON_ID IS NULL " +
					"   and IH.ROUTECONTROL_ID = ? " +
					(hasVertexTax ? " and IHX.TAXSTATUS = 2" : " ") +
					(hasUNFCustom ? " and IH.PREBILLAMOUNT >= 0" : " ") +
					" order by S.STOPNUMBER";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index, routeControlId);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// The index is reset for each row, and reads follow the select list order exactly.
				// rs.getLong and getDouble return 0 for null columns such as a missing delivery
				// customer.
				index = 1;
				DTOInvoiceHeaderForInvoiceAdj ih = new DTOInvoiceHeaderForInvoiceAdj(rs.getLong(index++),
						rs.getLong(index++));
				ih.setStopID(rs.getLong(index++));
				ih.setStopNumber(rs.getInt(index++));
				ih.setInvoiceDate(rs.getDate(index++));
				ih.setInvoiceType(rs.getInt(index++));
				ih.setOriginalInvoiceDate(rs.getDate(index++));
				ih.setInvoiceComments(rs.getString(index++));
				ih.setDelToCustomerID(rs.getLong(index++));
				ih.setDelToCustomerNumber(rs.getLong(index++));
				ih.setDelToCustomerName(rs.getString(index++));
				ih.setBillToCustomerID(rs.getLong(index++));
				ih.setBillToCustomerNumber(rs.getLong(index++));
				ih.setBillToCustomerName(rs.getString(index++));
				ih.setPrebillAmount(rs.getDouble(index++));
				ih.setCashCollected(rs.getDouble(index++));
				ih.setPayThisAmount(rs.getDouble(index++));
				ih.setRouteID(rs.getLong(index++));
				ih.setRouteNumber(rs.getInt(index++));
				ih.setCustomerID(rs.getLong(index++));
				ih.setCustomerNumber(rs.getLong(index++));
				ih.setCustomerName(rs.getString(index++));
				ih.setRouteControlID(rs.getLong(index++));
				ih.setFullCreditRouteTransactions("Y".equalsIgnoreCase(rs.getString(index++)));
				// The route stop code column is read only when the same module and setting check
				// added it to the select, so the column count and reads stay in step.
				if (hasRouteSorting && routeCodeCheck == 2) {
					ih.setRouteStopCode(rs.getString(index));
				}
				list.add(ih);
			}
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

}
