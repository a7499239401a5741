package com.cydavik.ccnoc.common.ojb;

import com.cydavik.ccnoc.common.java.PersistenceException;
import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.lang.reflect.Array;

import org.apache.ojb.broker.PBFactoryException;
import org.apache.ojb.broker.PBKey;
import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.PersistenceBrokerException;
import org.apache.ojb.broker.PersistenceBrokerFactory;
import org.apache.ojb.broker.TransactionAbortedException;
import org.apache.ojb.broker.TransactionInProgressException;
import org.apache.ojb.broker.TransactionNotInProgressException;
import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.util.ObjectModification;

/**
 * OjbUtils.java<br>
 * Some new utility functions to help with OJB enhancement<br>
 *
 * Todo: check for transaction enabled for each method and catch
 *        PersistenceBrokerBeforeInterceptorException.
 *
 */
public class OjbUtils 
{
	/**
	 * Wraps the one broker each thread reuses. After close() the broker field is null, so begin,
	 * commit, abort and isInTransaction then throw NullPointerException; only isOpen can still be
	 * called.
	 */
	public final static class TransactionKey
	{
		private PersistenceBroker _broker;

		/**
		 * Constructs the transaction key from the broker object.
		 *
		 * @param broker Persistent broker.
		 */
		TransactionKey(PersistenceBroker broker)
		{
			_broker = broker;
			// Checked after assignment; a null broker never leaves the constructor.
			if (_broker == null)
				throw new IllegalArgumentException("The broker object cannot be null");
		}

		PersistenceBroker getBroker()
		{ return _broker; }

		boolean isInTransaction()
        { return _broker.isInTransaction(); }

		boolean isOpen()
		{ return _broker != null && ! _broker.isClosed(); }

		/**
		 * Commits and closes a key that is garbage-collected while still holding a broker.
		 */
		protected void finalize()
		{
			if (_broker != null)
			{
				try {
					commit();
				}
				finally {
					close();
				}
			}
		}

		/**
		 * A nested begin joins the running transaction instead of failing.
		 */
		public void begin()
		{
			if (! _broker.isInTransaction())
				_broker.beginTransaction();
		}

		public void commit()
		{
			if (_broker.isInTransaction())
				_broker.commitTransaction();
		}

		/**
		 * Call this before close() to discard work, because close() commits.
		 */
		public void abort()
		{
            if (_broker.isInTransaction())
			    _broker.abortTransaction();
		}

		public void close()
		{
			if (_broker != null)
			{
				try {
					// Closing commits any open transaction rather than rolling it back.
					commit();
				}
				finally {
					_broker.close();
					// Cleared so a second close() does nothing and isOpen() reports false.
					_broker = null;
				}
			}
		}
	}

    /**
	 * Returns the DISTINCT utility.
	 *
	 * @return DISTINCT utility.
	 */
    public static boolean usingDistinct()
    { return ByobOjbUtils.usingDistinct(); }

	/**
	 * Sets the DISTINCT utility.
	 *
	 * @param useMe The object to set.
	 */
    public static void useDistinct(boolean useMe)
    { ByobOjbUtils.useDistinct(useMe); }

    /**
     * Returns the committer thread status.
     * 
     * @return committer thread status.
     */
    public static boolean usingCommitterThread()
    { return ByobOjbUtils.usingCommitterThread(); }

    /**
     * Sets the committer thread status.
     * 
     * @param useMe Committer thread status.
     */
    public static void useCommitterThread(boolean useMe)
    { ByobOjbUtils.useCommitterThread(useMe); }

    /**
     * Default PBKey to use.
     */
    protected static PBKey DEFAULT_KEY = new PBKey("cydavik", "cydavik", "DB_PASSWORD_PLACEHOLDER");

    /**
     * One key per thread, so each thread reuses its own broker.
     */
    private static ThreadLocal<TransactionKey> m_currentTxObject = new ThreadLocal<TransactionKey>();

	protected static TransactionKey getThreadLocalTransaction() throws PersistenceException
	{
		TransactionKey tx = m_currentTxObject.get();
		// A missing or closed key is replaced by a fresh broker on DEFAULT_KEY. An open one is
		// reused, which keeps any running transaction.
		if (tx == null || ! tx.isOpen())
		{
			try {
				tx = new TransactionKey(PersistenceBrokerFactory.createPersistenceBroker(DEFAULT_KEY));
			} catch (PBFactoryException ex) {
				throw new PersistenceException("An error occurred getting a new broker from the broker factory", ex);
			}
			m_currentTxObject.set(tx);
		}
		return tx;
	}

	public static TransactionKey beginTransaction() throws PersistenceException
	{
		TransactionKey tx = getThreadLocalTransaction();
		// The caller must end the transaction with commit() or abort() and then close(). Until
		// then every call on this thread shares it and leaves the broker open.
		tx.begin();
		return tx;
	}

	/**
	 * Retrieve all references for the object.
	 *
	 * @param obj Object.
	 * @see org.apache.ojb.broker.PersistenceBroker#retrieveAllReferences
	 */
	public static void retrieveAllReferences(Object obj) throws PersistenceException
	{
		TransactionKey tx = getThreadLocalTransaction();
		try {
			tx.getBroker().retrieveAllReferences(obj);
		}
		catch (PersistenceBrokerException e)
		{
			ThreadLogger.getLogger(OjbUtils.class).error(e.getMessage(), e);
			throw new PersistenceException("Failed to retrieve references", e);
		}
		finally
		{
			// Outside an explicit transaction, each call opens and closes its own broker. Inside
			// one, the broker stays open for the next call.
			if (! tx.isInTransaction())
				tx.close();
		}
	}

	/**
	 * Retrieve the object from the database based on the id.
	 * @param entityClass
	 * @param id
	 * @return database persisted object
	 * @throws PersistenceException
	 */
	public static <T> Persistent get(Class<T> entityClass, 
                                     Integer id) 
            throws PersistenceException
	{
        TransactionKey tx = getThreadLocalTransaction();
        try
        {
            return ByobOjbUtils.get(tx.getBroker(), entityClass, id);
        }
        finally
        {
            if (! tx.isInTransaction())
                tx.close();
        }
	}

	/**
	 * Get the object.
	 *
	 * @param criteria Criteria object class used to retrieve the object.
	 *
	 * @return Object or <code>null</code>.
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
	public static <T> T get(Class<T> entityClass, Criteria criteria) 
            throws PersistenceException
	{
        TransactionKey tx = getThreadLocalTransaction();
        try
        {
            return ByobOjbUtils.get(tx.getBroker(), entityClass, criteria);
        }
        finally
        {
            if (! tx.isInTransaction())
                tx.close();
        }
	}

	/**
	 * Get an array of the objects.
	 *
	 * @param criteria Criteria object class used to retrieve the object.
	 *
	 *
	 * @return Array of objects.
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
	public static <T> T[] getArray(Class<T> entityClass, Criteria criteria) 
            throws PersistenceException
	{
		// -1 for both limit and offset means no paging, and there are no joins.
		return getArray(entityClass, criteria, new String[0], -1, -1);
	}

	/**
	 * Get an array of the objects.
	 *
	 * @param criteria Criteria object class used to retrieve the object.
	 * @param joinPaths Fields to join on for retrieval.
	 * @param limit Limit results.
	 * @param offset Offset limit results.
	 *
	 *
	 * @return Array of objects.
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
	public static <T> T[] getArray(Class<T> entityClass, 
                                   Criteria criteria, 
                                   String[] joinPaths, 
                                   int limit, 
                                   int offset) 
            throws PersistenceException
	{
        TransactionKey tx = getThreadLocalTransaction();
        try
        {
            return ByobOjbUtils.getArray(tx.getBroker(), 
                                     entityClass, 
                                     criteria, 
                                     joinPaths, 
                                     limit, 
                                     offset);
        }
        finally
        {
            if (! tx.isInTransaction())
                tx.close();
        }
	}

	/**
	 * Get the number of entities.
	 *
	 * @param entityClass  entity class to count. 
	 * @param crit Criteria object class used to retrieve the object.
	 * @param joinPaths Fields to join on for retrieval.
	 *
	 * @return count
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
	public static <T> int getCount(Class<T> entityClass, Criteria crit, String[] joinPaths) 
            throws PersistenceException
	{
        TransactionKey tx = getThreadLocalTransaction();
        try
        {
            return ByobOjbUtils.getCount(tx.getBroker(), entityClass, crit, joinPaths);
        }
        finally
        {
            if (! tx.isInTransaction())
                tx.close();
        }
    }

	/**
	 * Get the number of entities.
	 *
	 * @param entityClass Interface class.
	 * @param crit Criteria object class used to retrieve the object.
	 *
	 * @return count
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
	public static <T> int getCount(Class<T> entityClass, Criteria crit) 
            throws PersistenceException
	{
		return getCount(entityClass, crit, new String[0]);
	}

	/**
	 * Save the interface to the database.
	 *
	 * @param objectToStore Interface object to save.
	 *
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
	public static <T> void store(T objectToStore) 
            throws PersistenceException
	{
		if (objectToStore == null)
			throw new IllegalArgumentException("Cannot take null parameters.");

		store(new Object[]{objectToStore}, null);
	}

	/**
	 * Save the interface to the database.
	 *
	 * @param objectToStore Interface object to save.
	 * @param type Type of modification to perform on the object.
	 *
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
	public static <T> void store(T objectToStore, ObjectModification type) 
            throws PersistenceException
	{
		if (objectToStore == null)
			throw new IllegalArgumentException("Cannot take null parameters.");

		store(new Object[] { objectToStore }, type);
	}

	/**
	 * Save the object array to the database.
	 *
	 * @param objectsToStore Interface object array to save.
	 *
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
	public static <T> void store(T[] objectsToStore) 
            throws PersistenceException
	{
		if (objectsToStore == null)
			throw new IllegalArgumentException("Cannot take null parameters.");
		
		// Empty arrays are rejected here, whereas ByobOjbUtils accepts them and writes nothing.
		if (objectsToStore.length < 1)
			throw new IllegalArgumentException("Cannot take empty parameters.");

		store(objectsToStore, null);
	}

	/**
	 * Save the interface to the database.
	 *
	 * @param objectsToStore Interface objects to save.
	 * @param type Type of modification to perform on the objects.
	 *
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
	public static <T> void store(T[] objectsToStore, ObjectModification type) 
            throws PersistenceException
	{
		if (objectsToStore == null)
			throw new IllegalArgumentException("Cannot take null parameters.");
		
		if (objectsToStore.length < 1)
			throw new IllegalArgumentException("Cannot take empty parameters.");

		TransactionKey tx = getThreadLocalTransaction();
		try
		{
			// Inside a caller's transaction this only stores; committing is left to that caller.
			if (tx.isInTransaction())
				ByobOjbUtils.store(tx.getBroker(), objectsToStore, type);
			else
			{
				tx.begin();
				try
				{
					ByobOjbUtils.store(tx.getBroker(), objectsToStore, type);
					// With the committer flag set, the objects were only queued, so this commits an
					// empty transaction.
					tx.commit();
				}
				finally
				{
					// Discards what this call stored when storing failed; after a commit it does nothing.
					tx.abort();
				}
			}
		}
		catch (TransactionInProgressException e)
		{
			ThreadLogger.getLogger(OjbUtils.class).error(e.getMessage(), e);
			throw new PersistenceException("Failed to store object array", e);
		}
		catch (TransactionNotInProgressException e)
		{
			ThreadLogger.getLogger(OjbUtils.class).error(e.getMessage(), e);
			throw new PersistenceException("Failed to store object array", e);
		}
		catch (TransactionAbortedException e)
		{
			ThreadLogger.getLogger(OjbUtils.class).error(e.getMessage(), e);
			throw new PersistenceException("Failed to store object array", e);
		}
		finally
		{
			// Inside a caller's transaction the broker stays open for its next call.
			if (! tx.isInTransaction())
				tx.close();
		}
	}

	/**
	 * Delete the interface.
	 *
	 * @param objectToDelete Class object.
	 *
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
	public static <T> void delete(T objectToDelete) 
            throws PersistenceException
	{
		if (objectToDelete == null)
			throw new IllegalArgumentException("Cannot take null parameters.");

        // The array has the object's runtime class, so the T[] cast holds.
        T[] array = (T[])Array.newInstance(objectToDelete.getClass(), 1);
        array[0] = objectToDelete;
		delete(array);
	}

	/**
	 * Delete the interface array.
	 *
	 * @param objectsToDelete Class object array.
	 *
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
	public static <T> void delete(T[] objectsToDelete) 
            throws PersistenceException
	{
		// Empty arrays are allowed here and delete nothing.
		if (objectsToDelete == null)
			throw new IllegalArgumentException("Cannot take null parameters.");
		
		TransactionKey tx = getThreadLocalTransaction();
		try
		{			
			if (tx.isInTransaction())
				ByobOjbUtils.delete(tx.getBroker(), objectsToDelete);
			else
			{
				tx.begin();
				try
				{
					ByobOjbUtils.delete(tx.getBroker(), objectsToDelete);
					tx.commit();
				}
				finally
				{
					// Discards what this call deleted when deleting failed; after a commit it does nothing.
					tx.abort();
				}
			}
		}
		catch (TransactionInProgressException e)
		{
			ThreadLogger.getLogger(OjbUtils.class).error(e.getMessage(), e);
			throw new PersistenceException("Error deleting object array", e);
		}
        catch (TransactionNotInProgressException e)
        {
            ThreadLogger.getLogger(OjbUtils.class).error(e.getMessage(), e);
            throw new PersistenceException("Error deleting object array", e);
        }
		catch (TransactionAbortedException e)
		{
			ThreadLogger.getLogger(OjbUtils.class).error(e.getMessage(), e);
			throw new PersistenceException("Error deleting object array", e);
		}
		finally
		{
			if (! tx.isInTransaction())
				tx.close();
		}
	}

    /**
     * Delete the instances of the entity class matching the criteria.
     *
     * @param entityClass Entity class object.
     * @param criteria Criteria object used to select the objects.
     *
     * @throws com.cydavik.ccnoc.common.java.PersistenceException
     */
    public static void delete(Class<?> entityClass, Criteria criteria) 
            throws PersistenceException
    {
        if (entityClass == null)
            throw new IllegalArgumentException("Cannot take null parameters.");

        TransactionKey tx = getThreadLocalTransaction();
        try
        {
        	// No transaction is begun here; the query runs in the caller's transaction if one is
        	// open.
        	ByobOjbUtils.delete(tx.getBroker(), entityClass, criteria);
        }
        finally
        {
            if (! tx.isInTransaction())
                tx.close();
        }
    }

	/**
	 * Delete all instances of the entity class from the database.
	 *
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
	public static void deleteAll(Class<?> entityClass) 
            throws PersistenceException
	{
		if (entityClass == null)
			throw new IllegalArgumentException("Cannot take null parameters.");

        TransactionKey tx = getThreadLocalTransaction();
        try
        {
            // No transaction is begun here; the query runs in the caller's transaction if one is
            // open.
            ByobOjbUtils.deleteAll(tx.getBroker(), entityClass);
        }
        finally
        {
            if (! tx.isInTransaction())
                tx.close();
        }
	}
}
