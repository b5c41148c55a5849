package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDSoilCount pdSoilCount;
    private IPDSoilCountLine pdSoilCountLine;
    private IPDLanguage pdLanguage;
    private IPDBankInstitution pdBankInstitution;
    private IPDPlant pdPlant;
    private IPDContact pdContact;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private IPDCreditCardTransaction pdCreditCardTransaction;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public ArrayList getAdditionalPwbDataForInvoiceAppendix(long invoiceID) throws ServerArchipelException {
        return pdInvoiceHeader.getAdditionalPwbDataForInvoiceAppendix(invoiceID);
    }

    public Contact createContactForSoilCount(PersistentObject obj, java.sql.Date date, String productCode, String sizeCode, String finishingMethodCode, int quantity, int usedInDifferentForms)
            throws ServerArchipelException {
        BusinessUnit bu = getSession().getCurrentBusinessUnit();

        Contact call = new Contact();

        // The contact number comes from a sequence named per business unit code.
        long callNumber = pdContact.getSequenceNextVal("SEQ_CONTACTMGR_" + bu.getCode());
        call.setCallNumber(callNumber);

        // 0 means the object is a distribution point from a soil count, 1 a customer from inscan;
        // any other value sets neither customer nor department link and adds no form-specific
        // notes.
        if (usedInDifferentForms == 0) { // In soilcount
            DistributionPoint dip = (DistributionPoint) obj;
            call.setCustomerLink(new CustomerLink(dip.getDepartment().getCustomer().getID()));
            call.setDepartmentLink(new DepartmentLink(dip.getDepartment().getID()));
        } else if (usedInDifferentForms == 1) { // fromInscan
            Customer customer = (Customer) obj;
            call.setCustomerLink(new CustomerLink(customer.getID()));
            call.setDepartmentLink(null);
        }

        call.setBusinessUnit(bu);
        call.setContactCategory(bu.getContactCategory());
        call.setCreatedByUser(getSession().getSysUserProfile());
        call.setFollowUpByUser(bu.getFollowUpUser());

        call.setNewDate(new Timestamp(System.currentTimeMillis()));
        // Follow-up, in-progress and close dates take the maximum date, so the contact is open.
        call.setFollowUpDate(ABSDateUtils.getABSMaxTimestamp());
        call.setInProgressDate(ABSDateUtils.getABSMaxTimestamp());
        call.setCloseDate(ABSDateUtils.getABSMaxTimestamp());

        call.setStatus(2);
        call.setContactPersonName(null);
        call.setContactPerson(null);
        call.setFollowUpByUserName(null);

        call.setCreatedByUserName(getSession().getSysUserProfile().getName());

        call.setFollowUpNotes(null);
        call.setAttachment(null);
        call.setShowOnRouteAssistant(false);
        call.setInProgressByUser(null);
        call.setClosedByUser(null);
        call.setPriority(2);

        pdPlant.loadInfo(bu.getPlant());
        pdLanguage.loadInfo(bu.getPlant().getLanguage());

        // The language code is expected as two letters, a separator, then two country letters, at
        // least five characters long; a shorter code throws here.
        String langCode = bu.getPlant().getLanguage().getCode().substring(0, 2).toLowerCase();
        String country = bu.getPlant().getLanguage().getCode().substring(3, 5).toUpperCase();

        ABSResourceBundle myResources = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(langCode, country));

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        String notes = myResources.getString("contactNotesDate") + " " + df.format(date) + "\n";
        if (usedInDifferentForms == 0) { // In soilcount
            DistributionPoint dip = (DistributionPoint) obj;
            notes = notes + myResources.getString("contactNotesCustomer") + " " + dip.getDepartment().getCustomer().getNumber() + "\n"
                    + myResources.getString("contactNotesDepartment") + " " + dip.getDepartment().getNumber() + "\n"
                    + myResources.getString("contactNotesConsumptionPoint") + " " + dip.getDistributionPointNumber() + "\n";
        } else if (usedInDifferentForms == 1) { // fromInscan
            Customer customer = (Customer) obj;
            notes = notes + myResources.getString("contactNotesCustomer") + " " + customer.getNumber() + "\n";
        }

        notes = notes + myResources.getString("contactNotesProduct") + " " + productCode + "\n"
                + myResources.getString("contactNotesSize") + " " + sizeCode + "\n"
                + myResources.getString("contactNotesFinishingMethod") + " " + finishingMethodCode + "\n";
        if (usedInDifferentForms == 0) { // In soilcount
            // A quantity of -999 leaves out the quantity line from the notes.
            notes =
                    notes + ((quantity == -999) ? "" : myResources.getString("contactNotesQuantity") + " " + quantity + "\n")
                            + myResources.getString("contactNotesMessageForSoilCount");
        } else if (usedInDifferentForms == 1) { // fromInscan
            notes = notes + myResources.getString("contactNotesMessageForInscan");
        }

        call.setContactNotes(notes);
        call.setID(pdContact.create(call));

        return call;
    }

    public ArrayList getAllBankInstitutionsForCombo(SelectionCriteria sc) throws ServerArchipelException {
        return pdBankInstitution.getCollectionForCombo(sc);
    }

    /**
     * Returns null when the due date cannot be read; the error is passed to the handler instead of
     * propagating.
     */
    public java.sql.Date getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException {
        java.sql.Date dueDate = null;
        try {
            dueDate = pdInvoiceHeader.getPaymentTermsDueDate(invoiceHeaderID);
        } catch (ServerArchipelException e) {
            dueDate = null;
            ExceptionHandlerServer.handle(e);
        }
        return dueDate;
    }

    // Calculates current, 30,60 , 90 + 120 days amounts
    public ArrayList getFinancialAmounts(long debtorID) throws ServerArchipelException {
        Customer cust = new Customer(debtorID);
        CustomerBillingInfo cbi = null;
        try {
            cbi = new CustomerBillingInfo();
            cbi.setID(debtorID);
            pdCustomerBillingInfo.loadInfo(cbi, false);
        } catch (NoDataFoundException e) {
            cbi = null;
        }
        cust.setCustomerBillingInfo(cbi);

        return getFinancialAmounts(cust);
    }

    @SuppressWarnings("unchecked")
    public ArrayList getFinancialAmounts(Customer cust) {
        // Result holds four amounts in this order: current, 30 days, 60 days, and 90 plus 120 days
        // summed.
        java.util.ArrayList arr = new java.util.ArrayList(4);
        ARAgingControlDTO arAgingControlDTO = null;

        java.util.ArrayList data = new java.util.ArrayList();
        try {
            SelectionCriteria sc = new SelectionCriteria();

            sc.addCondition("open", 1, "null", 9);
            sc.addCondition("not_child_consolid", 1, "null", 9);

            // A null customer filters on ID -1.
            long customerId = (cust == null) ? -1 : cust.getID();
            CustomerBillingInfo cbi = (cust == null) ? null : cust.getCustomerBillingInfo();
            // A nonzero pay-by type selects transactions where the customer is either debtor or
            // pay-by customer.
            if (cbi != null && cbi.getPayByCustomerType() != 0) {
                sc.addCondition("debtorOrPayByCust", 1, customerId, 9);
            } else {
                sc.addCondition("customer", 1, customerId, 9);
            }

            Date refferenceDate = null;

            // The reference date travels as a condition but is not a database filter, so it is
            // taken out before the query.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
            if (co != null) {
                refferenceDate = ABSDateUtils.fromLongToDate((Long) co.value);
                sc.removeCondition(co);
            }

            data = getARTransForAragingControl(sc);
            if (data == null || data.isEmpty()) {
                arAgingControlDTO = new ARAgingControlDTO();
            } else {
                arAgingControlDTO = populateAgeAmounts(data, refferenceDate, false);
            }

            arr.add(0, Double.valueOf(arAgingControlDTO.getAmountCurrent()));
            arr.add(1, Double.valueOf(arAgingControlDTO.getAmount30()));
            arr.add(2, Double.valueOf(arAgingControlDTO.getAmount60()));
            arr.add(3, Double.valueOf(arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120()));
            data = null;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error Printing Direct Invoice");
            data = null;
        } finally {
            data = null;
        }
        return arr;
    }

    public void calculateSoilCountLines(SoilCount soilCount, long customerID) throws ServerArchipelException {
        try {
            // The comparator orders by product code, then finishing method code, then whichever
            // line has a nonzero count, then size code. Lines with no size definition and equal
            // counts would fail on the size code comparison.
            Collections.sort(soilCount.getAllSoilLines(), new MySoilCountLinesComparator());

            List allSoilCountLines = soilCount.getAllSoilLines();

            ArrayList allLinesSizeBreakDown = new ArrayList();

            for (Iterator itLines = allSoilCountLines.iterator(); itLines.hasNext();) {
                SoilCountLine scl = (SoilCountLine) itLines.next();
                // Size breakdown lines are taken out of the main list here and appended back after
                // the expansion, so on return the ordinary lines follow the sorted size lines.
                if (scl.getProduct().isSizeBreakDown()) {
                    allLinesSizeBreakDown.add(scl);
                    itLines.remove();
                }
            }
            if (!allLinesSizeBreakDown.isEmpty()) {
                ArrayList newLines = new ArrayList();

                Iterator itLinesSZ = allLinesSizeBreakDown.iterator();
                Iterator itSize, itLinesSZ1;
                long productID, fmID;
                productID = -1;
                fmID = -1;
                while (itLinesSZ.hasNext()) {
                    SoilCountLine scl = (SoilCountLine) itLinesSZ.next();
                    // Size expansion runs once per product and finishing method pair; this relies
                    // on the list being sorted by product code and finishing method, so lines of
                    // one pair are adjacent.
                    if ((productID != scl.getProduct().getID()) || (fmID != scl.getFinishingMethod().getID())) {
                        productID = scl.getProduct().getID();
                        fmID = scl.getFinishingMethod().getID();

                        ArrayList allSizes = pdSoilCount.getSizeRatioLines(soilCount, scl.getProduct().getID());

                        itSize = allSizes.iterator();
                        while (itSize.hasNext()) {
                            ProductSize ps = (ProductSize) itSize.next();

                            itLinesSZ1 = allLinesSizeBreakDown.iterator();
                            // A size of the product's size list is a gap only if no line of the
                            // same product and finishing method already carries that size; lines
                            // without a size never count as a match.
                            boolean sizeFound = false;
                            SoilCountLine lineSize;
                            while (itLinesSZ1.hasNext() && !sizeFound) {
                                lineSize = (SoilCountLine) itLinesSZ1.next();
                                if (lineSize.getProduct().getID() == scl.getProduct().getID() && lineSize.getFinishingMethod().getID() == scl.getFinishingMethod().getID()) {
                                    if (lineSize.getSizeDefinition() != null && ps.getID() == lineSize.getSizeDefinition().getID()) {
                                        sizeFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!sizeFound) {
                                // The copy is taken before the template's counts are zeroed, so
                                // the first generated size line inherits the counted quantities
                                // and every later copy from the same template starts at zero. The
                                // line with -1 for delayed even exchange is marked as an insert
                                // with ID -1 so the save loop below creates it.
                                SoilCountLine newLine = (SoilCountLine) scl.makeCopy();
                                scl.setCountKeyPad(0);
                                scl.setProcessedSoilCount(0);
                                scl.setCountCleanReturn(0);
                                scl.setCleanReturn(0);
                                scl.setProcessedCleanReturn(0);
                                scl.setCountHeavySoil(0);
                                scl.setCountHeavySoil(0);
                                scl.setProcessedHeavySoil(0);
                                newLine.setSizeDefinition(new SizeDefinition(ps.getID()));
                                newLine.getSizeDefinition().setCode(ps.getCode());
                                newLine.setDelayedEvenExchange(-1);
                                newLine.setDbFlag('I');
                                newLine.setID(-1);
                                newLines.add(newLine);
                            }
                        }
                        // a line without a size is dropped; the generated size lines take its place
                        if (scl.getSizeDefinition() == null) {
                            itLinesSZ.remove();
                        }
                    }
                }
                allLinesSizeBreakDown.addAll(newLines);
                Collections.sort(allLinesSizeBreakDown, new MySoilCountLinesComparator());
                soilCount.setAllSoilLines(allLinesSizeBreakDown);
                if (!allLinesSizeBreakDown.isEmpty()) {
                    // The returned soil count replaces the local reference, so the ordinary lines
                    // are added to whatever line list that call returns.
                    soilCount = pdSoilCount.getSoilLinesSizeRatio(soilCount, customerID);
                }
                soilCount.getAllSoilLines().addAll(allSoilCountLines);
            }

            for (Iterator it = soilCount.getAllSoilLines().iterator(); it.hasNext();) {
                SoilCountLine scl = (SoilCountLine) it.next();
                if (scl.getDbFlag() == 'I') {
                    // A delayed even exchange of -1 means not yet looked up; when the per-customer
                    // product list also gives -1 the line stores 0.
                    if (scl.getDelayedEvenExchange() == -1) {
                        int delayedEvenExchange =
                                pdProductListPerCustomer.getDelayedEvenExchangeFromPLPC(customerID, scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod()
                                        .getID(), false);
                        scl.setDelayedEvenExchange(delayedEvenExchange == -1 ? 0 : delayedEvenExchange);
                    }
                    // If creating the line fails, the existing line with the same unique key is
                    // looked up and updated instead, so running this twice does not duplicate
                    // lines.
                    try {
                        scl.setID(pdSoilCountLine.create(scl));
                    } catch (Exception e) {
                        long id = pdSoilCountLine.getUnique(scl);
                        scl.setID(id);
                        pdSoilCountLine.store(scl);
                    }
                    // X marks the line as written, so later passes skip it.
                    scl.setDbFlag('X');
                }
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

    }

    private static class MySoilCountLinesComparator implements Comparator<SoilCountLine> {
        @Override
        public int compare(SoilCountLine o1, SoilCountLine o2) {
            Product prod1 = o1.getProduct();
            Product prod2 = o2.getProduct();
            int val;
            val = prod1.getCode().compareTo(prod2.getCode());
            if (val != 0) {
                return val;
            }
            FinishingMethod fm1 = o1.getFinishingMethod();
            FinishingMethod fm2 = o2.getFinishingMethod();

            val = fm1.getCode().compareTo(fm2.getCode());
            if (val != 0) {
                return val;
            }

            // order counted, keypad, heavysoil, clean return
            int qty1 = o1.getCounted();
            int qty2 = o2.getCounted();
            // -999 is treated like zero: a count of -999 does not count as a value when ordering
            // lines.
            if ((qty1 != 0) && (qty1 != -999)) {
                return -1;
            }
            if ((qty2 != 0) && (qty2 != -999)) {
                return 1;
            }

            qty1 = o1.getCountKeyPad();
            qty2 = o2.getCountKeyPad();
            if ((qty1 != 0) && (qty1 != -999)) {
                return -1;
            }
            if ((qty2 != 0) && (qty2 != -999)) {
                return 1;
            }
            qty1 = o1.getCountHeavySoil();
            qty2 = o2.getCountHeavySoil();
            if ((qty1 != 0) && (qty1 != -999)) {
                return -1;
            }
            if ((qty2 != 0) && (qty2 != -999)) {
                return 1;
            }
            qty1 = o1.getCountCleanReturn();
            qty2 = o2.getCountCleanReturn();
            if ((qty1 != 0) && (qty1 != -999)) {
                return -1;
            }
            if ((qty2 != 0) && (qty2 != -999)) {
                return 1;
            }

            // sizes ordered alphabetically
            SizeDefinition sz1 = o1.getSizeDefinition();
            SizeDefinition sz2 = o2.getSizeDefinition();

            return sz1.getCode().compareTo(sz2.getCode());
        }

    }

    public MailSender getMailSender(long plantID) throws Exception {
        Plant plant = new Plant(plantID);
        pdPlant.load(plant);

        MailSender mailSender = new MailSender();
        String smtpServerName = null;
        int mailPort = 0;
        String mailUserName = null;
        String mailUserPass = null;
        boolean emailViaSecureSMTPs = false;

        ABSResourceBundle bundle = getResourceBundle("SendInvoice_Res");
        String msg = bundle.getString("System_Setting") + " SMTPSERVERNAME " + bundle.getString("for_plant") + " " + plant.getCode() + " "
                + bundle.getString("not_defined_process");
        // Server name, user name and password must be set, and the port must be nonzero; each
        // missing setting throws with a message naming it and the plant code.
        smtpServerName = systemSettingsAndModulesMgr.getStringSettingValue(plant, "SMTPSERVERNAME");
        if (smtpServerName == null) {
            throw new Exception(msg);
        }
        msg = bundle.getString("System_Setting") + " MAILUSERNAME " + bundle.getString("for_plant") + " " + plant.getCode() + " "
                + bundle.getString("not_defined_process");
        mailUserName = systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERNAME");
        if (mailUserName == null) {
            throw new Exception(msg);
        }

        msg = bundle.getString("System_Setting") + " MAILUSERPASSWORD " + bundle.getString("for_plant") + " " + plant.getCode() + " "
                + bundle.getString("not_defined_process");
        mailUserPass = systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERPASSWORD");
        if (mailUserPass == null) {
            throw new Exception(msg);
        }

        msg = bundle.getString("System_Setting") + " MAILPORT " + bundle.getString("for_plant") + " " + plant.getCode() + " "
                + bundle.getString("not_defined_process");
        mailPort = systemSettingsAndModulesMgr.getIntSettingValue(plant, "MAILPORT");
        if (mailPort == 0) {
            throw new Exception(msg);
        }

        // The secure SMTP setting only switches STARTTLS; it is optional and not checked.
        emailViaSecureSMTPs = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");

        mailSender.setSmtpServer(smtpServerName);
        mailSender.setMailPort(mailPort);
        mailSender.setUserName(mailUserName);
        mailSender.setPassword(mailUserPass);
        mailSender.setUseSTARTTLS(emailViaSecureSMTPs);

        return mailSender;
    }

    public void prepareCSVExport(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals, int appendixCsvType) throws ServerArchipelException {
        ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = Main.getBean(ExportInvoiceAppendixToCSV.class);
        // Types 30 and 36 always export; 37 and 48 export only when their module is licensed. Any
        // other type does nothing.
        if (appendixCsvType == 30) {
            exportInvoiceAppendixToCSV.prepareInvoiceExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
        } else if (appendixCsvType == 36) {
            exportInvoiceAppendixToCSV.prepareClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
        } else if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERINVOICECATEGORY) && appendixCsvType == 37) {
            exportInvoiceAppendixToCSV.prepareCostsPerWearerCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
        } else if (systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS) && appendixCsvType == 48) {
            exportInvoiceAppendixToCSV.prepareWashCostsPerClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
        }
    }

    public CreditCardTransaction findCreditCardTransaction(long arTransactionID) throws ServerArchipelException {
        // Looks up the card transaction ID from its accounts receivable transaction ID before
        // loading it.
        long id = HelperService.getIDByCode("CREDITCARDTRANSACTION", "ARTRANSACTION_ID", "CREDITCARDTRANSACTION_ID", Long.valueOf(arTransactionID));
        CreditCardTransaction obj = new CreditCardTransaction(id);
        pdCreditCardTransaction.loadInfo(obj);
        return obj;
    }

}
