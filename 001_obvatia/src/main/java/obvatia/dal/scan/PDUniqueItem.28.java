package obvatia.dal.scan;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    private IPDUniqueItemFlag pdUniqueItemFlag;

    @Override
    public void updateResidualValueForLease(UniqueItem ui) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(
                    "update uniqueitem " +
                    "\tset residualvalueamount = ?, residualvalue = ?, " +
                    "      customerowned = ?, leaseweeks = ?, lastsqleasedate = ?, " +
                    "     systemuser_id = ?, timestamp = ? " + 
                    "\twhere uniqueitem_id = ?");
            stmt.setDouble(1, ui.getResidualValueAmount());
            stmt.setDouble(2, ui.getResidualValue());
            // The flag is stored as "Y" or "N"; getUniqueItemsForBuyOut reads it back with
            // "Y".equals, so any other value reads as not customer owned.
            stmt.setString(3, ui.isCustomerOwned() ? "Y" : "N");
            // A null lease-week count or lease date is written as SQL NULL. Unboxing a null
            // Integer in setInt would throw instead.
            if (ui.getLeaseWeeks() == null)
                stmt.setNull(4, java.sql.Types.NUMERIC);
            else
                stmt.setInt(4, ui.getLeaseWeeks());
            if (ui.getLastSQLeaseDate() == null)
                stmt.setNull(5, java.sql.Types.DATE);
            else
                stmt.setDate(5, ui.getLastSQLeaseDate());
            // The row is stamped with the session's system user and the current server time on
            // every call.
            stmt.setLong(6, getSysUserID());
            stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(8, ui.getID());
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing has its own handler, so a failure while closing is reported separately from
            // any error in the update itself.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public ArrayList getAllForLeaseBuyOutReport(
                long customerID, 
                boolean allDepartments, long minDepartment, long maxDepartment,
                boolean allWearers, long minWearer, long maxWearer ,
                boolean allEmployments, int minEmployment, int maxEmployment,
                boolean allFunctions, String minFunction, String maxFunction ,
                boolean allProducts, String minProduct, String maxProduct,
                boolean allFinishing, String minFinishing, String maxFinishing, 
                boolean allFlags, String minFlag, String maxFlag) throws ServerArchipelException {
                    
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = Transaction.getConnection();
            
            // Set when a wearer, employment or function filter is used. Only the first select
            // joins the wearer tables, so in that case the four other selects are left out
            // completely.
            boolean onlyNonPool = false;
            
            String sqlTables = "uniqueitem a, uniqueitemnonpool b, uniqueitemfixedinfo uif, weareremployment c, wearer d ";
            // First branch: non-pool items reached through their wearer employment and wearer,
            // with the customer matched on the wearer.
            String sqlWhere = "where a.leaseweeks is not null and a.uniqueitem_id = b.uniqueitem_id and a.uniqueitem_id = uif.uniqueitem_id and b.weareremployment_id  = c.weareremployment_id  and c.wearer_id = d.wearer_id and d.customer_id = ? ";

            // The department filter joins through the employment's distribution point. The later
            // branches compare the department number on their own department table instead.
            if (!allDepartments) {
                sqlTables += ",department f,distributionpoint dip ";
                sqlWhere += "and c.distributionpoint_id = dip.distributionpoint_id and dip.department_id = f.department_id and f.departmentnumber >= ? and f.departmentnumber <= ? ";
            }
            if (!allWearers) {
                onlyNonPool = true;
                sqlWhere += " and d.wearernumber >= ? and d.wearernumber <= ? ";
            }
            if (!allEmployments) {
                onlyNonPool = true;
                sqlWhere += "and c.sequencenumber >= ? and c.sequencenumber <= ? ";
            }
            if (!allFunctions) {
                onlyNonPool = true;
                sqlTables += ",wearerfunction g ";
                sqlWhere += "and c.wearerfunction_id = g.wearerfunction_id and g.code >= ? and g.code <= ? ";
            }
            if (!allProducts) {
                sqlTables += ",product p ";
                sqlWhere += "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
            }
            if (!allFinishing) {
                sqlTables += ",finishingmethod fin ";
                sqlWhere += "and a.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
            }
            if (!allFlags) {
                sqlTables += ",uniqueitemflag i, flag j ";
                sqlWhere += " and a.uniqueitem_id = i.uniqueitem_id and i.flag_id = j.flag_id and j.code >= ? and j.code <= ?";
            }
            
            String sqlStatement = "select distinct a.uniqueitem_id, a.product_id, a.sizedefinition_id, " +
                                  "a.finishingmethod_id,a.washestotal,uif.daysincircprevissue," +
                                  "uif.lastissuedate,a.residualvalue,a.residualvalueamount from " + sqlTables + sqlWhere;

            // The other branches have no wearer data, so they are added only when no wearer,
            // employment or function filter is active.
            if (!onlyNonPool) {
                String sqlTables2 = "uniqueitem a, uniqueitemfixedinfo uif, distributionpoint b, department c ";
                // Second branch: pool items (poolitem = 1) matched on the customer of their
                // distribution point's department.
                String sqlWhere2 = "where a.leaseweeks is not null and a.poolitem = 1 and a.uniqueitem_id = uif.uniqueitem_id and a.distributionpoint_id = b.distributionpoint_id and b.department_id = c.department_id and c.customer_id = ? ";

                if (!allDepartments) {
                    sqlWhere2 += "and c.departmentnumber >= ? and c.departmentnumber <= ? ";
                }
                if (!allProducts) {
                    sqlTables2 += ",product p ";
                    sqlWhere2 += "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
                }
                if (!allFinishing) {
                    sqlTables2 += ",finishingmethod fin ";
                    sqlWhere2 += "and a.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
                }
                if (!allFlags) {
                    sqlTables2 += ",uniqueitemflag i, flag j ";
                    sqlWhere2 += " and a.uniqueitem_id = i.uniqueitem_id and i.flag_id = j.flag_id and j.code >= ? and j.code <= ?";
                }
                
                String sqlStatement2 = "union all select distinct a.uniqueitem_id, a.product_id, a.sizedefinition_id," +
                                        " a.finishingmethod_id,a.washestotal,uif.daysincircprevissue," +
                                        "uif.lastissuedate,a.residualvalue,a.residualvalueamount from " + sqlTables2 + sqlWhere2;

                sqlStatement += sqlStatement2;
                
                // Third branch: items with poolitem = 0 matched through their last linked
                // distribution point and department_link, with the customer in customer_link_id.
                String sqlTables3 = "uniqueitem a, uniqueitemfixedinfo uif, distributionpoint_link b, department_link c ";
                String sqlWhere3 = "where a.leaseweeks is not null and a.poolitem = 0 and a.uniqueitem_id = uif.uniqueitem_id " + 
                                   "and a.lastdistributionpoint_link_id = b.distributionpoint_link_id and b.department_link_id = c.department_link_id " + 
                                   "and c.customer_link_id = ? ";
                
                if (!allDepartments) {
                    sqlWhere3 += "and c.departmentnumber >= ? and c.departmentnumber <= ? ";
                }
                if (!allProducts) {
                    sqlTables3 += ",product p ";
                    sqlWhere3 += "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
                }
                if (!allFinishing) {
                    sqlTables3 += ",finishingmethod fin ";
                    sqlWhere3 += "and a.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
                }
                if (!allFlags) {
                    sqlTables3 += ",uniqueitemflag i, flag j ";
                    sqlWhere3 += " and a.uniqueitem_id = i.uniqueitem_id and i.flag_id = j.flag_id and j.code >= ? and j.code <= ?";
                }
                
                String sqlStatement3 = "union all select distinct a.uniqueitem_id, a.product_id, a.sizedefinition_id," +
                                        " a.finishingmethod_id,a.washestotal,uif.daysincircprevissue," +
                                        "uif.lastissuedate,a.residualvalue,a.residualvalueamount from " + sqlTables3 + sqlWhere3;

                sqlStatement += sqlStatement3;
                
                // Fourth branch: like the third, but reached through the last linked wearer
                // employment and its distribution point.
                String sqlTables4 = "uniqueitem a, uniqueitemfixedinfo uif , weareremployment_link c, distributionpoint_link d, department_link e ";
                String sqlWhere4 = "where a.leaseweeks is not null and a.poolitem = 0 and a.uniqueitem_id = uif.uniqueitem_id " + 
                                   "and a.lastweareremployment_link_id  = c.weareremployment_link_id  and c.distributionpoint_link_id = d.distributionpoint_link_id " + 
                                   "and d.department_link_id = e.department_link_id and e.customer_link_id = ? ";
                if (!allDepartments) {
                    sqlWhere4 += "and e.departmentnumber >= ? and e.departmentnumber <= ? ";
                }
                if (!allProducts) {
                    sqlTables4 += ",product p ";
                    sqlWhere4 += "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
                }
                if (!allFinishing) {
                    sqlTables4 += ",finishingmethod fin ";
                    sqlWhere4 += "and a.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
                }
                if (!allFlags) {
                    sqlTables4 += ",uniqueitemflag i, flag j ";
                    sqlWhere4 += " and a.uniqueitem_id = i.uniqueitem_id and i.flag_id = j.flag_id and j.code >= ? and j.code <= ?";
                }
                
                String sqlStatement4 = "union all select distinct a.uniqueitem_id, a.product_id, a.sizedefinition_id," +
                                        " a.finishingmethod_id,a.washestotal,uif.daysincircprevissue," +
                                        "uif.lastissuedate,a.residualvalue,a.residualvalueamount from " + sqlTables4 + sqlWhere4;

                sqlStatement += sqlStatement4;
                
                String sqlTables5 = "uniqueitem a, uniqueitemfixedinfo uif ";
                // Fifth branch: items with poolitem = 0 and neither last link set (nvl turns NULL
                // into 0), matched on relatedcustomer_id. It takes no department filter.
                String sqlWhere5 = "where a.leaseweeks is not null and a.poolitem = 0 and a.uniqueitem_id = uif.uniqueitem_id and nvl(a.lastweareremployment_link_id, 0) = 0 " + 
                                    "and nvl(a.lastdistributionpoint_link_id, 0) = 0 and a.relatedcustomer_id = ? ";

                if (!allProducts) {
                    sqlTables5 += ",product p ";
                    sqlWhere5 += "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
                }
                if (!allFinishing) {
                    sqlTables5 += ",finishingmethod fin ";
                    sqlWhere5 += "and a.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
                }
                if (!allFlags) {
                    sqlTables5 += ",uniqueitemflag i, flag j ";
                    sqlWhere5 += " and a.uniqueitem_id = i.uniqueitem_id and i.flag_id = j.flag_id and j.code >= ? and j.code <= ?";
                }
                
                String sqlStatement5 = "union all select distinct a.uniqueitem_id, a.product_id, a.sizedefinition_id," +
                                        " a.finishingmethod_id,a.washestotal,uif.daysincircprevissue," +
                                        "uif.lastissuedate,a.residualvalue,a.residualvalueamount from " + sqlTables5 + sqlWhere5;

                sqlStatement += sqlStatement5;                
            }
            
            // Parameters must be bound in the same order the placeholders were added to the SQL
            // text. Any change to a branch's filter order must be made here too.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Binds the first branch: customer, then department, wearer, employment, function,
            // product, finishing and flag ranges, each only when active.
            stmt.setLong(index++, customerID);
            
            if (!allDepartments) {
                stmt.setLong(index++, minDepartment);
                stmt.setLong(index++, maxDepartment);
            }
            if (!allWearers) {
                stmt.setLong(index++, minWearer);
                stmt.setLong(index++, maxWearer);
            }
            if (!allEmployments) {
                stmt.setInt(index++, minEmployment);
                stmt.setInt(index++, maxEmployment);
            }
            if (!allFunctions) {
                stmt.setString(index++, minFunction);
                stmt.setString(index++, maxFunction);
            }
            
            if (!allProducts) {
                stmt.setString(index++, minProduct);
                stmt.setString(index++, maxProduct);
            }
            if (!allFinishing) {
                stmt.setString(index++, minFinishing);
                stmt.setString(index++, maxFinishing);
            }
            if (!allFlags) {
                stmt.setString(index++, minFlag);
                stmt.setString(index++, maxFlag);
            }
            
            if (!onlyNonPool) {
                // Branches two to four have the same placeholder layout (customer, department,
                // product, finishing, flag), so one loop binds all three. For example, with only
                // the product filter active, each pass binds 3 values, 9 in all.
                for (int i = 1; i <= 3; i++) {
                    stmt.setLong(index++, customerID);
                    if (!allDepartments) {
                        stmt.setLong(index++, minDepartment);
                        stmt.setLong(index++, maxDepartment);
                    }
                    if (!allProducts) {
                        stmt.setString(index++, minProduct);
                        stmt.setString(index++, maxProduct);
                    }
                    if (!allFinishing) {
                        stmt.setString(index++, minFinishing);
                        stmt.setString(index++, maxFinishing);
                    }
                    if (!allFlags) {
                        stmt.setString(index++, minFlag);
                        stmt.setString(index++, maxFlag);
                    }
                }
                
                // The fifth branch has no department placeholders, so it is bound apart from the
                // loop.
                stmt.setLong(index++, customerID);
                
                if (!allProducts) {
                    stmt.setString(index++, minProduct);
                    stmt.setString(index++, maxProduct);
                }
                if (!allFinishing) {
                    stmt.setString(index++, minFinishing);
                    stmt.setString(index++, maxFinishing);
                }
                if (!allFlags) {
                    stmt.setString(index++, minFlag);
                    stmt.setString(index++, maxFlag);
                }
            }
            
            rs = stmt.executeQuery();
            // The fetch size only sets the starting capacity; the list grows as rows are added.
            ArrayList al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                // Every row becomes a UniqueItemNonPool, including rows from the pool branches.
                // The wearer employment and wearer are empty shells that carry only the customer
                // ID.
                UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(1));
                ui.setProduct(new Product(rs.getLong(2)));
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                ui.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                ui.setWashesTotal(rs.getInt(5));
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
                ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(6));
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(7));
                // Flags are loaded with one extra call per row.
                ui.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(ui.getID(), true));
                ui.setWearerEmployment(new WearerEmployment());
                ui.getWearerEmployment().setWearer(new Wearer());
                ui.getWearerEmployment().getWearer().setCustomer(new Customer(customerID));
                ui.setResidualValue(rs.getDouble(8));
                ui.setResidualValueAmount(rs.getDouble(9));
                
                al.add(ui);
            }
            
            return al;
        } catch (Exception ex) {
            // After the handler, the method returns null rather than a partial list.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;        
    }

    
    @Override
    public ArrayList getUniqueItemsForBuyOut(ProductListPerCustomer plpc, WearerInventory wi) throws Exception {
        if (plpc == null && wi == null) {
            return null;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList items = null;
        // The status IDs for codes "20" and "10" of type "UI" are looked up in the session locale.
        // Only the circulation ID is passed on the wearer-inventory path.
        long statusUICirc = appServerCache.getStatusID("UI", "20", getSession().getLocale());
        long statusUIStock = appServerCache.getStatusID("UI", "10", getSession().getLocale());

        try {
            if (wi != null) {
                stmt = prepareGetUniqueItemsForBuyOut(con, wi, statusUICirc);
            } else if (plpc != null) {
                stmt = prepareGetUniqueItemsForBuyOut(con, plpc, statusUICirc, statusUIStock);
            }
            rs = stmt.executeQuery();

            // The list is created only after the query has run. If an exception is handled before
            // this point, the method returns null; otherwise it returns a list, which may be
            // empty.
            items = new ArrayList();

            while (rs.next()) {
                UniqueItem ui;
                
                // Column 1 picks the subclass: 2 builds a non-pool item with a wearer employment;
                // any other value builds a pool item. Column 3 is the distribution point in both
                // cases.
                if (rs.getInt(1) == 2) //non pool
                {
                    ui = new UniqueItemNonPool(rs.getLong(6));
                    WearerEmployment we = new WearerEmployment(rs.getLong(4));
                    we.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
                    ((UniqueItemNonPool) ui).setWearerEmployment(we);
                }
                else 
                {
                    ui = new UniqueItemPool(rs.getLong(6)); // pool
                    ((UniqueItemPool) ui).setDistributionPoint(new DistributionPoint(rs.getLong(3)));
                }
                
                ui.setProduct(new Product(rs.getLong(5)));
                ui.setPrimaryID(rs.getString(7));
                ui.setBusinessUnit(new BusinessUnit(rs.getLong(8)));

                UniqueItemFixedInfo uifi = new UniqueItemFixedInfo();
                ui.setUniqueItemFixedInfo(uifi);
                uifi.setLastIssueDate(rs.getDate(9));
                uifi.setReasonCode(new ReasonCode(rs.getLong(10)));
                uifi.setDaysInCircPrevIssue(rs.getInt(11));
                uifi.setEndDateFullRent(rs.getDate(12));
                ui.setResidualValue(rs.getDouble(13));
                ui.setResidualValueAmount(rs.getDouble(14));
                ui.setCustomerOwned("Y".equals(rs.getString(15)));
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing related
                // customer, stock room location, stock room or finishing method apart from ID 0.
                long id = rs.getLong(16);
                if (!rs.wasNull())
                    ui.setRelatedCustomer(new Customer(id));
                uifi.setCurrency(new Currency(rs.getLong(17)));
                id = rs.getLong(18);
                if (!rs.wasNull())
                    uifi.setStockRoomLocation(new StockRoomLocation(id));
                ui.setStatus(new Status(rs.getLong(19)));
                id = rs.getLong(20);
                // A stock room is attached only when a stock room location was read from column
                // 18; otherwise column 20 is dropped.
                if (!rs.wasNull() && uifi.getStockRoomLocation() != null)
                    uifi.getStockRoomLocation().setStockRoom(new StockRoom(id));
                // Size definition, product, business unit, currency, reason code and status are
                // always set, even when the column is NULL, in which case they get ID 0.
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(21)));
                id = rs.getLong(22);
                if (!rs.wasNull())
                    ui.setFinishingMethod(new FinishingMethod(id));
                items.add(ui);                
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return items;
    }    
}
