package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public ArrayList getCollectionForSoilCount(long dipID, long customerID, java.sql.Date date, long soilCountID, boolean alsoLoanProducts, long processingBUID, boolean calledFromCleanroomBatch, long washingProcessID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;

        // Forcing -1 means every "washingProcessID > 0" check below skips both the SQL fragment
        // and its two bindings. The statement text and the bound values therefore stay in step.
        if (!calledFromCleanroomBatch) {
            // the washing process filter only applies to cleanroom batches
            washingProcessID = -1;
        }

        try {
            int setting = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTSOILPRODUCTS");

            // settings 1 and 3 start from the distribution point's standard delivery lines,
            // setting 2 from the customer's product list, setting 3 adds the wearer inventory
            if (setting == 1 || setting == 3) {
                // The six leading columns are read positionally in the result loop. The
                // cleanroom-only columns must keep the same order in every UNION branch, or the
                // column counts and types will not match.
                sqlStatement = "select DISTINCT PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, PLPDP.FINISHINGMETHOD_ID, PLPC.DELAYEDEVENEXCHANGE, PLPC.SOILCOUNTMETHOD, 0 " +
                    ((calledFromCleanroomBatch) ? ", P.PARENTPRODUCT_ID, (select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), " +
                                                  getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT") +
                                                  ", " +
                                                  " PLPC.SOILWEIGHT, " +
                                                  "  (select PS.THEORETICALWEIGHT " +
                                                  "      from PRODUCTSIZE PS " +
                                                  "     where PS.PRODUCT_ID = P.PRODUCT_ID " +
                                                  "       and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID), " +
                                                  " P.THEORETICALWEIGHT "
                                                  : "") +
                    "from PRODUCTLISTPERDISTRIBPOINT PLPDP, PRODUCTLISTPERCUSTOMER PLPC, STANDARDDELIVERYLINE SDL " +
                    ((calledFromCleanroomBatch) ? " ,PRODUCT P " : "") +
                    " where PLPDP.DISTRIBUTIONPOINT_ID = ? "
                  + "and PLPC.CUSTOMER_ID = ? "
                  + "and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID "
                  + "and SDL.productlistperdistribpoint_id= PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID "
                  + "and SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
                  + "and  PLPDP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID "
                  + "and PLPC.DATEACTIVE <= ? "
                  + "and PLPC.DATEINACTIVE >= ? "
                  + "and PLPC.SOILCOUNTMETHOD in (1, 3) "
                  + "and PLPC.straightevenexchange ='N'";

                // Rows already present on this soil count are left out, so only the lines still to
                // be counted are returned. Unrelated loan lines do not count as present.
                if (soilCountID > 0) {
                    sqlStatement += " "
                    + "and not exists (select SOILCOUNTLINE_ID "
                    + "FROM SOILCOUNTLINE "
                    + "WHERE SOILCOUNT_ID = ? "
                    + "AND  PLPDP.PRODUCT_ID = SOILCOUNTLINE.PRODUCT_LINK_ID "
                    + "AND  PLPDP.SIZEDEFINITION_ID = SOILCOUNTLINE.SIZEDEFINITION_LINK_ID "
                    + "AND  PLPDP.FINISHINGMETHOD_ID = SOILCOUNTLINE.FINISHINGMETHOD_ID "
                    + "AND   SOILCOUNTLINE.UNRELATEDLOAN = 'N' )";
                }
                // The processing business unit ID is concatenated straight into the text instead
                // of being bound. For that reason it adds no parameter to the binding order.
                sqlStatement += " "
                + "and ( exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P "
                + " where CA.ACTIVITY_ID = PG.ACTIVITY_ID and "
                + " PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and "
                + " P.PRODUCT_ID = PLPC.PRODUCT_ID and "
                + " CA.CUSTOMER_ID = PLPC.CUSTOMER_ID and "
                + " CA.PROCESSBUSINESSUNIT_ID = " + processingBUID + ")) ";
                
                // P is only in the FROM list for cleanroom batches. Without this join the parent
                // product and weight columns would form a cross product.
                if (calledFromCleanroomBatch) {
                    sqlStatement += " and PLPC.PRODUCT_ID = P.PRODUCT_ID ";
                }
                
                // A line matches if its own washing process, or the product's process when the
                // line has none, is the requested one or an alternative listed for it. The ID is
                // bound twice.
                if (washingProcessID > 0) {
                    sqlStatement += " "
                    + "and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? "
                    + "			or exists "
                    + "       (select 1 "
                    + "          from WASHINGPROCESSALTERNATIVE WPA "
                    + "         where WPA.WASHINGPROCESS_ID = ? "
                    + "           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
                }
            }
            
            // Setting 2 ignores the distribution point. dipID is bound only for settings 1 and 3
            // and for loan products.
            if (setting == 2) {
                sqlStatement = "select DISTINCT PLPC.PRODUCT_ID,PLPC.SIZEDEFINITION_ID,PLPC.FINISHINGMETHOD_ID,PLPC.DELAYEDEVENEXCHANGE, PLPC.SOILCOUNTMETHOD, 0 " +
                    ((calledFromCleanroomBatch) ? ", P.PARENTPRODUCT_ID, (select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), " +
                                                  getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT") +
                                                  ", " +
                                                  " PLPC.SOILWEIGHT, " +
                                                  "  (select PS.THEORETICALWEIGHT " +
                                                  "      from PRODUCTSIZE PS " +
                                                  "     where PS.PRODUCT_ID = P.PRODUCT_ID " +
                                                  "       and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID), " +
                                                  " P.THEORETICALWEIGHT "
                                                  : "") +
                    "from PRODUCTLISTPERCUSTOMER PLPC " +
                    ((calledFromCleanroomBatch) ? " ,PRODUCT P " : "") +
                    "where PLPC.CUSTOMER_ID = ? "
                  + "and  PLPC.DATEACTIVE <= ? "
                  + "and PLPC.DATEINACTIVE >= ? "
                  + "and PLPC.SIZEDEFINITION_ID <> ? "
                  + "and PLPC.SOILCOUNTMETHOD in (1, 3) "
                  + "and PLPC.straightevenexchange ='N' ";

                if (soilCountID > 0) {
                    sqlStatement += " "
                    + "and not exists (select SOILCOUNTLINE_ID "
                    + "  FROM SOILCOUNTLINE "
                    + "  WHERE SOILCOUNT_ID = ? "
                    + "AND "
                    + "        PLPC.PRODUCT_ID = SOILCOUNTLINE.PRODUCT_LINK_ID "
                    + "AND "
                    + "        PLPC.SIZEDEFINITION_ID = "
                    + "       SOILCOUNTLINE.SIZEDEFINITION_LINK_ID "
                    + "AND "
                    + "        PLPC.FINISHINGMETHOD_ID = SOILCOUNTLINE.FINISHINGMETHOD_ID "
                    + "AND "
                    + "        SOILCOUNTLINE.UNRELATEDLOAN = 'N')";
                }
                sqlStatement += " "
                + "and ( exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P "
                + " where CA.ACTIVITY_ID = PG.ACTIVITY_ID and "
                + " PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and "
                + " P.PRODUCT_ID = PLPC.PRODUCT_ID and "
                + " CA.CUSTOMER_ID = PLPC.CUSTOMER_ID and "
                + " CA.PROCESSBUSINESSUNIT_ID = " + processingBUID + ")) ";
                
                if (calledFromCleanroomBatch) {
                    sqlStatement += " and PLPC.PRODUCT_ID = P.PRODUCT_ID ";
                }
                
                if (washingProcessID > 0) {
                    sqlStatement += " "
                    + "and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? "
                    + "			or exists "
                    + "       (select 1 "
                    + "          from WASHINGPROCESSALTERNATIVE WPA "
                    + "         where WPA.WASHINGPROCESS_ID = ? "
                    + "           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
                }
                // The second branch expands a contract line held on the special size into one row
                // per real size in PRODUCTSIZE for that product. The special size itself is
                // excluded, so it is never returned as a size.
                sqlStatement += " "
                + "union all "
                + "select DISTINCT PLPC.PRODUCT_ID,B.SIZEDEFINITION_ID,PLPC.FINISHINGMETHOD_ID,PLPC.DELAYEDEVENEXCHANGE, PLPC.SOILCOUNTMETHOD, 0 " +
                        ((calledFromCleanroomBatch) ? ", P.PARENTPRODUCT_ID, (select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), " +
                                                      getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT") +
                                                      ", " +
                                                      " PLPC.SOILWEIGHT, " +
                                                      "  (select PS.THEORETICALWEIGHT " +
                                                      "      from PRODUCTSIZE PS " +
                                                      "     where PS.PRODUCT_ID = P.PRODUCT_ID " +
                                                      "       and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID), " +
                                                      " P.THEORETICALWEIGHT "
                                                      : "") +
                 "from PRODUCTLISTPERCUSTOMER PLPC, PRODUCTSIZE B " +
                        ((calledFromCleanroomBatch) ? " ,PRODUCT P " : "") +
                 "where PLPC.CUSTOMER_ID = ? "
                  + "and       PLPC.DATEACTIVE <= ? "
                  + "and PLPC.DATEINACTIVE >= ? "
                  + "and       PLPC.SOILCOUNTMETHOD in (1, 3) "
                  + "and PLPC.straightevenexchange ='N' "
                  + "      AND PLPC.SIZEDEFINITION_ID = ? "
                  + "      AND PLPC.PRODUCT_ID = B.PRODUCT_ID "
                  + "      AND B.SIZEDEFINITION_ID <> ? ";

                if (soilCountID > 0) {
                  sqlStatement += "and not exists (select SOILCOUNTLINE_ID "
                  + "FROM SOILCOUNTLINE "
                  + "WHERE SOILCOUNT_ID = ? "
                  + "AND PLPC.PRODUCT_ID = SOILCOUNTLINE.PRODUCT_LINK_ID "
                  + "AND B.SIZEDEFINITION_ID = SOILCOUNTLINE.SIZEDEFINITION_LINK_ID "
                  + "AND PLPC.FINISHINGMETHOD_ID = SOILCOUNTLINE.FINISHINGMETHOD_ID "
                  + "AND SOILCOUNTLINE.UNRELATEDLOAN = 'N')";
                }
                sqlStatement += " "
                + "and ( exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P "
                + " where CA.ACTIVITY_ID = PG.ACTIVITY_ID and "
                + " PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and "
                + " P.PRODUCT_ID = PLPC.PRODUCT_ID and "
                + " CA.CUSTOMER_ID = PLPC.CUSTOMER_ID and "
                + " CA.PROCESSBUSINESSUNIT_ID = " + processingBUID + ")) ";
                
                if (calledFromCleanroomBatch) {
                    sqlStatement += " and PLPC.PRODUCT_ID = P.PRODUCT_ID ";
                }
                if (washingProcessID > 0) {
                    sqlStatement += " "
                    + "and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? "
                    + "			or exists "
                    + "       (select 1 "
                    + "          from WASHINGPROCESSALTERNATIVE WPA "
                    + "         where WPA.WASHINGPROCESS_ID = ? "
                    + "           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
                }
            }
            // This block assumes sqlStatement already holds the setting 1 query. Only settings 1,
            // 2 and 3 produce any SQL at all.
            if (setting == 3) {
                
                // This extends the setting 1 text already built above, so setting 3 returns
                // standard delivery lines plus wearer inventory. Plain UNION removes rows that
                // duplicate across both parts.
                sqlStatement += " "
                + "UNION ";
                
                sqlStatement += " select  DISTINCT wi.product_id, \n" +
                "                WI.Sizedefinition_Id, \n" +
                "                wi.FINISHINGMETHOD_ID, \n" +
                "                PLPC.DELAYEDEVENEXCHANGE, \n" +
                "                PLPC.SOILCOUNTMETHOD, \n" +
                "                0 \n" +
                ((calledFromCleanroomBatch) ? ", P.PARENTPRODUCT_ID, (select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), " +
                                              getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT") +
                                              ", " +
                                              " PLPC.SOILWEIGHT, " +
                                              "  (select PS.THEORETICALWEIGHT " +
                                              "      from PRODUCTSIZE PS " +
                                              "     where PS.PRODUCT_ID = P.PRODUCT_ID " +
                                              "       and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID), " +
                                              " P.THEORETICALWEIGHT "
                                              : "") +
                " from    customer a \n" +
                ",        department b \n" +
                ",        distributionpoint c \n" +
                ",        productlistpercustomer PLPC \n" +
                ",        product p \n" +
                ",        wearerinventory wi \n" +
                ",        weareremployment we \n" +
                ",        sizedefinition sd \n" +
                " where    a.customer_id = b.customer_id \n" +
                "     and b.department_id = c.department_id \n" +
                "     and PLPC.customer_id = a.customer_id \n" +
                "     and plpc.product_id=p.product_id \n" +
                "     and we.distributionpoint_id = c.distributionpoint_id \n" +
                "     and    wi.weareremployment_id=we.weareremployment_id \n" +
                "               and wi.product_id = p.product_id \n" +
                "               and wi.sizedefinition_id=sd.sizedefinition_id \n" +
                "               and wi.dateactive <= ? \n" +
                "               and wi.dateinactive >= ? \n" +
                "               and wi.circinventory+wi.freeofchargeqty > 0 \n" +
                "     and PLPC.dateactive <= ? \n" +
                "     and PLPC.dateinactive > ? \n" +
                "     and not exists ( select 1 " +
                " from   productlistperdistribpoint plpd, " +
                " standarddeliveryline sdl \n" +
                "             where  plpd.distributionpoint_id = c.distributionpoint_id \n" +
                "                and plpd.productlistperdistribpoint_id=sdl.productlistperdistribpoint_id \n" +
                "                and sdl.productlistpercustomer_id=plpc.productlistpercustomer_id \n" +
                "                and plpd.sizedefinition_id=sd.sizedefinition_id \n" +
                "                and plpd.product_id = p.product_id \n" +
                "                and sdl.dateactive <= ? and sdl.dateinactive >= ? ) \n" +
                "      and PLPC.soilcountmethod  in (1,3) \n" +
                "      and PLPC.straightevenexchange = 'N'     \n" +
                // only look in the exact article size or in the universal * size
                "      and ((PLPC.sizedefinition_id = sd.sizedefinition_id) or \n" +
                "       (PLPC.sizedefinition_id =  (select sdef.sizedefinition_id \n" +
                "             from sizedefinition sdef  where sdef.code = '*') and not exists ( select 1 from productlistpercustomer plpcs where \n" +
                "       plpcs.customer_id=a.customer_id and plpcs.product_id=p.product_id and plpcs.sizedefinition_id=sd.sizedefinition_id \n" +
                "       and plpcs.finishingmethod_id=wi.finishingmethod_id\r\n" +
                "       and plpcs.dateactive <= ? \n" +
                "   and plpcs.dateinactive > ? \n" +
                "       )))" +
                "      and c.distributionpoint_id = ? \n";

            // This clause and the following ones are appended after the wearer inventory select.
            // With setting 3 they therefore filter only that last UNION branch. PLPC and P there
            // refer to its own aliases.
            sqlStatement += " "
            + "and ( exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P "
            + " where CA.ACTIVITY_ID = PG.ACTIVITY_ID and "
            + " PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and "
            + " P.PRODUCT_ID = PLPC.PRODUCT_ID and "
            + " CA.CUSTOMER_ID = PLPC.CUSTOMER_ID and "
            + " CA.PROCESSBUSINESSUNIT_ID = " + processingBUID + ")) ";
            
            if (calledFromCleanroomBatch) {
                sqlStatement += " and PLPC.PRODUCT_ID = P.PRODUCT_ID ";
            }
            
            if (washingProcessID > 0) {
                sqlStatement += " "
                + "and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? "
                + "			or exists "
                + "       (select 1 "
                + "          from WASHINGPROCESSALTERNATIVE WPA "
                + "         where WPA.WASHINGPROCESS_ID = ? "
                + "           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
            }
            }

            // Loan products are appended with UNION ALL, so they are not de-duplicated against the
            // rows above.
            if (alsoLoanProducts) {
                    sqlStatement += " union all " +
                                     getLoanProductsSql(soilCountID > 0, -1, calledFromCleanroomBatch, washingProcessID, false);
            }

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;

            // Parameters must be bound in exactly the order their "?" markers appear in the text
            // built above. Every optional SQL fragment (cleanroom columns, soil count, washing
            // process) has to be mirrored here, or every later value shifts by one position.
            if ((setting == 1) || (setting == 3)) {
                    if (calledFromCleanroomBatch) {
                        // In the cleanroom variant the description sub-select in the column list
                        // comes before the WHERE clause, so its language ID is the first parameter
                        // of this block.
                        stmt.setLong(i++, getSession().getCurrentLanguage().getID());
                    }
                    
                    stmt.setLong(i++, dipID);
                    stmt.setLong(i++, customerID);
                    stmt.setDate(i++, date);
                    stmt.setDate(i++, date);
                    if (soilCountID > 0) {
                        stmt.setLong(i++, soilCountID);
                    }
                    
                    if (washingProcessID > 0) {
                        stmt.setLong(i++, washingProcessID);
                        stmt.setLong(i++, washingProcessID);
                    }
            }

            // Setting 2 binds two full blocks, one per branch of the UNION ALL. The second branch
            // needs the special size twice: once to select the contract line and once to exclude
            // that size from PRODUCTSIZE.
            if (setting == 2) {
                if (calledFromCleanroomBatch) {
                    stmt.setLong(i++, getSession().getCurrentLanguage().getID());
                }
                
                stmt.setLong(i++, customerID);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setLong(i++, getSpecialSizeID());
                if (soilCountID > 0) {
                    stmt.setLong(i++, soilCountID);
                }
                if (washingProcessID > 0) {
                    stmt.setLong(i++, washingProcessID);
                    stmt.setLong(i++, washingProcessID);
                }
                
                if (calledFromCleanroomBatch) {
                    stmt.setLong(i++, getSession().getCurrentLanguage().getID());
                }
                stmt.setLong(i++, customerID);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setLong(i++, getSpecialSizeID());
                stmt.setLong(i++, getSpecialSizeID());
                if (soilCountID > 0) {
                    stmt.setLong(i++, soilCountID);
                }
                if (washingProcessID > 0) {
                    stmt.setLong(i++, washingProcessID);
                    stmt.setLong(i++, washingProcessID);
                }
            }
            if (setting == 3) {
                
                if (calledFromCleanroomBatch) {
                    stmt.setLong(i++, getSession().getCurrentLanguage().getID());
                }
                // The eight dates follow the wearer inventory block in text order: the inventory
                // period, the contract period, the standard delivery line period and the period of
                // the nested product list check.
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                // The distribution point filter is the last "?" of the wearer inventory block and
                // comes after all its dates.
                stmt.setLong(i++, dipID);
                if (washingProcessID > 0) {
                    stmt.setLong(i++, washingProcessID);
                    stmt.setLong(i++, washingProcessID);
                }
            }
            // This must mirror the parameter order of getLoanProductsSql with a distribution point
            // argument of -1. The literal 3 fills one of its "?" markers.
            if (alsoLoanProducts) {
                    if (calledFromCleanroomBatch) {
                        stmt.setLong(i++, getSession().getCurrentLanguage().getID());
                    }
                    stmt.setLong(i++, dipID);
                    stmt.setLong(i++, customerID);
                    stmt.setLong(i++, getSpecialSizeID());
                    stmt.setDate(i++, date);
                    stmt.setDate(i++, date);
                    stmt.setDate(i++, date);
                    stmt.setDate(i++, date);
                    stmt.setDate(i++, date);
                    stmt.setLong(i++, getSpecialSizeID());
                    stmt.setLong(i++, 3L);
                    if (soilCountID > 0) {
                        stmt.setLong(i++, soilCountID);
                    }
                    if (washingProcessID > 0) {
                        stmt.setLong(i++, washingProcessID);
                        stmt.setLong(i++, washingProcessID);
                    }
            }
            
            rs = stmt.executeQuery();
            // The fetch size is used only as the initial capacity. The list grows as needed.
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int aantal = 1;

                ProductListPerCustomer lList = new ProductListPerCustomer();

                lList.setProduct(new Product(rs.getLong(aantal++)));
                lList.setSizeDefinition(new SizeDefinition(rs.getLong(aantal++)));
                lList.setFinishingMethod(new FinishingMethod(rs.getLong(aantal++)));
                lList.setDelayedEvenExchange(rs.getInt(aantal++));
                lList.setSoilCountMethod(rs.getInt(aantal++));
                // The sixth column is always a literal 0 in the main queries.
                lList.setSrcChargeRent(rs.getInt(aantal++));

                if (calledFromCleanroomBatch) {
                        lList.getProduct().setParentProduct(new Product(rs.getLong(aantal++)));
                        lList.getProduct().getParentProduct().setCode(rs.getString(aantal++));
                        lList.getProduct().getParentProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(aantal++)));
                        
                        // The soil weight is taken from the first non-zero source: contract line,
                        // then product size, then product. For example, a contract weight of 0
                        // with a size weight of 0.4 gives 0.4. If all three are 0, the result is
                        // 0. SQL NULL is read as 0.
                        double plpcSoilWeight = rs.getDouble(aantal++);
                        double productSizeWeight = rs.getDouble(aantal++);
                        double productWeight = rs.getDouble(aantal++);
                        double itemWeight = 0;
                        // order: 
                        // 1. product list contract (soilweight may <> 0)
                        if (plpcSoilWeight != 0) {
                            itemWeight = plpcSoilWeight;
                        }
                        else {                            
                            // 2. product size
                            if (productSizeWeight != 0) {
                                itemWeight = productSizeWeight;
                            }
                            else {
                                // 3. product
                                itemWeight = productWeight;
                            }
                        }
                        lList.setSoilWeight(itemWeight);
                }

                // Only setting 2 de-duplicates here. Its UNION ALL can produce the same product,
                // size and finishing method both from an exact-size line and from an expansion of
                // the special size. The first row read wins.
                if (setting == 2) {
                    if (!containsPLPC(resultArrayList, lList)) {
                        resultArrayList.add(lList);
                    }
                } else {
                    resultArrayList.add(lList);
                }
            }
        } catch (Exception e) {
            // After an error, the rows read so far are returned. If the failure happens before the
            // query runs, the result is null.
            ExceptionHandlerServer.handle(e);
            return resultArrayList;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return resultArrayList;
    }
    
    /**
     * This is a linear scan, so filtering n rows costs O(n²). Rows are matched on product, size
     * and finishing method IDs only. A null list counts as empty.
     */
    private boolean containsPLPC(ArrayList data, ProductListPerCustomer plpc) {
        if (data == null) {
            return false;
        }
        for (Iterator it = data.iterator(); it.hasNext();) {
            ProductListPerCustomer plpc2 = (ProductListPerCustomer) it.next();
            
            if ((plpc.getProduct().getID() == plpc2.getProduct().getID()) &&
                (plpc.getSizeDefinition().getID() == plpc2.getSizeDefinition().getID()) &&
                (plpc.getFinishingMethod().getID() == plpc2.getFinishingMethod().getID())) {
                return true;
            }
        }
        
        return false;
    }
}
