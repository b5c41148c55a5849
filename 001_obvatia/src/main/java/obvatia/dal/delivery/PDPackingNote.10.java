package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.DTOPackingNoteFound;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteOperations;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.UniqueItemService;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote
{
  private DeliveryService deliveryService;
  private UniqueItemService uniqueItemService;
  private IPDDistributionPoint pdDistributionPoint;
  private IPDCustomer pdCustomer;
  private IPDPackingNoteLine pdPackingNoteLine;
  private IPDPackingNoteContainer pdPackingNoteContainer;
  protected IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * Builds an EXISTS clause that matches a note through its lines or its containers to an invoice
   * header where the column equals value; the value is a long, so it is embedded directly in the
   * text.
   */
  private String filterStatement(String column, long value)
  {
    return
        "                  and exists\r\n" + "                 (select 1\r\n"
            + "                          from INVOICEHEADER M, PACKINGNOTELINE PNL\r\n"
            + "                         where M.INVOICEHEADER_ID = PNL.Invoiceheader_Id\r\n"
            + "                           and PNL.Packingnote_Id = A.PACKINGNOTE_ID\r\n" + "                           and "
            + column + " = " + value
            + "\r\n                        union\r\n                        select 1\r\n"
            + "                          from INVOICEHEADER M, PACKINGNOTECONTAINER PNL\r\n"
            + "                         where M.INVOICEHEADER_ID = PNL.Invoiceheader_Id\r\n"
            + "                           and PNL.Packingnote_Id = A.PACKINGNOTE_ID\r\n" + "                           and "
            + column + " = " + value + ")\r\n";
  }

  /**
   * - update the RentalQtyadjustment remarks of the packing notes lines that are linked to the created or updated packing note
   */
  @Override
  protected void actionsAfterCreatePO(PackingNote obj) throws ServerArchipelException
  {
    // Runs the common store logic (lines, containers, cancellation check) before the create-only
    // steps, so lines and containers already have their ids when used below.
    actionsAfterStorePO(obj);

    PackingNote packNote = obj;

    boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
    // Unique items are created only for lines whose product has a unique item service of type 1.
    if (hasUniqueItemServiceModule && packNote != null && packNote.getAllPackingNoteLines() != null)
    {
      packNote.getAllPackingNoteLines()
              .stream()
              .filter(packingNoteLine -> (packingNoteLine.getProduct() != null) && (packingNoteLine.getProduct().
                      getUniqueItemService() != null) && (packingNoteLine.getProduct().getUniqueItemService().
                      getType() == 1))
              .forEach(
                      packingNoteLine -> uniqueItemService.createUniqueItemForUniqItemService(packNote, packingNoteLine));
    }

    // Status code "40" of type "PN" is the cancelled status; a bag tag is only made for notes that
    // are not cancelled.
    long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());

    boolean hasBagTag = systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS);
    // packNote is dereferenced here without the null check used above, so a null note would fail
    // at this point.
    if (hasBagTag && packNote.getStatus().getID() != statusCancelled)
    {
      BagTag bagTag = new BagTag();

      // The bag tag id is the note number with "00" appended, e.g. note 4711 gives "471100", so
      // one packing note yields one such primary id.
      bagTag.setPrimaryID(packNote.getNoteNumber() + "00");
      bagTag.setDistributionPoint(packNote.getDistributionPoint());
      bagTag.setPackingNote(packNote);
      bagTag.setStay(new Stay(appServerCache.getStayID(6, 10, Locale.getDefault())));
      bagTag.setStatus(0);
      bagTag.setUnexpected(false);
      bagTag.setExtraBag(false);
      bagTag.setDeliveryDate(packNote.getDeliveryDate());

      long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(packNote.getDistributionPoint().getID());
      bagTag.setPriority(pdCustomer.getCustomerSortingPriority(customerID));

      // The tag must be stored first so it has its generated ID before it is registered in the
      // per-customer cache below.
      bagTag.setID(genericCreate(bagTag)); // store Bag Tag
      // Keeps the created tags grouped per customer id; the first tag for a customer starts a new
      // list, later ones are appended to the existing list.
      Hashtable<Long, List<BagTag>> btCreatedPerCust = getBtCreatedPerCust();
      if (btCreatedPerCust.get(customerID) != null)
      {
        // The cast assumes every list placed in this table is an ArrayList, which holds for the
        // lists added here.
        ArrayList<BagTag> lst = (ArrayList<BagTag>) btCreatedPerCust.get(customerID);
        lst.add(bagTag);
        btCreatedPerCust.put(customerID, lst);
      }
      else
      {
        ArrayList<BagTag> lst = new ArrayList<BagTag>();
        lst.add(bagTag);
        btCreatedPerCust.put(customerID, lst);
      }
    }

    Connection conn = null;
    PreparedStatement stmt = null;
    try
    {
      conn = Transaction.getConnection();
      if (packNote.getAllPackingNoteLines() != null)
      {
        Iterator it = packNote.getAllPackingNoteLines().iterator();
        String rqaIds = "(";
        StringBuilder result = new StringBuilder("");
        while (it.hasNext())
        {
          PackingNoteLine pnl = (PackingNoteLine) it.next();
          if (pnl.getRqaIDS() != null && !pnl.getRqaIDS().isEmpty())
          {
            Iterator itr = pnl.getRqaIDS().iterator();
            while (itr.hasNext())
            {
              ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{((Long) itr.next()).toString() + ","});
            }
          }
        }
        rqaIds += result.toString();
        // Strips the trailing comma left by the loop, e.g. "(12,15," becomes "(12,15)". With no
        // adjustment ids the string is just "(" and this yields ")", so the length check below
        // skips the update; it depends on at least one id having been appended, otherwise only ")"
        // remains.
        rqaIds = rqaIds.substring(0, rqaIds.length() - 1) + ")";
        // Anything longer than "()" means at least one id was collected; ")" alone (length 1)
        // never reaches the UPDATE.
        if (rqaIds.length() > 2)
        {
          // The note number is concatenated unquoted and relies on the database converting the
          // number to text for ||; the remark ends up as "<noteNumber> <old remark>". Running this
          // twice for the same note prefixes the number twice.
          String sqlStatement =
              "UPDATE RENTALQTYADJUSTMENT RQA SET RQA.REMARK = " + packNote.getNoteNumber() + " || ' ' || RQA.REMARK WHERE " + "RQA.RENTALQTYADJUSTMENT_ID IN " + rqaIds;

          stmt = conn.prepareStatement(sqlStatement);
          stmt.executeUpdate();
        }
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
    // Called last, after lines, containers and remarks are persisted, so the colli count and
    // container links see the stored state.
    Main.getBean(PackingNoteOperations.class).updateColliAndLinkContainerToPN(obj);
  }

  @Override
  protected void actionsAfterStorePO(PackingNote obj) throws ServerArchipelException
  {
    PackingNote packingNote = obj;
    if ((packingNote.getAllPackingNoteLines() != null) && (!packingNote.getAllPackingNoteLines().isEmpty()))
    {
      genericStoreAll(packingNote.getID(), packingNote.getAllPackingNoteLines());

      // For origin 7 every line is also mirrored onto the bulk packing note; a failure there is
      // only logged and does not abort the store.
      if (packingNote.getOrigin() == 7)
      {
        packingNote.getAllPackingNoteLines().stream().forEach(
                packingNoteLine -> synchronizeBulkPackingNoteLine(packingNote, packingNoteLine));
      }
    }
    Status statusPrinted = deliveryService.getStatus("PN", "30");

    if (packingNote.getAllPNContainers() != null)
    {
      Stay stay = new Stay(appServerCache.getStayID(2, 10, getSession().getLocale()));
      Timestamp currentDate = new Timestamp(System.currentTimeMillis());

      for (Iterator it = packingNote.getAllPNContainers().iterator(); it.hasNext();)
      {
        PackingNoteContainer pnc = (PackingNoteContainer) it.next();

        if (pnc.getWeighingCategory() != null)
        {
          WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(
              packingNote.getDistributionPoint().getDepartment().getCustomer().getID(),
              pnc.getWeighingCategory().getID(), packingNote.getProductionDate());
          if (wcpc != null)
          {
            pnc.setReferenceWeighing(wcpc.isReferenceWeighing());
          }
        }

        // Only a correction note that is already in printed status (code "30") moves its
        // containers back in: each container leaves its distribution point and gets the stay
        // looked up with 2 and 10.
        if (packingNote.getCorrectionForNoteID() > 0
            && packingNote.getStatus() != null&& statusPrinted.getID()==packingNote.getStatus().getID()  )
        {
          Container container = pnc.getContainer();
          if (container != null)
          {
            container.setLastBusinessUnit(container.getBusinessUnit());
            container.setBusinessUnit(getSession().getCurrentBusinessUnit());
            if (container.getDistributionPoint() != null)
            {
              container.setLastDistributionPoint(new DistributionPointLink(container.getDistributionPoint().getID()));
              if (container.getLastOutScanDate() != null)
              {
                // Adds the days between now and the last out-scan to the running total of days
                // spent at the customer, before the distribution point is cleared.
                container.setNumberOfDaysAtCustPrev(container.getNumberOfDaysAtCustPrev()
                                                    + ABSDateUtils.getDaysBetween(new Date(currentDate.getTime()),
                                                                                  new Date(container.
                                                    getLastOutScanDate().getTime())));
              }
            }
            container.setDistributionPoint(null);
            container.setPrevStay(container.getStay());
            container.setStay(stay);
            container.setStayChangeDate(currentDate);
            container.setLastInScanDate(currentDate);
            genericStore(container);

            // Transaction type 511 is recorded on the container scan made for this move.
            long transactionTypeID = 511L;
            ContainerScan scan = container.makeScan(getSession().toUserSession(), transactionTypeID);
            genericCreate(scan);

            long correctedPackingNoteContainerId
                 = getCorrectedPackingNoteLineId(packingNote.getCorrectionForNoteID(), container.getID());

            // A container with no weighing category and zero gross weight on the correction
            // cancels out its original line, so both container lines are deleted; otherwise the
            // container is only detached from both notes.
            if (pnc.getWeighingCategory() == null && pnc.getGrossWeight() == 0 && correctedPackingNoteContainerId > 0)
            {
              //remove both this pnc and the corrected pnc
              genericRemove(correctedPackingNoteContainerId, PackingNoteContainer.class);
              genericRemove(pnc.getID(), PackingNoteContainer.class);
            }
            else
            {
              //disconnect container from original PN and from auxiliary PN
              pdPackingNoteContainer.disconnectContainerFromDN(packingNote.getCorrectionForNoteID(), container.getID());
              pdPackingNoteContainer.disconnectContainerFromDN(packingNote.getID(), container.getID());
            }
          }
        }
      }
    }
    // Origin 3 notes that are already printed keep their stored containers; for all other notes
    // the container list is written again.
    if (!(packingNote.getOrigin() == 3
          && packingNote.getStatus() != null&& statusPrinted.getID()==packingNote.getStatus().getID()  ))
    {
      genericStoreAll(packingNote.getID(), packingNote.getAllPNContainers());
    }

    //check if pn is cancelled and has weight
    if ("40"
        .equals(packingNote.getStatus().getCode()))
    {
      if (packingNote.getAllPNContainers() == null)
      {
        load(packingNote);
      }
      if (packingNote.getAllPNContainers() != null)
      {

        for (Iterator<PackingNoteContainer> it = packingNote.getAllPNContainers().iterator(); it.hasNext();)
        {
          PackingNoteContainer pnc = it.next();
          if ((pnc.getGrossWeight() - pnc.getTareWeight())
              > 0)
          {
            throw new IntegrityConstraintException("pn with weight can not be cancelled",
                                                   "");
          }
        }
      }
    }
  }

  /**
   * Return the packing note container id of the corrected packing note
   */
  private long getCorrectedPackingNoteLineId(long correctionPackingNoteId,
                                             long containerId) throws ServerArchipelException
  {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      con = Transaction.getConnection();
      String sqlStatement =
          "select PNC.PACKINGNOTECONTAINER_ID \n"
          + "\t  from PACKINGNOTE PN \n"
          + "\t  left outer join PACKINGNOTECONTAINER PNC \n"
          + "\t    on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID \n"
          + "\t  left outer join CONTAINER C \n"
          + "\t    on PNC.CONTAINER_ID = C.CONTAINER_ID \n"
          + " where PN.PACKINGNOTE_ID = ? " + " and C.CONTAINER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, correctionPackingNoteId);
      stmt.setLong(2, containerId);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        return rs.getLong(1);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return 0;
  }

  private void synchronizeBulkPackingNoteLine(PackingNote packingNote, PackingNoteLine packingNoteLine)
  {
    try
    {
      pdPackingNoteLine.synchronizeBulkPackingNoteLineAdd(packingNote.getBulkPackingNoteID(), packingNoteLine);
    }
    catch (ServerArchipelException ex)
    {
      ExceptionHandlerServer.
          handleWithLogOnly(ex, "An exception has occurred while trying to synchronize bulk packing note "
                                + packingNote.getBulkPackingNoteID() + " for line: " + packingNoteLine.getID());
    }
  }

  @Override
  public boolean isPackingNoteFound(DTOPackingNoteFound dtoPackingNoteFound) throws ServerArchipelException
  {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try
    {
      long cancellStatusID = appServerCache.getStatusID("PN", "40", getSession().getLocale());
      sqlStatement = "select PN.PACKINGNOTE_ID"
                     + " from PACKINGNOTE PN"
                     + " where PN.DISTRIBUTIONPOINT_ID = ? " + // relation
                     " and PN.ORIGINALDELIVERYDATE = ?" + // delivery date
                     " and PN.ORIGIN = ? " + // origin
                     " and PN.CLEANROOMBATCH = 'N' " +
                     " and PN.PLANTDEPARTMENT_ID = ? " + // relation
                     " and ((PN.STATUS_ID" + " != ?" + ") or "
                     + // not cancellation
                     " exists (select 1 from PACKINGNOTE A " + " where A.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID " + " and (A.STATUS_ID !=?)) "
                     + "or (PN.STATUS_ID = ? and PN.SEQUENCENUMBER = ? and PN.STANDARDDELIVERYINCLUDED > 0)  " + ")"
                     + (dtoPackingNoteFound.isFilterForInternalBU()
                        ? " and PN.PROCESSBUSINESSUNIT_ID = ? and PN.INTERNALPROCESSINGBU_ID = ? " : "");

      stmt = con.prepareStatement(sqlStatement);
      // Parameter order must follow the placeholders: the cancelled status id is bound three
      // times, once for each of the three status conditions.
      int idx = 1;
      stmt.setLong(idx++, dtoPackingNoteFound.getDistributionPointID()); //distributionPointID
      stmt.setDate(idx++, dtoPackingNoteFound.getDeliveryDate()); //deliveryDate
      stmt.setInt(idx++, dtoPackingNoteFound.getOrigin()); //PN type
      stmt.setLong(idx++, dtoPackingNoteFound.getPlantDepartmentID()); //plantDepartmentID
      stmt.setLong(idx++, cancellStatusID); //cancellStatusID
      stmt.setLong(idx++, cancellStatusID);
      stmt.setLong(idx++, cancellStatusID);
      stmt.setByte(idx++, (byte) 2);
      // These two parameters exist only when the internal business unit filter adds its two
      // placeholders.
      if(dtoPackingNoteFound.isFilterForInternalBU())  
      {
        stmt.setLong(idx++, dtoPackingNoteFound.getProcessingBusinessUnitID()); //BU
        stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
      }
      rs = stmt.executeQuery();
      return rs.next();

    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    // Reached only when an SQL error was handled, so an error reads as not found.
    return false;
  }

  /**
   * Same match rules as isPackingNoteFound without the clean room and business unit filters;
   * bulkPackingNoteID is not used in the query. Returns only the first matching row, or null.
   */
  @Override
  public PackingNote getPackingNote(long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID,
                                    long bulkPackingNoteID) throws
      ServerArchipelException
  {
    Connection connection = Transaction.getConnection();
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    String sqlStatement = null;

    PackingNote packingNote = null;

    try
    {
      long cancellStatusID = appServerCache.getStatusID("PN", "40", getSession().getLocale());

      sqlStatement
          = "select pn.packingnote_id,\n"
            + "       pn.notenumber,\n"
            + "       pn.deliverydate,\n"
            + "       pn.originaldeliverydate\n"
            + "  from packingnote pn\n"
            + " where pn.distributionpoint_id = ?\n" // relation
            + "   and pn.originaldeliverydate = ?\n" // delivery date
            + "   and pn.origin = ?\n" // pn type
            + "   and pn.plantdepartment_id = ?\n" // relation
            + "   and ((pn.status_id != ?) or " // not cancellation
            + "exists\n        (select 1\n           from packingnote pn1\n"
            + "          where pn1.packingnote_id = pn.bulkpackingnote_id\n"
            + "            and (pn1.status_id != ?)) or\n"
            + "        (pn.status_id = ? AND pn.sequencenumber = ? and pn.standardDeliveryIncluded > 0))\n";

      statement = connection.prepareStatement(sqlStatement);

      int index = 1;
      statement.setLong(index++, distributionPointID);
      statement.setDate(index++, deliveryDate);
      statement.setInt(index++, origin);
      statement.setLong(index++, plantDepartmentID); //plantDepartmentID
      statement.setLong(index++, cancellStatusID); //cancellStatusID
      statement.setLong(index++, cancellStatusID);
      statement.setLong(index++, cancellStatusID);
      statement.setByte(index++, (byte) 2);
      resultSet = statement.executeQuery();
      // Resets the index so the same counter reads the result columns in select order.
      index = 1;
      if (resultSet.next())
      {
        packingNote = new PackingNote(resultSet.getLong(index++));
        packingNote.setNoteNumber(resultSet.getLong(index++));
        packingNote.setDeliveryDate(resultSet.getDate(index++));
        packingNote.setOriginalDate(resultSet.getDate(index++));
      }
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(resultSet, statement);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }

    return packingNote;
  }

  @Override
  public ArrayList getNotInvoicedNotesAlsoFromOtherRC(long customerID, List<Status> statuses, long invoiceBU,
                                                      long routeControlID, Date date, boolean checkStraightEvenReturn,
                                                      boolean straightEvenReturn, boolean matchRouteControl,
                                                      boolean onlyDelNotes) throws ServerArchipelException
  {
    // A value of 1 for this setting also includes uninvoiced notes linked to older routes.
    int linkToInvoicedRC = systemSettingsAndModulesMgr.getIntSettingValue("LINKTOINVOICEDRC");

    ArrayList<PackingNote> notInvoiceNotes = new ArrayList<PackingNote>();
    notInvoiceNotes = getNotInvoicedNotes(customerID, (ArrayList<Status>) statuses, invoiceBU, routeControlID,
                                          date, checkStraightEvenReturn, straightEvenReturn, matchRouteControl,
                                          onlyDelNotes);

    if (linkToInvoicedRC == 1)
    {
      notInvoiceNotes.addAll(getNotInvoiceNotesLinkedToOlderRoutes(customerID, invoiceBU, routeControlID, date));
    }

    // Notes billed only on billing days are added when either the setting is 1 or the one-off
    // order module is present; the lists are appended, so a note returned by more than one query
    // appears more than once.
    if ((systemSettingsAndModulesMgr.getIntSettingValue("BM4BILLONBDAYONLY") == 1)
        || systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER))
    {
      notInvoiceNotes.addAll(getNotBilledPNForBillingDaysOnly(customerID, statuses, routeControlID, date));
    }

    return notInvoiceNotes;
  }

}
