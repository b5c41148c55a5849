package obvatia.dal.customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer
{
    /**
     * Create SQL for retrieving the products loaned to a customer and which originate from a distributionpoint of
     * the customer (which are the products for which Soil Count Lines must be created). When
     * onlyForNotExistingSoilCountLine is set, only products for which no soil count line exists yet are returned.
     * For every product the size definition, the finishing method, the delayed exchange setting, the soil count
     * method and the sum of the unprocessed delivery variations are returned
     *
     * @param onlyForNotExistingSoilCountLine if Only load products are taken for which there is no SCL
     * @param soilCountLines number of soil count lines linked to pickings
     * @param calledFromCleanroomBatch if procedure is called from Cleanroom report
     * @param pWashingProcessID washing process to filter on when greater than 0
     * @param internalCalcAndBatchJobCombination if the plant department validation is used instead of the customer activities check
     * @return sql
     */
    private String getLoanProductsSql(boolean onlyForNotExistingSoilCountLine, int soilCountLines, boolean calledFromCleanroomBatch, long pWashingProcessID, boolean internalCalcAndBatchJobCombination)

    {     StringBuffer lSQL = new StringBuffer(); 
        lSQL.append("select  plpdp.product_id,")
            .append( "  plpdp.sizedefinition_id,")
            .append( "  plpdp.finishingmethod_id,")
            .append( "  plpc.delayedevenexchange,")
            .append( "  plpc.soilcountmethod, ")
            .append( "  sum(dv.amount) ");

        if (calledFromCleanroomBatch)
        {
            // The cleanroom report adds the parent product ID, code and description, the customer
            // soil weight, the size-specific theoretical weight and the product's own theoretical
            // weight after the sum column.
            lSQL.append(",P.PARENTPRODUCT_ID")
                .append(", (select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID)")
                .append(", ").append(getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT"))
                .append(", PLPC.SOILWEIGHT ")
                .append("  ,   (select PS.THEORETICALWEIGHT ")
                .append("     from PRODUCTSIZE PS ")
                .append("    where PS.PRODUCT_ID = P.PRODUCT_ID ") 
                .append("      and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID) ")
                .append(" , P.THEORETICALWEIGHT ");
        }
        
        lSQL.append(" from  productlistperdistribpoint plpdp, ")
            .append("       productlistpercustomer     plpc, ")
            .append("       deliveryvariations         dv, ")
            .append("       reasoncode                 rc ");
            
        // PRODUCT P is joined only for the cleanroom report, and its join condition is added only
        // when onlyForNotExistingSoilCountLine is set.
        if(calledFromCleanroomBatch)
            lSQL.append(" ,PRODUCT P");
        
        // Placeholder order is binding order: distribution point, customer, fallback size
        // definition, two dates in the subselect, two dates for plpc, delivery date, fallback size
        // definition again, inventory trigger. After these come the soil count line IDs and any
        // washing process IDs. Reordering the conditions shifts every later binding.
        lSQL.append(" where plpdp.distributionpoint_id = ? ")
            .append("   and plpc.customer_id = ?")

            .append("   and plpdp.product_id = plpc.product_id")
            .append("   and (plpdp.sizedefinition_id = plpc.sizedefinition_id or ")
            .append("       (plpc.sizedefinition_id = ? and not exists ")
            .append("        (select plpc_1.productlistpercustomer_id ")
            .append("            from productlistpercustomer plpc_1")
            .append("           where plpc_1.customer_id = plpc.customer_id ")
            .append("             and plpc_1.product_id = plpc.product_id ")
            .append("             and plpc_1.sizedefinition_id = plpdp.sizedefinition_id ")
            .append("             and plpc_1.finishingmethod_id = plpdp.finishingmethod_id ")
            .append("             and plpc_1.dateactive <= ? ")
            .append("             and plpc_1.dateinactive > ? ")
            .append("              ")
            .append(")))")
            
            .append("   and plpdp.finishingmethod_id = plpc.finishingmethod_id")
            .append("   and plpc.dateactive <= ?")
            .append("   and plpc.dateinactive > ?")
            .append("   and plpc.soilcountmethod = 0")
            
            .append("          ")
            .append("   and dv.distributionpoint_id = plpdp.distributionpoint_id ")
            .append("   and dv.deliverydate <= ? ")
            .append("   and dv.product_id = plpc.product_id ")
            .append("   and (dv.sizedefinition_id = plpc.sizedefinition_id or plpc.sizedefinition_id = ?) ")
            .append("   and dv.finishingmethod_id = plpc.finishingmethod_id ")
            .append("   and dv.adjustmentreason_id = rc.reasoncode_id ")
            .append("   and rc.inventorytrigger = ?")
            .append("   and dv.processed = 'N' ");

        // The not-exists, activity, cleanroom and washing-process filters are appended only in
        // this branch, so with onlyForNotExistingSoilCountLine false they are all skipped, even a
        // positive pWashingProcessID.
        if (onlyForNotExistingSoilCountLine)
        {
            lSQL.append("   and not exists ")
            .append(" (select soilcountline_id ")
            .append("           from soilcountline ")
            .append("          WHERE ")
            .append(getIDsCauseForLinesSize(soilCountLines))
            .append(" and ")
            .append("             plpdp.product_id = soilcountline.product_link_id ")
            .append("           and plpdp.sizedefinition_id = ")
            .append("                soilcountline.sizedefinition_link_id ")
            .append("            and plpdp.finishingmethod_id = soilcountline.finishingmethod_id ")
            .append("            and soilcountline.unrelatedloan = 'N') ")
            
            .append(internalCalcAndBatchJobCombination ? getSqlForPlantDepartmentValidation() : getCustomerActivitiesCheckClause(soilCountLines))
            .append(getCleanroomBatchClause(calledFromCleanroomBatch))
            .append(getWashingProcessClause(pWashingProcessID));
        }

        lSQL.append(" group by plpdp.product_id, plpdp.sizedefinition_id, ")
            .append("          plpdp.finishingmethod_id, plpc.delayedevenexchange, ")
            .append("          plpc.soilcountmethod ")
            .append("  ,PLPC.CUSTOMER_ID,\n")
            .append(" PLPC.PRODUCT_ID,\n")
            .append(" PLPC.SIZEDEFINITION_ID,\n")
            .append(" PLPC.SOILWEIGHT \n");
        
        // Selecting P columns in the cleanroom variant forces them into the group by as well. The
        // two flag checks must stay in step, or the statement fails to group.
        if (calledFromCleanroomBatch)
            lSQL.append(" , P.PRODUCT_ID,\n P.PARENTPRODUCT_ID,\n P.THEORETICALWEIGHT ");

        // Only groups whose unprocessed variations sum below zero are kept. For example,
        // variations of -5 and +2 give -3 and the product is kept, while -2 and +2 give 0 and it
        // is dropped.
        if(onlyForNotExistingSoilCountLine)
            lSQL.append(" having sum(dv.amount) < 0 ");
        
        return lSQL.toString();
    }

    /**
     * Used when internalCalcAndBatchJobCombination is false; the other case uses the plant
     * department validation instead.
     */
    private String getCustomerActivitiesCheckClause(int soilCountLines)
    {
        String lSql = "";
         
        // A negative count adds no customer activities filter at all, while zero still adds it.
        if (soilCountLines >= 0) 
            lSql = getSqlForInternalCalcFilterOnPLPC();
        
        return lSql;
    }
    
    /**
     * Links PRODUCT P to the customer product. Without it the cleanroom variant would pair every
     * product row with every result row.
     */
    private String getCleanroomBatchClause(boolean calledFromCleanroomBatch)
    {
        String lSql = "";
        if (calledFromCleanroomBatch) 
            lSql = " and PLPC.PRODUCT_ID = P.PRODUCT_ID ";
        
        return lSql;
    }

    private String getWashingProcessClause(long pWashingProcessID)
    {
        String lSql = "";
        // This clause reads P.WASHINGPROCESS_ID, but PRODUCT P joins the from list only when
        // calledFromCleanroomBatch is true. A positive washing process ID without that flag yields
        // SQL naming an unknown alias. It adds two placeholders, bound with the same ID.
        if (pWashingProcessID > 0)  
            lSql = " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? "
                 + "\t\t\tor exists "
                 + "       (select 1 "
                 + "          from WASHINGPROCESSALTERNATIVE WPA "
                 + "         where WPA.WASHINGPROCESS_ID = ? "
                 + "           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
        
        return lSql;
    }
    
    private String getIDsCauseForLinesSize(int pIDsSize)
    {
        // Zero soil count lines turns the ID restriction into an always-true condition, so every
        // existing line counts and no placeholders are added. Otherwise one placeholder per ID is
        // expected.
        return pIDsSize == 0 ? " 1 = 1 " : getMultipleIDsClause(pIDsSize,  "SOILCOUNTLINE_ID");
    }       
}
