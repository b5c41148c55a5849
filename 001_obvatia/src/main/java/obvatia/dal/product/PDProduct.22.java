package obvatia.dal.product;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import org.springframework.stereotype.Repository;

/**
 * Access layer to product data in the database
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	/**
	 * Writes one separator-delimited line per product, size and customer-activity bucket found in
	 * the union query, and returns how many lines were written. Returns -1 when there is no
	 * writer, 0 after a failure that is not a cancellation, and the lines written so far after a
	 * cancellation.
	 */
	@Override
	public long writeExportWeekly(final OutputStreamWriter osw, final ProxyCallbackProgressListener proxyPL,
			final Date minDate, final Date maxDate, final String minProductGroup, final String maxProductGroup,
			final boolean allProductGroups, final String minProduct, final String maxProduct, final boolean allProducts,
			final long sizeStarID, final String separator, final String msgProduct) throws ServerArchipelException {
		if (osw == null) {
			return -1;
		}
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The language, business unit, size and status IDs are placed straight into the SQL text.
		// Only dates and code ranges are bound as parameters, so the number of '?' markers depends
		// only on allProducts and allProductGroups.
		final long languageID = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
		final long buID = getSession().getCurrentBusinessUnit().getID();
		long noOfProducts = 0;

		try {
			// Packing notes count toward pieces delivered only when they have this status.
			final long statusPNID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			final int type1 = 1;
			final int type2 = 2;
			final int type5 = 5;
			final int type9 = 9;
			final int subType = 36;
			// Eight branches joined by UNION ALL. Every branch returns the same 16 columns:
			// product code, custactiv, ten measure columns, product description, group code, group
			// description and size code. Each branch fills only its own measure column and puts 0
			// in the others, so the reader can add rows together. Measure columns in order are 3
			// out-of-circulation, 4/5 lost amount/qty, 6/7 damaged amount/qty, 8 new pieces, 9
			// rental, 10 delivered amount, 11 pieces delivered and 12 purchase price. custactiv is
			// 1 when the customer's dateactive is before minDate, and 2 otherwise.
			final String sqlStatement = " select p.code,\n"
					+ "       ochTable.custactiv,\n"
					+ "       SUM(ochTable.quantity),\n"
					+ "       0,0,0, 0,0,0, 0,0, 0,\n"
					+ "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "       pg.code,\n"
					+ "       (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID + " ),"
					+ "       sd.code\n"
					+ "  from productgroup            pg,\n"
					+ "       product                 p,\n"
					+ "       productsize             ps,\n"
					+ "       sizedefinition          sd,\n"
					+ "       (select (case\n"
					+ "           when (c.dateactive < ? ) then\n"
					+ "            1\n"
					+ "           else\n"
					+ "            2\n"
					+ "         end) custactiv,\n"
					+ "         och.quantity,\n"
					+ "         och.product_link_id,\n"
					+ "         och.sizedefinition_link_id\n"
					+ "    from customer c, outofcirculationhistory och\n"
					+ "   where och.processbusinessunit_id = " + buID + " \n"
					+ "          and och.customer_link_id = c.customer_id \n"
					+ "         and och.ragreason_id is not null\n"
					+ "         and och.outofcircdate >= ? \n"
					+ "         and och.outofcircdate <= ? and och.quantity <> 0) ochTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "   and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    and p.product_id = ps.product_id\n"
					+ "   and ps.sizedefinition_id = sd.sizedefinition_id\n"
					+ "   and ochTable.product_link_id = p.product_id\n"
					+ "   and ochTable.sizedefinition_link_id = sd.sizedefinition_id\n"
					+ " GROUP BY P.CODE, p.product_id, ochTable.custactiv, pg.code, pg.productgroup_id, sd.code "
					+ " UNION ALL\n"

					+ "select p.code,\n"
					+ "       lostTable.custactiv,\n"
					+ "       0,\n"
					+ "       SUM(lostTable.amount),\n"
					+ "       SUM(lostTable.billedqty),\n"
					+ "       0,0,0,0,0, 0, 0,\n"
					+ "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "       pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID + " "
					+ "), "
					+ "       sd.code\n"
					+ "  from productgroup       pg,\n"
					+ "       product            p,\n"
					+ "       productsize        ps,\n"
					+ "       sizedefinition     sd,\n"
					+ "        (select (case\n"
					+ "                 when (c.dateactive < ?) then\n"
					+ "                  1\n"
					+ "                 else\n"
					+ "                  2\n"
					+ "               end) custactiv,\n"
					+ "               il.amount, il.billedqty,\n"
					+ "               ilp.product_link_id,\n"
					+ "               ilp.sizedefinition_link_id\n"
					+ "          from customer           c,\n"
					+ "               invoiceheader      ih,\n"
					+ "               invoiceline        il,\n"
					+ "               invoicelineproduct ilp ----\\n  + \n"
					+ "         where ih.invoiceheader_id = il.invoiceheader_id\n"
					+ "           and ih.invoicebusinessunit_id = " + buID + " \n"
					+ "            and ih.invoicedate >= ? \n"
					+ "           and ih.invoicedate <= ? \n"
					+ "           and il.invoicelinetype_id = " + type9 + " and il.invoicelinesubtype <> " + subType + " \n"
					+ "            and il.invoiceline_id = ilp.invoiceline_id\n"
					+ "           and il.extend = 'Y'\n"
					+ "           and ih.deltocustomer_link_id = c.customer_id and (il.amount<>0 or il.billedqty<>0)) lostTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    and lostTable.product_link_id = p.product_id\n"
					+ "   and lostTable.sizedefinition_link_id = sd.sizedefinition_id\n"
					+ " GROUP BY P.CODE, p.product_id, lostTable.custactiv, pg.code, pg.productgroup_id, sd.code "
					+ " UNION ALL\n"

					+ "select p.code,\n"
					+ "       damagedTable.custactiv,\n"
					+ "       0,0,0,\n"
					+ "       SUM(damagedTable.amount),\n"
					+ "       SUM(damagedTable.billedqty),\n"
					+ "       0,0, 0,0,0,\n"
					+ "        (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID
					+ " ), "
					+ "       sd.code\n"
					+ "  from productgroup       pg,\n"
					+ "       product            p,\n"
					+ "       productsize        ps,\n"
					+ "       sizedefinition     sd,\n"
					+ "       (select (case\n"
					+ "                 when (c.dateactive < ? ) then\n"
					+ "                  1\n"
					+ "                 else\n"
					+ "                  2\n"
					+ "               end) custactiv,\n"
					+ "               il.amount, il.billedqty,\n"
					+ "               ilp.product_link_id,\n"
					+ "               ilp.sizedefinition_link_id\n"
					+ "          from customer           c,\n"
					+ "               invoiceheader      ih,\n"
					+ "               invoiceline        il,\n"
					+ "               invoicelineproduct ilp ----\\n  + \n"
					+ "         where ih.invoiceheader_id = il.invoiceheader_id\n"
					+ "           and ih.invoicebusinessunit_id =  " + buID + " \n"
					+ "            and ih.invoicedate >= ? \n"
					+ "           and ih.invoicedate <= ? \n"
					+ "           and il.invoicelinetype_id = " + type9 + " and il.invoicelinesubtype = " + subType + " \n"
					+ "            and il.invoiceline_id = ilp.invoiceline_id\n"
					+ "           and il.extend = 'Y'\n"
					+ "           and ih.deltocustomer_link_id = c.customer_id and (il.amount<>0 or il.billedqty<>0)) damagedTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    and damagedTable.product_link_id = p.product_id\n"
					+ "   and damagedTable.sizedefinition_link_id = sd.sizedefinition_id\n"
					+ " GROUP BY P.CODE, p.product_id, damagedTable.custactiv, pg.code, pg.productgroup_id, sd.code"

					+ " UNION ALL\n"
					+ "select p.code,\n"
					+ "       newPiecesinCircTable.custactiv,\n"
					+ "       0,0,0,0,0,\n"
					+ "       sum(newPiecesinCircTable.quantity),\n"
					+ "       0,0,0,0,\n"
					+ "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "        pg.code ,(select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID
					+ " ), " + "       sd.code \n"
					+ "  from productgroup   pg,\n"
					+ "       product        p,\n"
					+ "       productsize    ps,\n"
					+ "       sizedefinition sd,\n"
					+ "       (select (case\n"
					+ "           when (c.dateactive < ?) then\n"
					+ "            1\n"
					+ "           else\n"
					+ "            2\n"
					+ "         end) custactiv,\n"
					+ "         ish.quantity,\n"
					+ "         ish.product_link_id,\n"
					+ "         ish.sizedefinition_link_id\n"
					+ "    from customer c, issuehistory ish,\n"
					+ "         qualitygrade qg\n"
					+ "   where ish.customer_link_id = c.customer_id\n"
					+ "         and ish.processbusinessunit_id = " + buID + " \n"
					+ "          and ish.issuegrade_id = qg.qualitygrade_id\n"
					+ "         and qg.newgarment = 'Y'\n"
					+ "         and ish.assigndate >= ? \n"
					+ "         and ish.assigndate <= ? and ish.quantity<>0) newPiecesinCircTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    AND newPiecesinCircTable.product_link_id = P.PRODUCT_ID\n"
					+ "   and newPiecesinCircTable.sizedefinition_link_id = sd.sizedefinition_id\n"
					+ " GROUP BY P.CODE, p.product_id, newPiecesinCircTable.custactiv, pg.code, pg.productgroup_id, sd.code"
					+ " UNION ALL\n"

					+ "select p.code,\n"
					+ "       rentTable.custactiv,"
					+ "       0,0,0,0, "
					+ "0, 0,\n"
					+ "       SUM(rentTable.amount),\n"
					+ "       0, 0, 0,\n"
					+ "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID
					+ " ), " + "       sd.code\n"
					+ "  from productgroup       pg,\n"
					+ "       product            p,\n"
					+ "       productsize        ps,\n"
					+ "       sizedefinition     sd,\n"
					+ "       (select (case\n"
					+ "                 when (c.dateactive < ?) then\n"
					+ "                  1\n"
					+ "                 else\n"
					+ "                  2\n"
					+ "               end) custactiv,\n"
					+ "               il.amount,\n"
					+ "               ilp.product_link_id,\n"
					+ "               ilp.sizedefinition_link_id\n"
					+ "          from customer           c,\n"
					+ "               invoiceheader      ih,\n"
					+ "               invoiceline        il,\n"
					+ "               invoicelineproduct ilp ----\\n  + \n"
					+ "         where ih.invoiceheader_id = il.invoiceheader_id\n"
					+ "           and ih.invoicebusinessunit_id =  " + buID + " \n"
					+ "            and ih.invoicedate >= ? \n"
					+ "           and ih.invoicedate <= ? \n"
					+ "       and il.invoicelinetype_id = " + type1 + " \n"
					+ "            and il.invoiceline_id = ilp.invoiceline_id\n"
					+ "           and il.extend = 'Y'\n"
					+ "           and ih.deltocustomer_link_id = c.customer_id and il.amount<>0) rentTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    AND rentTable.product_link_id = P.PRODUCT_ID\n"
					+ "   and rentTable.sizedefinition_link_id = sd.sizedefinition_id\n"
					+ " GROUP BY P.CODE, p.product_id, rentTable.custactiv, pg.code, pg.productgroup_id, sd.code "

					+ "union all "
					+ "select p.code, totalDelAmount.custactiv,"
					+ "0, 0, 0, 0, 0,"
					+ "0, 0, SUM(totalDelAmount.amount),"
					+ "0, 0, "
					+ "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID
					+ " ), " + "       sd.code"
					+ "      from productgroup pg, product p, productsize ps, sizedefinition sd, "
					+ "          (select (case when (c.dateactive < ?) then 1  else 2 end ) custactiv, il.amount, ilp.product_link_id, ilp.sizedefinition_link_id "
					+ "                from customer c, invoiceheader ih, invoiceline il, invoicelineproduct ilp ----\\n  + \n"
					+ "              where ih.invoiceheader_id = il.invoiceheader_id"
					+ " AND ih.invoiceheader_id = il.invoiceheader_id \n"
					+ "                    and ih.invoicebusinessunit_id =  " + buID + " \n"
					+ "                     and ih.invoicedate >= ? and ih.invoicedate <= ? "
					+ "      and il.invoicelinetype_id in (" + type2 + ", " + type5 + " ) \n"
					+ "                     and il.invoiceline_id = ilp.invoiceline_id \n"
					+ "                    and ih.deltocustomer_link_id = c.customer_id and il.amount<>0) totalDelAmount \n"
					+ "   where p.productgroup_id = pg.productgroup_id \n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "        and p.product_id = totalDelAmount.product_link_id "
					+ "       and totalDelAmount.sizedefinition_link_id = sd.sizedefinition_id \n"
					+ "        GROUP BY P.CODE, p.product_id, totalDelAmount.custactiv , pg.code, pg.productgroup_id, sd.code       \n"
					+ " UNION ALL\n"
					+ "select p.code,\n"
					+ "       piecesDeliveredTable.custactiv,\n"
					+ "       0,0,0,0,0,0,0,0,\n"
					+ "       SUM(piecesDeliveredTable.deliveredamount),\n"
					+ "       0,\n"
					+ "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "       pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID
					+ " ), " + "      sd.code \n"
					+ "  from productgroup    pg,\n"
					+ "       product         p,\n"
					+ "       productsize     ps,\n"
					+ "       sizedefinition  sd,\n"
					+ "       (select (case\n"
					+ "           when (c.dateactive < ?) then\n"
					+ "            1\n"
					+ "           else\n"
					+ "            2\n"
					+ "         end) custactiv,\n"
					+ "         pnl.deliveredamount,\n"
					+ "         pnl.product_id,\n"
					+ "         pnl.sizedefinition_id\n"
					+ "    from customer c, packingnoteline pnl,\n"
					+ "         packingnote pn, distributionpoint_link dpl, department_link dl\n"
					+ "   where pn.distributionpoint_id = dpl.distributionpoint_id and dpl.department_link_id = dl.department_link_id and dl.customer_link_id = c.customer_id\n"
					+ "         and pn.packingnote_id = pnl.packingnote_id\n"
					+ "         and pn.processbusinessunit_id =  " + buID + " \n"
					+ "          and pn.deliverydate >= ? \n"
					+ "         and pn.deliverydate <= ? \n"
					+ "         and pn.status_id = " + statusPNID + "  and pnl.deliveredamount<>0) piecesDeliveredTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    AND piecesDeliveredTable.product_id = P.PRODUCT_ID\n"
					+ "   and piecesDeliveredTable.sizedefinition_id = sd.sizedefinition_id\n" + " GROUP BY P.CODE, p.product_id, piecesDeliveredTable.custactiv, pg.code, pg.productgroup_id, sd.code \n"

					+ " UNION ALL\n"
					+ "select p.code,\n"
					+ "       priceTableTable.custactiv,\n"
					+ "       0, 0, 0, 0, 0, 0, 0, 0, 0,\n"
					+ "       MAX(priceTableTable.purchaseprice),\n"
					+ "        (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID
					+ " ), " + "       sd.code \n"
					+ "  from productgroup             pg,\n"
					+ "       product                  p,\n"
					+ "       productsize              ps,\n"
					+ "       sizedefinition           sd,\n"
					+ "        (select (case\n"
					+ "           when (c.dateactive < ? ) then\n"
					+ "            1\n"
					+ "           else\n"
					+ "            2\n"
					+ "         end) custactiv,\n"
					+ "         spp.purchaseprice,\n"
					+ "         pspsp.product_id,\n"
					+ "         pspsp.sizedefinition_id,\n"
					+ "         sp.supplier_id\n"
					+ "    from customer c, SUPPLIERPRODUCTPRICE spp,\n"
					+ "         productsizepersupproduct pspsp,\n"
					+ "         supplierproduct sp\n"
					+ "   where spp.supplierproduct_id = pspsp.supplierproduct_id\n"
					+ "     and pspsp.supplierproduct_id = sp.supplierproduct_id\n"
					+ "     and spp.purchaseprice <> 0\n"
					+ "     and spp.startdate =\n"
					+ "       (select MAX(spp2.startdate)\n"
					+ "          from SUPPLIERPRODUCTPRICE spp2\n"
					+ "         where spp2.supplierproduct_id = spp.supplierproduct_id\n"
					+ "           and spp2.startdate <= ? \n"
					+ "           and spp2.purchaseprice <> 0)) priceTableTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "   and p.product_id = ps.product_id\n"
					+ "   and sd.sizedefinition_id = ps.sizedefinition_id \n"
					+ "       and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    and priceTableTable.product_id = p.product_id\n"
					+ "   and priceTableTable.sizedefinition_id = sd.sizedefinition_id   \n"
					+ "   and priceTableTable.supplier_id = p.supplier_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ " group by p.code, p.product_id, priceTableTable.custactiv, pg.code, pg.productgroup_id, sd.code\n order by 2 desc ,1,16 ";

			// The bind order must match the '?' order in the SQL text. Each of the first seven
			// branches binds minDate for custactiv, then minDate/maxDate for its date range, then
			// the optional product range, then the optional group range. With both ranges active
			// that is 7 binds per branch, so 7 x 7 + 6 = 55 in total.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// totalPiecesOutOfCirc
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// totalAmountLost
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// totalAmountDamaged
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// totalPiecesinCirc
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// totalAmountRental
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// totalAmountDelivered
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// piecesDelivered
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// PurchasePrice
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}

			// Rows arrive sorted by custactiv descending, then product code, then size code. All
			// rows for one product, size and bucket are therefore adjacent, and the loop relies on
			// this to sum them.
			rs = stmt.executeQuery();

			String prodCode = "";
			String prodDesc = "";
			String prodGroup = "";
			String prodGroupDesc = "";
			String sizeCode = "";
			boolean productChanged = false;
			boolean sizeChanged = false;
			int ochQty= 0 ;
			int newBusiness=0;
			double amountLost = 0.0;
			double piecesLost = 0.0;
			double amountDamaged = 0.0;
			double piecesDamaged = 0.0;
			int ishQty = 0;
			double totalDeliveredAmount = 0.0;
			double totalRentalAmount = 0.0;
			int piecesDelivered = 0;
			double supplierPrice = 0.0;
			String prevProduct = "";
			String prevDesc = "";
			String prodCodeToWrite = "";
			String prevSize = "";
			double priceValue = 0.0;
			NumberFormat nf0 = NumberFormat.getInstance();
			nf0.setMinimumFractionDigits(0);
			nf0.setMaximumFractionDigits(0);
			nf0.setParseIntegerOnly(true);
			nf0.setGroupingUsed(false);
			NumberFormat nf2 = NumberFormat.getInstance();
			nf2.setMinimumFractionDigits(2);
			nf2.setMaximumFractionDigits(2);
			nf2.setGroupingUsed(false);
			boolean firstLine = true;
			boolean businessChanged = false;
			int previousBusiness = 0;
		
			//  Size of progress bar
			if(proxyPL!=null){
				// The bar is sized from the result set's fetch size, not from a row count.
				proxyPL.setNoOfUnitsBar(rs.getFetchSize()+1);
			}

			// Control-break loop. When the product, size or bucket changes, the totals collected
			// so far are written out before the current row is added to them.
			while (rs.next()) {
				idx = 1;
			// Verifying header line (to be written to exported file)
				prodCode = rs.getString(idx++);
				productChanged = !prevProduct.equals(prodCode);
				// Columns 13 and 16 are read by position because idx only advances through the
				// leading columns here.
				prodDesc = rs.getString(13);
				sizeCode = rs.getString(16);
				sizeChanged = !prevSize.equals(sizeCode);
				newBusiness =rs.getInt(idx++);
				businessChanged = previousBusiness!=newBusiness;
				// The first row has no earlier group to close, so no line is written for it.
				if (firstLine == false && (productChanged || (productChanged == false && sizeChanged) || businessChanged)) {
					// A group is written only if at least one total is nonzero. A purchase price
					// on its own does not count, so such a group is not written and its totals are
					// kept for the next group.
					if ((piecesDelivered !=0) ||(totalRentalAmount !=0.0) ||(totalDeliveredAmount!=0.0) ||(ishQty!=0) ||(piecesLost!=0.0) ||(amountLost!=0.0) ||(piecesDamaged!=0.0) ||(amountDamaged!=0.0) ||(ochQty!=0)) {
						if(proxyPL!=null){
								proxyPL.setMessage(msgProduct + " " + ABSStringUtils.rightPad(fmtForWeeklyExport(prodCodeToWrite, separator, false), 12, ' ') + "     "
										+ fmtForWeeklyExport(prevDesc, separator, false) + " " + ABSStringUtils.rightPad(fmtForWeeklyExport(prevSize, separator, false), 12, ' '));
						}
						// business identifier
						if (previousBusiness>1){
							osw.write(fmtForWeeklyExport("*", separator, false));
						}
						// product Group code
						osw.write(fmtForWeeklyExport(prodGroup, separator, false) + separator);
						// product group description
						osw.write(fmtForWeeklyExport(prodGroupDesc, separator, false) + separator);
						// product code
						osw.write(fmtForWeeklyExport(prodCodeToWrite, separator, false) + separator);
						// product description
						osw.write(fmtForWeeklyExport(prevDesc, separator, false) + separator);
						// product size code
						osw.write(fmtForWeeklyExport(prevSize, separator, false) + separator);
						// total issues delivered, pieces and amount Rental
						osw.write(fmtForWeeklyExport(nf0.format(piecesDelivered), separator, true) + separator);
						osw.write(fmtForWeeklyExport(nf2.format(totalRentalAmount), separator, true) + separator);
						// total amount delivered
						osw.write(fmtForWeeklyExport(nf2.format(totalDeliveredAmount), separator, true) + separator);
						// Purchase Price
						osw.write(fmtForWeeklyExport(nf2.format(supplierPrice), separator, true) + separator);
						// total pieces in circulation
						osw.write(fmtForWeeklyExport(nf0.format(ishQty), separator, true) + separator);
						// total amount lost
						osw.write(fmtForWeeklyExport(nf0.format(piecesLost), separator, true) + separator);
						osw.write(fmtForWeeklyExport(nf2.format(amountLost), separator, true) + separator);
						// total amount damaged
						osw.write(fmtForWeeklyExport(nf0.format(piecesDamaged), separator, true) + separator);
						osw.write(fmtForWeeklyExport(nf2.format(amountDamaged), separator, true) + separator);
						//total pieces out of circulation
						osw.write(fmtForWeeklyExport(nf0.format( ochQty), separator, true));
						osw.write("\r\n");
						osw.flush();
						noOfProducts++;
						// Reset the totals so they are not counted twice
						ochQty = 0;
						amountLost = 0.0;
						amountDamaged = 0.0;
						piecesLost = 0.0;
						piecesDamaged = 0.0;
						ishQty = 0;
						totalDeliveredAmount = 0.0;
						totalRentalAmount = 0.0;
						piecesDelivered = 0;
						supplierPrice = 0.0;
					}
					// Remember the values of the new line
					if (productChanged){
						prevProduct = prodCode;
						prevDesc = prodDesc;
						prodCodeToWrite = prodCode;
					}
					if (sizeChanged){
						prevSize = sizeCode;
					}
					if(businessChanged){
						previousBusiness =newBusiness;
						businessChanged = false;
					}
				}

				// Treating issues tuple
				ochQty += rs.getInt(idx++); 
				amountLost += rs.getDouble(idx++);
				piecesLost += rs.getDouble(idx++);
				amountDamaged += rs.getDouble(idx++);
				piecesDamaged += rs.getDouble(idx++);
				ishQty += rs.getInt(idx++);
				totalRentalAmount += rs.getDouble(idx++);
				totalDeliveredAmount += rs.getDouble(idx++);
				piecesDelivered += rs.getInt(idx++);
				priceValue = rs.getDouble(idx++);
				// The price is kept, not summed. Zero columns from other branches must not
				// overwrite a price that was already read.
				if (priceValue != 0) {
					supplierPrice = priceValue;
				}
				
				// Skips column 13, the product description, which was already read by position.
				idx++;
				prodGroup = rs.getString(idx++);
				prodGroupDesc = rs.getString(idx++);
				// The first row sets the previous-key values directly, because the break check is
				// skipped for it.
				if (firstLine) {
					// First record read: initialise the previous values
					firstLine = false;
					prevProduct = prodCode;
					prevSize = sizeCode;
					prodCodeToWrite = prodCode;

					prevDesc = prodDesc;
					previousBusiness = newBusiness;
				}
				if(proxyPL!=null) proxyPL.incrementBar();
			}
			
			// Last Line
			if (firstLine == false && ((piecesDelivered !=0) ||(totalRentalAmount !=0.0) ||(totalDeliveredAmount!=0.0) ||(ishQty!=0) ||(piecesLost!=0.0) ||(amountLost!=0.0) ||(piecesDamaged!=0.0) ||(amountDamaged!=0.0) ||(ochQty!=0))) {
				if(proxyPL!=null){
						proxyPL.setMessage(msgProduct + " " + ABSStringUtils.rightPad(fmtForWeeklyExport(prodCodeToWrite, separator, false), 12, ' ') + "     "
								+ fmtForWeeklyExport(prodDesc, separator, false) + " " + ABSStringUtils.rightPad(fmtForWeeklyExport(sizeCode, separator, false), 12, ' '));
				}
				// business identifier
				if (newBusiness>1){
					osw.write(fmtForWeeklyExport("*", separator, false));
				}
				// product Group code
				osw.write(fmtForWeeklyExport(prodGroup, separator, false) + separator);
				// product group description
				osw.write(fmtForWeeklyExport(prodGroupDesc, separator, false) + separator);
				// product code
				osw.write(fmtForWeeklyExport(prodCodeToWrite, separator, false) + separator);
				// product description
				osw.write(fmtForWeeklyExport(prodDesc, separator, false) + separator);
				// product size code
				osw.write(fmtForWeeklyExport(sizeCode, separator, false) + separator);
				// total issues delivered
				osw.write(fmtForWeeklyExport(nf0.format(piecesDelivered), separator, true) + separator);
				osw.write(fmtForWeeklyExport(nf2.format(totalRentalAmount), separator, true) + separator);
				// total amount delivered
				osw.write(fmtForWeeklyExport(nf2.format(totalDeliveredAmount), separator, true) + separator);
				// Purchase Price
				osw.write(fmtForWeeklyExport(nf2.format(supplierPrice), separator, true) + separator);
				// total pieces in circulation
				osw.write(fmtForWeeklyExport(nf0.format(ishQty), separator, true) + separator);
				// total amount lost
				osw.write(fmtForWeeklyExport(nf0.format(piecesLost), separator, true) + separator);
				osw.write(fmtForWeeklyExport(nf2.format(amountLost), separator, true) + separator);
				// total amount damaged
				osw.write(fmtForWeeklyExport(nf0.format(piecesDamaged), separator, true) + separator);
				osw.write(fmtForWeeklyExport(nf2.format(amountDamaged), separator, true) + separator);
				//total pieces out of circulation
				osw.write(fmtForWeeklyExport(nf0.format(ochQty), separator, true));
				osw.write("\r\n");
				osw.flush();
				noOfProducts++;
				if(proxyPL!=null) proxyPL.incrementBar();
			}
			return noOfProducts;
		} catch (final ProcessCancelledException e) {
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			// Any other failure reports zero lines, even though some lines may already have been
			// written to osw.
			noOfProducts=0;
		}finally {
			// Closes the result set and statement. The connection belongs to the transaction and
			// is not closed here.
			DbUtils.close(rs, stmt);
		}
		return noOfProducts;
	}
}
