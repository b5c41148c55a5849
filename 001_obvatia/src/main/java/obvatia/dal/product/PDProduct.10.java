package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Repository for products. Reads use the connection bound to the current Transaction, so only the
 * result set and statement are closed here, never the connection.
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> 
      implements IPDProduct 
 {   

    /**
     * Returns all non-model products, ordered by code, each with its turnover groups and
     * descriptions in the session's current language. A lookup failure is passed to
     * ExceptionHandlerServer, and null is returned if the handler does not throw.
     */
    @Override
    public ArrayList getAllProductsTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        Product product = new Product();
        Language crtLanguage = getSession().getCurrentLanguage();
        long languageID = crtLanguage.getID();
        String crtLanguageID = String.valueOf(languageID);

        try {
        
            // Column order is the contract with the index-based reads below. Columns 1 to 10 hold
            // the product fields. Each turnover group then takes three columns: id, code and
            // description. For example, rent is 11 to 13 and rent-not-returned is 38 to 40. Adding
            // or moving a column shifts every later index.
            String sqlColumns = " SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, " 
                + " PRODUCT.ACTIVE, PRODUCT.MODEL, PRODUCT.RECORDPASSIVESTOCK, PRODUCT.TYPEOFMERCHANDISE, " 
                + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + ", " 
                + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) 
                + ", " // also use instead of long desc !
                + " PRODUCT.SYSTEMUSER_ID, PRODUCT.TIMESTAMP, "
                + " PRODUCT.RENTTURNOVERGROUP_ID,RENT_TG.CODE,"
                + getCFsDescriptionSubSelect("RENT_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Rent
                + " PRODUCT.WASHTURNOVERGROUP_ID,WASH_TG.CODE,"
                + getCFsDescriptionSubSelect("WASH_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " //  Wash
                + " PRODUCT.REPLACEMENTTURNOVERGROUP_ID, REPLACE_TG.CODE,"
                + getCFsDescriptionSubSelect("REPLACE_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Replace
                + " PRODUCT.SALESTURNOVERGROUP_ID, SALES_TG.CODE,"
                + getCFsDescriptionSubSelect("SALES_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Sales
                + " PRODUCT.LOSSTURNOVERGROUP_ID, LOSS_TG.CODE, "
                + getCFsDescriptionSubSelect("LOSS_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Loss
                + " PRODUCT.ADVANCETURNOVERGROUP_ID, ADVANCE_TG.CODE, "
                + getCFsDescriptionSubSelect("ADVANCE_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Advance
                + " PRODUCT.CORRECTIONSTURNOVERGROUP_ID, CORRECTIONS_TG.CODE, "
                + getCFsDescriptionSubSelect("CORRECTIONS_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Corrections
                + " PRODUCT.WASHCOGTURNOVERGROUP_ID,WASHCOG_TG.CODE,"
                + getCFsDescriptionSubSelect("WASHCOG_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " //  WashCOG
                + " PRODUCT.LOANTURNOVERGROUP_ID, LOAN_TG.CODE, "
                + getCFsDescriptionSubSelect("LOAN_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Loan
                + " PRODUCT.RENTNOTRETTURNOVERGROUP_ID, RENTNOTRET_TG.CODE, "
                + getCFsDescriptionSubSelect("RENTNOTRET_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + " "; // RentNotRet
        
        // Left outer joins keep products whose turnover group ids are null. Those rows carry null
        // id, code and description in the group's three columns.
        String sqlTables = " from PRODUCT "
                + " left outer join TURNOVERGROUP RENT_TG on PRODUCT.RENTTURNOVERGROUP_ID = RENT_TG.TURNOVERGROUP_ID" // joins
                + " left outer join TURNOVERGROUP WASH_TG on PRODUCT.WASHTURNOVERGROUP_ID = WASH_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP REPLACE_TG on PRODUCT.REPLACEMENTTURNOVERGROUP_ID = REPLACE_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP SALES_TG on PRODUCT.SALESTURNOVERGROUP_ID = SALES_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP LOSS_TG on PRODUCT.LOSSTURNOVERGROUP_ID = LOSS_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP ADVANCE_TG on PRODUCT.ADVANCETURNOVERGROUP_ID = ADVANCE_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP CORRECTIONS_TG on PRODUCT.CORRECTIONSTURNOVERGROUP_ID = CORRECTIONS_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP WASHCOG_TG on PRODUCT.WASHCOGTURNOVERGROUP_ID = WASHCOG_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP LOAN_TG on PRODUCT.LOANTURNOVERGROUP_ID = LOAN_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP RENTNOTRET_TG on PRODUCT.RENTNOTRETTURNOVERGROUP_ID = RENTNOTRET_TG.TURNOVERGROUP_ID "; 
        
        // Only rows with MODEL = 'N' are returned, so model products never appear here, whatever
        // the criteria.
        String sqlWhere = " where PRODUCT.MODEL = 'N' ";
        
        // add passed where
        String whereClause = this.getSQLWhere(sc);
        // The caller's conditions are always ANDed after the model filter, so they can narrow the
        // result but never widen it.
        if (whereClause != null) {
            sqlWhere += " and " + whereClause;
        }
        String sqlStatement = sqlColumns + sqlTables + sqlWhere; 
        
        sqlStatement = sqlStatement.concat(" ORDER BY PRODUCT.CODE");
                    
            // The statement text is rebuilt on every call because the where clause depends on the
            // criteria.
            stmt = con.prepareStatement(sqlStatement);
            
            // value of bind variables
            if (whereClause != null) {
                // Binding happens only when getSQLWhere produced a clause, because the
                // placeholders come from that clause. Binding must happen before execution.
                doBindVariables(stmt, sc);
            }

            // execute
            rs = stmt.executeQuery();

            // array list
            al = new ArrayList(rs.getFetchSize());
            // Each row builds a new Product, so no state carries over between rows.
            while (rs.next()) {
                product = new Product(rs.getLong(1));   
                product.setCode(rs.getString(2));
                // Flag columns are true only for the exact value "Y". Null or any other value
                // reads as false.
                product.setActive("Y".equals(rs.getString(3)));
                product.setModel("Y".equals(rs.getString(4)));
                product.setRecordPassiveStock("Y".equals(rs.getString(5)));
                product.setTypeOfMerchandise(rs.getInt(6));
                    product.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(7)));
                    // The long description is filled from the same subselect as the short
                    // description, so both hold the same text.
                    product.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(8)));
                product.setSystemUserID(rs.getLong(9));
                product.setTimestamp(rs.getTimestamp(10));

                    // TURNOVERGROUP rent
                    TurnoverGroup rentTG = new TurnoverGroup(rs.getLong(11));
                    // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                    // group from id 0. It must be called right after getLong(11), before any other
                    // column is read.
                    if (!rs.wasNull()) {
                        rentTG.setCode(rs.getString(12));
                        rentTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(13)));
                        // Rent, loss, advance, corrections, loan and rent-not-returned are set on
                        // the product only when their id is not null.
                        product.setRentTurnoverGroup(rentTG);                        
                    }
                    // TURNOVERGROUP wash
                    TurnoverGroup washTG = new TurnoverGroup(rs.getLong(14));
                    // This check refers to column 14 only because no other column is read between
                    // it and the getLong call.
                    if (!rs.wasNull()) {
                        washTG.setCode(rs.getString(15));
                        washTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(16)));
                    }
                    // Wash, replacement, sales and washCOG are set on the product even when their
                    // id is null. In that case the product gets a group built from id 0 with no
                    // code or description.
                    product.setWashTurnoverGroup(washTG);                        
                    // TURNOVERGROUP REPLACE
                    TurnoverGroup replaceTG = new TurnoverGroup(rs.getLong(17));
                    if (!rs.wasNull()) {
                        replaceTG.setCode(rs.getString(18));
                        replaceTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(19)));
                    }
                    product.setReplacementTurnoverGroup(replaceTG);                        
                    // TURNOVERGROUP SALES
                    TurnoverGroup salesTG = new TurnoverGroup(rs.getLong(20));
                    if (!rs.wasNull()) {
                        salesTG.setCode(rs.getString(21));
                        salesTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(22)));
                    }
                    product.setSalesTurnoverGroup(salesTG);                        
                    // TURNOVERGROUP LOSS
                    TurnoverGroup lossTG = new TurnoverGroup(rs.getLong(23));
                    if (!rs.wasNull()) {
                        lossTG.setCode(rs.getString(24));
                        lossTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(25)));
                        product.setLossTurnoverGroup(lossTG);
                    }
                    // TURNOVERGROUP ADVANCE
                    TurnoverGroup advanceTG = new TurnoverGroup(rs.getLong(26));
                    if (!rs.wasNull()) {
                        advanceTG.setCode(rs.getString(27));
                        advanceTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(28)));
                        product.setAdvanceTurnoverGroup(advanceTG);
                    }
                    // TURNOVERGROUP CORRECTIONS
                    TurnoverGroup correctionsTG = new TurnoverGroup(rs.getLong(29));
                    if (!rs.wasNull()) {
                        correctionsTG.setCode(rs.getString(30));
                        correctionsTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(31)));
                        product.setCorrectionsTurnoverGroup(correctionsTG);
                    }
                    // TURNOVERGROUP WASHCOG
                    TurnoverGroup washCOGTG = new TurnoverGroup(rs.getLong(32));
                    if (!rs.wasNull()) {
                        washCOGTG.setCode(rs.getString(33));
                        washCOGTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(34)));
                    }
                    product.setWashCOGTurnoverGroup(washCOGTG);                        
                    // TURNOVERGROUP LOAN
                    TurnoverGroup loanTG = new TurnoverGroup(rs.getLong(35));
                    if (!rs.wasNull()) {
                        loanTG.setCode(rs.getString(36));
                        loanTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(37)));
                        product.setLoanTurnoverGroup(loanTG);
                    }
                    // TURNOVERGROUP RENTNOTRET
                    TurnoverGroup rentNotRetTG = new TurnoverGroup(rs.getLong(38));
                    if (!rs.wasNull()) {
                        rentNotRetTG.setCode(rs.getString(39));
                        rentNotRetTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(40)));
                        product.setRentNotRetTurnoverGroup(rentNotRetTG);                        
                    }
                    
                    al.add(product);
                }
            // The list is empty, not null, when no product matches.
            return al;
                
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // The result set and statement are closed on every path, including after an exception.
            DbUtils.close(rs, stmt);
        }
    }


/**
 * Delegates with a null third argument and adds no filtering of its own.
 */
@Override
public ArrayList getCollection(SelectionCriteria sc, long buID)
            throws ServerArchipelException {
    
        return getCollection(sc, buID, null);
    }

 } // eo class
