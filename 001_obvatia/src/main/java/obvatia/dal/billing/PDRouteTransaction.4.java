package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {

    /**
     * Builds a correlated subquery for the billing method active now; sizeDefinition is pasted in
     * as SQL text and the result relies on aliases WI, C and FM in the outer query.
     */
    private static String getSQLForBillingMethod(String sizeDefinition) {
        return "(select PLPC.BILLINGMETHOD\n"
                + "        from PRODUCTLISTPERCUSTOMER PLPC\n"
                + "       where PLPC.PRODUCT_ID = WI.PRODUCT_ID\n"
                + "         and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n"
                + "         and PLPC.SIZEDEFINITION_ID = " + sizeDefinition
                + "         and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
                + "         and PLPC.DATEINACTIVE > sysdate\n"
                + "         and PLPC.DATEACTIVE <= sysdate)\n";
    }

    @Override
    public ArrayList<RouteTransaction> getOrderTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
        final ArrayList<RouteTransaction> ret = new ArrayList<>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        IPricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);

        try {

            // Empty or null criteria are rejected before a connection is taken.
            if (conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }

            con = Transaction.getConnection();

            long routeControlID = -1;
            SelectionCriteria.ConditionObject co;
            co = conditions.getConditionForField("ROUTECONTROL_ID");
            if (co != null) {
                routeControlID = ((Long) co.value).longValue();
                // The route control condition is removed from the criteria after reading; the
                // price flag below is read but left in place.
                conditions.removeCondition(co);
            }

            co = conditions.getConditionForField("calculatePLPCPrices");
            // A missing flag means false; a present flag with a null value would throw on
            // unboxing.
            boolean calculatePLPCPrices = co != null && (Boolean) co.value;

            String sqlStatement = sqlForOrderTransactionForCheckInScreen(calculatePLPCPrices);

            int index = 1;

            stmt = con.prepareStatement(sqlStatement);
            // route transaction type ids bound into the query
            stmt.setInt(index++, 300);
            stmt.setInt(index++, 301);
            stmt.setInt(index++, 302);
            stmt.setInt(index++, 303);
            stmt.setInt(index++, 304);
            stmt.setInt(index++, 305);
            stmt.setInt(index++, 306);
            stmt.setInt(index++, 307);
            stmt.setInt(index++, 308);
            stmt.setInt(index++, 309);
            stmt.setInt(index++, 310);
            stmt.setInt(index++, 311);
            stmt.setInt(index++, 312);
            stmt.setInt(index++, 313);
            stmt.setInt(index++, 314);
            stmt.setInt(index++, 350);
            stmt.setInt(index++, 801);
            stmt.setInt(index++, 805);
            stmt.setInt(index++, 806);
            stmt.setInt(index++, 807);
            stmt.setInt(index++, 360);
            // Stays -1 when no ROUTECONTROL_ID condition was given, so the query is bound with -1
            // rather than left unbound.
            stmt.setLong(index++, routeControlID);
            // Eleven placeholders in the generated SQL take the current language id; this count
            // must match the statement built by sqlForOrderTransactionForCheckInScreen, or binding
            // fails or shifts.
            for (int i = 0; i < 11; i++) {
                stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            }
            rs = stmt.executeQuery();

            RouteTransaction rt = null;
            while (rs.next()) {
                int idx = 1;
                rt = new RouteTransaction(rs.getLong(idx++));
                if (! rs.wasNull()) {
                    rt.setOldPlpc(new ProductListPerCustomer(rs.getLong(idx++)));
                    rt.getOldPlpc().setProduct(new Product(rs.getLong(idx++)));
                    rt.getOldPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                    rt.getOldPlpc().setBillingMethod(rs.getInt(idx++));
                    rt.getOldPlpc().setMinimumTurnAround(rs.getDouble(idx++));
                    if (calculatePLPCPrices) {
                        rt.setOldProductPrice(rs.getDouble(idx++));
                    }
                } else {
                    rt.setOldPlpc(null);
                    rt.setOldProductPrice(0.0);
                    // This skip count must match the columns read in the branch above; adding a
                    // column there means raising both numbers.
                    idx += calculatePLPCPrices ? 6 : 5;
                }
                rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
                rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

                rt.setApprovalStatus(rs.getInt(idx++));

                rt.getRouteTransactionType().setApproveManually_YN("Y".equalsIgnoreCase(rs.getString(idx++)));

                long stopID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.setStop(new Stop(stopID));
                    rt.getStop().setStopNumber(rs.getInt(idx++));
                } else {
                    rt.setStop(null);
                    idx++;
                }
                long customerID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.setCustomerLink(new CustomerLink(customerID));
                    rt.getCustomerLink().setCustomerNumber(rs.getLong(idx++));
                    rt.getCustomerLink().setName(rs.getString(idx++));
                } else {
                    rt.setCustomerLink(null);
                    idx += 2;
                }
                // Only links the customer to the stop when both ids were non-null and positive;
                // getLong returns 0 for NULL, so the check also covers those cases.
                if (stopID > 0 && customerID > 0) {
                    rt.getStop().setCustomer(new Customer(customerID));
                }
                rt.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                rt.getReasonCode().setCode(rs.getString(idx++));
                rt.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

                long deliveryPointID = rs.getLong(idx++);
                // A delivery point is attached only when a stop exists; otherwise its code and
                // description columns are skipped even if the id was present.
                if (!rs.wasNull() && rt.getStop() != null) {
                    rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++));
                    rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }

                long wearerID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.setWearer(new Wearer(wearerID));
                } else {
                    rt.setWearer(new Wearer());
                }
                // The wearer number is read in both branches, so a row without a wearer id still
                // gets an empty Wearer holding it.
                rt.getWearer().setWearerNumber(rs.getLong(idx++));

                rt.setNumberValue1(rs.getLong(idx++));
                rt.setNumberValue2(rs.getLong(idx++));
                // emblem template change: the number values carry the new and old template ids
                if (rt.getRouteTransactionType().getID() == 314L && rt.getNumberValue1() > 0L) {
                    rt.setNewEmblemTemplate(new EmblemTemplate(rt.getNumberValue1()));
                    PDEmblemTemplate pdEmblemTemplate = Main.getBean(PDEmblemTemplate.class);
                    if (rt.getNumberValue2() > 0L) {
                        rt.setOldEmblemTemplate(new EmblemTemplate(rt.getNumberValue2()));
                        pdEmblemTemplate.loadInfo(rt.getOldEmblemTemplate());
                    }
                    pdEmblemTemplate.loadInfo(rt.getNewEmblemTemplate());
                    rt.setNumberValue1(0L);
                    rt.setNumberValue2(0L);
                }

                if (calculatePLPCPrices) {
                    // The new price column exists only in the price-calculating variant of the
                    // SQL, so it is read conditionally to match.
                    rt.setNewProductPrice(rs.getDouble(idx++));
                }

                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.setWearerInventory(new WearerInventory(id));
                    rt.getWearerInventory().setChangesPerWeek(rs.getInt(idx++));
                    rt.getWearerInventory().setCircInventory(rs.getInt(idx++));
                    long productId = rs.getLong(idx++);
                    // A product id of 0, which includes NULL, skips the product code and
                    // description columns.
                    if (productId > 0L) {
                        rt.getWearerInventory().setProduct(new Product(productId));
                        rt.getWearerInventory().getProduct().setCode(rs.getString(idx++));
                        DescriptionObject descriptionObject = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++));
                        rt.getWearerInventory().getProduct().addDescription(descriptionObject);
                    } else {
                        idx++;
                        idx++;
                    }
                    long sizeDefinitionId = rs.getLong(idx++);
                    if (sizeDefinitionId > 0L) {
                        rt.getWearerInventory().setSizeDefinition(new SizeDefinition(sizeDefinitionId));
                        rt.getWearerInventory().getSizeDefinition().setCode(rs.getString(idx++));
                        DescriptionObject descriptionObject = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++));
                        rt.getWearerInventory().getSizeDefinition().addDescription(descriptionObject);
                    } else {
                        idx++;
                        idx++;
                    }
                } else {
                    rt.setWearerInventory(new WearerInventory());
                    // Eight columns: changes per week, circulating inventory, product id, code,
                    // description, size id, code, description.
                    idx += 8;
                }

                id = rs.getLong(idx++);
                // Types 306 and 307 never keep an emblem template on the wearer inventory, even
                // when the column is set, which also makes the code and description columns
                // further down be skipped.
                if (!rs.wasNull()
                    && rt.getRouteTransactionType().getID() != 307L
                    && rt.getRouteTransactionType().getID() != 306L) {
                    rt.getWearerInventory().setEmblemTemplate(new EmblemTemplate(id));
                } else {
                    rt.getWearerInventory().setEmblemTemplate(null);
                }

                rt.setDoubleValue1(rs.getDouble(idx++));
                rt.setDoubleValue2(rs.getDouble(idx++));
                rt.getWearer().setFullName(rs.getString(idx++));
                rt.getWearer().setEmblemName(rs.getString(idx++));
                rt.getWearer().setSearchName(rs.getString(idx++));
                rt.getWearer().setFirstName(rs.getString(idx++));
                rt.getWearer().setRemark(rs.getString(idx++));
                rt.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
                rt.setNumberValue9(rs.getLong(idx++));

                String wearerSex = rs.getString(idx++);
                // Only the first character of the sex column is kept; a non-null empty string
                // would throw here.
                if (!rs.wasNull()) {
                    rt.getWearer().setSex(wearerSex.charAt(0));
                }
                rt.getWearer().setMyGender(rs.getString(idx++));

                rt.setStringValue6(rs.getString(idx++));
                rt.setStringValue7(rs.getString(idx++));

                // A WearerEmployment is always created, with or without an id, so the locker and
                // function columns are read on every row.
                id = rs.getLong(idx++);
                WearerEmployment we = null;
                if (!rs.wasNull()) {
                    we = new WearerEmployment(id);
                } else {
                    we = new WearerEmployment();
                }
                we.setLocker(new Locker());
                we.getLocker().setBank(rs.getString(idx++));
                we.getLocker().setLocker(rs.getString(idx++));
                we.setWearerFunction(new WearerFunction());
                we.getWearerFunction().setDescription(rs.getString(idx++));
                rt.getWearer().setWearerEmployments(new ArrayList<>());
                rt.getWearer().getWearerEmployments().add(we);

                // Depends on the emblem template decision above; when it was cleared, its two
                // columns are skipped even if they hold values.
                if (rt.getWearerInventory().getEmblemTemplate() != null) {
                    rt.getWearerInventory().getEmblemTemplate().setCode(rs.getString(idx++));
                    rt.getWearerInventory().getEmblemTemplate().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                id = rs.getLong(idx++); //plpc
                if (!rs.wasNull() && id > 0L) {
                    rt.setPlpc(new ProductListPerCustomer(id));
                    rt.getPlpc().setMinimumTurnAround(rs.getDouble(idx++));
                    rt.getPlpc().setStraightEvenExchange("Y".equalsIgnoreCase(rs.getString(idx++)));
                    rt.getPlpc().setDelayedEvenExchange(rs.getInt(idx++));
                    rt.getPlpc().setDeeDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
                } else {
                    rt.setPlpc(new ProductListPerCustomer());
                    idx += 4;
                }
                id = rs.getLong(idx++); //product
                if (!rs.wasNull() && id > 0L) {
                    rt.getPlpc().setProduct(new Product(id));
                    String productCode = rs.getString(idx++);
                    // For type 350 the product code and description are read to advance idx but
                    // not stored on the product.
                    if (rt.getRouteTransactionType().getID() != 350L) {
                        rt.getPlpc().getProduct().setCode(productCode);
                    }
                    rt.getPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                    DescriptionObject descriptionObject = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++));
                    if (rt.getRouteTransactionType().getID() != 350L) {
                        rt.getPlpc().getProduct().addDescription(descriptionObject);
                    }
                } else {
                    rt.getPlpc().setProduct(new Product());
                    idx += 3;
                }
                id = rs.getLong(idx++); //size defintion
                if (!rs.wasNull() && id > 0L) {
                    rt.getPlpc().setSizeDefinition(new SizeDefinition(id));
                    rt.getPlpc().getSizeDefinition().setCode(rs.getString(idx++));
                    rt.getPlpc().getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    // A present size definition replaces the wearer inventory's product and size
                    // with the PLPC ones.
                    rt.getWearerInventory().setProduct(rt.getPlpc().getProduct());
                    rt.getWearerInventory().setSizeDefinition(rt.getPlpc().getSizeDefinition());
                } else {
                    rt.getPlpc().setSizeDefinition(new SizeDefinition());
                    idx += 2;
                }
                id = rs.getLong(idx++); //Finishing Method
                if (!rs.wasNull()) {
                    rt.getPlpc().setFinishingMethod(new FinishingMethod(id));
                    rt.getPlpc().getFinishingMethod().setCode(rs.getString(idx++));
                    rt.getPlpc().getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    // Uses numberValue2 after the type 314 reset, so those rows are always marked
                    // false here.
                    rt.getPlpc().setChangesPerWeek(rt.getNumberValue2() != 0);
                    // Assumes a customer link exists whenever a finishing method is present; a row
                    // with a finishing method but no customer would fail here.
                    rt.getPlpc().setCustomer(rt.getCustomerLink().getCustomer());
                    rt.getWearerInventory().setFinishingMethod(rt.getPlpc().getFinishingMethod());
                } else {
                    rt.getPlpc().setFinishingMethod(new FinishingMethod());
                    idx += 2;
                }

                rt.setCreationSystemUserID(rs.getLong(idx++));
                rt.setPdaCreationTimestamp(rs.getObject(idx++, LocalDateTime.class));
                rt.setImportedTimestamp(rs.getObject(idx++, LocalDateTime.class));
                rt.setApprovedBySystemUserID(rs.getLong(idx++));
                rt.setApprovalTimestamp(rs.getObject(idx++, LocalDateTime.class));
                rt.setSystemUserID(rs.getLong(idx++));
                rt.setTimestamp(rs.getTimestamp(idx++));
                rt.setProcessedBySystemUserID(rs.getLong(idx++));

                rt.setProcessedTimestamp(rs.getObject(idx++, LocalDateTime.class));
                rt.setProcessStatus(rs.getInt(idx++));
                rt.setProcessErrorMessage(rs.getString(idx++));
                rt.setWorkOrderNumber(rs.getLong(idx++));
                
                rt.setDoubleValue3(rs.getDouble(idx++));
                // The quality grade description is the last column and is read without advancing
                // idx, since nothing follows it.
                if (rt.getDoubleValue3() > 0L) {
                    rt.setQualityGradeDesc(rs.getString(idx));
                }

                int freq = determineFrequency(rt);
                rt.setFrequency(freq);
                // Price type 2 is looked up on the PLPC first; when none is found, the
                // changes-per-week price with type 4 is used, keyed by numberValue2 and the PLPC
                // customer, product, size and finishing method ids.
                if (calculatePLPCPrices) {
                    java.sql.Date sdate = new java.sql.Date(System.currentTimeMillis());
                    GenericPrice rentPrice = pricesPDHelper.findPrice(2, rt.getPlpc(),
                            sdate,
                            false);
                    if (rentPrice != null) {
                        rt.getPlpc().setCurrentPrice(2, rentPrice);
                    } else {
                        rt.getPlpc().setCurrentPrice(2, pricesPDHelper.findChangesPerWeekPrice(
                                4, (int) rt.getNumberValue2(), rt.getPlpc().getCustomer().getID(), rt.getPlpc().getProduct().getID(),
                                rt.getPlpc().getSizeDefinition().getID(), rt.getPlpc().getFinishingMethod().getID(), new java.sql.Date(System.currentTimeMillis()), false, false, false));
                    }

                }
                ret.add(rt);
            }

        } catch (RuntimeException re) {
            throw re;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Only the result set and statement are closed; the connection comes from Transaction
            // and is left open here.
            DbUtils.close(rs, stmt);
        }

        return ret;
    }
}
