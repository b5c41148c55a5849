package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.MyDummyGroup;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate that builds the pending-delivery overview for one customer's distribution
 * point. Each entry it returns is a ProductListPerCustomer with its figures held in a
 * MyDummyGroup.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    private IPDDeliveryVariations pdDeliveryVariations;

    private IPDStandardDeliveryLine pdStandardDeliveryLine;

    /**
     * Returns one ProductListPerCustomer per product, size, finishing method and delivery scheme
     * group. The list is empty when nothing is pending for the distribution point on the delivery
     * date. deliveryDate and customerNextVisitDate are used both as query bounds and to decide the
     * variation window.
     */
    @Override
    public ArrayList getPendingDeliveries(SelectionCriteria sc, long distributionPoint_id, long customer_id, Date deliveryDate, Date customerNextVisitDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        ResultSet rs2 = null;


        ArrayList pDeliveries = new ArrayList(); // Return value
        ProductListPerCustomer plpc = null;
        long sizeID = -1;
        long finmID = -1;
        long plpcID = -1;
        String customCode = "";
        String customDesc = "";
        boolean activePlpcExists = false;
        int plpcChargeWashesCOG = -1;

        // True only when the delivery date lies after the customer's next visit date. In that case
        // the open delivery variations are taken for the delivery date alone. Otherwise they are
        // summed up to and including the next visit date.
        boolean deliveryOnDeliveryDate = ABSDateUtils.compareSQLDates(deliveryDate, customerNextVisitDate) > 0;

        try {
            // One UNION ALL query returns pending work per product, size and finishing method for
            // one distribution point and date. It has four packing-note parts and one
            // standard-delivery part. Every part must return the same 34 columns in the same
            // order, because the loop reads them by position (1 to 32, plus two price columns).
            // Parts that have no value for a column fill it with a 0, null or '' placeholder.
            String sqlStatement = "select distinct x.* from "
                    // First part: packingnote
                    + "(select /*+INDEX(pn XIE13PACKINGNOTE) INDEX(s XPKSIZEDEFINITION) INDEX(pnl XIF29PACKINGNOTELINE)*/ count(1),\n"
                    + "       count(distinct pn.plantdepartment_id) x1,\n"
                    + "       min(pd.code) x2,\n"
                    + "       min(pd.description) x3,\n"
                    // 0 for packingnote
                    + "       0 x4,\n"
                    + "       null x5,\n"
                    + "       p.code x6,\n"
                    + "       s.code x7,\n"
                    + "       f.code x8,\n"
                    + "       p.product_id,\n"
                    + "       s.sizedefinition_id,\n"
                    + "       f.finishingmethod_id,\n"
                    + getCFsDescriptionSubSelect("p.product_id", "product") + " product_Desc ,"
                    + getCFsDescriptionSubSelect("f.finishingmethod_id", "finishingmethod") + " finishingMethod_Desc ,"
                    + getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition") + " sizeDefinition_Desc,"
                    // 16 delivery varations to keep the same format
                    + "         sum(pnl.variationamount) variationamount,\n"
                    // delVarSumSoilCount 0 for packingnote
                    + "        0 delVarSumSoilCount,\n"
                    + "       0 deliveredCOG,\n"
                    + "       sum(pnl.tobedeliveredamount) tobedeliveredamount,\n"
                    + "       0 deliveredamount, \n"
                    + "       sum(pnlds.tobedeliveredqty) pnldsToBeDelAmount, sum(pnldsee.tobedeliveredqty) pnldseeToBeDelAmount,\n"
                    + "       0 pnldsDelQty, 0 pnldseeDelQty,\n"
                    // no delivery scheme for packingnote so just add these fields
                    + "       '' dsCode, '' dsDesc, \n"
                    // 27 standardDelivAmount, 0 for packingnote
                    + "       0 standardDelivAmount,\n"
                    // 28 countscanLOG, 29 countscanCOG, 0 for packingnote
                    + "       0 countscanLOG,\n"
                    + "       0 countscanCOG,\n"
                    // 30 fixedrentquantity, 0 for packingnote -> no fixed rent quantity
                    + "       0 fixedrentquantity,\n"
                    // 31 circQuantity, 0 for packingnote
                    + "       0 rqaQuantity,\n"
                    // 32 remaining deliveryvariations
                    + "       0 delVarSumNoSoilCount,\n"
                    + "  pnl.price, pnl.pricecog "
                    + "  from plantdepartment pd, packingnote pn,\n"
                    + "  packingnoteline pnl left outer join (packingnotelineperdelscheme pnlds join deliveryscheme d on pnlds.deliveryscheme_id = d.deliveryscheme_id) on pnlds.packingnoteline_id = pnl.packingnoteline_id  \n"
                    + "                      left outer join (pnlineperdelschemenonsee pnldsee join deliveryscheme d on pnldsee.deliveryscheme_id = d.deliveryscheme_id) on pnldsee.packingnoteline_id = pnl.packingnoteline_id,\n"
                    + "  product p, sizedefinition s, finishingmethod f\n"
                    + " where pn.distributionpoint_id = ? \n"
                    + "   and nvl(pn.routecontrol_id, 0) = 0 and pn.deliverydate = trunc(?) "
                    + "  and pn.plantdepartment_id = pd.plantdepartment_id "
                    + "  and pn.packingnote_id = pnl.packingnote_id\n"
                    + "   and pn.status_id in (?, ?, ?) \n"
                    + "   and p.product_id = pnl.product_id\n"
                    + "   and pnl.sizedefinition_id = s.sizedefinition_id\n"
                    + "   and pnl.finishingmethod_id = f.finishingmethod_id "
                    + " group by p.code,\n"
                    + "          s.code,\n"
                    + "          f.code,\n"
                    + "          p.product_id,\n"
                    + "          s.sizedefinition_id,\n"
                    + "          f.finishingmethod_id, \n"
                    + "          pnlds.deliveryscheme_id,\n"
                    + "          pnl.price, pnl.priceCOG "
                    // Part II: route - via routecontrol
                    + "UNION ALL select /*+INDEX(pn XIF892PACKINGNOTE) INDEX(s XPKSIZEDEFINITION) INDEX(pnl XIF29PACKINGNOTELINE)*/ count(1),\n"
                    + "       count(distinct pn.plantdepartment_id),\n"
                    + "       min(pd.code),\n"
                    + "       min(pd.description),\n"
                    + "       count(distinct rc.route_id),\n"
                    + "       min(route.routenumber),\n"
                    + "       p.code,\n"
                    + "       s.code,\n"
                    + "       f.code,\n"
                    + "       p.product_id,\n"
                    + "       s.sizedefinition_id,\n"
                    + "       f.finishingmethod_id,\n"
                    + getCFsDescriptionSubSelect("p.product_id", "product") + " product_Desc ,"
                    + getCFsDescriptionSubSelect("f.finishingmethod_id", "finishingmethod") + " finishingMethod_Desc ,"
                    + getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition") + " sizeDefinition_Desc,"
                    // 16 delivery varations to keep the same format
                    + "         sum(pnl.variationamount) variationamount,\n"
                    // delVarSumSoilCount 0 for packingnote
                    + "        0 delVarSumSoilCount,\n"
                    + "       0 deliveredCOG,\n"
                    + "       sum(pnl.tobedeliveredamount) tobedeliveredamount,\n"
                    + "       0 deliveredamount, \n"
                    + "       sum(pnlds.tobedeliveredqty) pnldsToBeDelAmount, sum(pnldsee.tobedeliveredqty) pnldseeToBeDelAmount,\n"
                    + "       0 pnldsDelQty, 0 pnldseeDelQty,\n"
                    // no delivery scheme for packingnote so just add these fields
                    + "       '' dsCode, '' dsDesc, \n"
                    // 27 standardDelivAmount, 0 for packingnote
                    + "       0 standardDelivAmount,\n"
                    // 28 countscanLOG, 29 countscanCOG, 0 for packingnote
                    + "       0 countscanLOG,\n"
                    + "       0 countscanCOG,\n"
                    // 30 fixedrentquantity, 0 for packingnote -> no fixed rent quantity
                    + "       0 fixedrentquantity,\n"
                    // 31 circQuantity, 0 for packingnote
                    + "       0 rqaQuantity,\n"
                    // 32 remaining deliveryvariations
                    + "       0 delVarSumNoSoilCount,\n"
                    + "  pnl.price, pnl.pricecog "
                    + "  from plantdepartment pd, packingnote pn\n"
                    + "  join(routecontrol rc\n"
                    + "  join route on route.route_id = rc.route_id) on pn.routecontrol_id = rc.routecontrol_id, \n"
                    + "  packingnoteline pnl left outer join (packingnotelineperdelscheme pnlds join deliveryscheme d on pnlds.deliveryscheme_id = d.deliveryscheme_id) on pnlds.packingnoteline_id = pnl.packingnoteline_id  \n"
                    + "                      left outer join (pnlineperdelschemenonsee pnldsee join deliveryscheme d on pnldsee.deliveryscheme_id = d.deliveryscheme_id) on pnldsee.packingnoteline_id = pnl.packingnoteline_id,\n"
                    + "  product p, sizedefinition s, finishingmethod f\n"
                    + " where pn.distributionpoint_id = ? \n"
                    + "   and rc.drivingdate = trunc(?) "
                    + "  and pn.plantdepartment_id = pd.plantdepartment_id\n"
                    + "   and pn.packingnote_id = pnl.packingnote_id\n"
                    + "   and pn.status_id in (?, ?, ?) \n"
                    + "   and p.product_id = pnl.product_id\n"
                    + "   and pnl.sizedefinition_id = s.sizedefinition_id\n"
                    + "   and pnl.finishingmethod_id = f.finishingmethod_id "
                    + " group by p.code,\n"
                    + "          s.code,\n"
                    + "          f.code,\n"
                    + "          p.product_id,\n"
                    + "          s.sizedefinition_id,\n"
                    + "          f.finishingmethod_id, \n"
                    + "          pnlds.deliveryscheme_id,\n"
                    + "          pnl.price, pnl.priceCOG "
                    // Third part: delivered quantities of finished packing notes
                    + "UNION ALL "
                    + " select /*+INDEX(pn XIE13PACKINGNOTE) INDEX(s XPKSIZEDEFINITION) INDEX(pnl XIF29PACKINGNOTELINE)*/ count(1), \n"
                    + "        count(distinct pn.plantdepartment_id), \n"
                    + "        min(pd.code), \n"
                    + "        min(pd.description), \n"
                    // 0 for packingnote
                    + "        0, \n"
                    + "        null, \n"
                    + "        p.code, \n"
                    + "        s.code, \n"
                    + "        f.code, \n"
                    + "        p.product_id, \n"
                    + "        s.sizedefinition_id,\n"
                    + "        f.finishingmethod_id, \n"
                    + getCFsDescriptionSubSelect("p.product_id", "product") + " product_Desc ,"
                    + getCFsDescriptionSubSelect("f.finishingmethod_id", "finishingmethod") + " finishingMethod_Desc ,"
                    + getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition") + " sizeDefinition_Desc,"
                    + "       0 variationamount,\n"
                    + "       0 delVarSumSoilCount,\n"
                    + "       sum(pnl.deliveredcogqty) deliveredCOG,\n"
                    + "       0 tobedeliveredamount,\n"
                    + "       sum(pnl.deliveredamount) deliveredamount, \n"
                    + "       0 pnldsToBeDelAmount, 0 pnldseeToBeDelAmount,\n"
                    + "       sum(pnlds.deliveredqty) pnldseeDelQty, sum(pnldsee.deliveredqty) pnldsDelQty,\n"
                    + "       '' dsCode, '' dsDesc, \n"
                    + "       0 standardDelivAmount,\n"
                    + "       0 countscanLOG,\n"
                    + "       0 countscanCOG,\n"
                    + "       0 fixedrentquantity,\n"
                    + "       0 rqaQuantity,\n"
                    + "       0 delVarSumNoSoilCount,\n"
                    + "  pnl.price, pnl.pricecog \n"
                    + "  from plantdepartment pd, packingnote pn,\n"
                    + "  packingnoteline pnl left outer join (packingnotelineperdelscheme pnlds join deliveryscheme d on pnlds.deliveryscheme_id = d.deliveryscheme_id) on pnlds.packingnoteline_id = pnl.packingnoteline_id  \n"
                    + "                      left outer join (pnlineperdelschemenonsee pnldsee join deliveryscheme d on pnldsee.deliveryscheme_id = d.deliveryscheme_id) on pnldsee.packingnoteline_id = pnl.packingnoteline_id,\n"
                    + "  product p, sizedefinition s, finishingmethod f\n"
                    + " where pn.distributionpoint_id = ? \n"
                    + "   and nvl(pn.routecontrol_id, 0) = 0 and pn.deliverydate = trunc(?) "
                    + "  and pn.plantdepartment_id = pd.plantdepartment_id\n"
                    + "   and pn.packingnote_id = pnl.packingnote_id\n"
                    + "   and pn.status_id in (?, ?) and pn.finishedpacking > 0\n"
                    + "   and p.product_id = pnl.product_id\n"
                    + "   and pnl.sizedefinition_id = s.sizedefinition_id\n"
                    + "   and pnl.finishingmethod_id = f.finishingmethod_id "
                    + " \n group by p.code,\n"
                    + "          s.code,\n"
                    + "          f.code,\n"
                    + "          p.product_id,\n"
                    + "          s.sizedefinition_id,\n"
                    + "          f.finishingmethod_id,\n"
                    + "          pnlds.deliveryscheme_id, \n"
                    + "          pnl.price, pnl.priceCOG "
                    + "UNION ALL "
                    + " select /*+INDEX(pn XIF892PACKINGNOTE) INDEX(s XPKSIZEDEFINITION) INDEX(pnl XIF29PACKINGNOTELINE)*/ count(1), \n"
                    + "        count(distinct pn.plantdepartment_id), \n"
                    + "        min(pd.code), \n"
                    + "        min(pd.description), \n"
                    + "        count(distinct rc.route_id), \n"
                    + "        min(route.routenumber), \n"
                    + "        p.code, \n"
                    + "        s.code, \n"
                    + "        f.code, \n"
                    + "        p.product_id, \n"
                    + "        s.sizedefinition_id,\n"
                    + "        f.finishingmethod_id, \n"
                    + getCFsDescriptionSubSelect("p.product_id", "product") + " product_Desc ,"
                    + getCFsDescriptionSubSelect("f.finishingmethod_id", "finishingmethod") + " finishingMethod_Desc ,"
                    + getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition") + " sizeDefinition_Desc,"
                    + "       0 variationamount,\n"
                    + "       0 delVarSumSoilCount,\n"
                    + "       sum(pnl.deliveredcogqty) deliveredCOG,\n"
                    + "       0 tobedeliveredamount,\n"
                    + "       sum(pnl.deliveredamount) deliveredamount, \n"
                    + "       0 pnldsToBeDelAmount, 0 pnldseeToBeDelAmount,\n"
                    + "       sum(pnlds.deliveredqty) pnldseeDelQty, sum(pnldsee.deliveredqty) pnldsDelQty,\n"
                    + "       '' dsCode, '' dsDesc, \n"
                    + "       0 standardDelivAmount,\n"
                    + "       0 countscanLOG,\n"
                    + "       0 countscanCOG,\n"
                    + "       0 fixedrentquantity,\n"
                    + "       0 rqaQuantity,\n"
                    + "       0 delVarSumNoSoilCount,\n"
                    + "  pnl.price, pnl.pricecog \n"
                    + "  from plantdepartment pd, packingnote pn\n"
                    + "  join(routecontrol rc\n"
                    + "  join route on route.route_id = rc.route_id) on pn.routecontrol_id = rc.routecontrol_id, \n"
                    + "  packingnoteline pnl left outer join (packingnotelineperdelscheme pnlds join deliveryscheme d on pnlds.deliveryscheme_id = d.deliveryscheme_id) on pnlds.packingnoteline_id = pnl.packingnoteline_id  \n"
                    + "                      left outer join (pnlineperdelschemenonsee pnldsee join deliveryscheme d on pnldsee.deliveryscheme_id = d.deliveryscheme_id) on pnldsee.packingnoteline_id = pnl.packingnoteline_id,\n"
                    + "  product p, sizedefinition s, finishingmethod f\n"
                    + " where pn.distributionpoint_id = ? \n"
                    + "   and rc.drivingdate = trunc(?) "
                    + "  and pn.plantdepartment_id = pd.plantdepartment_id\n"
                    + "   and pn.packingnote_id = pnl.packingnote_id\n"
                    + "   and pn.status_id in (?, ?) and pn.finishedpacking > 0\n"
                    + "   and p.product_id = pnl.product_id\n"
                    + "   and pnl.sizedefinition_id = s.sizedefinition_id\n"
                    + "   and pnl.finishingmethod_id = f.finishingmethod_id "
                    + " \n group by p.code,\n"
                    + "          s.code,\n"
                    + "          f.code,\n"
                    + "          p.product_id,\n"
                    + "          s.sizedefinition_id,\n"
                    + "          f.finishingmethod_id,\n"
                    + "          pnlds.deliveryscheme_id, \n"
                    + "          pnl.price, pnl.priceCOG "
                    // Last part: standard delivery
                    + "UNION ALL select /*+INDEX(ds XPKDELIVERYSCHEME)*/ 0, \n"
                    + "       standardDeliv.countPlantD, standardDeliv.planDCode, standardDeliv.plantDDesc,\n"
                    // 0 for standarddelivery
                    + "       0 countroute,\n"
                    + "       null routenumber,\n"
                    + "       p.code productcode,\n"
                    + "       s.code sizecode,\n"
                    + "       f.code fincode,\n"
                    + "       p.product_id,\n"
                    + "       s.sizedefinition_id,\n"
                    + "       f.finishingmethod_id,\n"
                    + getCFsDescriptionSubSelect("p.product_id", "product") + " product_Desc ,"
                    + getCFsDescriptionSubSelect("f.finishingmethod_id", "finishingmethod") + " finishingMethod_Desc ,"
                    + getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition") + " sizeDefinition_Desc,"
                    + "        0 variationamount,\n"
                    + "       (select sum(dv.amount)\n"
                    + "          from deliveryvariations dv\n"
                    + "         where nvl(dv.packingnote_id, 0) = 0\n"
                    + "           and dv.deliverydate <= ?\n"
                    + "           and dv.distributionpoint_id = plpd.distributionpoint_id\n"
                    + "           and dv.product_id = plpd.product_id\n"
                    + "           and dv.sizedefinition_id = plpd.sizedefinition_id\n"
                    + "           and dv.finishingmethod_id = plpd.finishingmethod_id\n"
                    + "           and dv.origin = ?\n"
                    + "        ) delVarSumSoilCount,\n"
                    + "       0 deliveredCOG,\n"
                    + "       0 tobedeliveredamount,\n"
                    + "       0 deliveredamount,\n"
                    + "       0 pnldsToBeDelAmount, 0 pnldseeToBeDelAmount, 0 pnldseeDelQty, 0 pnldsDelQty,\n"
                    + "       ds.code, "
                    + "  " + getCFsDescriptionSubSelect("ds.deliveryscheme_id", "deliveryscheme") + " deliveryscheme_Desc, "
                    // Standarddeliveryamount
                    + "       (select sda.amount from standarddeliveryamount sda \n"
                    + "         where  standarddeliveryline_id = stdl.standarddeliveryline_id\n"
                    + "         and sda.day_id = ? ) standardDelivAmount,\n"
                    + "                ---countscanLOG,\n"
                    // 28 countscan
                    + "      (select count(dscan.deliverypoint_link_id)\n"
                    + "         from deliveryscan dscan, uniqueitem ui\n"
                    + "           where nvl(dscan.packingnote_id, 0) = 0 and dscan.uniqueitem_link_id = ui.uniqueitem_id \n"
                    + "             and ui.customerowned = 'N'\n"
                    + "             and dscan.distributionpoint_link_id = plpd.distributionpoint_id\n"
                    + "             and dscan.product_link_id = plpd.product_id and \n"
                    + "             dscan.sizedefinition_link_id = plpd.sizedefinition_id\n"
                    + "       ) countscanLOG,\n"
                    + "                 --countscanCOG,\n"
                    + "        (select count(dscan.deliverypoint_link_id)\n"
                    + "         from deliveryscan dscan, uniqueitem ui\n"
                    + "           where nvl(dscan.packingnote_id, 0) = 0 and dscan.uniqueitem_link_id = ui.uniqueitem_id \n"
                    + "             and ui.customerowned = 'Y'\n"
                    + "             and dscan.distributionpoint_link_id = plpd.distributionpoint_id\n"
                    + "             and dscan.product_link_id = plpd.product_id and dscan.sizedefinition_link_id = plpd.sizedefinition_id\n"
                    + "         ) countscanCOG,\n"
                    // fixed rent quantity
                    + "        stdl.fixedrentquantity,\n"
                    // rqa quantity
                    + "                 -- sum(rqa.quantity),\n"
                    + "       f_get_rqa_plpd(plpd.productlistperdistribpoint_id, ?, 0) rqaQuantity,\n"
                    + "       (select sum(dv.amount) from deliveryvariations dv \n"
                    // up to the customer's next visit date unless the delivery date lies after it
                    + "           where dv.processed = 'N' and dv.deliverydate \n"
                    + (deliveryOnDeliveryDate ? " = ? " : " <= ? ")
                    + "             and dv.distributionpoint_id = plpd.distributionpoint_id and dv.product_id = plpd.product_id \n"
                    + "             and dv.sizedefinition_id = plpd.sizedefinition_id\n"
                    + "             and dv.finishingmethod_id = plpd.finishingmethod_id\n"
                    + "             and dv.origin <> ?\n" // all but the soil count origin
                    + "        ) delVarSumNoSoilCount ,\n"
                    + "  null, null\n"
                    + "  from product                    p,\n"
                    + "       sizedefinition             s,\n"
                    + "       finishingmethod            f,\n"
                    + "       productlistperdistribpoint plpd,\n"
                    + "       standarddeliveryline        stdl \n"
                    + "      join deliveryscheme ds on ds.deliveryscheme_id = stdl.deliveryscheme_id\n"
                    + "      left outer join "
                    + "     (select count(distinct std.plantdepartment_id) countPlantD, min(pd.code) planDCode, min(pd.description) plantDDesc, std.standarddelivery_id \n"
                    + "        from standarddelivery std, plantdepartment pd\n"
                    + "         where pd.plantdepartment_id = std.plantdepartment_id\n"
                    + "          group by std.standarddelivery_id\n"
                    + "          ) standardDeliv on standardDeliv.standarddelivery_id = stdl.standarddelivery_id --,\n"
                    + " where plpd.distributionpoint_id = ?\n"
                    + "   and plpd.productlistperdistribpoint_id =\n"
                    + "       stdl.productlistperdistribpoint_id\n"
                    + "   and stdl.dateactive <= ?\n"
                    + "   and stdl.dateinactive > ?\n"
                    + "   and isdeliveryweek(year( ? ), getweeknumber( ? ), ds.frequency, ds.offsetweek) = 'Y' \n"
                    + "   and plpd.product_id = p.product_id\n"
                    + "   and plpd.sizedefinition_id = s.sizedefinition_id\n"
                    + "   and plpd.finishingmethod_id = f.finishingmethod_id) x\n"
                    + "  order by 10, 11, 12, 25, 1 desc";

            // Every placeholder is bound by position, so the set calls below must follow the SQL
            // text exactly: for each packing-note part, three language ids for the three
            // description sub-selects come first, then the distribution point, the date and the
            // status ids. Adding, removing or moving a "?" in any part shifts every later binding.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            long currentLanguage_ID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, currentLanguage_ID); //Parameter for packingnote (1)
            stmt.setLong(index++, currentLanguage_ID); //Parameter for packingnote (2)
            stmt.setLong(index++, currentLanguage_ID); //Parameter for packingnote (3)
            stmt.setLong(index++, distributionPoint_id); //Parameter for packingnote (4)
            stmt.setDate(index++, deliveryDate); //Parameter for packingnote (5)
            stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale())); //Parameter for packingnote (6)
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale())); //Parameter for packingnote (7)
            stmt.setLong(index++, appServerCache.getStatusID("PN", "10", getSession().getLocale())); //Parameter for packingnote (8)

            stmt.setLong(index++, currentLanguage_ID); //Parameter for packingnote (1)
            stmt.setLong(index++, currentLanguage_ID); //Parameter for packingnote (2)
            stmt.setLong(index++, currentLanguage_ID); //Parameter for packingnote (3)
            stmt.setLong(index++, distributionPoint_id); //Parameter for packingnote (4)
            stmt.setDate(index++, deliveryDate); //Parameter for packingnote (5)
            stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale())); //Parameter for packingnote (6)
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale())); //Parameter for packingnote (7)
            stmt.setLong(index++, appServerCache.getStatusID("PN", "10", getSession().getLocale())); //Parameter for packingnote (8)

            stmt.setLong(index++, currentLanguage_ID); //Parameter for packingnote (1)
            stmt.setLong(index++, currentLanguage_ID); //Parameter for packingnote (2)
            stmt.setLong(index++, currentLanguage_ID); //Parameter for packingnote (3)
            stmt.setLong(index++, distributionPoint_id); //Parameter for packingnote (4)
            stmt.setDate(index++, deliveryDate); //Parameter for packingnote (5)
            stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale())); //Parameter for packingnote (6)
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale())); //Parameter for packingnote (7)
            stmt.setLong(index++, currentLanguage_ID); //Parameter for packingnote (1)
            stmt.setLong(index++, currentLanguage_ID); //Parameter for packingnote (2)
            stmt.setLong(index++, currentLanguage_ID); //Parameter for packingnote (3)
            stmt.setLong(index++, distributionPoint_id); //Parameter for packingnote (4)
            stmt.setDate(index++, deliveryDate); //Parameter for packingnote (5)
            stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale())); //Parameter for packingnote (6)
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale())); //Parameter for packingnote (7)
            // Standard-delivery part: the three description languages come first, then the date
            // and origin 1 for the soil-count variations, then the scheme description language.
            stmt.setLong(index++, currentLanguage_ID); //Parameter for standard delivery (1)
            stmt.setLong(index++, currentLanguage_ID); //Parameter for standard delivery (2)
            stmt.setLong(index++, currentLanguage_ID); //Parameter for standard delivery (3)
            stmt.setDate(index++, deliveryDate); // deliveryvariations soil
            stmt.setInt(index++, 1); // deliveryvariations soil origin
            stmt.setLong(index++, currentLanguage_ID); // delivery scheme description

            // Day of week for the standard delivery amount. It is followed by the rqa date, the
            // variation date and the non-soil-count origin. The last five bindings are the
            // distribution point, the active-from date, the active-until date, and two dates used
            // for the delivery-week check.
            stmt.setInt(index++, ABSDateUtils.getABSDayOfWeek(deliveryDate));
            stmt.setDate(index++, deliveryDate);
            // This must bind the same date that the conditional "= ?" or "<= ?" in the
            // delVarSumNoSoilCount sub-select expects. Its position comes right after the rqa date
            // and before the soil-count origin.
            if (deliveryOnDeliveryDate) {
                stmt.setDate(index++, deliveryDate);
            } else {
                stmt.setDate(index++, customerNextVisitDate);
            }
            stmt.setInt(index++, 1);
            stmt.setLong(index++, distributionPoint_id);
            stmt.setDate(index++, deliveryDate);
            stmt.setDate(index++, deliveryDate);
            stmt.setDate(index++, deliveryDate);
            stmt.setDate(index++, deliveryDate);

            rs = stmt.executeQuery();
            int currProduct = -1;
            int prodDesc = -1;
            int currSize = -1;
            int currFinMethod = -1;
            String currDeliveryScheme = "";
            int prevProduct = -1;
            int prevDesc = -1;
            int prevSize = -1;
            int prevFinMethod = -1;
            // A sentinel that no real scheme code is expected to equal. The first row always
            // starts a group anyway, because prevProduct is -1.
            String prevDeliveryScheme = "zzzzz";
            boolean productChanged = false;
            boolean sizeChanged = false;
            boolean finMethodChanged = false;
            boolean deliverySchemeChanged = false;
            boolean firstLine = true;

            String sqlStatement2 = "select PLPC.CUSTOMCODE,\n"
                    + "       PLPC.CUSTOMDESCRIPTION,\n"
                    + "       PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
                    + "       PLPC.CHARGEWASHESONLYFORCOG\n"
                    + "  from PRODUCTLISTPERCUSTOMER PLPC\n"
                    + " where PLPC.SIZEDEFINITION_ID = ?\n"
                    + "   and PLPC.FINISHINGMETHOD_ID = ?\n"
                    + "   and PLPC.CUSTOMER_ID = ?\n"
                    + "   and PLPC.DATEACTIVE <= ?\n"
                    + "   and PLPC.DATEINACTIVE > ?";
            stmt2 = con.prepareStatement(sqlStatement2);
            int idx;
            MyDummyGroup mdg = null;
            // The ORDER BY on columns 10, 11, 12 and 25 puts all rows for one product, size,
            // finishing method and scheme code next to each other. The loop depends on that: it
            // starts a new group when any of these keys changes and adds the row into the current
            // group otherwise. Changing the ORDER BY breaks the grouping.
            while (rs.next()) {
                // Check if the prod, size and finish changed
                idx = 1;
                currProduct = rs.getInt(10);
                currSize = rs.getInt(11);
                currFinMethod = rs.getInt(12);
                currDeliveryScheme = rs.getString(25);
                // Packing-note parts select '' as the scheme code, and Oracle reads that as null.
                // Oracle sorts nulls last in ascending order, so these rows follow the scheme rows
                // of the same product, size and finishing method. Reusing the previous scheme code
                // here merges them into that group instead of starting a new one.
                if (currDeliveryScheme == null) {
                    currDeliveryScheme = prevDeliveryScheme;
                }
                productChanged = prevProduct != currProduct;
                sizeChanged = prevSize != currSize;
                finMethodChanged = prevFinMethod != currFinMethod;
                deliverySchemeChanged = !prevDeliveryScheme.equals(currDeliveryScheme);
                if (!productChanged && !sizeChanged && !finMethodChanged && !deliverySchemeChanged) {
                    // Sums if the loop is executed more than once
                    // count packingnotes
                    long firstField = rs.getLong(1);
                    // Column 1 holds the count of packing-note lines, and the standard-delivery
                    // part selects 0 there. When both the stored count and the new row's count are
                    // 1, the count stays at 1 instead of becoming 2. Any other combination is
                    // added.
                    if (firstField == 1 && mdg.getPackNoteCount() == 1) {
                        mdg.setPackNoteCount(firstField);
                    } else {
                        mdg.setPackNoteCount(firstField + mdg.getPackNoteCount());
                    }
                    // 16 and 17 inscan soil count
                    idx = 16;
                    long inscanSoilCount = rs.getLong(idx++) + rs.getLong(idx++);

                    mdg.setInscanSoilCount(inscanSoilCount + mdg.getInscanSoilCount());
                    // 18 delivered COG quantity

                    mdg.setDeliveredCogQty(rs.getLong(idx++));

                    // 19 to 24 ordered and delivered amounts
                    long pnlOrdered = 0;
                    long pnlDelivered = 0;
                    long ordered = 0;
                    long delivered = 0;

                    pnlOrdered = rs.getLong(idx++);
                    pnlDelivered = rs.getLong(idx++);
                    ordered = rs.getLong(idx++) + rs.getLong(idx++);
                    delivered = rs.getLong(idx++) + rs.getLong(idx++);
                    boolean fromDeliveryScheme = false;

                    // The per-scheme quantities from the join tables take precedence over the
                    // packing-note line totals. The line totals are used only when both per-scheme
                    // sums are zero or less, for example ordered 0 and delivered 0, which gives
                    // the line values 12 and 9.
                    if (ordered <= 0 && delivered <= 0) {
                        mdg.setOrdered(pnlOrdered + mdg.getOrdered());
                        mdg.setDelivered(pnlDelivered + mdg.getDelivered());
                    } else {
                        mdg.setOrdered(ordered + mdg.getOrdered());
                        mdg.setDelivered(delivered + mdg.getDelivered());
                        fromDeliveryScheme = true;
                    }

                    // 25 delivery scheme code
                    if (mdg.getDelSchemeCode() == null) {
                        mdg.setDelSchemeCode(rs.getString(idx++));
                    } else {
                        idx++;
                    }

                    // 26 delivery scheme description
                    if (mdg.getDelSchemeDesc() == null) {
                        mdg.setDelSchemeDesc(rs.getString(idx++));
                    } else {
                        idx++;
                    }

                    // 27 standard delivery
                    long standardDelivery = rs.getLong(idx++);
                    mdg.setStandardDelivery(standardDelivery + mdg.getStandardDelivery());

                    // 28 countscanLOG
                    mdg.setCountScanLOG(rs.getLong(idx++) + mdg.getCountScanLOG());

                    // 29 countscanCOG
                    mdg.setCountScanCOG(rs.getLong(idx++) + mdg.getCountScanCOG());

                    // 30 fixedrentquantity
                    mdg.setFixedRentQuantity(rs.getLong(idx++) + mdg.getFixedRentQuantity());

                    // 31 rqaquantity
                    mdg.setCirculatingInventory(rs.getLong(idx++) + mdg.getCirculatingInventory());

                    // 32 remaining delivery variations
                    mdg.setDeliveryVarAmount(rs.getLong(idx++) + mdg.getDeliveryVarAmount());

                    // The shortage follows the same source as ordered and delivered. For example,
                    // ordered 10 and delivered 12 adds -2 here. Negative totals are clipped to 0
                    // only when the group is emitted, so a later row can still offset them.
                    long shortageAmount = 0;
                    if (fromDeliveryScheme) {
                        shortageAmount = ordered - delivered;
                    } else {
                        shortageAmount = pnlOrdered - pnlDelivered;
                    }
                    mdg.setShortageAmount(shortageAmount + mdg.getShortageAmount());
                } else {
                    // new group
                    if (!firstLine) {
                        // The finished group is only added to the result when the next group
                        // starts. The last group is added after the loop.
                        if (plpc.getDummyGroup().getShortageAmount() < 0) {
                            plpc.getDummyGroup().setShortageAmount(0);
                        }
                        pDeliveries.add(plpc);
                    }
                    activePlpcExists = false;
                    // get active PLPC id and code
                    index = 1;
                    stmt2.setLong(index++, currSize);
                    stmt2.setLong(index++, currFinMethod);
                    stmt2.setLong(index++, customer_id);
                    stmt2.setDate(index++, deliveryDate);
                    stmt2.setDate(index++, deliveryDate);
                    // stmt2 is prepared once and re-executed for each group. Only the first active
                    // product-list-per-customer row for this size, finishing method and customer
                    // on the delivery date is read. The product id is not part of this lookup.
                    rs2 = stmt2.executeQuery();
                    if (rs2.next()) {
                        // There is an active plpc, so get the customcode and desc
                        activePlpcExists = true;
                        customCode = rs2.getString(1);
                        customDesc = rs2.getString(2);
                        plpcID = rs2.getLong(3);
                        plpcChargeWashesCOG = rs2.getInt(4);
                    }
                    // Fill the PLPC object
                    plpc = new ProductListPerCustomer();
                    mdg = new MyDummyGroup(plpc);
                    plpc.setProduct(new Product());
                    // 1 count pnlines
                    mdg.setPackNoteCount(rs.getLong(idx++));
                    // 2 to 4 plant department count, code and desc
                    if (rs.getLong(idx++) <= 1) {
                        mdg.setPlantDepartmentCode(rs.getString(idx++));
                        mdg.setPlantDepartmentDescription(rs.getString(idx++));
                    } else {
                        idx += 2;
                        // multiple plantdeps
                        mdg.setPlantDepartmentCode("<multiple>");
                        mdg.setPlantDepartmentDescription("<multiple>");
                    }
                    // 5 and 6 route count and number
                    long routeCount = rs.getLong(idx++);
                    // Route columns: 0 routes gives an empty route number, 1 route shows the
                    // number, and more than one shows "<multiple>". idx always moves past column
                    // 6.
                    if (routeCount == 0) {
                        idx++;
                        mdg.setRouteNumber("");
                    } else if (routeCount == 1) {
                        mdg.setRouteNumber(rs.getLong(idx++) + "");
                    } else {
                        idx++;
                        mdg.setRouteNumber("<multiple>");
                    }
                    // 7 product code
                    plpc.getProduct().setCode(rs.getString(idx++));
                    plpc.setSizeDefinition(new SizeDefinition());
                    // 8 size code
                    plpc.getSizeDefinition().setCode(rs.getString(idx++));
                    plpc.setFinishingMethod(new FinishingMethod());
                    // 9 fin code
                    plpc.getFinishingMethod().setCode(rs.getString(idx++));
                    // 10 product id
                    plpc.getProduct().setID(rs.getLong(idx++));
                    // 11 size id
                    plpc.getSizeDefinition().setID(rs.getLong(idx++));
                    // 12 fin id
                    plpc.getFinishingMethod().setID(rs.getLong(idx++));
                    // id of the active plpc
                    plpc.setID(plpcID);
                    // 13 prod desc
                    plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    // 14 fin desc
                    plpc.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    // 15 size desc
                    plpc.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    plpc.setChargeWashesOnlyForCOG(plpcChargeWashesCOG);
                    // 16 and 17 inscan soil count
                    long inscanSoilCount = rs.getLong(idx++) + rs.getLong(idx++);
                    mdg.setInscanSoilCount(inscanSoilCount);
                    // 18 delivered COG quantity
                    mdg.setDeliveredCogQty(rs.getLong(idx++));
                    // 19 to 24 ordered and delivered amounts
                    long pnlOrdered = 0;
                    long pnlDelivered = 0;
                    long ordered = 0;
                    long delivered = 0;

                    pnlOrdered = rs.getLong(idx++);
                    pnlDelivered = rs.getLong(idx++);
                    ordered = rs.getLong(idx++) + rs.getLong(idx++);
                    delivered = rs.getLong(idx++) + rs.getLong(idx++);
                    boolean fromDeliveryScheme = false;

                    if (ordered <= 0 && delivered <= 0) {
                        mdg.setOrdered(pnlOrdered);
                        mdg.setDelivered(pnlDelivered);
                    } else {
                        mdg.setOrdered(ordered);
                        mdg.setDelivered(delivered);
                        fromDeliveryScheme = true;
                    }

                    // 25 delivery scheme code
                    mdg.setDelSchemeCode(rs.getString(idx++));
                    // 26 delivery scheme description
                    mdg.setDelSchemeDesc(rs.getString(idx++));
                    // 27 standard delivery
                    long standardDelivery = rs.getLong(idx++);
                    mdg.setStandardDelivery(standardDelivery);

                    // 28 countscanLOG
                    mdg.setCountScanLOG(rs.getLong(idx++));
                    // 29 countscanCOG
                    mdg.setCountScanCOG(rs.getLong(idx++));
                    // 30 fixedrentquantity, 0 incase of pnl
                    mdg.setFixedRentQuantity(rs.getLong(idx++));
                    // 31 rqaquantity, 0 incase of pnl
                    mdg.setCirculatingInventory(rs.getLong(idx++));
                    // 32 remaining delivery variations, 0 incase of pnl
                    mdg.setDeliveryVarAmount(rs.getLong(idx++));
                    long shortageAmount = 0;
                    if (fromDeliveryScheme) {
                        shortageAmount = ordered - delivered;
                    } else {
                        shortageAmount = pnlOrdered - pnlDelivered;
                    }
                    mdg.setShortageAmount(shortageAmount);

                    // rolled forward delivery from negative delivery variations
                    Date oldestNegativeDVDate
                            = pdDeliveryVariations.getOldestNegativeDeliveryVariationDate(distributionPoint_id,
                                    plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
                                    plpc.getFinishingMethod().getID(), deliveryDate);
                    // Reset first, because the interval sums may be zero or more and leave it
                    // unset.
                    mdg.setRolledForwardDelivery(0);

                    if (oldestNegativeDVDate != null) {

                        long allDVAmountForwardDelivery = pdDeliveryVariations.getAllDVAmountInInterval(distributionPoint_id,
                                plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
                                plpc.getFinishingMethod().getID(), oldestNegativeDVDate, deliveryDate);

                        long allSDLAmountForwardDelivery
                                = pdStandardDeliveryLine.getAllSDLAmountInInterval(distributionPoint_id,
                                        plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
                                        plpc.getFinishingMethod().getID(), oldestNegativeDVDate, deliveryDate);

                        if (allDVAmountForwardDelivery + allSDLAmountForwardDelivery < 0) {
                            mdg.setRolledForwardDelivery(allDVAmountForwardDelivery + allSDLAmountForwardDelivery);
                        }

                        if (mdg.getRolledForwardDelivery() < 0) {
                            // Future delivery is the standard delivery plus the rolled-forward
                            // amount plus the remaining variations, and it never goes below zero.
                            // For example, 10 + (-4) + 1 gives 7, while 10 + (-15) + 1 gives 0.
                            if ((mdg.getStandardDelivery() + mdg.getRolledForwardDelivery() + mdg.getDeliveryVarAmount()) > 0) {
                                mdg.setFutureDelivery(mdg.getStandardDelivery() + mdg.getRolledForwardDelivery() + mdg.getDeliveryVarAmount());
                            } else {
                                mdg.setFutureDelivery(0);
                            }

                        } else {
                            mdg.setFutureDelivery(mdg.getStandardDelivery() + mdg.getDeliveryVarAmount());
                        }
                    } else {
                        // No Negative delivery variations for this day
                        if ((mdg.getStandardDelivery()) + mdg.getDeliveryVarAmount() < 0) {
                            mdg.setFutureDelivery(0);
                        } else {
                            mdg.setFutureDelivery(mdg.getStandardDelivery() + mdg.getDeliveryVarAmount());
                        }
                    }
                    plpc.setCustomCode(customCode);
                    plpc.setCustomDescription(customDesc);
                    plpc.setDummyGroup(mdg);
                    if (firstLine) {
                        firstLine = false;
                    }
                    prevProduct = currProduct;
                    prevSize = currSize;
                    prevFinMethod = currFinMethod;
                    prevDeliveryScheme = currDeliveryScheme;
                }
                // Now set the prices
                if (plpcID > -1) {
                    ArrayList prices = getPrices(plpcID, currProduct, currSize, currFinMethod, deliveryDate);
                    // Index 1 of the returned list holds the normal price and index 0 holds the
                    // customer-owned (COG) price.
                    double price = (Double) prices.get(1);
                    double priceCOG = (Double) prices.get(0);
                    // Fill the prices; this runs for every row
                    if (plpcChargeWashesCOG == 1) {
                        mdg.setPriceCOG(priceCOG > 0 ? priceCOG : -1);
                        mdg.setPrice(price > 0 ? price : -1);
                        mdg.setAmount(mdg.getDeliveredCogQty() * priceCOG + (mdg.getDelivered() - mdg.getDeliveredCogQty()) * price);
                    } else if (plpcChargeWashesCOG == 2) {
                        mdg.setPriceCOG(-1);
                        mdg.setPrice(price);
                        if (mdg.getPrice() >= 0) {
                            mdg.setAmount(mdg.getDelivered() * mdg.getPrice());
                        }
                    } else if (plpcChargeWashesCOG == 3) {
                        mdg.setPriceCOG(priceCOG);
                        mdg.setPrice(-1);
                        mdg.setAmount(mdg.getDelivered() * mdg.getPriceCOG());
                    } else {
                        mdg.setPrice(price);
                        if (mdg.getPrice() >= 0) {
                            mdg.setAmount(mdg.getDelivered() * mdg.getPrice());
                        }
                    }

                }
            }
            // plpc is null only when the query returned no rows. In that case the list stays
            // empty.
            if (plpc != null) {
                if (plpc.getDummyGroup().getShortageAmount() < 0) {
                    plpc.getDummyGroup().setShortageAmount(0);
                }
                pDeliveries.add(plpc);
            }

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Both statements and their result sets are closed here, including after an error in
            // the middle of the loop.
            DbUtils.close(rs, stmt);
            DbUtils.close(rs2, stmt2);
        }
        return pDeliveries;
    }
}
