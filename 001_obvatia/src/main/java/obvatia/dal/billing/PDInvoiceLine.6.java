package obvatia.dal.billing;

import obvatia.bl.billing.CostCenterInvoiceAmounts;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.CostCenter;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Data-access delegate for invoice lines.
 */
@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

    /**
     * Set by injection. Every tax-amount method dereferences it.
     */
    private IPDInvoiceLineType pdInvoiceLineType;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * @see IPDInvoiceLine#hasUnSettledInvoiceLine(String)
	 */
    @Override
    public boolean hasUnSettledInvoiceLine(String specialChargeCode) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean hasUnSettledInvoiceLine = false;
        try {
            // COUNT(*) always returns one row, so the else branch below is reached only if the
            // driver returns none. Status type, status code and line type are fixed values. Only
            // the special charge code varies.
            stmt = con.prepareStatement(" select COUNT(*) from INVOICEHEADER IH, STATUS S, INVOICELINE IL WHERE " +
                    " IH.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = ?  AND S.CODE = ?  AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID" +
                    " AND IL.INVOICELINETYPE_ID = ?  AND IL.CODE = ? ");

            stmt.setString(1, "IN");
            stmt.setString(2, "1");
            stmt.setString(3, String.valueOf(16));
            stmt.setString(4, specialChargeCode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long rows = rs.getLong(1);
                // Any matching line, even one, counts as unsettled.
                hasUnSettledInvoiceLine = (rows > 0);
            } else {
                // This exception goes straight to the catch below, which hands it to
                // ExceptionHandlerServer.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return hasUnSettledInvoiceLine;
    }


	/**
	 * @see IPDInvoiceLine#getSumOfInvoiceLineMinusAdjustments(long)
	 */
    @Override
    public double getSumOfInvoiceLineMinusAdjustments(long invoiceHeaderID) throws ServerArchipelException
        {
            Connection con = obvatia.dal.Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try
            {
                // Only adjusted lines count: those with a reason set, a positive remainder, and
                // extend 'Y'. Lines of type 14 are left out. Example: amount 100 and adjusted
                // amount 30 contribute 70. A line with 50 and 50 contributes nothing.
                stmt = con.prepareStatement(" select SUM(IL.AMOUNT-IL.ADJUSTEDAMOUNT) from INVOICELINE IL WHERE " +
                         " IL.INVOICEHEADER_ID = ? AND IL.adjustmentreason_id is not null and " +
                         " IL.AMOUNT-IL.ADJUSTEDAMOUNT > 0 and IL.EXTEND = 'Y'  AND IL.INVOICELINETYPE_ID != 14");

                stmt.setLong(1, invoiceHeaderID);
                rs = stmt.executeQuery();
                if(rs.next())
                    return (rs.getDouble(1));
                else
                    return 0.0;
            } catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
                // Fallback value, used only if the handler returns instead of throwing.
                return 0.0;
            }
            finally
            {
                DbUtils.close(rs, stmt);
            }
        }

	/**
	 * @see IPDInvoiceLine#createCostCenterReport(long, java.util.List)
	 */
    @Override
    public void createCostCenterReport(long invoiceLineID,List costReportInfoLines)  throws ServerArchipelException
    {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        // One timestamp is taken per call, so all rows inserted together share the same TIMESTAMP
        // value.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "insert into COSTREPORTINFO(INVOICELINE_ID, COSTCENTER_LINK_ID, WEEK, YEAR, QUANTITY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP, MINIMUMQTY, DELIVEREDQTY) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);

            Iterator it = costReportInfoLines.iterator();

            while(it.hasNext())
            {
                // Each list element must be a CostCenterReport with a non-null cost center.
                // Otherwise the cast or getID fails and the loop stops; rows already inserted stay
                // in place.
                CostCenterReport cri = (CostCenterReport)it.next();
                stmt.clearParameters();
                stmt.setLong(1, invoiceLineID);
                stmt.setLong(2, cri.getCostCenter().getID());
                stmt.setLong(3, cri.getWeek());
                stmt.setLong(4, cri.getYear());
                stmt.setDouble(5, cri.getQuantity());
                stmt.setDouble(6, cri.getAmount());
                stmt.setLong(7, getSysUserID());
                stmt.setTimestamp(8, timestamp);
                stmt.setDouble(9, cri.getMinimumQty());
                stmt.setDouble(10, cri.getDeliveredQty());
                stmt.execute();
            }
        } catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

	/**
	 * @see IPDInvoiceLine#createCostCenterInvoiceLines(long, java.util.List)
	 */
    @Override
    public void createCostCenterInvoiceLines(long invoiceLineID,List costCenterInvoiceLines)  throws ServerArchipelException
    {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "insert into COSTCENTERINVOICELINE(INVOICELINE_ID, COSTCENTER_LINK_ID, QUANTITY, AMOUNT,ORIGINALAMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);

            Iterator it = costCenterInvoiceLines.iterator();
            int idx=1;

            while(it.hasNext())
            {
                // The index is reset on every row. Without this, the second row would bind from
                // position 8 and fail.
                idx=1;
                CostCenterInvoiceLine cri = (CostCenterInvoiceLine)it.next();
                stmt.clearParameters();
                stmt.setLong(idx++, invoiceLineID);
                stmt.setLong(idx++, cri.getCostCenter().getID());
                stmt.setDouble(idx++, cri.getQuantity());
                stmt.setDouble(idx++, cri.getAmount());
                stmt.setDouble(idx++, cri.getOriginalAmount());
                stmt.setLong(idx++, getSysUserID());
                stmt.setTimestamp(idx++, timestamp);
                stmt.execute();
            }
        } catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

	/**
	 * @see IPDInvoiceLine#createInvoiceLineAddition(long , java.util.ArrayList)
	 */
    @Override
    public void createInvoiceLineAddition(long invoiceLineID, ArrayList invoiceLineAdditions)  throws ServerArchipelException
    {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "insert into INVOICELINEADDITION(INVOICELINE_ID, WEAREREMPLOYMENT_LINK_ID, WEEK, YEAR, QUANTITY, SYSTEMUSER_ID, TIMESTAMP, SEQUENCENUMBER) values (?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);

            Iterator it = invoiceLineAdditions.iterator();

            while(it.hasNext())
            {
                InvoiceLineAddition ila = (InvoiceLineAddition)it.next();
                stmt.clearParameters();
                stmt.setLong(1, invoiceLineID);
                // An addition without a wearer employment is stored with a NULL link rather than
                // an ID.
                if(ila.getWearerEmployment() != null)
                    stmt.setLong(2, ila.getWearerEmployment().getID());
                else
                    stmt.setNull(2, Types.NUMERIC);
                stmt.setLong(3, ila.getWeek());
                stmt.setLong(4, ila.getYear());
                stmt.setDouble(5, ila.getQuantity());
                stmt.setLong(6, getSysUserID());
                stmt.setTimestamp(7, timestamp);
                stmt.setLong(8, ila.getSequenceNumber());
                stmt.execute();
            }
        } catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

	/**
	 * @see IPDInvoiceLine#getCostCenterReports(long)
	 */
    @Override
    public ArrayList getCostCenterReports(long invoiceLineID)	throws ServerArchipelException
    {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList costReportInfoLines = new ArrayList();

        try
        {
            String sqlStatement = "SELECT MIN(YEAR), MAX(YEAR) FROM COSTREPORTINFO WHERE INVOICELINE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            if(rs.next()) {
                // MIN and MAX over no rows give SQL NULL, which getInt reads as 0. A line with no
                // report rows therefore yields years 0 and 0.
                int minYear = rs.getInt(1);
                int maxYear = rs.getInt(2);

                // Only the statement is closed here. rs is then pointed at the next query's
                // result.
                DbUtils.close(stmt);

                sqlStatement = "SELECT MIN(WEEK) FROM COSTREPORTINFO WHERE INVOICELINE_ID = ? AND YEAR = ?";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, invoiceLineID);
                stmt.setInt(2,minYear);
                rs = stmt.executeQuery();
                if(rs.next()) {
                    // The lowest week is taken within minYear only, and the highest week within
                    // maxYear only. For years 2019 and 2020, the range runs from the first week in
                    // 2019 to the last week in 2020.
                    int minWeek = rs.getInt(1);

                    DbUtils.close(stmt);

                    sqlStatement = "SELECT MAX(WEEK) FROM COSTREPORTINFO WHERE INVOICELINE_ID = ? AND YEAR = ?";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, invoiceLineID);
                    stmt.setInt(2,maxYear);
                    rs = stmt.executeQuery();
                    if(rs.next()) {
                        int maxWeek = rs.getInt(1);

                        // The list begins with four Integers in a fixed order: minYear, maxYear,
                        // minWeek, maxWeek. Every element after them is a
                        // CostCenterInvoiceAmounts. Callers index into this layout by position, so
                        // keep it in this order.
                        costReportInfoLines.add(new Integer(minYear));
                        costReportInfoLines.add(new Integer(maxYear));
                        costReportInfoLines.add(new Integer(minWeek));
                        costReportInfoLines.add(new Integer(maxWeek));

                        DbUtils.close(stmt);

                        // Sorting by CODE keeps each cost center's rows together, so a change of
                        // ID below can be treated as the start of a new cost center. If two links
                        // shared a CODE and their rows interleaved, the same center would be
                        // started twice.
                        sqlStatement = " SELECT COSTREPORTINFO.COSTCENTER_LINK_ID, CODE, DESCRIPTION, WEEK, YEAR, QUANTITY, MINIMUMQTY, DELIVEREDQTY " +
                                " FROM COSTREPORTINFO, COSTCENTER_LINK WHERE INVOICELINE_ID = ? AND  COSTREPORTINFO.COSTCENTER_LINK_ID = COSTCENTER_LINK.COSTCENTER_LINK_ID  " +
                                " ORDER BY CODE, YEAR, WEEK ";
                        stmt = con.prepareStatement(sqlStatement);

                        long previousCCID = -1;
                        CostCenterInvoiceAmounts ccia = null;
                        stmt.setLong(1, invoiceLineID);

                        rs = stmt.executeQuery();
                        CostCenter cc;
                        int crtWeek;
                        int crtYear;
                        double quantity;
                        boolean newCostCenter = false;
                        while(rs.next()) {
                            newCostCenter = false;
                            cc = new CostCenter(rs.getLong(1));
                            cc.setCode(rs.getString(2));
                            cc.setDescription(rs.getString(3));

                            if(cc.getID() != previousCCID) {
                                previousCCID = cc.getID();
                                // Each accumulator is sized from the overall minYear and maxYear
                                // of the line, not from this cost center's own range.
                                ccia = new CostCenterInvoiceAmounts(cc, minYear, maxYear);
                                newCostCenter = true;
                            }

                            crtWeek = rs.getInt(4);
                            crtYear = rs.getInt(5);
                            quantity = rs.getDouble(6);


                            if(ccia != null)
                                ccia.setAmount(crtYear, crtWeek, quantity);

                            // The accumulator goes into the list on its first row. Later rows fill
                            // the same object through setAmount, so the list entry sees those
                            // amounts too.
                            if(newCostCenter)
                                costReportInfoLines.add(ccia);
                        }
                    } else {
                        return null;
                    }
                }
            }

        } catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // rs may belong to any of the queries above, depending on how far the method got.
            try
            {
                DbUtils.close(stmt);
                DbUtils.close(rs);
            } catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }


        return costReportInfoLines;
    }

	/**
	 * @see IPDInvoiceLine#deleteCostCenterInfo(long)
	 */
    @Override
    public void deleteCostCenterInfo(long invoiceLineID)	throws ServerArchipelException
    {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;

        try
        {
            // This clears all three child tables for the line. Callers typically do this before
            // writing new cost-center rows, so that the line is not counted twice.
            stmt = con.prepareStatement("delete COSTREPORTINFO where INVOICELINE_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.execute();

            DbUtils.close(stmt);

            stmt = con.prepareStatement("delete COSTCENTERINVOICELINE where INVOICELINE_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.execute();

            DbUtils.close(stmt);

            stmt = con.prepareStatement("delete INVOICELINEADDITION where INVOICELINE_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.execute();

        } catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

	/**
	 * @see IPDInvoiceLine#deleteCostCenterInfo(long , long)
	 */
   @Override
   public void deleteCostCenterInfo(long invoiceLineID, long costCenterID)	throws ServerArchipelException
    {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;

        try
        {
            // Unlike the one-argument overload, this leaves INVOICELINEADDITION untouched. Those
            // rows are not tied to a cost center.
            stmt = con.prepareStatement("delete COSTREPORTINFO where INVOICELINE_ID = ? and COSTCENTER_LINK_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.setLong(2, costCenterID);
            stmt.execute();

            DbUtils.close(stmt);

            stmt = con.prepareStatement("delete COSTCENTERINVOICELINE where INVOICELINE_ID = ? and COSTCENTER_LINK_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.setLong(2, costCenterID);
            stmt.execute();

        } catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

   /**
    * @see IPDInvoiceLine#getCostCenter(long)
    */
   @Override
   public CostCenter getCostCenter(long invoiceLineID) throws ServerArchipelException
   {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String sqlStatement = "SELECT DISTINCT COSTCENTER_LINK_ID FROM COSTREPORTINFO WHERE INVOICELINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            long id1 = -1, id2 = -1;
            boolean gata = false;
            // Reading stops after two distinct IDs. Any further cost centers on the line are never
            // reported here.
            while(rs.next() && !gata) {
                if(id1 == -1)
                    id1 = rs.getLong(1);
                else {
                    id2 = rs.getLong(1);
                    gata = true;
                }
            }

            // The first distinct COSTCENTER_LINK_ID becomes the cost center's ID. A second one, if
            // present, is carried in the system-user field. The query has no ORDER BY, so which ID
            // comes first is up to the database. With no rows, the ID stays -1.
            CostCenter cc = new CostCenter(id1);
            // A value of -999 in the system-user field means only one cost center was found.
            // Callers read this field as a second-cost-center marker, so keep the two sentinel
            // values distinct.
            if(id2 == -1)
                cc.setSystemUserID(Long.valueOf(-999));
            else
                cc.setSystemUserID(id2);

            return cc;

        } catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs,stmt);

        }
    }
   
	/**
	 * @see IPDInvoiceLine#getAmountForTax(long, int, String)
	 */
   @Override
   public ArrayList<Double> getAmountForTax(long invoiceHeaderID, int taxType, String taxGroupCode) throws ServerArchipelException {
       // The tax setting decides whether lines are matched by tax type (US) or by tax group code.
       // The unused argument is ignored.
       boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
       Connection con = obvatia.dal.Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       ArrayList<Double> amounts = new ArrayList<Double>();
       try {
           int index = 1;
           InvoiceLineType invoiceLineTypeTax = pdInvoiceLineType.getInvoiceLineTypeForType(18, false);
           double overAmount = 0d;
           double overAdjustedAmount = 0d;

           // Lines of the tax line type (type 18 from pdInvoiceLineType) are excluded, so existing
           // tax lines are not part of the taxable base. The ID is concatenated into the SQL; it
           // comes from the type lookup, not from the caller.
           String sqlStatement = " SELECT SUM(AMOUNT), SUM(ADJUSTEDAMOUNT) FROM INVOICELINE  where INVOICELINE.INVOICEHEADER_ID = ? AND INVOICELINE.EXTEND = 'Y' AND INVOICELINE.INVOICELINETYPE_ID <> " + invoiceLineTypeTax.getID();
           if (isTaxDefinitionUS) {
               sqlStatement += " AND INVOICELINE.TAXTYPE = ? ";
           } else {
               sqlStatement += " AND INVOICELINE.TAXGROUPCODE = ? ";
           }
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(index++, invoiceHeaderID);
           if (isTaxDefinitionUS) {
               stmt.setInt(index++, taxType);
           } else {
               stmt.setString(index++, taxGroupCode);
           }
           rs = stmt.executeQuery();
           if (rs.next()) {
               overAmount = rs.getDouble(1);
               overAdjustedAmount = rs.getDouble(2);
           }
           // On success the list always holds exactly two values: the summed amount and the summed
           // adjusted amount, each 0.0 when nothing matched. If an error is handled without being
           // rethrown, the list is returned empty.
           amounts.add(overAmount);
           amounts.add(overAdjustedAmount);
       }  catch (Exception e) {
           ExceptionHandlerServer.handle(e);
       }  finally {
           DbUtils.close(rs, stmt);
       }
       return amounts;
   }

	/**
	 * @see IPDInvoiceLine#getAmountForStatesForTaxEU(long, String)
	 */
   @Override
   public double getAmountForStatesForTaxEU(long invoiceHeaderID, String taxGroupCode) throws ServerArchipelException {
       Connection con = obvatia.dal.Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       try {
           int index = 1;
           InvoiceLineType invoiceLineTypeTax = pdInvoiceLineType.getInvoiceLineTypeForType(18);
           double overAmount = 0d;

           // If either SUM is NULL, the whole sum is NULL and is read as 0.0. Example: amounts 100
           // and 50 with adjusted amounts -10 and 0 give 140.
           String sqlStatement = " SELECT SUM(AMOUNT) + SUM(ADJUSTEDAMOUNT) FROM INVOICELINE  where INVOICELINE.INVOICEHEADER_ID = ? AND INVOICELINE.EXTEND = 'Y'" +
                   " AND INVOICELINE.INVOICELINETYPE_ID <> " + invoiceLineTypeTax.getID() + " AND INVOICELINE.TAXGROUPCODE = ? ";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(index++, invoiceHeaderID);
           stmt.setString(index++, taxGroupCode);
           rs = stmt.executeQuery();
           if (rs.next()) {
               overAmount = rs.getDouble(1);
           }
           return overAmount;
       }  catch (Exception e) {
           ExceptionHandlerServer.handle(e);
       }  finally {
           DbUtils.close(rs, stmt);
       }
       // Reached only when the handler returns instead of throwing.
       return 0.0;
   }

    /**
     * @see IPDInvoiceLine#getAmountForStatesForTaxUS(long, int, long, long)
     */
    @Override
    public double getAmountForStatesForTaxUS(long invoiceHeaderID, int taxType, long taxGroupID, long statesID) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            int index = 1;
            InvoiceLineType invoiceLineTypeTax = pdInvoiceLineType.getInvoiceLineTypeForType(18, false);
            double overAmount = 0d;

            // Lines whose tax group suppresses state tax for the given state, at this line's tax
            // type, are left out. The bind order is header ID, state ID, then tax type, matching
            // the placeholders as written. If the SQL changes, keep the two aligned.
            String sqlStatement = " SELECT SUM(AMOUNT) FROM INVOICELINE  where INVOICELINE.INVOICEHEADER_ID = ? AND INVOICELINE.EXTEND = 'Y'" +
                    " AND INVOICELINE.INVOICELINETYPE_ID <> " + invoiceLineTypeTax.getID() +
                    " AND not exists (select stg.states_id from statetaxgroup stg, statestaxrate str, TAXGROUP TG \n" +
                    " where stg.states_id = str.states_id and str.taxtype = INVOICELINE.TAXTYPE and\n" +
                    " stg.taxgroup_id = TG.TAXGROUP_ID \n" +
                    " and INVOICELINE.TAXGROUPCODE = TG.CODE" +
                    " and stg.suppressstatetax = 'Y' and stg.states_id = ? ) " +
                    " AND INVOICELINE.TAXTYPE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, invoiceHeaderID);
            // The states ID binds the placeholder inside the NOT EXISTS subquery, which comes
            // before the TAXTYPE filter in the text.
            stmt.setLong(index++, statesID);
            stmt.setInt(index++, taxType);
            rs = stmt.executeQuery();
            if (rs.next()) {
                overAmount = rs.getDouble(1);
            }
            return overAmount;
        }  catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }  finally {
            DbUtils.close(rs, stmt);
        }
        return 0.0;
    }
}
