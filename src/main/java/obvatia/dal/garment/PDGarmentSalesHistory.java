package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.SalesWearer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.VGarmentSalesHistory;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDGarmentSalesHistory extends PersistenceDelegate<GarmentSalesHistory> implements IPDGarmentSalesHistory {

   private IPDCostCenter pdCostCenter;
   private IPDInvoiceHeader pdInvoiceHeader;
   private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  
   public PDGarmentSalesHistory() {
      // There are 34 placeholders. Their order must match the binding sequence in createOrStore
      // exactly, starting with the id.
      CREATE = "insert into GARMENTSALESHISTORY (garmentsaleshistory_id, processbusinessunit_id, invoicebusinessunit_id, customer_link_id, department_link_id, distributionpoint_link_id "
                + "      , weareremployment_link_id, product_link_id, sizedefinition_link_id, qualitygrade_id, uniqueitem_link_id, invoiceheader_id "
                + "      , salesdate, customerrelated, resvalpercentage, salesprice, status, year "
                + "      , week, day, currency_id, quantity, systemuser_id, timestamp "
                + "      , primaryid, amount, stockroom_id, workorderline_id, reasoncode_id, discountpercentage, packingnoteline_id, workorderlineemblem_id " 
                + ", saleswearer_id, invoiceline_id) values ("
                   + getParams(34) + ")";

      // The id placeholder comes last here, matching the extra bind that createOrStore adds only
      // for store.
      STORE = "update GARMENTSALESHISTORY set processbusinessunit_id = ?, invoicebusinessunit_id = ?, customer_link_id = ?, department_link_id = ?, "
                + "	distributionpoint_link_id = ?, weareremployment_link_id = ?, product_link_id = ?, sizedefinition_link_id = ?, qualitygrade_id = ?, uniqueitem_link_id = ?, "
                + "	invoiceheader_id = ?, salesdate = ?, customerrelated = ?, resvalpercentage = ?, salesprice = ?, status = ?, "
                + "	year = ?, week = ?, day = ?, currency_id = ?, quantity = ?, systemuser_id = ?, "
                + "	timestamp = ?, primaryid = ?, amount = ?, stockroom_id = ?, workorderline_id = ?, reasoncode_id = ?, discountpercentage = ?, packingnoteline_id = ?, workorderlineemblem_id =? "
                + ", saleswearer_id = ?, invoiceline_id = ? where garmentsaleshistory_id = ? ";

      // The column order is what loadInfo reads by position: amount is 26, stock room 27 and so on
      // up to invoice line 34.
      LOAD = "select garmentsaleshistory_id, processbusinessunit_id, invoicebusinessunit_id, customer_link_id, department_link_id, distributionpoint_link_id "
                   + "	, weareremployment_link_id, product_link_id, sizedefinition_link_id, qualitygrade_id, uniqueitem_link_id, invoiceheader_id "
                   + "	, salesdate, customerrelated, resvalpercentage, salesprice, status, year "
                   + "	, week, day, currency_id, quantity, systemuser_id, timestamp "
                   + "	, primaryid, amount, stockroom_id, workorderline_id, reasoncode_id, discountpercentage, packingnoteline_id, workorderlineemblem_id "
                   + "  " + " , saleswearer_id, invoiceline_id from GARMENTSALESHISTORY where garmentsaleshistory_id = ? ";
      REMOVE = "delete from GARMENTSALESHISTORY where garmentsaleshistory_id = ? ";
   }

   @SuppressWarnings("unchecked")
   @Override
   public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList garmentSalesHistories = null;
      try {
         String sqlStatement = "select GARMENTSALESHISTORY.GARMENTSALESHISTORY_ID, GARMENTSALESHISTORY.PROCESSBUSINESSUNIT_ID,"
                 + "GARMENTSALESHISTORY.INVOICEBUSINESSUNIT_ID, GARMENTSALESHISTORY.CUSTOMER_LINK_ID,"
                 + "GARMENTSALESHISTORY.DEPARTMENT_LINK_ID, GARMENTSALESHISTORY.DISTRIBUTIONPOINT_LINK_ID, "
                 + "GARMENTSALESHISTORY.WEAREREMPLOYMENT_LINK_ID,"
                 + "GARMENTSALESHISTORY.PRODUCT_LINK_ID, GARMENTSALESHISTORY.SIZEDEFINITION_LINK_ID, "
                 + "GARMENTSALESHISTORY.QUALITYGRADE_ID,"
                 + "GARMENTSALESHISTORY.UNIQUEITEM_LINK_ID, GARMENTSALESHISTORY.INVOICEHEADER_ID, "
                 + "GARMENTSALESHISTORY.SALESDATE, GARMENTSALESHISTORY.CUSTOMERRELATED, "
                 + "GARMENTSALESHISTORY.RESVALPERCENTAGE, GARMENTSALESHISTORY.SALESPRICE, "
                 + "GARMENTSALESHISTORY.STATUS, GARMENTSALESHISTORY.YEAR, GARMENTSALESHISTORY.WEEK,  "
                 + "GARMENTSALESHISTORY.DAY, GARMENTSALESHISTORY.CURRENCY_ID, GARMENTSALESHISTORY.QUANTITY,  "
                 + "GARMENTSALESHISTORY.SYSTEMUSER_ID, GARMENTSALESHISTORY.TIMESTAMP,GARMENTSALESHISTORY.PRIMARYID , "
                 + "WEAREREMPLOYMENT_LINK.WEARERNUMBER, WEAREREMPLOYMENT_LINK.WEARERSEARCHNAME,  "
                 + "CUSTOMER_LINK.CUSTOMERNUMBER, CUSTOMER_LINK.NAME, PRODUCT_LINK.CODE, "
                 + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_ID", "product")
                 + ", GARMENTSALESHISTORY.WORKORDERLINE_ID, WO.WORKORDERNUMBER, "
                 + "GARMENTSALESHISTORY.REASONCODE_ID, REASONCODE.CODE, "
                 + getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "REASONCODE")
                 + ", GARMENTSALESHISTORY.discountpercentage "
                 + ",WEAREREMPLOYMENT_LINK.DISTRIBUTIONPOINT_LINK_ID ,"
                 + "GARMENTSALESHISTORY.AMOUNT "
                 + "from GARMENTSALESHISTORY           "
                 + "left outer join WEAREREMPLOYMENT_LINK on "
                 + "GARMENTSALESHISTORY.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT_LINK.WEAREREMPLOYMENT_LINK_ID           "
                 + "left outer join INVOICEHEADER on GARMENTSALESHISTORY.INVOICEHEADER_ID = INVOICEHEADER.INVOICEHEADER_ID           "
                 + "left outer join (WORKORDERLINE WOL left outer join WORKORDER WO  on WO.WORKORDER_ID = WOL.WORKORDER_ID) on GARMENTSALESHISTORY.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID  "
                 + "left outer join REASONCODE on GARMENTSALESHISTORY.REASONCODE_ID = REASONCODE.REASONCODE_ID         "
                 + ", CUSTOMER_LINK, PRODUCT_LINK "
                 + "where GARMENTSALESHISTORY.CUSTOMER_LINK_ID = CUSTOMER_LINK.CUSTOMER_LINK_ID and        GARMENTSALESHISTORY.PRODUCT_LINK_ID = PRODUCT_LINK.PRODUCT_LINK_ID  "
                 + "AND (nvl(GARMENTSALESHISTORY.Workorderline_Id, 0) = 0 or (WO.ORIGIN <> 6 AND WO.ORIGIN <> 7))";
         String sqlWhere = getSQLWhere(sc);
         if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
         }
         stmt = con.prepareStatement(sqlStatement);
         // The two description sub-selects in the column list each take the language id. Their
         // placeholders come before the WHERE placeholders, which is why the criteria binding
         // starts at 3.
         stmt.setLong(1, getSession().getCurrentLanguage().getID());
         stmt.setLong(2, getSession().getCurrentLanguage().getID());
         if (sqlWhere != null) {
            doBindVariables(3, stmt, sc);
         }
         rs = stmt.executeQuery();
         // The driver's fetch size is only used as the initial list capacity. It does not limit
         // how many rows are read.
         garmentSalesHistories = new ArrayList(rs.getFetchSize());
         while (rs.next()) {
            long garmentSalesHistoryID = rs.getLong(1);
            GarmentSalesHistory garmentSalesHistory = new GarmentSalesHistory(garmentSalesHistoryID);

            long processBusinessUnitID = rs.getLong(2);
            if (rs.wasNull()) {
               garmentSalesHistory.setProcessBusinessUnit(null);
            } else {
               garmentSalesHistory.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitID));
            }
            long invoiceBusinessUnitID = rs.getLong(3);
            if (rs.wasNull()) {
               garmentSalesHistory.setInvoiceBusinessUnit(null);
            } else {
               garmentSalesHistory.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
            }
            long customerID = rs.getLong(4);
            if (rs.wasNull()) {
               garmentSalesHistory.setCustomer(null);
            } else {
               garmentSalesHistory.setCustomer(new Customer(customerID));
               garmentSalesHistory.getCustomer().setNumber(rs.getLong(28));
               garmentSalesHistory.getCustomer().setName(rs.getString(29));
            }
            long departmentID = rs.getLong(5);
            if (rs.wasNull()) {
               garmentSalesHistory.setDepartment(null);
            } else {
               garmentSalesHistory.setDepartment(new Department(departmentID));
            }
            long distributionPointID = rs.getLong(6);
            if (rs.wasNull()) {
               garmentSalesHistory.setDistributionPoint(null);
            } else {
               garmentSalesHistory.setDistributionPoint(new DistributionPoint(distributionPointID));
            }
            long wearerEmploymentID = rs.getLong(7);
            if (rs.wasNull()) {
               garmentSalesHistory.setWearerEmployment(null);
            } else {
               garmentSalesHistory.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
               Wearer wearer = new Wearer();
               wearer.setWearerNumber(rs.getLong(26));
               wearer.setSearchName(rs.getString(27));
               garmentSalesHistory.getWearerEmployment().setWearer(wearer);
            }
            long productID = rs.getLong(8);
            if (rs.wasNull()) {
               garmentSalesHistory.setProduct(null);
            } else {
               garmentSalesHistory.setProduct(new Product(productID));
               garmentSalesHistory.getProduct().setCode(rs.getString(30));
               garmentSalesHistory.getProduct().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(31));
            }
            long sizeDefinitionID = rs.getLong(9);
            if (rs.wasNull()) {
               garmentSalesHistory.setSizeDefinition(null);
            } else {
               garmentSalesHistory.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            }
            long qualityGradeID = rs.getLong(10);
            if (rs.wasNull()) {
               garmentSalesHistory.setQualityGrade(null);
            } else {
               garmentSalesHistory.setQualityGrade(new QualityGrade(qualityGradeID));
            }
            long uniqueItemID = rs.getLong(11);
            if (rs.wasNull()) {
               garmentSalesHistory.setUniqueItem(null);
            } else {
               garmentSalesHistory.setUniqueItem(new UniqueItemNonPool(uniqueItemID));
            }
            long invoiceHeaderID = rs.getLong(12);
            if (rs.wasNull()) {
               garmentSalesHistory.setInvoiceHeader(null);
            } else {
               garmentSalesHistory.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
            }
            garmentSalesHistory.setSalesdate(rs.getTimestamp(13));
            // Only "Y" gives true; "N", NULL or any other value gives false.
            garmentSalesHistory.setCustomerRelated("Y".equals(rs.getString(14)));
            garmentSalesHistory.setResValPercentage(rs.getDouble(15));
            garmentSalesHistory.setSalesPrice(rs.getDouble(16));
            if (rs.wasNull()) {
               // A NULL sales price is represented by -999 in the object. createOrStore and
               // setLinesToInvoiced turn -999 back into NULL.
               garmentSalesHistory.setSalesPrice(-999);
            }
            garmentSalesHistory.setStatus(rs.getInt(17));
            garmentSalesHistory.setYear(rs.getInt(18));
            garmentSalesHistory.setWeek(rs.getInt(19));
            garmentSalesHistory.setDay(rs.getInt(20));
            long currencyID = rs.getLong(21);
            if (rs.wasNull()) {
               garmentSalesHistory.setCurrency(null);
            } else {
               garmentSalesHistory.setCurrency(new Currency(currencyID));
            }
            garmentSalesHistory.setQuantity(rs.getInt(22));
            garmentSalesHistory.setSystemUserID(rs.getLong(23));
            garmentSalesHistory.setTimestamp(rs.getTimestamp(24));
            garmentSalesHistory.setPrimaryID(rs.getString(25));
            long workOrderLineID = rs.getLong(32);
            if (rs.wasNull()) {
               garmentSalesHistory.setWorkOrderLine(null);
            } else {
               garmentSalesHistory.setWorkOrderLine(new WorkOrderLine(workOrderLineID));
               garmentSalesHistory.getWorkOrderLine().setWorkOrder(new WorkOrder());
               garmentSalesHistory.getWorkOrderLine().getWorkOrder().setWorkOrderNumber(rs.getLong(33));
            }
            long reasonCodeID = rs.getLong(34);
            if (!rs.wasNull()) {
               garmentSalesHistory.setReasonCode(new ReasonCode(reasonCodeID));
               garmentSalesHistory.getReasonCode().setCode(rs.getString(35));
               garmentSalesHistory.getReasonCode().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(36)));
            }


            // A NULL discount is kept as -999, and createOrStore writes -999 back as NULL.
            double perc = rs.getDouble(37);
            if (rs.wasNull()) {
               garmentSalesHistory.setDiscountPercentage(-999);
            } else {
               garmentSalesHistory.setDiscountPercentage(perc);
            }

            // The cost center lookup prefers the wearer employment's distribution point, then
            // falls back to the row's own (column 6), and uses -1 when both are null.
            long distPointLinkID = rs.getLong(38);
            if (rs.wasNull()) {
               distPointLinkID = rs.getLong(6);
               if (rs.wasNull()) {
                  distPointLinkID = -1;
               }
            }

            ArrayList costCenters = new ArrayList(2);
            // This is one extra lookup per row. A non-empty result is expected to hold the code at
            // index 0 and the description at index 1.
            costCenters = pdCostCenter.getHistoryCostCenter(distPointLinkID, rs.getLong(4));
            if (!costCenters.isEmpty()) {
               garmentSalesHistory.setCostCenterCode((String) costCenters.get(0));
               garmentSalesHistory.setCostCenterDesc((String) costCenters.get(1));
            }


            // A NULL amount is kept as -999.
            double amount = rs.getDouble(39);
            if (rs.wasNull()) {
               garmentSalesHistory.setAmount(-999);
            } else {
               garmentSalesHistory.setAmount(amount);
            }

            garmentSalesHistories.add(garmentSalesHistory);
         }
      } catch (SQLException e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return garmentSalesHistories;
   }

   @Override
   public void loadInfo(PreparedStatement stmt, GarmentSalesHistory garmentSalesHistory) throws Exception {
      stmt.setLong(1, garmentSalesHistory.getID());
      ResultSet rs = null;
      try {
         rs = stmt.executeQuery();
         if (rs.next()) {
            long processBusinessUnitID = rs.getLong(2);
            if (rs.wasNull()) {
               garmentSalesHistory.setProcessBusinessUnit(null);
            } else {
               garmentSalesHistory.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitID));
            }
            long invoiceBusinessUnitID = rs.getLong(3);
            if (rs.wasNull()) {
               garmentSalesHistory.setInvoiceBusinessUnit(null);
            } else {
               garmentSalesHistory.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
            }
            long customerID = rs.getLong(4);
            if (rs.wasNull()) {
               garmentSalesHistory.setCustomer(null);
            } else {
               garmentSalesHistory.setCustomer(new Customer(customerID));
            }
            long departmentID = rs.getLong(5);
            if (rs.wasNull()) {
               garmentSalesHistory.setDepartment(null);
            } else {
               garmentSalesHistory.setDepartment(new Department(departmentID));
            }
            long distributionPointID = rs.getLong(6);
            if (rs.wasNull()) {
               garmentSalesHistory.setDistributionPoint(null);
            } else {
               garmentSalesHistory.setDistributionPoint(new DistributionPoint(distributionPointID));
            }
            long wearerEmploymentID = rs.getLong(7);
            if (rs.wasNull()) {
               garmentSalesHistory.setWearerEmployment(null);
            } else {
               garmentSalesHistory.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
            }
            long productID = rs.getLong(8);
            if (rs.wasNull()) {
               garmentSalesHistory.setProduct(null);
            } else {
               garmentSalesHistory.setProduct(new Product(productID));
            }
            long sizeDefinitionID = rs.getLong(9);
            if (rs.wasNull()) {
               garmentSalesHistory.setSizeDefinition(null);
            } else {
               garmentSalesHistory.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            }
            long qualityGradeID = rs.getLong(10);
            if (rs.wasNull()) {
               garmentSalesHistory.setQualityGrade(null);
            } else {
               garmentSalesHistory.setQualityGrade(new QualityGrade(qualityGradeID));
            }
            long uniqueItemID = rs.getLong(11);
            if (rs.wasNull()) {
               garmentSalesHistory.setUniqueItem(null);
            } else {
               garmentSalesHistory.setUniqueItem(new UniqueItemNonPool(uniqueItemID));
            }
            long invoiceHeaderID = rs.getLong(12);
            if (rs.wasNull()) {
               garmentSalesHistory.setInvoiceHeader(null);
            } else {
               garmentSalesHistory.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
            }
            garmentSalesHistory.setSalesdate(rs.getTimestamp(13));
            garmentSalesHistory.setCustomerRelated("Y".equals(rs.getString(14)));
            garmentSalesHistory.setResValPercentage(rs.getDouble(15));
            garmentSalesHistory.setSalesPrice(rs.getDouble(16));
            if (rs.wasNull()) {
               garmentSalesHistory.setSalesPrice(-999);
            }
            garmentSalesHistory.setStatus(rs.getInt(17));
            garmentSalesHistory.setYear(rs.getInt(18));
            garmentSalesHistory.setWeek(rs.getInt(19));
            garmentSalesHistory.setDay(rs.getInt(20));
            long currencyID = rs.getLong(21);
            if (rs.wasNull()) {
               garmentSalesHistory.setCurrency(null);
            } else {
               garmentSalesHistory.setCurrency(new Currency(currencyID));
            }
            garmentSalesHistory.setQuantity(rs.getInt(22));
            garmentSalesHistory.setSystemUserID(rs.getLong(23));
            garmentSalesHistory.setTimestamp(rs.getTimestamp(24));
            garmentSalesHistory.setPrimaryID(rs.getString(25));
            garmentSalesHistory.setAmount(rs.getDouble(26));
            long stockRoomID = rs.getLong(27);
            if (rs.wasNull()) {
               garmentSalesHistory.setStockRoom(null);
            } else {
               garmentSalesHistory.setStockRoom(new StockRoom(stockRoomID));
            }
            long workOrderLineID = rs.getLong(28);
            if (rs.wasNull()) {
               garmentSalesHistory.setWorkOrderLine(null);
            } else {
               garmentSalesHistory.setWorkOrderLine(new WorkOrderLine(workOrderLineID));
            }
            long reasonCodeID = rs.getLong(29);
            if (rs.wasNull()) {
               garmentSalesHistory.setReasonCode(null);
            } else {
               garmentSalesHistory.setReasonCode(new ReasonCode(reasonCodeID));
            }
            double perc = rs.getDouble(30);
            if (rs.wasNull()) {
               garmentSalesHistory.setDiscountPercentage(-999);
            } else {
               garmentSalesHistory.setDiscountPercentage(perc);
            }
            long packingNoteLineID = rs.getLong(31);
            if (rs.wasNull()) {
               garmentSalesHistory.setPackingNoteLine(null);
            } else {
               garmentSalesHistory.setPackingNoteLine(new PackingNoteLine(packingNoteLineID));
            }
            long workOrderLineEmblemID = rs.getLong(32);
            if (rs.wasNull()) {
               garmentSalesHistory.setWorkOrderLineEmblem(null);
            } else {
               garmentSalesHistory.setWorkOrderLineEmblem(new WorkOrderLineEmblem(workOrderLineEmblemID));
            }
            long salesWearerID = rs.getLong(33);
            if (rs.wasNull()) {
               garmentSalesHistory.setSalesWearer(null);
            } else {
               garmentSalesHistory.setSalesWearer(new SalesWearer(salesWearerID));
            }
            long invoiceLineID = rs.getLong(34);
            if (rs.wasNull()) {
               garmentSalesHistory.setInvoiceLine(null);
            } else {
               // The invoice line subtype depends on whether a product was loaded. The product
               // comes from column 8, earlier in this method, so that assignment must stay ahead
               // of this check.
               if (garmentSalesHistory.getProduct() != null) {
                  garmentSalesHistory.setInvoiceLine(new InvoiceLineProduct(invoiceLineID));
               } else {
                  garmentSalesHistory.setInvoiceLine(new InvoiceLineVarious(invoiceLineID));
               }
            }
         } else {
            // A missing row is reported as an SQLException carrying NO_DATA_FOUND instead of
            // leaving the object half filled.
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
         }
      } finally {
         DbUtils.close(rs);
      }
   }


   @Override
   public void loadDetails(GarmentSalesHistory po) throws ServerArchipelException {
   }

   public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
      long id = 0;
      GarmentSalesHistory garmentSalesHistory = (GarmentSalesHistory) po;
      int index = 1;
      if (createOperation) {
         // A new id is taken only on create. For a store the method returns 0 and the object keeps
         // its id.
         id = getTableNextID(Transaction.getConnection(), "GARMENTSALESHISTORY");
         stmt.setLong(index++, id);
         po.setID(id);
      }
      if (garmentSalesHistory.getProcessBusinessUnit() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getProcessBusinessUnit().getID());
      }
      if (garmentSalesHistory.getInvoiceBusinessUnit() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getInvoiceBusinessUnit().getID());
      }
      if (garmentSalesHistory.getCustomer() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getCustomer().getID());
      }
      if (garmentSalesHistory.getDepartment() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getDepartment().getID());
      }
      if (garmentSalesHistory.getDistributionPoint() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getDistributionPoint().getID());
      }
      if (garmentSalesHistory.getWearerEmployment() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getWearerEmployment().getID());
      }
      if (garmentSalesHistory.getProduct() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getProduct().getID());
      }
      if (garmentSalesHistory.getSizeDefinition() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getSizeDefinition().getID());
      }
      if (garmentSalesHistory.getQualityGrade() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getQualityGrade().getID());
      }
      if (garmentSalesHistory.getUniqueItem() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getUniqueItem().getID());
      }
      if (garmentSalesHistory.getInvoiceHeader() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getInvoiceHeader().getID());
      }
      // From here the bind order follows the column list in CREATE and STORE. Adding a column
      // means changing all three in step.
      stmt.setTimestamp(index++, garmentSalesHistory.getSalesdate());
      stmt.setString(index++, garmentSalesHistory.isCustomerRelated() ? "Y" : "N");
      stmt.setDouble(index++, garmentSalesHistory.getResValPercentage());
      // The -999 sentinel is written as NULL so that a price loaded as NULL survives a round trip.
      if (garmentSalesHistory.getSalesPrice() == -999.0) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setDouble(index++, garmentSalesHistory.getSalesPrice());
      }
      stmt.setInt(index++, garmentSalesHistory.getStatus());
      stmt.setInt(index++, garmentSalesHistory.getYear());
      stmt.setInt(index++, garmentSalesHistory.getWeek());
      stmt.setInt(index++, garmentSalesHistory.getDay());
      if (garmentSalesHistory.getCurrency() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getCurrency().getID());
      }
      stmt.setInt(index++, garmentSalesHistory.getQuantity());
      stmt.setLong(index++, sysUserID);
      // The timestamp is always the current time, and the user is the sysUserID argument. Neither
      // is taken from the object.
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setString(index++, garmentSalesHistory.getPrimaryID());
      if (garmentSalesHistory.getAmount() == -999.0) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setDouble(index++, garmentSalesHistory.getAmount());
      }
      if (garmentSalesHistory.getStockRoom() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getStockRoom().getID());
      }
      if (garmentSalesHistory.getWorkOrderLine() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getWorkOrderLine().getID());
      }
      if (garmentSalesHistory.getReasonCode() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getReasonCode().getID());
      }

      if (garmentSalesHistory.getDiscountPercentage() == -999.0) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setDouble(index++, garmentSalesHistory.getDiscountPercentage());
      }
      if (garmentSalesHistory.getPackingNoteLine() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getPackingNoteLine().getID());
      }
      if (garmentSalesHistory.getWorkOrderLineEmblem() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getWorkOrderLineEmblem().getID());
      }
      if (garmentSalesHistory.getSalesWearer() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getSalesWearer().getID());
      }
      if (garmentSalesHistory.getInvoiceLine() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, garmentSalesHistory.getInvoiceLine().getID());
      }
      // On update the row id is bound last, for the WHERE clause.
      if (!createOperation) {
         stmt.setLong(index++, po.getID());
      }
      int rows = stmt.executeUpdate();
      // An update that touches no row is treated as a missing record.
      if (!createOperation && rows == 0) {
         throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      return id;
   }

   @Override
   public long create(PreparedStatement stmt, GarmentSalesHistory po, long sysUserID) throws Exception {
      return createOrStore(stmt, po, sysUserID, true);
   }

   @Override
   public void store(PreparedStatement stmt, GarmentSalesHistory po, long sysUserID) throws Exception {
      createOrStore(stmt, po, sysUserID, false);
   }

   @Override
   public ArrayList getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date startDate, Date endDate, boolean tgForecastGen) throws ServerArchipelException {
      return getLinesToInvoice(invoiceBU, customer, startDate, endDate, tgForecastGen, null);
   }

   @SuppressWarnings("unchecked")
   @Override
   public ArrayList getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date startDate, Date endDate, boolean tgForecastGen, ArrayList customerActivities)
           throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      // Filtering by activity applies only when at least one customer activity is given. It adds
      // the product group join and an IN list with one placeholder per activity.
      boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();
      try {

         String sqlStatement = "select GSH.GARMENTSALESHISTORY_ID, GSH.DISTRIBUTIONPOINT_LINK_ID, GSH.DEPARTMENT_LINK_ID, "
                 + "GSH.PRODUCT_LINK_ID, GSH.SIZEDEFINITION_LINK_ID, GSH.STATUS, GSH.QUANTITY, "
                 + "GSH.SALESDATE, DIP.COSTCENTER_ID, GSH.WEAREREMPLOYMENT_LINK_ID, P.CODE, GSH.SALESPRICE, "
                 + "GSH.DISCOUNTPERCENTAGE, GSH.AMOUNT, GSH.PROCESSBUSINESSUNIT_ID, SD.CODE, "
                 + getCFsDescriptionSubSelect("GSH.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()))
                 +"from GARMENTSALESHISTORY GSH ";
         // The placeholder order here (invoice unit if given, customer, activities, start date,
         // end date, the two origins) must match the binds below.
         sqlStatement = sqlStatement + ", DISTRIBUTIONPOINT DIP, PRODUCT P , SIZEDEFINITION SD" +
                 (isInvoicedPerActivity ? ", PRODUCTGROUP PG " : "") + 
                                         " where " +
                 (invoiceBU != null ? "GSH.INVOICEBUSINESSUNIT_ID = ? and " : "") +
                 "GSH.CUSTOMER_LINK_ID = ? and " +
                 (isInvoicedPerActivity ? " P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  PG.ACTIVITY_ID in " + 
                                          addMarksInSQLStatement(customerActivities.size()) + " AND " : " ") +
                                         "TRUNC(GSH.SALESDATE) >= ? and " +
                 "TRUNC(GSH.SALESDATE) <= ? and ";
         // Forecast generation also looks at lines that already have an invoice header. Normal
         // invoicing takes only uninvoiced ones.
         if (!tgForecastGen) {
            sqlStatement = sqlStatement + " nvl(GSH.INVOICEHEADER_ID, 0) = 0 and ";
         }

         // Lines tied to work orders with origin 6 or 7 are left out, as are lines already on a
         // packing note.
         sqlStatement = sqlStatement + " GSH.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID AND "
                        + " (nvl(GSH.WORKORDERLINE_ID, 0) = 0 or GSH.WORKORDERLINE_ID in  "
                        + "(select WOL.WORKORDERLINE_ID from WORKORDERLINE WOL, WORKORDER WO where  "
                        + "WOL.WORKORDER_ID = WO.WORKORDER_ID AND WO.ORIGIN != ? and WO.ORIGIN != ?))"
                        + " AND  GSH.PRODUCT_LINK_ID = P.PRODUCT_ID  AND GSH.PACKINGNOTELINE_ID IS NULL AND  GSH.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID "
                        + "order by GSH.PRODUCT_LINK_ID, GSH.PROCESSBUSINESSUNIT_ID ";
         // Row locks are taken only when invoicing for real, so forecast runs leave the rows
         // unlocked. The locks last until the surrounding transaction ends.
         if (!tgForecastGen) {
            sqlStatement = sqlStatement + " for update of GSH.GARMENTSALESHISTORY_ID ";
         }
         stmt = con.prepareStatement(sqlStatement);
         int index = 1;
         if(invoiceBU != null) {
            stmt.setLong(index++, invoiceBU.getID());
         }
         stmt.setLong(index++, customer.getID());
         if(isInvoicedPerActivity) {
            for (Iterator activityIterator = customerActivities.iterator(); activityIterator.hasNext();) {
               stmt.setLong(index++, ((CustomerActivities)activityIterator.next()).getActivity().getID());
            }
         }
         stmt.setDate(index++, startDate);
         stmt.setDate(index++, endDate);
         // These two values fill the origin exclusions in the work order sub-select.
         stmt.setInt(index++, 6);
         stmt.setInt(index++, 7);
         
         rs = stmt.executeQuery();

         // Both invoicing queries return the same first 17 columns, which getGSHistoryFromRS reads
         // by position.
         return getGSHistoryFromRS(rs, customer, invoiceBU);
      } catch (SQLException e) {
         ExceptionHandlerServer.handle(e);
         return new ArrayList();
      } finally {
         DbUtils.close(rs, stmt);
      }
   }

   /**
    * Gets all lines available to be invoiced for a specified invoice business unit and customer (linked to that billing unit)
    * that has been processed on a date equal to or less than the specified end date
    * and has not yet been assigned to an invoice header.
    */
   @Override
   public ArrayList getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date endDate) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {

         // Lines without a work order line are included only when their emblem belongs to a work
         // order with an origin other than 6 or 7.
         String sqlStatement = "select GSH.GARMENTSALESHISTORY_ID, GSH.DISTRIBUTIONPOINT_LINK_ID, GSH.DEPARTMENT_LINK_ID, "
                 + "GSH.PRODUCT_LINK_ID, GSH.SIZEDEFINITION_LINK_ID, GSH.STATUS, GSH.QUANTITY, "
                 + "GSH.SALESDATE, DIP.COSTCENTER_ID, GSH.WEAREREMPLOYMENT_LINK_ID, P.CODE, GSH.SALESPRICE, "
                 + "GSH.DISCOUNTPERCENTAGE, GSH.AMOUNT, GSH.PROCESSBUSINESSUNIT_ID,SD.CODE, "
                 + getCFsDescriptionSubSelect("GSH.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()))
                 + "from GARMENTSALESHISTORY GSH , DISTRIBUTIONPOINT DIP, PRODUCT P, SIZEDEFINITION SD "
                 + "where GSH.INVOICEBUSINESSUNIT_ID = ? and "
                 + "GSH.CUSTOMER_LINK_ID = ? and "
                 + "TRUNC(GSH.SALESDATE) <= ? "
                 + "and nvl(GSH.INVOICEHEADER_ID, 0) = 0 and "
                 + "GSH.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID and "
                 + "((NVL(GSH.WORKORDERLINE_ID, 0) = 0 and GSH.WORKORDERLINEEMBLEM_ID in  "
                 + " (select WOLE.WORKORDERLINEEMBLEM_ID from WORKORDERLINEEMBLEM WOLE " 
                 + "    join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID "
                 + "    join WORKORDER WO on WOL.WORKORDER_ID = WO.WORKORDER_ID where WO.ORIGIN != 6 "
                 + "and WO.ORIGIN != 7)) "
                 + " or GSH.WORKORDERLINE_ID in (select WOL.WORKORDERLINE_ID from WORKORDERLINE WOL, WORKORDER WO where  WOL.WORKORDER_ID = WO.WORKORDER_ID "
                 + "AND WO.ORIGIN != 6 and WO.ORIGIN != 7)) "
                 + " AND  GSH.PRODUCT_LINK_ID = P.PRODUCT_ID "
                 + " AND  GSH.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID "
                 + "order by GSH.PRODUCT_LINK_ID, GSH.PROCESSBUSINESSUNIT_ID, GSH.WEAREREMPLOYMENT_LINK_ID "                 
                 + "for update of GSH.GARMENTSALESHISTORY_ID ";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, invoiceBU.getID());
         stmt.setLong(2, customer.getID());
         stmt.setDate(3, endDate);

         rs = stmt.executeQuery();

         return getGSHistoryFromRS(rs, customer, invoiceBU);
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
         return new ArrayList();
      } finally {
         DbUtils.close(rs, stmt);
      }
   }

   @SuppressWarnings("unchecked")
   private ArrayList getGSHistoryFromRS(ResultSet rs, Customer customer, BusinessUnit invoiceBU) throws SQLException {
      ArrayList garmentSalesHistories = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
         GarmentSalesHistory gsh = new GarmentSalesHistory((rs.getLong(1)));
         gsh.setInvoiceBusinessUnit(invoiceBU);
         gsh.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
         gsh.getDistributionPoint().setDepartment(new Department(rs.getLong(3)));
         gsh.getDistributionPoint().getDepartment().setCustomer(customer);
         gsh.setProduct(new Product(rs.getLong(4)));
         gsh.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
         gsh.setStatus(rs.getInt(6));
         gsh.setQuantity(rs.getInt(7));
         gsh.setSalesdate(rs.getTimestamp(8));
         gsh.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(9)));
         long wearerEmploymentID = rs.getLong(10);
         if (!rs.wasNull()){
            gsh.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
         }
         gsh.getProduct().setCode(rs.getString(11));
         double price = rs.getDouble(12);
         if (rs.wasNull()) {
            gsh.setSalesPrice(-999.0);
         } else {
            gsh.setSalesPrice(price);
         }
         double perc = rs.getDouble(13);
         if (rs.wasNull()) {
            gsh.setDiscountPercentage(-999);
         } else {
            gsh.setDiscountPercentage(perc);
         }
         double amount = rs.getDouble(14);
         if (rs.wasNull()) {
            gsh.setAmount(-999);
         } else {
            gsh.setAmount(amount);
         }
         gsh.setProcessBusinessUnit(new BusinessUnit(rs.getLong(15)));
         gsh.getSizeDefinition().setCode(rs.getString(16));
         // The size description is added with type 'X' and no language. The language was already
         // fixed in the sub-select.
         gsh.getSizeDefinition().addDescription(new DescriptionObject('X', null, rs.getString(17)));
         garmentSalesHistories.add(gsh);
      }
      return garmentSalesHistories;
   }

   @Override
   public void setLinesToInvoiced(List salesLines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      try {
         // An empty or null list returns before any statement is prepared.
         if (salesLines == null || salesLines.isEmpty()) {
            return;
         }

         // Price and amount are written from the objects, so values recalculated during invoicing
         // replace the stored ones.
         String sqlStatement = "update GARMENTSALESHISTORY set "
                 + "SALESPRICE = ?, AMOUNT = ?, INVOICEHEADER_ID = ?, CURRENCY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTSALESHISTORY_ID = ? ";
         stmt = con.prepareStatement(sqlStatement);
         for (Iterator it = salesLines.iterator(); it.hasNext();) {
            GarmentSalesHistory gsh = (GarmentSalesHistory) it.next();
            if (gsh.getSalesPrice() == -999.0) {
               stmt.setNull(1, Types.NUMERIC);
            } else {
               stmt.setDouble(1, gsh.getSalesPrice());
            }
            if (gsh.getAmount() == -999.0) {
               stmt.setNull(2, Types.NUMERIC);
            } else {
               stmt.setDouble(2, gsh.getAmount());
            }
            stmt.setLong(3, invoiceHeader.getID());
            // The currency is taken from the invoice header, not from the line.
            stmt.setLong(4, invoiceHeader.getCurrency().getID());
            stmt.setLong(5, getSysUserID());
            stmt.setTimestamp(6, timestamp);
            stmt.setLong(7, gsh.getID());
            
            stmt.executeUpdate();
         }
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(stmt);
      }
   }

   /**
    * set sales history lines of the work orders of the given work order lines to be invoiced
    */
   @Override
   public void setLinesToInvoicedForWO(List workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      try {
         if (workOrders == null || workOrders.isEmpty()) {
            return;
         }

         // Every sales line of each work order gets the header, including lines that already had
         // one.
         String sqlStatement = "update GARMENTSALESHISTORY set "
                 + "INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTSALESHISTORY_ID in "
                 + "(select GSH.GARMENTSALESHISTORY_ID from GARMENTSALESHISTORY GSH, WORKORDERLINE WOL where GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = ? )";
         stmt = con.prepareStatement(sqlStatement);
         for (Iterator it = workOrders.iterator(); it.hasNext();) {
            WorkOrder wo = ((WorkOrderLine) it.next()).getWorkOrder();
            stmt.setLong(1, invoiceHeader.getID());
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, wo.getID());

            stmt.executeUpdate();
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(stmt);
      }
   }

   public ArrayList getPackingNoteLinesToBeMarkedAsInvoiced(ArrayList workOrders) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      // With no work orders the method returns before a statement is built, which keeps an empty
      // IN list out of the query.
      if(workOrders == null || workOrders.isEmpty()) {
         return new ArrayList();
      }
      ArrayList<Long> packingNoteLines = new ArrayList<>();
      try {
         String sqlStatement = "SELECT GSH.PACKINGNOTELINE_ID FROM GARMENTSALESHISTORY GSH where GARMENTSALESHISTORY_ID in "
                 + "(select GSH.GARMENTSALESHISTORY_ID from GARMENTSALESHISTORY GSH, WORKORDERLINE WOL where "
                 + "GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID in ("+ getParams(workOrders.size())+ ") )";
         stmt = con.prepareStatement(sqlStatement);
         Iterator it = workOrders.iterator();
         int idx = 1;
         while (it.hasNext()){
            WorkOrder wo = (WorkOrder) it.next();
            stmt.setLong(idx++, wo.getID());
         }

         rs = stmt.executeQuery();
         while (rs.next()) {
            // A NULL packing note line id comes back as 0 from getLong and is still added.
            packingNoteLines.add(rs.getLong(1));
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return packingNoteLines;
      } finally {
         DbUtils.close(stmt);
      }  
      
      return packingNoteLines;
   }

   
   @SuppressWarnings("unchecked")
   @Override
   public ArrayList getLinesStralforsExport_Sales(long invoiceHeaderID, long parentHeaderID, Language language) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList garmSalesList = new ArrayList();
      InvoiceHeader ih =null;
      try {

         String sqlStatement = "select g.productcode, g.productdesc,g.sizecode, g.salesprice, g.quantity, g.amount, g.DiscountPercentage\n" 
         + "      ,g.year, g.week, g.departmentnumber, g.departmentdesc, g.wearernumber, g.wearername,g.invoiceheader_id\n" 
         + " from v_garmenthistory g\n"
         + "where \n"
         + (parentHeaderID > 0 ? " g.invoiceheader_id in (select distinct h.invoiceheader_id from invoiceheader h where h.parentinvoiceheader_id = ?) \n" : " g.invoiceheader_id  = ? ")
         + " and g.language_id = ?\n"
         + "order by g.invoiceheader_id";
         

         stmt = con.prepareStatement(sqlStatement);
         int idx = 1;
         // With a parent header, the lines of all its child invoice headers are exported.
         // Otherwise only the given header's lines are exported.
         if (parentHeaderID > 0)
            stmt.setLong(idx++, parentHeaderID);
         else
            stmt.setLong(idx++, invoiceHeaderID);
         stmt.setLong(idx++, language.getID());
         VGarmentSalesHistory gs = null;
         // Rows are ordered by invoice header, so header info is fetched once per change of header
         // and reused for the rows that follow.
         long prevInvoiceHeader_id = -1;
         long invoiceHeader_id;
         rs = stmt.executeQuery();
         while(rs.next()){
            idx = 1;
            gs = new VGarmentSalesHistory();
            gs.setProductCode(rs.getString(idx++));
            gs.setProductDesc(rs.getString(idx++));
            gs.setSizeCode(rs.getString(idx++));
            gs.setSalesPrice(rs.getDouble(idx++));
            gs.setQuantity(rs.getInt(idx++));
            gs.setAmount(rs.getDouble(idx++));
            gs.setDiscountPercentage(rs.getDouble(idx++));
            gs.setYear(rs.getInt(idx++));
            gs.setWeek(rs.getInt(idx++));
            gs.setDepartmentNumber(rs.getLong(idx++));
            gs.setDepartmentDesc(rs.getString(idx++));
            gs.setWearerNumber(rs.getLong(idx++));
            gs.setWearerName(rs.getString(idx++));
            invoiceHeader_id = rs.getLong(idx++);
            if (prevInvoiceHeader_id != invoiceHeader_id){
               ih = pdInvoiceHeader.getInvoiceHeaderInfoForStralfors(invoiceHeader_id, language);
            }
            gs.setInvoiceHeader(ih);
            prevInvoiceHeader_id = invoiceHeader_id;
            
            garmSalesList.add(gs);      
            
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return garmSalesList;
      } finally {
         DbUtils.close(rs, stmt);
      }
      
      return garmSalesList;
   }
   
   @Override
   public String getDBColumnByProperty(String property) {
      // This maps selection criteria properties to SQL columns. Any property not listed throws
      // IllegalArgumentException.
      if (property.equals("status")) {
         return "GARMENTSALESHISTORY.STATUS";
      } else if (property.equals("customer")) {
         return "CUSTOMER_LINK.CUSTOMER_ID";
      } else if (property.equals("salesdate")) {
         return "GARMENTSALESHISTORY.SALESDATE";
      } else if (property.equals("invoiceHeader")) {
         return "INVOICEHEADER.INVOICENUMBER";
      } else if ("GARMENTSALESHISTORY.invoiceheader_id".equals(property)){
         return "GARMENTSALESHISTORY.invoiceheader_id";
      } else if (property.equals("invoiceBusinessUnit")) {
         return "GARMENTSALESHISTORY.INVOICEBUSINESSUNIT_ID";
      }
      throw new IllegalArgumentException("Wrong property : " + property);
   }

   @Override
   public boolean areIssuedItemsforSalesOrder(long salesOrderID) throws ServerArchipelException{
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         String sqlStatement = "SELECT 1 " +
                                "FROM GARMENTSALESHISTORY GSH,  WORKORDERLINE WOL " +
                                "WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
                                "AND NVL(GSH.PACKINGNOTELINE_ID, 0) = 0 " +
                                "AND WOL.WORKORDER_ID = ? "; 
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, salesOrderID);
         rs = stmt.executeQuery();
         // True as soon as one work order line sale without a packing note line exists.
         return rs.next();
      }catch(Exception e){
         ExceptionHandlerServer.handle(e);
      }finally {
         DbUtils.close(rs, stmt);
      }
      return false;
   }
   
   
   @SuppressWarnings("unchecked")
   @Override
   public List<GarmentSalesHistory> getLinesForPackingNote(long salesNoteID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      List<GarmentSalesHistory> garmSalesList = new ArrayList();
      try {
         String sqlStatement = " SELECT GSH.GARMENTSALESHISTORY_ID, GSH.QUANTITY, GSH.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, "
                                + "WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID "
                                + " FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL, WORKORDER WO "
                                + " WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND "
                                + " WOL.WORKORDER_ID = WO.WORKORDER_ID "
                                + " AND WO.WORKORDER_ID = ? "
                                + "  AND NVL(GSH.PACKINGNOTELINE_ID, 0) = 0 "
                                + " ORDER BY 4,5,6,3 FOR UPDATE ";
         
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1,salesNoteID);
         GarmentSalesHistory gs = null;
         rs = stmt.executeQuery();
         while (rs.next()) {
            int idx = 1;
            
            gs = new GarmentSalesHistory(rs.getLong(idx++));

            gs.setQuantity(rs.getInt(idx++));

            long idWol = rs.getLong(idx++);
            if (!rs.wasNull()) {
               gs.setWorkOrderLine(new WorkOrderLine(idWol));
            } else {
               gs.setWorkOrderLine(null);
            }
            garmSalesList.add(gs);
         }
         // The first result set and statement are closed before the variables are reused, because
         // only the second pair is closed in the finally block.
         rs.close();
         stmt.close();
         
         // Emblem-based lines are appended after the work-order-line rows, so the result holds the
         // first query's rows followed by the second's. Each part is ordered by product, size,
         // finishing method and then the line or emblem id.
         sqlStatement = " SELECT GSH.GARMENTSALESHISTORY_ID, GSH.QUANTITY, GSH.WORKORDERLINEEMBLEM_ID, WOLE.PRODUCT_ID, "
                                + "WOLE.SIZEDEFINITION_ID, WOL.FINISHINGMETHOD_ID "
                                + " FROM GARMENTSALESHISTORY GSH, WORKORDERLINEEMBLEM WOLE, WORKORDERLINE WOL, WORKORDER WO "
                                + " WHERE GSH.WORKORDERLINEEMBLEM_ID = WOLE.WORKORDERLINEEMBLEM_ID AND "
                                + " WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND "
                                + " WOL.WORKORDER_ID = WO.WORKORDER_ID AND "
                                + " WO.WORKORDER_ID = ? "
                                + "  AND NVL(GSH.PACKINGNOTELINE_ID, 0) = 0 "
                                + " ORDER BY 4,5,6,3 FOR UPDATE ";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1,salesNoteID);
         rs = stmt.executeQuery();
         while (rs.next()) {
            int idx = 1;
            
            gs = new GarmentSalesHistory(rs.getLong(idx++));

            gs.setQuantity(rs.getInt(idx++));

            long idWole = rs.getLong(idx++);
            if (!rs.wasNull()) {
               gs.setWorkOrderLineEmblem(new WorkOrderLineEmblem(idWole));
               gs.getWorkOrderLineEmblem().setWorkOrderLine(new WorkOrderLine());
               // Columns 4 and 5 (the emblem's product and size) are skipped on purpose. Only the
               // finishing method in column 6 is read, so the index has to be moved past them to
               // stay aligned.
               idx++;
               idx++;
               gs.getWorkOrderLineEmblem().getWorkOrderLine().setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
            } else {
               gs.setWorkOrderLineEmblem(null);
               // With no emblem, the three remaining columns are stepped over so that idx ends
               // where the non-null branch would have left it.
               idx++;
               idx++;
               idx++;
            }
            garmSalesList.add(gs);
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return new ArrayList();
      } finally {
         DbUtils.close(rs,stmt);
      }  
      
      return garmSalesList;
   }
   
   @Override
   public void updateGarmentSalesHistoryForPackingNote(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      
      try {
         // Each packing note line claims the sales lines of its work order lines and emblems.
         for(int i=0;i<packingNoteLines.size();i++) {
           PackingNoteLine pnl = packingNoteLines.get(i);
           // The ids are written into the SQL text as an IN list. With no ids the text stays "(",
           // but the matching update is then skipped by the isEmpty checks below.
           String wolIds = "(";
           StringBuilder  stringBuilder = new StringBuilder();
           for(int j=0 ; j < pnl.getWorkOrderLineIds().size() ; j++)  {
              ABSStringUtils.concatenateStringsToStringBuilder(stringBuilder,String.valueOf(((Long) pnl.getWorkOrderLineIds().get(j)).longValue()) + ",");
           }
           if(stringBuilder.length() > 0) {
              wolIds = wolIds + stringBuilder.toString();
              // The trailing comma is cut off. For example "(" + "12,34," becomes "(12,34)".
              wolIds = wolIds.substring(0, wolIds.lastIndexOf(',')) + ")";
           }
           
           String  wolEmbIds = "(";
           stringBuilder = new StringBuilder();
           for (Long workOrderLineEmblemId : pnl.getWorkOrderLineEmblemIds()) {
              ABSStringUtils.concatenateStringsToStringBuilder(stringBuilder,String.valueOf(workOrderLineEmblemId.longValue()) + ",");
           }
           if(stringBuilder.length() > 0) {
              wolEmbIds = wolEmbIds + stringBuilder.toString();
              wolEmbIds = wolEmbIds.substring(0, wolEmbIds.lastIndexOf(',')) + ")";
           }
           String sqlStatement = "";
           if (!pnl.getWorkOrderLineIds().isEmpty()) {
              
              // Only rows not yet on a packing note are claimed, so a rerun does not move lines
              // that are already assigned.
              sqlStatement = " UPDATE GARMENTSALESHISTORY GSH SET "
                   + "GSH.PACKINGNOTELINE_ID = ?, GSH.TIMESTAMP = ?, GSH.SYSTEMUSER_ID = ? "
                   + " WHERE GSH.PACKINGNOTELINE_ID is null "
                   + " AND GSH.WORKORDERLINE_ID IN " + wolIds;
              stmt = con.prepareStatement(sqlStatement);
              stmt.setLong(1,pnl.getID());
              stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
              stmt.setLong(3, pnl.getSystemUserID());
              stmt.executeUpdate();
              // Each statement is closed right after use because a new one is prepared for each
              // update.
              DbUtils.close(rs,stmt);
           }
           
           if (!pnl.getWorkOrderLineEmblemIds().isEmpty()) {
              sqlStatement = " UPDATE GARMENTSALESHISTORY GSH SET "
                   + "GSH.PACKINGNOTELINE_ID = ?, GSH.TIMESTAMP = ?, GSH.SYSTEMUSER_ID = ? "
                   + " WHERE  GSH.WORKORDERLINEEMBLEM_ID IN " + wolEmbIds + " AND NVL(GSH.PACKINGNOTELINE_ID, 0) = 0 ";
              stmt = con.prepareStatement(sqlStatement);
              stmt.setLong(1,pnl.getID());
              stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
              stmt.setLong(3, pnl.getSystemUserID());
              stmt.executeUpdate();
              DbUtils.close(rs,stmt);
           }
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs,stmt);
      }
   }

   @Override
   public void setLinesToInvoicedForSalesOrder(List<DTOGarmentSalesHistory> arGarmentSalesHistories, InvoiceHeader invoiceHeader) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      // With no lines given, the header goes to every row in the table whose invoice header is
      // still empty. The update has no other filter.
      if(ABSCollectionsUtils.isNotEmpty(arGarmentSalesHistories)) {
         setLinesToInvoicedForSalesOrder(arGarmentSalesHistories, invoiceHeader, con);
      }else {
         setInvoiceHeaderIdToInvoicedForSalesOrder(invoiceHeader, con); 
      }
   }

   private void setInvoiceHeaderIdToInvoicedForSalesOrder(InvoiceHeader invoiceHeader, Connection con) throws ServerArchipelException {
      PreparedStatement stmt = null;
      String sqlStatement =  "update GARMENTSALESHISTORY GSH\n" +
                             "set GSH.INVOICEHEADER_ID = ? , \n" +
                             "GSH.SYSTEMUSER_ID = ?, \n" +
                             "GSH.TIMESTAMP = ? " +
                             "where nvl(GSH.INVOICEHEADER_ID, 0) = 0 \n";
      try {
         stmt = con.prepareStatement(sqlStatement);         
         int index = 1;
         // A header id of 0 or less is written as NULL.
         if(invoiceHeader.getID() > 0) {
            stmt.setLong(index++, invoiceHeader.getID());
         }else {
            stmt.setNull(index++, Types.NUMERIC);
         }
         stmt.setLong(index++, getSysUserID());
         stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
         stmt.executeUpdate();
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(stmt);
      }
   }

   private void setLinesToInvoicedForSalesOrder(List<DTOGarmentSalesHistory> arGarmentSalesHistories, InvoiceHeader invoiceHeader, Connection con)
                                                                                                    throws ServerArchipelException {
      PreparedStatement stmt = null;
      Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
      
      String sqlStatement =  " update GARMENTSALESHISTORY GSH \n" +
                             " set GSH.INVOICEHEADER_ID = ?, " +
                             " GSH.SALESWEARER_ID = ?, " +
                             " GSH.INVOICELINE_ID = ?, " +
                             " GSH.SYSTEMUSER_ID = ?, " +
                             " GSH.TIMESTAMP = ? " +
                             " where GSH.GARMENTSALESHISTORY_ID = ? ";
      try {
         stmt = con.prepareStatement(sqlStatement); 
         int idx = 1;
         for(DTOGarmentSalesHistory dtoGsh : arGarmentSalesHistories) {
            idx = 1;
            stmt.setLong(idx++, invoiceHeader.getID());
            // A sales wearer id of 0 or less is stored as NULL.
            if(dtoGsh.getSalesWearerId() > 0) {
               stmt.setLong(idx++, dtoGsh.getSalesWearerId());
            }else {
               stmt.setNull(idx++, Types.NUMERIC);
            }
            if(dtoGsh.getInvLine() != null) {
               stmt.setLong(idx++, dtoGsh.getInvLine().getID());
            }else {
               stmt.setNull(idx++, Types.NUMERIC);
            }
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, timestamp);
            // The row id is the sixth parameter. idx is not advanced after it because it is reset
            // for the next line.
            stmt.setLong(idx, dtoGsh.getID());
            stmt.addBatch();
         }

         // All updates go in one batch. Rows whose id is not found are simply not changed.
         stmt.executeBatch();
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(stmt);
      }
   }

   @Override
   public boolean existsGarmentSalesHistory(long wo_id) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
          // count always returns one row, and the nvl only guards the value.
          String sqlStatement = "select nvl(count(gsh.garmentsaleshistory_id),0) \r\n" + 
                                "from garmentsaleshistory gsh, workorderline wol \r\n" + 
                                "where nvl(gsh.packingnoteline_id, 0) = 0\r\n" + 
                                "	and gsh.workorderline_id=wol.workorderline_id\r\n" + 
                                "	and wol.workorder_id = ? ";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1,wo_id);
          rs = stmt.executeQuery();
          // the count query always returns one row, so the count itself decides
          return rs.next() && rs.getLong(1) > 0;
      }catch(Exception e) {
         ExceptionHandlerServer.handle(e);
      }finally {
         DbUtils.close(rs, stmt);
      }   
      return false;
   }

   @Override
   public boolean existsAtLeastOneInvoice(long workorderID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         // nvl turns "no invoiced line" into 0. Any non-zero minimum means at least one line of
         // the work order has an invoice header.
         String sqlStatement = "select nvl(min(gsh.garmentsaleshistory_id), 0)\n" + 
                               "  from garmentsaleshistory gsh, workorder wo, workorderline wol\n" + 
                               " where gsh.workorderline_id = wol.workorderline_id\n" + 
                               "   and wol.workorder_id = wo.workorder_id\n" + 
                               "   and gsh.invoiceheader_id is not null\n" + 
                               "   and wo.workorder_id = ? ";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, workorderID);
         rs = stmt.executeQuery();
         long minGSH_id = 0;
         if(rs.next()){
            minGSH_id = rs.getLong(1);
         }
         if(minGSH_id != 0) {
            return true;
         }else {
            return false;
         }
      }catch(Exception e) {
         ExceptionHandlerServer.handle(e);
      }finally {
         DbUtils.close(rs, stmt);
      }   
      return false;
   
   }
   @SuppressWarnings("unchecked")
   @Override
   public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
   
      boolean hasTradeSalesWearer = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADESALESWEARER);
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList garmentSalesHistories = null;
      try {
         String sqlStatement = " from GARMENTSALESHISTORY "
                 + "          left outer join WEAREREMPLOYMENT_LINK on GARMENTSALESHISTORY.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT_LINK.WEAREREMPLOYMENT_LINK_ID "
                 + "          left outer join INVOICEHEADER on GARMENTSALESHISTORY.INVOICEHEADER_ID = INVOICEHEADER.INVOICEHEADER_ID "
                 + "          left outer join (WORKORDERLINE WOL left outer join WORKORDER WO  on WO.WORKORDER_ID = WOL.WORKORDER_ID) on GARMENTSALESHISTORY.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID "
                 + " left outer join REASONCODE on GARMENTSALESHISTORY.REASONCODE_ID = REASONCODE.REASONCODE_ID "
                 + (hasTradeSalesWearer ? " left outer join SALESWEARER SW on SW.SALESWEARER_ID = GARMENTSALESHISTORY.SALESWEARER_ID " : "")
                 + "        , CUSTOMER_LINK, PRODUCT_LINK "
                 + "where GARMENTSALESHISTORY.CUSTOMER_LINK_ID = CUSTOMER_LINK.CUSTOMER_LINK_ID and "
                 + "       GARMENTSALESHISTORY.PRODUCT_LINK_ID = PRODUCT_LINK.PRODUCT_LINK_ID "
                 + " AND (nvl(GARMENTSALESHISTORY.Workorderline_Id, 0) = 0 or (WO.ORIGIN <> 6 AND WO.ORIGIN <> 7))";

         String fixedColumns = "GARMENTSALESHISTORY.GARMENTSALESHISTORY_ID, GARMENTSALESHISTORY.PROCESSBUSINESSUNIT_ID,"
                 + "GARMENTSALESHISTORY.INVOICEBUSINESSUNIT_ID, GARMENTSALESHISTORY.CUSTOMER_LINK_ID,"
                 + "GARMENTSALESHISTORY.DEPARTMENT_LINK_ID, GARMENTSALESHISTORY.DISTRIBUTIONPOINT_LINK_ID, "
                 + "GARMENTSALESHISTORY.WEAREREMPLOYMENT_LINK_ID,"
                 + "GARMENTSALESHISTORY.PRODUCT_LINK_ID, GARMENTSALESHISTORY.SIZEDEFINITION_LINK_ID, "
                 + "GARMENTSALESHISTORY.QUALITYGRADE_ID,"
                 + "GARMENTSALESHISTORY.UNIQUEITEM_LINK_ID, GARMENTSALESHISTORY.INVOICEHEADER_ID, "
                 + "GARMENTSALESHISTORY.SALESDATE, GARMENTSALESHISTORY.CUSTOMERRELATED, "
                 + "GARMENTSALESHISTORY.RESVALPERCENTAGE, GARMENTSALESHISTORY.SALESPRICE, "
                 + "GARMENTSALESHISTORY.STATUS, GARMENTSALESHISTORY.YEAR, GARMENTSALESHISTORY.WEEK,  "
                 + "GARMENTSALESHISTORY.DAY, GARMENTSALESHISTORY.CURRENCY_ID, GARMENTSALESHISTORY.QUANTITY,  "
                 + "GARMENTSALESHISTORY.SYSTEMUSER_ID, GARMENTSALESHISTORY.TIMESTAMP,GARMENTSALESHISTORY.PRIMARYID , "
                 + "WEAREREMPLOYMENT_LINK.WEARERNUMBER, WEAREREMPLOYMENT_LINK.WEARERSEARCHNAME,  "
                 + "CUSTOMER_LINK.CUSTOMERNUMBER, CUSTOMER_LINK.NAME, PRODUCT_LINK.CODE PRODCODE, "
                 + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_ID", "product")
                 + " PRODDESC, GARMENTSALESHISTORY.WORKORDERLINE_ID, WO.WORKORDERNUMBER, "
                 + "GARMENTSALESHISTORY.REASONCODE_ID, REASONCODE.CODE REASONCODECODE, "
                 + getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "REASONCODE")
                 + " REASONCODEDESC, GARMENTSALESHISTORY.discountpercentage "
                 + ",WEAREREMPLOYMENT_LINK.DISTRIBUTIONPOINT_LINK_ID WE_DISTR_ID,"
                 + "GARMENTSALESHISTORY.AMOUNT "    
                 + (hasTradeSalesWearer? ", GARMENTSALESHISTORY.SALESWEARER_ID , SW.NAME SALESWEARERNAME ":"");

         String sqlWhere = getSQLWhere(sc);
         if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
         }
         // The shared helper wraps the FROM/WHERE text with the fixed columns and paging or
         // counting. The id column is passed as the key for that wrapping.
         String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, 
                  "GARMENTSALESHISTORY.GARMENTSALESHISTORY_ID", this);
         stmt = con.prepareStatement(sqlToExecute);
         int index = 1;
         // A count select carries no description sub-selects, so the language parameters are bound
         // only for a row select. This shifts where the criteria binding starts.
         if (!isCountSelect(sc)) {
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
         }
         if (sqlWhere != null) {
            doBindVariables(index, stmt, sc);
         }
         // The row-window binds come after the language and criteria binds, in the order the
         // helper's SQL expects.
         doBindRowLoadVariables(stmt, sc);
         rs = stmt.executeQuery();
         garmentSalesHistories = new ArrayList(rs.getFetchSize());
         // For a count select the list holds a single Long, the count, instead of
         // GarmentSalesHistory objects.
         if (isCountSelect(sc) && rs.next()) {
             garmentSalesHistories.add(rs.getLong(1));
             return garmentSalesHistories;
         }
         while (rs.next()) {
            long garmentSalesHistoryID = rs.getLong(1);
            GarmentSalesHistory garmentSalesHistory = new GarmentSalesHistory(garmentSalesHistoryID);
   
            long processBusinessUnitID = rs.getLong(2);
            if (rs.wasNull()) {
               garmentSalesHistory.setProcessBusinessUnit(null);
            } else {
               garmentSalesHistory.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitID));
            }
            long invoiceBusinessUnitID = rs.getLong(3);
            if (rs.wasNull()) {
               garmentSalesHistory.setInvoiceBusinessUnit(null);
            } else {
               garmentSalesHistory.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
            }
            long customerID = rs.getLong(4);
            if (rs.wasNull()) {
               garmentSalesHistory.setCustomer(null);
            } else {
               garmentSalesHistory.setCustomer(new Customer(customerID));
               garmentSalesHistory.getCustomer().setNumber(rs.getLong(28));
               garmentSalesHistory.getCustomer().setName(rs.getString(29));
            }
            long departmentID = rs.getLong(5);
            if (rs.wasNull()) {
               garmentSalesHistory.setDepartment(null);
            } else {
               garmentSalesHistory.setDepartment(new Department(departmentID));
            }
            long distributionPointID = rs.getLong(6);
            if (rs.wasNull()) {
               garmentSalesHistory.setDistributionPoint(null);
            } else {
               garmentSalesHistory.setDistributionPoint(new DistributionPoint(distributionPointID));
            }
            long wearerEmploymentID = rs.getLong(7);
            if (rs.wasNull()) {
               garmentSalesHistory.setWearerEmployment(null);
            } else {
               garmentSalesHistory.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
               Wearer wearer = new Wearer();
               wearer.setWearerNumber(rs.getLong(26));
               wearer.setSearchName(rs.getString(27));
               garmentSalesHistory.getWearerEmployment().setWearer(wearer);
            }
            long productID = rs.getLong(8);
            if (rs.wasNull()) {
               garmentSalesHistory.setProduct(null);
            } else {
               garmentSalesHistory.setProduct(new Product(productID));
               garmentSalesHistory.getProduct().setCode(rs.getString(30));
               garmentSalesHistory.getProduct().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(31));
            }
            long sizeDefinitionID = rs.getLong(9);
            if (rs.wasNull()) {
               garmentSalesHistory.setSizeDefinition(null);
            } else {
               garmentSalesHistory.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            }
            long qualityGradeID = rs.getLong(10);
            if (rs.wasNull()) {
               garmentSalesHistory.setQualityGrade(null);
            } else {
               garmentSalesHistory.setQualityGrade(new QualityGrade(qualityGradeID));
            }
            long uniqueItemID = rs.getLong(11);
            if (rs.wasNull()) {
               garmentSalesHistory.setUniqueItem(null);
            } else {
               garmentSalesHistory.setUniqueItem(new UniqueItemNonPool(uniqueItemID));
            }
            long invoiceHeaderID = rs.getLong(12);
            if (rs.wasNull()) {
               garmentSalesHistory.setInvoiceHeader(null);
            } else {
               garmentSalesHistory.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
            }
            garmentSalesHistory.setSalesdate(rs.getTimestamp(13));
            garmentSalesHistory.setCustomerRelated("Y".equals(rs.getString(14)));
            garmentSalesHistory.setResValPercentage(rs.getDouble(15));
            garmentSalesHistory.setSalesPrice(rs.getDouble(16));
            if (rs.wasNull()) {
               garmentSalesHistory.setSalesPrice(-999);
            }
            garmentSalesHistory.setStatus(rs.getInt(17));
            garmentSalesHistory.setYear(rs.getInt(18));
            garmentSalesHistory.setWeek(rs.getInt(19));
            garmentSalesHistory.setDay(rs.getInt(20));
            long currencyID = rs.getLong(21);
            if (rs.wasNull()) {
               garmentSalesHistory.setCurrency(null);
            } else {
               garmentSalesHistory.setCurrency(new Currency(currencyID));
            }
            garmentSalesHistory.setQuantity(rs.getInt(22));
            garmentSalesHistory.setSystemUserID(rs.getLong(23));
            garmentSalesHistory.setTimestamp(rs.getTimestamp(24));
            garmentSalesHistory.setPrimaryID(rs.getString(25));
            long workOrderLineID = rs.getLong(32);
            if (rs.wasNull()) {
               garmentSalesHistory.setWorkOrderLine(null);
            } else {
               garmentSalesHistory.setWorkOrderLine(new WorkOrderLine(workOrderLineID));
               garmentSalesHistory.getWorkOrderLine().setWorkOrder(new WorkOrder());
               garmentSalesHistory.getWorkOrderLine().getWorkOrder().setWorkOrderNumber(rs.getLong(33));
            }
            long reasonCodeID = rs.getLong(34);
            if (!rs.wasNull()) {
               garmentSalesHistory.setReasonCode(new ReasonCode(reasonCodeID));
               garmentSalesHistory.getReasonCode().setCode(rs.getString(35));
               garmentSalesHistory.getReasonCode().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(36)));
            }
   
   
            double perc = rs.getDouble(37);
            if (rs.wasNull()) {
               garmentSalesHistory.setDiscountPercentage(-999);
            } else {
               garmentSalesHistory.setDiscountPercentage(perc);
            }
   
            long distPointLinkID = rs.getLong(38);
            if (rs.wasNull()) {
               distPointLinkID = rs.getLong(6);
               if (rs.wasNull()) {
                  distPointLinkID = -1;
               }
            }
   
            // Same lookup as in getCollection: one call per row, with the code at index 0 and the
            // description at index 1.
            ArrayList costCenters = pdCostCenter.getHistoryCostCenter(distPointLinkID, rs.getLong(4));
            if (!costCenters.isEmpty()) {
               garmentSalesHistory.setCostCenterCode((String) costCenters.get(0));
               garmentSalesHistory.setCostCenterDesc((String) costCenters.get(1));
            }
   
   
            double amount = rs.getDouble(39);
            if (rs.wasNull()) {
               garmentSalesHistory.setAmount(-999);
            } else {
               garmentSalesHistory.setAmount(amount);
            }
            // Columns 40 and 41 exist only when the trade sales wearer module is active. The join
            // and the selected columns are added under the same flag.
            int colIdx = 40;
            if (hasTradeSalesWearer) {
               long salesWearerID = rs.getLong(colIdx++);
               if (!rs.wasNull()) {
                  SalesWearer salesWearer = new SalesWearer(salesWearerID);
                  salesWearer.setName(rs.getString(colIdx));
                  garmentSalesHistory.setSalesWearer(salesWearer);
               }
            }
   
            garmentSalesHistories.add(garmentSalesHistory);
         }
      } catch (SQLException e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return garmentSalesHistories;
   }
   
   @Override
   public GarmentSalesHistory getGarmentSalesHistoryForFacilityServices(long packingNoteLineID, long workOrderLineID) throws ServerArchipelException{
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      GarmentSalesHistory gsh = null;
      try {
         String sqlStatement = "select GSH.GARMENTSALESHISTORY_ID\r\n" + 
                               "  from GARMENTSALESHISTORY GSH\r\n" + 
                               " where GSH.PACKINGNOTELINE_ID = ?\r\n" + 
                               "   and GSH.WORKORDERLINE_ID = ?";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, packingNoteLineID);
         stmt.setLong(2, workOrderLineID);      
         rs = stmt.executeQuery();
         // Only the first matching row is used. With no match null is returned.
         if(rs.next()){
            gsh = new GarmentSalesHistory(rs.getLong(1));
         }
      }catch(Exception e){
         ExceptionHandlerServer.handle(e);
      }finally{
         DbUtils.close(rs, stmt);
      }
      return gsh;
   }

   public Map<Long, String> getSalesWearersByInvoiceLines(long invoiceHeaderID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      Map<Long, String> salesWearersMap = new HashMap<>();
      String sqlStatement = "select GSH.INVOICELINE_ID, SW.NAME " + 
              "  from GARMENTSALESHISTORY GSH " + 
              "  join SALESWEARER SW on SW.SALESWEARER_ID = GSH.SALESWEARER_ID " + 
              " where GSH.INVOICEHEADER_ID = ? ";
      try {
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, invoiceHeaderID);
         rs = stmt.executeQuery();
         while(rs.next()) {
            // Each invoice line keeps one name. If several rows share an invoice line, the last
            // one read wins.
            salesWearersMap.put(rs.getLong(1), rs.getString(2));
         }
     }catch(Exception e) {
        ExceptionHandlerServer.handle(e);
     }finally{
        DbUtils.close(rs, stmt);
     }
     return salesWearersMap;
   
   }
   
}
