package obvatia.bl.webservices.ra;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSMobileUtils;
import obvatia.util.SelectionCriteria;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS
{
    /**
     * Imports safety transactions per route. Type 102 updates the truck's safety checks and adds
     * history rows. Type 103 stores the safety remarks on the route control. All other types are
     * ignored.
     */
    public void processRouteSafetyTransactions(List<TransactionDTO> allRouteSafetyTrans) throws Exception
    {
        if (allRouteSafetyTrans == null || allRouteSafetyTrans.isEmpty())
        {
            writeMessage("No " + "Safety per route Transactions found to import!", 1);
        }
        else
        {
            String msgError = "";
            try
            {
                ListIterator routeTransIt = allRouteSafetyTrans.listIterator();
                TransactionDTO transDTO = null;

                writeMessage("START processing " + "Safety per route Transactions ");

                RouteControl rc = null;
                long routeControlID = -1l;
                boolean isOK = false;
                boolean isNeedsMaintaintenance = false;
                SelectionCriteria sc = null;
                while (routeTransIt.hasNext())
                {
                    transDTO = (TransactionDTO) routeTransIt.next();
                    routeControlID = transDTO.getRouteID();
                    // The route control is reloaded for every transaction, even when consecutive
                    // transactions share a route ID. Any later stop in the loop has no earlier
                    // part of the loop to go back to.
                    rc = new RouteControl(routeControlID);
                    pdRouteControl.loadInfo(rc);
                    switch (transDTO.getType())
                    {
                        case 102:
                            writeMessage("For RouteControlID " + routeControlID + "  process " + "ROUTE_TRANSACTION_SAFETY_CHECK transaction!");

                            String safetyCode = transDTO.getString1();
                            isOK = "Y".equals(transDTO.getString3());
                            isNeedsMaintaintenance = "N".equals(transDTO.getString3());

                            // Only "Y" (check passed) and "N" (needs maintenance) in the third
                            // string are processed. Any other value, including null, skips this
                            // transaction without writing anything.
                            if (!isOK && !isNeedsMaintaintenance)
                            {
                                continue;
                            }

                            sc = new SelectionCriteria();
                            // Matching is by safety check code, the plant of the route control and
                            // the truck code. With no match, nothing is stored for this
                            // transaction.
                            sc.addCondition("safetycheck_code", 1, safetyCode, 9);
                            sc.addCondition("plant", 1, rc.getPlant().getID(), 9);
                            sc.addCondition("code", 1, rc.getTruck().getCode(), 9);

                            ArrayList safetyChecks = pdSafetyCheckPerTruck.getCollection(sc);

                            if (safetyChecks != null && !safetyChecks.isEmpty())
                            {
                                for (Iterator it2 = safetyChecks.iterator(); it2.hasNext(); )
                                {
                                    SafetyCheckPerTruck sct = (SafetyCheckPerTruck) it2.next();
                                    // Every matching truck check gets the driving date of the
                                    // route as its last check date. One history row is then
                                    // written per match, so several matches produce several
                                    // history rows.
                                    sct.setLastCheckDate(rc.getDrivingDate());
                                    
                                    // msgError is set before each store or create. If that step
                                    // throws, the log in the catch block names the step that
                                    // failed.
                                    msgError = "Storing safety check per truck error ";
                                    pdSafetyCheckPerTruck.storeSafetyCheckPerTruck(sct.getTruck().getID(), sct);

                                    SafetyCheckHistory sch = new SafetyCheckHistory();
                                    sch.setCheckDate(rc.getDrivingDate());
                                    sch.setTruck(sct.getTruck());
                                    sch.setSafetyCheck(sct.getSafetyCheck());
                                    // The history row records needsMaintenance as true only for an
                                    // "N" answer.
                                    sch.setNeedsMaintenance(isNeedsMaintaintenance);

                                    msgError = "Creating safety check history error ";
                                    pdSafetyCheckHistory.create(sch);
                                }
                            }


                            break;
                        case 103:
                            writeMessage("For RouteControlID " + routeControlID + "  process " + "ROUTE_TRANSACTION_REMARKS transaction!");
                            rc.setSafetyRemarks(transDTO.getString1());
                            msgError = "Storing routecontrol error ";
                            pdRouteControl.store(rc);
                            break;
                        default:
                            break;
                    }
                }

            }
            catch (Exception e)
            {
                // Any failure stops the remaining transactions in the list. Rows already stored
                // stay stored, and the caller only receives the generic code 999.
                writeError("Error occurred on upload while processing " + "Safety per route Transactions. " + msgError, e);
                throw new WebServicesException("999");
            }
            finally
            {
                writeMessage("END processing " + "Safety per route Transactions");
            }
        }
    }
    
    /**
     * Converts each uploaded stop transaction into a RouteTransaction that is already approved and
     * still unprocessed (process status 0). The current system user is recorded as the approver.
     */
    private void storeStopTransactions(List<TransactionDTO> allStopTransDTO) throws WebServicesException
    {
        if (allStopTransDTO == null || allStopTransDTO.isEmpty())
        {
            writeMessage("No " + "Stop Transactions found to import!");
        }
        else
        {
            try
            {
                ListIterator stopTransIt = allStopTransDTO.listIterator();
                TransactionDTO transDTO = null;

                writeMessage("START Storing " + "Stop Transactions ");

                while (stopTransIt.hasNext())
                {
                    transDTO = (TransactionDTO) stopTransIt.next();

                    RouteTransaction rt = new RouteTransaction();

                    rt.setRouteTransactionType(new RouteTransactionType(transDTO.getType().intValue()));
                    rt.setRouteControl(new RouteControl(transDTO.getRouteID().longValue()));
                    rt.setMobileDevice(mobileDevice);
                    if (transDTO.getStopID() != null)
                    {
                        rt.setStop(new Stop(transDTO.getStopID().longValue()));
                    }

                    // A customer ID of zero or below counts as absent, the same as null. The same
                    // rule applies to the reason code below.
                    if (transDTO.getCustomerID() != null && transDTO.getCustomerID().longValue() > 0)
                    {
                        rt.setCustomerLink(new CustomerLink(transDTO.getCustomerID().longValue()));
                    }

                    rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
                    // The device timestamp is converted according to the mobile app code and
                    // version of this Route Assistant client. The same conversion is used for all
                    // date values.
                    rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, this.getRAVersion()));
                    // The import and approval timestamps both use the server clock at the moment
                    // of storing, not device time.
                    rt.setImportedTimestamp(LocalDateTime.now());
                    rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
                    rt.setApprovalStatus(1);
                    rt.setApprovalTimestamp(LocalDateTime.now());
                    rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
                    rt.setProcessStatus(0);

                    if (transDTO.getReasonCodeID() != null && transDTO.getReasonCodeID().longValue() > 0l)
                    {
                        rt.setReasonCode(new ReasonCode(transDTO.getReasonCodeID().longValue()));
                    }

                    // Number and date values are set only when the device sent them, so a null
                    // leaves the default of the route transaction untouched.
                    if (transDTO.getLong1() != null)
                    {
                        rt.setNumberValue1(transDTO.getLong1());
                    }
                    if (transDTO.getLong2() != null)
                    {
                        rt.setNumberValue2(transDTO.getLong2());
                    }
                    if (transDTO.getLong3() != null)
                    {
                        rt.setNumberValue3(transDTO.getLong3());
                    }
                    if (transDTO.getLong4() != null)
                    {
                        rt.setNumberValue4(transDTO.getLong4());
                    }
                    if (transDTO.getLong5() != null)
                    {
                        rt.setNumberValue5(transDTO.getLong5());
                    }
                    if (transDTO.getLong6() != null)
                    {
                        rt.setNumberValue6(transDTO.getLong6());
                    }
                    if (transDTO.getLong7() != null)
                    {
                        rt.setNumberValue7(transDTO.getLong7());
                    }
                    if (transDTO.getLong8() != null)
                    {
                        rt.setNumberValue8(transDTO.getLong8());
                    }
                    if (transDTO.getLong9() != null)
                    {
                        rt.setNumberValue9(transDTO.getLong9());
                    }
                    if (transDTO.getLong10() != null)
                    {
                        rt.setNumberValue10(transDTO.getLong10());
                    }

                    if (transDTO.getLongDate1() != null)
                    {
                        rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, this.getRAVersion()));
                    }
                    
                    if (transDTO.getLongDate2() != null)
                    {
                        rt.setDateValue2(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate2(), MobileAppCode.RA, this.getRAVersion()));
                    }
                    
                    if (transDTO.getLongDate3() != null)
                    {
                        rt.setDateValue3(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate3(), MobileAppCode.RA, this.getRAVersion()));
                    }

                    if (transDTO.getLongDate4() != null)
                    {
                        rt.setDateValue4(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate4(), MobileAppCode.RA, this.getRAVersion()));
                    }

                    if (transDTO.getLongDate5() != null)
                    {
                        rt.setDateValue5(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate5(), MobileAppCode.RA, this.getRAVersion()));
                    }

                    setDoubleValuesForRouteTransaction(transDTO, rt);

                    // type 205 does not take over the first string
                    if (transDTO.getType().intValue() != 205)
                    {
                        rt.setStringValue1(transDTO.getString1());
                    }

                    rt.setStringValue2(transDTO.getString2());
                    rt.setStringValue3(transDTO.getString3());
                    rt.setStringValue4(transDTO.getString4());
                    rt.setStringValue5(transDTO.getString5());
                    rt.setStringValue6(transDTO.getString6());
                    rt.setStringValue7(transDTO.getString7());
                    rt.setStringValue8(transDTO.getString8());
                    rt.setStringValue9(transDTO.getString9());
                    rt.setStringValue10(transDTO.getString10());

                    // Types 200, 201 and 202 also copy the first transferred date into the fourth
                    // date value. Any fourth date set above is overwritten for these types.
                    if (transDTO.getType().intValue() >= 200
                            && transDTO.getType().intValue() <= 202)
                    {// types 200 to 202 keep the first date in the fourth date value
                        rt.setDateValue4(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, this.getRAVersion()));
                    } 

                    // The images arrive as Base64 text and are stored as decoded bytes. Text that
                    // is not valid Base64 makes the decoder throw, which ends the whole batch
                    // through the outer catch.
                    if (transDTO.getImageSignature() != null)
                    {
                        rt.setSignatureImage(Base64.getDecoder().decode(transDTO.getImageSignature()));
                    }
                    
                    if (transDTO.getImage1() != null)
                    {
                        rt.setImage1(Base64.getDecoder().decode(transDTO.getImage1()));
                    }

                    // Each create has its own try, so one failing transaction is logged and the
                    // rest of the list is still stored. The outer catches only handle failures
                    // while building a transaction. Those end the whole batch with code 999.
                    try
                    {
                        pdRouteTransaction.create(rt);
                    }
                    catch (Exception ex)
                    {//error in storing exception so that other transactions among the list will be proccessed
                        writeError("Error occurred while creating RouteTransaction for transactiontype " + transDTO.getType().intValue(), ex);
                    }
                }

            }
            catch (RuntimeException re)
            {
                writeError("Error while " + "Storing Stop Transactions", re);
                throw new WebServicesException("999");
            }
            catch (Exception e)
            {
                writeError("Error while " + "Storing Stop Transactions", e);
                throw new WebServicesException("999");
            }
            finally
            {
                writeMessage("END Storing " + "Stop Transactions ");
            }
        }
    }

    /**
     * Creates contact persons for pending transactions of type 214 with processed status 0. Each
     * is then marked with process status 2 and the ID of the new person in number value 1.
     * Failures are only logged and never thrown to the caller.
     */
    private void processNewContactPersonTransactions(List<TransactionDTO> allStopTransDTO, List<Long> routeControlIDs)
    {
        ArrayList approvedNewContactPersTransactions = null;
        try
        {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("routeTransactionType", 1, Long.valueOf(214L), 9);
            sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);
            // With an empty list of route control IDs, no route filter is applied. Pending type
            // 214 transactions of all routes are then picked up.
            if (!routeControlIDs.isEmpty())
            {
                sc.addCondition("ROUTECONTROL_ID", 17, routeControlIDs, 9);
            }
            approvedNewContactPersTransactions = pdRouteTransaction.getCollection(sc);
        }
        catch (Exception e)
        {
            // If the lookup fails, the list stays null. Creation is skipped, but the update pass
            // further down still runs.
            writeError("Error retrieving route transaction for new contact persons");
        }

        if (approvedNewContactPersTransactions != null && !approvedNewContactPersTransactions.isEmpty())
        {
            Iterator itr = approvedNewContactPersTransactions.iterator();
            RouteTransaction routeTrans = null;
            while (itr.hasNext())
            {
                routeTrans = (RouteTransaction) itr.next();
                Stop stop = null;
                Customer customer = null;
                ContactPersonFunction contactPersonFunction = null;
                try
                {
                    // The customer link takes precedence. The stop is used only when no valid
                    // customer link is present.
                    if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0l)
                    {
                        customer = new Customer(routeTrans.getCustomerLink().getID());
                    }
                    else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0l)
                    {
                        stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
                        customer = stop.getCustomer();
                    }

                    // Number value 3 holds the contact person function ID.
                    contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
                    pdContactPersonFunction.loadInfo(contactPersonFunction);
                }
                catch (Exception e)
                {
                    writeError("Error retrieving info for new contactperson " + routeTrans.getStringValue1());
                }
                
                try
                {
                    ContactPerson contactPerson = new ContactPerson();
                    contactPerson.setCustomer(customer);
                    // Each new contact person gets the next number after the highest one the
                    // customer already has, and 1 when the customer has none yet. For example, if
                    // the last contact person is number 4, the new one becomes 5.
                    ContactPerson lastContactPerson = pdContactPerson.getLastContactPersonForCustomer(customer.getID());
                    
                    if (lastContactPerson != null)
                    {
                        contactPerson.setContactPersonNumber(lastContactPerson.getContactPersonNumber() + 1);
                    }
                    else
                    {
                        contactPerson.setContactPersonNumber(1);
                    }
                    
                    contactPerson.setContactPersonFunction(contactPersonFunction);
                    // String values 1 to 4 hold name, phone, mobile phone and email. The person is
                    // created active and not as invoice contact.
                    contactPerson.setName(routeTrans.getStringValue1());
                    contactPerson.setPhone(routeTrans.getStringValue2());
                    contactPerson.setMobilePhone(routeTrans.getStringValue3());
                    contactPerson.setEMail(routeTrans.getStringValue4());
                    contactPerson.setInvoiceContactPerson(false);
                    contactPerson.setActive(true);
                    pdContactPerson.create(contactPerson);
                    
                    // The transaction is updated only after the contact person has been created. A
                    // failed create therefore leaves the transaction pending for a later run.
                    routeTrans.setNumberValue1(contactPerson.getID());
                    routeTrans.setProcessStatus(2);
                    pdRouteTransaction.updateRouteTransaction(routeTrans);
                }
                catch (Exception e)
                {
                    writeError("Error creating new Contact Person for " + (stop != null ? "stopID " + stop.getID()
                            : "customerID" + (customer != null ? String.valueOf(customer.getID()) : "null")), e);
                }
            }
        }

        try
        {
            // Runs once per uploaded stop transaction, so a route appearing several times is
            // updated several times.
            if (allStopTransDTO != null)
            {
                ListIterator stopTransIt = allStopTransDTO.listIterator();
                TransactionDTO transDTO = null;
                while (stopTransIt.hasNext())
                {
                    transDTO = (TransactionDTO) stopTransIt.next();
                    pdRouteTransaction.UpdateTransactionsForNewlyAddedPerson(transDTO.getRouteID());
                }
            }
        }
        catch (Exception e)
        {
            writeError("Error finding replacement person id ", e);
        }
    }
}
