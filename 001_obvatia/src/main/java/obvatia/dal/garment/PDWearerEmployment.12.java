package obvatia.dal.garment;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

/**
 * Database access for {@link WearerEmployment} records.
 */
@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

  @Override
  public void removeWearerEmploymentFlag(long weID) throws ServerArchipelException {

    // The connection comes from the surrounding transaction and is never closed here; only the
    // statement is released, so commit and close stay with the transaction owner.
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {

      stmt = conn.prepareStatement("update weareremployment we \n" + "set we.flag_id = null\n"
          + "where we.weareremployment_id = ? ");
      stmt.setLong(1, weID);
      stmt.executeUpdate();
    } catch (Exception e) {
      // Any failure, including an unknown ID, is passed to the server handler.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }

  }

}
