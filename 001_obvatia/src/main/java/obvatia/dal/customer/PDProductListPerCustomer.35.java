package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MissingPricePlpc;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer
{
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    @Override
    public ArrayList getCollectionForMissingPrices(long customerID, int priceType, Date referenceDate) throws ServerArchipelException
    {
        // Customer must be passed in the filter conditions.
        if (customerID <= 0)
        {
            return new ArrayList();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try
        {
            String sqlStatement = "select plpc.productlistpercustomer_id, \n" +
                   "       p.code, p.typeofmerchandise, \n" + "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?), \n" + /* language-specific description */
                   "       s.code, \n" + "       (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?), \n" + /* language-specific description */
                   "       f.code, \n" + "       (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = f.finishingmethod_id and fd.language_id = ?) \n" +
                   "from productlistpercustomer plpc, product p, sizedefinition s, finishingmethod f \n" + "where plpc.customer_id = ? \n" + "      and plpc.dateactive <= ? \n" + "      and plpc.dateinactive > ? \n" + "      and plpc.product_id = p.product_id \n" +
                   "      and plpc.sizedefinition_id = s.sizedefinition_id \n" + "      and plpc.finishingmethod_id = f.finishingmethod_id "
            ;
            stmt = con.prepareStatement(sqlStatement);
            int idx;
            Language language = getSession().getCurrentLanguage();
            Plant plant = getSession().getCurrentBusinessUnit().getPlant();
            // Bind order must follow the placeholders: the language ID three times for the
            // description subqueries, then the customer, then the reference date twice. A line is
            // active when dateactive <= date < dateinactive.
            idx = 1;
            stmt.setLong(idx++, language.getID());
            stmt.setLong(idx++, language.getID());
            stmt.setLong(idx++, language.getID());
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, referenceDate);
            stmt.setDate(idx++, referenceDate);
            ProductListPerCustomer plpc = null;
            Customer cust = new Customer(customerID);
            genericLoadInfo(cust);
            ArrayList customerDeliverySchemes = pdCustomerDeliveryScheme.getAllDistinctCustomerDeliverySchemes(customerID);
            // A null result is replaced with an empty list so the per-scheme iteration in the
            // rent-frequency case never has to check for null.
            if (customerDeliverySchemes == null)
            {
                customerDeliverySchemes = new ArrayList();
            }
            HashMap allPricelists = null;
            allPricelists = getAllPricelists(cust, referenceDate);
            boolean hasUnderUse = systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE);
            boolean ssCOGEnabled = false;
            // If reading either setting fails, the error goes to the handler and the flag stays
            // false.
            try
            {
                ssCOGEnabled = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "CHARGEWASHCOGCHG/WEEK") && (systemSettingsAndModulesMgr.getIntSettingValue(plant, "CHANGESWEEKRELATEDTOMAX") == 2);
            }
            catch (Exception e1)
            {
                ExceptionHandlerServer.handle(e1);
            }
            MissingPricePlpc mp = null;
            GenericPrice gp = null;
            IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
            // Uses the session's plant process, or null when none is set.
            pdPrices.setPlantProcess(getSessionVariable("plantProcess", null));
            for (rs = stmt.executeQuery(); rs.next();)
            {
                idx = 1;
                // loadInfo fills the line first. The code and description columns read next then
                // overwrite or extend the product, size and finishing method it loaded.
                plpc = new ProductListPerCustomer(rs.getLong(idx++));
                loadInfo(plpc);
                plpc.getProduct().setCode(rs.getString(idx++));
                plpc.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                // Descriptions are added only in the session language, because the subqueries
                // select that language alone. A missing translation yields a null description.
                plpc.getProduct().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
                plpc.getSizeDefinition().setCode(rs.getString(idx++));
                plpc.getSizeDefinition().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
                plpc.getFinishingMethod().setCode(rs.getString(idx++));
                plpc.getFinishingMethod().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
                // A priceType of zero or less checks every kind of price. A positive value checks
                // only the matching kind.
                if (priceType <= 0 || priceType == 2)
                {
                    // allPricelists is keyed by the Integer price type. Rent prices are looked up
                    // under 2, and sales prices under 4 below.
                    gp = pdPrices.findPriceForPriceLists(2, (ArrayList) allPricelists.get(Integer.valueOf(2)), plpc, referenceDate, false);
                    int typeOfRent = -1;
                    boolean isCustomerSpecificPrice = false;
                    if (gp != null)
                    {
                        // The rent lookup returns rent prices, so the cast is taken to hold.
                        // typeOfRent stays -1 when no price is found, which fails every typeOfRent
                        // test below and flags the line.
                        GenericRentPrice gpr = (GenericRentPrice) gp;
                        typeOfRent = gpr.getTypeOfRent();
                        isCustomerSpecificPrice = gp instanceof CustomerRentPrice;
                    }
                    boolean addPlpcLine = false;
                       // One rent entry is built per product line. It is added at most once, at
                       // the end of the switch, unless the rent-frequency path reported per scheme
                       // instead.
                       mp = MissingPricePlpc.createFromPlpc(plpc, language);
                    mp.setPriceType(2);
                    switch(plpc.getBillingMethod())
                    {
                    case 1:
                        // The first two checks both require changes per week to be off and split
                        // on rent price frequency. The third requires it to be on. So at most one
                        // of the three applies to a line.
                        if (!plpc.isChangesPerWeek() &&
                            !plpc.isRentPriceFrequency() &&
                            (typeOfRent != 1))
                        {
                            mp.setPriceSubType(-1);
                            addPlpcLine = true;
                        }
                        if (!plpc.isChangesPerWeek() &&
                            plpc.isRentPriceFrequency())
                        {
                            Iterator it = customerDeliverySchemes.iterator();
                            // The rent-frequency case is reported per delivery scheme instead of
                            // as one plain line. addPlpcLine is therefore cleared so the generic
                            // line is not added as well.
                            processMissingPrices(customerID, referenceDate, result, language, plpc, pdPrices, it);
                            addPlpcLine = false;
                            // mp is replaced with a fresh object so the subtype set by the first
                            // check does not carry into the changes-per-week check below. That
                            // check cannot match here anyway, because this branch requires changes
                            // per week to be off.
                            mp = MissingPricePlpc.createFromPlpc(plpc, language);
                            mp.setPriceType(2);
                        }

                         if (plpc.isChangesPerWeek() &&
                             (typeOfRent != 2))
                        {
                            mp.setPriceSubType(2);
                            addPlpcLine = true;
                        }
                        break;
                    case 2:
                        if (!hasUnderUse)
                        {
                            // Both minimum-quantity branches lead to the same subtype, so any
                            // quantity of zero or more is handled alike. A negative minimum
                            // quantity is never flagged.
                            if ((plpc.getMinimumQuantity() == 0) &&
                                (typeOfRent != 1))
                            {
                                mp.setPriceSubType(-1);
                                addPlpcLine = true;
                            }
                            if ((plpc.getMinimumQuantity() > 0) &&
                                (typeOfRent != 1))
                            {
                                mp.setPriceSubType(-1);
                                addPlpcLine = true;
                            }
                        }
                        else // hasUnderUse = true
                        {
                            // With the underuse module, the required rent type is 5 (UR_FIXED) and
                            // the reported subtype is 3 instead of -1.
                            if ((plpc.getMinimumQuantity() == 0) &&
                                (typeOfRent != 5)) // UR_FIXED
                            {
                                mp.setPriceSubType(3);
                                addPlpcLine = true;
                            }
                            if ((plpc.getMinimumQuantity() > 0) &&
                                (typeOfRent != 5)) // UR_FIXED
                            {
                                mp.setPriceSubType(3);
                                addPlpcLine = true;
                            }
                        }
                        break;
                    case 3:
                        if ((plpc.getPriceUsage() == 0) && // if priceusage = per wash
                            (typeOfRent != 1))
                        {
                            mp.setPriceSubType(-1);
                            addPlpcLine = true;
                        }
                        // Lines using price usage 3 are never reported as missing rent. No earlier
                        // branch in this case sets addPlpcLine for that usage.
                        if (plpc.getPriceUsage() == 3) // if priceusage = uscita
                        {
                            addPlpcLine = false;
                        }
                        if (plpc.getPriceUsage() == 2) // if priceusage = none
                        {
                            if (typeOfRent != 1) // Only customer price (type = 1)
                            {
                                mp.setPriceSubType(-1);
                                addPlpcLine = true;
                            }
                        }
                        if (plpc.getPriceUsage() == 1) // if priceusage = per article
                        {
                            // For per-article usage, a customer-specific price must be of type 1,
                            // while any other price must be of type 7 (PU_ARTICLE). Either
                            // mismatch reports subtype 4.
                            if ((isCustomerSpecificPrice && (typeOfRent != 1)) ||
                                (!isCustomerSpecificPrice && (typeOfRent != 7))) // PU_ARTICLE
                            {
                                mp.setPriceSubType(4);
                                addPlpcLine = true;
                            }
                        }
                        break;
                    case 4:
                        // Billing method 4 never needs a rent price.
                        addPlpcLine = false;
                        break;
                    case 5:
                         if (typeOfRent != 6) // MR_FIXED
                        {
                            mp.setPriceSubType(5);
                            addPlpcLine = true;
                        }
                            break;
                        default:
                            break;
                        }
                    if (addPlpcLine)
                    {
                        result.add(mp);
                    }
                 } // Fine rent
                // The wash entry is created fresh, so a rent entry already added to the result is
                // never altered here.
                if (priceType <= 0 || priceType == 1)
                {
                    GenericWashPrice gwp = null;
                    boolean addPlpcLine = false;
                    mp = MissingPricePlpc.createFromPlpc(plpc, language);
                    mp.setPriceType(1);
                    switch(plpc.getBillingMethod())
                    {
                    case 1:
                        // Wash lookups take the price kind as their first argument: 1 is the
                        // normal wash price, 2 is COG (PRICETYPE_WASH_COG) and 4 is per article. A
                        // null return means no price exists.
                        if (plpc.getChargeWashesOnlyForCOG() == 3) // COG after maintenance
                        {
                            gwp = pdPrices.findWashPrice(2,
                                                          customerID,
                                                          plpc.getProduct().getID(),
                                                          plpc.getSizeDefinition().getID(),
                                                          plpc.getFinishingMethod().getID(),
                                                          referenceDate,
                                                          plpc.getID()); // PRICETYPE_WASH_COG
                            if (gwp == null)
                            {
                                mp.setPriceSubType(6);
                                addPlpcLine = true;
                            }
                        }
                        break;
                    case 3:
                        if ((plpc.getPriceUsage() == 0) &&
                            (plpc.getChargeWashesOnlyForCOG() == 0))
                        {
                            gwp = pdPrices.findWashPrice(1,
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID());
                            if (gwp == null)
                            {
                                mp.setPriceSubType(9);
                                addPlpcLine = true;
                            }
                        }
                        // When only COG washes are charged, both a normal and a COG wash price are
                        // needed. Each missing one is added directly as its own entry (subtypes 7
                        // and 6), so addPlpcLine is cleared to avoid a third, generic entry.
                        if ((plpc.getPriceUsage() == 0) &&
                            (plpc.getChargeWashesOnlyForCOG() == 1))
                        {
                            gwp = pdPrices.findWashPrice(1,
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID());
                            if (gwp == null)
                            {
                                // A new object is created for each direct add so the two entries
                                // do not share state.
                                mp = MissingPricePlpc.createFromPlpc(plpc, language);
                                mp.setPriceType(1);
                                mp.setPriceSubType(7);
                                result.add(mp);
                            }
                            gwp = pdPrices.findWashPrice(2,
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID()); // PRICETYPE_WASH_COG
                            if (gwp == null)
                            {
                                mp = MissingPricePlpc.createFromPlpc(plpc, language);
                                mp.setPriceType(1);
                                mp.setPriceSubType(6);
                                result.add(mp);
                            }
                            addPlpcLine = false;
                        }
                        if ((plpc.getPriceUsage() == 3) &&
                            (plpc.getChargeWashesOnlyForCOG() == 0))
                        {
                            gwp = pdPrices.findWashPrice(1,
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID());
                            if (gwp == null)
                            {
                                mp.setPriceSubType(9);
                                addPlpcLine = true;
                            }
                        }
                        if ((plpc.getPriceUsage() == 3) &&
                            (plpc.getChargeWashesOnlyForCOG() == 1))
                        {
                            gwp = pdPrices.findWashPrice(1,
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID());
                            if (gwp == null)
                            {
                                mp = MissingPricePlpc.createFromPlpc(plpc, language);
                                mp.setPriceType(1);
                                mp.setPriceSubType(7);
                                result.add(mp);
                            }
                            gwp = pdPrices.findWashPrice(2,
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID()); // PRICETYPE_WASH_COG
                            if (gwp == null)
                            {
                                mp = MissingPricePlpc.createFromPlpc(plpc, language);
                                mp.setPriceType(1);
                                mp.setPriceSubType(6);
                                result.add(mp);
                            }
                            addPlpcLine = false;
                        }
                        // Price usage 2 never needs a wash price.
                        if (plpc.getPriceUsage() == 2) // if none
                        {
                            addPlpcLine = false;
                        }
                        if (plpc.getPriceUsage() == 1) // if per article
                        {
                            gwp = pdPrices.findWashPrice(4, // PRICETYPE_WASH_ARTICLE
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID());
                            if (gwp == null)
                            {
                                mp.setPriceSubType(8);
                                addPlpcLine = true;
                            }
                        }
                        break;
                    case 4:
                        if (plpc.getChargeWashesOnlyForCOG() == 0) // Everything
                        {
                            gwp = pdPrices.findWashPrice(1,
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID());
                            if (gwp == null)
                            {
                                mp.setPriceSubType(9);
                                addPlpcLine = true;
                            }
                        }
                        // Same two-price check as the COG case under billing method 3, but without
                        // a price-usage condition.
                        if (plpc.getChargeWashesOnlyForCOG() == 1) // COG
                        {
                            gwp = pdPrices.findWashPrice(1,
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID());// PRICETYPE_WASH
                            if (gwp == null)
                            {
                                mp = MissingPricePlpc.createFromPlpc(plpc, language);
                                mp.setPriceType(1);
                                mp.setPriceSubType(7);
                                result.add(mp);
                            }

                            gwp = pdPrices.findWashPrice(2,
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID()); // PRICETYPE_WASH_COG
                            if (gwp == null)
                            {
                                mp = MissingPricePlpc.createFromPlpc(plpc, language);
                                mp.setPriceType(1);
                                mp.setPriceSubType(6);
                                result.add(mp);
                            }
                            addPlpcLine = false;
                        }
                        // Charge mode 2 only needs the normal wash price, yet reports it with
                        // subtype 7 rather than 9.
                        if (plpc.getChargeWashesOnlyForCOG() == 2) // Uscita
                        {
                            gwp = pdPrices.findWashPrice(1,
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID());// PRICETYPE_WASH
                            if (gwp == null)
                            {
                                mp.setPriceSubType(7);
                                addPlpcLine = true;
                            }
                        }
                        if (plpc.getChargeWashesOnlyForCOG() == 3) // COG after maintenance
                        {
                            gwp = pdPrices.findWashPrice(2,
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID()); // PRICETYPE_WASH_COG
                            if (gwp == null)
                            {
                                mp.setPriceSubType(6);
                                addPlpcLine = true;
                            }
                        }
                        break;
                    case 5:
                        if (plpc.getChargeWashesOnlyForCOG() == 0) // Everything
                        {
                            gwp = pdPrices.findWashPrice(1,
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID());
                            if (gwp == null)
                            {
                                mp.setPriceSubType(9);
                                addPlpcLine = true;
                            }
                        }
                        if (plpc.getChargeWashesOnlyForCOG() == 3) // COG after maintenance
                        {
                            gwp = pdPrices.findWashPrice(2,
                                                         customerID,
                                                         plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(),
                                                         plpc.getFinishingMethod().getID(),
                                                         referenceDate,
                                                         plpc.getID()); // PRICETYPE_WASH_COG
                            if (gwp == null)
                            {
                                mp.setPriceSubType(6);
                                addPlpcLine = true;
                            }
                        }
                    default:
                        break;
                    }
                    if (addPlpcLine)
                    {
                        result.add(mp);
                    }
                } // Fine wash
                // A sales price is checked only for merchandise type 3 or for lines with automatic
                // sales. Other lines are skipped even when priceType is 4.
                if ((priceType <= 0 || priceType == 4) &&
                    ((plpc.getProduct().getTypeOfMerchandise() == 3) || // must always have a sales price, even if misure as sales is not set
                     plpc.isAutomaticSales()))
                {
                    // No price list filter applies to sales beyond the list stored under key 4. A
                    // missing price is reported with subtype -1.
                    gp = pdPrices.findPriceForPriceLists(4, (ArrayList) allPricelists.get(Integer.valueOf(4)), plpc, referenceDate, false);
                    if (gp == null)
                    {
                        mp = MissingPricePlpc.createFromPlpc(plpc, language);
                        mp.setPriceType(4);
                        mp.setPriceSubType(-1);
                        result.add(mp);
                    }
                } // Fine sales
            }

        }
        catch (SQLException e)
        {
            // SQL errors are handed to the handler and the entries collected so far are still
            // returned, so the list may be partial.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // Closes the result set and statement in every case. The connection belongs to the
            // transaction and is left open.
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Adds one changes-per-week rent line (subtype 1) for each delivery scheme whose frequency has
     * no price for this product, size and finishing method. It appends to the caller's result list
     * and consumes the given iterator, so the iterator cannot be reused afterwards.
     */
    private void processMissingPrices(long customerID, Date referenceDate, ArrayList result, Language language, ProductListPerCustomer plpc, IPricesPDHelper pdPrices, Iterator it) throws ServerArchipelException
    {
        MissingPricePlpc mp = null;
        GenericRentPrice grp = null;
        for (; it.hasNext();)
        {
             DeliveryScheme ds = (DeliveryScheme) it.next();
            grp = pdPrices.findChangesPerWeekPrice(4,
                                                             ds.getFrequency(),
                                                             customerID,
                                                             plpc.getProduct().getID(),
                                                             plpc.getSizeDefinition().getID(),
                                                             plpc.getFinishingMethod().getID(),
                                                             referenceDate,
                                                             false,
                                                             false,
                                                             false);
            if (grp == null)
            {
                // Each missing frequency gets its own entry carrying its delivery scheme, so one
                // product line can yield several entries here.
                mp = MissingPricePlpc.createFromPlpc(plpc, language, ds);
                mp.setPriceSubType(1);
                mp.setPriceType(2);
                result.add(mp);
            }
        }
    }

}
