package obvatia.dal.garment;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.dto.garment.DTOWearerSmall;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

    @Override
    public ArrayList getShortWearerEmploymentsForCustomer(long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        boolean filterForInternalCalcAndBatchJob = false;
        try {
            String fixedColumns = "WEARER.WEARER_ID,\n" +
                    "  WEARER.WEARERNUMBER,\n" +
                    "  WEARER.SEARCHNAME WEARERSEARCHNAME,\n" +
                    "  WEARER.FULLNAME,\n" +
                    "  WEARER.EMBLEMNAME,\n" +
                    "  WEARER.CUSTOMEREMPLOYEENUMBER,\n" +
                    "  WEARER.SEX,\n" +
                    "  WEARER.DUMMYFORPOOL,\n" +
                    "  WEARER.DATEACTIVE,\n" +
                    "  WEARER.DATEINACTIVE,\n" +
                    "  WEARER.REMARK,\n" +
                    "  WEARER.FLAG_ID,\n" +
                    "  WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID,\n" +
                    "  WEAREREMPLOYMENT.SEQUENCENUMBER,\n" +
                    "  DEPARTMENT.DEPARTMENT_ID,\n" +
                    "  DEPARTMENT.DEPARTMENTNUMBER,\n" +
                    "  DEPARTMENT.DESCRIPTION DEPARTMENTDESCRIPTION,\n" +
                    "  LOCKER.LOCKER_ID,\n" +
                    "  LOCKER.BANK,\n" +
                    "  LOCKER.LOCKER,\n" +
                    "  GARMENTDISPENSER.GARMENTDISPENSER_ID,\n" +
                    "  GARMENTDISPENSER.CODE GARMENTDISPENSERCODE,\n" +
                    "  GARMENTDISPENSER.DESCRIPTION GARMENTDISPENSERDESCRIPTION,\n" +
                    "  WEARERFUNCTION.WEARERFUNCTION_ID,\n" +
                    "  WEARERFUNCTION.CODE WEARERFUNCTIONCODE,\n" +
                    "  WEARERFUNCTION.DESCRIPTION WEARERFUNCTIONDESCRIPTION,\n" +
                    "  WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID,\n" +
                    "  WEAREREMPLOYMENT.SYSTEMUSER_ID,\n" +
                    "  WEAREREMPLOYMENT.TIMESTAMP,\n" +
                    "  WEAREREMPLOYMENT.DELIVERYPOINT_ID,\n" +
                    "  DELIVERYPOINT.CODE DELIVERYPOINTCODE,\n" +
                    "  DELIVERYPOINT.DESCRIPTION DELIVERYPOINTDESCRIPTION,\n" +
                    "  WEAREREMPLOYMENT.DISPENSECREDIT,\n" +
                    "  WEARER.FIRSTNAME,\n" +
                    "  WEAREREMPLOYMENT.CARDNUMBER,\n" +
                    "  DP2.DELIVERYPOINT_ID DP2DELIVERYPOINT_ID,\n" +
                    "  DP2.CODE DP2CODE,\n" +
                    "  DP2.DESCRIPTION DP2DESCRIPTION,\n" +
                    "  DP3.DELIVERYPOINT_ID DP3DELIVERYPOINT_ID,\n" +
                    "  DP3.CODE DP3CODE,\n" +
                    "  DP3.DESCRIPTION DP3DESCRIPTION,\n" +
                    "  DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER,\n" +
                    "  DISTRIBUTIONPOINT.DESCRIPTION DISTRIBUTIONPOINTDESCRIPTION,\n" +
                    "  WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE,\n" +
                    "  CC.COSTCENTER_ID CCCOSTCENTER_ID,\n" +
                    "  CC.CODE CCCODE,\n" +
                    "  CC.DESCRIPTION CCDESCRIPTION,\n" +
                    "  CC2.COSTCENTER_ID CC2COSTCENTER_ID,\n" +
                    "  CC2.CODE CC2CODE,\n" +
                    "  CC2.DESCRIPTION CC2DESCRIPTION,\n" +
                    "  WEARERFLAG.CODE WEARERFLAGCODE,\n" +
                    "  (select FLAG_DESC.DESCRIPTION\n" +
                    "     from FLAG_DESC\n" +
                    "    where FLAG_DESC.FLAG_ID = WEARER.FLAG_ID\n" +
                    "      and FLAG_DESC.LANGUAGE_ID = ?) FLAGDESCRIPTION,\n" +
                    "  WEFL.FLAG_ID  WEFLFLAG_ID,\n" +
                    "  WEFL.CODE WEFLCODE,\n" +
                    "  WEFL.TRANSFER WEFLTRANSFER,\n" +
                    "  AUTOFL.AUTOMATICFLAG_ID,\n" +
                    "  AUTOFL.TRANSFERABLE,\n" +
                    "  WEAREREMPLOYMENT.EXTERNALLOCKER_ID,\n" +
                    "  EXTERNALLOCKER.BANK EXTERNALLOCKERBANK,\n" +
                    "  EXTERNALLOCKER.LOCKER EXTERNALLOCKERLOCKER,\n" +
                    "  WEARERFUNCTION.CODELABELLAYOUT_ID,\n" +
                    "  WEARERFUNCTION.NAMELABELLAYOUT_ID, \n" +
                    "  WEARER.MYGENDER ";
            String sqlStatement = " from WEAREREMPLOYMENT " +
                    "         left outer join (LOCKER join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID " +
                    "         left outer join LOCKER EXTERNALLOCKER on EXTERNALLOCKER.LOCKER_ID = WEAREREMPLOYMENT.EXTERNALLOCKER_ID " +
                    "         left outer join (GARMENTDISPENSER left outer join DELIVERYPOINT DP3 on GARMENTDISPENSER.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on GARMENTDISPENSER.GARMENTDISPENSER_ID = WEAREREMPLOYMENT.GARMENTDISPENSER_ID " +
                    "        left outer join WEARERFUNCTION on WEARERFUNCTION.WEARERFUNCTION_ID = WEAREREMPLOYMENT.WEARERFUNCTION_ID " +
                    "        left outer join DELIVERYPOINT on DELIVERYPOINT.DELIVERYPOINT_ID = WEAREREMPLOYMENT.DELIVERYPOINT_ID " +
                    "        left outer join (FLAG WEFL left outer join AUTOMATICFLAG AUTOFL on WEFL.FLAG_ID = AUTOFL.FLAG_ID)\n" +
                    "                         on WEFL.FLAG_ID = WEAREREMPLOYMENT.FLAG_ID  \n" +
                    " , WEARER left outer join FLAG WEARERFLAG on WEARERFLAG.FLAG_ID = WEARER.FLAG_ID , DEPARTMENT, DISTRIBUTIONPOINT, CUSTOMER, COSTCENTER CC, COSTCENTER CC2 " +
                    " where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and " +
                    " WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and " +
                    " DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
                    " AND DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                    " AND CC.COSTCENTER_ID = DEPARTMENT.COSTCENTER_ID " +
                    " AND CC2.COSTCENTER_ID = DISTRIBUTIONPOINT.COSTCENTER_ID " +
                    " AND WEARER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                    " AND CC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                    " AND CC2.CUSTOMER_ID=CUSTOMER.CUSTOMER_ID ";
            if (sc != null) {
                // The plant-department condition is consumed here and removed from the criteria so
                // it is not rendered again by getSQLWhere. Departments with no plant department of
                // their own (null or 0) inherit the customer's. The value is concatenated into the
                // SQL, not bound, so no placeholder is added.
                if(sc.getConditionForField("department.plantdepartment")!= null){
                    long plantdepID = (Long) sc.getConditionForField("department.plantdepartment").value;
                    sc.removeCondition(sc.getConditionForField("department.plantdepartment"));
                    sqlStatement = sqlStatement + " AND ((nvl(DEPARTMENT.PLANTDEPARTMENT_ID, 0) = 0 and CUSTOMER.PLANTDEPARTMENT_ID = " + plantdepID + ") or" +
                    " (DEPARTMENT.PLANTDEPARTMENT_ID = " + plantdepID + "))";
                }else{
                    if(sc.getConditionForField("internalCalcBatchJobCombination")!= null){
                        filterForInternalCalcAndBatchJob = (Boolean)sc.getConditionForField("internalCalcBatchJobCombination").value;
                        sc.removeCondition(sc.getConditionForField("internalCalcBatchJobCombination"));
                        // This branch is reached only when no plant-department condition was
                        // given; the two filters never apply together. The condition is removed
                        // from the criteria so getSQLWhere does not also render it as a plain
                        // column filter.
                        sqlStatement = sqlStatement + "\n" +
                                " and (exists\n" +
                                " (select 1\n" +
                                "          from PLANTDEPTPERCUSTACT PDCA\n" +
                                "         where PDCA.CUSTOMER_ID = WEARER.CUSTOMER_ID\n" +
                                "           and PDCA.INTERNALPROCESSINGBU_ID = ?\n" +
                                "           and PDCA.PLANTDEPARTMENT_ID = ?\n" +
                                "           and not exists\n" +
                                "         (select 1\n" +
                                "                  from PLANTDEPTPERCUSTACTDEPT PDCAD\n" +
                                "                 where PDCA.CUSTOMER_ID = PDCAD.CUSTOMER_ID\n" +
                                "                   and PDCA.ACTIVITY_ID = PDCAD.ACTIVITY_ID\n" +
                                "                   and PDCA.PROCESSBUSINESSUNIT_ID =\n" +
                                "                       PDCAD.PROCESSBUSINESSUNIT_ID\n" +
                                "                   and PDCA.INTERNALPROCESSINGBU_ID =\n" +
                                "                       PDCAD.INTERNALPROCESSINGBU_ID\n" +
                                "                   and PDCAD.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID\n" +
                                "                   and PDCAD.PLANTDEPARTMENT_ID != PDCA.PLANTDEPARTMENT_ID))\n" +
                                "      \n" +
                                "    or exists (select 1\n" +
                                "          from PLANTDEPTPERCUSTACTDEPT PDCAD\n" +
                                "         where PDCAD.CUSTOMER_ID = WEARER.CUSTOMER_ID\n" +
                                "           and PDCAD.INTERNALPROCESSINGBU_ID = ?\n" +
                                "           and PDCAD.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID\n" +
                                "           and PDCAD.PLANTDEPARTMENT_ID = ?))\n";
                    }
                }
            }
            if (onlyActive) {
                    // Both activity bounds are inclusive; a wearer whose inactive date is null
                    // never matches, because between with a null bound is not true.
                    sqlStatement = sqlStatement + " and ? between " +
            "WEARER.DATEACTIVE and WEARER.Dateinactive "; //dateActive
                }
            sqlStatement = sqlStatement.concat(" AND WEARER.CUSTOMER_ID = ? ");
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            sqlStatement = sqlStatement.concat(" ORDER BY WEARER.WEARERNUMBER ");
             //no orderby is allowed.
            sc.setOrderedColumns(null);
            // The helper assembles the final select from the fixed columns and the from/where
            // text, using the employment id as key, and may turn it into a count select depending
            // on the criteria.
            sqlStatement = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID", this);
            stmt = con.prepareStatement(sqlStatement);
            // The placeholder order must match the binding order below: language (only for
            // non-count selects, since the subquery sits in the select list), then the four
            // plant-department parameters, then the activity date, then the customer, then the
            // generic criteria, then the row-load variables.
            int idx = 1;
            if(!isCountSelect(sc)) {
               stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            }

            // The exists clauses use two placeholders each, business unit then plant department,
            // so the same pair is bound twice in that order.
            if (filterForInternalCalcAndBatchJob) {
                long currentBUID = getSession().getCurrentBusinessUnit().getID();
                long currentPlantDeptID = getSession().getCurrentPlantDepartmentID();
                stmt.setLong(idx++, currentBUID);
                stmt.setLong(idx++, currentPlantDeptID);
                stmt.setLong(idx++, currentBUID);
                stmt.setLong(idx++, currentPlantDeptID);
            }

            if (onlyActive) {
                stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            }
            stmt.setLong(idx++, customerID);
            if (sqlWhere != null) {
                // Generic criteria variables start right after the customer id, so idx must
                // already count every placeholder bound before it.
                doBindVariables(idx, stmt, sc);
            }
            doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();
            al = new ArrayList();
            // In a count select the list holds a single Long, not employment rows; with no row
            // returned the list stays empty.
            if(isCountSelect(sc) && rs.next()) {
                al.add(rs.getLong(1));
                return al;
            }
            DTOWearerSmall dtoWearerSmall;
            DTONumber dtoDept;
            DTOCode dtoWearerFlag, dtoWearerFunction, dtoDeliveryPoint, dtoLocker, dtoExternalLocker, lockerDeliveryPoint, garmentDispenser, garmentDispenserDeliveryPoint;
            DTOWearerEmploymentSmall dtoWearerEmploymentSmall;
            LabelLayout codeLabelLayout, nameLabelLayout;
            long id;
            // Column numbers follow the order of fixedColumns, starting at 1: a column inserted or
            // removed there shifts every index used below.
            while (rs.next()) {
                dtoWearerFlag = null;
                id = rs.getLong(12);
                // A null or zero flag id means the wearer has no flag; the wasNull check must
                // directly follow the getLong it refers to.
                if (!rs.wasNull() && id > 0) {
                    dtoWearerFlag = new DTOCode(id, rs.getString(51), rs.getString(52));
                }
                dtoWearerSmall = new DTOWearerSmall(
                   rs.getLong(1),
                   rs.getString(11),  //remark
                   rs.getDate(10), // (dateinactive),
                   rs.getLong(2),     //wearerNumber
                   rs.getString(4),   //fullname
                   rs.getString(3),   //searchname
                   rs.getString(5),   //emblemname
                   rs.getString(6),   // customerEmployeeNumber
                   rs.getString(7).charAt(0),  //sex 
                   "Y".equals(rs.getString(8)),  // dummyForPool
                   rs.getDate(9), // dateActive
                   dtoWearerFlag,
                   rs.getString(34), //firstname
                   rs.getString(63)); //MYGENDER
                dtoDept = new DTONumber(rs.getLong(15), rs.getLong(16), rs.getString(17));
                dtoWearerFunction = null;
                id = rs.getLong(24);
                if (!rs.wasNull() && id > 0) {
                    dtoWearerFunction = new DTOCode(id, rs.getString(25), rs.getString(26));
                }
                dtoDeliveryPoint = null;
                id = rs.getLong(30);
                if (!rs.wasNull() && id > 0) {
                    dtoDeliveryPoint = new DTOCode(id, rs.getString(31), rs.getString(32));
                }
                dtoLocker = null;
                lockerDeliveryPoint = null;
                // The locker's delivery point is read only when a locker exists, since it is
                // reached through an inner join on the locker.
                id = rs.getLong(18);
                if (!rs.wasNull() && id > 0) {
                    dtoLocker = new DTOCode(id, rs.getString(19), rs.getString(20));
                    lockerDeliveryPoint = new DTOCode(rs.getLong(36), rs.getString(37), rs.getString(38));
                }
                dtoExternalLocker = null;
                id = rs.getLong(58);
                if (!rs.wasNull() && id > 0) {
                    dtoExternalLocker = new DTOCode(id, rs.getString(59), rs.getString(60));
                }
                garmentDispenser = null;
                garmentDispenserDeliveryPoint = null;
                id = rs.getLong(21);
                if (!rs.wasNull() && id > 0) {
                    garmentDispenser = new DTOCode(id, rs.getString(22), rs.getString(23));
                    garmentDispenserDeliveryPoint = new DTOCode(rs.getLong(39), rs.getString(40), rs.getString(41));
                }
                codeLabelLayout = null;
                long codeLabelLayoutId = rs.getLong(61);
                if(!rs.wasNull() && codeLabelLayoutId > 0){
                    codeLabelLayout = new LabelLayout(codeLabelLayoutId);
                    genericLoadInfo(codeLabelLayout);
                }
                nameLabelLayout = null;
                long nameLabelLayoutId = rs.getLong(62);
                if(!rs.wasNull() && nameLabelLayoutId > 0) {
                    nameLabelLayout = new LabelLayout(nameLabelLayoutId);
                    genericLoadInfo(nameLabelLayout);
                }
                dtoWearerEmploymentSmall = new DTOWearerEmploymentSmall(
                rs.getLong(13),     // wearerEmploymentID
                dtoWearerSmall,
                dtoDept,
                rs.getShort(14),    // sequenceNumber
                dtoWearerFunction,
                dtoDeliveryPoint,
                new DTONumber(rs.getLong(27), rs.getLong(42), rs.getString(43)),
                new DTOCode(rs.getLong(48), rs.getString(49), rs.getString(50)),
                dtoLocker,
                lockerDeliveryPoint,
                garmentDispenser,
                garmentDispenserDeliveryPoint,
                rs.getInt(33),      //dispenseCredit
                rs.getString(35),   //cardNumber
                dtoExternalLocker,
                 'X'
                );
                dtoWearerEmploymentSmall.setCodeLabelLayout(codeLabelLayout);
                dtoWearerEmploymentSmall.setNameLabelLayout(nameLabelLayout);
                dtoWearerEmploymentSmall.setSystemUserID(rs.getLong(28));
                dtoWearerEmploymentSmall.setTimestamp(rs.getTimestamp(29));
                // The employment flag is always created, even without a flag on the employment, in
                // which case its id reads as 0.
                Flag fl = new Flag(rs.getLong(53));
                fl.setCode(rs.getString(54));
                fl.setTransfer(rs.getInt(55));
                long idAutoFlag = rs.getLong(56);
                // An automatic flag exists only when the outer join to AUTOMATICFLAG matched, so
                // wasNull tells a plain flag from an automatic one.
                if(!rs.wasNull()) {
                    AutomaticFlag autoFl = new AutomaticFlag(idAutoFlag);
                    autoFl.setTransferable("Y".equals(rs.getString(57)));
                    fl.setAttachedAutoFlag(autoFl);
                    fl.setAutoFlag(true);
                } else {
                    fl.setAutoFlag(false);
                }
                dtoWearerEmploymentSmall.setFlag(fl);
                al.add(dtoWearerEmploymentSmall);
            }
        } catch (Exception e) {
            // Any failure, including a missing condition value or a wrong cast, goes to the
            // handler; if it does not throw, the method returns null or a partly filled list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getWearerAdminSearch(String adminnumber, long businessunit_ID, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement =
            "select W.WEARER_ID, W.WEARERNUMBER, W.SEARCHNAME, W.FULLNAME,  W.CUSTOMEREMPLOYEENUMBER, W.DATEACTIVE, W.DATEINACTIVE, " +
            "WEMP.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.SEARCHNAME, C.NAME," +
            "C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE, C.VISITADDRESS_ID, A.CITY " +
            "from WEAREREMPLOYMENT WEMP, WEARER W, CUSTOMER C, ADDRESS A " +
            " where WEMP.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = C.CUSTOMER_ID and " +
            "  C.VISITADDRESS_ID = A.ADDRESS_ID ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // These two placeholders come after the generic criteria ones, so binding starts at
            // the number of conditions plus one. The adminnumber is compared with the customer
            // employee number.
            sqlStatement = sqlStatement + "AND C.DEFAULTBUSINESSUNIT_ID = ? AND W.CUSTOMEREMPLOYEENUMBER = ? ";
            sqlStatement = sqlStatement.concat(" ORDER BY C.CUSTOMERNUMBER, W.WEARERNUMBER, WEMP.SEQUENCENUMBER ");

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (sqlWhere != null) {
                 doBindVariables(stmt, sc);
                 idx = sc.getNoConditions() + 1;
            }
            stmt.setLong(idx++, businessunit_ID);
            stmt.setString(idx++, adminnumber);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list; it is not the number of rows.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                Wearer wearer = new Wearer(id);
                wearer.setWearerNumber(rs.getLong(2));
                wearer.setSearchName(rs.getString(3));
                wearer.setFullName(rs.getString(4));
                wearer.setCustomerEmployeeNumber(rs.getString(5));
                wearer.setDateActive(rs.getDate(6));
                wearer.setDateInactive(rs.getDate(7));

                id = rs.getLong(8);
                WearerEmployment we = new WearerEmployment(id);
                we.setSequenceNumber(rs.getShort(9));

                id = rs.getLong(10);
                Customer cust = new Customer(id);
                cust.setNumber(rs.getLong(11));
                cust.setSearchName(rs.getString(12));
                cust.setName(rs.getString(13));
                cust.setActive("Y".equals(rs.getString(14)));
                cust.setDateActive(rs.getDate(15));
                cust.setDateInactive(rs.getDate(16));

                id = rs.getLong(17);
                // A visit address id of 0 leaves the customer without an address; the inner join
                // on ADDRESS means a null id never reaches this point.
                if (id == 0) {
                    cust.setVisitAddress(null);
                } else {
                    Address address = new Address(id);
                    address.setCity(rs.getString(18));
                    cust.setVisitAddress(address);
                }
                wearer.setCustomer(cust);
                we.setWearer(wearer);

                // The 'X' flag marks rows built here from a search, not full loads.
                we.setDbFlag('X');
                al.add(we);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public int getNumberOfEmployments(long wearerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int no = 0;
        try {
            String sqlStatement =
                    "select count(*) " +
                    "  from WEAREREMPLOYMENT " +
                    "  where WEAREREMPLOYMENT.WEARER_ID = ?  ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);
            rs = stmt.executeQuery();
            // count(*) always returns one row; the check only guards the read. On a handled
            // failure the method returns 0.
            if (rs.next()) {
                no = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return no;
    }

}
