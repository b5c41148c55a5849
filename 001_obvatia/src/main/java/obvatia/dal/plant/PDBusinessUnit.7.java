package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public final class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public void createSequence(String sequenceName, String buCode, long minSeqValue, long maxSeqValue)
            throws ServerArchipelException {
        String tableName = "";
        String columnName = "";
        String businessUnitIDcolumnName = "";
        String filter = "";
        // Each supported sequence maps to the table and number column it numbers and to the column
        // holding the owning business unit. Several sequences share INVOICEHEADER and are told
        // apart only by filter or column. Any other name is rejected before a connection is taken.
        if (sequenceName.equals("SEQ_CONSIGNMENT")) {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
            filter = " and a.DOCUMENTTYPE=1";
        } else if (sequenceName.equals("SEQ_INVOICE")) {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
            filter = " and a.DOCUMENTTYPE=1";
        } else if (sequenceName.equals("SEQ_STATEMENT") || sequenceName.equals("SEQ_CREDITINVOICE")) {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
        } else if (sequenceName.equals("SEQ_SOILTICKET")) {
            tableName = "SOILTICKET";
            columnName = "SOILTICKETNUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        } else if (sequenceName.equals("SEQ_DELIVERYNOTE")) {
            tableName = "PACKINGNOTE";
            columnName = "NOTENUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        } else if (sequenceName.equals("SEQ_WEIGHINGTICKET")) {
            tableName = "WEIGHINGTICKET";
            columnName = "TICKETNUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        } else if (sequenceName.equals("SEQ_REMITBATCH")) {
            tableName = "REMITBATCH";
            columnName = "BATCHNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_CONTACTMGR")) {
            tableName = "CONTACT";
            columnName = "CALLNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_WORKORDER")) {
            tableName = "WORKORDER";
            columnName = "WORKORDERNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_PURCHASEORDER")) {
            tableName = "PURCHASEORDERHEADER";
            columnName = "PURCHASEORDERNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_CLIENTDELNOTE")) {
            tableName = "CLIENTDELIVERYNOTE";
            columnName = "CLIENTDELIVERYNOTENUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        } else if (sequenceName.equals("SEQ_CLIENTINVOICE")) {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
        } else if (sequenceName.equals("SEQ_PICKLIST")) {
            tableName = "PICKLIST";
            columnName = "PICKLISTNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_WEBORDER")) {
            tableName = "WEBORDER";
            columnName = "WEBORDERNUMBER";
            businessUnitIDcolumnName = "processingbusinessunit_id";
        } else if (sequenceName.equals("SEQ_WOREFERENCENUMBER")) {
            tableName = "WOREFERENCENUMBER";
            columnName = "REFERENCENUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_EXTPRINTINVOICES")) {
            tableName = "INVOICEHEADER";
            columnName = "EXTERNALPRINTRUN";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
        } else if (sequenceName.equals("SEQ_SHIPMENTLIST")) {
            tableName = "SHIPMENTLIST";
            columnName = "SHIPMENTLISTNUMBER";
            businessUnitIDcolumnName = "SHIPTOBUSINESSUNIT_ID";
        } else if (sequenceName.equals("SEQ_CLEANROOMBATCHNR")) {
            tableName = "CLEANROOMBATCH";
            columnName = "CLEANROOMBATCHNUMBER";
            businessUnitIDcolumnName = "BUSINESSUNIT_ID";
        } else {
            throw new ServerArchipelException("Sequence not created! ", "Wrong sequence name: " + sequenceName + " !");
        }

        Connection conn = null;
        CallableStatement stmt = null;
        long sysUserID = 0;
        boolean settlementActive = false;
        try {
            // Any exception while reading the setting is treated as the setting being off.
            settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
        } catch (Exception e) {
            settlementActive = false;
        }
        try {
            // The cross checks between consignment and invoice numbers apply only while the
            // SETTLEMENTACTIVE setting is on. If the setting cannot be read, it counts as off and
            // these two checks are skipped.
            if (settlementActive) {
                if (sequenceName.equals("SEQ_CONSIGNMENT")) {
                    // The free gap of the other sequence is looked up by its full name, which is
                    // the base name plus "_" plus the business unit code. A result with no bounds
                    // never intersects, so the check then passes.
                    MinMax mm = getFreeGapSequence("SEQ_INVOICE_" + buCode);
                    if (mm.intersect(minSeqValue, maxSeqValue))
                        throw new ServerArchipelException("\nThe sequence SEQ_CONSIGNMENT_" + buCode
                                + " overlaps with sequence numbers of SEQ_INVOICE_" + buCode, "");
                } else if (sequenceName.equals("SEQ_INVOICE")) {
                    MinMax mm = getFreeGapSequence("SEQ_CONSIGNMENT_" + buCode);
                    if (mm.intersect(minSeqValue, maxSeqValue))
                        throw new ServerArchipelException("\nThe sequence SEQ_INVOICE_" + buCode
                                + " overlaps with sequence numbers of SEQ_CONSIGNMENT_" + buCode, "");
                }
            }
            // These checks run whatever the setting says: invoice, client invoice and credit
            // invoice ranges of one business unit must not overlap. A credit invoice range is
            // tested against both of the others.
            if (sequenceName.equals("SEQ_INVOICE")) {
                MinMax mm = getFreeGapSequence("SEQ_CLIENTINVOICE_" + buCode);
                if (mm.intersect(minSeqValue, maxSeqValue))
                    throw new ServerArchipelException("\nThe sequence SEQ_INVOICE_" + buCode
                            + " overlaps with sequence numbers of SEQ_CLIENTINVOICE_" + buCode, "");
            } else if (sequenceName.equals("SEQ_CLIENTINVOICE")) {
                MinMax mm = getFreeGapSequence("SEQ_INVOICE_" + buCode);
                if (mm.intersect(minSeqValue, maxSeqValue))
                    throw new ServerArchipelException("\nThe sequence SEQ_CLIENTINVOICE_" + buCode
                            + " overlaps with sequence numbers of SEQ_INVOICE_" + buCode, "");
            } else if (sequenceName.equals("SEQ_CREDITINVOICE")) {
                MinMax mmInvoice = getFreeGapSequence("SEQ_INVOICE_" + buCode);
                if (mmInvoice.intersect(minSeqValue, maxSeqValue))
                    throw new ServerArchipelException("\nThe sequence SEQ_CREDITINVOICE_" + buCode
                            + " overlaps with sequence numbers of SEQ_INVOICE_" + buCode, "");
                MinMax mmClientInvoice = getFreeGapSequence("SEQ_CLIENTINVOICE_" + buCode);
                if (mmClientInvoice.intersect(minSeqValue, maxSeqValue))
                    throw new ServerArchipelException("\nThe sequence SEQ_CREDITINVOICE_" + buCode
                            + " overlaps with sequence numbers of SEQ_CLIENTINVOICE_" + buCode, "");
            }

            // The nine placeholders match the nine parameters bound below, in this order: name, a
            // null second argument, table, number column, business unit code, min, max, business
            // unit column and filter.
            String sqlStr = "{call PACK_UTILITIES.CREATENOTESEQUENCE(" + getParams(9) + ")} ";
            conn = Transaction.getConnection();
            stmt = conn.prepareCall(sqlStr);
            stmt.setString(1, sequenceName);
            stmt.setNull(2, Types.VARCHAR);
            stmt.setString(3, tableName);
            stmt.setString(4, columnName);
            stmt.setString(5, buCode);
            stmt.setLong(6, minSeqValue);
            stmt.setLong(7, maxSeqValue);
            stmt.setString(8, businessUnitIDcolumnName);
            // The filter is appended to a WHERE clause built by the procedure and starts with "
            // and ". It is empty for every sequence except consignment and invoice, which both
            // restrict INVOICEHEADER to DOCUMENTTYPE 1.
            stmt.setString(9, filter);

            stmt.execute();
        } catch (java.sql.SQLException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            // SQL errors are logged and then rethrown with the database message as detail. Other
            // exceptions go to the general handler.
            throw new ServerArchipelException("", ex.getMessage());
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Only the statement is closed here. The connection comes from Transaction and is left
            // open.
            DbUtils.close(stmt);
        }
    }

    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement("SELECT CODE FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = ? ");
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The code is read here, before the row is removed, because actionsAfterRemovePO
                // runs once the row is gone and can no longer look it up; the session variable
                // carries the code from one step to the other.
                setSessionVariable("businessUnitCode", rs.getString(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
    }

    @Override
    protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStr = "";
            String endStr = "";
            sqlStr = "drop sequence ";
            endStr = "";
            String buCode = getSessionVariable("businessUnitCode", "");
            // The code is concatenated straight into DROP SEQUENCE statements, so anything other
            // than identifier characters ends the method before any statement is built.
            if (!isSimpleNamePart(buCode)) {
                return;
            }
            // The sequences are dropped one at a time in this order. The first failing drop jumps
            // to the SQLException handler, so the sequences after it in the list are left in
            // place.
            stmt = con.prepareStatement(sqlStr + "SEQ_DELIVERYNOTE_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CONSIGNMENT_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_WEIGHINGTICKET_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_INVOICE_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_STATEMENT_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_SOILTICKET_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_REMITBATCH_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CONTACTMGR_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_WORKORDER_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_PURCHASEORDER_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CLIENTINVOICE_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CREDITINVOICE_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_PICKLIST_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_WEBORDER_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_WOREFERENCENUMBER_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_EXTPRINTINVOICES_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_SHIPMENTLIST_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CLEANROOMBATCHNR_" + buCode + endStr);
            stmt.executeUpdate();
            // SEQ_UNIQUEITEM and SEQ_CLIENTDELNOTE are checked in hasSequences but not dropped
            // here.
            stmt.close();

        } catch (SQLException e) {
            // a failed drop silently ends the removal of the remaining sequences
        } finally {
            try {
                // The connection is left open after the drops because it belongs to the
                // surrounding transaction.
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
    }

    // sequence names are unquoted identifiers: letters, digits, '_', '$' and '#'
    private static boolean isSimpleNamePart(String code) {
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("code"))
            return "B.CODE";
        if (property.equals("description"))
            return "B.DESCRIPTION";
        if (property.equals("packnotenumberprefix"))
            return "B.PACKNOTENUMBERPREFIX";
        // Division and region resolve to a description subselect in the session's current language
        // instead of a plain column.
        if (property.equals("division"))
            return PersistenceDelegate.getCFsDescriptionSubSelect("B.DIVISION_ID", "DIVISION", String.valueOf(getSession().getCurrentLanguage().getID()));
        if (property.equals("region"))
            return PersistenceDelegate.getCFsDescriptionSubSelect("B.REGION_ID", "REGION", String.valueOf(getSession().getCurrentLanguage().getID()));
        if (property.equals("plant"))
            return "PLANT.NAME";
        if (property.equals("plantID"))
            return "B.PLANT_ID";
        if (property.equals("orservicingbu"))
            return "B.orservicingbu";
        // Any property not listed here is rejected with an exception rather than ignored.
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    // A closed range of sequence numbers; without bounds it is "null" and intersects nothing.
    private class MinMax {
        private double min = 0;
        private double max = 0;
        private boolean isNull = true;

        public MinMax() {
        }

        public MinMax(double min, double max) {
            this.min = min;
            this.max = max;
            this.isNull = false;
        }

        /**
         * The range is held as doubles, so the difference is max minus min and is not counted
         * inclusively. For example, 100 to 200 gives 100, not 101.
         */
        public double getDiff() {
            return (max - min);
        }

        public boolean isNull() {
            return isNull;
        }

        /**
         * A range intersects when it lies wholly inside the requested bounds or when either
         * requested bound falls inside it. For example, an existing range of 100 to 200 intersects
         * a request for 150 to 300, and also one for 50 to 400, but not one for 201 to 300. Both
         * ends are inclusive, so a request starting at exactly 200 also intersects.
         */
        public boolean intersect(long minSeqValue, long maxSeqValue) {
            return !isNull() && ((minSeqValue <= min && max <= maxSeqValue) ||
                    (minSeqValue >= min && minSeqValue <= max) ||
                    (maxSeqValue >= min && maxSeqValue <= max));
        }
    }


    @Override
    public BusinessUnit getFirstBusinessUnitOfPlant(long plantID) throws ServerArchipelException {
        BusinessUnit businessUnit = null;
        Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		try {
			String sqlStatement = "select b.businessunit_id, b.code, p.code\n"
								+ "  from businessunit b, plant p\n"
								+ " where b.plant_id = ?\n"
								+ "   and b.plant_id = p.plant_id\n"
								+ " order by b.businessunit_id\n";
			
			stmt = con.prepareStatement(sqlStatement);
	    	stmt.setLong(1, plantID);
	    	rs = stmt.executeQuery();
	    	// The query is ordered by businessunit_id, so only the unit with the lowest id is
	    	// used. If the plant has no business units, the method returns null.
	    	if (rs.next()) {
	    		long id = rs.getLong(1);
	    		// A null id leaves the result null rather than building a unit with id 0.
	    		if (!rs.wasNull()) {
	    			businessUnit = new BusinessUnit(id);
	    			businessUnit.setPlant(new Plant(plantID));
	    			businessUnit.setCode(rs.getString(2));
	    			businessUnit.getPlant().setCode(rs.getString(3));
	    		}
	    	}
		} catch(Exception e) {
    		ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return businessUnit;
	}

    
    @Override
	public boolean hasSequences(String buCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		try {
			// the code goes into string literals, so its quotes are doubled
			buCode = buCode == null ? null : buCode.replace("'", "''");
			String sqlStatement = "";
			sqlStatement = " SELECT 1 FROM DUAL WHERE EXISTS( " +
						   "\tselect * from user_sequences s where ";
			String hlpStr = "s.sequence_name = ";
			sqlStatement += hlpStr + "'SEQ_DELIVERYNOTE_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_CONSIGNMENT_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_WEIGHINGTICKET_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_INVOICE_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_STATEMENT_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_SOILTICKET_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_REMITBATCH_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_CONTACTMGR_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_WORKORDER_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_UNIQUEITEM_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_PURCHASEORDER_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_CLIENTINVOICE_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_CREDITINVOICE_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_CLIENTDELNOTE_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_PICKLIST_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_WEBORDER_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_WOREFERENCENUMBER_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_EXTPRINTINVOICES_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_SHIPMENTLIST_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_CLEANROOMBATCHNR_" + buCode + "' )";
			
			stmt = con.prepareStatement(sqlStatement);
	    	rs = stmt.executeQuery();
	    	// A row means at least one per-unit sequence exists.
	    	return rs.next();
		} catch(Exception e) {
    		ExceptionHandlerServer.handle(e);
    		// On any failure the method reports that sequences exist, so a caller guarding on this
    		// result takes the cautious branch rather than assuming the business unit has none.
    		return true;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
