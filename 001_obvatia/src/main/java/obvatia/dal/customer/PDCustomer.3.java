package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.FormLayout;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Compares the company short name with the AMM customer code, ignoring case.
     */
    private boolean isAMM(){
        return CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
    }

    private boolean hasORS() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ORS);
    }

    private boolean hasOneOffSpecialSizeCharge() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ONEOFFSPECIALSIZECHARGE);
    }

    private boolean hasMerchandiseBuyOutCharge() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
    }

    private boolean hasContractManagement() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
    }

    private boolean hasGuaranteedMinimumDelivery() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.GUARANTEEDMINIMUMDELIVERY);
    }

    private boolean hasGarmentExchangeCharge() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.GARMENTEXCHANGECHARGE);
    }

    private boolean hasRouteAssistantDeliveryScan() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTDELIVERYSCAN);
    }

    private boolean hasMYUNIFORMASSISTANT() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.MYUNIFORMASSISTANT);
    }

    private boolean hasCRM() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CRMINTERFACE);
    }

    private boolean hasPWBBASSIS() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
    }

    /**
     * The residential flat rate check is driven by the CLIENTCEILINGAMOUNT module.
     */
    private boolean hasResidentialFlatRate() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CLIENTCEILINGAMOUNT);
    }

    private boolean hasCappedClientInvoices() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CAPPEDCLIENTINVOICES);
    }

    private boolean hasBDE() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
    }

    private boolean hasInvoicePerActivity() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICEPERACTIVITY);
    }

    private boolean hasEDIFaktUS() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.EDIFAKTUS);
    }

    private boolean hasINTERTRADE() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.INTERTRADE);
    }

    private boolean hasContractPO() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO);
    }

    private boolean hasKNT() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
    }

    private boolean hasInvoiceCurrency() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY);
    }

    private boolean hasDownPayments() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.DOWNPAYMENTS);
    }

    private boolean hasMOBILEAPPACCESSTEMPLATE() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.MOBILEAPPACCESSTEMPLATE);
    }

    private boolean hasLvmInternet() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.LVMINTERNET);
    }

    private boolean hasBklInternet() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BKLINTERNET);
    }

    private boolean hasPwbInternet() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.PWBINTERNET);
    }

    @Override
    protected void actionsBeforeCreatePO(Customer obj) throws ServerArchipelException {
        Customer customer = obj;
        // Runs before any address is written, so a failing CRM number check stops the create with
        // nothing stored. -1L is passed because a new customer has no id yet.
        checkCRMNumber(-1L, customer.getCrmCustomerNumber());

        //Add addresses
        genericCreate(customer.getMailAddress());
        genericCreate(customer.getVisitAddress());
        // When no invoice address is given, the mail address object itself becomes the invoice
        // address, so both fields point to the same instance.
        if(customer.getInvoiceAddress()==null)
            customer.setInvoiceAddress(customer.getMailAddress());
        // Still null when the mail address was null too; the null check skips creating an invoice
        // address in that case.
        if(customer.getInvoiceAddress()!=null)
            genericCreate(customer.getInvoiceAddress());

        // Only a missing layout is filled in; a layout already set on the customer is kept as is.
        if(customer.getInvoiceLayout()==null)
        {
            SelectionCriteria sc = new SelectionCriteria();
            // Looks for a form layout of type "IN" that is flagged as the default layout.
            sc.addCondition("type", 1, "IN", 9);
            sc.addCondition("defaultlayout", 1, "Y", 9);
            ArrayList layouts = null;
            // A lookup failure is only logged; the create goes on and falls through to the
            // delivery note layout.
            try {
                layouts = genericGetAll(sc, FormLayout.class);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            // If several default layouts match, only the first returned one is used.
            if(layouts!=null&&!layouts.isEmpty())
            {
                FormLayout fl = (FormLayout) layouts.get(0);
                // With no default layout found, the invoice layout takes the delivery note layout,
                // which may itself be null.
                customer.setInvoiceLayout(fl);
            }else
                customer.setInvoiceLayout(customer.getDeliveryNoteLayout());
        }
    }
}
