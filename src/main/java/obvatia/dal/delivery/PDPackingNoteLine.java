/*
 * Persists packing note lines as children of their note through PDPOChild, and answers the
 * delivery, counting, invoicing and bulk-note queries run against PACKINGNOTELINE. bind writes a
 * line's 56 values after its id, and read fills a line back in COLUMNS order. read returns the
 * next column, so joined queries can read their extra note, product or customer columns after it.
 * The private query, queryLong and update helpers prepare statements on the current transaction's
 * connection and bind parameters by type through bindParams. statusID turns a packing note status
 * code into its id. Lines read from the database are flagged 'X', and lines made up for counting
 * are flagged 'I'.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/** Persistence of the lines of a packing note (PACKINGNOTELINE), children of the packing note. */
@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine
{
	/**
	 * Supplies the customer's fixed rent quantity for the new counting lines in
	 * addDeliveryNoteLinesForCounting.
	 */
	private IPDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * These are the 57 columns in the order that bind, read and the insert use, with the id first.
	 */
	private static final String COLUMNS = "PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRODUCTLISTPERCUSTOMER_ID, INVOICEHEADER_ID, ADJUSTMENTREASON_ID, FREEOFCHARGEREASON_ID, ORIGIN, PACKINGSEQUENCE, PUTUPTYPE, STANDARDAMOUNT, VARIATIONAMOUNT, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, DELIVEREDCOGQTY, DELIVEREDEXCLEXCESSQTY, ACTUALDELIVERY, BUNDLEQTY, SCANNEDQTY, AUTOREPLACEMENTQTY, REPLACEMENTQTY, REPLACEMENTLOSSQTY, CLEANLOADQTY, HEAVYSOILQTY, QTYFREECLEANCHANGE, QTYSOLD, UPDATERENTQTY, NOCHARGEACTIVESEASON, NOCHARGEFIRSTISSUE, NOCHARGEFIRSTISSUECOG, NOCHARGEGDDELIVERYFORPOOL, NOCHARGEGDDELIVERYFORPOOLCOG, NOCHARGEPREVREJECTED, NOCHARGEPREVSHORTAGE, NODELIVERYAMOUNT, NODELIVERYAMOUNTCOG, SCANNEDBUNDLES, SUBSTITUTEPRODUCT_ID, SUBSTITUTESIZE_ID, CREATIONSYSTEMUSER_ID, AMOUNT, TAXPERCENTAGE, PRICE, PRICECOG, DISCOUNT, TAXGROUPCODE, CUSTOMCODE, CUSTOMDESC, LOCATION, REMARKFORPACKINGINSTRUCTIONS, NODEPARTMENTBUDGET, DETPLANTPRODUCTSETTINGS, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from PACKINGNOTELINE ";
	/** The columns with the table alias PNL, for joins. */
	private static final String PNL_COLUMNS = "PNL." + COLUMNS.replace(", ", ", PNL.");

	public PDPackingNoteLine()
	{
		// The insert has 57 placeholders. The update sets the other 56 columns and takes the id
		// last.
		super("insert into PACKINGNOTELINE (" + COLUMNS + ") values (" + getParams(57) + ")",
				"update PACKINGNOTELINE set PACKINGNOTE_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCTLISTPERCUSTOMER_ID = ?, INVOICEHEADER_ID = ?, ADJUSTMENTREASON_ID = ?, FREEOFCHARGEREASON_ID = ?, ORIGIN = ?, PACKINGSEQUENCE = ?, PUTUPTYPE = ?, STANDARDAMOUNT = ?, VARIATIONAMOUNT = ?, TOBEDELIVEREDAMOUNT = ?, DELIVEREDAMOUNT = ?, DELIVEREDCOGQTY = ?, DELIVEREDEXCLEXCESSQTY = ?, ACTUALDELIVERY = ?, BUNDLEQTY = ?, SCANNEDQTY = ?, AUTOREPLACEMENTQTY = ?, REPLACEMENTQTY = ?, REPLACEMENTLOSSQTY = ?, CLEANLOADQTY = ?, HEAVYSOILQTY = ?, QTYFREECLEANCHANGE = ?, QTYSOLD = ?, UPDATERENTQTY = ?, NOCHARGEACTIVESEASON = ?, NOCHARGEFIRSTISSUE = ?, NOCHARGEFIRSTISSUECOG = ?, NOCHARGEGDDELIVERYFORPOOL = ?, NOCHARGEGDDELIVERYFORPOOLCOG = ?, NOCHARGEPREVREJECTED = ?, NOCHARGEPREVSHORTAGE = ?, NODELIVERYAMOUNT = ?, NODELIVERYAMOUNTCOG = ?, SCANNEDBUNDLES = ?, SUBSTITUTEPRODUCT_ID = ?, SUBSTITUTESIZE_ID = ?, CREATIONSYSTEMUSER_ID = ?, AMOUNT = ?, TAXPERCENTAGE = ?, PRICE = ?, PRICECOG = ?, DISCOUNT = ?, TAXGROUPCODE = ?, CUSTOMCODE = ?, CUSTOMDESC = ?, LOCATION = ?, REMARKFORPACKINGINSTRUCTIONS = ?, NODEPARTMENTBUDGET = ?, DETPLANTPRODUCTSETTINGS = ?, CREATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID = ?",
				"delete from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?");
		LOAD = SELECT + "where PACKINGNOTELINE_ID = ?";
		// Locks the row and reads back who last changed it and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTELINE where PACKINGNOTELINE_ID = ? for update";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		PackingNote pn = ((PackingNoteLine) po).getPackingNote();
		// A line without a note gives -1 as its parent id.
		return pn != null ? pn.getID() : -1;
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteLine po, long sysUserID) throws Exception
	{
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PackingNoteLine po, long sysUserID) throws Exception
	{
		// The id goes to placeholder 1, and bind fills 2 to 57.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTELINE");
		stmt.setLong(1, id);
		bind(stmt, 2, parentID, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteLine po, long sysUserID) throws Exception
	{
		store(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PackingNoteLine po, long sysUserID) throws Exception
	{
		// bind fills 1 to 56 and returns 57 for the id. An update that changes no row raises
		// NO_DATA_FOUND.
		int idx = bind(stmt, 1, parentID, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, long parentID, PackingNoteLine po, long sysUserID) throws SQLException
	{
		// This order must follow COLUMNS after the id, because one value out of place shifts every
		// later column. The note id is written as given, even -1.
		stmt.setLong(idx++, parentID);
		// References that are unset, or whose id is 0 or below, go in as SQL NULL.
		setID(stmt, idx++, po.getProduct());
		setID(stmt, idx++, po.getSizeDefinition());
		setID(stmt, idx++, po.getFinishingMethod());
		setID(stmt, idx++, po.getProductListPerCustomer());
		setID(stmt, idx++, po.getInvoiceHeader());
		setID(stmt, idx++, po.getAdjustmentReason());
		setID(stmt, idx++, po.getFreeOfChargeReason());
		stmt.setInt(idx++, po.getOrigin());
		stmt.setInt(idx++, po.getPackingSequence());
		stmt.setInt(idx++, po.getPutUpType());
		stmt.setInt(idx++, po.getStandardAmount());
		stmt.setInt(idx++, po.getVariationAmount());
		stmt.setInt(idx++, po.getToBeDeliveredAmount());
		stmt.setInt(idx++, po.getDeliveredAmount());
		stmt.setInt(idx++, po.getDeliveredCogQty());
		stmt.setInt(idx++, po.getDeliveredExclExcessQty());
		stmt.setInt(idx++, po.getActualDelivery());
		stmt.setInt(idx++, po.getBundleQty());
		stmt.setInt(idx++, po.getScannedQty());
		stmt.setInt(idx++, po.getAutoReplacementQty());
		stmt.setInt(idx++, po.getReplacementQty());
		stmt.setInt(idx++, po.getReplacementLossQty());
		stmt.setInt(idx++, po.getCleanLoadQty());
		stmt.setInt(idx++, po.getHeavySoilQty());
		stmt.setInt(idx++, po.getQtyFreeCleanChange());
		stmt.setInt(idx++, po.getQtySold());
		stmt.setInt(idx++, po.getUpdateRentQty());
		stmt.setInt(idx++, po.getNoChargeActiveSeason());
		stmt.setInt(idx++, po.getNoChargeFirstIssue());
		stmt.setInt(idx++, po.getNoChargeFirstIssueCog());
		stmt.setInt(idx++, po.getNoChargeGDDeliveryForPool());
		stmt.setInt(idx++, po.getNoChargeGDDeliveryForPoolCOG());
		stmt.setInt(idx++, po.getNoChargePrevRejected());
		stmt.setInt(idx++, po.getNoChargePrevShortage());
		stmt.setInt(idx++, po.getNoDeliveryAmount());
		stmt.setInt(idx++, po.getNoDeliveryAmountCOG());
		stmt.setLong(idx++, po.getScannedBundles());
		// The substitute ids are plain numbers and are written as they are, without the NULL
		// mapping that setID gives the references above.
		stmt.setLong(idx++, po.getSubstituteProductID());
		stmt.setLong(idx++, po.getSubstituteSizeID());
		stmt.setLong(idx++, po.getCreationSystemUserId());
		stmt.setDouble(idx++, po.getAmount());
		stmt.setDouble(idx++, po.getTaxPercentage());
		// The price and the price COG are Doubles that may be null, and they are bound with an
		// explicit NUMERIC type. read maps SQL NULL back to null through wasNull.
		stmt.setObject(idx++, po.getPrice(), Types.NUMERIC);
		stmt.setObject(idx++, po.getPriceCOG(), Types.NUMERIC);
		stmt.setByte(idx++, po.getDiscount());
		stmt.setString(idx++, po.getTaxGroupCode());
		stmt.setString(idx++, po.getCustomCode());
		stmt.setString(idx++, po.getCustomDesc());
		stmt.setString(idx++, po.getLocation());
		stmt.setString(idx++, po.getRemarkForPackingInstructions());
		// The flags are stored as 'Y' or 'N'. On reading, only 'Y' becomes true.
		stmt.setString(idx++, po.isNoDepartmentBudget() ? "Y" : "N");
		stmt.setString(idx++, po.isDetPlantProductSettings() ? "Y" : "N");
		// A line keeps its creation time once it has one. Only a line without one gets the current
		// time.
		stmt.setTimestamp(idx++, po.getCreationTimestamp() != null ? po.getCreationTimestamp() : new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, sysUserID);
		// The last-change time is always the current time.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	/** Reads the columns of COLUMNS starting at column start into the line; returns the next column. */
	private static int read(ResultSet rs, int start, PackingNoteLine pnl) throws SQLException
	{
		// Column start holds the id, so reading begins at start + 1. With start 1 the 56 columns
		// run to column 57, and 58 is returned, which is the first extra column of a joined query.
		int idx = start + 1;
		long id = rs.getLong(idx++);
		// The note is set even when its id is 0, so callers can add note data to it without a null
		// check.
		pnl.setPackingNote(new PackingNote(id));
		id = rs.getLong(idx++);
		pnl.setProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(idx++);
		pnl.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = rs.getLong(idx++);
		pnl.setFinishingMethod(id > 0 ? new FinishingMethod(id) : null);
		id = rs.getLong(idx++);
		pnl.setProductListPerCustomer(id > 0 ? new ProductListPerCustomer(id) : null);
		id = rs.getLong(idx++);
		pnl.setInvoiceHeader(id > 0 ? new InvoiceHeader(id) : null);
		id = rs.getLong(idx++);
		pnl.setAdjustmentReason(id > 0 ? new ReasonCode(id) : null);
		id = rs.getLong(idx++);
		pnl.setFreeOfChargeReason(id > 0 ? new ReasonCode(id) : null);
		// From here on, the quantities are read back in the same order that bind writes them.
		pnl.setOrigin(rs.getInt(idx++));
		pnl.setPackingSequence(rs.getInt(idx++));
		pnl.setPutUpType(rs.getInt(idx++));
		pnl.setStandardAmount(rs.getInt(idx++));
		pnl.setVariationAmount(rs.getInt(idx++));
		pnl.setToBeDeliveredAmount(rs.getInt(idx++));
		pnl.setDeliveredAmount(rs.getInt(idx++));
		pnl.setDeliveredCogQty(rs.getInt(idx++));
		pnl.setDeliveredExclExcessQty(rs.getInt(idx++));
		pnl.setActualDelivery(rs.getInt(idx++));
		pnl.setBundleQty(rs.getInt(idx++));
		pnl.setScannedQty(rs.getInt(idx++));
		pnl.setAutoReplacementQty(rs.getInt(idx++));
		pnl.setReplacementQty(rs.getInt(idx++));
		pnl.setReplacementLossQty(rs.getInt(idx++));
		pnl.setCleanLoadQty(rs.getInt(idx++));
		pnl.setHeavySoilQty(rs.getInt(idx++));
		pnl.setQtyFreeCleanChange(rs.getInt(idx++));
		pnl.setQtySold(rs.getInt(idx++));
		pnl.setUpdateRentQty(rs.getInt(idx++));
		pnl.setNoChargeActiveSeason(rs.getInt(idx++));
		pnl.setNoChargeFirstIssue(rs.getInt(idx++));
		pnl.setNoChargeFirstIssueCog(rs.getInt(idx++));
		pnl.setNoChargeGDDeliveryForPool(rs.getInt(idx++));
		pnl.setNoChargeGDDeliveryForPoolCOG(rs.getInt(idx++));
		pnl.setNoChargePrevRejected(rs.getInt(idx++));
		pnl.setNoChargePrevShortage(rs.getInt(idx++));
		pnl.setNoDeliveryAmount(rs.getInt(idx++));
		pnl.setNoDeliveryAmountCOG(rs.getInt(idx++));
		pnl.setScannedBundles(rs.getLong(idx++));
		pnl.setSubstituteProductID(rs.getLong(idx++));
		pnl.setSubstituteSizeID(rs.getLong(idx++));
		pnl.setCreationSystemUserId(rs.getLong(idx++));
		pnl.setAmount(rs.getDouble(idx++));
		pnl.setTaxPercentage(rs.getDouble(idx++));
		// wasNull tells a NULL price apart from a real 0, so a missing price reads as null rather
		// than 0.0.
		double price = rs.getDouble(idx++);
		pnl.setPrice(rs.wasNull() ? null : Double.valueOf(price));
		double pricecog = rs.getDouble(idx++);
		pnl.setPriceCOG(rs.wasNull() ? null : Double.valueOf(pricecog));
		pnl.setDiscount(rs.getByte(idx++));
		pnl.setTaxGroupCode(rs.getString(idx++));
		pnl.setCustomCode(rs.getString(idx++));
		pnl.setCustomDesc(rs.getString(idx++));
		pnl.setLocation(rs.getString(idx++));
		pnl.setRemarkForPackingInstructions(rs.getString(idx++));
		pnl.setNoDepartmentBudget("Y".equals(rs.getString(idx++)));
		pnl.setDetPlantProductSettings("Y".equals(rs.getString(idx++)));
		pnl.setCreationTimestamp(rs.getTimestamp(idx++));
		pnl.setSystemUserID(rs.getLong(idx++));
		pnl.setTimestamp(rs.getTimestamp(idx++));
		pnl.setDbFlag('X');
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteLine po) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the id, so read starts its fields at 2.
			read(rs, 1, po);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<PackingNoteLine> loadAll(long packingNoteID) throws ServerArchipelException
	{
		// Lines come in packing order, with ties broken by id.
		return query(SELECT + "where PACKINGNOTE_ID = ? order by PACKINGSEQUENCE, PACKINGNOTELINE_ID", packingNoteID);
	}

	/** The lines the statement selects (COLUMNS first), with the parameters bound in order. */
	private ArrayList<PackingNoteLine> query(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<PackingNoteLine> lines = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Parameters are bound by their runtime type, in order.
			bindParams(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PackingNoteLine pnl = new PackingNoteLine(rs.getLong(1));
				read(rs, 1, pnl);
				lines.add(pnl);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	private static void bindParams(PreparedStatement stmt, Object... params) throws SQLException
	{
		for (int i = 0; i < params.length; i++)
		{
			// Dates, timestamps, strings and Integers each get their own setter. Anything else is
			// bound as a long, so it must be a Number, and a null parameter falls through to that
			// last branch and fails there.
			if (params[i] instanceof Date)
				stmt.setDate(i + 1, (Date) params[i]);
			else if (params[i] instanceof Timestamp)
				stmt.setTimestamp(i + 1, (Timestamp) params[i]);
			else if (params[i] instanceof String)
				stmt.setString(i + 1, (String) params[i]);
			else if (params[i] instanceof Integer)
				stmt.setInt(i + 1, (Integer) params[i]);
			else
				stmt.setLong(i + 1, ((Number) params[i]).longValue());
		}
	}

	private long queryLong(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bindParams(stmt, params);
			rs = stmt.executeQuery();
			// No row reads as 0, and so does a NULL first column, because getLong gives 0 for SQL
			// NULL. Callers treat 0 as none.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// This line is reached only when handle returns, and the caller then sees 0.
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bindParams(stmt, params);
			// Returns the number of changed rows, which changeFinishingMethod reports as updated.
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// This line is reached only when handle returns, and it reports 0 rows.
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private long statusID(String code) throws ServerArchipelException
	{
		// The code is resolved within the PN status group for the session's locale, as with '30',
		// '40' and '10' below.
		return appServerCache.getStatusID("PN", code, getSession().getLocale());
	}

	@Override
	public long create(PackingNoteLine packingNoteLine, boolean withActions) throws ServerArchipelException
	{
		// With actions, the inherited create handles the line. Otherwise the insert runs here
		// directly, and the id and the 'X' flag are set on the line by hand.
		if (withActions)
			return create(packingNoteLine);
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(CREATE);
			// The parent is the line's own note id, or -1 for a line without a note.
			long id = create(stmt, getParentID(packingNoteLine), packingNoteLine, getSysUserID());
			packingNoteLine.setID(id);
			packingNoteLine.setDbFlag('X');
			return id;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// If handle returns, -1 signals that no line was created.
			return -1;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The note's stored lines (none for a new note, id 0 or less) and, flagged 'I', a line for
	 * each product list line of the customer active on the delivery date that the note lacks.
	 * The new lines take the origin and, with addRQA, the customer's fixed rent quantity as the
	 * standard amount to deliver; with a correction reason it becomes their adjustment reason.
	 */
	@Override
	public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID, int sequenceNumber,
			long invoiceBusinessUnitID, boolean fromContract, Date deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID,
			boolean checkInvoiceBU, boolean addRQA, long correctionReasonCodeID, boolean hasInternalCalcAndOverallUniqueID) throws ServerArchipelException
	{
		// A note id of 0 or less starts from an empty list instead of loading lines.
		List<PackingNoteLine> lines = packingNoteID > 0 ? loadAll(packingNoteID) : new ArrayList<>();
		Set<String> present = new HashSet<>();
		// key records each article (product, size and finishing method) already on the note.
		for (PackingNoteLine pnl : lines)
			present.add(key(pnl.getProduct(), pnl.getSizeDefinition(), pnl.getFinishingMethod()));
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A product list line is active on the delivery date when it started on or before that
			// day and either has no end or ends after it. trunc drops the time of day. Example: a
			// line active from the 1st and inactive from the 10th is included for a delivery on
			// the 9th but not on the 10th.
			stmt = Transaction.getConnection().prepareStatement("select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, "
					+ "PLPC.FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and trunc(PLPC.DATEACTIVE) <= ? "
					+ "and (PLPC.DATEINACTIVE is null or trunc(PLPC.DATEINACTIVE) > ?) order by PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID");
			stmt.setLong(1, customerID);
			stmt.setDate(2, deliveryDate);
			stmt.setDate(3, deliveryDate);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Product product = new Product(rs.getLong(2));
				SizeDefinition size = new SizeDefinition(rs.getLong(3));
				FinishingMethod fm = new FinishingMethod(rs.getLong(4));
				// add returns false for a key already seen, so an article on the note, or listed
				// twice, is added only once. The first row in product, size and finishing method
				// order wins.
				if (!present.add(key(product, size, fm)))
					continue;
				PackingNoteLine pnl = new PackingNoteLine();
				// New lines point at the given note id, which may be 0 or less.
				pnl.setPackingNote(new PackingNote(packingNoteID));
				pnl.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(1)));
				pnl.setProduct(product);
				pnl.setSizeDefinition(size);
				pnl.setFinishingMethod(fm);
				pnl.setOrigin(origin);
				pnl.setPackingSequence(sequenceNumber);
				if (correctionReasonCodeID > 0)
					pnl.setAdjustmentReason(new ReasonCode(correctionReasonCodeID));
				// 'I' sets the added lines apart from the loaded 'X' lines for the rent pass
				// below.
				pnl.setDbFlag('I');
				lines.add(pnl);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		if (addRQA)
		{
			for (PackingNoteLine pnl : lines)
			{
				// Only the added lines get the fixed rent quantity. Their product, size and
				// finishing method were all built from the query, so the getID calls never meet
				// null.
				if (pnl.getDbFlag() == 'I')
				{
					int standard = pdProductListPerCustomer.getFixedRentQuantity(deliveryDate, customerID, pnl.getProduct().getID(),
							pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), true);
					pnl.setStandardAmount(standard);
					// The same quantity becomes the amount to deliver.
					pnl.setToBeDeliveredAmount(standard);
				}
			}
		}
		return lines;
	}

	private static String key(PersistentObject product, PersistentObject size, PersistentObject fm)
	{
		// Example: product 12, size 5 and no finishing method give "12/5/-1". A missing reference,
		// or an id of 0 or less, becomes -1.
		return (product != null && product.getID() > 0 ? product.getID() : -1) + "/" + (size != null && size.getID() > 0 ? size.getID() : -1) + "/"
				+ (fm != null && fm.getID() > 0 ? fm.getID() : -1);
	}

	@Override
	public List<Integer> changePNLFinishingMethod(long distributionPointID, long productID, long sizeID, long oldFinishingMethodID, long newFinishingMethodID)
			throws ServerArchipelException
	{
		// '=' selects the notes that have the processed status.
		return changeFinishingMethod(distributionPointID, productID, sizeID, oldFinishingMethodID, newFinishingMethodID, "=");
	}

	@Override
	public List<Integer> changePNLFinishingMethodNotProcessed(long distributionPointID, long productID, long sizeID, long oldFinishingMethodID,
			long newFinishingMethodID) throws ServerArchipelException
	{
		// '<>' selects the notes in any other status.
		return changeFinishingMethod(distributionPointID, productID, sizeID, oldFinishingMethodID, newFinishingMethodID, "<>");
	}

	/**
	 * Moves the lines of the distribution point's notes with the processed status (statusOperator
	 * "=") or without it ("<>") to the new finishing method; a line whose note has a line with the
	 * new finishing method already is left and counted as not updated. Returns [updated, not updated].
	 */
	private List<Integer> changeFinishingMethod(long distributionPointID, long productID, long sizeID, long oldFinishingMethodID,
			long newFinishingMethodID, String statusOperator) throws ServerArchipelException
	{
		long processed = statusID("30");
		// The operator is one of the two literals the callers pass and is placed in the SQL text.
		// The status id is bound.
		String notes = "select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.DISTRIBUTIONPOINT_ID = ? and PN.STATUS_ID " + statusOperator + " ?";
		// The subquery refers to the row being counted or updated, so each line is checked only
		// against the lines of its own note.
		String conflict = "exists (select 1 from PACKINGNOTELINE P2 where P2.PACKINGNOTE_ID = PACKINGNOTELINE.PACKINGNOTE_ID and P2.PRODUCT_ID = ? "
				+ "and P2.SIZEDEFINITION_ID = ? and P2.FINISHINGMETHOD_ID = ?)";
		String lines = "PACKINGNOTELINE.PRODUCT_ID = ? and PACKINGNOTELINE.SIZEDEFINITION_ID = ? and PACKINGNOTELINE.FINISHINGMETHOD_ID = ? "
				+ "and PACKINGNOTELINE.PACKINGNOTE_ID in (" + notes + ")";
		// Bindings follow the text: the three article values of lines, then the point and status
		// of the note filter, then the product, size and new finishing method of the conflict
		// check. The count runs before the update, while the conflicting lines still hold the old
		// finishing method.
		int notUpdated = (int) queryLong("select count(*) from PACKINGNOTELINE where " + lines + " and " + conflict, productID, sizeID,
				oldFinishingMethodID, distributionPointID, processed, productID, sizeID, newFinishingMethodID);
		// The bindings are the same, with the new finishing method added first for the set clause.
		// Example: 4 matching lines, 1 of them on a note that already has the new method, give [3,
		// 1].
		int updated = update("update PACKINGNOTELINE set FINISHINGMETHOD_ID = ? where " + lines + " and not " + conflict, newFinishingMethodID,
				productID, sizeID, oldFinishingMethodID, distributionPointID, processed, productID, sizeID, newFinishingMethodID);
		return new ArrayList<>(Arrays.asList(updated, notUpdated));
	}

	/** [whether delivery scans of items of the line's article are on the line's note, their number]. */
	@Override
	public List<Object> checkScansPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException
	{
		// Counts the note's delivery scans whose unique item has the line's product, size and
		// finishing method.
		int count = (int) queryLong("select count(*) from PACKINGNOTELINE PNL, DELIVERYSCAN DS, UNIQUEITEM UI where PNL.PACKINGNOTELINE_ID = ? "
				+ "and DS.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and UI.UNIQUEITEM_ID = DS.UNIQUEITEM_ID and UI.PRODUCT_ID = PNL.PRODUCT_ID "
				+ "and UI.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID and UI.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID", packingNoteLineID);
		// The list holds a Boolean and then an Integer.
		return new ArrayList<>(Arrays.asList(count > 0, count));
	}

	@Override
	public void deleteLinesOnBulkPackingNote(PackingNote bulkPackingNote) throws ServerArchipelException
	{
		// The note's in-memory line list is also cleared, so it matches the emptied table.
		update("delete from PACKINGNOTELINE where PACKINGNOTE_ID = ?", bulkPackingNote.getID());
		if (bulkPackingNote.getAllPackingNoteLines() != null)
			bulkPackingNote.getAllPackingNoteLines().clear();
	}

	@Override
	public long existsPackingNoteLineForPNAndUI(long packingNoteID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException
	{
		// Returns the same value as getPackingNoteLine: the lowest matching id, or 0 for none.
		return getPackingNoteLine(packingNoteID, productID, sizeID, finishingMethodID);
	}

	@Override
	public long getPackingNoteLine(long packingNoteID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException
	{
		// min picks the lowest id when several lines match. With no match, min gives NULL, which
		// reads as 0.
		return queryLong("select min(PACKINGNOTELINE_ID) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
				+ "and FINISHINGMETHOD_ID = ?", packingNoteID, productID, sizeID, finishingMethodID);
	}

	/**
	 * The lines of the customer's processed notes delivered from fromDate up to toDate, each with
	 * its note (distribution point, delivery date, day number, week, year) and product code, sorted
	 * per article and then per day of the week (standardsBasedOn 2) or per week.
	 */
	@Override
	public List<PackingNoteLine> getAllLinesForAverageCalcDelStd(long customerID, Date fromDate, Date toDate, int standardsBasedOn, int averageBasedCalc)
			throws ServerArchipelException
	{
		List<PackingNoteLine> lines = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The joins link each line to its customer through the note, the distribution point
			// and the department, and the product join drops lines without a product. Sorting per
			// article first keeps an article's lines together, then sorts by day number first
			// (standardsBasedOn 2) or by year and week.
			stmt = Transaction.getConnection().prepareStatement("select " + PNL_COLUMNS + ", PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYDATE, PN.DAYNUMBER, "
					+ "PN.WEEK, PN.YEAR, P.CODE from PACKINGNOTELINE PNL, PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, PRODUCT P "
					+ "where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
					+ "and D.CUSTOMER_ID = ? and PN.STATUS_ID = ? and trunc(PN.DELIVERYDATE) >= ? and trunc(PN.DELIVERYDATE) <= ? and P.PRODUCT_ID = PNL.PRODUCT_ID "
					+ "order by PN.DISTRIBUTIONPOINT_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, "
					+ (standardsBasedOn == 2 ? "PN.DAYNUMBER, PN.YEAR, PN.WEEK" : "PN.YEAR, PN.WEEK, PN.DAYNUMBER"));
			stmt.setLong(1, customerID);
			// Only notes in PN status '30' count.
			stmt.setLong(2, statusID("30"));
			stmt.setDate(3, fromDate);
			stmt.setDate(4, toDate);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PackingNoteLine pnl = new PackingNoteLine(rs.getLong(1));
				// read returns 58, where the note columns start: point at 58, date 59, day 60,
				// week 61, year 62 and product code 63.
				int idx = read(rs, 1, pnl);
				PackingNote pn = pnl.getPackingNote();
				pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				pn.setDeliveryDate(rs.getDate(idx++));
				pn.setDayNumber(rs.getInt(idx++));
				pn.setWeek(rs.getInt(idx++));
				pn.setYear(rs.getInt(idx++));
				// The product is replaced by one with the same id and the code from column 63. The
				// product join makes sure the line has a product.
				pnl.setProduct(new Product(pnl.getProduct().getID(), rs.getString(idx)));
				lines.add(pnl);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	/** The delivered lines of the route control's notes that are neither cancelled nor pre-packing notes (PN 40, 10), each with its note (its stop number) and customer link. */
	@Override
	public ArrayList getLinesForActiveStockDelivery(long routeControlID) throws ServerArchipelException
	{
		ArrayList lines = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The point, department, customer and stop number follow the line's columns.
			stmt = Transaction.getConnection().prepareStatement("select " + PNL_COLUMNS + ", PN.DISTRIBUTIONPOINT_ID, D.DEPARTMENT_ID, D.CUSTOMER_ID, PN.STOPNUMBER "
					+ "from PACKINGNOTELINE PNL, PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID "
					+ "and PN.ROUTECONTROL_ID = ? and PN.STATUS_ID not in (?, ?) and PNL.DELIVEREDAMOUNT > 0 "
					+ "and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID order by PNL.PACKINGNOTELINE_ID");
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, statusID("40"));
			// Notes in status '40' and '10' are both left out, and a line must have a delivered
			// amount above 0.
			stmt.setLong(3, statusID("10"));
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PackingNoteLine pnl = new PackingNoteLine(rs.getLong(1));
				// From column 58 come the point, department and customer, with the stop number at
				// 61.
				int idx = read(rs, 1, pnl);
				DistributionPoint dp = new DistributionPoint(rs.getLong(idx++));
				obvatia.bl.customer.Department department = new obvatia.bl.customer.Department(rs.getLong(idx++));
				department.setCustomer(new obvatia.bl.customer.Customer(rs.getLong(idx++)));
				dp.setDepartment(department);
				pnl.getPackingNote().setDistributionPoint(dp);
				pnl.getPackingNote().setStopNumber(rs.getInt(idx));
				lines.add(pnl);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	@Override
	public PackingNoteLine getNoChargeGDDeliveryForPool(long packingNoteLineID) throws ServerArchipelException
	{
		// Returns the line with that id, or null when there is none.
		List<PackingNoteLine> lines = query(SELECT + "where PACKINGNOTELINE_ID = ?", packingNoteLineID);
		return lines.isEmpty() ? null : lines.get(0);
	}

	@Override
	public List<PackingNoteLine> loadALLForMultireadShipment(long packingNoteID) throws ServerArchipelException
	{
		// Returns the same lines in the same order as loadAll.
		return loadAll(packingNoteID);
	}

	/** The line with its product list line and invoice link; the invoice date does not narrow what is read. */
	@Override
	public PackingNoteLine loadMinimalInfoForPNLDelivInv(long packingNoteLineID, Date invoiceDate) throws ServerArchipelException
	{
		List<PackingNoteLine> lines = query(SELECT + "where PACKINGNOTELINE_ID = ?", packingNoteLineID);
		return lines.isEmpty() ? null : lines.get(0);
	}

	@Override
	public void synchronizeBulkPackingNoteLineAdd(long bulkPackingNoteID, PackingNoteLine packingNoteLine) throws ServerArchipelException
	{
		// A missing reference is looked up as -1.
		long id = getPackingNoteLine(bulkPackingNoteID, idOf(packingNoteLine.getProduct()), idOf(packingNoteLine.getSizeDefinition()),
				idOf(packingNoteLine.getFinishingMethod()));
		if (id > 0)
		{
			// An existing bulk line of the article gains the line's to-deliver, delivered and
			// scanned amounts. Example: a bulk line with 10 delivered, plus a line with 3, ends
			// with 13.
			update("update PACKINGNOTELINE set TOBEDELIVEREDAMOUNT = TOBEDELIVEREDAMOUNT + ?, DELIVEREDAMOUNT = DELIVEREDAMOUNT + ?, "
					+ "SCANNEDQTY = SCANNEDQTY + ? where PACKINGNOTELINE_ID = ?", packingNoteLine.getToBeDeliveredAmount(),
					packingNoteLine.getDeliveredAmount(), packingNoteLine.getScannedQty(), id);
			return;
		}
		PackingNoteLine bulkLine = (PackingNoteLine) packingNoteLine.makeCopy();
		// The copy gets id -1 and the bulk note as its parent, so create inserts it as a new row,
		// without actions.
		bulkLine.setID(-1);
		bulkLine.setPackingNote(new PackingNote(bulkPackingNoteID));
		create(bulkLine, false);
	}

	private static long idOf(PersistentObject po)
	{
		return po != null ? po.getID() : -1;
	}

	@Override
	public void updateDeliveredQty(boolean deliveredAmount, int quantity, long packingNoteLineID, boolean add) throws ServerArchipelException
	{
		// Only one of the two fixed column names enters the SQL, and the quantity is bound.
		String column = deliveredAmount ? "DELIVEREDAMOUNT" : "DELIVEREDCOGQTY";
		// With add the quantity is added, so 5 delivered plus 3 gives 8. Without it, 3 replaces
		// the 5. The change time is set as well.
		update("update PACKINGNOTELINE set " + column + " = " + (add ? column + " + ?" : "?") + ", TIMESTAMP = ? where PACKINGNOTELINE_ID = ?",
				quantity, new Timestamp(System.currentTimeMillis()), packingNoteLineID);
	}

	/**
	 * Each line of the linked note is delivered as its own actual delivery (the share of the customer
	 * note's actual delivery that updateLinkedNotes gave it); the customer note's lines sum them afterwards.
	 */
	@Override
	public void updateDeliveredQtyOnLinkedPNline(long packingNoteID) throws ServerArchipelException
	{
		// Sets the change time on every line of the note.
		update("update PACKINGNOTELINE set DELIVEREDAMOUNT = ACTUALDELIVERY, TIMESTAMP = ? where PACKINGNOTE_ID = ?", new Timestamp(System.currentTimeMillis()),
				packingNoteID);
	}

	@Override
	public void updateDeliveredWithOrderedAllPackingNoteLines(PackingNote packingNote) throws ServerArchipelException
	{
		// Every line of the note is delivered as ordered, with DELIVEREDAMOUNT taking the value of
		// TOBEDELIVEREDAMOUNT.
		update("update PACKINGNOTELINE set DELIVEREDAMOUNT = TOBEDELIVEREDAMOUNT where PACKINGNOTE_ID = ?", packingNote.getID());
	}

	/** The lines of the article on the route control's note with the number get the auto replacement quantity and at least the minimum to deliver. */
	@Override
	public void updateLinesForUNIAutoReplacement(long routeControlID, long productID, long sizeID, long finishingMethodID, long customerID,
			int autoReplacementQty, int minimumQty, long packingNoteNumber) throws ServerArchipelException
	{
		// greatest only ever raises the amount: a to-deliver amount of 2 with a minimum of 5
		// becomes 5, while 7 stays 7. The note is picked by route control, note number and the
		// customer behind its distribution point.
		update("update PACKINGNOTELINE set AUTOREPLACEMENTQTY = ?, TOBEDELIVEREDAMOUNT = greatest(TOBEDELIVEREDAMOUNT, ?) where PRODUCT_ID = ? "
				+ "and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID from PACKINGNOTE PN, "
				+ "DISTRIBUTIONPOINT DP, DEPARTMENT D where PN.ROUTECONTROL_ID = ? and PN.NOTENUMBER = ? and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
				+ "and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ?)", autoReplacementQty, minimumQty, productID, sizeID, finishingMethodID,
				routeControlID, packingNoteNumber, customerID);
	}

	/** The note's lines with their product list line of the customer (status: the note's status code, for the caller). */
	@Override
	public ArrayList getPackingNoteLinesForPASA(long packingNoteID, long customerID, String status) throws ServerArchipelException
	{
		// Reads the note's lines through the PNL alias, so the row layout stays that of COLUMNS
		// for query and read.
		return query("select " + PNL_COLUMNS + " from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? order by PNL.PACKINGSEQUENCE, PNL.PACKINGNOTELINE_ID",
				packingNoteID);
	}

	/** The packing note line of each invoiced sales history line gets the invoice. */
	@Override
	public void setLinesToInvoicedForSalesOrder(ArrayList<DTOGarmentSalesHistory> salesHistoryLines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// Runs one update per history line. The subquery finds the history line's packing note
		// line, and a history row without one updates nothing.
		for (DTOGarmentSalesHistory gsh : salesHistoryLines)
			update("update PACKINGNOTELINE set INVOICEHEADER_ID = ? where PACKINGNOTELINE_ID = (select GSH.PACKINGNOTELINE_ID from GARMENTSALESHISTORY GSH "
					+ "where GSH.GARMENTSALESHISTORY_ID = ?)", invoiceHeader.getID(), gsh.getID());
	}

	@Override
	public List<Long> getPackingNoteFromSalesOrder(ArrayList<DTOGarmentSalesHistory> salesHistoryLines, InvoiceHeader invoiceHeader)
			throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<>();
		for (DTOGarmentSalesHistory gsh : salesHistoryLines)
		{
			long id = queryLong("select PNL.PACKINGNOTE_ID from PACKINGNOTELINE PNL, GARMENTSALESHISTORY GSH where GSH.GARMENTSALESHISTORY_ID = ? "
					+ "and PNL.PACKINGNOTELINE_ID = GSH.PACKINGNOTELINE_ID", gsh.getID());
			// An id of 0 means the history line has no packing note line. Each note id is kept
			// once, in the order it is first seen.
			if (id > 0 && !ids.contains(id))
				ids.add(id);
		}
		return ids;
	}

	/** The delivered lines of the invoice customer's processed notes up to the invoice date, not yet invoiced, get the invoice. */
	@Override
	public void updateInvoiceHeaderForDeliveredWashLines(long invoiceHeaderID) throws ServerArchipelException
	{
		// The condition INVOICEHEADER_ID is null leaves lines of other invoices as they are. The
		// invoice id is bound twice, once for the set clause and once for the invoice join that
		// supplies the customer and the date.
		update("update PACKINGNOTELINE set INVOICEHEADER_ID = ? where INVOICEHEADER_ID is null and DELIVEREDAMOUNT > 0 and PACKINGNOTE_ID in "
				+ "(select PN.PACKINGNOTE_ID from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, INVOICEHEADER IH where IH.INVOICEHEADER_ID = ? "
				+ "and PN.STATUS_ID = ? and trunc(PN.DELIVERYDATE) <= trunc(IH.INVOICEDATE) and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
				+ "and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = IH.CUSTOMER_ID)", invoiceHeaderID, invoiceHeaderID, statusID("30"));
	}

	@Override
	public void removeInvoiceHeaderForDeliveredWashLines(long invoiceHeaderID) throws ServerArchipelException
	{
		// Releases only the lines of this invoice, whichever of the two invoicing methods above
		// linked them.
		update("update PACKINGNOTELINE set INVOICEHEADER_ID = null where INVOICEHEADER_ID = ?", invoiceHeaderID);
	}
}
