package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Color;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.ors.DTOProductLotNumberDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {
   private IPDSizeDefinition pdSizeDefinition;
   private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

   /**
    * Dettagli di un lotto di un prodotto.<br>
    *
    * @param receivedOrUsed 1 per le ricezioni in magazzino del lotto, 2 per i pacchi che contengono il lotto
    */
   @Override
   public final ArrayList getCollectionForProductLotNumberDetails(final long businessUnitID, final long productID, final String lotNumber, final long sizeDefinitionID, final int receivedOrUsed) throws ServerArchipelException {
      final ArrayList collection = new ArrayList<>();

      Connection con = Transaction.getConnection();

      PreparedStatement stmt = null, stmtSupplier1 = null, stmtSupplier2 = null;
      ResultSet rs = null, rsSupplier = null;
      String sqlStatement = null, sqlStatementSupplier1 = null, sqlStatementSupplier2 = null;
      // The value of receivedOrUsed selects the query, the parameter binding and the row mapping
      // below; only 1 and 2 are handled, so any other value leaves sqlStatement null,
      // prepareStatement fails, the exception goes to the handler and an empty list is returned.
      if (receivedOrUsed == 1) {
         // Ricezioni in magazzino del lotto, le più recenti in alto.
         sqlStatement =
                  "select rsh.receivedate,\n" +
                           "       rsh.quantity,\n" +
                           "       stk.code,\n" +
                           "       stk.name,\n" +
                           "       rsh.rowcode,\n" +
                           "       rsh.locationcode,\n" +
                           "       ssu.username,\n" +
                           "       rsh.timestamp,\n" +
                           "       rsh.purchaseordernumber,\n" +
                           "       rsh.customer_link_id,\n" + // index 10
                           "       rsh.customerowned,\n" + // index 11
                           "       rsh.stockroom_id\n" + // index 12
                           "       from receiveinstockhistory rsh,\n" +
                           "       stockroom stk, systemuser ssu\n" +
                           "       where rsh.processbusinessunit_id = ?\n" +
                           "       and rsh.product_link_id = ?\n" +
                           "       and rsh.sizedefinition_link_id = ?\n" +
                           "       and upper(rsh.lotnumber) = upper(?)\n" +
                           "       and rsh.stockroom_id = stk.stockroom_id\n" +
                           "       and rsh.systemuser_id = ssu.systemuser_id\n" +
                           "       order by rsh.receivedate desc";
      } else if (receivedOrUsed == 2) {
         // Pacchi che contengono il lotto del prodotto, i più recenti in alto.
         sqlStatement
                 = "select vuorp.assembletimestamp,\n"
                 + "       c.customernumber,\n"
                 + "       c.name,\n"
                 + "       vuorp.primaryid,\n"
                 + "       vuorp.chargenumber,\n"
                 + "       upc.remark,\n"
                 + "       upc.packsequence,\n"
                 + "       uop.deliverytimestamp,\n"
                 + "       s.code,\n"
                 + getCFsDescriptionSubSelect("vuorp.status_id", "status", "?")
                 + ",        e.employeenumber,\n"
                 + "       e.name,\n"
                 + "       ste.code,\n"
                 + "       ste.description,\n"
                 + "       p.code,\n"
                 + getCFsDescriptionSubSelect("vuorp.product_id", "product", "?")
                 + ",        upc.qtynonunique,\n"
                 + "       pkn.notenumber\n"
                 + "  from uniqueorpackcontents upc,\n"
                 + "       v_uniqueorpack       vuorp left outer join customer c on vuorp.customer_id = c.customer_id\n"
                 + "                                  left outer join sterilizer ste on vuorp.sterilizer_id = ste.sterilizer_id\n"
                 + "                                  left outer join packingnote pkn on vuorp.packingnote_id = pkn.packingnote_id,\n"
                 + "       employee             e,\n"
                 + "       uniqueorpack         uop,\n"
                 + "       status               s,\n"
                 + "       product              p\n"
                 + " where vuorp.uniqueitem_id = uop.uniqueitem_id\n"
                 + "   and vuorp.uniqueitem_id = upc.uniqueitem_id\n"
                 + "   and vuorp.assembleemployee_id = e.employee_id\n"
                 + "   and vuorp.status_id = s.status_id\n"
                 + "   and vuorp.product_id = p.product_id\n"
                 + "   and upc.product_id = ?\n"
                 + "   and upc.sizedefinition_id = ?\n"
                 + "   and upper(upc.lotnumber) = upper(?)\n"
                 + " order by vuorp.assembletimestamp desc\n";
      }
      sqlStatementSupplier1
              = "select SPL.SUPPLIERNUMBER, SPL.NAME\n"
              + "  from SUPPLIER SPL, PURCHASEORDERHEADER POH\n"
              + " where SPL.SUPPLIER_ID = POH.SUPPLIER_ID\n"
              + "   and POH.BUSINESSUNIT_ID = ?\n"
              + "   and POH.PURCHASEORDERNUMBER = ?";
      sqlStatementSupplier2
              = "select SPL.SUPPLIERNUMBER, SPL.NAME\n"
              + "  from SUPPLIER SPL, STOCKDEFINITIONPERITEM STKI\n"
              + " where STKI.STOCKROOM_ID = ?\n"
              + "   and STKI.PRODUCT_ID = ?\n"
              + "   and STKI.SIZEDEFINITION_ID = ?\n"
              + "   and STKI.CUSTOMER_ID = ?\n"
              + "   and UPPER(STKI.CUSTOMEROWNED) = UPPER(?)";
      try {
         stmt = con.prepareStatement(sqlStatement);
         stmtSupplier1 = con.prepareStatement(sqlStatementSupplier1);
         stmtSupplier2 = con.prepareStatement(sqlStatementSupplier2);

         int index = 1;
         if (receivedOrUsed == 1) {
            stmt.setLong(index++, businessUnitID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setString(index++, lotNumber);
         } else if (receivedOrUsed == 2) {
            // Both language parameters come first because the two description sub-selects sit in
            // the select list, before the where-clause placeholders for product, size and lot
            // number.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setString(index++, lotNumber);
         }

         DTOProductLotNumberDetails dto = null;
         rs = stmt.executeQuery();
         while (rs.next()) {
            dto = new DTOProductLotNumberDetails();
            if (receivedOrUsed == 1) {
               dto.setDate(rs.getDate(1));
               dto.setQuantity(rs.getInt(2));
               dto.setStockRoomCode(rs.getString(3));
               dto.setStockRoomName(rs.getString(4));
               dto.setRowCode(rs.getString(5));
               dto.setLocationCode(rs.getString(6));
               dto.setUsername(rs.getString(7));
               dto.setTimestamp(rs.getTimestamp(8));
               // A null purchase order number reads as 0 from getInt, so wasNull is checked
               // straight after this read, before any other column is read, to decide which
               // supplier query applies.
               int poNumber = rs.getInt(9);
               if (!rs.wasNull()) {
                  stmtSupplier1.setLong(1, businessUnitID);
                  stmtSupplier1.setInt(2, poNumber);
                  // The previous supplier result set is closed before the statement is re-executed
                  // for this row, so that only one supplier cursor stays open at a time inside the
                  // loop.
                  DbUtils.close(rsSupplier);
                  rsSupplier = stmtSupplier1.executeQuery();
               } else {
                  // Senza ordine d'acquisto il fornitore si ricava dalla definizione di stock dell'articolo.
                  long stockRoomID = rs.getLong(12);
                  long customerID = rs.getLong(10);
                  String custOwned = rs.getString(11);
                  stmtSupplier2.setLong(1, stockRoomID);
                  stmtSupplier2.setLong(2, productID);
                  stmtSupplier2.setLong(3, sizeDefinitionID);
                  stmtSupplier2.setLong(4, customerID);
                  stmtSupplier2.setString(5, custOwned);
                  DbUtils.close(rsSupplier);
                  rsSupplier = stmtSupplier2.executeQuery();
               }
               // When no supplier row matches, supplier number and name are left unset on the DTO,
               // and the row is still added.
               if (rsSupplier.next()) {
                  dto.setSupplierNumber(rsSupplier.getInt(1));
                  dto.setSupplierName(rsSupplier.getString(2));
               }
            } else if (receivedOrUsed == 2) {
               dto.setTimestamp(rs.getTimestamp(1));
               int custNo = rs.getInt(2);
               // A missing customer from the outer join is stored as -1 instead of 0, so callers
               // can tell it apart from a real customer number.
               if (rs.wasNull()) {
                  dto.setCustomerNumber(-1);
               } else {
                  dto.setCustomerNumber(custNo);
               }
               String custName = rs.getString(3);
               if (rs.wasNull()) {
                  dto.setCustomerName(null);
               } else {
                  dto.setCustomerName(custName);
               }
               dto.setPrimaryID(rs.getString(4));
               dto.setChargeNumber(rs.getString(5));
               dto.setRemark(rs.getString(6));
               dto.setPackSequence(rs.getInt(7));
               dto.setDeliveryTimestamp(rs.getTimestamp(8));
               dto.setStatusCode(rs.getString(9));
               dto.setStatusDescription(rs.getString(10));
               dto.setEmployeeNumber(rs.getInt(11));
               dto.setEmployeeName(rs.getString(12));
               dto.setSterilizerCode(rs.getString(13));
               dto.setSterilizerDescription(rs.getString(14));
               dto.setProductCode(rs.getString(15));
               dto.setProductDescription(rs.getString(16));
               dto.setQuantity(rs.getInt(17));
               // A null packing note from the outer join reads as 0 here, because getLong gives 0
               // for SQL null and wasNull is not checked.
               dto.setNoteNumber(rs.getLong(18));
            }
            collection.add(dto);
         }
      } catch (Exception e) {
         // Errors are passed to the handler and whatever rows were added before the failure are
         // still returned, whereas the web method below returns null on error.
         ExceptionHandlerServer.handle(e);
      } finally {
         // Both supplier statements are closed even when receivedOrUsed is 1 and only one of them
         // ran, or when only some were prepared.
         DbUtils.close(rs, stmt);
         DbUtils.close(rsSupplier);
         DbUtils.close(stmtSupplier1);
         DbUtils.close(stmtSupplier2);
      }
      return collection;
   }

   /**
    * Articoli residenziali del cliente per il web.
    *
    * @param customerID
    * @return
    * @throws ServerArchipelException
    */
   @Override
   public final ArrayList<Product> getResidentialItemsForWeb(long customerID, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {

      Connection con = Transaction.getConnection();

      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<Product> al = null;
      Product product = null;
      Date today = new Date(System.currentTimeMillis());

      // The wildcard size id is fetched once before the query so each row can be compared against
      // it without another lookup.
      final long sizeStarID = this.pdSizeDefinition.getSizeStarID();

      boolean showLongProductDescription;
      try {
         // If the setting cannot be read, the short product description is used.
         showLongProductDescription = this.systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
      } catch (Exception ex) {
         showLongProductDescription = false;
      }

      try {
         // PLPC.CUSTOMDESCRIPTION wins over the product description through COALESCE. The select
         // list holds two language-dependent sub-selects, each taking a user language and a plant
         // language parameter, so four language binds come before the customer id.
         String sqlStatement
                 = "select distinct P.PRODUCT_ID,\n"
                 + "                P.CODE,\n"
                 + "       COALESCE(PLPC.CUSTOMDESCRIPTION, \n"
                 + getProductDescription(showLongProductDescription, "P.PRODUCT_ID", "PRODUCT")
                 + ") DESCR, "
                 + "\n                P.WASHINGPROCESS_ID,"
                 + "\n                P.COLOR_ID,"
                 + "\n                PLPC.SIZEDEFINITION_ID,\n"
                 + getCFsDescriptionSubSelectForWeb("P.WASHINGPROCESS_ID", "WASHINGPROCESS")
                 + ",\n                (select WS.CODE\n                   from WASHINGPROCESS WS\n                  where WS.WASHINGPROCESS_ID = P.WASHINGPROCESS_ID)"
                 + "\n  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, CUSTOMERRESIDENTIALSETTINGS C\n"
                 + " where PLPC.PRODUCT_ID = P.PRODUCT_ID\n"
                 + "\t\tand PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n"
                 + "   and PLPC.CUSTOMER_ID = ?\n"
                 + "   and P.TYPEOFMERCHANDISE = ?\n"
                 + "   and PLPC.DATEACTIVE <= ?\n"
                 + "   and PLPC.DATEINACTIVE > ?\n"
                 + "   and (C.CLIENTFILTERASSIGNPRODUCT <> ?\n"
                 + "       or exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC1\n"
                 + "                     where PLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID\n"
                 + "                       and PLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n"
                 + "                       and ? between PLPC1.DATEACTIVE and PLPC1.DATEINACTIVE\n"
                 + "                       and PLPC1.CLIENTFILTERSTANDARD = ?))\n";

         // Sorting uses the DESCR alias, so rows follow the description shown, custom or standard,
         // rather than the product code.
         sqlStatement += " order by descr\n";

         stmt = con.prepareStatement(sqlStatement);
         int idx = 1;
         // These four binds must stay in the same order as the description sub-selects in the
         // select list: user language, then plant language, for the product first and then for the
         // washing process.
         stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
         stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());

         stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
         stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());

         stmt.setLong(idx++, customerID);
         // The merchandise type is bound as the literal 5.
         stmt.setInt(idx++, 5);
         // A listing is active when DATEACTIVE is on or before today and DATEINACTIVE is strictly
         // after today. The exists clause uses BETWEEN, which also includes the inactive date
         // itself.
         stmt.setDate(idx++, today);
         stmt.setDate(idx++, today);
         // Products pass the filter when the customer's CLIENTFILTERASSIGNPRODUCT differs from 2,
         // or when a current listing for the same product has CLIENTFILTERSTANDARD equal to 1,
         // which is bound below.
         stmt.setInt(idx++, 2);
         stmt.setDate(idx++, today);
         stmt.setInt(idx++, 1);

         rs = stmt.executeQuery();
         // getFetchSize is only a driver hint and may be 0; it serves as an initial capacity and
         // does not limit the number of rows.
         al = new ArrayList<>(rs.getFetchSize());

         while (rs.next()) {
            product = new Product(rs.getLong(1));
            product.setCode(rs.getString(2));
            // 'X' and a null second argument are passed to every DescriptionObject in this method,
            // for both product and washing process descriptions.
            product.addDescription(new DescriptionObject('X', null, rs.getString(3)));
            product.setWashingProcess(new WashingProcess(rs.getLong(4)));
            product.setColor(new Color(rs.getLong(5)));

            // Check speciale per la taglia jolly.
            long sizeID = rs.getLong(6);
            // A row whose size is the wildcard is marked as a special size and gets no SizeType,
            // so later code must check the special-size flag before reading the size type.
            if (sizeID == sizeStarID) {
               product.setSpecialSize(true);
            } else {
               product.setSizeType(new SizeType(sizeID));
            }

            // Descrizione e codice del processo di lavaggio.
            product.getWashingProcess().addDescription(new DescriptionObject('X', null, rs.getString(7)));
            product.getWashingProcess().setCode(rs.getString(8));

            al.add(product);
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         // On any error the method returns null, not an empty list, so callers must handle null.
         al = null;
      } finally {
         DbUtils.close(rs, stmt);
      }

      return al;
   }

   /**
    * Maps a column index to the SQL expression used for it. Indexes 73 to 79 and anything above 80
    * give an empty string, so callers must not place that result in SQL unchecked.
    */
   @Override
   public String getDBColumnNameByIndex(int index) {
      switch (index) {
         case 0:
            return "PRODUCT.CODE";
         case 1:
            // The current session language id is put into the sub-select as literal text instead
            // of a bind parameter, so the expression can be used on its own, for example in an
            // order-by clause.
            return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 2:
            return "PRODUCTGROUP.CODE";
         case 3:
            return getCFsDescriptionSubSelect("PRODUCT.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 4:
            return "PRODUCT.PACKINGSEQUENCE";
         case 5:
            return "PRODUCT.PACK";
         case 6:
            return "PRODUCT.ACTIVE";
         case 7:
            return "PRODUCT.PACKINGAMOUNT";
         case 8:
            return "PRODUCT.GARMENTSET";
         case 9:
            return "PRODUCT.MODEL";
         case 10:
            return "PRODUCT.OCCUPANCYRELATED";
         case 11:
            return "PRODUCT.SPECIALSIZE";
         case 12:
            return "PRODUCT.VOLUMEUNITS";
         case 13:
            return "PRODUCT.THEORETICALWEIGHT";
         case 14:
            return "PRODUCT.LEGACYPRODUCTCODE";
         case 15:
            return "PRODUCT.SYSTEMUSER_ID";
         case 16:
            return "PRODUCT.TIMESTAMP";
         case 17:
            return "FABRIC.CODE";
         case 18:
            return getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 19:
            return "COLOR.CODE";
         case 20:
            return getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 21:
            return "SUPPLIER.SUPPLIERNUMBER";
         case 22:
            return "SUPPLIER.NAME";
         case 23:
            return "SIZETYPE.CODE";
         case 24:
            return getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 25:
            return "WASHINGPROCESS.CODE";
         case 26:
            return getCFsDescriptionSubSelect("PRODUCT.WASHINGPROCESS_ID", "WASHINGPROCESS", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 27:
            return "WEIGHINGCATEGORY.CODE";
         case 28:
            return getCFsDescriptionSubSelect("PRODUCT.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 29:
            // a and pdm, provgr and S are table aliases; the query that uses this mapping must
            // define them.
            return "a.CODE";
         case 30:
            return getCFsDescriptionSubSelect("PRODUCT.PARENTPRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 31:
            return "REGISTRATIONUNIT.CODE";
         case 32:
            return getCFsDescriptionSubSelect("PRODUCT.REGISTRATIONUNIT_ID", "REGISTRATIONUNIT", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 33:
            return getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 34:
            return "PRODUCT.SHORTDESCRIPTION";
         case 35:
            return "PRODUCT.TYPEOFMERCHANDISE";
         case 36:
            return "PRODUCT.MAXWASHES";
         case 37:
            return "PRODUCT.PUTUPTYPE";
         case 38:
            return "PRODUCT.SOILCOUNTMETHOD";
         case 39:
            return "PRODUCT.RECORDPASSIVESTOCK";
         case 40:
            return "PRODUCT.EXCHANGEMETHOD";
         case 41:
            return "PRODUCT.UNIQUEPOOLITEM";
         case 42:
            return "FINISHINGCODE.FINISHINGCODE";
         case 43:
            return "TAXGROUP.CODE";
         case 44:
            return "TAXGROUP.DESCRIPTION";
         case 45:
            return "PRODUCTRANKING.RANKING";
         case 46:
            return "PRODUCT.SQUAREMETERS";
         case 47:
            return "PRODUCT.FULFILLMENTGROUP";
         case 48:
            return "PRODUCT.EANNUMBER";
         case 49:
            return "PRODUCT.STOREACTIVESTOCKLOCATION";
         case 50:
            return "MISPRODUCT.CODE";
         case 51:
            return "pdm.STORAGELINE";
         case 52:
            return "pdm.OVERFLOWLINE";
         case 53:
            return "pdm.OVERFLOWLINE2";
         case 54:
            return "pdm.CLEANLINE";
         case 55:
            return "pdm.AMBERWEIGHT";
         case 56:
            return "pdm.REDWEIGHT";
         case 57:
            return "pdm.OVERWEIGHT";
         case 58:
            return "pdm.DRYPROGRAM";
         case 59:
            return "PRODUCT.MAXCARTQTY";
         case 60:
            return "PRODUCT.OPTIMAFACTOR";
         case 61:
            return "provgr.PROVISIONGROUP_ID";
         case 62:
            return "S.CODE";
         case 63:
            return "S.NAME";
         case 64:
            return "PRODUCT.FIXEDSTOCKROOM";
         case 65:
            return "PRODUCT.PACKINGGROUP";
         case 66:
            return "PRODUCT.PACKINGPRODUCTTYPE";
         case 67:
            return "PRODUCT.MINAPPROVALQTY";
         case 68:
            return "PRODUCT.TOTALPACKWEIGHT";
         case 69:
            return "PRODUCT.PACKVOLUMEUNITS";
         case 70:
            // The flag is shown as 'Y' when it equals 1 and as 'N' for any other value, including
            // null.
            return "(case PRODUCT.MATERIALMAINTENANCEPROTECTION\r\n"
                    + "         when 1 then\r\n"
                    + "          'Y'\r\n"
                    + "         else\r\n"
                    + "          'N'\r\n"
                    + "       END)";
         case 71:
            return "PRODUCT.CUSTOMGARMENTCHARGE";
         case 72:
            return "PRODUCT.CLEANROOMBATCHPAIRSCAN";
         case 80:
            return "PRODUCT.UHFTAGGED";
         default:
            return "";
      }
   }
}
