package obvatia.dal.billing;

import obvatia.bl.billing.DTOExportClieop03;
import obvatia.bl.billing.ExportAutomaticCollectionFileClieop03;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceHeader extends PDGenericInvoiceHeader implements IPDInvoiceHeader,
    IOpenAmountARTransaction {

  public final static int EXPORT_REGULAR_INVOICES_TO_HUTAX = 1;
  public final static int EXPORT_CONSOLIDATE_INVOICES_TO_HUTAX = 2;
  public final static int EXPORT_CREDIT_INVOICES_TO_HUTAX = 3;
  /**
   * A consolidated invoice is its own parent. Regular invoices have no parent and credit nothing,
   * and credit invoices have no parent but do point to a credited invoice.
   */
  private static final String CONDITION_FOR_CONSOLIDATED_INVOICES_TO_EXPORT_TO_HUTAX =
      "   and IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID \n";
  private static final String CONDITION_FOR_REGULAR_INVOICES_TO_EXPORT_TO_HUTAX =
      "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n" + "   and nvl(CREDITEDINVOICEHEADER_ID, 0"
          + ") = 0\n";
  private static final String CONDITION_FOR_CREDITED_INVOICES_TO_EXPORT_TO_HUTAX =
      "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n" + "   and nvl(IH.CREDITEDINVOICEHEADER_"
          + "ID, 0) > 0\n";
  private static final String SELECT_FIELDS_FOR_EXPORT_INVOICES_HU =
      "select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.ZIPCODE, IH.COUNTY"
          + ", IH.CITY, IH.STREET,IH.HOUSENUMBER, IH.INVOICEDATE, IH.STARTDATE, IH.ENDDATE, IH"
          + ".FINALIZATIONTIMESTAMP, IH.PAYTHISAMOUNT, IH.TOTALAMOUNTEXCLVAT, IH.ROUNDINGAMOUNT, "
          + "\n"
          + "\t\t\t\t\t\t\t\t(select V.TAXFULLFIMENTDATE from V_INVOICEHEADER_SMG V where V"
          + ".INVOICEHEADER_ID = IH.INVOICEHEADER_ID), CU.VATNUMBER, CU.LEGALNAME, (select C.CODE "
          + "from COUNTRY C where C.COUNTRY_ID = CU.COUNTRY_ID) CONTRYCODE,\n"
          + "\t\t\t\t\t\t\t\tCR.CODE CURRENCYCODE, CR.DECIMALS, CR.INVOICEAMOUNTDECIMALS, IH"
          + ".CREDITEDINVOICEHEADER_ID\n"
          + "  from INVOICEHEADER IH, BUSINESSUNIT BU, CUSTOMER CU, CURRENCY CR\n"
          + " where BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\n"
          + "   and IH.CURRENCY_ID = CR.CURRENCY_ID\n" + "   and IH.STATUS_ID = ?\n"
          + "   and IH.DOCUMENTTYPE = ? \n"
          + "   and IH.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID\n";
  private static final String LOAD_LINES_FOR_VERTEX_BCI_TAX_SELECT =
      "select IL.INVOICELINE_ID, ILP.INVOICELINE_ID, ILV.INVOICELINE_ID, ILEA.INVOICELINE_ID, IL"
          + ".LINENUMBER, IL.CODE, IL.AMOUNT, IL.INVOICELINETYPE_ID ";
  private static final String LOAD_LINES_FOR_VERTEX_BCI_TAX_SELECT_DISTRIBUTION =
      ", IL" + ".INVOICELINESUBTYPE, IL.PROCESSINGBUSINESSUNIT_ID, IL.ADJUSTEDAMOUNT, IL"
          + ".ADJUSTMENTREASON_ID,                   IL.EXTEND, IL.GENERATED, ILT.TAXTYPE, IL"
          + ".TAXGROUPCODE, IL.TURNOVERGROUP_ID, ILP.PRODUCT_LINK_ID, ILP.WEIGHINGCATEGORY_LINK_ID"
          + " ";
  private static final String LOAD_LINES_FOR_VERTEX_BCI_TAX_FROM_WHERE =
      "  from INVOICELINE IL" + "  left outer join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID"
          + " = IL.INVOICELINE_ID" + "  left outer join INVOICELINEVARIOUS ILV on ILV.INVOICELINE"
          + "_ID = IL.INVOICELINE_ID" + "  left outer join INVOICELINEEXCESSAMOUNT ILEA on ILEA"
          + ".INVOICELINE_ID = IL.INVOICELINE_ID" + "  join INVOICELINETYPE ILT on ILT"
          + ".INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID" + " where IL.INVOICEHEADER_ID = ?" + " "
          + "order by IL.LINENUMBER";
  private IPDStatus pdStatus;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  public PDInvoiceHeader() {
    super("SEQ_INVOICE_", 1);
  }

  @Override
  public void loadInfoForExportFIBU(final InvoiceHeader invoiceHeader)
      throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    final String sqlString = "SELECT reference FROM InvoiceHeader WHERE invoiceHeader_id = ?";
    try {
      con = Transaction.getConnection();
      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, invoiceHeader.getID());
      rs = stmt.executeQuery();
      // The reference is set only when a row exists and the column is not null. Otherwise the
      // invoice header keeps its current reference.
      if (rs.next()) {
        final BigDecimal ref = rs.getBigDecimal(1);
        if (!rs.wasNull()) {
          invoiceHeader.setReference(ref);
        }
      }
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public void loadInvoiceDateForExportFIBU(final InvoiceHeader invoiceHeader)
      throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    final String sqlString = "SELECT j.invoicedate FROM invoiceheader j WHERE j.invoiceheader_id "
        + "= ?";
    try {
      con = Transaction.getConnection();
      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, invoiceHeader.getID());
      rs = stmt.executeQuery();
      // If no row matches, the invoice date on the header stays as it was.
      if (rs.next()) {
        invoiceHeader.setInvoiceDate(rs.getDate(1));
      }
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public Date getInvoiceDateForRouteControlAndCustomer(final long routeControlID,
      final long customerID) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Date invoiceDate = null;
    final String sqlString = "SELECT ih.invoicedate FROM invoiceheader ih WHERE ih.routecontrol_id "
        + "= ? and ih.deltocustomer_link_id = ?";
    try {
      con = Transaction.getConnection();
      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, routeControlID);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();
      // Only the first row is used and the query has no ordering. If no row matches, null is
      // returned.
      if (rs.next()) {
        invoiceDate = rs.getDate(1);
      }
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return invoiceDate;
  }

  /*
   * Voorwaarden:
   * - Factuurbedrag exclusief btw > 0
   * - Factuur is niet al eerder geexporteerd (bij reSend juist wel)
   */
  @Override
  public void collectDataAndCallExportClieop03(final ExportAutomaticCollectionFileClieop03 exporter,
      final ArrayList selectedBUs, final java.util.Date fromInvoiceDate,
      final java.util.Date toInvoiceDate, long fromInvoiceNumber, long toInvoiceNumber,
      final boolean reSend) throws ServerArchipelException {
    final DTOExportClieop03 dto = new DTOExportClieop03();
    Connection con = null;
    PreparedStatement stmtHeader = null;
    PreparedStatement stmtInvoices = null;
    ResultSet rsHeader = null;
    ResultSet rsInvoices = null;
    String sqlStringHeader = null;
    String sqlStringInvoices = null;
    try {
      con = Transaction.getConnection();
      sqlStringInvoices =
          "select ihe.laundrybankinstitution_id, ih.invoiceheader_id, ih.paythisamount,ih" +
              ".documenttype" + ", ih.billtocustomername, ih.contactpersonname, ihc.name" + ", ih"
              + ".billtocustomernumber, ih.invoicenumber,\n" +
              "       ihe.bankaccount,\n" + "       (select elevenproof\n"
              + "          from bankinstitution\n"
              + "         where bankinstitution_id = ihe.bankinstitution_id),\n" + "       ih.city"
              + ",\n" +
              "       ibu.code, cb.bankaccount, cb.bankinstitution_id, cc.bankaccountnumber ," + " cc"
              + ".bankinstitution_id " + "  from invoiceheader          ih left outer join " +
              "invoiceheaderclient ihc on ihc.invoiceheader_id = ih.invoiceheader_id left outer "
              + "join clientbillinginfo cc on cc.client_id = ihc.client_link_id " + " ,       "
              + "customer               cu,\n" + "       customerbillinginfo    cb,\n"
              + "       bankinstitution        cbi,\n" + "       businessunit           ibu,\n"
              + "\t\t\t\tinvoiceheaderextrainfo ihe\n" + " where cu.customer_id = ih"
              + ".billtocustomer_link_id\n" + "   and cb.customer_id = ih.billtocustomer_link_id"
              + "\n" + "   and cbi.bankinstitution_id = cb.bankinstitution_id\n"
              + "   and ibu.businessunit_id = ih.invoicebusinessunit_id\n" +
              "\t\tand ih.invoiceheader_id = ihe.invoiceheader_id\n";
      // Business unit filters are added only for a non-null, non-empty list. Null or empty means
      // all business units.
      if (selectedBUs != null  && !selectedBUs.isEmpty()) {
        sqlStringInvoices = sqlStringInvoices + " and " + prepareConditionsForSqlInSplitted
            ("ih.invoicebusinessunit_id", selectedBUs.size());
      }
      if (fromInvoiceDate != null) {
        sqlStringInvoices = sqlStringInvoices + "   and ih.invoicedate >= ?\n";
      }
      if (toInvoiceDate != null) {
        sqlStringInvoices = sqlStringInvoices + "   and ih.invoicedate <= ?\n";
      }
      // Invoice number bounds are applied only when greater than 0, so 0 or a negative value means
      // no bound on that side.
      if (fromInvoiceNumber > 0) {
        sqlStringInvoices = sqlStringInvoices + "   and ih.invoicenumber >= ?\n";
      }
      if (toInvoiceNumber > 0) {
        sqlStringInvoices = sqlStringInvoices + "   and ih.invoicenumber <= ?\n";
      }
      sqlStringInvoices =
          sqlStringInvoices + "   and ih.documenttype in (?, ?)\n" + "   and ih.creditedinvoice"
              + "header_id is null\n" + "   and ih.totalamountexclvat > ?\n"
              + "   and (ih.parentinvoiceheader_id = ih.invoiceheader_id" + " or\n"
              + "       ih.parentinvoiceheader_id is null)\n" + "   and ih.status_id = ?\n"
              + "   and ih.exportclieop03 is " + (reSend ? "not" : "") + " null\n"
              + "   and ihe.paymenttype = ?\n" + "   and exists (select 1 from artransaction " +
              "art where art.invoiceheader_id = ih.invoiceheader_id and art.exportstatus = ?)\n" +
              "   order by ih.invoicenumber";
      // The column walk below depends on this exact select order: 1 laundry bank institution, 2
      // invoice id, 3 pay amount, 4 document type, 5 bill-to name, 6 contact person, 7 client
      // name, 8 customer number, 9 invoice number, 10 bank account, 11 eleven-proof flag, 12 city,
      // 13 business unit code, 14-15 customer billing account and institution, 16-17 client
      // billing account and institution. Adding or moving a column means adjusting every rsIdx
      // step in both row loops.
      stmtInvoices = con.prepareStatement(sqlStringInvoices, ResultSet.TYPE_SCROLL_INSENSITIVE,
          ResultSet.CONCUR_READ_ONLY);

      // Parameters must be bound in the same order the conditions were appended above. These are
      // the optional business units, dates and invoice numbers, then the fixed trailing conditions
      // in their own order.
      int index = 1;
      if (selectedBUs != null && !selectedBUs.isEmpty()) {
        for (final BusinessUnit bu : (ArrayList<BusinessUnit>) selectedBUs) {
          stmtInvoices.setLong(index++, bu.getID());
        }
      }
      if (fromInvoiceDate != null) {
        stmtInvoices.setDate(index++, new Date(fromInvoiceDate.getTime()));
      }
      if (toInvoiceDate != null) {
        stmtInvoices.setDate(index++, new Date(toInvoiceDate.getTime()));
      }
      if (fromInvoiceNumber > 0) {
        stmtInvoices.setLong(index++, fromInvoiceNumber);
      }
      if (toInvoiceNumber > 0) {
        stmtInvoices.setLong(index++, toInvoiceNumber);
      }
      // Document types 1 and 3 fill the "in (?, ?)" condition, and 0 is the lower bound for the
      // total excluding VAT. Invoices with a zero or negative amount are therefore never
      // collected.
      stmtInvoices.setInt(index++, 1);
      stmtInvoices.setInt(index++, 3);
      stmtInvoices.setInt(index++, 0);

      // The settled status is looked up by its unique type and code, so its id comes from the
      // status table and is not fixed here.
      final Status settled = new Status();
      settled.setStatusType("IN");
      settled.setCode("2");
      pdStatus.loadByUniqueIndex(settled);

      // The settled status id, then 6 for the payment type, then 2 for the AR transaction export
      // status. This order matches the end of the query.
      stmtInvoices.setLong(index++, settled.getID());
      stmtInvoices.setInt(index++, 6);

      stmtInvoices.setInt(index++, 2);
      rsInvoices = stmtInvoices.executeQuery();

      int units = 0;
      try {
        // getRowCount runs on the same result set before any row is read, which is why the
        // statement is created scroll-insensitive. A failure here only leaves the progress count
        // at 0 and does not stop the export.
        units = this.getRowCount(rsInvoices);
      } catch (final SQLException ex) {
        ExceptionHandlerServer.handle(ex);
      }
      // The progress bar is capped at 99999 units; larger batches still export every row.
      exporter.getProxyPL().setNoOfUnitsBar(Math.min(units, 99999));

      if (rsInvoices.next()) {
        // The day sequence is one above the highest sequence of today's batches. For example, two
        // batches today with sequences 1 and 2 give 3, and no batch today gives 1 through nvl.
        sqlStringHeader =
            "select nvl(max(cb.sequencenumber), 0) + 1\n" + "  from clieop03batch cb\n"
                + " where trunc(cb.creationdate) = trunc(?)";
        stmtHeader = con.prepareStatement(sqlStringHeader);
        stmtHeader.setDate(1, new Date(new java.util.Date().getTime()));
        rsHeader = stmtHeader.executeQuery();
        if (rsHeader.next()) {
          dto.setDaySequenceNo(rsHeader.getInt(1));
        }
        stmtHeader.close();

        sqlStringHeader =
            "select bi.laundrybankaccount, elevenproof\n" + "  from bankinstitution bi\n" +
                " where bi.bankinstitution_id = ?";
        stmtHeader = con.prepareStatement(sqlStringHeader);
        // The laundry bank account for the whole file is taken from the first invoice's laundry
        // bank institution (column 1). Later rows do not change it.
        stmtHeader.setLong(1, rsInvoices.getLong(1));
        rsHeader = stmtHeader.executeQuery();
        final boolean hasNext = rsHeader.next();
        if (hasNext) {
          dto.setLaundryBankAccount(rsHeader.getString(1));
          dto.setElevenProofBankInstitution("Y".equalsIgnoreCase(rsHeader.getString(2)));
        }
        stmtHeader.close();

        sqlStringHeader =
            "select cu.code, cu.invoiceamountdecimals\n" + "  from businessunit bu, plant pl, " +
                "country co, currency cu\n" + " where pl.plant_id = bu.plant_id\n"
                + "   and co.country_id = pl.country_id\n" + "   and cu.currency_id = co.defaultcu" +
                "rrency_id\n" + "   and bu.businessunit_id = ?";
        stmtHeader = con.prepareStatement(sqlStringHeader);
        // The currency comes from the default currency of the country of the current session's
        // business unit, not from the invoices. Its decimals are also passed to the closing lines.
        stmtHeader.setLong(1, this.getSession().getCurrentBusinessUnit().getID());
        rsHeader = stmtHeader.executeQuery();
        if (rsHeader.next()) {
          dto.setCurrencyCode(rsHeader.getString(1));
          dto.setInvoiceAmountDecimals(rsHeader.getInt(2));
        }
        stmtHeader.close();

        sqlStringHeader =
                "select rpad(bu.description, 35, ' ')\n" + "from businessunit bu \n"
                        + "where bu.businessunit_id = ?";
        stmtHeader = con.prepareStatement(sqlStringHeader);
        stmtHeader.setLong(1, this.getSession().getCurrentBusinessUnit().getID());
        rsHeader = stmtHeader.executeQuery();
        if (rsHeader.next()) {
          dto.setOriginator(rsHeader.getString(1));
        }

        // If the header file cannot be created, the method returns before any invoice is exported
        // or closing lines are written.
        if (!exporter.createAndWriteHeaderFile(dto)) {
          return;
        }

        // The first row is read apart from the loop so the batch header is written only when at
        // least one invoice matches; with no rows nothing is written, not even closing lines. Its
        // fields must be read exactly as in the while loop below, so change both together.
        int rsIdx = 2;
        dto.setInvoiceHeaderID(rsInvoices.getLong(rsIdx++));
        dto.setPayThisAmount(rsInvoices.getDouble(rsIdx++));
        // Document type 3 marks a client invoice. Its name comes from the contact person (column
        // 6), or from the client name (column 7) when the contact is null. Other invoices use the
        // bill-to name (column 5). Every path leaves rsIdx at 8.
        dto.setClientInvoice(3 == rsInvoices.getInt(rsIdx++));
        if (dto.isClientInvoice()) {
          rsIdx++;
          dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
          if (rsInvoices.wasNull()) {
            dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
          } else {
            rsIdx++;
          }
        } else {
          dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
          rsIdx++;
          rsIdx++;
        }
        dto.setBillToCustomerNumber(rsInvoices.getLong(rsIdx++));
        dto.setInvoiceNumber(rsInvoices.getLong(rsIdx++));
        dto.setBankAccount(rsInvoices.getString(rsIdx++));
        dto.setElevenProofCustomerBillInfo("Y".equalsIgnoreCase(rsInvoices.getString(rsIdx++)));
        dto.setCustomerCity(rsInvoices.getString(rsIdx++));
        dto.setInvoiceBUCode(rsInvoices.getString(rsIdx++));
        // Client invoices skip the customer billing columns 14-15 and read the client billing
        // columns 16-17, so both kinds end up filling the same dto fields.
        if (dto.isClientInvoice()) {
          rsIdx++;
          rsIdx++;
        }
        dto.setCustomerBillingInfoBankAccount(rsInvoices.getString(rsIdx++));
        dto.setCustomerBillingInfoBankInstitutionID(rsInvoices.getLong(rsIdx++));
        rsIdx++;

        exporter.exportInvoice(dto);
      }

      while (rsInvoices.next()) {
        int rsIdx = 2;
        dto.setInvoiceHeaderID(rsInvoices.getLong(rsIdx++));
        dto.setPayThisAmount(rsInvoices.getDouble(rsIdx++));
        dto.setClientInvoice(3 == rsInvoices.getInt(rsIdx++));
        if (dto.isClientInvoice()) {
          rsIdx++;
          dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
          if (rsInvoices.wasNull()) {
            dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
          } else {
            rsIdx++;
          }
        } else {
          dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
          rsIdx++;
          rsIdx++;
        }
        dto.setBillToCustomerNumber(rsInvoices.getLong(rsIdx++));
        dto.setInvoiceNumber(rsInvoices.getLong(rsIdx++));
        dto.setBankAccount(rsInvoices.getString(rsIdx++));
        dto.setElevenProofCustomerBillInfo("Y".equalsIgnoreCase(rsInvoices
            .getString(rsIdx++)));
        dto.setCustomerCity(rsInvoices.getString(rsIdx++));
        dto.setInvoiceBUCode(rsInvoices.getString(rsIdx++));
        if (dto.isClientInvoice()) {
          rsIdx++;
          rsIdx++;
        }
        dto.setCustomerBillingInfoBankAccount(rsInvoices.getString(rsIdx++));
        dto.setCustomerBillingInfoBankInstitutionID(rsInvoices.getLong(rsIdx++));
        rsIdx++;

        // A false result stops the export at once, and the closing lines are then not written. The
        // dto is reused for every row, so each field must be set again on every pass.
        if (!exporter.exportInvoice(dto)) {
          return;
        }

      }
      exporter.writeClosingLines(dto.getInvoiceAmountDecimals());

    } catch (final RuntimeException re) {
      throw re;
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Each resource is closed separately with a null check, because the method can stop at any
      // step. A failure while closing is handed to the exception handler and is not rethrown.
      try {
        if (rsHeader != null) {
          rsHeader.close();
        }
        if (stmtHeader != null) {
          stmtHeader.close();
        }
        if (rsInvoices != null) {
          rsInvoices.close();
        }
        if (stmtInvoices != null) {
          stmtInvoices.close();
        }
      } catch (final Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

}
