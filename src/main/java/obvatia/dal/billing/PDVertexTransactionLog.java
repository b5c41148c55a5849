/*
 * Maps rows of the VERTEXTRANSACTIONLOG table to VertexTransactionLog objects and back, keyed by
 * the triple BATCHID, LINEITEMNUMBER, DOCUMENTNUMBER, and adds some targeted queries and updates
 * over the same table. The constructor gives the base delegate its insert, update, delete and
 * single-row select SQL. create and store both go through createOrStore, which binds the key and
 * the 79 other columns in the exact order those SQL strings list them. getCollection and loadInfo
 * read rows back through readFromRS in that same order. Every method takes its connection from
 * Transaction.getConnection and closes only its own statements and result sets, never the
 * connection; loadInfo and createOrStore let SQLException propagate, while the other queries pass
 * errors to ExceptionHandlerServer.handle.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.VertexTransactionLog;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository behind IPDVertexTransactionLog. The column order shared by the four SQL
 * builders, readFromRS and setFieldsForCreateOrStore is the invariant to keep when a column is
 * added: put it at the same position in all of them and raise the insert's placeholder count to
 * match.
 */
@Repository
public final class PDVertexTransactionLog extends PersistenceDelegate<VertexTransactionLog> implements IPDVertexTransactionLog {

	/**
	 * Builds the SQL once per instance and stores it in the base class's CREATE, STORE, REMOVE and
	 * LOAD fields. Each string's placeholder layout is the one bound by createOrStore or loadInfo,
	 * so a string and its binder must change together.
	 */
	public PDVertexTransactionLog() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}

	/**
	 * Returns every row matching the criteria as fully populated objects, all three key fields
	 * included, read in the column order of getSQLSelectAll.
	 */
	@Override
	public ArrayList<VertexTransactionLog> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con;
		con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<VertexTransactionLog> al = null;
		try {
			// The base select ends in "where 0 = 0", which is always true, so a criteria clause
			// can be appended with " AND " without checking whether a where clause already exists.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when getSQLWhere produced a clause; with a null clause the
			// statement carries no placeholders and nothing needs binding.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint, so it sets the list's starting capacity and not
			// its length; a fetch size of 0 gives an empty list that still grows as rows are
			// added.
			al = new ArrayList<VertexTransactionLog>(rs.getFetchSize());
			int index;
			while (rs.next()) {
				// Each row restarts at column 1. The three key columns are read here, which leaves
				// index at 4 so that readFromRS continues with BATCHTYPE.
				index = 1;
				VertexTransactionLog vertexTransactionLog = new VertexTransactionLog();
				vertexTransactionLog.setBatchID(rs.getLong(index++));
				vertexTransactionLog.setLineItemNumber(rs.getInt(index++));
				vertexTransactionLog.setDocumentNumber(rs.getString(index++));
				
				readFromRS(vertexTransactionLog, index, rs);				
				al.add(vertexTransactionLog);
			}
		} catch (Exception e) {
			// On failure the handler is called and the current list is returned, if the handler
			// returns instead of throwing. That list is null when the error came before it was
			// created, for example while preparing or executing, and otherwise holds the rows read
			// so far.
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			// Closes the result set and statement; the connection belongs to Transaction and stays
			// open.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Fills the passed object from the single row matching its key, which must already be set on
	 * it. The key fields themselves are not reread, only the 79 columns after them.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, VertexTransactionLog vertexTransactionLog) throws SQLException {
		// The same counter serves for binding and reading. After the three key binds it is 4,
		// which is the position of BATCHTYPE, the first non-key column in the LOAD select.
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, vertexTransactionLog.getBatchID());
			stmt.setInt(index++, vertexTransactionLog.getLineItemNumber());
			stmt.setString(index++, vertexTransactionLog.getDocumentNumber());
			rs = stmt.executeQuery();
			// An absent row raises SQLException with ExceptionHandlerServer.NO_DATA_FOUND as its
			// vendor code, and the object is left unchanged.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readFromRS(vertexTransactionLog, index, rs);
		} finally {
			DbUtils.close(rs);
		}
	}

	
	/**
	 * Copies 79 consecutive columns, from index to index+78, in the order the select lists give
	 * after the three keys. For readFromRS(obj, 4, rs) that is columns 4 through 82, the last read
	 * using index without incrementing. By JDBC rules getInt, getLong and getDouble return 0 for
	 * SQL NULL, so numeric fields never come back null, while getString and getTimestamp return
	 * null.
	 */
	private void readFromRS(VertexTransactionLog vertexTransactionLog, int index, ResultSet rs) throws SQLException {
		vertexTransactionLog.setBatchType(rs.getInt(index++));
		vertexTransactionLog.setExportID(rs.getString(index++));
		vertexTransactionLog.setMessageType(rs.getString(index++));
		vertexTransactionLog.setCompanyCode(rs.getString(index++));
		vertexTransactionLog.setDivisionCode(rs.getString(index++));
		vertexTransactionLog.setDocumentDate(rs.getString(index++));
		vertexTransactionLog.setDocumentType(rs.getString(index++));
		vertexTransactionLog.setBillingType(rs.getString(index++));
		vertexTransactionLog.setPostingDate(rs.getString(index++));
		vertexTransactionLog.setTaxOnlyAdjustmentInd(rs.getInt(index++));
		vertexTransactionLog.setPhysicalOriginTaxAreaId(rs.getString(index++));
		vertexTransactionLog.setPhysicalOriginStreet(rs.getString(index++));
		vertexTransactionLog.setPhysicalOriginCity(rs.getString(index++));
		vertexTransactionLog.setPhysicalOriginMainDivision(rs.getString(index++));
		vertexTransactionLog.setPhysicalOriginSubDivision(rs.getString(index++));
		vertexTransactionLog.setPhysicalOriginPostalCode(rs.getString(index++));
		vertexTransactionLog.setPhysicalOriginCountry(rs.getString(index++));
		vertexTransactionLog.setAdminDestinationTaxAreaId(rs.getString(index++));
		vertexTransactionLog.setAdminDestinationStreet(rs.getString(index++));
		vertexTransactionLog.setAdminDestinationCity(rs.getString(index++));
		vertexTransactionLog.setAdminDestinationMainDivision(rs.getString(index++));
		vertexTransactionLog.setAdminDestinationSubDivision(rs.getString(index++));
		vertexTransactionLog.setAdminDestinationPostalCode(rs.getString(index++));
		vertexTransactionLog.setAdminDestinationCountry(rs.getString(index++));
		vertexTransactionLog.setCustomerCode(rs.getString(index++));
		vertexTransactionLog.setCustomerClass(rs.getString(index++));
		vertexTransactionLog.setDestinationTaxAreaId(rs.getString(index++));
		vertexTransactionLog.setDestinationStreet(rs.getString(index++));
		vertexTransactionLog.setDestinationCity(rs.getString(index++));
		vertexTransactionLog.setDestinationMainDivision(rs.getString(index++));
		vertexTransactionLog.setDestinationSubDivision(rs.getString(index++));
		vertexTransactionLog.setDestinationPostalCode(rs.getString(index++));
		vertexTransactionLog.setDestinationCountry(rs.getString(index++));
		vertexTransactionLog.setQuantity(rs.getDouble(index++));
		vertexTransactionLog.setUnitOfMeasure(rs.getString(index++));
		vertexTransactionLog.setExtendedPrice(rs.getDouble(index++));
		vertexTransactionLog.setInputTotalTax(rs.getDouble(index++));
		vertexTransactionLog.setProductCode(rs.getString(index++));
		vertexTransactionLog.setProductClassCode(rs.getString(index++));
		vertexTransactionLog.setMaterialCode(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField1(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField2(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField3(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField4(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField5(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField6(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField7(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField8(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField9(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField10(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField11(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField12(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField13(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField14(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField15(rs.getString(index++));
		// A FLEXIBLENUMERICFIELD1 stored as NULL, which setFieldsForCreateOrStore writes for 0,
		// reads back here as 0, so a zero survives a save and reload.
		vertexTransactionLog.setFlexibleNumericField1(rs.getLong(index++));
		vertexTransactionLog.setFlexibleNumericField2(rs.getLong(index++));
		vertexTransactionLog.setFlexibleDateField1(rs.getString(index++));
		vertexTransactionLog.setFlexibleDateField2(rs.getString(index++));
		vertexTransactionLog.setFlexibleDateField3(rs.getString(index++));
		vertexTransactionLog.setFlexibleDateField4(rs.getString(index++));
		vertexTransactionLog.setStatus(rs.getInt(index++));
		vertexTransactionLog.setChargedTax(rs.getDouble(index++));
		vertexTransactionLog.setCreatedTimeStamp(rs.getTimestamp(index++));
		vertexTransactionLog.setResponseTimeStamp(rs.getTimestamp(index++));
		vertexTransactionLog.setTaxAreaID(rs.getString(index++));
		vertexTransactionLog.setTaxAreaID2(rs.getString(index++));
		vertexTransactionLog.setTotalLineItemTax(rs.getDouble(index++));
		vertexTransactionLog.setCombinedRate(rs.getDouble(index++));
		vertexTransactionLog.setErrorText(rs.getString(index++));
		vertexTransactionLog.setRootException(rs.getString(index++));
		vertexTransactionLog.setTotalCountryTax(rs.getDouble(index++));
		vertexTransactionLog.setTotalMainDivisionTax(rs.getDouble(index++));
		vertexTransactionLog.setTotalSubDivisionTax(rs.getDouble(index++));
		vertexTransactionLog.setTotalCityTax(rs.getDouble(index++));
		vertexTransactionLog.setTotalDistrictTax(rs.getDouble(index++));
		vertexTransactionLog.setFlexibleCodeField16(rs.getString(index++));
		vertexTransactionLog.setFlexibleCodeField17(rs.getString(index++));
		vertexTransactionLog.setTransactionType(rs.getString(index));
	}

	/**
	 * One binder serves both INSERT and UPDATE, which differ only in where the key goes. Insert:
	 * the keys take positions 1 to 3, the fields take 4 to 82, and the returned 83 is unused.
	 * Update: the fields take 1 to 79, the returned index is 80, and the keys take 80, 81 and 82
	 * to match the where clause.
	 */
	public long createOrStore(PreparedStatement stmt, VertexTransactionLog vertexTransactionLog, boolean createOperation) throws Exception {
		int index = 1;
		if (createOperation) {
			stmt.setLong(index++, vertexTransactionLog.getBatchID());
			stmt.setInt(index++, vertexTransactionLog.getLineItemNumber());
			stmt.setString(index++, vertexTransactionLog.getDocumentNumber());
		}
		index = setFieldsForCreateOrStore(stmt, vertexTransactionLog, index);
		if (!createOperation) {
			stmt.setLong(index++, vertexTransactionLog.getBatchID());
			stmt.setInt(index++, vertexTransactionLog.getLineItemNumber());
			stmt.setString(index, vertexTransactionLog.getDocumentNumber());
		}
		// Only an update that touches no row is treated as an error, raised as NO_DATA_FOUND. An
		// insert's row count is not checked, so a duplicate key surfaces as whatever SQLException
		// the driver throws from executeUpdate.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// Returns the caller-supplied batch ID, not a key generated by the database.
		return vertexTransactionLog.getBatchID();
	}

	/**
	 * Ignores sysUserID and runs createOrStore in insert mode.
	 */
	@Override
	public long create(PreparedStatement stmt, VertexTransactionLog vertexTransactionLog, long sysUserID) throws Exception {
		return createOrStore(stmt, vertexTransactionLog, true);
	}

	/**
	 * Ignores sysUserID and runs createOrStore in update mode, which throws SQLException when no
	 * row has the object's key.
	 */
	@Override
	public void store(PreparedStatement stmt, VertexTransactionLog vertexTransactionLog, long sysUserID) throws Exception {
		createOrStore(stmt, vertexTransactionLog, false);
	}

	/**
	 * Binds the 79 non-key columns starting at index and returns the next free position, index +
	 * 79. Some nullable fields get an explicit setNull with a SQL type; the remaining object
	 * fields are handed straight to setString. Primitive-valued getters such as getQuantity or
	 * getStatus cannot be null, so they are always bound as numbers.
	 */
	private int setFieldsForCreateOrStore(PreparedStatement stmt, VertexTransactionLog vertexTransactionLog, int index)
			throws SQLException {
		stmt.setInt(index++, vertexTransactionLog.getBatchType());
		stmt.setString(index++, vertexTransactionLog.getExportID());
		stmt.setString(index++, vertexTransactionLog.getMessageType());
		stmt.setString(index++, vertexTransactionLog.getCompanyCode());
		stmt.setString(index++, vertexTransactionLog.getDivisionCode());
		stmt.setString(index++, vertexTransactionLog.getDocumentDate());
		stmt.setString(index++, vertexTransactionLog.getDocumentType());
		if (vertexTransactionLog.getBillingType() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getBillingType());
		}
		// A missing posting date is bound as a Types.DATE null, while a present one is bound as a
		// string, so turning that text into a date is left to the database.
		if (vertexTransactionLog.getPostingDate() == null) {
			stmt.setNull(index++, Types.DATE);
		} else {
			stmt.setString(index++, vertexTransactionLog.getPostingDate());
		}
		stmt.setInt(index++, vertexTransactionLog.getTaxOnlyAdjustmentInd());
		stmt.setString(index++, vertexTransactionLog.getPhysicalOriginTaxAreaId());
		stmt.setString(index++, vertexTransactionLog.getPhysicalOriginStreet());
		stmt.setString(index++, vertexTransactionLog.getPhysicalOriginCity());
		stmt.setString(index++, vertexTransactionLog.getPhysicalOriginMainDivision());
		if (vertexTransactionLog.getPhysicalOriginSubDivision() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getPhysicalOriginSubDivision());
		}
		stmt.setString(index++, vertexTransactionLog.getPhysicalOriginPostalCode());
		stmt.setString(index++, vertexTransactionLog.getPhysicalOriginCountry());
		stmt.setString(index++, vertexTransactionLog.getAdminDestinationTaxAreaId());
		stmt.setString(index++, vertexTransactionLog.getAdminDestinationStreet());
		stmt.setString(index++, vertexTransactionLog.getAdminDestinationCity());
		stmt.setString(index++, vertexTransactionLog.getAdminDestinationMainDivision());
		if (vertexTransactionLog.getAdminDestinationSubDivision() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getAdminDestinationSubDivision());
		}
		stmt.setString(index++, vertexTransactionLog.getAdminDestinationPostalCode());
		stmt.setString(index++, vertexTransactionLog.getAdminDestinationCountry());
		stmt.setString(index++, vertexTransactionLog.getCustomerCode());
		if (vertexTransactionLog.getCustomerClass() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getCustomerClass());
		}
		stmt.setString(index++, vertexTransactionLog.getDestinationTaxAreaId());
		stmt.setString(index++, vertexTransactionLog.getDestinationStreet());
		stmt.setString(index++, vertexTransactionLog.getDestinationCity());
		stmt.setString(index++, vertexTransactionLog.getDestinationMainDivision());
		if (vertexTransactionLog.getDestinationSubDivision() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getDestinationSubDivision());
		}
		stmt.setString(index++, vertexTransactionLog.getDestinationPostalCode());
		stmt.setString(index++, vertexTransactionLog.getDestinationCountry());
		stmt.setDouble(index++, vertexTransactionLog.getQuantity());
		stmt.setString(index++, vertexTransactionLog.getUnitOfMeasure());
		stmt.setDouble(index++, vertexTransactionLog.getExtendedPrice());
		stmt.setDouble(index++, vertexTransactionLog.getInputTotalTax());
		stmt.setString(index++, vertexTransactionLog.getProductCode());
		stmt.setString(index++, vertexTransactionLog.getProductClassCode());
		if (vertexTransactionLog.getMaterialCode() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getMaterialCode());
		}
		stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField1());
		stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField2());
		stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField3());
		if (vertexTransactionLog.getFlexibleCodeField4() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField4());
		}
		stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField5());
		if (vertexTransactionLog.getFlexibleCodeField6() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField6());
		}
		stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField7());
		if (vertexTransactionLog.getFlexibleCodeField8() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField8());
		}
		if (vertexTransactionLog.getFlexibleCodeField9() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField9());
		}
		if (vertexTransactionLog.getFlexibleCodeField10() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField10());
		}
		if (vertexTransactionLog.getFlexibleCodeField11() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField11());
		}
		stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField12());
		stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField13());
		if (vertexTransactionLog.getFlexibleCodeField14() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField14());
		}
		if (vertexTransactionLog.getFlexibleCodeField15() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField15());
		}
		// -0l is the same long as 0, so this branch sends NULL whenever the field is 0: for
		// example, 0 is bound as NULL and 7 as 7. FLEXIBLENUMERICFIELD2 on the next line has no
		// such check and stores 0.
		if (vertexTransactionLog.getFlexibleNumericField1() == -0l) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, vertexTransactionLog.getFlexibleNumericField1());
		}
		stmt.setLong(index++, vertexTransactionLog.getFlexibleNumericField2());
		stmt.setString(index++, vertexTransactionLog.getFlexibleDateField1());
		if (vertexTransactionLog.getFlexibleDateField2() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getFlexibleDateField2());
		}
		if (vertexTransactionLog.getFlexibleDateField3() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getFlexibleDateField3());
		}
		stmt.setString(index++, vertexTransactionLog.getFlexibleDateField4());
		stmt.setInt(index++, vertexTransactionLog.getStatus());
		stmt.setDouble(index++, vertexTransactionLog.getChargedTax());
		// Null timestamps are bound as Types.DATE nulls; non-null ones go through setTimestamp
		// with their full Timestamp value.
		if (vertexTransactionLog.getCreatedTimeStamp() == null) {
			stmt.setNull(index++, Types.DATE);
		} else {
			stmt.setTimestamp(index++, vertexTransactionLog.getCreatedTimeStamp());
		}
		if (vertexTransactionLog.getResponseTimeStamp() == null) {
			stmt.setNull(index++, Types.DATE);
		} else {
			stmt.setTimestamp(index++, vertexTransactionLog.getResponseTimeStamp());
		}
		if (vertexTransactionLog.getTaxAreaID() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getTaxAreaID());
		}
		if (vertexTransactionLog.getTaxAreaID2() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getTaxAreaID2());
		}
		stmt.setDouble(index++, vertexTransactionLog.getTotalLineItemTax());
		stmt.setDouble(index++, vertexTransactionLog.getCombinedRate());
		if (vertexTransactionLog.getErrorText() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getErrorText());
		}
		if (vertexTransactionLog.getRootException() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getRootException());
		}
		stmt.setDouble(index++, vertexTransactionLog.getTotalCountryTax());
		stmt.setDouble(index++, vertexTransactionLog.getTotalMainDivisionTax());
		stmt.setDouble(index++, vertexTransactionLog.getTotalSubDivisionTax());
		stmt.setDouble(index++, vertexTransactionLog.getTotalCityTax());
		stmt.setDouble(index++, vertexTransactionLog.getTotalDistrictTax());
		stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField16());
		if (vertexTransactionLog.getFlexibleCodeField17() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, vertexTransactionLog.getFlexibleCodeField17());
		}
		// TRANSACTIONTYPE is the 79th and last non-key value, so the index returned here is one
		// past it.
		stmt.setString(index++, vertexTransactionLog.getTransactionType());
		return index;
	}

	/**
	 * Lists all 82 columns with the three key columns first, the order that getCollection and
	 * readFromRS rely on.
	 */
	private static String getSQLSelectAll() {
		return
			" select BATCHID, LINEITEMNUMBER, DOCUMENTNUMBER, BATCHTYPE, EXPORTID, MESSAGETYPE, COMPANYCODE, DIVISIONCODE, DOCUMENTDATE, " +
			" DOCUMENTTYPE, BILLINGTYPE, POSTINGDATE, TAXONLYADJUSTMENTIND, PHYSICALORIGINTAXAREAID, PHYSICALORIGINSTREET, PHYSICALORIGINCITY, " +
			" PHYSICALORIGINMAINDIVISION, PHYSICALORIGINSUBDIVISION, PHYSICALORIGINPOSTALCODE, PHYSICALORIGINCOUNTRY, ADMINDESTINATIONTAXAREAID, " +
			" ADMINDESTINATIONSTREET, ADMINDESTINATIONCITY, ADMINDESTINATIONMAINDIVISION, ADMINDESTINATIONSUBDIVISION, ADMINDESTINATIONPOSTALCODE, ADMINDESTINATIONCOUNTRY, CUSTOMERCODE, CUSTOMERCLASS, DESTINATIONTAXAREAID, DESTINATIONSTREET, DESTINATIONCITY, DESTINATIONMAINDIVISION, DESTINATIONSUBDIVISION, DESTINATIONPOSTALCODE, " +
			" DESTINATIONCOUNTRY, QUANTITY, UNITOFMEASURE, EXTENDEDPRICE, INPUTTOTALTAX, PRODUCTCODE, PRODUCTCLASSCODE, MATERIALCODE, FLEXIBLECODEFIELD1, " +
			" FLEXIBLECODEFIELD2, FLEXIBLECODEFIELD3, FLEXIBLECODEFIELD4, FLEXIBLECODEFIELD5, FLEXIBLECODEFIELD6, FLEXIBLECODEFIELD7, FLEXIBLECODEFIELD8, " +
			" FLEXIBLECODEFIELD9, FLEXIBLECODEFIELD10, FLEXIBLECODEFIELD11, FLEXIBLECODEFIELD12, FLEXIBLECODEFIELD13, FLEXIBLECODEFIELD14, " +
			" FLEXIBLECODEFIELD15, FLEXIBLENUMERICFIELD1, FLEXIBLENUMERICFIELD2, FLEXIBLEDATEFIELD1, FLEXIBLEDATEFIELD2, FLEXIBLEDATEFIELD3, FLEXIBLEDATEFIELD4, STATUS, " +
			" CHARGEDTAX, CREATEDTIMESTAMP, RESPONSETIMESTAMP, TAXAREAID, TAXAREAID2, TOTALLINEITEMTAX, COMBINEDRATE, ERRORTEXT, ROOTEXCEPTION, " +
			" TOTALCOUNTRYTAX, TOTALMAINDIVISIONTAX, TOTALSUBDIVISIONTAX, TOTALCITYTAX, TOTALDISTRICTTAX, FLEXIBLECODEFIELD16, FLEXIBLECODEFIELD17, TRANSACTIONTYPE " +
			" from VERTEXTRANSACTIONLOG " +
			" where 0 = 0 ";
	}

	/**
	 * Same column order as getSQLSelectAll, restricted to one full key; loadInfo binds its three
	 * placeholders in where-clause order.
	 */
	private static String getSQLSelectOneRecord() {
		return
			" select BATCHID, LINEITEMNUMBER, DOCUMENTNUMBER, BATCHTYPE, EXPORTID, MESSAGETYPE, COMPANYCODE, DIVISIONCODE, DOCUMENTDATE, " +
			" DOCUMENTTYPE, BILLINGTYPE, POSTINGDATE, TAXONLYADJUSTMENTIND, PHYSICALORIGINTAXAREAID, PHYSICALORIGINSTREET, PHYSICALORIGINCITY, " +
			" PHYSICALORIGINMAINDIVISION, PHYSICALORIGINSUBDIVISION, PHYSICALORIGINPOSTALCODE, PHYSICALORIGINCOUNTRY, ADMINDESTINATIONTAXAREAID, " +
			" ADMINDESTINATIONSTREET, ADMINDESTINATIONCITY, ADMINDESTINATIONMAINDIVISION, ADMINDESTINATIONSUBDIVISION, ADMINDESTINATIONPOSTALCODE, ADMINDESTINATIONCOUNTRY, CUSTOMERCODE, CUSTOMERCLASS, " +
			" DESTINATIONTAXAREAID, DESTINATIONSTREET, DESTINATIONCITY, DESTINATIONMAINDIVISION, DESTINATIONSUBDIVISION, " +
			" DESTINATIONPOSTALCODE, DESTINATIONCOUNTRY, QUANTITY, UNITOFMEASURE, EXTENDEDPRICE, INPUTTOTALTAX, PRODUCTCODE, PRODUCTCLASSCODE, " +
			" MATERIALCODE, FLEXIBLECODEFIELD1, FLEXIBLECODEFIELD2, FLEXIBLECODEFIELD3, FLEXIBLECODEFIELD4, FLEXIBLECODEFIELD5, FLEXIBLECODEFIELD6, " +
			" FLEXIBLECODEFIELD7, FLEXIBLECODEFIELD8, FLEXIBLECODEFIELD9, FLEXIBLECODEFIELD10, FLEXIBLECODEFIELD11, FLEXIBLECODEFIELD12, " +
			" FLEXIBLECODEFIELD13, FLEXIBLECODEFIELD14, FLEXIBLECODEFIELD15, FLEXIBLENUMERICFIELD1, FLEXIBLENUMERICFIELD2, FLEXIBLEDATEFIELD1, FLEXIBLEDATEFIELD2, " +
			" FLEXIBLEDATEFIELD3, FLEXIBLEDATEFIELD4, STATUS, CHARGEDTAX, CREATEDTIMESTAMP, RESPONSETIMESTAMP, TAXAREAID, TAXAREAID2, " +
			" TOTALLINEITEMTAX, COMBINEDRATE, ERRORTEXT, ROOTEXCEPTION, TOTALCOUNTRYTAX, TOTALMAINDIVISIONTAX, TOTALSUBDIVISIONTAX, " +
			" TOTALCITYTAX, TOTALDISTRICTTAX, FLEXIBLECODEFIELD16, FLEXIBLECODEFIELD17, TRANSACTIONTYPE " +
			" from VERTEXTRANSACTIONLOG " +
			" where BATCHID = ? and LINEITEMNUMBER = ? and DOCUMENTNUMBER = ? ";
	}

	/**
	 * The column list must stay in step with the 82 values createOrStore binds in insert mode, 3
	 * keys plus 79 fields, and the 82 passed to getParams must be raised with every column added.
	 */
	private static String getSQLInsert() {
		return
			" insert into VERTEXTRANSACTIONLOG " +
			" (BATCHID, LINEITEMNUMBER, DOCUMENTNUMBER, BATCHTYPE, EXPORTID, MESSAGETYPE, COMPANYCODE, DIVISIONCODE, DOCUMENTDATE, " +
			" DOCUMENTTYPE, BILLINGTYPE, POSTINGDATE, TAXONLYADJUSTMENTIND, PHYSICALORIGINTAXAREAID, PHYSICALORIGINSTREET, " +
			" PHYSICALORIGINCITY, PHYSICALORIGINMAINDIVISION, PHYSICALORIGINSUBDIVISION, PHYSICALORIGINPOSTALCODE, PHYSICALORIGINCOUNTRY, " +
			" ADMINDESTINATIONTAXAREAID, ADMINDESTINATIONSTREET, ADMINDESTINATIONCITY, ADMINDESTINATIONMAINDIVISION, ADMINDESTINATIONSUBDIVISION, ADMINDESTINATIONPOSTALCODE, ADMINDESTINATIONCOUNTRY, " +
			" CUSTOMERCODE, CUSTOMERCLASS, DESTINATIONTAXAREAID, DESTINATIONSTREET, DESTINATIONCITY, DESTINATIONMAINDIVISION, " +
			" DESTINATIONSUBDIVISION, DESTINATIONPOSTALCODE, DESTINATIONCOUNTRY, QUANTITY, UNITOFMEASURE, EXTENDEDPRICE, INPUTTOTALTAX, " +
			" PRODUCTCODE, PRODUCTCLASSCODE, MATERIALCODE, FLEXIBLECODEFIELD1, FLEXIBLECODEFIELD2, FLEXIBLECODEFIELD3, FLEXIBLECODEFIELD4, " +
			" FLEXIBLECODEFIELD5, FLEXIBLECODEFIELD6, FLEXIBLECODEFIELD7, FLEXIBLECODEFIELD8, FLEXIBLECODEFIELD9, FLEXIBLECODEFIELD10, " +
			" FLEXIBLECODEFIELD11, FLEXIBLECODEFIELD12, FLEXIBLECODEFIELD13, FLEXIBLECODEFIELD14, FLEXIBLECODEFIELD15, FLEXIBLENUMERICFIELD1, FLEXIBLENUMERICFIELD2, " +
			" FLEXIBLEDATEFIELD1, FLEXIBLEDATEFIELD2, FLEXIBLEDATEFIELD3, FLEXIBLEDATEFIELD4, STATUS, CHARGEDTAX, CREATEDTIMESTAMP, " +
			" RESPONSETIMESTAMP, TAXAREAID, TAXAREAID2, TOTALLINEITEMTAX, COMBINEDRATE, ERRORTEXT, ROOTEXCEPTION, TOTALCOUNTRYTAX, " +
			" TOTALMAINDIVISIONTAX, TOTALSUBDIVISIONTAX, TOTALCITYTAX, TOTALDISTRICTTAX, FLEXIBLECODEFIELD16, FLEXIBLECODEFIELD17, TRANSACTIONTYPE ) " +
			" values ( "+getParams(82)+" )";
	}

	/**
	 * Holds 79 assignments followed by the key in the where clause; the assignment order must
	 * match setFieldsForCreateOrStore, and the key placeholders are bound at 80 to 82.
	 */
	private static String getSQLUpdate() {
		return
			" update VERTEXTRANSACTIONLOG " +
			" set " +
			" BATCHTYPE = ?, EXPORTID = ?, MESSAGETYPE = ?, COMPANYCODE = ?, DIVISIONCODE = ?, DOCUMENTDATE = ?, DOCUMENTTYPE = ?, BILLINGTYPE = ?, POSTINGDATE = ?, TAXONLYADJUSTMENTIND = ?, PHYSICALORIGINTAXAREAID = ?, PHYSICALORIGINSTREET = ?, " +
			" PHYSICALORIGINCITY = ?, PHYSICALORIGINMAINDIVISION = ?, PHYSICALORIGINSUBDIVISION = ?, PHYSICALORIGINPOSTALCODE = ?, " +
			" PHYSICALORIGINCOUNTRY = ?, ADMINDESTINATIONTAXAREAID = ?, ADMINDESTINATIONSTREET = ?, ADMINDESTINATIONCITY = ?, ADMINDESTINATIONMAINDIVISION = ?, " +
			" ADMINDESTINATIONSUBDIVISION = ?, ADMINDESTINATIONPOSTALCODE = ?, ADMINDESTINATIONCOUNTRY = ?, CUSTOMERCODE = ?, CUSTOMERCLASS = ?, DESTINATIONTAXAREAID = ?, " +
			" DESTINATIONSTREET = ?, DESTINATIONCITY = ?, DESTINATIONMAINDIVISION = ?, DESTINATIONSUBDIVISION = ?, DESTINATIONPOSTALCODE = ?, " +
			" DESTINATIONCOUNTRY = ?, QUANTITY = ?, UNITOFMEASURE = ?, EXTENDEDPRICE = ?, INPUTTOTALTAX = ?, PRODUCTCODE = ?, PRODUCTCLASSCODE = ?, " +
			" MATERIALCODE = ?, FLEXIBLECODEFIELD1 = ?, FLEXIBLECODEFIELD2 = ?, FLEXIBLECODEFIELD3 = ?, FLEXIBLECODEFIELD4 = ?, " +
			" FLEXIBLECODEFIELD5 = ?, FLEXIBLECODEFIELD6 = ?, FLEXIBLECODEFIELD7 = ?, FLEXIBLECODEFIELD8 = ?, FLEXIBLECODEFIELD9 = ?, " +
			" FLEXIBLECODEFIELD10 = ?, FLEXIBLECODEFIELD11 = ?, FLEXIBLECODEFIELD12 = ?, FLEXIBLECODEFIELD13 = ?, FLEXIBLECODEFIELD14 = ?, " +
			" FLEXIBLECODEFIELD15 = ?, FLEXIBLENUMERICFIELD1 = ?, FLEXIBLENUMERICFIELD2 = ?, FLEXIBLEDATEFIELD1 = ?, FLEXIBLEDATEFIELD2 = ?, FLEXIBLEDATEFIELD3 = ?, " +
			" FLEXIBLEDATEFIELD4 = ?, STATUS = ?, CHARGEDTAX = ?, CREATEDTIMESTAMP = ?, RESPONSETIMESTAMP = ?, TAXAREAID = ?, TAXAREAID2 = ?, " +
			" TOTALLINEITEMTAX = ?, COMBINEDRATE = ?, ERRORTEXT = ?, ROOTEXCEPTION = ?, TOTALCOUNTRYTAX = ?, TOTALMAINDIVISIONTAX = ?, " +
			" TOTALSUBDIVISIONTAX = ?, TOTALCITYTAX = ?, TOTALDISTRICTTAX = ?, FLEXIBLECODEFIELD16 = ?, FLEXIBLECODEFIELD17 = ?, TRANSACTIONTYPE = ? " +
			"  where BATCHID = ? and LINEITEMNUMBER = ? and DOCUMENTNUMBER = ? ";
	}

	/**
	 * Deletes by the full three-part key, so it removes at most one line item of one document in
	 * one batch.
	 */
	private static String getSQLDelete() {
		return
			" delete from VERTEXTRANSACTIONLOG " +
			" where BATCHID = ? and LINEITEMNUMBER = ? and DOCUMENTNUMBER = ? ";
	}

  	/**
  	 * Recognises three property names, each spelled exactly as its column; any other name,
  	 * including a lowercase spelling, goes to the base class. A null property throws
  	 * NullPointerException at the first equals call.
  	 */
  	@Override
	public String getDBColumnByProperty(String property) {
  		if (property.equals("BATCHID")) {
  			return "BATCHID";
  		}
  		else if (property.equals("DOCUMENTNUMBER")) {
  			return "DOCUMENTNUMBER";
  		}
   		else if (property.equals("COMBINEDRATE")) {
  			return "COMBINEDRATE";
  		}		
  		else return super.getDBColumnByProperty(property);
	}
  	
  	/**
  	 * Writes to every row of the batch, not to a single line item. rootCause goes into ERRORTEXT
  	 * and exceptionType into ROOTEXCEPTION. A batch with no rows updates nothing and raises no
  	 * error, and failures go to the handler.
  	 */
  	@Override
	public void updateErrorCauseAndType(long batchID, String rootCause, String exceptionType) throws ServerArchipelException {
		Connection con;
		con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update VERTEXTRANSACTIONLOG VTL " +
						"\t\tset VTL.ERRORTEXT = ?, " +
						"   \t\tVTL.ROOTEXCEPTION = ? " +
						" where VTL.BATCHID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, rootCause);
			stmt.setString(2, exceptionType);
			stmt.setLong(3, batchID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

  	
  	@Override
	public void updateErrorTextForInvoiceAndLine(long batchID, long invoiceNumber, long invoiceLineNumber, String errorMessage) throws ServerArchipelException {
		Connection con;
		con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// RTRIM with the set "LD" strips any trailing run of L and D characters before the
			// comparison. For example, "1001D" and "1001LD" both become "1001", which is then
			// compared with the invoice number bound as a number.
			String sqlStatement = "update VERTEXTRANSACTIONLOG VTL " +
								" set VTL.ERRORTEXT = ? " +
								" where VTL.BATCHID = ? " +
								" and RTRIM(VTL.DOCUMENTNUMBER, ?) = ? " +
								" and VTL.LINEITEMNUMBER = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++,errorMessage);
			stmt.setLong(index++,batchID);
			// The trim set is bound as a parameter rather than written into the SQL, and it has to
			// match the set the invoice queries below use so that the same document numbers line
			// up.
			stmt.setString(index++,"LD");
			stmt.setLong(index++,invoiceNumber);
			stmt.setLong(index,invoiceLineNumber);
			// Only the row with the given batch, trimmed document number and line item number is
			// changed; when none matches, nothing is written and no error is raised.
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

  	
	/**
	 * Finds the batch that holds the given invoice, then returns the distinct invoice headers in
	 * that batch whose status type is "IN" and whose document type is 1. Each header carries only
	 * its ID, its number and a Status built from an ID.
	 */
	@Override
	public List<InvoiceHeader> getListOfInvoicesFromVertexTransactionLog(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceHeader> invoices = new ArrayList<InvoiceHeader>();
		try {
			// The batch lookup runs as a separate query first. When no batch is found it returns
			// -1, and the main query then matches only rows whose BATCHID is -1.
			long vertexTransactionLogID  = getVertexTransactionLogIDBasedOnInvoiceHeader(invoiceHeader.getInvoiceNumber());
			
			con = Transaction.getConnection();
			// Joins log rows to invoice headers through the trimmed document number, the same
			// RTRIM rule used by updateErrorTextForInvoiceAndLine. DISTINCT collapses the several
			// line items that one invoice has in a batch into a single header.
			String sqlStatement = "select distinct IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.STATUS_ID\n" +
									"  from VERTEXTRANSACTIONLOG VTL, INVOICEHEADER IH, STATUS S\n" +
									" where RTRIM(VTL.DOCUMENTNUMBER, ?) = IH.INVOICENUMBER\n" +
									"   and IH.STATUS_ID = S.STATUS_ID" +
									"   and S.STATUSTYPE = ?" + 
									"   and IH.DOCUMENTTYPE = ?" +
									"   and VTL.BATCHID = ?";


			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "LD");
			stmt.setString(2, "IN");
			stmt.setInt(3, 1);
			stmt.setLong(4, vertexTransactionLogID); 
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(1));
				ih.setInvoiceNumber(rs.getLong(2));
				ih.setStatus(new Status(rs.getLong(3)));
				invoices.add(ih);
			}
		} catch (Exception ex) {
			// The list is created before the try block, so the method returns an empty or
			// partially filled list on a handled error and never returns null.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return invoices;
	}

	/**
	 * Returns the BATCHID of the first log row whose trimmed document number equals the invoice
	 * number, or -1 when no row matches or an error was handled. The invoice number is bound as
	 * its decimal string, so 1001 is sent as "1001". There is no ORDER BY, so when the invoice
	 * appears in several batches, which batch comes back depends on the order the database returns
	 * the rows.
	 */
	private long getVertexTransactionLogIDBasedOnInvoiceHeader(long invoiceNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select distinct VTL.BATCHID\n" +
									"  from VERTEXTRANSACTIONLOG VTL, INVOICEHEADER IH\n" +
									" where RTRIM(VTL.DOCUMENTNUMBER, ?) = IH.INVOICENUMBER\n" +
									"   and IH.INVOICENUMBER = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "LD");
			stmt.setString(2,String.valueOf(invoiceNumber));
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return -1;
			}
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns true when PRODUCTVERTEXTAXONLY has at least one row for the product; only existence
	 * matters, so duplicate rows change nothing. If the handler returns after a SQLException, the
	 * result stays false.
	 */
	@Override
	public boolean isProductForTaxOnlyAdjustmentInd(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = 	"select 1 from PRODUCTVERTEXTAXONLY P where P.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			result = rs.next();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns true when any row of the batch has STATUS 1 or a non-null EXPORTID. "fetch first row
	 * only" stops the database at the first such row. An unknown or empty batch gives false, as
	 * does a handled SQLException.
	 */
	@Override
	public boolean shouldSkipBatch(long vertexBatchId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = 	"select 1 " +
									"  from VERTEXTRANSACTIONLOG VTL " + 
									" where VTL.BATCHID = ? " + 
									"   and (VTL.STATUS = 1 or VTL.EXPORTID is not null) " + 
									" fetch first row only ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, vertexBatchId);
			rs = stmt.executeQuery();
			result = rs.next();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	
}
