package obvatia.dal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Creates, loads, stores and removes the objects of one persistent class. */
public interface IPersistenceDelegate<T extends PersistentObject> extends IPersistenceDelegateBasic
{
	/** Creates the object's row with its before and after actions; returns the new id. */
	long create(T po) throws ServerArchipelException;

	/** Creates the object's own row only. */
	long createInfo(T po) throws ServerArchipelException;

	/** Loads the object's row and its details. */
	void load(T po) throws ServerArchipelException;

	/** Loads the object's own row only. */
	void loadInfo(T po) throws ServerArchipelException;

	/**
	 * Loads the object's details: what load(po) adds to loadInfo(po).
	 */
	void loadDetails(T po) throws ServerArchipelException;

	/** Stores the object with its before and after actions, after the record-changed check. */
	void store(T po) throws ServerArchipelException;

	/** Stores the object's own row only, after the record-changed check. */
	void storeInfo(T po) throws ServerArchipelException;

	/**
	 * Removes the object with the id; remove(id, false) does the same without writing a failure to
	 * the log.
	 */
	void remove(long id) throws ServerArchipelException;

	/** As create(po); without logError a failure is thrown without being written to the log. */
	long create(T po, boolean logError) throws ServerArchipelException;

	/** As load(po); without logError a failure is thrown without being written to the log. */
	void load(T po, boolean logError) throws ServerArchipelException;

	/** As loadInfo(po); without logError a failure is thrown without being written to the log. */
	void loadInfo(T po, boolean logError) throws ServerArchipelException;

	/** As store(po); without logError a failure is thrown without being written to the log. */
	void store(T po, boolean logError) throws ServerArchipelException;

	/** Stores the object, with its before and after actions when withActions, else its own row only; without logError a failure is not logged. */
	void store(T po, boolean withActions, boolean logError) throws ServerArchipelException;

	/** As remove(id); without logError a failure is thrown without being written to the log. */
	void remove(long id, boolean logError) throws ServerArchipelException;

	/** Locks the object's row and answers who wrote it last and when. */
	POUpdateInfo lockAndGetUpdateInfo(T po) throws ServerArchipelException;

	/** As lockAndGetUpdateInfo(po), with a lock option such as "NOWAIT" added to the lock. */
	POUpdateInfo lockAndGetUpdateInfo(T po, String waitForLock) throws ServerArchipelException;

	/** Locks the object's row and throws RecordChangedException when it was written since read. */
	void checkTimestamp(T po) throws ServerArchipelException;

	/**
	 * As checkTimestamp(po), with a lock option such as "NOWAIT" added to the lock. With NOWAIT, a
	 * row locked by another transaction fails at once instead of waiting.
	 */
	void checkTimestamp(T po, String waitForLock) throws ServerArchipelException;

	/** Who wrote the row with the given id last and when, without locking it. */
	POUpdateInfo getPOUpdateInfo(long id) throws ServerArchipelException;

	/** The objects matching the criteria. */
	ArrayList<T> getCollection(SelectionCriteria sc) throws ServerArchipelException;

	/** The objects matching the criteria as a list that may be filled lazily. */
	List<T> dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException;

	/** The objects matching the criteria as a search field lists them. */
	List<T> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException;

	/** The id of the stored row that is the object by its unique key, -1 when there is none. */
	long getUnique(T po) throws ServerArchipelException;

	/** The next value of the named sequence. */
	long getSequenceNextVal(String sequenceName) throws ServerArchipelException;

	/** The next value of the named sequence as text. */
	String getSequenceNextNumber(String sequenceName) throws SQLException;

	/** The first column of the first row the query selects; null when it selects none. */
	Object selectOneColumnGeneric(String sql) throws ServerArchipelException;

	/** As selectOneColumnGeneric(sql), the criteria's conditions added with AND. */
	Object selectOneColumnGeneric(String sql, SelectionCriteria sc) throws ServerArchipelException;

	/** Whether the period of the row id overlaps no other row whose columns hold the given values. */
	boolean checkLifeSpan(long id, java.util.Date start, java.util.Date end, List<String> additionalWhereFields, List<?> additionalWhereValues)
			throws ServerArchipelException;

	/** Sets one column of the row table_ID = id. */
	void updateColumn(String table, String column, long id, Object value) throws ServerArchipelException;

	/** Sets one column of the row table_ID = id, the value bound as the java.sql.Types sqlType. */
	void updateColumn(String table, String column, long id, Object value, int sqlType) throws ServerArchipelException;

	/** Sets one column of the rows keyColumn = key, the value bound as the java.sql.Types sqlType. */
	void updateColumn(String table, String keyColumn, long key, String column, Object value, int sqlType) throws ServerArchipelException;

	/** Adds the amount to a number column of the rows keyColumn = key. */
	void updateByAddingToColumn(String table, String keyColumn, long key, String column, long amount) throws ServerArchipelException;
}
