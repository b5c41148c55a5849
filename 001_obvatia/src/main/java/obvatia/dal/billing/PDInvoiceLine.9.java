package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Reads invoice lines and related cost center data for the EDI invoice exports and special-charge
 * calculations. Every method uses the connection of the current Transaction and closes only its
 * own result set and statement. On any exception it passes the error to ExceptionHandlerServer and
 * returns null or 0.
 */
@Repository
public final class PDInvoiceLine
  extends PersistenceDelegate<InvoiceLine>
  implements IPDInvoiceLine
{

  @Override
  public InvoiceLineProduct getResidualLineForEDIFaktSeeburger(InvoiceHeader invoiceHeader)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "select IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.LINENUMBER, IL.CODE, IL.DESCRIPTION, " +
          "IL.PRICE, IL.DISCOUNTPERCENTAGE, IL.TAXGROUPCODE, IL.AMOUNT " +
          "from INVOICELINE IL " +
          "where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'Y' and IL.INVOICELINETYPE_ID = 10 ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceHeader.getID());
      rs = stmt.executeQuery();
      InvoiceLineProduct ilp = null;
      // Only the first matching line is used. Any further residual lines on the header are
      // ignored.
      if (rs.next()) {
        ilp = new InvoiceLineProduct(rs.getLong(1));
        ilp.setInvoiceLineType(new InvoiceLineType(rs.getLong(2)));
        ilp.setLineNumber(rs.getInt(3));
        ilp.setCode(rs.getString(4));
        ilp.setDescription(rs.getString(5));
        ilp.setPrice(rs.getDouble(6));
        ilp.setDiscountPercentage(rs.getDouble(7));
        String taxGroupCode = rs.getString(8);
        // The tax group is set only when a code is stored, so the caller can tell no tax group
        // from an empty one.
        if (!rs.wasNull()) {
          ilp.setTaxGroup(new TaxGroup());
          ilp.getTaxGroup().setCode(taxGroupCode);
        }
        ilp.setAmount(rs.getDouble(9));
        // the residual line is billed as a single unit at its total amount
        ilp.setPrice(ilp.getAmount());
        ilp.setBilledQty(1);
      }
      return ilp;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @SuppressWarnings("squid:MethodCyclomaticComplexity")
  @Override
  public ArrayList getResValueLinesForEDIFaktSeeburger(InvoiceHeader invoiceHeader, long plantLanguageID)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "SELECT och.outofcircyear, och.outofcircweek, och.outofcircdate, och.outofcirculationhistory_id, " +
          "       och.quantity, och.amount, och.residualvalue, "  +
          "       och.product_link_id, p.code , (select pd.description from product_link_desc pd, languages l " +
          "                where pd.product_link_id = p.product_link_id and pd.language_id = l.language_id and l.code = cl.languagecode) c_desc , (select pd.description from product_link_desc pd where pd.product_link_id = p.product_link_id and pd.language_id = " + plantLanguageID + ") p_desc , sl.sizedefinition_link_id, sl.code , cu.currency_id, cu.decimals, cu.invoiceamountdecimals , och.weareremployment_link_id, we.wearer_id, wel.wearername "  +
          "FROM outofcirculationhistory och  left outer join (weareremployment_link wel " +
          "        left outer join weareremployment we on we.weareremployment_id = wel.weareremployment_id) " +
          "        on wel.weareremployment_link_id = och.weareremployment_link_id , product_link p, customer_link cl, sizedefinition_link sl, currency cu , invoiceheader ih where och.invoiceheader_id = ? and " +
          "       och.status = 0 and och.chargetype = 1 and" +
          "       p.product_link_id = och.product_link_id and " +
          "       sl.sizedefinition_link_id = och.sizedefinition_link_id and" +
          "       cl.customer_link_id = och.customer_link_id" +
          "       and cu.currency_id = ih.currency_id" +
          "       and ih.invoiceheader_id = och.invoiceheader_id" +
          "       and och.amount > 0 order by 1, 2 ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceHeader.getID());
      rs = stmt.executeQuery();
      ArrayList result = new ArrayList();

      int lastYear = 0;
      int lastWeek = 0;
      Product p;
      SizeDefinition s;
      Currency cu;
      String hlpDesc;

      InvoiceHeader ih = null;

      while (rs.next()) {
        int year = rs.getInt(1);
        int week = rs.getInt(2);
        // Rows come ordered by out-of-circulation year and then week, so each change of the pair
        // starts a new invoice header. That header gathers the rows of one week. If the ORDER BY
        // is removed, one week can be split across several headers.
        if (year != lastYear || week != lastWeek) {
          lastYear = year;
          lastWeek = week;
          // Each week gets its own copy of the header, so changing its date and line list leaves
          // the caller's header untouched.
          ih = (InvoiceHeader) invoiceHeader.makeCopy();
          Date ocdate = rs.getDate(3);
          // The invoice date becomes weekday 2 of the week that contains the out-of-circulation
          // date. Year and week are taken from the date, not from the stored columns, so a date
          // near New Year falls into the week's own year.
          ih.setInvoiceDate(ABSDateUtils.getDateFromYearWeekDay(ABSDateUtils.getYearNumberOfWeek(ocdate), ABSDateUtils.getWeekNumber(ocdate), 2));
          ih.setInvoiceLines(new ArrayList());
          result.add(ih);
        }
        OutOfCirculationHistory och = new OutOfCirculationHistory(rs.getLong(4));
        och.setOutOfCircYear(year);
        och.setOutOfCircWeek(week);
        och.setOutOfCircDate(rs.getTimestamp(3));
        och.setQuantity(rs.getInt(5));
        och.setAmount(rs.getDouble(6));
        och.setResidualValue(rs.getDouble(7));
        p = new Product(rs.getLong(8));
        p.setCode(rs.getString(9));
        hlpDesc = rs.getString(10);
        // wasNull refers to the last column read, here the customer-language description. If it is
        // missing or empty, the description in the plant language is used instead.
        if (rs.wasNull() || hlpDesc == null || "".equals(hlpDesc)) {
          hlpDesc = rs.getString(11);
        }
        // Neither description exists, so the product gets an empty description rather than null.
        if (rs.wasNull() || hlpDesc == null || "".equals(hlpDesc)) {
          hlpDesc = "";
        }
        p.addDescription(new DescriptionObject('X', new Language(plantLanguageID), hlpDesc ));
        och.setProduct(p);
        s = new SizeDefinition(rs.getLong(12));
        s.setCode(rs.getString(13));
        och.setSizeDefinition(s);
        cu = new Currency(rs.getLong(14));
        // The columns are read out of select order. Column 16 holds the invoice amount decimals
        // and column 15 the plain decimals.
        cu.setInvoiceAmountDecimals(rs.getInt(16));
        cu.setDecimals(rs.getInt(15));
        och.setCurrency(cu);

        // Employment and wearer come from outer joins, so both can be NULL. A wearer employment is
        // attached only when column 17 is present.
        long id = rs.getLong(17);
        if ( ! rs.wasNull()) {
          och.setWearerEmployment(new WearerEmployment(id));
          id = rs.getLong(18);
          // The employment exists but no wearer row matched, so the wearer gets id -1 instead of
          // 0.
          if (rs.wasNull()) {
            id = -1;
          }
          och.getWearerEmployment().setWearer(new Wearer(id));
          och.getWearerEmployment().getWearer().setFullName(rs.getString(19));
        }

        // Out-of-circulation records are stored in the header's line list in place of invoice
        // lines.
        ih.getInvoiceLines().add(och);
      }
      return result;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public double getTaxPercForEDIFaktSeeburger(long masterAccountID, Date startDate, Date endDate)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "select max(ILV.PERCENTAGE) " +
          "from INVOICELINE IL, INVOICELINEVARIOUS ILV, INVOICEHEADER IH, CUSTOMER DEBT, STATUS " +
          "where ILV.INVOICELINE_ID = IL.INVOICELINE_ID and IL.INVOICELINETYPE_ID = 18 " +
          "and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and IH.INVOICEBUSINESSUNIT_ID = ? " +
          "and IH.INVOICEDATE >= ? and IH.INVOICEDATE <= ? " +
          "and IH.STATUS_ID = STATUS.STATUS_ID and STATUS.CODE = '2' " +
          "and IH.BILLTOCUSTOMER_LINK_ID = DEBT.CUSTOMER_ID and DEBT.MASTERACCOUNT_ID = ? " +
          "and DEBT.MASTERACCOUNT <> 1 ";

      stmt = con.prepareStatement(sqlStatement);
      // The business unit is taken from the session, not from a parameter.
      stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
      stmt.setDate(2, startDate);
      stmt.setDate(3, endDate);
      stmt.setLong(4, masterAccountID);
      rs = stmt.executeQuery();

      // MAX over no rows still returns one row holding NULL, and getDouble turns that NULL into 0.
      // The caller therefore receives 0 both when nothing matches and on error.
      if (!rs.next()) {
        return 0;
      }
      return rs.getDouble(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @SuppressWarnings("squid:MethodCyclomaticComplexity")
  @Override
  public ArrayList getLinesForEDIFaktRipplinger(InvoiceHeader invoiceHeader)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "select il.invoiceline_id, il.linenumber, il.invoicelinetype_id, ilt.type, il.amount, " +
          "       il.price, il.billedqty, il.code, il.description, "  +
          "        ilp.inventoryqty, ilp.wearernumber, ilp.wearername, "  +
          "       (select MIN(cl.code) from costcenterinvoiceline cil, costcenter_link cl "  +
          "       where cl.costcenter_link_id = cil.costcenter_link_id "  +
          "              and cil.invoiceline_id = il.invoiceline_id) cc_code, "  +
          "       ilp.sizedefinition_link_id, ilp.sizecode,  "  +
          "       ilp.finishingmethod_id, ilp.finishingmethodcode, "  +
          "       ilp.weighingcategory_link_id, ilt.eannumber ilt_ean, ilp.PRODUCT_LINK_ID " +
          " from invoiceline il, invoicelineproduct ilp, invoicelinetype ilt " +
          " where il.invoicelinetype_id = ilt.invoicelinetype_id " +
          "       and il.invoiceline_id = ilp.invoiceline_id " +
          "       and il.extend = 'Y' and il.amount <> 0 " +
          "      and il.invoiceheader_id = ? " +
          "       and ((ilt.type = 1) " +
          "           or (ilt.type = 2) " +
          "           or (ilt.type = 5)) "  +
          " UNION select il.invoiceline_id, il.linenumber, il.invoicelinetype_id, ilt.type, il.amount, " +
          "       il.amount, 1, il.code, il.description, "  +
          "        0, 0, '', " +
          "       (select MIN(cl.code) from costcenterinvoiceline cil, costcenter_link cl " +
          "       where cl.costcenter_link_id = cil.costcenter_link_id "  +
          "              and cil.invoiceline_id = il.invoiceline_id) cc_code, " +
          "       null, '', null, '', null, ilt.eannumber ilt_ean, null "  +
          "from invoiceline il, invoicelinetype ilt where il.invoicelinetype_id = ilt.invoicelinetype_id " +
          "       and il.extend = 'Y' and il.amount <> 0 " +
          "      and il.invoiceheader_id = ? " +
          "       and (ilt.type = 10) "  +
          " order by 2 asc ";



      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceHeader.getID());
      // The same header id is bound twice, once for each branch of the UNION.
      stmt.setLong(2, invoiceHeader.getID());
      rs = stmt.executeQuery();
      InvoiceLine il = null;
      InvoiceLineProduct ilp = null;
      InvoiceLineVarious ilv = null;
      ArrayList result = new ArrayList();
      while (rs.next()) {
        int lineType = rs.getInt(4);
        long lineID = rs.getLong(1);
        // Line type 10 rows come from the second UNION branch and become various lines. All other
        // rows come from the product branch.
        if (lineType == 10) {
          ilv = new InvoiceLineVarious(lineID);
          il = ilv;
        }
        else {
          ilp = new InvoiceLineProduct(lineID);
          il = ilp;
        }
        il.setLineNumber(rs.getInt(2));
        il.setInvoiceLineType(new InvoiceLineType(rs.getLong(3)));
        il.getInvoiceLineType().setType(rs.getInt(4));
        il.setAmount(rs.getDouble(5));
        // Product lines keep their stored price and billed quantity. Various lines are billed as
        // one unit at their amount, matching what the second SELECT already returns.
        if (il instanceof InvoiceLineProduct) {
          il.setPrice(rs.getDouble(6));
          il.setBilledQty(rs.getDouble(7));
        }
        else {
          il.setPrice(il.getAmount());
          il.setBilledQty(1);
        }
        il.setCode(rs.getString(8));
        il.setDescription(rs.getString(9));
        // Only the product branch fills columns 10 to 18 and 20. In the various branch they are
        // constants or NULL.
        if (il instanceof InvoiceLineProduct) {
          ( (InvoiceLineProduct) il).setInventoryQty(rs.getDouble(10));
          ( (InvoiceLineProduct) il).setWearerEmployment(new WearerEmployment());
          ( (InvoiceLineProduct) il).getWearerEmployment().setWearer(new Wearer());
          ( (InvoiceLineProduct) il).getWearerEmployment().getWearer().setWearerNumber(rs.getLong(11));
          ( (InvoiceLineProduct) il).getWearerEmployment().getWearer().setFullName(rs.getString(12));
          long idSizeDefinition = rs.getLong(14);
          // A NULL size, finishing method or weighing category leaves the reference null instead
          // of creating an object with id 0.
          if (rs.wasNull()) {
            ( (InvoiceLineProduct) il).setSizeDefinition(null);
          }
          else {
            ( (InvoiceLineProduct) il).setSizeDefinition(new SizeDefinition(idSizeDefinition));
            ( (InvoiceLineProduct) il).getSizeDefinition().setCode(rs.getString(15));
          }
          long idFinMeth = rs.getLong(16);
          if (rs.wasNull()) {
            ( (InvoiceLineProduct) il).setFinishingMethod(null);
          }
          else {
            ( (InvoiceLineProduct) il).setFinishingMethod(new FinishingMethod(idFinMeth));
            ( (InvoiceLineProduct) il).getFinishingMethod().setCode(rs.getString(17));
          }
          long idWeighCateg = rs.getLong(18);
          if (rs.wasNull()) {
            ( (InvoiceLineProduct) il).setWeighingCategory(null);
          }
          else {
            ( (InvoiceLineProduct) il).setWeighingCategory(new WeighingCategory(idWeighCateg));
          }
          ( (InvoiceLineProduct) il).setProduct(new Product(rs.getLong(20)));
        }
        // getLong returns 0 when the line type has no EAN number.
        il.getInvoiceLineType().setEANNumber(rs.getLong(19));

        // Only one cost center is kept per line, the smallest code found. Its code is null when
        // the line has no cost center.
        ArrayList c = new ArrayList();
        CostCenterInvoiceLine cil = new CostCenterInvoiceLine();
        cil.setCostCenter(new CostCenter());
        cil.getCostCenter().setCode(rs.getString(13));
        c.add(cil);
        il.setAllCostCenterInvoiceLines(c);
        il.setInvoiceHeader(invoiceHeader);
        result.add(il);
      }
      return result;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
 
  @Override
  public double getDeliveryQtyForSoilTicketLine(long soilTicketLineID)
  		throws ServerArchipelException {
  	Connection con = Transaction.getConnection();
  	PreparedStatement stmt = null;
  	ResultSet rs = null;
  	
    try {
    	String sqlStatement = "select ilp.deliveredqty from invoiceline il, invoicelineproduct ilp, invoiceheader ih, soilticketline sl, soilticket sh " +
    			"where sh.soilticket_id = sl.soilticket_id " +
    			"      and sh.invoicenumber = ih.invoicenumber " +
    			"      and ih.invoiceheader_id = il.invoiceheader_id " +
    			"      and il.linenumber = sl.invoicelinenumber " +
    			"      and ilp.invoiceline_id = il.invoiceline_id " +
    			"      and sl.soilticketline_id = ? ";
    	
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, soilTicketLineID);
      rs = stmt.executeQuery();
      
      // Returns 0 when the soil ticket line matches no invoice line. If several lines match, only
      // the first delivered quantity is used.
      if (!rs.next()) {
      	return 0;
      }
      return rs.getDouble(1);
    } 
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } 
    finally {
			DbUtils.close(rs, stmt);
    }	
  }
  
  @SuppressWarnings("squid:MethodCyclomaticComplexity")
  @Override
  public double getOverAmountForInvAmtDependentSpecialCharge(long invoiceHeaderID,
      String crtSpecialChargeCode)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The total is the sum of two queries. The first covers all extended lines except types 16,
      // 17 and 18. The second adds type 16 lines whose special charge has neither a minimum nor a
      // maximum invoice amount, or whose line type is linked to exactly one charge with the
      // current code.
      double overAmt = 0;
      String sqlStatement = "select SUM(A.AMOUNT) FROM INVOICELINE A " +
          "WHERE A.INVOICEHEADER_ID = ? and  A.EXTEND = 'Y' AND "+
          "A.INVOICELINETYPE_ID <> ? AND  A.INVOICELINETYPE_ID <> ? and A.INVOICELINETYPE_ID <> ? " ;
      String sqlStatement2 = "select SUM(A.AMOUNT) FROM INVOICELINE A,SPECIALCHARGE SP where A.INVOICEHEADER_ID = ? and A.EXTEND = 'Y' " +
          "and A.INVOICELINETYPE_ID = ? AND  A.CODE = SP.CODE AND (nvl(SP.MININVOICEAMOUNT, 0) = 0 AND nvl(SP.MAXINVOICEAMOUNT, 0) = 0 " +
          "or  ((SP.MININVOICEAMOUNT IS NOT NULL or SP.MAXINVOICEAMOUNT IS NOT NULL) AND "+
          "  (select count(1) from INVOICELINETYPECHARGE ILTC, SPECIALCHARGE SC  " +
          "\twhere ILTC.INVOICELINETYPE_ID = A.INVOICELINETYPE_ID and ILTC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID and SC.CODE = ?) = 1)) ";
      stmt = con.prepareStatement(sqlStatement);
      
      
      // The bind order must follow the placeholders: header id, then the three excluded type ids.
      int index = 1;
      stmt.setLong(index++, invoiceHeaderID);
      stmt.setInt(index++, 16);
      stmt.setInt(index++, 18);
      stmt.setInt(index++, 17);
      
      rs = stmt.executeQuery();

      if (rs.next()) {
        double overAmtNormalLines = rs.getDouble(1);
        // SUM over no lines yields NULL, which is skipped so it adds nothing.
        if (!rs.wasNull()) {
        	overAmt += overAmtNormalLines;
        }
      }
      
      // The first statement is closed before the variable is reused, because the finally block
      // closes only the last one.
      stmt.close();
      
      stmt = con.prepareStatement(sqlStatement2);
      
      index =1;
      stmt.setLong(index++, invoiceHeaderID);
      stmt.setInt(index++, 16); // thats for sql2
      stmt.setString(index++, crtSpecialChargeCode);
      
      rs = stmt.executeQuery();

      if (rs.next()) {
        double overAmtNormalLines = rs.getDouble(1);
        if (!rs.wasNull()) {
        	overAmt += overAmtNormalLines;
        }
      }
     
      return overAmt;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  @Override
  public CostCenterInvoiceLine getCostCenterInvoiceLine(long invoiceLineID, long costCenterID) throws ServerArchipelException {
   Connection con = Transaction.getConnection();
   PreparedStatement stmt = null;
   ResultSet rs = null;
   try
   {
  	 String sqlStatement = 
          "select CCIL.COSTCENTER_LINK_ID, CC.CODE, CC.DESCRIPTION, CCIL.QUANTITY, " +
          "CCIL.AMOUNT, CCIL.ORIGINALAMOUNT, CCIL.SYSTEMUSER_ID, CCIL.TIMESTAMP " +
          "from COSTCENTERINVOICELINE CCIL, COSTCENTER CC " +
          "where CCIL.INVOICELINE_ID = ? and CCIL.COSTCENTER_LINK_ID = CC.COSTCENTER_ID " +
          "and CC.COSTCENTER_ID = ? ";
  	
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceLineID);
      stmt.setLong(2, costCenterID);
      
      rs = stmt.executeQuery();
      
      ArrayList result = new ArrayList();
      
      // Returns null when the line has no entry for this cost center. If there are several
      // entries, only the first is read.
      if (!rs.next()) {
      	return null;
      }
      
      CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
      ccil.setCostCenter(new CostCenter(rs.getLong(1)));
      ccil.getCostCenter().setCode(rs.getString(2));
      ccil.getCostCenter().setDescription(rs.getString(3));
      ccil.setQuantity(rs.getDouble(4));
      ccil.setAmount(rs.getDouble(5));
      ccil.setOriginalAmount(rs.getDouble(6));
      ccil.setSystemUserID(rs.getLong(7));
      ccil.setTimestamp(rs.getTimestamp(8));
      
      return ccil;
   }
   catch (Exception e)
   {
       ExceptionHandlerServer.handle(e);
       return null;
   }
   finally {
     DbUtils.close(rs, stmt);
   }
  }

  @Override
  public CostCenterReport getCostCenterReportLine(long invoiceLineID, long costCenterID) throws ServerArchipelException {
   Connection con = Transaction.getConnection();
   PreparedStatement stmt = null;
   ResultSet rs = null;
   try
   {
  	 String sqlStatement = 
          "select CRI.COSTCENTER_LINK_ID, CC.CODE, CC.DESCRIPTION, CRI.QUANTITY, " +
          "CRI.YEAR, CRI.WEEK, CRI.SYSTEMUSER_ID, CRI.TIMESTAMP, CRI.AMOUNT, CRI.MINIMUMQTY, CRI.DELIVEREDQTY " +
          "from COSTREPORTINFO CRI, COSTCENTER CC " +
          "where CRI.INVOICELINE_ID = ? and CRI.COSTCENTER_LINK_ID = CC.COSTCENTER_ID " +
          "and CC.COSTCENTER_ID = ? ";
  	
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceLineID);
      stmt.setLong(2, costCenterID);
      rs = stmt.executeQuery();
      
      // Returns null when there is no cost report entry for this line and cost center. If there
      // are several, only the first is read.
      if (!rs.next()) {
      	return null;
      }
      
      CostCenterReport cri = new CostCenterReport();
      cri.setCostCenter(new CostCenter(rs.getLong(1)));
      cri.getCostCenter().setCode(rs.getString(2));
      cri.getCostCenter().setDescription(rs.getString(3));
      cri.setQuantity(rs.getDouble(4));
      cri.setYear(rs.getInt(5));
      cri.setWeek(rs.getInt(6));
      cri.setSystemUserID(rs.getLong(7));
      cri.setTimestamp(rs.getTimestamp(8));
      cri.setAmount(rs.getDouble(9));
      cri.setMinimumQty(rs.getDouble(10));
      cri.setDeliveredQty(rs.getDouble(11));
      
      return cri;
   }
   catch (Exception e)
   {
       ExceptionHandlerServer.handle(e);
       return null;
   }
   finally {
     DbUtils.close(rs, stmt);
   }
  }
  
}
