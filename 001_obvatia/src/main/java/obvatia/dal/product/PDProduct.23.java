package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements
        IPDProduct {

    private IPDLanguage pdLanguage;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Formats a value for the weekly export. Null gives an empty string. For a number, the decimal
     * separator (comma or dot) becomes a dot, so "1,5" with "," gives "1.5". Otherwise every
     * occurrence of the separator is removed, so "a;b" with ";" gives "ab". Surrounding whitespace
     * is always trimmed.
     */
    private String fmtForWeeklyExport(final String stringToFormat, final String dcfSeparator, final boolean isNumber) {

        if (stringToFormat == null) {
            return "";
        }

        if (isNumber) {
            // The comma and dot branches give the same result. Any other separator on a number
            // falls through and is stripped, as for text.
            if (",".equals(dcfSeparator)) {
                return stringToFormat.trim().replace(dcfSeparator, ".");
            } else if (".".equals(dcfSeparator)) {
                return stringToFormat.trim().replace(dcfSeparator, ".");
            }
        }

        return stringToFormat.trim().replace(dcfSeparator, "");
    }

    @Override
    public ArrayList getPricesPerProduct(final PreparedStatement pstmtStrPrice, final PreparedStatement pstmtStrPrice1,
                                         final long prodId) throws ServerArchipelException {
        ResultSet rs = null;
        final ArrayList pricePerProduct = new ArrayList();

        try {
            // First add the price from the product's own supplier
            pstmtStrPrice.setLong(3, prodId);
            rs = pstmtStrPrice.executeQuery();
            // Only the first row counts, so the statement's ORDER BY on the size sequence decides
            // which own-supplier price is used.
            if (rs.next()) {
                pricePerProduct.add(Double.valueOf(rs.getDouble(1)));
            } else {
                pricePerProduct.add(Double.valueOf(0));
            }

            // Then look for prices from other suppliers
            pstmtStrPrice1.setLong(3, prodId);
            // The first result set is closed before the second query runs on the other statement,
            // so only one is open at a time.
            DbUtils.close(rs);
            rs = pstmtStrPrice1.executeQuery();

            int idx = 0;
            // The idx check stops after two rows and ignores any further prices.
            while (rs.next() && idx < 2) {
                pricePerProduct.add(Double.valueOf(rs.getDouble(1)));
                idx++;
            }

            // Fill with zeros
            while (idx < 2) {
                pricePerProduct.add(Double.valueOf(0));
                idx++;
            }

        } catch (final Exception e) {
            // On error the list may be partial, with fewer than three entries.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
            } catch (final Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return pricePerProduct;
    }

    @Override
    public ArrayList getProductsForProteusExport(final String minProduct, final String maxProduct, final int select,
                                                 final boolean filterActive) throws ServerArchipelException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PreparedStatement pstmtStrPrice = null;
        PreparedStatement pstmtStrPrice1 = null;
        ArrayList products = null;

        try {
            final Date today = new Date(System.currentTimeMillis());
            final long sizestar_id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
            final Language languageFIN = pdLanguage.getLanguageForCode("FI_FI");
            final Language languageSVE = pdLanguage.getLanguageForCode("SV_SE");
            String descriptionFIN = null;
            String descriptionSVE = null;
            final long languageID = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
            final Language currentLanguage = new Language();
            currentLanguage.setID(languageID);
            genericLoadInfo(currentLanguage);

            final Connection conn = Transaction.getConnection();
            String strSQL =
                    " select p.product_id, p.code, ";

            // The Finnish and Swedish description columns are in the SELECT only when the language
            // exists. A null descriptionFIN or descriptionSVE marks that its column is present.
            // The row reader relies on this to keep its column positions aligned.
            if (languageFIN != null) {
                strSQL += getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageFIN.getID()))
                        + ", ";
            } else {
                descriptionFIN = "";
            }

            if (languageSVE != null) {
                strSQL += getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageSVE.getID()))
                        + ", ";
            } else {
                descriptionSVE = "";
            }

            strSQL +=
                    "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "
                            +   languageID + " ),      p.exportdate, p.active, ru.code, p.theoreticalweight, p.eannumber, pg.code, wc.code,     coalesce((select t.code from turnovergroup t where t.turnovergroup_id = p.washturnovergroup_id),               (select t.code from turnovergroup t where t.turnovergroup_id = pg.washturnovergroup_id )),       pr.code            ,  (select tg.taxrate  from producttax pt , taxgroup tg  where pt.product_id = p.product_id and pt.country_id = ?"
                            +   " and tg.taxgroup_id = pt.taxgroup_id)   ,  (select tg.taxrate from productgrouptax pgt , taxgroup tg  where pgt.productgroup_id = p.productgroup_id and pgt.country_id = ?"
                            +   " and tg.taxgroup_id = pgt.taxgroup_id)   "
                            +   "from product p left outer join  weighingcategory wc on p.weighingcategory_id = wc.weighingcategory_id , product pr , registrationunit ru, productgroup pg  where p.parentproduct_id = pr.product_id and        p.registrationunit_id = ru.registrationunit_id and        p.productgroup_id = pg.productgroup_id and        p.typeofmerchandise in (1,2,3)";

            if ((minProduct != null) && (maxProduct != null)) {
                strSQL += " and p.code >= ? and p.code <= ? ";
            }

            if (select == 2) {
                // A null export date is mapped to 01/01/0001, so null and that sentinel date both
                // count as never exported.
                strSQL += " and nvl(p.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
            } else if (select == 3) {
                strSQL += " and ( nvl(p.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or p.exportdate < p.timestamp) ";
            }
            if (filterActive) {
                // add condition to the SQL statement
                strSQL += " and p.active = 'Y' ";
            }

            pstmt = conn.prepareStatement(strSQL);
            // Parameters 1 and 2 are the country for the product tax and product-group tax
            // sub-selects. They must stay first because the code-range parameters are numbered
            // from 3.
            pstmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
            pstmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());

            int idx = 3;
            if ((minProduct != null) && (maxProduct != null)) {
                pstmt.setString(idx++, minProduct);
                pstmt.setString(idx++, maxProduct);
            }
            rs = pstmt.executeQuery();

            pstmtStrPrice = conn.prepareStatement(" select spp.purchaseprice from \n      product p, supplier s, supplierproduct sp, sizedefinition sd, productsize ps ,\n      supplierproductprice spp,  productsizepersupproduct pspsp  where \n      p.supplier_id = s.supplier_id and sp.supplier_id = s.supplier_id   and \n      pspsp.supplierproduct_id = sp.supplierproduct_id and  \n      pspsp.product_id = p.product_id and  \n      pspsp.sizedefinition_id = ps.sizedefinition_id and        ps.sizedefinition_id = sd.sizedefinition_id and \n      ps.product_id = p.product_id and \n      sd.sizedefinition_id <> ? and spp.startdate <= ? and \n      spp.supplierproduct_id = sp.supplierproduct_id  and \n      p.product_id = ?  and spp.purchaseprice <> 0    \n       order by ps.sequencenumber asc ");

            // Parameters 1 and 2 are bound once here for all rows. getPricesPerProduct only
            // rebinds the product id at position 3.
            pstmtStrPrice.setLong(1, sizestar_id);
            pstmtStrPrice.setDate(2, today);

            pstmtStrPrice1 = conn.prepareStatement(" select spp.purchaseprice from        product p, supplierproduct sp, sizedefinition sd, productsize ps ,       supplierproductprice spp,  productsizepersupproduct pspsp   where \n       ps.sizedefinition_id = sd.sizedefinition_id and \n       pspsp.supplierproduct_id = sp.supplierproduct_id and  \n       pspsp.product_id = p.product_id and  \n       pspsp.sizedefinition_id = ps.sizedefinition_id and         ps.product_id = p.product_id and sp.supplier_id <> p.supplier_id and\n       sd.sizedefinition_id <> ? and spp.startdate <= ?  and \n       spp.supplierproduct_id = sp.supplierproduct_id and p.product_id = ? and spp.purchaseprice <> 0  ");

            pstmtStrPrice1.setLong(1, sizestar_id);
            pstmtStrPrice1.setDate(2, today);

            products = new ArrayList();
            Product product = null;
            while (rs.next()) {
               idx = 1;
               product = new Product(rs.getLong(idx++));
               product.setCode(rs.getString(idx++));
               if (descriptionFIN == null) {
                  product.addDescription(new DescriptionObject(
                     'X', languageFIN, rs.getString(idx++)));
               } else {
                  product.addDescription(new DescriptionObject(
                     'X', languageFIN, descriptionFIN));
               }

               if (descriptionSVE == null) {
                  product.addDescription(new DescriptionObject(
                     'X', languageSVE, rs.getString(idx++)));
               } else {
                  product.addDescription(new DescriptionObject(
                     'X', languageSVE, descriptionSVE));
               }

               product.addDescription(new DescriptionObject(
                  'X', currentLanguage, rs.getString(idx++)));

               final Timestamp exportDate = rs.getTimestamp(idx++);
               // rs.wasNull() applies to the column just read, the export date, so a SQL null
               // becomes a Java null.
               product.setExportDate(rs.wasNull() ? null : exportDate);

               product.setActive("Y".equals(rs.getString(idx++))); //Product active

               //Registration unit
               product.setRegistrationUnit(new RegistrationUnit());
               product.getRegistrationUnit().setCode(rs.getString(idx++));

               product.setTheoreticalWeight(rs.getDouble(idx++));

               // The column index is kept so the EAN can be read twice: once as text to detect
               // null, then as a number.
               final int eanIdx = idx++;
               if (rs.getString(eanIdx) != null) {
                  product.setEANNumber(rs.getLong(eanIdx));
               } else {
                  // A missing EAN is exported as this fixed value rather than 0.
                  product.setEANNumber(1111111L);
               }

               //Product group
               product.setProductGroup(new ProductGroup());
               product.getProductGroup().setCode(rs.getString(idx++));

               //Weighing category
               product.setWeighingCategory(new WeighingCategory());
               product.getWeighingCategory().setCode(rs.getString(idx++));

               //Product Wash TG group
               product.setWashTurnoverGroup(new TurnoverGroup());
               product.getWashTurnoverGroup().setCode(rs.getString(idx++));

               //Parent product code
               product.setParentProduct(new Product());
               // The query joins every product to a parent row. A product that is its own parent
               // is exported with no parent code.
               final String parentCode = rs.getString(idx++);
               if (parentCode.equals(product.getCode())) {
                  product.getParentProduct().setCode(null);
               } else {
                  product.getParentProduct().setCode(parentCode);
               }
               //Exchange method(VAT)
               int taxRate = rs.getInt(idx++);
               if (!rs.wasNull()) {
                  product.setExchangeMethod(taxRate);
               } else {
                  taxRate = rs.getInt(idx++);
                  if (!rs.wasNull()) {
                     product.setExchangeMethod(taxRate);
                  } else {
                     product.setExchangeMethod(0);
                  }
               }

               // The three supplier prices from getPricesPerProduct are stored as the product's
               // modification groups.
               product.setAllModificationGroups(getPricesPerProduct(
                  pstmtStrPrice, pstmtStrPrice1, product.getID()));

               products.add(product);
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
               DbUtils.close(rs, pstmt);
               if (pstmtStrPrice != null) {
                  pstmtStrPrice.close();
               }
               if (pstmtStrPrice1 != null) {
                  pstmtStrPrice1.close();
               }
            } catch (final Exception e) {
               ExceptionHandlerServer.handle(e);
            }
        }
        return products;
     }

   @Override
   public void updateExportDate(final long productID) throws ServerArchipelException {

      final Connection conn = Transaction.getConnection();
      PreparedStatement pstmt = null ;
      final long sysUserID = getSession().getSysUserProfile().getID();
      final Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

      try {
         String sqlStatement = "UPDATE product SET exportdate = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE PRODUCT_ID = ? ";

         pstmt = conn.prepareStatement(sqlStatement);

         int index = 1;
         pstmt.setTimestamp(index++, timeStamp);
         pstmt.setLong(index++, sysUserID);
         pstmt.setTimestamp(index++, timeStamp);
         pstmt.setLong(index++, productID);

         pstmt.executeUpdate();
      } catch (final Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(pstmt);
      }

   }

   @Override
   public ArrayList getProductsForExportToIndaut(final long languageId) throws ServerArchipelException {
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      final ArrayList al = new ArrayList();
      Product pr = null ;
      ProductGroup productgroup = null;
      RegistrationUnit ru = null ;

      try {

         final Connection conn = Transaction.getConnection();
         String sqlStatement = "select pr.product_id, pr.code , ( select product_desc.description \n\t                                                     from product_desc \n\t\t                                                   where product_desc.language_id= ? and\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tpr.product_id=product_desc.product_id ) \n,\t\t\t\t\t\t\t\t\t\t\t\t\t\t pg.code, pr.packingsequence,\n      \t\t\t\t\t\t\t\t\t\t\t pr.occupancyrelated, r.code, pr.theoreticalweight\n\t\t\t\t\t\t\t\t\t\tfrom product pr , productgroup pg, registrationunit r \n\t\t\t\t\t\t\t\t\t\twhere pr.productgroup_id=pg.productgroup_id\n\t\t\t\t\t\t\t\t\t\t\t\t\tand r.registrationunit_id=pr.registrationunit_id";

         pstmt = conn.prepareStatement(sqlStatement);

         pstmt.setLong(1, languageId);

         rs = pstmt.executeQuery();

         while (rs.next()) {
               int idx = 1;
               pr = new Product(rs.getLong(idx++));
               pr.setCode(rs.getString(idx++));
               pr.setShortDescription(rs.getString(idx++));
               // A product without a description gets a single space instead of null.
               if (rs.wasNull()) {
                  pr.setShortDescription(" ");
               }

               productgroup = new ProductGroup();
               productgroup.setCode(rs.getString(idx++));
               pr.setProductGroup(productgroup);

               pr.setPackingSequence(rs.getInt(idx++));
               pr.setOccupancyRelated("Y".equals(rs.getString(idx++)));

               ru = new RegistrationUnit();
               ru.setCode(rs.getString(idx++));
               pr.setRegistrationUnit(ru);
               pr.setTheoreticalWeight(rs.getDouble(idx++));

               al.add(pr);
         }

      } catch (final Exception e) {
         ExceptionHandlerServer.handleWithLogOnly(e, "");
      } finally {
         DbUtils.close(rs, pstmt);
      }

      return al;
   }

	@Override
	public ArrayList getAllProductsMinimalInfo(final SelectionCriteria criteria) throws ServerArchipelException {
		return getAllProductsMinimalInfo(criteria, -1);
	}

	/**
	 * Returns null, not an empty list, when any exception occurs. Pass -1 as buID to skip the
	 * business-unit restriction.
	 */
	public ArrayList getAllProductsMinimalInfo(final SelectionCriteria criteria, final long buID) throws ServerArchipelException {

		final Connection conn = Transaction.getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList al = null;
      Product product = new Product();
      final Language crtLanguage = getSession().getCurrentLanguage();
      final long languageID = crtLanguage.getID();
      final String crtLanguageID = String.valueOf(languageID);
      WeighingCategory wc = null;
      ProductGroup pg = null;

      try {
         int numberOfConditions;
         // from here we will build the 'SQL string'
         String strSQL = " SELECT PRODUCT.PRODUCT_ID,  PRODUCT.CODE, PRODUCT.TYPEOFMERCHANDISE,  PRODUCT.UNIQUEPOOLITEM, "
             + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + ", "
             + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + " ,PRODUCT.RECORDPASSIVESTOCK FROM PRODUCT ";

				// "0 = 0" lets every later condition be appended with " and " without checking
				// whether a WHERE already exists.
				String sqlWhere = " WHERE 0 = 0 ";
				// from 'SelectionCriteria' we will get the 'WHERE string'
				final String whereClause = getSQLWhere(criteria);

				if (whereClause != null) {
					sqlWhere += " and " +  whereClause;
				}
				if (buID != -1) {
				   sqlWhere += " and exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg " +
				   		" where BUSINESSUNIT_ID = ? and  BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID " +
				   		"and  pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
				}

				// compose the final string
				strSQL += sqlWhere;
				strSQL = strSQL.concat(" ORDER BY PRODUCT.CODE ");

				pstmt = conn.prepareStatement(strSQL);

				// bind the variables of the prepared statement
				numberOfConditions = 0;
				// The criteria placeholders come first in the SQL, so the business-unit
				// placeholder is bound at the next position. For example, with 3 criteria
				// conditions it is parameter 4.
				if (whereClause != null) {
					doBindVariables(pstmt, criteria);
					if (criteria != null)
						numberOfConditions = criteria.getNoConditions();
				}
				if (buID!=-1) {
				    numberOfConditions++;
					pstmt.setLong(numberOfConditions, buID);
				}
				rs = pstmt.executeQuery();
				// The fetch size is only an initial capacity hint. The list grows as rows are
				// read.
				al = new ArrayList(rs.getFetchSize());
				while (rs.next()) {
               int idx = 1;
               final long id = rs.getLong(idx++);
               product = new Product(id);
               product.setCode(rs.getString(idx++));
               product.setTypeOfMerchandise(rs.getInt(idx++));
               product.setUniquePoolItem("Y".equals(rs.getString(idx++)));
               product.addDescription(new DescriptionObject('X', crtLanguage,
                   rs.getString(idx++)));
               product.addLongDescription(new DescriptionObject('X',
                   crtLanguage, rs.getString(idx++)));
					 product.setRecordPassiveStock("Y".equals(rs.getString(idx++)));
					al.add(product);
				}
			} catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
			} finally {
				DbUtils.close(rs,pstmt);
			}
		return al;
	}

    @Override
    public ArrayList<Product> getAllCustomerProductsForWeb(final long customerID,final int productType, final WebLanguagesDTO languages)
            throws ServerArchipelException {
        final Connection conn = Transaction.getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ArrayList<Product> al = null;
        Product product = null;
        //check if the system settings param is true or false
        final boolean showLongProductDesc = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");

        try {

            String strSQL =  " SELECT distinct p.product_id, p.code, \n"
                    + " COALESCE(plpc.customdescription,  "  + getProductDescription(showLongProductDesc, "P.PRODUCT_ID", "PRODUCT")
                    + ") descr"
                    +" FROM product p, productlistpercustomer plpc "
                    + " WHERE p.product_id = plpc.product_id "
                    + "       AND p.typeofmerchandise = ? "
                    + "       AND plpc.customer_id = ? "
                    + " ORDER BY descr";

            pstmt = conn.prepareStatement(strSQL);

            int idx = 1;
            // The two language ids are bound before the type and customer. They follow the
            // placeholder order of the description sub-select, which comes first in the SQL:
            // web-user language first, then plant language.
            pstmt.setLong(idx++, languages.getWebUserLanguageID());
            pstmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            pstmt.setInt(idx++, productType);
            pstmt.setLong(idx++, customerID);
            rs = pstmt.executeQuery();

            al = new ArrayList<Product>(rs.getFetchSize());

            while (rs.next()) {
                idx = 1;
                product = new Product(rs.getLong(idx++));
                product.setCode(rs.getString(idx++));
                // The description is stored without a language, because it may come from the
                // customer text or either language.
                product.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
                al.add(product);
            }
        } catch (final Exception e) {
            // After an error the method returns null if the query never ran, otherwise the rows
            // read so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, pstmt);
        }
        return al;
    }
}
