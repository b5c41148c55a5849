/*
 * Reads and writes invoice header rows and their related tables through plain JDBC, taking the
 * connection from Transaction.getConnection() and closing only statements and result sets. Most
 * methods share one shape: build the SQL text, add optional clauses chosen by arguments or system
 * settings, bind parameters in the exact order their placeholders appear, map result columns by
 * position into InvoiceHeader objects or DTOs, and pass exceptions to ExceptionHandlerServer.
 * Status ids come from appServerCache or pdStatus by type and code, and module flags and integer
 * settings come from systemSettingsAndModulesMgr. Several groups work together. The Clieop03
 * export feeds an exporter row by row, the HU tax export shares one query builder and one row
 * mapper, and the oldest-settled-date query and its binder are also reused by a customer update.
 */
package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.DTOExportClieop03;
import obvatia.bl.billing.ExportAutomaticCollectionFileClieop03;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.CharacteristicCode;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.dto.billing.DTORebillSalesNote;
import obvatia.dto.ra.InvoiceForRouteStopDTO;
import obvatia.dto.ws.cardconnect.StatementAmountsDTO;
import obvatia.dto.ws.taxhu.DTOCreditedInvoiceInfo;
import obvatia.dto.ws.taxhu.DTOCustomerInfo;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceHeader extends PDGenericInvoiceHeader implements IPDInvoiceHeader,
    IOpenAmountARTransaction {

  /**
   * These three values are the invoiceType codes that getSQLStringInvoicesForHUTaxExport switches
   * on. Code 1 filters headers with no parent and no credited header, 2 filters headers that are
   * their own parent, and 3 filters headers with no parent that credit another header.
   * mapResultSetInvoicesForExportHU loads the credited invoice only for 3.
   */
  public final static int EXPORT_REGULAR_INVOICES_TO_HUTAX = 1;
  public final static int EXPORT_CONSOLIDATE_INVOICES_TO_HUTAX = 2;
  public final static int EXPORT_CREDIT_INVOICES_TO_HUTAX = 3;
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
  /**
   * Used by collectDataAndCallExportClieop03 to fill a Status of type IN and code 2 with its id
   * through loadByUniqueIndex, so it has to be set before that export runs.
   */
  private IPDStatus pdStatus;
  /**
   * Supplies the module flags (VERTEXTAX, ROUTESORTING, UNFCUSTOM), the integer settings
   * ELECTRONICPAYINVSTATUS and ROUTECODECHECK, and the US tax-definition check. These decide which
   * SQL fragments are added and which columns are read.
   */
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  public PDInvoiceHeader() {
    super("SEQ_INVOICE_", 1);
  }

  /**
   * Copies the REFERENCE column onto the given header. The wasNull check stops a NULL reference
   * from overwriting what the header already holds, and a missing row also leaves it unchanged.
   * Errors are passed to ExceptionHandlerServer.handle.
   */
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

  /**
   * Sets the header's invoice date from the row with its id. A missing row leaves the date as it
   * was, while a NULL column sets it to null because getDate returns null for SQL NULL.
   */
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
      if (rs.next()) {
        invoiceHeader.setInvoiceDate(rs.getDate(1));
      }
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Returns the invoice date of the first header found for this route control and del-to customer
   * pair. It returns null when nothing matches or an error was handled. There is no ORDER BY, so
   * when several headers share the pair the database decides which date comes back.
   */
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
    // Selects invoices for direct debit and drives the exporter. The exporter gets the batch
    // header once, then the same DTO refilled for each invoice, then the closing lines. The header
    // is written only when at least one invoice qualifies, and a false from
    // createAndWriteHeaderFile stops before any invoice is exported. Inside the loop, a false from
    // exportInvoice stops the remaining rows. Runtime exceptions are rethrown unchanged, while
    // checked ones go to the handler.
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
      // Result columns by position: 1 laundry bank institution id, 2 header id, 3 pay-this amount,
      // 4 document type, 5 bill-to name, 6 contact person, 7 client name, 8 bill-to number, 9
      // invoice number, 10 extra-info bank account, 11 eleven-proof flag, 12 city, 13 business
      // unit code, 14-15 customer billing account and institution, 16-17 client billing account
      // and institution. The two outer joins keep invoices that have no client row, whose client
      // columns are then NULL.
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
      // Optional filters are appended in a fixed order: business units, from date, to date, from
      // number, to number. The binding block below must follow the same order because placeholders
      // are positional.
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
      // An invoice number bound of zero or less means no bound, so neither end of the number range
      // can be set to 0.
      if (fromInvoiceNumber > 0) {
        sqlStringInvoices = sqlStringInvoices + "   and ih.invoicenumber >= ?\n";
      }
      if (toInvoiceNumber > 0) {
        sqlStringInvoices = sqlStringInvoices + "   and ih.invoicenumber <= ?\n";
      }
      // This is the fixed tail of the filter. reSend flips the EXPORTCLIEOP03 test: a normal run
      // takes only invoices with no export stamp, and a resend takes only stamped ones. Only
      // headers that are their own parent or have no parent are taken, so consolidated children
      // are never collected on their own.
      sqlStringInvoices =
          sqlStringInvoices + "   and ih.documenttype in (?, ?)\n" + "   and ih.creditedinvoice"
              + "header_id is null\n" + "   and ih.totalamountexclvat > ?\n"
              + "   and (ih.parentinvoiceheader_id = ih.invoiceheader_id" + " or\n"
              + "       ih.parentinvoiceheader_id is null)\n" + "   and ih.status_id = ?\n"
              + "   and ih.exportclieop03 is " + (reSend ? "not" : "") + " null\n"
              + "   and ihe.paymenttype = ?\n" + "   and exists (select 1 from artransaction " +
              "art where art.invoiceheader_id = ih.invoiceheader_id and art.exportstatus = ?)\n" +
              "   order by ih.invoicenumber";
      // Created as a scrollable, read-only result set so the row count can be taken before the
      // rows are read.
      stmtInvoices = con.prepareStatement(sqlStringInvoices, ResultSet.TYPE_SCROLL_INSENSITIVE,
          ResultSet.CONCUR_READ_ONLY);

      // Binding runs left to right: one id per selected business unit, then the optional dates and
      // numbers, then six fixed values. These are document types 1 and 3, the minimum amount 0,
      // the settled status id, payment type 6 and AR export status 2. Example: two units and only
      // a from date put the units at 1-2, the date at 3 and the fixed values at 4-9.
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
      stmtInvoices.setInt(index++, 1);
      stmtInvoices.setInt(index++, 3);
      stmtInvoices.setInt(index++, 0);

      // The settled status is looked up by type IN and code 2, so the value bound is the id stored
      // for that pair rather than the code itself.
      final Status settled = new Status();
      settled.setStatusType("IN");
      settled.setCode("2");
      pdStatus.loadByUniqueIndex(settled);

      stmtInvoices.setLong(index++, settled.getID());
      stmtInvoices.setInt(index++, 6);

      stmtInvoices.setInt(index++, 2);
      rsInvoices = stmtInvoices.executeQuery();

      // A failed row count is only handled; units stays 0 and the export still goes on.
      int units = 0;
      try {
        units = this.getRowCount(rsInvoices);
      } catch (final SQLException ex) {
        ExceptionHandlerServer.handle(ex);
      }
      // The progress bar is capped at 99999 units. For example, 150000 qualifying invoices set it
      // to 99999, while 120 set it to 120.
      exporter.getProxyPL().setNoOfUnitsBar(Math.min(units, 99999));

      // The first row is handled separately because the batch header depends on it. The laundry
      // bank institution is read from this invoice's column 1, so every invoice in the run shares
      // the first invoice's laundry bank account in the header.
      if (rsInvoices.next()) {
        // The day sequence number is one more than the highest sequence of Clieop03 batches
        // created today. With no batch yet today nvl yields 0, so the first batch of a day gets 1
        // and the third gets 3.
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

        // The eleven-proof flag is true only for 'Y' in either case. A missing bank institution
        // row leaves both DTO fields unset.
        sqlStringHeader =
            "select bi.laundrybankaccount, elevenproof\n" + "  from bankinstitution bi\n" +
                " where bi.bankinstitution_id = ?";
        stmtHeader = con.prepareStatement(sqlStringHeader);
        stmtHeader.setLong(1, rsInvoices.getLong(1));
        rsHeader = stmtHeader.executeQuery();
        final boolean hasNext = rsHeader.next();
        if (hasNext) {
          dto.setLaundryBankAccount(rsHeader.getString(1));
          dto.setElevenProofBankInstitution("Y".equalsIgnoreCase(rsHeader.getString(2)));
        }
        stmtHeader.close();

        // Currency code and invoice amount decimals come from the default currency of the country
        // of the session business unit's plant, not from the invoices. The decimals are passed to
        // writeClosingLines at the end.
        sqlStringHeader =
            "select cu.code, cu.invoiceamountdecimals\n" + "  from businessunit bu, plant pl, " +
                "country co, currency cu\n" + " where pl.plant_id = bu.plant_id\n"
                + "   and co.country_id = pl.country_id\n" + "   and cu.currency_id = co.defaultcu" +
                "rrency_id\n" + "   and bu.businessunit_id = ?";
        stmtHeader = con.prepareStatement(sqlStringHeader);
        stmtHeader.setLong(1, this.getSession().getCurrentBusinessUnit().getID());
        rsHeader = stmtHeader.executeQuery();
        if (rsHeader.next()) {
          dto.setCurrencyCode(rsHeader.getString(1));
          dto.setInvoiceAmountDecimals(rsHeader.getInt(2));
        }
        stmtHeader.close();

        // The originator is the session business unit's description, right-padded by rpad with
        // spaces to exactly 35 characters. rpad also cuts longer descriptions down to 35.
        sqlStringHeader =
                "select rpad(bu.description, 35, ' ')\n" + "from businessunit bu \n"
                        + "where bu.businessunit_id = ?";
        stmtHeader = con.prepareStatement(sqlStringHeader);
        stmtHeader.setLong(1, this.getSession().getCurrentBusinessUnit().getID());
        rsHeader = stmtHeader.executeQuery();
        if (rsHeader.next()) {
          dto.setOriginator(rsHeader.getString(1));
        }

        // If the header cannot be created nothing else is written, and the result sets are still
        // closed in finally.
        if (!exporter.createAndWriteHeaderFile(dto)) {
          return;
        }

        // Reading starts at column 2 because column 1 was only needed for the header. For a client
        // invoice (document type 3) the index skips the bill-to name at 5 and takes the contact
        // person at 6; if that is NULL it takes the client name at 7, otherwise it skips 7. A
        // non-client invoice takes the bill-to name at 5 and skips 6 and 7. Both paths reach
        // column 8, the bill-to number.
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
        dto.setElevenProofCustomerBillInfo("Y".equalsIgnoreCase(rsInvoices.getString(rsIdx++)));
        dto.setCustomerCity(rsInvoices.getString(rsIdx++));
        dto.setInvoiceBUCode(rsInvoices.getString(rsIdx++));
        // After the business unit code the index is 14. Client invoices skip 14 and 15 and read
        // the client billing account and institution at 16 and 17, while other invoices read the
        // customer billing ones at 14 and 15. The final increment does not change any later read.
        if (dto.isClientInvoice()) {
          rsIdx++;
          rsIdx++;
        }
        dto.setCustomerBillingInfoBankAccount(rsInvoices.getString(rsIdx++));
        dto.setCustomerBillingInfoBankInstitutionID(rsInvoices.getLong(rsIdx++));
        rsIdx++;

        // Exports the first invoice; the loop below continues from the second row.
        exporter.exportInvoice(dto);
      }

      // Repeats the same column walk for each further invoice. The single DTO is reused, and every
      // field read here is set again on each row, so no value carries over from the previous
      // invoice.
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

        // A false from the exporter ends the run early and skips writeClosingLines.
        if (!exporter.exportInvoice(dto)) {
          return;
        }

      }
      // Closing lines are written whether or not any invoice qualified.
      exporter.writeClosingLines(dto.getInvoiceAmountDecimals());

    } catch (final RuntimeException re) {
      throw re;
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Each resource is closed on its own. stmtHeader holds only the last header query, since the
      // earlier three were closed right after use.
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


    /**
     * Updates invoice header exportclieop03 date
     * 
     * @param invoiceHeaderID InvoiceHeader id of invoice header
     * @throws ServerArchipelException
     */
        @Override
        public void updateExportClieop03(long invoiceHeaderID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        String sqlString = "update invoiceheader set exportclieop03 = ? where invoiceheader_id = ?";

        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            stmt.setDate(1, new java.sql.Date(new java.util.Date().getTime()));
            stmt.setLong(2, invoiceHeaderID);
            stmt.executeUpdate();
        } catch (Exception e) { // NOSONAR
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Checks an invoice number against the given customer.
     * Returns 1 if the invoice is not found, 2 if the customer is neither its bill-to nor its del-to customer,
     * 0 if the invoice is settled and 3 otherwise.
     */
    @Override
    public int checkInvoiceNumber(long invoiceNumber, long customerID) throws ServerArchipelException {
        // Only document types 1 and 3 are searched, and only the first matching row is examined.
        // The customer check runs before the status check, so a customer who is neither bill-to
        // nor del-to gets 2 even for a settled invoice. A handled exception falls through to the
        // final return of 0, the same value as settled.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = "select invh.invoiceheader_id,\n" + "       invh.invoicedate ,\n" + "       invh.billtocustomer_link_id,\n" + "       invh.deltocustomer_link_id,\n" + "       invh.status_id\n"
                + "from invoiceheader invh \n" + "where (invh.documenttype = 1 or invh.documenttype = 3)\n" + "and invh.invoicenumber = ?";
        long statusSettledInvoiceID = 0;
        long billtoCustomer, deltoCustomer;
        long statusID;
        // Get the settled invoice status id
        statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", getSession().getLocale());

        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, invoiceNumber);
            rs = stmt.executeQuery();
            // Invoice not found
            if (!rs.next()) {
                return 1;
            } else {
                // invoice exists get the data
                billtoCustomer = rs.getLong(3);
                deltoCustomer = rs.getLong(4);
                statusID = rs.getLong(5);

            }
            // is he neither billto nor delto customer?
            if (billtoCustomer != customerID && deltoCustomer != customerID) {
                return 2;
            }
            // Is the invoice settled
            if (statusID == statusSettledInvoiceID) {
                return 0;
            }
            return 3;
        } catch (Exception e) { // NOSONAR
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }
    
    /** Loads the acceptgiro code line of the invoice header
     * 
     * @param invoiceHeaderID
     * @throws ServerArchipelException 
     */
        @Override
        public String loadInvoiceInfoForExportAspect4(long invoiceHeaderID) throws ServerArchipelException {
        // Returns an empty string instead of null when there is no extra-info row, the column is
        // NULL, or an error was handled.
        Connection con = null;
        PreparedStatement stmtIHE = null;
        ResultSet rsIHE = null;
        String sqlStringIHE = null;
        String ret = "";

        try {
            con = Transaction.getConnection();
            sqlStringIHE = "SELECT IHE.ACCEPTGIROCODELINE FROM INVOICEHEADEREXTRAINFO IHE WHERE IHE.INVOICEHEADER_ID = ? ";

            stmtIHE = con.prepareStatement(sqlStringIHE);
            stmtIHE.setLong(1, invoiceHeaderID);
            rsIHE = stmtIHE.executeQuery();
            if (rsIHE.next()) {
                ret = rsIHE.getString(1);
                if (ret == null) {
                    ret = "";
                }
            }
        } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rsIHE != null) {
                    rsIHE.close();
                }
                if (stmtIHE != null) {
                    stmtIHE.close();
                }
            } catch (Exception e) { // NOSONAR
                        ExceptionHandlerServer.handle(e);
            }
        }
        return ret;
    }
    
    /**
     * Updates payment terms description for invoice with specified id 
     * 
     * @param invoiceHeaderID header identifier
     * @param invoiceNumber actual invoice number to appear on description
     * @throws ServerArchipelException
     */
        @Override
        public void updateInvHeaderPaymentTermsDescWithInvoiceNo(long invoiceHeaderID, long invoiceNumber) throws ServerArchipelException {
        // Reads the payment terms text, replaces the placeholders [0], [-999] and [INV-NO] with
        // the invoice number, replaces any literal text null with a dash, and writes the result
        // back. Example: 'Pay invoice [INV-NO] within 14 days' with number 5012 becomes 'Pay
        // invoice 5012 within 14 days'. The null replacement also applies to that word inside
        // ordinary text.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = "select ihei.paymenttermsdescription\n" + "  from invoiceheaderextrainfo ihei\n" + " where ihei.invoiceheader_id = ?";

        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            String paymentTermsDesc = "";
            if (rs.next()) {
                paymentTermsDesc = rs.getString(1);
            }
            if (paymentTermsDesc != null) {
                paymentTermsDesc = paymentTermsDesc.replace("[0]", String.valueOf(invoiceNumber));
                paymentTermsDesc = paymentTermsDesc.replace("[-999]", String.valueOf(invoiceNumber));
                paymentTermsDesc = paymentTermsDesc.replace("[INV-NO]", String.valueOf(invoiceNumber));
                paymentTermsDesc = paymentTermsDesc.replace("null", "-");
            }

            // The select's resources are closed before stmt is reassigned to the update, so only
            // the update statement is left for finally.
            DbUtils.close(rs, stmt);
            // With no row the text stays empty and the update is skipped. A NULL column skips the
            // replacements but is not equal to the empty string, so the update runs and writes
            // NULL back.
            if (!"".equals(paymentTermsDesc)) {
                sqlString = "update invoiceheaderextrainfo ihei\n" + "    set ihei.paymenttermsdescription = ?\n" + "  where ihei.invoiceheader_id = ?";

                stmt = con.prepareStatement(sqlString);
                stmt.setString(1, paymentTermsDesc);
                stmt.setLong(2, invoiceHeaderID);
                stmt.executeUpdate();


            }

        } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Updates the state of invoice headers fo showing on the web
     */
        @Override
        public void updateInvoiceHeadersForShowOnWeb(ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
        // One prepared statement is reused for every header, with all five parameters rebound each
        // time. A user id of zero or less is stored as NULL. When an update touches no row, the
        // SQLException thrown here goes to the handler and the remaining headers in the list are
        // not updated.
        String sqlUpdate = "UPDATE invoiceheader SET showonweb = ?, emailstatus = ? ,  showonwebsystemuser_id = ?, showonwebtimestamp = ? WHERE invoiceheader_id = ? ";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlUpdate);
            for (InvoiceHeader ih : invoiceHeaders) {
                stmt.setInt(1, ih.getShowOnWeb());
                stmt.setInt(2, ih.getEmailStatus());
                if (ih.getShowOnWebSystemUserId() > 0) {
                    stmt.setLong(3, ih.getShowOnWebSystemUserId());
                } else {
                    stmt.setNull(3, java.sql.Types.NUMERIC);
                }
                stmt.setTimestamp(4, ih.getShowOnWebTimestamp());
                stmt.setLong(5, ih.getID());
    
                int r = stmt.executeUpdate();
                if (r == 0) {
                    throw new SQLException();
                }
            }
    
        } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Updates the state of an invoice header fo showing on the web
     */
        @Override
        public void updateInvoiceHeadersForShowOnWeb(InvoiceHeader ih) throws ServerArchipelException {
        // Unlike the list version, this leaves EMAILSTATUS untouched and does not treat a missing
        // row as an error.
        String sqlUpdate = "update INVOICEHEADER set SHOWONWEB = ?, SHOWONWEBSYSTEMUSER_ID = ?, SHOWONWEBTIMESTAMP = ? where INVOICEHEADER_ID = ? ";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlUpdate);
                int idx = 1;

                stmt.setInt(idx++, ih.getShowOnWeb());
                if (ih.getShowOnWebSystemUserId() > 0) {
                    stmt.setLong(idx++, ih.getShowOnWebSystemUserId());
                } else {
                    stmt.setNull(idx++, java.sql.Types.NUMERIC);
                }
                stmt.setTimestamp(idx++, ih.getShowOnWebTimestamp());
                stmt.setLong(idx, ih.getID());
                stmt.executeUpdate();
        } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Gets last Customer Invoiced Billing Date for replacement invoices.
     * 
     * @param customerID
     * @return
     * @throws ServerArchipelException
     */
        @Override
        public Date getLastCustomerInvoicedBillingDateforReplacement(long customerID) throws ServerArchipelException {
        // Finds the latest invoice date among unsettled or settled headers of the del-to customer
        // with document type 1, invoice type 1 and invoice frequency 0 that have at least one
        // extended line of type 7. The two status ids are written into the SQL text as numbers
        // rather than bound. MAX always returns one row, so null comes back when nothing matches.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date lastCustomerBillingDate = null;
        long statusUnSettled = appServerCache.getStatusID("IN", "1", getSession().getLocale());
        long statusSettled = appServerCache.getStatusID("IN", "2", getSession().getLocale());
        String sqlString = "SELECT MAX(IH.INVOICEDATE)\n" + "  FROM INVOICEHEADER IH, INVOICELINE IL\n" + " WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" + "   AND IH.STATUS_ID in ( " + statusUnSettled + ", "
                + statusSettled + ") \n" + "   AND IH.DOCUMENTTYPE = 1\n" + "   AND IH.INVOICETYPE = 1\n" + "   AND IH.INVOICEFREQUENCY_ID = 0\n" + "   AND IL.INVOICELINETYPE_ID = 7\n"
                + "   AND IL.EXTEND = 'Y' \n" + "   AND IH.DELTOCUSTOMER_LINK_ID = ?\n";

        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                lastCustomerBillingDate = rs.getDate(1);
            }

        } catch (Exception e) { // NOSONAR the exception is intentionally dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lastCustomerBillingDate;
    }
    /**
     * Checks if a list of route controls are used in InvoiceHeader.
     * 
     * @param routeControls
     * @return the number of invoices with the given route controls
     * @throws ServerArchipelException
     */
        @Override
        public int getNumberOfInvoicesForRoutes(List<Long> routeControls) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Builds the IN list in the SQL text: each id gets a trailing comma, then the last comma
        // is cut off before the closing bracket. Example: ids 10 and 20 give '(10,20,' and then
        // '(10,20)'. The list has to hold at least one id, because otherwise only the bracket
        // follows IN.
        String sqlString = "select count(*) from INVOICEHEADER IH where IH.ROUTECONTROL_ID in ";
        try {
            //Create a string with comma separated data
            StringBuilder routeControlsWhereSql = new StringBuilder("(");
            for (Long routeControl : routeControls) {
                ABSStringUtils.concatenateStringsToStringBuilder(routeControlsWhereSql, routeControl + ",");
            }
            //delete the last comma and close ")" the where clause string
            sqlString += routeControlsWhereSql.toString().substring(0, routeControlsWhereSql.length()-1) + ")";

            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch (Exception e) { // NOSONAR the exception is intentionally dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }
    
    /**
     * Checks if the customer has non-cancelled direct invoices on the given invoice date.
     * 
     * @param customerID
     * @param invoiceDate
     * @return true if at least one such invoice exists
     * @throws ServerArchipelException
     */
        @Override
        public boolean hasDirectInvoicesForNonBusinessDay(long customerID, Date invoiceDate) throws ServerArchipelException {
            // Counts the customer's del-to headers with invoice frequency 0, dated exactly on the
            // given date, whose status is not the cancelled one. The CUSTOMER join only requires
            // that the customer row exists. Only SQLException is caught here.
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            String sqlStatement = null;
            boolean result = false;
    
            try {
                // Get the cancelled invoice status id
                long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", getSession().getLocale());
    
                sqlStatement = "SELECT count(1) FROM INVOICEHEADER IH, CUSTOMER C WHERE IH.DELTOCUSTOMER_LINK_ID = C.CUSTOMER_ID AND IH.INVOICEFREQUENCY_ID = ? AND IH.STATUS_ID <> ? AND C.CUSTOMER_ID = ? AND IH.INVOICEDATE = ? ";
    
                stmt = con.prepareStatement(sqlStatement);
                int i = 1;
                stmt.setInt(i++, 0);
                stmt.setLong(i++, statusCancelledInvoiceID);
                stmt.setLong(i++, customerID);
                stmt.setDate(i++, invoiceDate);
                rs = stmt.executeQuery();
                rs.next();
                result = rs.getInt(1) > 0;
    
            } catch (SQLException e) { // NOSONAR
                        ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
            return result;
        }
    
    
    /** Process loss for pool customer items.
     * 
     * @throws SQLException
     */
        @Override
        public int processLossForPoolItems(long plantProcessId) throws SQLException {

        // Calls the function lossforpoolprocess in pack_lossforpool with the plant process id and
        // returns its numeric result. An SQLException from the call is not caught and reaches the
        // caller; only a failure while closing is logged.
        Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        int processingResult = 0;
        try {
            //Prepare the statement
            stmt = conn.prepareCall("{? = call pack_lossforpool.lossforpoolprocess(?)}");
            stmt.registerOutParameter(1, java.sql.Types.NUMERIC);
            stmt.setLong(2, plantProcessId);
            stmt.execute();

            processingResult = stmt.getInt(1);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) { // NOSONAR
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        return processingResult;
    }
    
    /** Process/Export Web Sales customer items.
     * 
     * @param isImportProcess - the isImportProcess parameter shows what is being run.
     * @param plantProcessId plantprocess identifier
     * @throws SQLException
     */
        @Override
        public int processWmuWebSales(boolean isImportProcess, long plantProcessId) throws SQLException {

        // Picks the import or export function of pack_webinterface_wmu from the flag. The name is
        // always one of two fixed words, so no caller text enters the call string. As in
        // processLossForPoolItems, call errors propagate as SQLException.
        Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;
        int processingResult = 0;

        try {
            // Prepare the statement
            String procedure = "export";
            if (isImportProcess) {
                procedure = "import";
            }
            stmt = conn.prepareCall("{? = call pack_webinterface_wmu." + procedure + "(?)}");
            stmt.registerOutParameter(1, java.sql.Types.NUMERIC);
            stmt.setLong(2, plantProcessId);
            stmt.execute();

            processingResult = stmt.getInt(1);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) { // NOSONAR
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        return processingResult;
    }
    
    @Override
    public int genericPurge(long plantId, long plantProcessId) throws ServerArchipelException {
        // Binds NULL for the plant process id when it is zero or less. Unlike the two calls above,
        // errors here are handled, and the method then returns 0.
        Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        int processingResult = 0;
        try {
            // Prepare the statement
            stmt = conn.prepareCall("{? = call PACK_PURGE.GENERICPURGE(?, ?)}");
            int idx = 1;
            stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);
            // Plant ID parameter
            stmt.setLong(idx++, plantId);
            // Plantprocess_id parameter
            if (plantProcessId > 0) {
                stmt.setLong(idx++, plantProcessId);
            } else {
                stmt.setNull(idx++, java.sql.Types.NUMERIC);
            }
            stmt.execute();

            processingResult = stmt.getInt(1);
        } catch (Exception e) { // NOSONAR an exception can occur and is dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) { // NOSONAR
                        ExceptionHandlerServer.handle(e);
            }
        }
        return processingResult;
    }

    /**
     * Gets next invoice line number for replacement invoices.
     * 
     * @param invoiceHeaderID
     * @return
     * @throws ServerArchipelException
     */
        @Override
        public int getNextInvoiceLineNumber(long invoiceHeaderID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int nextInvoiceLineNumber = 0;

        try {
            // Select the max invoice line number
            sqlStatement = "select max(IL.LINENUMBER) " + 
                    "  from INVOICELINE IL " + 
                    " where IL.INVOICEHEADER_ID = ? " + 
                    "   and IL.INVOICELINETYPE_ID not in (16, 17, 18) " + 
                    "   and IL.LINENUMBER + 1 not in " + 
                    "       (select TIL.LINENUMBER " + 
                    "          from INVOICELINE TIL " + 
                    "         where TIL.INVOICEHEADER_ID = IL.INVOICEHEADER_ID) " + 
                    "union all " + 
                    "select max(IL.LINENUMBER) " + 
                    "  from INVOICELINE IL " + 
                    " where IL.INVOICEHEADER_ID = ? ";

            stmt = conn.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, invoiceHeaderID);
            stmt.setLong(i++, invoiceHeaderID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                nextInvoiceLineNumber = rs.getInt(1);
                if (rs.wasNull() && rs.next()) {
                    nextInvoiceLineNumber = rs.getInt(1);
                }
                
            }
        } catch (Exception e) { // NOSONAR the exception is intentionally dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return nextInvoiceLineNumber + 1;
    }

    /**
     * Gets the date of the last non-cancelled statement of the customer.
     * 
     * @param customerID
     * @return
     * @throws ServerArchipelException
     */
        @Override
        public Date getLastCustomerStatementDate(long customerID) throws ServerArchipelException {
        // Returns the latest invoice date of the customer's non-cancelled, bill-to headers of
        // document type 2 that are dated strictly after the customer's statement handling start
        // date. MAX yields one row, so no match or a NULL start date gives null.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date lastCustomerStatementDate = null;

        String sqlString = "select max(IH.INVOICEDATE)\n" + 
        "  from INVOICEHEADER IH\n" + 
        "  where IH.STATUS_ID <> ?\n" + 
        "   and IH.DOCUMENTTYPE = ?\n" + 
        "   and IH.BILLTOCUSTOMER_LINK_ID = ?\n" + 
        "   and IH.INVOICEDATE > (\n" + 
        "     select CBI.STATEMENTHANDLINGSTARTDATE \n" + 
        "     from CUSTOMERBILLINGINFO CBI \n" + 
        "     where CBI.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID)";

        try {
            long statusInvCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            int idx = 1;
            stmt.setLong(idx++, statusInvCancelled);
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                lastCustomerStatementDate = rs.getDate(1);
            }

        } catch (Exception e) { // NOSONAR the exception is intentionally dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lastCustomerStatementDate;
    }

    /**
     * Checks if there are generated invoices in specified period.
     */
        @Override
        public boolean existsGeneratedInvoiceInPeriod(long billToCustomerID, Date dateFrom, Date dateTo, long delToCustomerID) throws ServerArchipelException {
        // True when at least one row matches. A match is a non-cancelled bill-to header of
        // document type 1 and invoice type 1 in the inclusive date range, with CREDITED 0, no
        // credited header, a line of type 33, and no AR transaction of it on a statement line.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existsInvoice = false;

        String sqlString = "select 1\n" + 
        "  from INVOICEHEADER IH, INVOICELINE IL\n" + 
        " where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" + 
        "   and IH.STATUS_ID <> ?\n" + 
        "   and IH.DOCUMENTTYPE = ?\n" + 
        "   and IH.INVOICEDATE between ? and ?\n" + 
        "   and IH.BILLTOCUSTOMER_LINK_ID = ?\n"
        + (delToCustomerID > 0 ? " and IH.DELTOCUSTOMER_LINK_ID = ?\n" : "") + 
        "   and IH.INVOICETYPE = ?\n" + 
        "   and IH.CREDITED = ?\n" + 
        "   and NVL(IH.CREDITEDINVOICEHEADER_ID, 0) = 0\n" + 
        "   and IL.INVOICELINETYPE_ID = ?\n" + 
        "   and not exists(select 1 from ARTRANSACTION ART,\n" + 
        "                  STATEMENTLINE SL where\n" + 
        "                  ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" + 
        "              and SL.ARTRANSACTION_ID = ART.ARTRANSACTION_ID)";

        try {
            long statusInvCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            int idx = 1;
            stmt.setLong(idx++, statusInvCancelled);
            stmt.setInt(idx++, 1);
            stmt.setDate(idx++, dateFrom);
            stmt.setDate(idx++, dateTo);
            stmt.setLong(idx++, billToCustomerID);
            // The del-to filter is in the SQL only when the id is positive, so its placeholder and
            // its binding come and go together. With del-to id 0 the invoice type is bound at 6,
            // otherwise at 7.
            if(delToCustomerID > 0){
                stmt.setLong(idx++, delToCustomerID);
            }
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 33);
            rs = stmt.executeQuery();
            existsInvoice = rs.next();

        } catch (Exception e) { // NOSONAR the exception is intentionally dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return existsInvoice;
    }
    
    
    /**
     * Generates DpCostSpecification for the invoices in the given route control.
     * 
     * @param routeControlID route control of the invoices
     * @param processLogId process log identifier passed to the procedure
     * @return The return value of the procedure
     * @throws ServerArchipelException 
     */
        @Override
        public int generateDpCostSpecification(long routeControlID, long processLogId) throws ServerArchipelException {

        // Runs dpcostspecification once for each header of the route control whose bill-to
        // customer has an appendix of type 46 or 47. Each call passes the header id, the process
        // log id and the session user. Only the last call's output value is returned, and with no
        // matching header the initial 1 comes back. The callable statement is prepared once;
        // clearParameters and the out-parameter registration are repeated for each row.
        Connection conn = null;
        CallableStatement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        long abslogprocessjobId = 0;
        int returnValue = 1;
        long systemUser_ID = getSession().getSysUserProfile().getID();
        String sqlString = "select ih.invoiceheader_id " + 
        "  from invoiceheader ih " + 
        " where ih.routecontrol_id = ? " + 
        "    and exists " + 
        " (select 1 " + 
        "          from invoiceappendixpercustomer iac, invoiceappendix ia " + 
        "         where iac.customer_id = ih.billtocustomer_link_id " + 
        "           and ia.invoiceappendix_id = iac.invoiceappendix_id " + 
        "           and ia.invoiceappendixtype in (?, ?))";

        try {
            // Prepare the statement
            conn = Transaction.getConnection();
            pstmt = conn.prepareStatement(sqlString);
            int idx = 1;
            pstmt.setLong(idx++, routeControlID);
            pstmt.setInt(idx++, 46);
            pstmt.setInt(idx++, 47);
            rs = pstmt.executeQuery();
            stmt = conn.prepareCall("{call dpcostspecification(?, ?, ?, ?)}");
            while (rs.next()) {
                stmt.clearParameters();
                stmt.registerOutParameter(4, java.sql.Types.NUMERIC);
                stmt.setLong(1, rs.getLong(1));
                stmt.setLong(2, processLogId);
                stmt.setLong(3, systemUser_ID);
                stmt.execute();
                returnValue = stmt.getInt(4);
            }
               
        } catch (SQLException e) { // NOSONAR the exception is intentionally dispatched to the handler
                ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(pstmt);
        }
        
        return returnValue;
    }


	/**
	 * Builds the shared select for the HU tax export. Its column order is the order
	 * mapResultSetInvoicesForExportHU reads. Its first two placeholders are status and document
	 * type; callers append their own conditions and bind after those two. An invoiceType other
	 * than 1, 2 or 3 adds no extra filter.
	 */
	private String getSQLStringInvoicesForHUTaxExport(int invoiceType) {
		String conditionForSelect = "";
		switch (invoiceType) {
			case 1: {
				conditionForSelect = 
					  "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n"
					+ "   and nvl(CREDITEDINVOICEHEADER_ID, 0) = 0\n";
				break;
			}
			case 2: {
				conditionForSelect = 
					"   and IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID \n";
				break;
			}
			case 3: {
				conditionForSelect = 
					  "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n"
					+ "   and nvl(IH.CREDITEDINVOICEHEADER_ID, 0) > 0\n";
				break;
			}
		}
		String sqlString = "select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.ZIPCODE, IH.COUNTY, IH.CITY, IH.STREET,"
				+ "IH.HOUSENUMBER, IH.INVOICEDATE, IH.STARTDATE, IH.ENDDATE, IH.FINALIZATIONTIMESTAMP, IH.PAYTHISAMOUNT, IH.TOTALAMOUNTEXCLVAT, IH.ROUNDINGAMOUNT, \n"
				+ "\t\t\t\t\t\t\t\t(select V.TAXFULLFIMENTDATE from V_INVOICEHEADER_SMG V where V.INVOICEHEADER_ID = IH.INVOICEHEADER_ID), CU.VATNUMBER, CU.LEGALNAME, "
				+ "(select C.CODE from COUNTRY C where C.COUNTRY_ID = CU.COUNTRY_ID) CONTRYCODE,\n" + "\t\t\t\t\t\t\t\tCR.CODE CURRENCYCODE, CR.DECIMALS, CR.INVOICEAMOUNTDECIMALS, IH.CREDITEDINVOICEHEADER_ID\n  from INVOICEHEADER IH, "
				+ "BUSINESSUNIT BU, CUSTOMER CU, CURRENCY CR\n where BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\n"
				+ "   and IH.CURRENCY_ID = CR.CURRENCY_ID\n" + "   and IH.STATUS_ID = ?\n" + "   and IH.DOCUMENTTYPE = ? \n"
				+ "   and IH.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID\n" + conditionForSelect;
		return sqlString;
	}

	/**
	 * getInvoicesForSchedulerHUTaxExport
	 * 
	 * @param PlantProcess
	 *            plantprocess
	 * @param int            invoiceType
	 * @return List<DTOManageInvoiceRequest>
	 * @throws ServerArchipelException
	 */
	@Override
	public List<DTOManageInvoiceRequest> getInvoicesForSchedulerHUTaxExport(PlantProcess plantprocess, int invoiceType)
			throws ServerArchipelException {
		// Adds filters for the plant, for the plant's country on the bill-to customer, for no
		// existing INVOICEHEADERTAXEXPORT row, and for a nonzero invoice number. Parameters are
		// status 1, document type 2, plant id 3 and country id 4. The settled status id is looked
		// up with the default locale, not the session locale.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOManageInvoiceRequest> invoicesToBeExported = new ArrayList<DTOManageInvoiceRequest>();
		try {
			String sqlString = getSQLStringInvoicesForHUTaxExport(invoiceType);
			sqlString += " and BU.PLANT_ID = ? and CU.COUNTRY_ID = ?\n" + "\tand not exists\n"
					+ " (select 1 \n          from INVOICEHEADERTAXEXPORT IHTE\n         where IHTE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID)\n"
					+ "  and IH.INVOICENUMBER <> 0 ";
			stmt = conn.prepareStatement(sqlString);
			int index = 1;
			stmt.setLong(index++, appServerCache.getStatusID("IN", "2", Locale.getDefault()));
			stmt.setInt(index++, 1);
			stmt.setLong(index++, plantprocess.getPlant().getID());
			stmt.setLong(index++, plantprocess.getPlant().getCountry().getID());
			rs = stmt.executeQuery();
			invoicesToBeExported = mapResultSetInvoicesForExportHU(invoiceType, rs);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoicesToBeExported;
	}

	/**
	 * getInvoicesForResendHUTaxExport
	 * 
	 * @param int            invoiceType
	 * @param List<Long>     invoiceIDsList
	 * @return List<DTOManageInvoiceRequest>
	 * @throws ServerArchipelException
	 */
	@Override
	public List<DTOManageInvoiceRequest> getInvoicesForResendHUTaxExport(int invoiceType,
			List<Long> invoiceIDsList) throws ServerArchipelException {
		// No tax-export or plant filter is added here, so invoices that were already exported can
		// be returned again. A null or empty id list drops the id filter altogether, so every
		// settled document type 1 header of the chosen kind comes back.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOManageInvoiceRequest> invoicesToBeExported = new ArrayList<DTOManageInvoiceRequest>();
		String conditionForIds = "";
		if (invoiceIDsList != null && !invoiceIDsList.isEmpty()) {
			conditionForIds = " and IH.INVOICEHEADER_ID in (" + getParams(invoiceIDsList.size()) + ") ";
		}
		try {
			String sqlString = getSQLStringInvoicesForHUTaxExport(invoiceType) + conditionForIds;
			stmt = conn.prepareStatement(sqlString);
			int index = 1;
			stmt.setLong(index++, appServerCache.getStatusID("IN", "2", Locale.getDefault()));
			stmt.setInt(index++, 1);
			// The ids are bound from index 3, and only when their placeholders were added, which
			// keeps bindings and placeholders equal in number.
			if (!conditionForIds.isEmpty()) {
				for (long id : invoiceIDsList) {
					stmt.setLong(index++, id);
				}
			}
			rs = stmt.executeQuery();
			invoicesToBeExported = mapResultSetInvoicesForExportHU(invoiceType, rs);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoicesToBeExported;
	}

	/**
	 * mapResultSetInvoicesForExportHU
	 * 
	 * @param int       invoiceType
	 * @param ResultSet rs
	 * @return List<DTOManageInvoiceRequest>
	 * @throws SQLException
	 * @throws ServerArchipelException
	 */
	protected List<DTOManageInvoiceRequest> mapResultSetInvoicesForExportHU(int invoiceType, ResultSet rs)
			throws SQLException, ServerArchipelException {
		// Maps each row into a request DTO by column position, with columns 16 to 18 going into a
		// nested customer info object. Column 22, the credited header id, is read only for
		// invoiceType 3. Each such row runs one more query through
		// getCreditedInvoiceForHUTaxExport while the outer result set is still open.
		List<DTOManageInvoiceRequest> invoicesToBeExported = new ArrayList<DTOManageInvoiceRequest>();
		while (rs.next()) {
			int index = 1;
			DTOManageInvoiceRequest ih = new DTOManageInvoiceRequest();
			ih.setInvoiceHeaderID(rs.getLong(index++));
			ih.setInvoiceNumber(rs.getLong(index++));
			ih.setZipCode(rs.getString(index++));
			ih.setCountry(rs.getString(index++));
			ih.setCity(rs.getString(index++));
			ih.setStreet(rs.getString(index++));
			ih.setHouseNumber(rs.getString(index++));
			ih.setInvoiceDate(rs.getDate(index++));
			ih.setStartDate(rs.getDate(index++));
			ih.setEndDate(rs.getDate(index++));
			ih.setFinalizationDate(rs.getTimestamp(index++));
			ih.setPayThisAmount(rs.getDouble(index++));
			ih.setTotalAmountExclVAT(rs.getDouble(index++));
			ih.setRoundingAmount(rs.getDouble(index++));
			ih.setTaxFulfilmentDate(rs.getDate(index++));
			DTOCustomerInfo customerInfo = new DTOCustomerInfo();
			customerInfo.setVatNumber(rs.getString(index++));
			customerInfo.setName(rs.getString(index++));
			customerInfo.setCountryCode(rs.getString(index++));
			ih.setCustomerInfo(customerInfo);
			ih.setCurrencyCode(rs.getString(index++));
			ih.setPriceCurrencyDecimals(rs.getInt(index++));
			ih.setInvoiceCurrencyDecimals(rs.getInt(index++));
			if (invoiceType == 3) {
				ih.setCreditedInvoiceInfo(getCreditedInvoiceForHUTaxExport(rs.getLong(index)));
			}
			invoicesToBeExported.add(ih);
		}
		return invoicesToBeExported;
	}

	/**
	 * getCreditedInvoiceForHUTaxExport
	 * 
	 * @param long creditedInvoiceHeaderID
	 * @return DTOCreditedInvoiceInfo
	 * @throws ServerArchipelException
	 */
	public DTOCreditedInvoiceInfo getCreditedInvoiceForHUTaxExport(long creditedInvoiceHeaderID)
			throws ServerArchipelException {
		// Returns null when the id matches no header or an error was handled, so a credit request
		// can carry no credited invoice info.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOCreditedInvoiceInfo ih = null;
		try {
			String sqlString = "select IH_CREDITED.INVOICEHEADER_ID, IH_CREDITED.INVOICENUMBER,\n"
					+ "       IH_CREDITED.INVOICEDATE, IH_CREDITED.FINALIZATIONTIMESTAMP, IH_CREDITED.CREDITED\n"
					+ "  from INVOICEHEADER IH_CREDITED\n"
					+ " where IH_CREDITED.INVOICEHEADER_ID = ?";
			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(1, creditedInvoiceHeaderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				ih = new DTOCreditedInvoiceInfo();
				ih.setInvoiceHeaderID(rs.getLong(index++));
				ih.setInvoiceNumber(rs.getLong(index++));
				ih.setInvoiceDate(rs.getDate(index++));
				ih.setFinalizationDate(rs.getTimestamp(index++));
				ih.setCredited(rs.getInt(index));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ih;
	}

	/**
	 * getContractCustomersForCustomerID
	 * 
	 * @param long customerID
	 * @return Map<Long, Long>
	 * @throws ServerArchipelException
	 */
	@Override
	public Map<Long, Long> getContractCustomersForCustomerID(long customerID) throws ServerArchipelException {
		// Follows the customer's billed product lines through price list entries and contract
		// products to their contracts. It returns contract customer id mapped to contract id,
		// limited to contract customer rows of that same customer with no install date. Rows are
		// distinct; if a contract customer appeared twice, the last contract id read would stay in
		// the map.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Long> contractCustomers = new HashMap<Long, Long>();
		try {
			String sqlString = "select distinct CC.CONTRACTCUSTOMER_ID, CO.CONTRACT_ID\n"
					+ "  from INVOICEHEADER IH\n" + "  join INVOICELINE IL\n"
					+ "    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" + "  join INVOICELINEPRODUCT ILP\n"
					+ "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n" + "  join PRODUCTLISTPERCUSTOMER PLPC\n"
					+ "    on ILP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "  join CONTRACTPRODUCTPLPC CPPLPC\n"
					+ "    on CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "  join CONTRACTPRODUCT CP\n" + "    on CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n"
					+ "  join CONTRACT CO\n" + "    on CP.CONTRACT_ID = CO.CONTRACT_ID\n" + "  join CONTRACTCUSTOMER CC\n"
					+ "    on CO.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ " where CC.CUSTOMER_LINK_ID = IH.BILLTOCUSTOMER_LINK_ID\n"
					+ "   and CC.INSTALLDATE is null\n" + "   and IH.BILLTOCUSTOMER_LINK_ID = ?\n";
			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				contractCustomers.put(rs.getLong(1), rs.getLong(2));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}

	/**
	 * loadInvoicesForEBiz.
	 *
	 * @param invoiceNumberList
	 *            the invoice numbers to load.
	 * @return the invoices keyed by invoice number.
	 * @throws ServerArchipelException
	 *             if any.
	 */
	@Override
	public Map<Long, InvoiceHeader> loadInvoicesForEBiz(List<Long> invoiceNumberList) throws ServerArchipelException {
		// Writes the invoice numbers directly into the IN list, and the map is keyed by invoice
		// number, so headers sharing a number keep only the last one read. The list must hold at
		// least one number, because an empty list has no comma to replace below.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, InvoiceHeader> invoiceList = new HashMap<Long, InvoiceHeader>();
		try {
			String sqlString = "select\n" + "       IH.INVOICENUMBER,\n" + "       IH.EMAILADDRESS,\n"+
				"       IH.PURCHASEORDER,\n" + "       IH.PAYTHISAMOUNT,\n" 
					+ "       IH.PAIDAMOUNT,\n" + "       IH.TOTALAMOUNTEXCLVAT,\n" 
				+ "   \t\t(select C.CODE from CURRENCY C where C.CURRENCY_ID = IH.CURRENCY_ID)\n" + "  from INVOICEHEADER IH\n"
					+ " where IH.INVOICENUMBER in ";
			StringBuilder invoiceNumbers = new StringBuilder("(");
			for(long invNumber:invoiceNumberList){
				ABSStringUtils.concatenateStringsToStringBuilder(invoiceNumbers, invNumber + ",");
			}
			// lastIndexOf finds the comma added after the last number, and replacing that single
			// character with ')' closes the list. For 7 and 9 the text goes from '(7,9,' to
			// '(7,9)'.
			invoiceNumbers=invoiceNumbers.replace(invoiceNumbers.lastIndexOf(","),invoiceNumbers.lastIndexOf(",") + 1,")");
			sqlString+=invoiceNumbers.toString();
			stmt = conn.prepareStatement(sqlString);
		
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				InvoiceHeader ih = new InvoiceHeader();
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setEmailAddress(rs.getString(idx++));
				ih.setPurchaseOrder(rs.getString(idx++));
				ih.setPayThisAmount(rs.getDouble(idx++));
				ih.setPaidAmount(rs.getDouble(idx++));
				ih.setTotalAmountExclVAT(rs.getDouble(idx++));
				ih.setCurrency(new Currency());
				ih.getCurrency().setCode(rs.getString(idx));
				invoiceList.put(ih.getInvoiceNumber(), ih);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceList;
	}
	
	/**
	 * getLastCustomerInvoicedBillingDateForPLPC.
	 *
	 * @param customerID
	 *            a long.
	 * @param productID
	 *            a long.
	 * @param sizeID
	 *            a long.
	 * @param fmID
	 *            a long.
	 * @return a Date.
	 * @throws ServerArchipelException
	 *             if any.
	 */
	@Override
	public Date getLastCustomerInvoicedBillingDateForPLPC(long customerID, long productID, long sizeID, long fmID) throws ServerArchipelException {
		// Looks back 56 days from today using trunc(sysdate - 56). It covers the del-to customer's
		// unsettled or settled headers of document type 1, invoice type 1 and frequency 0 with a
		// nonzero total and an extended type 1 line for exactly this product, size and finishing
		// method. MAX yields one row, so no match returns null, as does a handled error.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusUnSettled = appServerCache.getStatusID("IN", "1", getSession().getLocale());
		long statusSettled = appServerCache.getStatusID("IN", "2", getSession().getLocale());
		String sqlString =  "select max(IH.INVOICEDATE) from INVOICEHEADER IH\n" +
							"where IH.DOCUMENTTYPE = 1\n" +
							" and IH.INVOICETYPE = 1\n" +
							"\tand IH.INVOICEFREQUENCY_ID = 0\n" +
							"\tand IH.STATUS_ID in ("+statusUnSettled+", "+statusSettled+")\n" +
							"\tand IH.INVOICEDATE >= trunc(sysdate - 56)\n" +
							" and IH.TOTALAMOUNTEXCLVAT <> 0\n"+
							"\tand IH.DELTOCUSTOMER_LINK_ID = ?\n" +
							"\tand exists\n"+
							"\t\t\t(select 1 from INVOICELINE IL join INVOICELINEPRODUCT ILP on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n"+
							"\t\t\t\t\twhere IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" + 
							"\t\t\t\t\tand IL.INVOICELINETYPE_ID = 1\n" + 
							"\t\t\t\t\tand IL.EXTEND = 'Y'\n" +
							"\t\t\t\t\tand ILP.PRODUCT_LINK_ID = ?\n"+
							"\t\t\t\t\tand ILP.SIZEDEFINITION_LINK_ID = ?\n"+
							"\t\t\t\t\tand ILP.FINISHINGMETHOD_ID = ?)";
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);
			int idx = 1;
			
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx, fmID);	
			rs = stmt.executeQuery();		
			if (rs.next()) {
				return rs.getDate(1);
			}else
				return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * getInvoicesForCustomer
	 * 
	 * @param long customerId
	 * @return List<InvoiceHeader>
	 * @throws ServerArchipelException
	 * @see IPDInvoiceHeader#getInvoicesForCustomer(long)
	 */
	@Override
	public List<InvoiceHeader> getInvoicesForCustomer(long customerId) throws ServerArchipelException {
		// Returns the customer's settled bill-to headers of document type 1 dated today or
		// earlier. payThisAmount holds the open amount from getSQLForOpenAmountForInvoice, not the
		// header's own pay-this column.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceHeader> invoiceList = new ArrayList<InvoiceHeader>();
		int electronicPayInvStatus = systemSettingsAndModulesMgr.getIntSettingValue("ELECTRONICPAYINVSTATUS");
		try {

			String sqlString = "select IH.INVOICEHEADER_ID,"
							+ "        IH.INVOICENUMBER, " 
							+ "\t\t\t (" + getSQLForOpenAmountForInvoice("IH.INVOICEHEADER_ID") + ")" 
							+ "   from INVOICEHEADER IH" 
							+ "  where IH.BILLTOCUSTOMER_LINK_ID = ?"
							+ "    and IH.STATUS_ID = ?"
							+ "    and IH.INVOICEDATE <= ? " 
							+ "\t\tand IH.DOCUMENTTYPE = ? ";
			// When ELECTRONICPAYINVSTATUS is 1, only headers with an AR transaction on a statement
			// line qualify. The extra clause has no placeholders, so binding is unchanged.
			if (electronicPayInvStatus == 1) {
				sqlString+= " and exists(select 1 from ARTRANSACTION ART3, STATEMENTLINE SL"
							+ "  where   ART3.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
							+ "  and SL.ARTRANSACTION_ID = ART3.ARTRANSACTION_ID)";
			}
			stmt = conn.prepareStatement(sqlString);
			long statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", getSession().getLocale());
			int idx = 1;
			stmt.setLong(idx++, customerId);
			stmt.setLong(idx++, statusSettledInvoiceID);
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			stmt.setInt(idx, 1);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setPayThisAmount(rs.getDouble(idx));
				invoiceList.add(ih);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceList;
	}
	
	/**
	 * getStatementOpenAmounts
	 * 
	 * @param long customerId
	 * @return List<StatementAmountsDTO>
	 * @throws ServerArchipelException
	 */
	@Override
	public List<StatementAmountsDTO> getStatementOpenAmounts(long customerId) throws ServerArchipelException {
		// Groups the customer's open debit AR transactions on statement lines by header, for
		// document type 2 headers dated today or earlier with the ST code 2 status. Column 3 is
		// the total open amount (amount minus applied amount). SUMFINANCECHARGE keeps only type
		// number 3 on statement line type 13, and SUMNFS only usage 5. Example: open amounts of 10
		// in the first group and 4 in the second give totals 14, 10 and 4.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StatementAmountsDTO> statementList = new ArrayList<>();
		try {
			String sqlString = "select IH.INVOICEHEADER_ID,\n" +
							"       IH.INVOICENUMBER,\n" +
							"       sum(DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT),\n" +
							"       sum(case\n" +
							"             when ART.TYPENUMBER = ? and SL.INVOICELINETYPE_ID = ? then\n" +
							"              DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT\n" +
							"             else\n" +
							"              0\n" +
							"           end) SUMFINANCECHARGE,\n" +
							"       sum(case\n" +
							"             when ART.USAGE = ? then\n" +
							"              DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT\n" +
							"             else\n" +
							"              0\n" +
							"           end) SUMNFS\n" +
							"  from ARTRANSACTION DEBIT_AR\n" +
							"  join ARTRANSACTIONTYPE ART\n" +
							"    on DEBIT_AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID\n" +
							"  join STATEMENTLINE SL\n" +
							"    on DEBIT_AR.ARTRANSACTION_ID = SL.ARTRANSACTION_ID\n" +
							"  join INVOICEHEADER IH\n" +
							"    on SL.INVOICEHEADER_ID = DEBIT_AR.INVOICEHEADER_ID\n" +
							" where DEBIT_AR.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
							"   and DEBIT_AR.DEBITCREDIT = 'D'\n" +
							"   and DEBIT_AR.ISOPEN_YN = 'Y'\n" +
							"   and ((ART.TYPENUMBER = ? and SL.INVOICELINETYPE_ID = ?) or\n" +
							"       ART.USAGE = ?)\n" +
							"   and IH.BILLTOCUSTOMER_LINK_ID = ?\n" +
							"   and IH.STATUS_ID = ?\n" +
							"   and IH.INVOICEDATE <= ?\n" +
							"   and IH.DOCUMENTTYPE = ?\n" +
							" group by IH.INVOICEHEADER_ID, IH.INVOICENUMBER\n";
			stmt = conn.prepareStatement(sqlString);
			long statusProcessedStatementID = appServerCache.getStatusID("ST", "2", getSession().getLocale());
			int idx = 1;
			// The values 3, 13 and 5 are bound twice, once for the CASE sums and once for the
			// WHERE filter, so both sets must change together. As a result, a transaction counts
			// in the total only if it falls in one of the two groups.
			stmt.setInt(idx++,3);
			stmt.setInt(idx++,13);
			stmt.setInt(idx++,5);
			stmt.setInt(idx++,3);
			stmt.setInt(idx++,13);
			stmt.setInt(idx++,5);
			stmt.setLong(idx++, customerId);
			stmt.setLong(idx++, statusProcessedStatementID);
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setInt(idx, 2);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				StatementAmountsDTO statementAmounts = new StatementAmountsDTO();
				statementAmounts.setInvoiceHeaderID(rs.getLong(idx++));
				statementAmounts.setInvoiceNumber(rs.getLong(idx++));
				statementAmounts.setPayThisAmount(rs.getDouble(idx++));
				statementAmounts.setFinanceChargeAmount(rs.getDouble(idx++));
				statementAmounts.setNotSufficientFundsAmount(rs.getDouble(idx));				
				statementList.add(statementAmounts);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return statementList;
	}



	@Override
	public List<InvoiceHeader> loadInvoiceInfoForTeapps(List<Long> invoiceHeaderIDList) throws ServerArchipelException {
		// Only two values are bound: the dialog code BusinessUnit and the TEAPPS characteristic
		// name, both used by the flex-field sub-select. The header ids are already written into
		// the text by the condition helper. The comment at column 12 is the business unit's
		// flex-field value when one exists, otherwise the header's own comments.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceHeader> invoiceList = new ArrayList<InvoiceHeader>();
		try {
			String sqlString = getSqlStatementForInvoiceInfoForTeapps(invoiceHeaderIDList);
			stmt = conn.prepareStatement(sqlString);
			int index = 1;
			stmt.setString(index++, "BusinessUnit");
			stmt.setString(index, CharacteristicCode.TEAPPS.getName());
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				InvoiceHeader invoiceHeader = new InvoiceHeader();
				invoiceHeader.setID(rs.getLong(index++));
				invoiceHeader.setInvoiceNumber(rs.getLong(index++));
				// A NULL parent id leaves the parent unset instead of storing 0.
				long parentInvoiceHeaderID = rs.getLong(index++);
				if (!rs.wasNull())
					invoiceHeader.setParentInvoiceHeaderID(parentInvoiceHeaderID);
				invoiceHeader.setTotalAmountExclVAT(rs.getDouble(index++));
				invoiceHeader.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
				invoiceHeader.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
				invoiceHeader.setInvoiceDate(rs.getDate(index++));
				invoiceHeader.setPaymentTermsDescription(rs.getString(index++));
				invoiceHeader.setCurrency(new Currency(rs.getLong(index++)));
				invoiceHeader.getCurrency().setCode(rs.getString(index++));
				invoiceHeader.setPurchaseOrder(rs.getString(index++));
				invoiceHeader.setInvoiceComments(rs.getString(index++));

				// Business unit details
				invoiceHeader.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().setVatNumber(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().setILNNumber(rs.getLong(index++));
				invoiceHeader.getInvoiceBusinessUnit().setPlant(new Plant(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().setDescription(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().setDescription(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().setAddress(new Address(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setStreet(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setStreet2(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setZipCode(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setCity(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().setCountry(new Country(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getCountry().setCode(rs.getString(index++));

				// Bill to customer details	
				invoiceHeader.setBillToCustomer(new Customer(rs.getLong(index++)));
				invoiceHeader.getBillToCustomer().setName(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setNumber(rs.getLong(index++));
				invoiceHeader.setStreet1(rs.getString(index++));
				invoiceHeader.setStreet2(rs.getString(index++));
				invoiceHeader.setZipCode(rs.getString(index++));
				invoiceHeader.setCity(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setCountry(new Country(rs.getLong(index++)));
				invoiceHeader.getBillToCustomer().getCountry().setCode(rs.getString(index++));
				invoiceHeader.setDeltoCustVATNumber(rs.getString(index++));
				invoiceHeader.setRequisitionNumber(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setLanguage(new Language(rs.getLong(index++)));
				invoiceHeader.getBillToCustomer().getLanguage().setCode(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setIlnNumber(rs.getLong(index++));
				invoiceHeader.setPayThisAmount(rs.getDouble(index++));
				
				// Deliver to customer details
				invoiceHeader.setCustomer(new Customer(rs.getLong(index++)));
				invoiceHeader.getCustomer().setEdiMethod(rs.getInt(index++));
				
				invoiceHeader.getCustomer().setCustomerBillingInfo(new CustomerBillingInfo());
				invoiceHeader.getCustomer().getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(index++));
				
				// The currency's two decimal settings are the last columns, read after the
				// customer data but stored on the currency built from column 9.
				invoiceHeader.getCurrency().setInvoiceAmountDecimals(rs.getInt(index++));
				invoiceHeader.getCurrency().setDecimals(rs.getInt(index));
				
				invoiceList.add(invoiceHeader);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceList;
	}

	/**
	 * The outer joins on EDI info, billing info and del-to customer keep headers without those
	 * rows, whose columns then read as 0 or null. All other joins are inner, so a header missing,
	 * for example, its extra-info row or its bill-to language is left out.
	 */
	private String getSqlStatementForInvoiceInfoForTeapps(List<Long> invoiceHeaderIDList) {
		return "select IH.INVOICEHEADER_ID,\n" +
		       "       IH.INVOICENUMBER,\n" +
		       "       IH.PARENTINVOICEHEADER_ID,\n" +
		       "       IH.TOTALAMOUNTEXCLVAT,\n" +
		       "       IH.INVOICEFREQUENCY_ID,\n" +
		       "       IFR.INVOICEFREQUENCYNUMBER,\n" +
		       "       IH.INVOICEDATE,\n" +
		       "       IE.PAYMENTTERMSDESCRIPTION,\n\t\t\t " +
		       "IH.CURRENCY_ID,\n" +
		       "       CY.CODE,\n" +
		       "       IH.PURCHASEORDER,\n" +
		       "       NVL((select DF.STRINGVALUE\r\n" + 
		       "             from DIALOGFLEXFIELDS DF\r\n" + 
		       "             left outer join CHARACTERISTIC C\r\n" + 
		       "               on C.CHARACTERISTIC_ID = DF.CHARACTERISTIC_ID\r\n" + 
		       "             left outer join CHARACTERISTIC_DESC CD\r\n" + 
		       "               on CD.CHARACTERISTIC_ID = C.CHARACTERISTIC_ID\r\n" + 
		       "              and CD.LANGUAGE_ID = LB.LANGUAGE_ID, DIALOGS D,\r\n" + 
		       "            BUSINESSUNIT BU\r\n" + 
		       "            where DF.DIALOG_ID = D.DIALOG_ID\r\n" + 
		       "              and D.CODE = ?\r\n" + 
		       "              and DF.ENTITY_ID = BU.BUSINESSUNIT_ID\r\n" + 
		       "              and BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\r\n" + 
		       "              and C.CODE = ?), IH.INVOICECOMMENTS) INV_COMMENT,\r\n" + 
		       "       IH.INVOICEBUSINESSUNIT_ID,\n" +
		       "       IBU.VATNUMBER,\n" +
		       "       IBU.ILNNUMBER,\n" +
		       "       IBU.PLANT_ID,\n" +
		       "       IBU.DESCRIPTION,\n\t\t\t " +
		       "P.NAME,\n" +
		       "       P.ADDRESS_ID,\n" +
		       "       PA.STREET,\n" +
		       "       PA.STREET2,\n" +
		       "       PA.ZIPCODE,\n" +
		       "       PA.CITY,\n" +
		       "       P.COUNTRY_ID,\n" +
		       "       CP.CODE,\n" +
		       "       IH.BILLTOCUSTOMER_LINK_ID,\n" +
		       "       BTC.NAME,\n" +
		       "       BTC.CUSTOMERNUMBER,\n" +
		       "       IH.STREET,\n" +
		       "       IH.STREET2,\n" +
		       "       IH.ZIPCODE,\n" +
		       "       IH.CITY,\n\t \t\t " +
		       "CB.COUNTRY_ID,\n" +
		       "       CB.CODE,\n" +
		       "       IE.DELTOCUSTVATNUMBER,\n" +
		       "       CEI.REQUISITIONNUMBER,\n\t\t\t " +
		       "LB.LANGUAGE_ID,\n" +
		       "       LB.CODE,\n" +
		       "       BTC.ILNNUMBER,\n" +
		       "       IH.PAYTHISAMOUNT,\n\t\t\t " +
		       "IH.DELTOCUSTOMER_LINK_ID,\n" +
		       "       DELC.EDIMETHOD,\n" +
		       "       CBI.SENDINVOICEBY,\n\t\t\t " +
		       "CY.INVOICEAMOUNTDECIMALS,\n" +
		       "\t\t\t CY.DECIMALS\n" +
		       "  from INVOICEHEADER IH\n" +
		       "  join INVOICEFREQUENCY IFR\n" +
		       "    on IH.INVOICEFREQUENCY_ID = IFR.INVOICEFREQUENCY_ID\n" +
		       "  join INVOICEHEADEREXTRAINFO IE\n" +
		       "    on IH.INVOICEHEADER_ID = IE.INVOICEHEADER_ID\n" +
		       "  join CURRENCY CY\n" +
		       "    on IH.CURRENCY_ID = CY.CURRENCY_ID\n" +
		       "  join BUSINESSUNIT IBU\n" +
		       "    on IBU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\n" +
		       "  join PLANT P\n" +
		       "    on IBU.PLANT_ID = P.PLANT_ID\n" +
		       "  join ADDRESS PA\n" +
		       "    on P.ADDRESS_ID = PA.ADDRESS_ID\n" +
		       "  join CUSTOMER BTC\n" +
		       "    on IH.BILLTOCUSTOMER_LINK_ID = BTC.CUSTOMER_ID\n" +
		       "\tjoin COUNTRY CP\n" +
		       "    on P.COUNTRY_ID = CP.COUNTRY_ID\n" +
		       "  join COUNTRY CB\n" +
		       "    on BTC.COUNTRY_ID = CB.COUNTRY_ID\n" +
		       "  left outer join CUSTOMEREDIINFO CEI\n" +
		       "    on CEI.CUSTOMER_ID = BTC.CUSTOMER_ID\n" +
		       "  join LANGUAGES LB\n" +
		       "    on BTC.LANGUAGE_ID = LB.LANGUAGE_ID\n" +
		       "\tleft outer join CUSTOMERBILLINGINFO CBI\n" +
		       "    on IH.DELTOCUSTOMER_LINK_ID = CBI.CUSTOMER_ID\n" +
		       "  left outer join CUSTOMER DELC\n" +
		       "    on IH.DELTOCUSTOMER_LINK_ID = DELC.CUSTOMER_ID\n" +
		       "\twhere " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeaderIDList, invoiceHeaderIDList.size());
	}

	@Override
	public long getDelToCustomerID(long arTransactionID) throws ServerArchipelException {
		// First tries the header linked from the AR transaction; if that finds nothing, it matches
		// the transaction's invoice number against document type 1 headers. Selecting from DUAL
		// always returns a row, so when both lookups find nothing getLong turns the NULL into 0.
		// The initial -1 is returned only after a handled error, for example when the number
		// lookup matches more than one header.
		long delToCustomerID = -1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
			    "select COALESCE((select IH.DELTOCUSTOMER_LINK_ID\n" +
			    "                  from INVOICEHEADER IH, ARTRANSACTION AR\n" +
			    "                 where IH.INVOICEHEADER_ID = AR.INVOICEHEADER_ID\n" +
			    "                   and AR.ARTRANSACTION_ID = ?),\n" +
			    "                (select IH.DELTOCUSTOMER_LINK_ID\n" +
			    "                   from INVOICEHEADER IH, ARTRANSACTION AR\n" +
			    "                  where IH.INVOICENUMBER = AR.INVOICENUMBER\n" +
			    "                    and AR.ARTRANSACTION_ID = ?\n" +
			    "                    and IH.DOCUMENTTYPE = ?))\n" +
			    "  from DUAL\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, arTransactionID);
			stmt.setLong(2, arTransactionID);
			stmt.setInt(3, 1);
			rs = stmt.executeQuery();
			if (rs.next()) delToCustomerID = rs.getLong(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return delToCustomerID;
	}


	@Override
	public void updateTaxStatusAndError(long invoiceHeaderID, final int taxStatus, String error) throws ServerArchipelException {
		// Overwrites both the tax status and the error text; a null error clears the stored text.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update INVOICEHEADEREXTRAINFO IHEI " +
			                      "\t\tset IHEI.TAXSTATUS = ?,  " +
			                      "\t\t\tIHEI.ERROR = ?  where IHEI.INVOICEHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, taxStatus);
			stmt.setString(index++, error);
			stmt.setLong(index++, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean hasToDiscardPrepOrEmblemChargeOnFirstInvoice(long customerID, boolean prepOrEmblemCharge) throws ServerArchipelException {
		// The flag picks the column: true reads NOEMBLEMCHARGE1STINVOICE, false reads
		// NOPREPCHARGE1STINVOICE. Parameters are invoice type 1, the excluded status 3, and the
		// customer id twice.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int index = 1;
		try {
			/*
			The sub-table TABLE2 by itself does not care about the values of INVOICE_ID coming from sub-table TABLE1, so we can have 0 INVOICES (cause first invoice), 1 INVOICE or more INVOICES:
			 - 0 INVOICES:
			 TABLE1 - null
			 TABLE2 - NO_CHARGE value coming from DB
			 cross join on 1 = 1 ---> (null, NO_CHARGE value coming from DB)
			 
			 - 1 INVOICE:
			 TABLE1 - INVOICE_ID value from DB
			 TABLE2 - NO_CHARGE value coming from DB
			 cross join on 1 = 1 ---> (INVOICE_ID coming from DB, NO_CHARGE value coming from DB)
			 
			 - more INVOICES are ignored (select first cause of limit of 1 invoice id selected)
			*/
			String sqlStatement = 
			    "select INVOICE_ID, NO_CHARGE "
			    + "  from (select IH.INVOICEHEADER_ID as INVOICE_ID "
			    + "          from INVOICEHEADER IH "
			    + "         where IH.INVOICETYPE = ? "
			    + "           and IH.STATUS_ID != ? "
			    + "           and IH.DELTOCUSTOMER_LINK_ID = ? "
			    + "           fetch first row only) TABLE1 "
			    + " right join (select "
			    + (prepOrEmblemCharge ? " CGC.NOEMBLEMCHARGE1STINVOICE " : " CGC.NOPREPCHARGE1STINVOICE ") + " as NO_CHARGE "
			    + "               from CUSTOMERGARMENTCHARGES CGC "
			    + "              where CGC.CUSTOMER_ID = ?) TABLE2 "
			    + "         on 1 = 1 ";
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setInt(index++, 1);
			stmt.setInt(index++, Integer.parseInt("3"));
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, customerID);
			
			rs = stmt.executeQuery();
			// With no CUSTOMERGARMENTCHARGES row the right join returns nothing and the answer is
			// false. A found invoice gives a nonzero id and makes the answer false whatever the
			// flag says.
			if (rs.next()){
			  index = 1;
			  //invoiceID = 0 when no invoice for the customer exists, so when first invoice has to be created
			  long invoiceID = rs.getLong(index++);
			  //get the NO_CHARGE value for both cases:
			  //- no invoice for the customer exists: retrieve NO_CHARGE value from TABLE2 subtable which has been done in table CUSTOMERGARMENTCHARGES
			  //- invoices exist for the customer: retrieve NO_CHARGE value from TABLE2 subtable which has been done in table CUSTOMERGARMENTCHARGES
			  boolean hasToDiscardCharge = rs.getBoolean(index++);
			  //hasToDiscardCharge field has a value and first invoice has to be generated: discard charge
			  return invoiceID == 0 && hasToDiscardCharge;
		  }
			
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public boolean hasAllInvoicesTaxed(long selectedRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// True when no header of the route has tax status 3, 1 or 0, which also holds for a
			// route with no headers. A handled error gives false.
			String sqlStatement = 
			"select count(1)\n" + 
			"  from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE\n" + 
			" where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\n" + 
			"   and IH.ROUTECONTROL_ID = ?\n" + 
			"   and IHE.TAXSTATUS in (?, ?, ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, selectedRouteControlID);
			stmt.setInt(2, 3);
			stmt.setInt(3, 1);
			stmt.setInt(4, 0);
			
			rs = stmt.executeQuery();
			if(rs.next()){
				return rs.getInt(1) == 0 ? true : false;
			}
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean hasAllInvoicesGeneratedAndTaxComplete(long selectedRouteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {	
			// Counts the route's headers and how many have tax status 2, 4 or 5, and is true only
			// when there is at least one header and the two counts are equal. Example: 8 headers
			// all in those statuses give true, and 7 of 8 give false. No headers give false, with
			// the NULL sum read as 0.
			String sqlStatement = 
			" select count(*)," + 
			"         sum(case" + 
			"               when IHE.TAXSTATUS = ? or IHE.TAXSTATUS = ? or IHE.TAXSTATUS = ? then" + 
			"                1" + 
			"               else" + 
			"                0" + 
			"             end)" + 
			"    from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE" + 
			"   where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID" + 
			"     and IH.ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 4);
			stmt.setInt(idx++, 5);
			stmt.setLong(idx++, selectedRouteID);
				
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1) > 0 && rs.getInt(1) == rs.getInt(2);
			}		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public boolean existsInvoiceNotSuccessfullyTaxed(List<RouteControl> routeList) throws ServerArchipelException {
		// True when any non-cancelled header on one of the listed route controls has a tax status
		// other than 2 or 5. The route ids are bound first, one per placeholder from getParams,
		// then the cancelled status, then 2 and 5. A NULL tax status does not satisfy NOT IN, so
		// such headers are not counted.
		boolean result = false;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select count(*) "
													+ "  from INVOICEHEADER ih "
													+ "  join INVOICEHEADEREXTRAINFO ihe on ihe.INVOICEHEADER_ID = ih.INVOICEHEADER_ID "
													+ " where ih.ROUTECONTROL_ID in (" + getParams(routeList.size()) + ") "
													+ "   and ih.STATUS_ID != ? "
													+ "   and ihe.TAXSTATUS not in (?, ?) ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			for (RouteControl rc : routeList) {
				stmt.setLong(idx++, rc.getID());
			}
			final long statusInvoiceCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());
			stmt.setLong(idx++, statusInvoiceCancelled);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 5);

			rs = stmt.executeQuery();
			if(rs.next()){
				result = rs.getInt(1) > 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public void updateTaxStatusForRouteControlID(long routeControlID, int taxStatus, boolean routeOnlyDeliveryInvoices) throws ServerArchipelException {
		// Sets the tax status on every header of the route control. When routeOnlyDeliveryInvoices
		// is false, only rows currently at 0 or 2 change, and the two extra values are bound only
		// in that case so placeholders and bindings stay in step.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update INVOICEHEADEREXTRAINFO IHE "
			                      + "   set IHE.TAXSTATUS = ? "
			                      + " where IHE.INVOICEHEADER_ID in "
			                      + "        (select IH.INVOICEHEADER_ID"
			                      + "           from INVOICEHEADER IH"
			                      + "          where IH.ROUTECONTROL_ID = ?) "
			                      + (routeOnlyDeliveryInvoices ? "" : "\tand IHE.TAXSTATUS in (?,?)");
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, taxStatus);
			stmt.setLong(idx++, routeControlID);
			if(!routeOnlyDeliveryInvoices){
				stmt.setInt(idx++, 0);
				stmt.setInt(idx, 2);
			}
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public void updateTaxStatusForRouteControlIDBasedOnInvoiceLineExtend(long routeControlID) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Among the route's headers at tax status 0 or 2, a header with no extended ('Y') line
			// gets 5 and any other gets 4. Bound order follows the text: 'Y', 5, 4, route control,
			// 0, 2.
			String sqlStatement = 
			"update INVOICEHEADEREXTRAINFO IHE " + 
			"   set IHE.TAXSTATUS = case " + 
			"                         when not exists " + 
			"                                 (select 1 " + 
			"                                    from INVOICELINE IL " + 
			"                                   where IL.INVOICEHEADER_ID = " + 
			"                                         IHE.INVOICEHEADER_ID " + 
			"                                     and IL.EXTEND = ?) then " + 
			"                          ? " + 
			"                         else " + 
			"                          ? " + 
			"                       end " + 
			"  where IHE.INVOICEHEADER_ID in " + 
			"       (select IH.INVOICEHEADER_ID " + 
			"          from INVOICEHEADER IH " + 
			"         where IH.ROUTECONTROL_ID = ?) " + 
			"   and IHE.TAXSTATUS in (?, ?)";
			
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);

			stmt.setString(idx++, "Y");
			stmt.setInt(idx++, 5);
			stmt.setInt(idx++, 4);
			stmt.setLong(idx++, routeControlID);
			stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 2);
			
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateInvoiceCommentsForCredit(String invoiceComment, String internalRemark, long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Replaces both texts, even with nulls, and stamps the session user and the current
			// time.
			String sqlStatement = "update INVOICEHEADER IH" + 
			                      "    set IH.INVOICECOMMENTS = ?, IH.INTERNALREMARK = ?, IH.TIMESTAMP = ?, IH.Systemuser_Id = ? " +
			                      " where IH.INVOICEHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, invoiceComment);
			stmt.setString(index++, internalRemark);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, invoiceHeaderID);
			stmt.executeUpdate();          
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}



	@Override
	public Date getCreditInvoiceDate(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date ciDate = null;
		try {
			// Given a credit header id, returns the invoice date of the header it credits. Returns
			// null when the header credits nothing or does not exist.
			String sqlStatement = "select IH.INVOICEDATE " +
					"   from INVOICEHEADER IH " +
					"   join INVOICEHEADER A " +
					"     on IH.INVOICEHEADER_ID = A.CREDITEDINVOICEHEADER_ID " +
					"    and A.INVOICEHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				ciDate = rs.getDate(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ciDate;
	}

	@Override
	public void updateOpenPaymentValueUsed(long invoiceHeaderID, double openPaymentValueUsed)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update INVOICEHEADEREXTRAINFO IHEI " +
					"set IHEI.OPENPAYMENTVALUEUSED = ? " +
					"where IHEI.INVOICEHEADER_ID = ? ";
			// An unknown header id updates nothing and raises no error.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDouble(1, openPaymentValueUsed);
			stmt.setLong(2, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean existNullTaxAreaIdsForInvoiceLines(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Turns a NULL tax area id into -1, sorts ascending and keeps the first row, so -1
			// appears whenever any line lacks an id. Example: ids NULL and 7 become -1 and 7, the
			// first row is -1, and the result is true. A header without line extra-info rows also
			// gives true, and so does a handled error.
			String sqlStatement = "select * \r\n" +
					" from (select nvl(ILEI.TAXAREAID, -1)\r\n" +
					"        from INVOICELINEEXTRAINFO ILEI, INVOICELINE IL\r\n" +
					"       where ILEI.INVOICELINE_ID = IL.INVOICELINE_ID\r\n" +
					"         and IL.INVOICEHEADER_ID = ?\r\n" +
					"       order by 1 asc)\r\n" +
					" where ROWNUM < 2\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return true;
			} else {
				return rs.getLong(1) < 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updateIHExtraInfoForInvoicesWithNoExtendedLines(List<Long> noExtendedInvoiceLineHeaders,
			boolean isUsedForInvoicing) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Sets tax status 2 when used for invoicing and 5 otherwise. The status is bound first
			// and the header ids from index 2 in list order, matching the placeholders the helper
			// writes for the list size.
			String sqlStatement = " update INVOICEHEADEREXTRAINFO IHEI\r\n"
					+ "    set IHEI.TAXSTATUS = ?\r\n"
					+ "  where "
					+ prepareConditionsForSqlInSplitted("IHEI.INVOICEHEADER_ID", noExtendedInvoiceLineHeaders.size());
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, isUsedForInvoicing ? 2 : 5);
			for (long ihID : noExtendedInvoiceLineHeaders) {
				stmt.setLong(idx++, ihID);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public Date getOldestSettledInvoiceDate(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Runs the shared query and binder below and returns the earliest date, or null when no
		// later settled invoice exists.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date foundInvoiceDate = null;
		try {
			String sqlStatement = getSqlOldestSettledInvoiceDate();
			stmt = con.prepareStatement(sqlStatement);
			setStmtOldestSettledInvoiceDate(stmt, invoiceHeader);
			rs = stmt.executeQuery();
			if (rs.next()) {
				foundInvoiceDate = rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return foundInvoiceDate;
	}

	/**
	 * Finds the earliest invoice date among the same del-to customer's other document type 1
	 * headers with status code 2 and a positive AR amount. They must not be credited, must not
	 * credit another header, and must be dated strictly after the given invoice. The placeholder
	 * order is shared with setStmtOldestSettledInvoiceDate and updateFirstServiceDate, so changing
	 * it means changing all three.
	 */
	private String getSqlOldestSettledInvoiceDate() {
		return "     select min(IH.INVOICEDATE) "
				+ "      from INVOICEHEADER IH "
				+ "      join STATUS S on S.STATUS_ID = IH.STATUS_ID "
				+ "and S.CODE = ? "
				+ "      join ARTRANSACTION AR on AR.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
				+ "and AR.AMOUNT > 0 "
				+ "     where IH.DOCUMENTTYPE = ? "
				+ "       and IH.CREDITED = 0 "
				+ "       and IH.CREDITEDINVOICEHEADER_ID is null "
				+ "       and IH.INVOICEHEADER_ID != ? "
				+ "       and IH.INVOICEDATE > ? "
				+ "       and IH.DELTOCUSTOMER_LINK_ID = ?";
	}

	/**
	 * Binds the query's five placeholders and returns the next free index, 6, so a caller
	 * embedding the query can keep binding. The status is matched through the STATUS join by its
	 * code text '2', not by id. The header's customer must be set, because its id is read here.
	 */
	private int setStmtOldestSettledInvoiceDate(PreparedStatement stmt, InvoiceHeader invoiceHeader) throws ServerArchipelException, SQLException {
		int idx = 1;
		stmt.setString(idx++, "2");
		stmt.setInt(idx++, 1);
		stmt.setLong(idx++, invoiceHeader.getID());
		stmt.setDate(idx++, invoiceHeader.getInvoiceDate());
		stmt.setLong(idx++, invoiceHeader.getCustomer().getID());
		return idx;
	}

	@Override
	public Date getOldestInvoiceDateForAllContractCustomers(long invoiceHeaderID, Date invoiceDate)
			throws ServerArchipelException {
		// FD collects every customer on the contracts of the invoice's del-to customer that end
		// after the invoice date and have category 3. The outer query takes those customers'
		// status code 2, document type 1 headers dated after that date with a positive AR amount,
		// excluding the invoice itself and credits. It applies the not-exists sub-query on headers
		// dated exactly on the invoice date, sorts by date, and keeps the earliest row through
		// ROWNUM < 2. The eleven values are bound in text order: FD, then the outer filters, then
		// the sub-query.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		Date foundInvoiceDate = null;
		try {
			sqlStatement =
					"select * from (select IH.INVOICEDATE           from (select CC2.CUSTOMER_LINK_ID as FOUND_ID                   from INVOICEHEADER IH                  join CUSTOMER CUST        on CUST.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID                  join CONTRACTCUSTOMER CC  on CC.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID                  join CONTRACT C           on C.CONTRACT_ID = CC.CONTRACT_ID                  join CONTRACTCUSTOMER CC2 on CC2.CONTRACT_ID = C.CONTRACT_ID                  where IH.INVOICEHEADER_ID = ?                    and C.ENDDATE > ? and C.CATEGORY = ?) FD,                INVOICEHEADER IH,                CUSTOMER CUST,                ARTRANSACTION ART,                STATUS S          where CUST.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID            and ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID            and S.STATUS_ID = IH.STATUS_ID            and S.CODE = ?            and IH.DELTOCUSTOMER_LINK_ID in FOUND_ID            and IH.INVOICEDATE > ?            and IH.DOCUMENTTYPE = ?            and ART.AMOUNT > 0            and IH.INVOICEHEADER_ID != ? \t\t\t\t\t\tand IH.CREDITEDINVOICEHEADER_ID is null \t\t\t\t\t\tand not exists            (select *                   from INVOICEHEADER IH2                  inner join CUSTOMER CUST2                     on CUST2.CUSTOMER_ID = IH2.DELTOCUSTOMER_LINK_ID                  inner join ARTRANSACTION ART2                     on ART2.INVOICEHEADER_ID = IH2.INVOICEHEADER_ID                  inner join STATUS S                     on S.STATUS_ID = IH2.INVOICEHEADER_ID and S.CODE = ?                  where IH2.INVOICEDATE = ?                    and IH2.INVOICEHEADER_ID != ?                    and IH2.DOCUMENTTYPE = ?                    and IH2.DELTOCUSTOMER_LINK_ID in FOUND_ID                    and ART2.AMOUNT > 0\t\t\t\t\t\t\t\t\t\tand IH2.CREDITEDINVOICEHEADER_ID is null )          order by IH.INVOICEDATE asc)  where ROWNUM < 2 ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setDate(index++, invoiceDate);
			stmt.setInt(index++, 3);
			stmt.setString(index++, "2");
			stmt.setDate(index++, invoiceDate);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setString(index++, "2");
			stmt.setDate(index++, invoiceDate);
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setInt(index++, 1);
			rs = stmt.executeQuery();
			if (rs.next()) {
				foundInvoiceDate = rs.getDate(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return foundInvoiceDate;
	}

	@Override
	public List<DTONumber> getCustomerAndInvoiceNumberForMissingPO(List<InvoiceHeader> invoices)
			throws ServerArchipelException {
		// Returns at once when ABSCollectionsUtils.isEmpty reports no invoices, before any SQL is
		// built.
		if (ABSCollectionsUtils.isEmpty(invoices)) {
			return new ArrayList<>();
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<DTONumber> result = new ArrayList<>();
		try {
			// Lists the customer number and invoice number of the given headers whose del-to
			// customer requires a PO but whose header has no purchase order.
			// getEquivalentORStatement writes the header ids into the text, so nothing is bound.
			sqlStatement = "select C.CUSTOMERNUMBER, IH.INVOICENUMBER " +
					"  from INVOICEHEADER IH " +
					" inner join CUSTOMER C " +
					"    on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID " +
					" where " + getEquivalentORStatement("IH.INVOICEHEADER_ID", invoices, false) +
					"   and C.POREQUIRED = 1" +
					"   and IH.PURCHASEORDER is null";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new DTONumber(rs.getLong(1), rs.getLong(2)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public boolean hasRouteOnlyDeliveryInvoices(long routeControlID) throws ServerArchipelException {
		// Subtracts the route's lines with EXTEND 'N' from all its lines, so the difference counts
		// lines with any other EXTEND value, NULL included. The result is true only when the
		// difference is 0. For example, 5 lines all 'N' give 0 and true, while 5 lines with 3 'N'
		// give 2 and false. A route without lines also gives true.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// all lines of the route minus its non-extended lines; zero means every line is extended
			sqlStatement = "select ((select count(*)\n" +
					"           from INVOICEHEADER IH, INVOICELINE IL\n" +
					"          where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" +
					"            and IH.ROUTECONTROL_ID = ?) -\n" +
					"       (select count(*)\n" +
					"           from INVOICEHEADER IH, INVOICELINE IL\n" +
					"          where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" +
					"            and IH.ROUTECONTROL_ID = ?\n" +
					"            and IL.EXTEND = ?))\n" +
					"  from DUAL\n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeControlID);
			stmt.setLong(idx++, routeControlID);
			stmt.setString(idx, "N");
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1) == 0;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public int getRouteNumberForCancelInvoiceMoveToSelectedDay(long routeControlID) throws ServerArchipelException {
		// Returns the route number of the first header of the route control whose adjustment
		// reason has CANCELINVOICE 4. Returns -1 when there is none or an error was handled.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			sqlStatement = " select R.ROUTENUMBER " +
					"     from INVOICEHEADER IH " +
					"     join ROUTECONTROL RC " +
					"       on RC.ROUTECONTROL_ID = IH.ROUTECONTROL_ID " +
					"     join ROUTE R " +
					"       on R.ROUTE_ID = RC.ROUTE_ID " +
					"    where IH.ROUTECONTROL_ID = ? " +
					"      and IH.ADJUSTMENTREASON_ID in " +
					"          (select RS.REASONCODE_ID " +
					"             from REASONCODE RS " +
					"            where RS.CANCELINVOICE = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeControlID);
			stmt.setInt(idx, 4);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -1;
			}
			return rs.getInt(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<String> getUnsettledInvoices(long routeStopID, Date firstVisitedDate) throws ServerArchipelException {
		// Lists invoice numbers of headers with status id 1 at stops of the route stop, for route
		// controls driven strictly after the first visited date. The status is bound as the
		// literal id 1, not looked up in the cache.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<>();
		try {
			sqlStatement =
					"select IH.INVOICENUMBER\r\n" +
							"  from ROUTECONTROL RC, STOP ST, INVOICEHEADER IH\r\n" +
							" where ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
							"   and IH.STOP_ID = ST.STOP_ID\r\n" +
							"   and IH.STATUS_ID = ?\r\n" +
							"   and ST.ROUTESTOP_ID = ?\r\n" +
							"   and RC.DRIVINGDATE > ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, Integer.parseInt("1"));
			stmt.setLong(idx++, routeStopID);
			stmt.setDate(idx, firstVisitedDate);

			rs = stmt.executeQuery();
			// The fetch size is set on the already open result set, so it applies to the rows
			// still to be read.
			rs.setFetchSize(100);
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public List<InvoiceForRouteStopDTO> getInvoicesForRouteStop(List<String> stopIds, List<String> routeControlIds, List<String> wearerInvIds) throws ServerArchipelException {
		// Links route control, stop and header to a wearer and an invoice line in three tiers
		// joined by UNION, which also drops duplicate rows. Tier one is type 1 lines whose wearer
		// inventory item matches on product, size and finishing method and is among the given ids.
		// Tier two is type 1 lines of employments that hold one of the given items the first tier
		// did not match. Tier three is headers of those stops with neither, shown by their lowest
		// line id and line number 1. All id lists are written into the text, and NULL ids read
		// back as 0.
		List<InvoiceForRouteStopDTO> routeStopAndInvoiceLine = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			sqlStatement = "with viewInvHWearerInvLineRent as\r\n" +
					" (select IH.ROUTECONTROL_ID,IH.STOP_ID,  IH.INVOICEHEADER_ID, WE.WEARER_ID, WE.WEAREREMPLOYMENT_ID, WI.WEARERINVENTORY_ID, IL.INVOICELINE_ID, IL.LINENUMBER\r\n" +
					"    from INVOICEHEADER  IH, INVOICELINE  IL,  INVOICELINEPRODUCT ILPROD, WEAREREMPLOYMENT WE, WEARERINVENTORY  WI\r\n" +
					"   where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n" +
					"     and IL.INVOICELINE_ID = ILPROD.INVOICELINE_ID\r\n" +
					"     and ILPROD.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n" +
					"     and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID\r\n" +
					"     and IL.INVOICELINETYPE_ID = 1    \r\n" +
					"     and WI.PRODUCT_ID = ILPROD.PRODUCT_LINK_ID\r\n" +
					"     and WI.SIZEDEFINITION_ID = ILPROD.SIZEDEFINITION_LINK_ID\r\n" +
					"     and WI.FINISHINGMETHOD_ID = ILPROD.FINISHINGMETHOD_ID\r\n" +
					"     and " + prepareConditionsForSqlInSplitted("IH.STOP_ID", stopIds, stopIds.size()) +
					"     and " + prepareConditionsForSqlInSplitted("IH.ROUTECONTROL_ID", routeControlIds, routeControlIds.size()) +
					"     and " + prepareConditionsForSqlInSplitted("WI.WEARERINVENTORY_ID", wearerInvIds, wearerInvIds.size()) + "), \r\n" +
					" viewInvHWearerEmpLineRent as\r\n" +
					" (select IH.ROUTECONTROL_ID,  IH.STOP_ID, IH.INVOICEHEADER_ID, WE.WEARER_ID, WE.WEAREREMPLOYMENT_ID,   null as WEARERINVENTORY_ID, IL.INVOICELINE_ID,  IL.LINENUMBER\r\n" +
					"    from INVOICEHEADER IH,INVOICELINE  IL, INVOICELINEPRODUCT ILPROD, WEAREREMPLOYMENT   WE\r\n" +
					"   where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n" +
					"     and IL.INVOICELINE_ID = ILPROD.INVOICELINE_ID\r\n" +
					"     and ILPROD.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n" +
					"     and IL.INVOICELINETYPE_ID = 1     \r\n" +
					"     and exists (select 1 " +
					"  from WEARERINVENTORY WI " +
					"  where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and " + prepareConditionsForSqlInSplitted("WI.WEARERINVENTORY_ID", wearerInvIds, wearerInvIds.size()) +
					"     and not exists (select 1 from viewInvHWearerInvLineRent VIEW1 " +
					" where  VIEW1.WEARERINVENTORY_ID=WI.WEARERINVENTORY_ID " +
					")\r\n" +
					")" +
					"     and " + prepareConditionsForSqlInSplitted("IH.STOP_ID", stopIds, stopIds.size()) +
					"     and " + prepareConditionsForSqlInSplitted("IH.ROUTECONTROL_ID", routeControlIds, routeControlIds.size()) + "), \r\n" +
					" viewInvoiceHeader as\r\n" +
					" (select IH.ROUTECONTROL_ID,IH.STOP_ID,  IH.INVOICEHEADER_ID, null WEARER_ID, null WEAREREMPLOYMENT_ID,  null as WEARERINVENTORY_ID,\r\n" +
					"         (select min(IL.INVOICELINE_ID) from INVOICELINE IL where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID) INVOICELINE_ID,\r\n" +
					"         1 as LINENUMBER\r\n" +
					"    from INVOICEHEADER IH\r\n" +
					"   where not exists (select 1 from viewInvHWearerInvLineRent VIEW1 where IH.ROUTECONTROL_ID = VIEW1.ROUTECONTROL_ID and IH.STOP_ID = VIEW1.STOP_ID)\r\n" +
					"     and not exists (select 1 from viewInvHWearerEmpLineRent VIEW1   where IH.ROUTECONTROL_ID = VIEW1.ROUTECONTROL_ID and IH.STOP_ID = VIEW1.STOP_ID)\r\n" +
					"     and " + prepareConditionsForSqlInSplitted("IH.STOP_ID", stopIds, stopIds.size()) +
					"     and " + prepareConditionsForSqlInSplitted("IH.ROUTECONTROL_ID", routeControlIds, routeControlIds.size()) + ") \r\n" +
					" select * from viewInvHWearerInvLineRent\r\n" +
					" union\r\n" +
					" select * from viewInvHWearerEmpLineRent\r\n" +
					" union\r\n" +
					" select * from viewInvoiceHeader";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			rs.setFetchSize(100);
			while (rs.next()) {
				int idx = 1;
				InvoiceForRouteStopDTO invoiceForRouteStopDTO = new InvoiceForRouteStopDTO();
				invoiceForRouteStopDTO.setRouteControlId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setStopId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceHeaderId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerEmploymentId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerInventoryId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceLineId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setLinenumber(rs.getLong(idx++));
				routeStopAndInvoiceLine.add(invoiceForRouteStopDTO);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeStopAndInvoiceLine;

	}


	@Override
	public List<InvoiceForRouteStopDTO> getInvoicesWhenRouteStopHasNoInvoice(List<String> stopIds,
			List<String> routeControlIds) throws ServerArchipelException {
		// For route control and stop pairs that have route transactions but no invoice header,
		// takes the stop's customer and returns that customer's bill-to header with the highest
		// id. Each row is tagged with the pair, the header's lowest line id and line number 1.
		// Wearer columns are NULL and read as 0. A handled error returns the rows read so far.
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
				invoiceForRouteStopDTO.setWearerId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerEmploymentId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerInventoryId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceLineId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setLinenumber(rs.getLong(idx++));

				routeStopAndInvoiceLine.add(invoiceForRouteStopDTO);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return routeStopAndInvoiceLine;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeStopAndInvoiceLine;
	}

	@Override
	public void loadInvoiceLinesForVertexBCITax(InvoiceHeader invoiceHeader, boolean isDistributionBatch)
			throws ServerArchipelException {
		// Loads the header's lines in line number order and replaces its line list. The first four
		// columns are the line id and the ids from the product, various and excess-amount tables;
		// the outer joins leave all but the matching subtype NULL. For a distribution batch eleven
		// more columns are selected and each line also gets its activities. On a handled error the
		// method returns without setting any lines.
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

				// The common columns start at index 5 once the four id columns have been read.
				invoiceLine.setInvoiceHeader(invoiceHeader);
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
	 * Reads from the given index: line number, code, amount and type, then, for a distribution
	 * batch, the eleven extra columns in select order. Returns the index after the last column
	 * read.
	 */
	private int readDataIntoObject(ResultSet rs, InvoiceLine invoiceLine, int idx, boolean isDistributionBatch,
			boolean isTaxDefinitionUS) throws ServerArchipelException, SQLException {
		invoiceLine.setLineNumber(rs.getInt(idx++));
		invoiceLine.setCode(rs.getString(idx++));
		invoiceLine.setAmount(rs.getDouble(idx++));
		invoiceLine.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));

		if (isDistributionBatch) {

			invoiceLine.setInvoiceLineSubType(rs.getLong(idx++));

			// Nullable foreign keys are checked with wasNull, so a NULL gives no object instead of
			// one with id 0.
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

			// A tax group is set only when its code is not NULL, and not at all when the US tax
			// definition is active with tax type 0. The wasNull test here refers to the code,
			// which is the last column read.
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

			// Only product lines have product and weighing category; other lines skip both columns
			// so the returned index stays aligned with the select.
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
				idx++;
			}

			// Loads the line's activities by invoiceLine_id through the generic loader, which adds
			// one query for every line of the invoice.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("invoiceLine_id", 1, invoiceLine.getID(), 9);

			ArrayList<InvoiceLineActivity> allInvoiceLineActivities = genericGetAll(sc, InvoiceLineActivity.class);
			invoiceLine.setAllInvoiceLineActivities(allInvoiceLineActivities);

		}

		return idx;
	}

	@Override
	public void updateEmailStatusToNotApplicable(long customerID) throws ServerArchipelException {
		// Sets EMAILSTATUS to 0 on every document type 2 header billed to the customer whose email
		// status is 1 or 3, and leaves other statuses alone.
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
		// RTRIM with 'LD' strips any trailing L and D characters from the document number, so
		// '4711LD' and '4711D' both compare as 4711. The numbers are written into the text by the
		// condition helper. The result holds the trimmed numbers, read as longs, for log rows with
		// status 0 in batches with status 1.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> invoiceNumbersList = new ArrayList<>();

		try {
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
		// Moves every batch with status 1 that has a status 0 log row for one of the given numbers
		// to status 6, and returns the number of batch rows merged. DISTINCT on the batch id gives
		// each target row a single source row, as MERGE requires. Bound values in text order are 0
		// for log status, 1 for batch status and 6 for the new status.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int rowsUpdated = 0;

		try {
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
		// Sets the customer's FIRSTSERVICEDATE to the result of the oldest-settled-date query, so
		// it becomes NULL when no later settled invoice exists. The helper binds the sub-query's
		// five values and returns 6, so user, timestamp and customer id go to 6, 7 and 8. The
		// header's customer must be set, because both the sub-query and the WHERE use its id.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update CUSTOMER " +
					"             set FIRSTSERVICEDATE = (" + getSqlOldestSettledInvoiceDate() + ")," +
					"                 SYSTEMUSER_ID = ?," +
					"                 TIMESTAMP = ?" +
					"           where CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = setStmtOldestSettledInvoiceDate(stmt, invoiceHeader);
			stmt.setLong(idx++, getSysUserID());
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
		// Settings shape the query. The ROUTESTOPCODE column is added only with route sorting and
		// ROUTECODECHECK 2, and the same test decides whether it is read. With Vertex tax only tax
		// status 2 headers are listed, and with UNFCUSTOM only non-negative prebill amounts.
		// Headers need status id 1, no adjustment reason and LOCKANDAUTOSETTLEONRA 'N'.
		// ISFULLCREDIT is 'Y' when a route transaction of the header has NUMBERVALUE10 707.
		List<DTOInvoiceHeaderForInvoiceAdj> list = new ArrayList<DTOInvoiceHeaderForInvoiceAdj>();
		boolean hasVertexTax = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
		boolean hasRouteSorting = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
		boolean hasUNFCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
		int routeCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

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



    @Override
    public List<DTOInvoiceLineForInvoiceAdj> getInvoiceLinesForInvoiceAdjustmentsFromWebX(long invoiceHeaderId,
            boolean showAdjustedLinesOnly, boolean showTaxLines) throws ServerArchipelException {
        // Unions the header's invoice lines with its route transactions of types 703, 705 and 706
        // that have no invoice line, so both branches return the same 41 columns in the same
        // order. All three bound values are the header id: one in the invoice-line branch, then
        // one in the join and one in the WHERE of the route-transaction branch. Sorting column 4
        // with nulls first lists route transactions before invoice lines.
        List<DTOInvoiceLineForInvoiceAdj> list = new ArrayList<DTOInvoiceLineForInvoiceAdj>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The language id is a numeric session value, concatenated into the text of every
            // description sub-select.
            final String languageId = String.valueOf(getSession().getCurrentLanguage().getID());
            final String routeTransactionTypeSelection = "701, 702, 703, 704, 705, 706";
            final String routeTransactionTypeDescrSelect = "COALESCE((select RTTD.DESCRIPTION "
                    + " \t\t\t\t                                from ROUTETRANSACTIONTYPE_DESC RTTD "
                    + " \t\t\t\t                               where RTTD.ROUTETRANSACTIONTYPE_ID = "
                    + " \t\t\t\t                                     RT.ROUTETRANSACTIONTYPE_ID "
                    + " \t\t\t\t                                 and LANGUAGE_ID = "
                    + languageId + "), "
                    + " \t\t\t\t                              RTT.FACTORYDESCRIPTION) ";
            final String sqlRTWithNoInvoiceLine = getSqlRTWithNoInvoiceLine(languageId,
                    routeTransactionTypeDescrSelect);
            final String sqlInvoiceLines = getSqlInvoiceLines(languageId,
                    routeTransactionTypeSelection, routeTransactionTypeDescrSelect, showTaxLines);
            // With showAdjustedLinesOnly the condition ends the invoice-line branch before the
            // union, so it limits only invoice lines; route-transaction rows are always included.
            String showAdjustmentCondition = " and RT_ADJ_ON_TOP.ROUTETRANSACTION_ID is not null";
            String sqlStatement = sqlInvoiceLines + (showAdjustedLinesOnly ? showAdjustmentCondition + " union " + sqlRTWithNoInvoiceLine : " union " + sqlRTWithNoInvoiceLine)
                    // column 4 is the line number, which is null for route transactions without an invoice line
                    + " order by 4 nulls first";
            stmt = con.prepareStatement(sqlStatement);

            int parameterIndex = 1;
            stmt.setLong(parameterIndex++, invoiceHeaderId);
            stmt.setLong(parameterIndex++, invoiceHeaderId);
            stmt.setLong(parameterIndex++, invoiceHeaderId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int columnIndex = 1;

                DTOInvoiceLineForInvoiceAdj il = new DTOInvoiceLineForInvoiceAdj(rs.getLong(columnIndex++));
                il.setParentRouteTransactionId(rs.getLong(columnIndex++));
                il.setInvoiceHeaderId(rs.getLong(columnIndex++));
                il.setLineNumber(rs.getInt(columnIndex++));
                il.setAdjustmentReasonId(rs.getLong(columnIndex++));
                il.setWearerInventoryId(rs.getLong(columnIndex++));
                il.setWearerId(rs.getLong(columnIndex++));
                il.setWearerNumber(rs.getLong(columnIndex++));
                il.setWearerLocker(rs.getString(columnIndex++));
                il.setWearerName(rs.getString(columnIndex++));
                il.setDescription(rs.getString(columnIndex++));
                il.setInvoiceLineTypeId(rs.getLong(columnIndex++));
                il.setInvoiceLineTypeDesc(rs.getString(columnIndex++));
                il.setCode(rs.getString(columnIndex++));
                il.setProductDescription(rs.getString(columnIndex++));
                il.setProductSizeCode(rs.getString(columnIndex++));
                il.setProductFinMetCode(rs.getString(columnIndex++));
                il.setSubTypeDescription(rs.getString(columnIndex++));
                il.setPrice(rs.getDouble(columnIndex++));
                il.setBilledQty(rs.getLong(columnIndex++));
                il.setAmount(rs.getDouble(columnIndex++));
                il.setDeliveredQty(rs.getLong(columnIndex++));
                il.setExtend("Y".equalsIgnoreCase(rs.getString(columnIndex++)));
                il.setRtTypeId(rs.getLong(columnIndex++));
                il.setRtTypeDescr(rs.getString(columnIndex++));
                il.setRtReasonCodeDescr(rs.getString(columnIndex++));
                il.setAdjQty(rs.getLong(columnIndex++));
                il.setAdjValue(rs.getDouble(columnIndex++));
                il.setAdjDelQty(rs.getLong(columnIndex++));
                il.setRebill("Y".equalsIgnoreCase(rs.getString(columnIndex++)));
                il.setRebillAdjustment("Y".equalsIgnoreCase(rs.getString(columnIndex++)));
                il.setRtRebillId(rs.getLong(columnIndex++));
                il.setOrigAdjAmt(rs.getDouble(columnIndex++));
                il.setOrigAdjQty(rs.getLong(columnIndex++));
                il.setOrigAdjDelQty(rs.getLong(columnIndex++));
                il.setSystemUserID(rs.getLong(columnIndex++));
                il.setTimestamp(rs.getTimestamp(columnIndex++));
                il.setRouteTransactionId(rs.getLong(columnIndex++));
                il.setApprovalStatus(rs.getString(columnIndex++));
                il.setInvoiceLineSubjectToMinimum("Y".equalsIgnoreCase(rs.getString(columnIndex++)));
                il.setMobileDeviceId(rs.getLong(columnIndex));

                list.add(il);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * RT_ADJ_ON_TOP keeps, for each line, the adjustment transaction with the highest device
     * transaction id (ROW_NUMBER 1), which fills the rebill and original-adjustment columns.
     * RT_INVOICE_SUM totals quantities and values over all of the line's adjustment transactions.
     * LISTAGG comma-joins the types, reason codes and approval statuses. The wearer name falls
     * back to the lowest sales wearer name in the sales history. Type 18 lines are left out unless
     * showTaxLines is set.
     */
    private static String getSqlInvoiceLines(String languageId,
            String routeTransactionTypeSelection, String routeTransactionTypeDescrSelect, boolean showTaxLines) {
        final String salesWearerName = " (select min(SW.NAME) from GARMENTSALESHISTORY GSH, SALESWEARER SW "
                + "   where GSH.INVOICELINE_ID = IL.INVOICELINE_ID and GSH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
                + "     and SW.SALESWEARER_ID = GSH.SALESWEARER_ID) ";

        return "select IL.INVOICELINE_ID, null, IL.INVOICEHEADER_ID, IL.LINENUMBER, IL.ADJUSTMENTREASON_ID, "
                + "      (select WI.WEARERINVENTORY_ID "
                + "          from WEARERINVENTORY WI "
                + "         where WI.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID "
                + "           and ILP.PRODUCT_LINK_ID = WI.PRODUCT_ID "
                + "           and ILP.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID "
                + "           and ILP.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID) WEARERINVENTORY_ID, "
                + "       (select WE.WEARER_ID "
                + "          from WEAREREMPLOYMENT WE "
                + "         where WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID) WEARER_ID, "
                + "       ILP.WEARERNUMBER, "
                + "       ILP.WEARERLOCKER, "
                + "       nvl(ILP.WEARERNAME, "
                + salesWearerName + "), "
                + "       IL.DESCRIPTION, "
                + "       IL.INVOICELINETYPE_ID,"
                + getCFsDescriptionSubSelect("IL.INVOICELINETYPE_ID", "INVOICELINETYPE", languageId)
                + ", "
                + "       IL.CODE, "
                + "       PD.DESCRIPTION, "
                + "       ILP.SIZECODE, "
                + "       ILP.FINISHINGMETHODCODE, "
                + "       NVL((select ILS_D.DESCRIPTION "
                + "             from INVOICELINESUBTYPE_DESC ILS_D, INVOICELINESUBTYPE ILS "
                + "            where ILS_D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID "
                + "              and ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
                + "              and ILS.SUBTYPE = IL.INVOICELINESUBTYPE "
                + "              and ILS_D.LANGUAGE_ID = " + languageId + "), "
                + "           (select ILS.FACTORYDESCRIPTION "
                + "              from INVOICELINESUBTYPE ILS "
                + "             where ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
                + "               and ILS.SUBTYPE = IL.INVOICELINESUBTYPE)) SUB_TYPE_DESC, "
                + "       IL.PRICE, "
                + "       IL.BILLEDQTY, "
                + "       IL.AMOUNT, "
                + "       ILP.DELIVEREDQTY, "
                + "       IL.EXTEND, "
                + "       RT_ADJ_ON_TOP.ROUTETRANSACTIONTYPE_ID, "
                + "       (select LISTAGG(" + routeTransactionTypeDescrSelect + ", ',') "
                + "          from ROUTETRANSACTION RT "
                + "          join ROUTETRANSACTIONTYPE RTT "
                + "            on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID "
                + "         where RT.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "           and RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) as RTTYPE, "
                + "       (select LISTAGG(RCD.DESCRIPTION, ',') "
                + "          from REASONCODE_DESC RCD "
                + "          join ROUTETRANSACTION RT "
                + "            on RCD.REASONCODE_ID = RT.REASONCODE_ID "
                + "           and LANGUAGE_ID = " + languageId + " "
                + "         where RT.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "           and RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) as RTREASONCODE, "
                + "       RT_INVOICE_SUM.ADJQTY as ADJQTY, "
                + "       RT_INVOICE_SUM.ADJVALUE as ADJVALUE, "
                + "       RT_INVOICE_SUM.ADJDELQTY ADJDELQTY, "
                + "       RT_ADJ_ON_TOP.STRINGVALUE10 as REBILL, "
                + "       (select ILT.REBILLADJUSTMENT "
                + "         from INVOICELINETYPE ILT "
                + "        where ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID) as REBILLADJUSTMENT, "
                + "      (select MAX(RT.ROUTETRANSACTION_ID) "
                + "         from ROUTETRANSACTION RT "
                + "        where RT.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "          and RT.ROUTETRANSACTIONTYPE_ID in (701, 704) "
                + "          and RT.STRINGVALUE10 = 'Y') as RT_REBILL_ID, "
                + "      RT_ADJ_ON_TOP.DOUBLEVALUE11 as ORIGADJAMN, "
                + "       RT_ADJ_ON_TOP.NUMBERVALUE11 as ORIGADJQTY, "
                + "       RT_ADJ_ON_TOP.NUMBERVALUE12 as ORIGADJDELQTY, "
                + "       IL.SYSTEMUSER_ID, "
                + "       IL.TIMESTAMP, "
                + "      RT_ADJ_ON_TOP.ROUTETRANSACTION_ID, "
                + "       (select LISTAGG(TO_CHAR(RT.APPROVALSTATUS), ',') "
                + "          from ROUTETRANSACTION RT "
                + "         where RT.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
                + "           and RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) as APPROVALSTATUS, "
                + "       IL.SUBJECTTOMINIMUM, "
                + "      RT_ADJ_ON_TOP.MOBILEDEVICE_ID "
                + "  from INVOICELINE IL "
                + "  left join INVOICELINEPRODUCT ILP "
                + "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "  left join PRODUCT_DESC PD "
                + "    on ILP.PRODUCT_LINK_ID = PD.PRODUCT_ID "
                + "   and PD.LANGUAGE_ID = " + languageId + " "
                + "  left join (select RT.INVOICELINE_ID, sum(RT.NUMBERVALUE1) ADJQTY, sum(RT.DOUBLEVALUE1) ADJVALUE, sum(RT.NUMBERVALUE2) ADJDELQTY "
                + "               from ROUTETRANSACTION RT "
                + "              where RT.ROUTETRANSACTIONTYPE_ID in" + " (" + routeTransactionTypeSelection + ") "
                + "              group by RT.INVOICELINE_ID) RT_INVOICE_SUM "
                + "    on RT_INVOICE_SUM.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "  left join (select RT.ROUTETRANSACTION_ID, RT.ROUTETRANSACTIONTYPE_ID, RT.INVOICELINE_ID, MOBILEDEVICE_ID,"
                + "                    RT.STRINGVALUE10, RT.DOUBLEVALUE11, RT.NUMBERVALUE11, RT.NUMBERVALUE12, ROW_NUMBER() OVER(partition by RT.INVOICELINE_ID order by RT.DEVICETRANSACTION_ID desc) as SEQNUM "
                + "               from ROUTETRANSACTION RT "
                + "              where RT.ROUTETRANSACTIONTYPE_ID in" + " (" + routeTransactionTypeSelection + ")) RT_ADJ_ON_TOP "
                + "    on RT_ADJ_ON_TOP.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "   and RT_ADJ_ON_TOP.SEQNUM = 1 "
                + " where IL.INVOICEHEADER_ID = ? "
                + (showTaxLines ? "" : "and IL.INVOICELINETYPE_ID <> 18");
    }

    /**
     * Builds the route-transaction branch with the column layout of getSqlInvoiceLines.
     * NUMBERVALUE9 fills the invoice line id column and the route transaction id fills the parent
     * column; line number and adjustment reason are NULL, EXTEND is 'Y' and REBILLADJUSTMENT is
     * 'N'. Type 705 gives line type 10 and the others 9. subTypeId picks the subtype from the
     * transaction type; for 703 it uses the stop's 300-range transaction for the same inventory
     * item. The adjustment on top joins through a nonzero NUMBERVALUE9 among types 701, 702 and
     * 704.
     */
    private static String getSqlRTWithNoInvoiceLine(String languageId, String routeTransactionTypeDescrSelect) {
        final String possibleExtraRTTypeIds = "701, 702, 704";
        final String subTypeId = "(case RT.ROUTETRANSACTIONTYPE_ID "
                + "         when 705 then 48 "
                + "         when 706 then 40 "
                + "         when 703 then "
                + "          (select (case RT1.ROUTETRANSACTIONTYPE_ID "
                + "                    when 301 then 35 "
                + "                    when 303 then 34 "
                + "                    when 304 then 36 "
                + "                    when 305 then 36 "
                + "                    when 306 then 39 "
                + "                    else 39 "
                + "                  end) "
                + "             from ROUTETRANSACTION RT1 "
                + "            where RT1.STOP_ID = RT.STOP_ID "
                + "              and RT1.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID "
                + "              and RT1.ROUTETRANSACTIONTYPE_ID >= 300 "
                + "              and RT1.ROUTETRANSACTIONTYPE_ID < 400) "
                + "       end) ";

        return "select RT.NUMBERVALUE9, RT.ROUTETRANSACTION_ID, RT.INVOICEHEADER_ID, null, null, RT.WEARERINVENTORY_ID, RT.WEARER_ID, "
                + "       (select W.WEARERNUMBER from WEARER W where W.WEARER_ID = RT.WEARER_ID), "
                + "       (select L.LOCKER "
                + "          from WEARER W "
                + "          join WEAREREMPLOYMENT WE on WE.WEARER_ID = W.WEARER_ID "
                + "          join LOCKER L  on L.LOCKER_ID = WE.LOCKER_ID "
                + "         where W.WEARER_ID = RT.WEARER_ID), "
                + "       RT.STRINGVALUE3, "
                + "       RT.STRINGVALUE2, "
                + "       (case RT.ROUTETRANSACTIONTYPE_ID "
                + "         when 705 then 10 "
                + "         else 9 "
                + "       end), "
                + "      (select D.DESCRIPTION "
                + "          from INVOICELINETYPE_DESC D "
                + "         where D.INVOICELINETYPE_ID = (case RT.ROUTETRANSACTIONTYPE_ID "
                + "                 when 705 then 10 "
                + "                 else 9 "
                + "               end) "
                + "           and D.LANGUAGE_ID = " + languageId + " ), "
                + "       RT.STRINGVALUE1, "
                + "       (select PD.DESCRIPTION "
                + "          from WEARERINVENTORY WI "
                + "          join PRODUCT_DESC PD on WI.PRODUCT_ID = PD.PRODUCT_ID "
                + "         where WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID "
                + "         and LANGUAGE_ID = " + languageId + "), "
                + "       (select distinct SD.CODE "
                + "          from WEARERINVENTORY WI "
                + "          join SIZEDEFINITION SD on WI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                + "         where WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID), "
                + "       (select distinct FM.CODE "
                + "          from WEARERINVENTORY WI "
                + "          join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID "
                + "         where WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID), "
                + "       NVL((select ILS_D.DESCRIPTION "
                + "             from INVOICELINESUBTYPE_DESC ILS_D, INVOICELINESUBTYPE ILS "
                + "            where ILS_D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID "
                + "              and ILS.INVOICELINETYPE_ID = (case RT.ROUTETRANSACTIONTYPE_ID "
                + "                    when 705 then 10 "
                + "                    else 9 "
                + "                  end) "
                + "              and ILS.SUBTYPE = " + subTypeId
                + "              and ILS_D.LANGUAGE_ID = " + languageId + "), "
                + "           (select ILS.FACTORYDESCRIPTION "
                + "              from INVOICELINESUBTYPE ILS "
                + "             where ILS.INVOICELINETYPE_ID = (case RT.ROUTETRANSACTIONTYPE_ID "
                + "                     when 705 then 10 "
                + "                     else 9 "
                + "                   end) "
                + "               and ILS.SUBTYPE = " + subTypeId + ")) SUB_TYPE_DESC, "
                + "      RT.DOUBLEVALUE3, RT.NUMBERVALUE1, RT.DOUBLEVALUE1, RT.NUMBERVALUE2, "
                + "       'Y', RT.ROUTETRANSACTIONTYPE_ID, " + routeTransactionTypeDescrSelect + " as RTTYPE, "
                + "       (select RCD.DESCRIPTION "
                + "          from REASONCODE_DESC RCD "
                + "         where RCD.REASONCODE_ID = RT.REASONCODE_ID "
                + "           and LANGUAGE_ID = " + languageId + ") as RTREASONCODE, "
                + "       NVL(RT_ADJ_ON_TOP.NUMBERVALUE1, 0) as ADJQTY, "
                + "       NVL(RT_ADJ_ON_TOP.DOUBLEVALUE1, 0) as ADJVALUE, "
                + "       NVL(RT_ADJ_ON_TOP.NUMBERVALUE2, 0) as ADJDELQTY, "
                + "       RT.STRINGVALUE10 as REBILL, 'N', "
                + "      (case when RT.STRINGVALUE10='Y' and RT.ROUTETRANSACTIONTYPE_ID in (701, 704) then RT.ROUTETRANSACTION_ID end) as RT_REBILL_ID, "
                + "      RT.DOUBLEVALUE11 as ORIGADJAMN, "
                + "       RT.NUMBERVALUE11 as ORIGADJQTY, "
                + "       RT.NUMBERVALUE12 as ORIGADJDELQTY, "
                + "       RT.SYSTEMUSER_ID, "
                + "       RT.TIMESTAMP, "
                + "      RT_ADJ_ON_TOP.ROUTETRANSACTION_ID, "
                + "       TO_CHAR(RT.APPROVALSTATUS), "
                + "       nvl(ILT.INCLUDEINMINIMUMCALC, 'N'), "
                + "       RT.MOBILEDEVICE_ID "
                + "  from ROUTETRANSACTION RT "
                + "  left join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID "
                + "  left join ROUTETRANSACTION RT_ADJ_ON_TOP "
                + "    on RT_ADJ_ON_TOP.NUMBERVALUE9 = RT.NUMBERVALUE9 "
                + "   and RT_ADJ_ON_TOP.INVOICEHEADER_ID = ? "
                + "   and RT_ADJ_ON_TOP.NUMBERVALUE9 <> 0 "
                + "   and RT_ADJ_ON_TOP.ROUTETRANSACTIONTYPE_ID in (" + possibleExtraRTTypeIds + ") "
                + "   left join INVOICELINETYPE ILT "
                + "    on ILT.INVOICELINETYPE_ID = RT.NUMBERVALUE10 "
                + " where RT.INVOICELINE_ID is null and RT.INVOICEHEADER_ID = ? "
                + "   and RT.ROUTETRANSACTIONTYPE_ID in (703, 705, 706)";
    }

    @Override
    public void updateInvoiceHeaderAmounts(double payThisAmount, double totalAmoutExclVAT, double totalMinusAdjustments, double totalPlusAdjustments, long invoiceHeaderID, 
            String strAdjustmentReasonID, double cashCollected) throws ServerArchipelException {
        // Two columns are optional. A null reason string leaves ADJUSTMENTREASON_ID as it is, and
        // a reason of zero or less clears it to NULL. A cashCollected of exactly -1 leaves
        // CASHCOLLECTED as it is. Each optional placeholder exists only together with its binding,
        // so indexes shift. Example: reason '0' and cash 12.5 bind four amounts, NULL, 12.5, user,
        // timestamp and id at 1 to 9, while a null reason and cash -1 use 1 to 7. A non-numeric
        // reason raises NumberFormatException, which is handled like SQL errors.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            final String sqlStatement = "update INVOICEHEADER IH\r\n"
                    + "   set IH.PAYTHISAMOUNT        = ?,\n"
                    + "       IH.TOTALAMOUNTEXCLVAT   = ?,\n"
                    + "       IH.TOTALMINUSADJUSTMENT = ?,\n"
                    + "       IH.TOTALPLUSADJUSTMENT  = ?,\n"
                    + (strAdjustmentReasonID != null ? "       IH.ADJUSTMENTREASON_ID  = ?, \n" : "")
                    + (cashCollected != -1 ? "       IH.CASHCOLLECTED  = ?, \n" : "")
                    + "       IH.SYSTEMUSER_ID        = ?,\n"
                    + "       IH.TIMESTAMP            = ?\n"
                    + " where IH.INVOICEHEADER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            int parameterIndex = 1;
            stmt.setDouble(parameterIndex++, payThisAmount);
            stmt.setDouble(parameterIndex++, totalAmoutExclVAT);
            stmt.setDouble(parameterIndex++, totalMinusAdjustments);
            stmt.setDouble(parameterIndex++, totalPlusAdjustments);
            if (strAdjustmentReasonID != null) {
                final long adjustmentReasonID = Long.parseLong(strAdjustmentReasonID);
                if (adjustmentReasonID <= 0) {
                    stmt.setString(parameterIndex++, null);
                } else {
                    stmt.setLong(parameterIndex++, adjustmentReasonID);
                }
            }
            if (cashCollected != -1) {
                stmt.setDouble(parameterIndex++, cashCollected);
            }
            stmt.setLong(parameterIndex++, getSysUserID());
            stmt.setTimestamp(parameterIndex++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(parameterIndex, invoiceHeaderID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


	@Override
	public void generateReBillGeneratedOrManualAdjustmentLines(long invoiceID) throws ServerArchipelException {
		// Inserts one INVOICELINEREBILL row for each line of the header, taking the highest
		// transaction id among its approved 701 or 704 transactions flagged 'Y' in STRINGVALUE10
		// with a negative DOUBLEVALUE1. Only headers of invoice type 1 or 2 qualify. The bound
		// order is user, timestamp, header id.
		Connection con = Transaction.getConnection();
		PreparedStatement stmtInsertInto = null;

		try {
			String sqlInsertInto = "insert into INVOICELINEREBILL (ROUTETRANSACTION_ID, ADJUSTEDINVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP)" +
					"        select max(rt.ROUTETRANSACTION_ID), rt.INVOICELINE_ID, ?, ?" +
					"          from ROUTETRANSACTION rt" +
					"          join INVOICELINE il on il.INVOICELINE_ID = rt.INVOICELINE_ID" +
					"          join INVOICEHEADER ih on ih.INVOICEHEADER_ID = rt.INVOICEHEADER_ID" +
					"         where rt.INVOICEHEADER_ID = ?" +
					"           and ih.INVOICETYPE in (2, 1)" + // Manual Adjustment; Generated Adjustment
					"           and rt.ROUTETRANSACTIONTYPE_ID in (701, 704)" + // generated, manual adjustment
					"           and rt.APPROVALSTATUS = 1" + // Approved
					"          and rt.STRINGVALUE10 = 'Y'" +
					"          and rt.DOUBLEVALUE1 < 0" +
					"      group by rt.INVOICELINE_ID";

			stmtInsertInto = con.prepareStatement(sqlInsertInto);
			int idx = 1;
			stmtInsertInto.setLong(idx++, getSysUserID());
			stmtInsertInto.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

			stmtInsertInto.setLong(idx++, invoiceID);

			stmtInsertInto.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmtInsertInto);
		}
	}

	@Override
	public void flagInvoicesForReBill(List<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		// Marks, in place, the given headers that need a rebill. These are adjustment headers of
		// type 1 or 2 with any INVOICELINEREBILL row on their lines, and type 4 headers with a
		// product line that has an approved 701 transaction flagged 'Y' with a negative value. The
		// same id condition text, with the ids written in, serves both branches, so nothing is
		// bound. Headers not found keep their current flag.
		List<Long> invoicesToReBill = new ArrayList<>();
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			List<Long> invoiceHeaderIDList = invoiceHeaders.stream().map(ih -> ih.getID()).collect(Collectors.toList());
			String invoiceHeaderIdsSqlString = prepareConditionsForSqlInSplitted("IL.INVOICEHEADER_ID", invoiceHeaderIDList, invoiceHeaderIDList.size());
			String sqlString = "select distinct IH.INVOICEHEADER_ID" +
					"                 from INVOICEHEADER IH" +
					"                 join INVOICELINE il on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID" +
					"                 join INVOICELINEREBILL ILRB on ILRB.ADJUSTEDINVOICELINE_ID = IL.INVOICELINE_ID" +
					"                where " + invoiceHeaderIdsSqlString +
					"                       and IH.INVOICETYPE in (2, 1)" + // manualAdjustment, generatedAdjustment
					"               union" +
					"               select distinct IH.INVOICEHEADER_ID" +
					"                 from INVOICEHEADER IH" +
					"                 join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID" +
					"                 join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID" +
					"                 join ROUTETRANSACTION RT on RT.INVOICELINE_ID = IL.INVOICELINE_ID" +
					"                   and RT.ROUTETRANSACTIONTYPE_ID = 701" +
					"                   and RT.STRINGVALUE10 = 'Y'" +
					"                    and RT.APPROVALSTATUS = 1" +
					"                   and RT.DOUBLEVALUE1 < 0" +
					" \t\t\t          where " + invoiceHeaderIdsSqlString +
					"                       and IH.INVOICETYPE = 4"
			;

			stmt = conn.prepareStatement(sqlString);
			rs = stmt.executeQuery();
			while (rs.next()) {
				invoicesToReBill.add(rs.getLong(1));
			}
			if (!invoicesToReBill.isEmpty()) {
				invoiceHeaders.stream().filter(ih -> invoicesToReBill.contains(ih.getID())).forEach(ih -> ih.setToReBill(true));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	public List<InvoiceHeader> getGeneratedInvoicesForCustomer(long customerId, long routeControlId, long stopId, Date invoiceDate)
			throws ServerArchipelException {
		// Returns generated (invoice type 1) headers of document type 1 for the route control,
		// del-to customer, stop and exact invoice date, bound in that order.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceHeader> invoiceList = new ArrayList<>();
		try {
			String sqlString = "select IH.INVOICEHEADER_ID,\r\n" + // column 1
					"       IH.INVOICENUMBER,\r\n" +
					"       IH.SPLITUPCODE,\r\n" +
					"       IH.INVOICEDATE,\r\n" +
					"       IH.INVOICEFREQUENCY_ID,\r\n" +
					"       IH.INVOICEBUSINESSUNIT_ID,\r\n" +
					"       IH.ROUTECONTROL_ID,\r\n" +
					"       IH.CREDITEDINVOICEHEADER_ID,\r\n" + // column 8
					"       IH.PARENTINVOICEHEADER_ID,\r\n" +
					"       IH.PAYTHISAMOUNT,\r\n" +
					"       IH.DELTOCUSTOMER_LINK_ID,\r\n" + // column 11
					"\t\t\t\tIH.DELTOCUSTOMERNUMBER\r\n" +
					" from INVOICEHEADER IH\r\n" +
					" where IH.ROUTECONTROL_ID = ?\r\n" +
					"   and IH.DELTOCUSTOMER_LINK_ID = ?\r\n" +
					"\t\tand IH.STOP_ID = ?\r\n" +

					"   and IH.DOCUMENTTYPE = 1\r\n"; //// Invoice NOT CreditedInvoice
			sqlString += "   and IH.INVOICETYPE = 1\r\n"; //// ONLY Generated
			sqlString += "   and IH.INVOICEDATE = ?\r\n";

			stmt = conn.prepareStatement(sqlString);
			int idx = 1;
			stmt.setLong(idx++, routeControlId);
			stmt.setLong(idx++, customerId);
			stmt.setLong(idx++, stopId);
			stmt.setDate(idx, invoiceDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setSplitUpCode(rs.getString(idx++));
				ih.setInvoiceDate(rs.getDate(idx++));
				ih.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
				ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				// A NULL route control gives no RouteControl object instead of one with id 0.
				long idRouteControl = rs.getLong(idx++);
				ih.setRouteControl(rs.wasNull() ? null : new RouteControl(idRouteControl));
				// the parent invoice header is only read for a credited invoice header
				long creditedInvoiceHeaderId = rs.getLong(idx++);
				// When the header credits nothing, column 9 is skipped so the pay-this amount is
				// still read from column 10.
				if (!rs.wasNull()) {
					ih.setCreditedInvoiceHeader(new InvoiceHeader(creditedInvoiceHeaderId));
					ih.getCreditedInvoiceHeader().setParentInvoiceHeaderID(rs.getLong(idx++));
				} else {
					idx++;
				}
				ih.setPayThisAmount(rs.getDouble(idx++));
				// The del-to customer number in column 12 is read only when the customer id is
				// present.
				long idCustomer = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setCustomer(new Customer(idCustomer));
					ih.getCustomer().setNumber(rs.getLong(idx));
				}
				invoiceList.add(ih);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceList;
	}

	@Override
	public boolean hasNewUntaxedInvoices(long routeControlID) throws ServerArchipelException {
		// True when any header of the route has tax status 0. A missing row or a handled error
		// gives false.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select count(1)" +
					"   from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE" +
					"  where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID" +
					"    and IH.ROUTECONTROL_ID = ?" +
					"    and IHE.TAXSTATUS = 0";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;

			return rs.getInt(1) > 0;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public List<DTORebillSalesNote> getInfoRebillSalesNote(long invoiceHeaderId) throws ServerArchipelException {
		// Finds the sales notes behind rebill adjustments on type 5 lines with a negative
		// ADJUSTMENTBILLEDQTY and a 701 transaction flagged 'Y'. There are three branches, each
		// bound to the same header id. Branch one matches product lines to sales history by
		// product, size and price, for work orders without sales wearers. Branch two takes emblem
		// entries without a product on various lines. Branch three goes through the sales
		// history's own invoice line, for work orders with sales wearers. UNION drops rows found
		// by more than one branch.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTORebillSalesNote> rebillSalesNoteList = new ArrayList<>();

		try {
			// Sales notes of work orders without sales wearers
			String sqlString = "select RT.ROUTETRANSACTION_ID, RT.NUMBERVALUE10, RT.INVOICEHEADER_ID, RT.INVOICELINE_ID," +
					"       IL.ADJUSTMENTBILLEDQTY, IL.PRICE, GSH.GARMENTSALESHISTORY_ID, PNL.PACKINGNOTELINE_ID, PNL.PACKINGNOTE_ID, PN.SALESNOTE_ID, " +
					"       GSH.WORKORDERLINEEMBLEM_ID, WO.SALESWEARERS" +
					"   from INVOICELINE IL" +
					"   join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID" +
					"   join ROUTETRANSACTION RT on IL.INVOICELINE_ID = RT.INVOICELINE_ID" +
					"   join GARMENTSALESHISTORY GSH " +
					"    on GSH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID" +
					"     and GSH.PRODUCT_LINK_ID = ILP.PRODUCT_LINK_ID" +
					"     and GSH.SIZEDEFINITION_LINK_ID = ILP.SIZEDEFINITION_LINK_ID" +
					"     and GSH.SALESPRICE = IL.PRICE" +
					"   join PACKINGNOTELINE PNL on PNL.PACKINGNOTELINE_ID = GSH.PACKINGNOTELINE_ID" +
					"   join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
					"   join WORKORDER WO on WO.WORKORDER_ID = PN.SALESNOTE_ID" +
					"  where  RT.INVOICEHEADER_ID = ?" +
					"    and RT.ROUTETRANSACTIONTYPE_ID = 701" +
					"    and RT.STRINGVALUE10 = 'Y'" +
					"    and IL.INVOICELINETYPE_ID = 5" +
					"    and IL.ADJUSTMENTBILLEDQTY < 0" + // Invoice lines with reduced quantity
					"    and WO.SALESWEARERS <> 'Y' " +
					// Emblem lines without product, for work orders without sales wearers
					"union select RT.ROUTETRANSACTION_ID, RT.NUMBERVALUE10, RT.INVOICEHEADER_ID, RT.INVOICELINE_ID, " +
					"       IL.ADJUSTMENTBILLEDQTY, IL.PRICE, GSH.GARMENTSALESHISTORY_ID, PNL.PACKINGNOTELINE_ID, PNL.PACKINGNOTE_ID, PN.SALESNOTE_ID, " +
					"       GSH.WORKORDERLINEEMBLEM_ID, WO.SALESWEARERS" +
					"   from GARMENTSALESHISTORY GSH" +
					"   join ROUTETRANSACTION RT on RT.INVOICEHEADER_ID = GSH.INVOICEHEADER_ID" +
					"   join INVOICELINE IL on IL.INVOICELINE_ID = RT.INVOICELINE_ID" +
					"   join INVOICELINEVARIOUS ILV on RT.INVOICELINE_ID = ILV.INVOICELINE_ID" +
					"   join WORKORDERLINEEMBLEM WOLE on WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID" +
					"   join PRODUCT P on GSH.PRODUCT_LINK_ID = P.PRODUCT_ID" +
					"   join PACKINGNOTELINE PNL on PNL.PACKINGNOTELINE_ID = GSH.PACKINGNOTELINE_ID" +
					"   join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
					"   join WORKORDER WO on WO.WORKORDER_ID = PN.SALESNOTE_ID" +
					"  where RT.INVOICEHEADER_ID = ?" +
					"    and WOLE.PRODUCT_ID is null" +
					"    and P.TYPEOFMERCHANDISE = 2" +
					"    and RT.ROUTETRANSACTIONTYPE_ID = 701" +
					"    and RT.STRINGVALUE10 = 'Y'" +
					"    and IL.INVOICELINETYPE_ID = 5" +
					"    and IL.ADJUSTMENTBILLEDQTY < 0" + // Invoice lines with reduced quantity
					"    and WO.SALESWEARERS <> 'Y' " +
					// Sales notes of work orders with sales wearers
					"union select RT.ROUTETRANSACTION_ID, RT.NUMBERVALUE10, RT.INVOICEHEADER_ID, RT.INVOICELINE_ID," +
					"        IL.ADJUSTMENTBILLEDQTY, IL.PRICE, GSH.GARMENTSALESHISTORY_ID," +
					"        PNL.PACKINGNOTELINE_ID, PNL.PACKINGNOTE_ID, PN.SALESNOTE_ID," +
					"        GSH.WORKORDERLINEEMBLEM_ID, WO.SALESWEARERS" +
					"   from GARMENTSALESHISTORY GSH" +
					"   join ROUTETRANSACTION RT on RT.INVOICELINE_ID = GSH.INVOICELINE_ID and RT.INVOICEHEADER_ID = GSH.INVOICEHEADER_ID" +
					"   join INVOICELINE IL on IL.INVOICELINE_ID = GSH.INVOICELINE_ID" +
					"   join PACKINGNOTELINE PNL on PNL.PACKINGNOTELINE_ID = GSH.PACKINGNOTELINE_ID" +
					"   join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
					"   join WORKORDER WO on WO.WORKORDER_ID = PN.SALESNOTE_ID" +
					"  where RT.INVOICEHEADER_ID = ?" +
					"    and RT.ROUTETRANSACTIONTYPE_ID = 701" +
					"    and RT.STRINGVALUE10 = 'Y'" +
					"    and IL.INVOICELINETYPE_ID = 5" +
					"    and IL.ADJUSTMENTBILLEDQTY < 0" + // Invoice lines with reduced quantity
					"    and WO.SALESWEARERS = 'Y' ";
			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(1, invoiceHeaderId);
			stmt.setLong(2, invoiceHeaderId);
			stmt.setLong(3, invoiceHeaderId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				DTORebillSalesNote infoRebill = new DTORebillSalesNote();
				infoRebill.setRouteTransactionId(rs.getLong(idx++));
				// Full credit is marked by NUMBERVALUE10 707, the same marker the adjustment
				// header query uses for ISFULLCREDIT.
				infoRebill.setFullCredit(707 == rs.getLong(idx++));
				infoRebill.setInvoiceHeaderId(rs.getLong(idx++));
				infoRebill.setInvoiceLineId(rs.getLong(idx++));
				infoRebill.setAdjustmentBilledQty(rs.getLong(idx++));
				infoRebill.setPrice(rs.getDouble(idx++));
				infoRebill.setGarmentSalesHistoryId(rs.getLong(idx++));
				infoRebill.setPackingNoteLineId(rs.getLong(idx++));
				infoRebill.setPackingNoteId(rs.getLong(idx++));
				infoRebill.setWorkOrderId(rs.getLong(idx++));
				infoRebill.setWorkOrderLineEmblemId(rs.getLong(idx++));
				infoRebill.setSalesWearer("Y".equals(rs.getString(idx)));
				rebillSalesNoteList.add(infoRebill);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return rebillSalesNoteList;
	}

	@Override
	public void updateAdjustmentsToLostRevenueTrackingValues(long invoiceHeaderID) throws ServerArchipelException {
		// Adds the adjusted quantities of the invoice's route transactions to the billed quantity of its lost revenue lines
		final boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Matches each lost revenue not-charged line of the header to a type 9 invoice line by
			// line type, subtype, employment, product, size and finishing method. It sums that
			// line's route transactions, using NUMBERVALUE1 when nonzero and otherwise
			// DOUBLEVALUE1 divided by the price and rounded. Example: a value of -25.0 at price
			// 5.0 counts as -5. With billed 10 and price 3.5, a sum of -2 sets billed to 8 and
			// amount to 28, because the SET expressions use the old BILLEDQTY. Under UNFCUSTOM
			// only 701 and 702 transactions count, and lines without any are skipped.
			String sqlStatement = " merge into NOTCHARGEDINVOICELINE NCIL_UPDATE" +
					"                   using (select NCIL.NOTCHARGEDINVOICELINE_ID," +
					"                                 nvl((select sum(case when rt.NUMBERVALUE1 <> 0 then rt.NUMBERVALUE1" +
					"                                                      else round(rt.DOUBLEVALUE1 / IL.PRICE)" +
					"                                                 end)"
					+ sqlFilterByRouteTransactionsToAdjustNotChargedLines(hasUNFCUSTOM)
					+ "                                      ),0) as NEW_BILLEDQTY" +
					"                            from NOTCHARGEDINVOICELINE NCIL" +
					"                            join INVOICEHEADER IH on IH.INVOICEHEADER_ID = NCIL.INVOICEHEADER_ID" +
					"                            join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and IL.INVOICELINETYPE_ID = NCIL.INVOICELINETYPE_ID and IL.INVOICELINESUBTYPE = NCIL.INVOICELINESUBTYPE" +
					"                            join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID and ILP.WEAREREMPLOYMENT_LINK_ID = NCIL.WEAREREMPLOYMENT_LINK_ID " +
					"                            and ILP.PRODUCT_LINK_ID = NCIL.PRODUCT_LINK_ID and ILP.SIZEDEFINITION_LINK_ID = NCIL.SIZEDEFINITION_LINK_ID and ILP.FINISHINGMETHOD_ID = NCIL.FINISHINGMETHOD_ID" +
					"                           where NCIL.NOCHARGEREASONTYPE = 3 " + // Lost Revenue
					"                            and IL.INVOICELINETYPE_ID = 9"
			+ (hasUNFCUSTOM ?
					"             and exists (select 1" + // at least one matching route transaction
					sqlFilterByRouteTransactionsToAdjustNotChargedLines(hasUNFCUSTOM) +
					")" : "") +
					"                             and IH.INVOICEHEADER_ID = ?" +
					") NCIL_CURSOR" +
					"                      on (NCIL_CURSOR.NOTCHARGEDINVOICELINE_ID = NCIL_UPDATE.NOTCHARGEDINVOICELINE_ID)" +
					"                   when matched then update " +
					"                    set BILLEDQTY = (BILLEDQTY + NCIL_CURSOR.NEW_BILLEDQTY)," +
					"                         AMOUNT = (BILLEDQTY + NCIL_CURSOR.NEW_BILLEDQTY) * PRICE," +
					"                         SYSTEMUSER_ID = ?," +
					"                         TIMESTAMP = ?";
			stmt = con.prepareStatement(sqlStatement);
			// The only bound values are the header id inside the USING query, then the user and
			// the timestamp for the update.
			int idx = 1;
			stmt.setLong(idx++, invoiceHeaderID);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * This FROM and WHERE fragment is shared by the sum and the EXISTS test. It refers to the
	 * aliases IH and IL of the enclosing query, so it only works when embedded there.
	 */
	private static String sqlFilterByRouteTransactionsToAdjustNotChargedLines(final boolean hasUNFCUSTOM) {
		return "               from ROUTETRANSACTION RT" +
				"              where RT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID" +
				"                and RT.INVOICELINE_ID = IL.INVOICELINE_ID"
				+ (hasUNFCUSTOM ? "   and RT.ROUTETRANSACTIONTYPE_ID in (701,702)" : "");
	}
}
