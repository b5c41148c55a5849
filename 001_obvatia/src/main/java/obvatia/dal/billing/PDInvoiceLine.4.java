package obvatia.dal.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {
	
	private final String CREATE_PRODUCT_LINE;

	private final String STORE_PRODUCT_LINE;
	
	private final String CREATE_VAR_LINE;

	private final String STORE_VAR_LINE;
	
	private final String ADD_SPEC_CHARGE;
	
	private final String CREATE_EXCESS_AMOUNT_LINE;
	
	private final String STORE_EXCESS_AMOUNT_LINE;
	
	private IPDWearerEmploymentLink pdWearerEmploymentLink;
	
	/**
	 * Binds the product-line statement by fixed position: 1-15 are set out of order below, 16
	 * onwards through a running index, so inserting a parameter shifts every later position and
	 * must match the SQL text.
	 */
	private long createOrStoreProductInfo(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		
		long id = 0;
		InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct)po;
		
		if (invoiceLineProduct.getProduct() == null) {
			stmt.setNull(1, Types.NUMERIC);
			stmt.setNull(5, Types.VARCHAR); // PRODUCT_SHORTDESC (PRODUCT_CODE)
		}
		else {
			stmt.setLong(1, invoiceLineProduct.getProduct().getID());
			String productShortDescr = invoiceLineProduct.getProduct().getShortDescription();
			// Strings are cut to the column widths before binding; for example a 9-character short
			// description keeps only its first 6 characters.
			if (productShortDescr != null && productShortDescr.length() > 6) {
				productShortDescr = productShortDescr.substring(0, 6);
			}
			stmt.setString(5, productShortDescr);
		}
		
		if (invoiceLineProduct.getSizeDefinition() == null) {
			stmt.setNull(2, Types.NUMERIC);
			stmt.setNull(12, Types.VARCHAR); // SIZE(CODE)
			stmt.setNull(15, Types.VARCHAR); // SIZE_DESCRIPTION
		} 
		else {
			stmt.setLong(2, invoiceLineProduct.getSizeDefinition().getID());
			String sizeCode = invoiceLineProduct.getSizeDefinition().getCode();
			if (sizeCode != null && sizeCode.length() > 12) {
				sizeCode = sizeCode.substring(0, 12);
			}
			String sizeDescription = invoiceLineProduct.getSizeDefinition().getStrDescription();
			if (sizeDescription != null && sizeDescription.length() > 30) {
				sizeDescription = sizeDescription.substring(0, 30);
			}
			stmt.setString(12, sizeCode);
			stmt.setString(15, sizeDescription);
		}
		
		if (invoiceLineProduct.getFinishingMethod() == null) {
			stmt.setNull(3, Types.NUMERIC);
			stmt.setNull(14, Types.VARCHAR); // FINISHING_METHOD_CODE
			stmt.setNull(13, Types.VARCHAR); // FINISHING_METHOD_DESCRIPTION
		}
		else {
			stmt.setLong(3, invoiceLineProduct.getFinishingMethod().getID());
			String fmCode = invoiceLineProduct.getFinishingMethod().getCode();
			if (fmCode != null && fmCode.length() > 6) {
				fmCode = fmCode.substring(0, 6);
			}
			String fmDescription = invoiceLineProduct.getFinishingMethod().getStrDescription();
			if (fmDescription != null && fmDescription.length() > 30) {
				fmDescription = fmDescription.substring(0, 30);
			}
			stmt.setString(14, fmCode);
			stmt.setString(13, fmDescription);
		}
		
		if (invoiceLineProduct.getWeighingCategory() == null) {
			stmt.setNull(4, Types.NUMERIC);
		}
		else {				
			stmt.setLong(4, invoiceLineProduct.getWeighingCategory().getID());
		}		

		if (invoiceLineProduct.getWearerEmployment() == null) {
			stmt.setNull(6, Types.NUMERIC);
			stmt.setNull(11, Types.NUMERIC);
			stmt.setNull(7, Types.VARCHAR); // WEARER_NAME
			stmt.setNull(8, Types.VARCHAR); // Locker
			stmt.setNull(9, Types.VARCHAR); // Bank
			stmt.setNull(10, Types.NUMERIC); // CUSTOMER_EMPLOYEE_NUMBER
		}
		else {
			// An ID of zero or below means the employment was never persisted, so the foreign key
			// is written as NULL instead of a non-existent reference.
			if (invoiceLineProduct.getWearerEmployment().getID() <= 0) {
				stmt.setNull(6,  Types.NUMERIC);
			}
			else {
				stmt.setLong(6, invoiceLineProduct.getWearerEmployment().getID());
			}
			
			if (invoiceLineProduct.getWearerEmployment().getWearer() == null) {
				ExceptionHandlerServer.addToLogOnly("WearerEmplyment should not be null during this invoice generation. LineType = "+(invoiceLineProduct.getInvoiceLineType() != null ? invoiceLineProduct.getInvoiceLineType().getID() : -1)+
						"weEmploymentID = "+invoiceLineProduct.getWearerEmployment().getID());
				// This repeats the test of the enclosing if, so only the lookup branch runs; the
				// wearer number and name come from loading the employment link by its ID.
				if (invoiceLineProduct.getWearerEmployment().getWearer() == null) {
					WearerEmploymentLink wlink = new WearerEmploymentLink(invoiceLineProduct.getWearerEmployment().getID());
					pdWearerEmploymentLink.loadRelatedInfo(stmt.getConnection(), wlink);		
					stmt.setLong(11, wlink.getWearerNumber());
					stmt.setString(7, wlink.getWearerName()); // WEARER_NAME
					stmt.setNull(8, Types.VARCHAR); // Locker
					stmt.setNull(9, Types.VARCHAR); // Bank
					stmt.setNull(10, Types.NUMERIC); // CUSTOMER_EMPLOYEE_NUMBER
				}
				else {
					stmt.setNull(11, Types.NUMERIC);
					stmt.setNull(7, Types.VARCHAR); // WEARER_NAME
					stmt.setNull(8, Types.VARCHAR); // Locker
					stmt.setNull(9, Types.VARCHAR); // Bank
					stmt.setNull(10, Types.NUMERIC); // CUSTOMER_EMPLOYEE_NUMBER
				}
			}
			else {	
				if (invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber() <= 0) {
					stmt.setNull(11, Types.NUMERIC);
				}
				else {
					stmt.setLong(11, invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber());
				}
				String wFullName = invoiceLineProduct.getWearerEmployment().getWearer().getFullName();
				if (wFullName != null && wFullName.length() > 40) {
					wFullName = wFullName.substring(0, 40);
				}
				stmt.setString(7, wFullName); // WEARER_NAME
				if (invoiceLineProduct.getWearerEmployment().getLocker() != null) {
					String locker = invoiceLineProduct.getWearerEmployment().getLocker().getLocker();
					if (locker != null && locker.length() > 6) {
						locker = locker.substring(0, 6);
					}
					String bank = invoiceLineProduct.getWearerEmployment().getLocker().getBank();
					if (bank != null && bank.length() > 6) {
						bank = bank.substring(0, 6);
					}
					stmt.setString(8, locker); // Locker
					stmt.setString(9, bank); // Bank
				}
				else {
					stmt.setNull(8, Types.VARCHAR); // Locker
					stmt.setNull(9, Types.VARCHAR); // Bank
				}
				String adminNr = invoiceLineProduct.getWearerEmployment().getWearer().getCustomerEmployeeNumber();
				if (adminNr != null && adminNr.length() > 10) {
					adminNr = adminNr.substring(0, 10);
				}
				stmt.setString(10, adminNr); // CUSTOMER_EMPLOYEE_NUMBER
			}
		}
		
		int idx = 16;
		stmt.setLong(idx++, invoiceLineProduct.getInvoiceQtyColumn());
		
		stmt.setDouble(idx++, invoiceLineProduct.getInventoryQty());

		// -999.0 acts as an "unset" marker for delivered quantity; it is written back to the
		// object as 0.0 so both the row and the in-memory line hold 0.
		if (invoiceLineProduct.getDeliveredQty() == -999.0) {
			invoiceLineProduct.setDeliveredQty(0.0);
		}
							
		stmt.setDouble(idx++, invoiceLineProduct.getDeliveredQty());
		
		// Set Product group description if loaded - otherwise set to NULL
		if (invoiceLineProduct.getProductGroup() == null) {
			stmt.setNull(idx++, Types.VARCHAR); // PRODUCTGROUPNAME
			stmt.setNull(idx++, Types.VARCHAR); // PRODUCTGROUPCODE
		}
		else {
			String pgDescr = invoiceLineProduct.getProductGroup().getStrDescription();
			if (pgDescr != null && pgDescr.length() > 30) {
				pgDescr = pgDescr.substring(0, 30);
			}
			String pgCode = invoiceLineProduct.getProductGroup().getCode();
			if (pgCode != null && pgCode.length() > 12) {
				pgCode = pgCode.substring(0, 12);
			}
			stmt.setString(idx++, pgDescr);
			stmt.setString(idx++, pgCode);
		}
		
		stmt.setLong(idx++, invoiceLineProduct.getAbusedQuantity());
		stmt.setLong(idx++, invoiceLineProduct.getSoilQuantity());
		stmt.setInt(idx++, invoiceLineProduct.getSoilCountMethod());
		stmt.setInt(idx++, invoiceLineProduct.getBillingMethod());
		
    	// Set USERID
		stmt.setLong(idx++, sysUserID);    		    	
    	
    	stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
    	
    	// Set delayed even exchange parameter
    	stmt.setInt(idx++, invoiceLineProduct.getDelayedEvenExchange());
    	
    	// Set replacement price parameter
    	if (invoiceLineProduct.getReplacementPrice() == -999.0) {
    		stmt.setNull(idx++, Types.NUMERIC); // REPLACEMENTPRICE
    	}
    	else {
    		stmt.setDouble(idx++, invoiceLineProduct.getReplacementPrice()); // REPLACEMENTPRICE
    	}
    	
    	// Set related product parameter
    	stmt.setInt(idx++, invoiceLineProduct.getRelatedProduct()); // RELATEDPRODUCT
    	
    	// Set product delivery scheme code
    	if (invoiceLineProduct.getDeliverySchemeCode() != null &&
    		invoiceLineProduct.getDeliverySchemeCode().length() > 6) {
    		invoiceLineProduct.setDeliverySchemeCode(invoiceLineProduct.getDeliverySchemeCode().substring(0, 6));
    	}
    	stmt.setString(idx++, invoiceLineProduct.getDeliverySchemeCode()); // DELIVERYSCHEMECODE
    	
    	stmt.setLong(idx++, invoiceLineProduct.getSoil1());
    	stmt.setLong(idx++, invoiceLineProduct.getSoil2());
    	stmt.setDouble(idx++, invoiceLineProduct.getSoilAverage());
    	stmt.setLong(idx++, invoiceLineProduct.getMinQuantity());
    	stmt.setDouble(idx++, invoiceLineProduct.getMinPercentage());
		
		if (invoiceLineProduct.getQtyOverUnderUse() != null) {
			stmt.setDouble(idx++, invoiceLineProduct.getQtyOverUnderUse());
		}
		else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		
		stmt.setDouble(idx++, invoiceLineProduct.getAdjustmentDeliveredQty());
    	stmt.setInt(idx++, invoiceLineProduct.getPriceFactor());
    	
    	if (invoiceLineProduct.getStartdate() != null) {
    		stmt.setDate(idx++, invoiceLineProduct.getStartdate());
    	}
    	else {
    		stmt.setNull(idx++, Types.DATE);	
    	}
    	
    	if (invoiceLineProduct.getEnddate() != null) {
    		stmt.setDate(idx++, invoiceLineProduct.getEnddate());
    	}
    	else {
    		stmt.setNull(idx++, Types.DATE);	    	
    	}
    	
    	// Same -999.0 marker as the replacement price: an unknown base price becomes NULL.
    	if (invoiceLineProduct.getBasePrice() == -999.0) {
    		stmt.setNull(idx++, Types.NUMERIC); // BASEPRICE    		
    	}
    	else {
    		stmt.setDouble(idx++, invoiceLineProduct.getBasePrice()); // BASEPRICE
    	}

    	if (invoiceLineProduct.getInvoiceCorrectionType() != null) {
    		stmt.setLong(idx++, invoiceLineProduct.getInvoiceCorrectionType().getID()); // INVOICECORRECTIONTYPE_ID
    	}
    	else {
    		stmt.setNull(idx++, Types.NUMERIC); // INVOICECORRECTIONTYPE_ID
    	}
    		
    	if (invoiceLineProduct.getCorrectedInvoiceHeader() != null) {
    		stmt.setLong(idx++, invoiceLineProduct.getCorrectedInvoiceHeader().getID()); // CORRECTEDINVOICEHEADER_ID
    	}
    	else {
    		stmt.setNull(idx++, Types.NUMERIC); // CORRECTEDINVOICEHEADER_ID    		
    	}
    	
    	stmt.setInt(idx++, invoiceLineProduct.getNumberOfWeeks()); // SWINGSUITBILLEDWEEKS
    	
    	if (invoiceLineProduct.getProductListPerCustomer() != null) {
    		stmt.setLong(idx++, invoiceLineProduct.getProductListPerCustomer().getID()); 
    	}
    	else {
    		stmt.setNull(idx++, Types.NUMERIC);    		
    	}
    	
    	stmt.setLong(idx++, invoiceLineProduct.getSwingSuitBilledQty());
    	
    	// Only the insert statement has the special-size-group flag column, so on store the line
    	// ID that follows lands one position earlier.
    	if (createOperation) {
		    stmt.setString(idx++, invoiceLineProduct.isSpecialSizeGroupPrice() ? "Y" : "N");
		}
    	
    	// The line ID is the last parameter in both statements: the key value on insert and the
    	// where-clause value on update.
    	stmt.setLong(idx++, invoiceLineProduct.getID());

        stmt.execute();
        
        return invoiceLineProduct.getID();
	}
	
	/**
	 * Binds the various-line statement; on create the line ID is the first parameter, on store it
	 * is the last (where clause), and all other positions shift by one between the two.
	 */
	private long createOrStoreVarInfo(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception  {
		
		long id = 0;
		InvoiceLineVarious invoiceLineVarious = (InvoiceLineVarious)po;
	
		int index = 1;
		
		if (createOperation) {
			// Insert invoiceLine ID
			stmt.setLong(index++, invoiceLineVarious.getID());
		}
			
		// -999 marks an absent transaction type or percentage and is written as NULL.
		if (invoiceLineVarious.getTransactionType() == -999) {
			stmt.setNull(index++, Types.NUMERIC);	
		}			
		else {
			stmt.setInt(index++, invoiceLineVarious.getTransactionType());			
		}
			
		stmt.setDate(index++, invoiceLineVarious.getTransactionDate());
			
		if (invoiceLineVarious.getPercentage() == -999) {
			stmt.setNull(index++, Types.NUMERIC);	
		}			
		else {
			stmt.setDouble(index++, invoiceLineVarious.getPercentage());			
		}
			
		stmt.setDouble(index++, invoiceLineVarious.getOverAmount());
    	// Set USERID
		stmt.setLong(index++, sysUserID);    		    	
    	
    	stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
    	
    	// Set Minimum amount
    	stmt.setDouble(index++, invoiceLineVarious.getMinimumAmount());
    	
    	// Set Maximum amount
    	stmt.setDouble(index++, invoiceLineVarious.getMaximumAmount());
    	
    	if (!createOperation) {
    		// Invoice line ID in the where clause
    		stmt.setLong(index++, invoiceLineVarious.getID());
    	}
	
    	stmt.execute();
    		
		return invoiceLineVarious.getID();
		
	}
	
	/**
	 * Inserts the shared row, then the subtype row, then one link row per special charge, all on
	 * the current transaction connection.
	 */
	@Override
	public long create(PreparedStatement stmt, InvoiceLine po, long sysUserID) throws Exception {		
				
		long id = -1;
		try {
			// If the shared insert throws, id stays -1 and the subtype and special-charge steps
			// below still run with that value.
			id = createOrStore(stmt, po, sysUserID, true);
		}
		catch (java.sql.SQLIntegrityConstraintViolationException e) {
			// A tax line that already exists: return the ID of the existing line
			if (po instanceof InvoiceLineVarious && po.getInvoiceLineType().getID() == 18L) {
				return getInvoiceLineTaxId(po.getInvoiceHeader().getID(), po.getLineNumber(), po.getCode());
			}
		}
		
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		// One timestamp is shared by all special-charge rows of this line so they carry the same
		// change time.
		java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		try {		
			// Proccess in turn specific info from subClasses
			if (po instanceof InvoiceLineProduct) {			
				stmt1 = Transaction.getConnection().prepareStatement(CREATE_PRODUCT_LINE);
				createOrStoreProductInfo(stmt1, po, sysUserID, true);
			}	

			if (po instanceof InvoiceLineVarious) {			
				stmt1 = Transaction.getConnection().prepareStatement(CREATE_VAR_LINE);
				createOrStoreVarInfo(stmt1, po, sysUserID, true);				
				// Only various lines get a container record, and only on create; store does not
				// call this.
				createInvoiceLineContainer((InvoiceLineVarious)po);
			}
			
			if (po instanceof InvoiceLineExcessAmount) {			
				stmt1 = Transaction.getConnection().prepareStatement(CREATE_EXCESS_AMOUNT_LINE);
				createOrStoreExcessAmountInfo(stmt1, po, sysUserID, true);
			}
			
			InvoiceLine invoiceLine = po;
			
			// Add special charges for this invoice line
			if (invoiceLine.getAllSpecialCharges() != null && !invoiceLine.getAllSpecialCharges().isEmpty()) {
				stmt2 = Transaction.getConnection().prepareStatement(ADD_SPEC_CHARGE);
				
				Iterator<SpecialCharge> it = invoiceLine.getAllSpecialCharges().iterator();
				while (it.hasNext()) {
					SpecialCharge sc = it.next();
					
					// Each special charge is linked to the id returned by the shared insert, not
					// read again from the object.
					stmt2.setLong(1, id); // invoiceline id
					stmt2.setString(2, sc.getCode()); // specialcharge code
					stmt2.setLong(3, sysUserID); // userid
					stmt2.setTimestamp(4, timestamp); // changedatetime
					stmt2.execute();				
				}    		
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
    		DbUtils.close(stmt1);
    		DbUtils.close(stmt2);
    	}
		return id;		
	}
	
	@Override
	public void deleteSpecialChargePerInvoiceLine(long invoiceHeaderId, String specialChargeCode) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	
    	try {
    		// Delete special charge per invoice line
    		stmt = con.prepareStatement("delete from SPECIALCHARGEPERINVLINE SCIL " +
									    " where (SCIL.INVOICELINE_ID, SCIL.SPECIALCHARGECODE) in " +
									    "       (select SCPIL.INVOICELINE_ID, SCPIL.SPECIALCHARGECODE " +
									    "          from SPECIALCHARGEPERINVLINE SCPIL " +
									    "          join INVOICELINE IL " +
									    "            on SCIL.INVOICELINE_ID = IL.INVOICELINE_ID " +
									    "         where IL.INVOICEHEADER_ID = ? " +
									    "           and SCIL.SPECIALCHARGECODE = ?) " + 
									    " ");

			stmt.setLong(1, invoiceHeaderId);
			stmt.setString(2, specialChargeCode);
			stmt.execute();				    		
    	}
    	catch (SQLException e) {
    		ExceptionHandlerServer.handle(e);
    	}
    	finally {
    		DbUtils.close(stmt);
    	}	
	}
	
	/**
	 * Returns -1 when no matching type-18 line exists or when the query fails.
	 */
	private long getInvoiceLineTaxId(long invoiceHeaderId, int lineNumber, String code) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	try {
    		String sqlStatement =
    				"select IL.INVOICELINE_ID " +
    				"  from INVOICELINE IL " +
    				" where IL.INVOICEHEADER_ID = ? " +
    				"   and IL.LINENUMBER = ? " + 
    				"   and IL.INVOICELINETYPE_ID = ? " +
    				"   and IL.CODE = ? ";    
    		stmt = con.prepareStatement(sqlStatement);

    		int idx = 1;
    		stmt.setLong(idx++, invoiceHeaderId);
    		stmt.setInt(idx++, lineNumber);
    		stmt.setLong(idx++, 18L);
    		stmt.setString(idx, code);
    		rs = stmt.executeQuery();
    		
    		if (rs.next()) {
    			return rs.getLong(1);
    		}
    	}
    	catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    	}
    	finally {
    		DbUtils.close(rs,stmt);
    	}
    	
    	return -1;				
	}
	
	/**
	 * Updates the shared row first, then the subtype row; special charges are left unchanged on
	 * store.
	 */
	@Override
	public void store(PreparedStatement stmt, InvoiceLine po, long sysUserID) throws Exception {
				
		createOrStore(stmt, po, sysUserID, false);	
		
		PreparedStatement stmt1 = null;
		// Proccess in turn specific info from subClasses
		try {
			if (po instanceof InvoiceLineProduct) {			
				stmt1 = Transaction.getConnection().prepareStatement(STORE_PRODUCT_LINE);
				createOrStoreProductInfo(stmt1, po, sysUserID, false);
			}
			
			if (po instanceof InvoiceLineVarious) {			
				stmt1 = Transaction.getConnection().prepareStatement(STORE_VAR_LINE);
				createOrStoreVarInfo(stmt1, po, sysUserID, false);
			}
			
			if (po instanceof InvoiceLineExcessAmount) {			
				stmt1 = Transaction.getConnection().prepareStatement(STORE_EXCESS_AMOUNT_LINE);
				createOrStoreExcessAmountInfo(stmt1, po, sysUserID, false);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
    		// Only the subtype statement is closed here; the caller owns the statement passed in.
    		if (stmt1 != null) {
    			stmt1.close();
    		}
    	}
	}
	
	@Override
	public String getDBColumnByProperty(String property) {	
		if (property.equals("invoiceHeader"))
			return "A.INVOICEHEADER_ID";
		else if (property.equals("subjectToMinimum"))
			return "A.SUBJECTTOMINIMUM";
		else if (property.equals("invoiceLineType"))
			return "D.TYPE";
		else if (property.equals("invoiceLine_id"))
			return "A.INVOICELINE_ID";
		else if (property.equals("code"))
			return "A.CODE";
		else if (property.equals("extend"))
			return "A.EXTEND";
		else if (property.equals("taxGroup"))
			return "A.TAXGROUPCODE";
		else if (property.equals("taxType"))
			return "A.TAXTYPE";
		else if (property.equals("invoiceLineType_id"))
			return "A.INVOICELINETYPE_ID";
		else if (property.equals("invoiceLineSubType"))
			return "A.INVOICELINESUBTYPE";
		else if (property.equals("invoicecustomer_link_id"))
			return "ilea.invoicecustomer_link_id";
		else
			throw new IllegalArgumentException("Wrong property : "+property);
	}
	
	/**
	 * Returns the next free line number inside [minStartRange, maxStartRange) for one header; -1
	 * if the query fails.
	 */
	@Override
	public int getMaxLineNumber(long invoiceHeaderID, int minStartRange, int maxStartRange) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int line;
		
		try {
			// The range bounds are int parameters joined into the SQL text; only the header ID is
			// bound.
			String sqlStatement = "select max(LINENUMBER) from INVOICELINE  WHERE LINENUMBER >= " + minStartRange
								+ " AND LINENUMBER < " + maxStartRange + " and INVOICEHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				line = rs.getInt(1);
				// When the highest line already equals maxStartRange - 1 the range is full; for
				// example range 100-200 with line 199 present throws instead of returning 200.
				if (line == (maxStartRange - 1)) {
					throw new SeqNextValFailure(getServerResourceBundle().getString("msgInvoice_line_cannot"),
							getServerResourceBundle().getString("msgMaximum_possible"));
				}
				// max() over no rows reads as 0, so an empty range falls through and starts at
				// minStartRange + 1; with range 100-200 the first line is 101.
				if (line != 0) {
					return line + 1;
				}
			}

			return minStartRange + 1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return -1;
	}
	
	@Override
	public InvoiceLineType getInvoiceLineTypeForInvoiceLine(long invoiceLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceLineType invoiceLineType = null;
		try {
			stmt = con.prepareStatement("select INVOICELINETYPE_ID from INVOICELINE where INVOICELINE_ID = ? ");
			stmt.setLong(1, invoiceLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				invoiceLineType = new InvoiceLineType(rs.getLong(1));
				genericLoadInfo(invoiceLineType);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceLineType;
	}
	
	@Override
	public double getSumOfInvoiceLineAmounts(SelectionCriteria sc) throws ServerArchipelException {
		  // Sums AMOUNT over invoice lines that match the given criteria.
		  return getSumAmount("A.AMOUNT", "INVOICELINE A", sc);
	}
	
}
