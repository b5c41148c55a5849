package obvatia.dal.plant;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

	@Override
	public ArrayList getAllBUPerSystemUser(String minPlantCode, String maxPlantCode, String minBUCode, String maxBUCode)
            throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
        ArrayList dataArray = new ArrayList();
		try {
			// The system user ID limits the result to business units granted to that user's user
			// group.
			final long sysUserID = getSysUserID();

			final Connection con = (Connection) Transaction.getConnection();
			final String sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION,"
                    + " B.PLANT_ID, P.CODE, P.NAME from BUSINESSUNIT B, BUSINESSUNITSPERUSERGROUP BB,"
                    + " SYSTEMUSER S, PLANT P where S.SYSTEMUSER_ID = ? "
                    + "       and S.USERGROUP_ID = BB.USERGROUP_ID "
                    + "       and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID "
                    + "       and B.PLANT_ID = P.PLANT_ID "
                    + "      AND P.CODE >= ? AND P.CODE <= ? "
                    + "      and B.CODE >= ? AND B.CODE <= ? order by P.CODE ASC, B.CODE ASC ";

			stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sysUserID);
            stmt.setString(2, minPlantCode);
            stmt.setString(3, maxPlantCode);
            stmt.setString(4, minBUCode);
            stmt.setString(5, maxBUCode);

			rs = stmt.executeQuery();
			while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                Plant p = new Plant(rs.getLong(4));
                p.setCode(rs.getString(5));
                p.setName(rs.getString(6));
                bu.setPlant(p);
                dataArray.add(bu);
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
        return dataArray;
    }


    @Override
    public ArrayList getAllBUDefinedAsInvoiceForPlant(long plantID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
        ArrayList dataArray = new ArrayList();
		try {
            // Called for its side effect only. The ID itself is not used in this query.
            getSysUserID();

            final Connection con = (Connection) Transaction.getConnection();
			// Rows are read by column position from b.*, so the getters below depend on the
			// table's column order.
			final String sqlStatement = "select distinct b.* from businessunitactivities ba, businessunit b " +
                    "where ba.invoicedbybusinessunit_id = b.businessunit_id and b.plant_id = ?";

			stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);

			rs = stmt.executeQuery();
			while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                Plant p = new Plant(rs.getLong(4));
                p.setCode(rs.getString(5));
                p.setName(rs.getString(6));
                bu.setPlant(p);
                dataArray.add(bu);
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
        return dataArray;
    }


    private void checkBUNoteNumberPrefix(BusinessUnit bu) throws ServerArchipelException {

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String prefixValue = null;
        // Each entry must be a real BUSINESSUNIT column and must have a matching branch in
        // getPrefixValue.
        String[] prefix = new String[] {
                "PACKNOTENUMBERPREFIX",
                "WEIGHINGTICKETNUMBERPREFIX",
                "CONSIGNMENTNOTENUMBERPREFIX",
                "INVOICENUMBERPREFIX",
                "REMITBATCHNUMBERPREFIX",
                "STATEMENTNUMBERPREFIX",
                "SOILTICKETNUMBERPREFIX",
                "CONTACTMGRNUMBERPREFIX",
                "WORKORDERNUMBERPREFIX",
                "PURCHASEORDERNUMBERPREFIX",
                "CLIENTDELNOTENUMBERPREFIX",
                "CLIENTINVOICEPREFIX",
                "PICKLISTNUMBERPREFIX",
                "WEBORDERNUMBERPREFIX"
        };
        try{
            for(int i = 0; i < prefix.length; i++){
                // This closes the statement from the previous prefix column before it is reused.
                // On the first pass stmt is still null.
                DbUtils.close(stmt);
                // There is one count query per prefix column. The column name is concatenated from
                // the fixed array above, and only the value is bound. The second placeholder is
                // added only for a stored unit (ID > 0), so parameter 2 is bound under the same
                // condition.
                stmt = conn.prepareStatement("select count(*) from businessunit where " + prefix[i]+ " = ? "
                                                            + (bu.getID() > 0l ? "and businessunit_id != ?" : ""));
                // Binding a null prefix makes "= ?" match no row under SQL null semantics. An
                // unset prefix therefore never counts as a duplicate.
                stmt.setString(1, getPrefixValue(bu,prefix[i]));
                // exclude the business unit itself in case we have an existing object
                if(bu.getID() > 0l) stmt.setLong(2,bu.getID());
                rs = stmt.executeQuery();
                if(rs.next()) {
                    // Any other business unit holding the same value for this column stops the
                    // check at the first clash. The message names the offending column.
                    if(rs.getLong(1) > 0) {
                        throw new UniqueConstrainedException("",getResourceBundle().
                                getString("msgA_combination_of") +" ("+ prefix[i] +") "+
                                getResourceBundle().getString("msgAlready_exists"));
                    }
                } else {
                    // A count query returns one row, so this branch only guards against a driver
                    // returning nothing.
                    throw new ExhaustedResultSetException(
                            getResourceBundle().getString("No_data_found"));
                }
            }
        }catch(SQLException sqle){
            ExceptionHandlerServer.handle(sqle);
        } finally{
            try{
                DbUtils.close(rs,stmt);
            }catch(Exception ex){
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Maps a prefix column name to the matching getter on the business unit. The names must equal
     * the entries of the array in checkBUNoteNumberPrefix. An unmatched name returns null, which
     * then matches no rows.
     */
    private String getPrefixValue(BusinessUnit bu, String prefixColumn) {
        if ("PACKNOTENUMBERPREFIX".equals(prefixColumn)) {
            return bu.getPackNoteNumberPrefix();
        } else if ("WEIGHINGTICKETNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getWeighingTicketNumberPrefix();
        } else if ("CONSIGNMENTNOTENUMBERPREFIX".equals(prefixColumn)) {
            return bu.getConsignmentNoteNumberPrefix();
        } else if ("INVOICENUMBERPREFIX".equals(prefixColumn)) {
            return bu.getInvoiceNumberPrefix();
        } else if ("REMITBATCHNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getRemitBatchNumberPrefix();
        } else if ("STATEMENTNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getStatementNumberPrefix();
        } else if ("SOILTICKETNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getSoilTicketNumberPrefix();
        } else if ("CONTACTMGRNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getContactMgrNumberPrefix();
        } else if ("WORKORDERNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getWorkOrderNumberPrefix();
        } else if ("PURCHASEORDERNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getPurchaseOrderNumberPrefix();
        } else if ("CLIENTDELNOTENUMBERPREFIX".equals(prefixColumn)) {
            return bu.getClientDelNoteNumberPrefix();
        } else if ("CLIENTINVOICEPREFIX".equals(prefixColumn)) {
            return bu.getClientInvoiceNumberPrefix();
        } else if ("PICKLISTNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getPickListNumberPrefix();
        } else if ("WEBORDERNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getWebOrderNumberPrefix();
        } else {
           return null;
        }
    }

    @Override
    public String getNextBatchNrInscan(long businessUnitID) throws ServerArchipelException {
		Connection con = (Connection) Transaction.getConnection();
		// The FOR UPDATE locks this business unit row until the surrounding transaction ends.
		// Concurrent callers therefore wait here instead of reading the same counter and producing
		// the same batch number.
		final String sqlStatement = "select currentbatchno from businessunit b where b.businessunit_id = ? for update";
		PreparedStatement stmt = null;
		ResultSet rs = null;
        try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);

			rs = stmt.executeQuery();
			// An unknown business unit yields an empty string rather than an exception, so callers
			// must treat "" as "no batch number".
			if (!rs.next()) {
                return "";
			}
            String currentBatchNo = rs.getString(1);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // The first 8 characters hold the day as yyyyMMdd and the rest is a 4-digit running
            // number. A stored value of today's date plus "0041" becomes today's date plus "0042".
            // A null, empty or earlier-day value restarts at today's date plus "0001".
            if (currentBatchNo != null && !"".equals(currentBatchNo) &&
                    currentBatchNo.substring(0, 8).equals(sdf.format(
                    new Date(java.lang.System.currentTimeMillis())))) {
                // take next
                currentBatchNo = currentBatchNo.substring(0, 8) +
                            ABSStringUtils.LeftPad("" +
                                   (Integer.parseInt(currentBatchNo.substring(8)) + 1),
                                        4, '0');
            } else {
                // first one of the day
                currentBatchNo = sdf.format(new Date(java.lang.System.currentTimeMillis())) +
                        "0001";
            }
            // The business unit counter is written first, while the row lock is still held. The
            // workstation then gets a copy of the same value.
            updateColumn("BUSINESSUNIT", "CURRENTBATCHNO",
                    businessUnitID, currentBatchNo, java.sql.Types.VARCHAR);

            // The workstation comes from the current session, so this needs a session with a
            // workstation attached.
            updateColumn("WORKSTATION",
                    "CURRENTBATCHNO", getSession().getWorkstation().getID(), currentBatchNo,
                    java.sql.Types.VARCHAR);
            return currentBatchNo;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	@Override
	public BusinessUnit getBusinessUnitByCode(String buCode) throws ServerArchipelException {
		Connection con = (Connection) Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
        BusinessUnit businessUnit = null;
		try {
			// If no business unit has this code, null is returned.
			final String sqlStatement = " select b.businessunit_id from businessunit b where b.code = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, buCode);

			rs = stmt.executeQuery();
			if (rs.next()) {
				businessUnit = new BusinessUnit(rs.getLong(1));
				// load data
				loadInfo(businessUnit);
                genericLoad(businessUnit.getPlant(), Plant.class);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
        return businessUnit;
	}


    @Override
    public BusinessUnit getBusinessUnitCodeAndDesc(long buID) throws ServerArchipelException {
		// Uses the connection of the current transaction.
		return getBusinessUnitCodeAndDesc((Connection)Transaction.getConnection(),buID);
   }


    @Override
    public BusinessUnit getBusinessUnitCodeAndDesc(Connection con, long buID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BusinessUnit bu = null;
		try {
			final String sqlStatement  = "select bu.businessunit_id,bu.code, bu.description\n"
										+"from businessunit bu where bu.businessunit_id = ? \n"    ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			rs = stmt.executeQuery();
			// Fills only ID, code and description. An unknown ID returns null.
			if (rs.next()) {
				bu = new BusinessUnit(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
			}

		} catch (Exception e) {
            ExceptionHandlerServer.handle(e);
		} finally {
            DbUtils.close(rs, stmt);
		}
        return bu;
	}

	/**
		Checks whether the current system user may make inquiries for the given business unit.
		
		If an exception occurs while querying, false is returned.

		@param buID id of business unit to check
		@throws ServerArchipelException
		@return true if at least one row is found, else false
	*/
	@Override
	public boolean isInquiryAllowed(long buID) throws ServerArchipelException {
			
		boolean inquAllowed =  false;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			
			final String sqlStatement = "select 1\n"+
										"from systemuser su, usergroup ug\n"+
										"where su.systemuser_id = ? \n"+
										"and su.usergroup_id = ug.usergroup_id\n"+
										"and ug.switchboardclients = ? or \n"+
										"not exists \n"+
										"(select min(bu.businessunit_id) from businessunitsperusergroup bu, systemuser sysu \n" +
										"                where bu.usergroup_id = sysu.usergroup_id \n"+
										"                    and sysu.systemuser_id = ?\n"+
										"                     and bu.businessunit_id = ?)";
										
			stmt = con.prepareStatement(sqlStatement);
			// The user ID comes from the session profile, not from a parameter.
			long sysID = getSession().getSysUserProfile().getID();
			
			int idx = 1;
			stmt.setLong(idx++,sysID);
			// The second parameter is the switchboardclients flag value 1.
			stmt.setInt(idx++,1);
			stmt.setLong(idx++,sysID);
			stmt.setLong(idx++,buID);
				rs = stmt.executeQuery();
			
			// Any returned row means inquiry is allowed. Errors leave the result false.
			if (rs.next()) {
				inquAllowed = true;						
			}
			
		} catch (Exception t) {
             ExceptionHandlerServer.handle(t);
			
		} finally {
            DbUtils.close(rs, stmt);
		}
		
		return (inquAllowed);
	}
	

	@Override
	public BusinessUnit getBusinessUnitOfStop( final long stopID) throws ServerArchipelException{
		BusinessUnit businessUnit = null;
		Connection con = (Connection) Transaction.getConnection();
		final String sqlStatement = "  select c.defaultbusinessunit_id\n"+
                                        "     from stop s, customer_link cl, customer c\n"+
                                        "     where s.stop_id = ? and\n"+
									    "     s.customer_link_id = cl.customer_link_id and \n"+
									    "     c.customer_id = cl.customer_id  ";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			if (rs.next()) {
                long id = rs.getLong(1);
                // getLong returns 0 for SQL NULL, so wasNull separates "customer has no default
                // business unit" from a real ID. In both cases without a usable ID the result
                // stays null.
                if (!rs.wasNull()) {
    				businessUnit = new BusinessUnit(id);
                    this.load(businessUnit);
                }
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
        return businessUnit;
	}


    @Override
    public BusinessUnit getBusinessUnitOfRouteControl( final long rcID) throws ServerArchipelException{
        BusinessUnit businessUnit = null;
        Connection con = (Connection) Transaction.getConnection();
        final String sqlStatement = " select c.defaultbusinessunit_id , s.stop_id , rc.routecontrol_id \n"+
                                    "   from stop s, routecontrol rc, customer_link cl, customer c, businessunit bu \n"+
                                    "    where s.routecontrol_id = rc.routecontrol_id and \n"+
                                    "          s.stop_id = (select min(stop_id) from stop where stop.routecontrol_id =rc.routecontrol_id ) and\n"+
                                    "          s.customer_link_id = cl.customer_link_id and \n"+
									"          c.customer_id = cl.customer_id  and rc.routecontrol_id = ? and " +
                                    "          bu.plant_id = rc.plant_id  and \n" +
                                    "          c.defaultbusinessunit_id = bu.businessunit_id ";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, rcID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(1);
                // Same NULL check as for stops: the result stays null when the default business
                // unit column is empty.
                if (!rs.wasNull()) {
                    businessUnit = new BusinessUnit(id);
                    this.load(businessUnit);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return businessUnit;
    }


    @Override
    public boolean isDeliverToBU(long BUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;
        try {
            final String sqlStatement = "select count(*) from ordeliverbusinessunit t where t.delivertobusinessunit_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,BUID);

            rs = stmt.executeQuery();
            // A count query always returns one row, so next() is not checked.
            rs.next();
            count = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Also returns false when the query failed and the handler did not throw.
        return count > 0;
    }


    @Override
    public ArrayList getAllORDeliverToBU(long orBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            final String sqlStatement =
                    "select A.ORBUSINESSUNIT_ID, A.DELIVERTOBUSINESSUNIT_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.SERVICEDAYS, A.ORPLANTDEPARTMENT_ID, A.DEPOSITINSTERILE, A.DEPOSITOUTSTERILE, A.DEPOSITINNONSTERILE, A.DEPOSITOUTNONSTERILE, B.CODE, B.DESCRIPTION, B.PLANT_ID, C.CODE, C.NAME " +
                    "from ORDELIVERBUSINESSUNIT A, BUSINESSUNIT B, PLANT C " +
                    "where A.ORBUSINESSUNIT_ID = ? " +
                    "and A.DELIVERTOBUSINESSUNIT_ID = B.BUSINESSUNIT_ID " +
                    "and B.PLANT_ID = C.PLANT_ID";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, orBUID);
            rs = stmt.executeQuery();
            // The fetch size is only a driver hint and is used here as the initial capacity. The
            // list stays null if an exception occurs before this line.
            al = new ArrayList(rs.getFetchSize());
            int idx = 1;
            while (rs.next()) {
                // Column 1 is the queried orBUID, already known, so each row starts reading at
                // column 2. The order of the getters below must follow the select list exactly.
                idx = 2;
                ORDeliverBusinessUnit deliverBU = new ORDeliverBusinessUnit();
                deliverBU.setOrBU(new BusinessUnit(orBUID));
                deliverBU.setDeliverToBU(new BusinessUnit(rs.getLong(idx++)));
                deliverBU.setSystemUserID(rs.getLong(idx++));
                deliverBU.setTimestamp(rs.getTimestamp(idx++));
                deliverBU.setServiceDays(rs.getInt(idx++));
                final long id = rs.getLong(idx++);
                // A NULL department column gives an explicit null department instead of a
                // department with ID 0.
                if (!rs.wasNull()) {
                    deliverBU.setOrPlantDepartment(new PlantDepartment(id));
                    this.genericLoadInfo(deliverBU.getOrPlantDepartment());
                } else {
                    deliverBU.setOrPlantDepartment(null);
                }
                deliverBU.setDepositInSterile(rs.getString(idx++));
                deliverBU.setDepositOutSterile(rs.getString(idx++));
                deliverBU.setDepositInNonSterile(rs.getString(idx++));
                deliverBU.setDepositOutNonSterile(rs.getString(idx++));

                deliverBU.getDeliverToBU().setCode(rs.getString(idx++));
                deliverBU.getDeliverToBU().setDescription(rs.getString(idx++));
                deliverBU.getDeliverToBU().setPlant(new Plant(rs.getLong(idx++)));
                deliverBU.getDeliverToBU().getPlant().setCode(rs.getString(idx++));
                deliverBU.getDeliverToBU().getPlant().setName(rs.getString(idx++));

                al.add(deliverBU);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }


}
