package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for customers.
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

  /**
   * SimpleDateFormat is not thread-safe; this shared instance is used by every call on this
   * repository.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  @Override
  public void export_AxaptaDK(Customer customer, Contact contact)
      throws ServerArchipelException {

    // Nothing is written unless the AXAPTADK module is enabled and the customer has billing info;
    // the billing info is read unchecked further down.
    boolean hasAxaptaDK = systemSettingsAndModulesMgr.hasModule(ABSModules.AXAPTADK);
    if (!hasAxaptaDK) {
      return;
    }
    if (customer.getCustomerBillingInfo() == null) {
      return;
    }
    // The same charset encodes the writer and is declared in the XML header, so the two always
    // agree.
    String charsetName = ABSStringUtils.getCharsetForSystemSetting(0);
    String exportDirName = null;
    try {
      exportDirName = systemSettingsAndModulesMgr.getStringSettingValue("EXPDIRAXAPTA");

    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ");
      return;
    }
    FileOutputStream fos = null;
    OutputStreamWriter osw = null;

    SimpleDateFormat sdfExp = new SimpleDateFormat("ddMMyyyy");

    // The file name carries the pay-by customer's number when there is one, e.g.
    // Export_Customer_20240131_023015_4711.xml. The "hh" pattern is a 12-hour clock with no AM/PM
    // marker.
    long custNr = customer.getNumber();
    if (customer.getCustomerBillingInfo().getPayByCustomer() != null) {
      custNr = customer.getCustomerBillingInfo().getPayByCustomer().getNumber();
    }
    String FileName = "Export_Customer_" + sdf.format(new Timestamp(System.currentTimeMillis()))
        + "_" + custNr + ".xml";
    try {
      File file = new File(exportDirName, FileName);
      // An existing file with the same name is overwritten (append is false).
      fos = new FileOutputStream(file.getAbsolutePath(), false);

      osw = new OutputStreamWriter(fos, charsetName);

      osw.write("<?xml version=\"1.0\" encoding =\"" + charsetName + "\"?>\r\n");
      osw.write("<Customer>\r\n");

      osw.write("\t<DATEACTIVE>" + sdfExp.format(customer.getDateActive()) + "</DATEACTIVE>\r\n");
      // An inactive date equal to the system's maximum date counts as no end date and gives an
      // empty element.
      if (customer.getDateInactive() != null && ABSDateUtils
          .compareSQLDates(ABSDateUtils.getABSMaxDate(), customer.getDateInactive()) != 0) {
        osw.write("\t<DATEINACTIVE>" + sdfExp.format(customer.getDateInactive())
            + "</DATEINACTIVE>\r\n");
      } else {
        osw.write("\t<DATEINACTIVE></DATEINACTIVE>\r\n");
      }
      Customer useCust = customer;
      // The record's name, address-independent and account fields come from useCust: the pay-by
      // customer when the customer is its own debtor and has one, otherwise the debtor, otherwise
      // the customer itself. load(...) fills in related objects before their fields are read.
      if (customer.getDebtor() != null && customer.getID() == customer.getDebtor().getID()
          && customer.getCustomerBillingInfo().getPayByCustomer() != null) {
        useCust = customer.getCustomerBillingInfo().getPayByCustomer();
        load(useCust);
      } else if (customer.getDebtor() != null && customer.getID() == customer.getDebtor().getID()
          && customer.getCustomerBillingInfo().getPayByCustomer() == null) {
        useCust = customer;
      } else if (customer.getDebtor() != null) {
        useCust = customer.getDebtor();
        load(useCust);
      }
      if (useCust == null) {
        useCust = customer;
      }
      osw.write("\t<BUSINESSUNITCODE>" + ABSStringUtils
          .formatXMLString(useCust.getDefaultBU().getCode()) + "</BUSINESSUNITCODE>\r\n");
      osw.write("\t<LEGALNAME>" + ABSStringUtils.formatXMLString(useCust.getLegalName())
          + "</LEGALNAME>\r\n");
      osw.write("\t<NAME>" + ABSStringUtils.formatXMLString(useCust.getName()) + "</NAME>\r\n");
      osw.write("\t<EXTRANAME2>" + ABSStringUtils.formatXMLString(useCust.getExtraname2())
          + "</EXTRANAME2>\r\n");

      // Only sendInvoiceTo values 0 and 1 pick an invoice customer; any other value leaves
      // invoiceCust null and the invoice address lines throw, which the outer catch hands to
      // ExceptionHandlerServer, leaving a partly written file.
      Customer invoiceCust = null;
      if (customer.getSendInvoiceTo() == 0) {
        invoiceCust = customer;
      } else if (customer.getSendInvoiceTo() == 1) {
        invoiceCust = customer.getDebtor();
        load(invoiceCust);
      }

      osw.write("\t<INVOICEADDRESS>" + (invoiceCust.getInvoiceAddress() != null ?
          ABSStringUtils.formatXMLString(invoiceCust.getInvoiceAddress().getStreet()) : "") +
          "</INVOICEADDRESS>\r\n");
      osw.write("\t<COUNTRYCODE>" + ABSStringUtils
          .formatXMLString(useCust.getCountry().getCode()) + "</COUNTRYCODE>\r\n");
      osw.write("\t<CURRENCYCODE>" + ABSStringUtils
          .formatXMLString(useCust.getCurrency().getCode()) + "</CURRENCYCODE>\r\n");

      osw.write("\t<LANGUAGECODE>" + ABSStringUtils
          .formatXMLString(useCust.getLanguage().getCode()) + "</LANGUAGECODE>\r\n");

      osw.write("\t<INVOICEZIPCODE>" + (invoiceCust.getInvoiceAddress() != null ?
          ABSStringUtils.formatXMLString(invoiceCust.getInvoiceAddress().getZipCode()) : "") +
          "</INVOICEZIPCODE>\r\n");
      osw.write("\t<INVOICECITY>" + (invoiceCust.getInvoiceAddress() != null ?
          ABSStringUtils.formatXMLString(invoiceCust.getInvoiceAddress().getCity()) : "") +
          "</INVOICECITY>\r\n");
      osw.write(
          "\t<PHONENO>" + ABSStringUtils.formatXMLString(useCust.getPhoneNo()) + "</PHONENO>\r\n");
      // The contact person is looked up for the pay-by customer when one is set, matching the
      // customer number used in the file name.
      long custID = customer.getID();
      if (customer.getCustomerBillingInfo().getPayByCustomer() != null) {
        custID = customer.getCustomerBillingInfo().getPayByCustomer().getID();
      }
      ContactPerson cp = getContactPersonForExportAxaptaDK(custID);
      if (cp != null) {
        osw.write("\t<CONTACTPERSONNAME>" + ABSStringUtils.formatXMLString(cp.getName())
            + "</CONTACTPERSONNAME>\r\n");
        if (cp.getPhone() != null) {
          osw.write("\t<CONTACTPERSONPHONE>" + ABSStringUtils.formatXMLString(cp.getPhone())
              + "</CONTACTPERSONPHONE>\r\n");
        } else {
          osw.write("\t<CONTACTPERSONPHONE></CONTACTPERSONPHONE>\r\n");
        }

      } else {
        osw.write("\t<CONTACTPERSONNAME></CONTACTPERSONNAME>\r\n");
        osw.write("\t<CONTACTPERSONPHONE></CONTACTPERSONPHONE>\r\n");
      }

      osw.write("\t<FAX>" + (useCust.getFaxNo() != null ?
          ABSStringUtils.formatXMLString(useCust.getFaxNo())
          : "") + "</FAX>\r\n");

      if (customer.getDebtor() != null) {
        osw.write("\t<BILLTOCUSTOMERNUMBER>" + customer.getDebtor().getNumber()
            + "</BILLTOCUSTOMERNUMBER>\r\n");
      } else {
        osw.write("\t<BILLTOCUSTOMERNUMBER></BILLTOCUSTOMERNUMBER>\r\n");
      }
      // The debtor's billing info may not be loaded yet; loading it here lets the pay-by and
      // payment-term lookups below see it.
      if (customer.getDebtor() != null && customer.getDebtor().getCustomerBillingInfo() == null) {
        load(customer.getDebtor());
      }
      if (customer.getDebtor() != null && customer.getDebtor().getCustomerBillingInfo() != null
          && customer.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) {
        osw.write("\t<PAYBYCUSTOMERNUMBER>" + customer.getDebtor().getCustomerBillingInfo()
            .getPayByCustomer().getNumber() + "</PAYBYCUSTOMERNUMBER>\r\n");
      } else {
        // Without a debtor-level pay-by customer, the debtor's number is used, or the customer's
        // own number when there is no debtor, so this element is never empty.
        osw.write("\t<PAYBYCUSTOMERNUMBER>" + (customer.getDebtor() != null ? customer
            .getDebtor().getNumber() : customer.getNumber()) + "</PAYBYCUSTOMERNUMBER>\r\n");
      }
      String marketSegmentDescription = "";
      if (useCust.getMarketSegment().getDescription(getSession().getCurrentLanguage())
          != null) {
        marketSegmentDescription = useCust.getMarketSegment()
            .getDescription(getSession().getCurrentLanguage()).getDescription();
      }
      osw.write("\t<MARKETSEGMENTDESC>" + ABSStringUtils.formatXMLString(marketSegmentDescription) +
          "</MARKETSEGMENTDESC>\r\n");

      osw.write("\t<TAXABLE>" + (useCust.isTaxable() ? "Y" : "N") + "</TAXABLE>\r\n");
      osw.write("\t<COCNUMBER>" + useCust.getCocNumber() + "</COCNUMBER>\r\n");
      // A getUseMasterAccount() value of 1 always writes an empty master account number; otherwise
      // a master account pointing to useCust itself writes useCust's own number.
      if (useCust.getUseMasterAccount() == 1) {
        osw.write("\t<MASTERACCOUNTNUMBER></MASTERACCOUNTNUMBER>\r\n");
      } else {
        if (useCust.getMasterAccount() != null) {
          if (useCust.getMasterAccount().getID() == useCust.getID()) {
            osw.write("\t<MASTERACCOUNTNUMBER>" + useCust.getNumber()
                + "</MASTERACCOUNTNUMBER>\r\n");
          } else {
            osw.write("\t<MASTERACCOUNTNUMBER>" + useCust.getMasterAccount().getNumber()
                + "</MASTERACCOUNTNUMBER>\r\n");
          }

        } else {
          osw.write("\t<MASTERACCOUNTNUMBER></MASTERACCOUNTNUMBER>\r\n");
        }
      }

      osw.write("\t<ILNNUMBER>" + useCust.getIlnNumber() + "</ILNNUMBER>\r\n");
      if (customer.getDebtor() != null && customer.getDebtor().getCustomerBillingInfo() != null
          && customer.getDebtor().getCustomerBillingInfo().getPaymentTerms() != null) {
        osw.write("\t<PAYMENTTERMCODE>" + ABSStringUtils.formatXMLString(customer
                    .getDebtor().getCustomerBillingInfo().getPaymentTerms().getCode())
                + "</PAYMENTTERMCODE>\r\n");
      } else {
        osw.write("\t<PAYMENTTERMCODE></PAYMENTTERMCODE>\r\n");
      }

      if (useCust.getAcquisitionCode() != null) {
        osw.write("\t<ACQUISITIONDESC>" + ABSStringUtils.formatXMLString(useCust
            .getAcquisitionCode().getDescription()) + "</ACQUISITIONDESC>\r\n");
      } else {
        osw.write("\t<ACQUISITIONDESC></ACQUISITIONDESC>\r\n");
      }

      // A credit limit of 0 counts as unset and gives an empty element. The value is truncated to
      // an int, so 1500.75 is written as 1500.
      if (useCust.getCustomerBillingInfo() != null &&
          useCust.getCustomerBillingInfo().getCreditLimit() != 0) {
        osw.write("\t<CREDITLIMIT>"
            + Double.valueOf(useCust.getCustomerBillingInfo().getCreditLimit()).intValue()
            + "</CREDITLIMIT>\r\n");
      } else if (useCust.getCustomerBillingInfo() == null && useCust.getDebtor() != null
          && useCust.getDebtor().getCustomerBillingInfo() != null &&
          useCust.getDebtor().getCustomerBillingInfo().getCreditLimit() != 0) {
        osw.write("\t<CREDITLIMIT>"
            + Double.valueOf(useCust.getDebtor().getCustomerBillingInfo().getCreditLimit())
            .intValue() + "</CREDITLIMIT>\r\n");
      } else {
        osw.write("\t<CREDITLIMIT></CREDITLIMIT>\r\n");
      }
      osw.write(
          "\t<EXTRANAME1>" + ABSStringUtils.formatXMLString(useCust.getExtraname1())
              + "</EXTRANAME1>\r\n");
      osw.write("\t<CUSTOMERCONTACTS>\r\n");
      if (contact != null) {
        osw.write("\t\t<CONTACT>\r\n");
        osw.write("\t\t\t<CONTACTDATE>" + contact.getNewDate() + "</CONTACTDATE>\r\n");
        osw.write("\t\t\t<CALLNUMBER>" + contact.getCallNumber() + "</CALLNUMBER>\r\n");
        // Line breaks in the notes become spaces so the note stays on one line. Only "\n" is
        // replaced; a "\r" would remain.
        osw.write("\t\t\t<CONTACTNOTE>" + ABSStringUtils
            .formatXMLString(contact.getContactNotes().replace("\n", " ")) + "</CONTACTNOTE>\r\n");
        osw.write("\t\t</CONTACT>\r\n");
      }
      osw.write("\t</CUSTOMERCONTACTS>\r\n");
      osw.write("</Customer>\r\n");

    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ");
    }

    finally {
      // The writer is closed first so its buffered output is flushed into the stream before the
      // stream itself is closed.
      try {
        if (osw != null) {
          osw.close();
        }

        if (fos != null) {
          fos.close();
        }
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex, " ");
      }
    }
  }

  /**
   * Returns the first contact person of the customer whose function has code 'BOGHOL', or null
   * when there is none or the query fails. Only the first row is used when several match.
   */
  private ContactPerson getContactPersonForExportAxaptaDK(long customerID)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ContactPerson cp = null;
    try {
      String sqlStatement =
          " select cp.contactperson_id, cp.name, cp.phone "
              + " from contactperson cp "
              + "  where cp.customer_id = ? and "
              + "       cp.contactpersonfunction_id = ( "
              + "                                       select cpf.contactpersonfunction_id "
              + "                                       from contactpersonfunction cpf "
              + "                                       where cpf.code = 'BOGHOL' "
              + "                                     ) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        cp = new ContactPerson(rs.getLong(1));
        cp.setName(rs.getString(2));
        cp.setPhone(rs.getString(3));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // The connection comes from the current Transaction and is left open; only the result set
      // and statement are closed here.
      DbUtils.close(rs, stmt);
    }
    return cp;
  }

}
