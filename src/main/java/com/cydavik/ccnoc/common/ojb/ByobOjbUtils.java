package com.cydavik.ccnoc.common.ojb;

import com.cydavik.ccnoc.common.java.PersistenceException;
import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.util.Pair;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.ojb.broker.PBFactoryException;
import org.apache.ojb.broker.PBKey;
import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.PersistenceBrokerException;
import org.apache.ojb.broker.PersistenceBrokerFactory;
import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.Query;
import org.apache.ojb.broker.query.QueryByCriteria;
import org.apache.ojb.broker.util.ObjectModification;

/**
 * Some new utility functions to help with OJB enhancement<br>
 * <p/>
 * Todo: check for transaction enabled for each method and catch 
 * PersistenceBrokerBeforeInterceptorException.
 */
public final class ByobOjbUtils
{
    /**
     * Shared by every thread that stores while its committer flag is set. Adding entries and
     * flushing both synchronize on the list itself. A null modification in a pair selects the
     * single-argument store.
     */
    static private List<Pair<Object, ObjectModification>> m_objectsToStore = new ArrayList<Pair<Object, ObjectModification>>();
    /**
     * Created and started while the class loads, so one committer runs per JVM whether or not any
     * thread enables queueing. It is a daemon, so it does not keep the JVM alive; the shutdown hook
     * flushes what is still queued.
     */
    static private Thread m_committerThread = new CommitterThread();
    /**
     * Pause between flushes in milliseconds. 60000 is one minute, so a queued object can wait up
     * to that long before it reaches the database.
     */
    static private int m_committerThreadInterval = 60000;
    static
    {
	m_committerThread.setDaemon(true);
	m_committerThread.start();
	// Flushes whatever is still queued when the JVM shuts down.
	Runtime.getRuntime().addShutdownHook(new CommitterShutdownHook());
    }

    /**
     * Stores all queued objects in a single transaction and removes them
     * from the queue.
     * 
     * @return number of objects stored.
     */
    private static int commitObjects()
    {
	// The lock is held for the whole flush. Threads queueing through store() wait until the
	// transaction ends, and no entry can be added during iteration.
	synchronized (m_objectsToStore)
	{
	    if (m_objectsToStore.size() > 0)
	    {

		PersistenceBroker broker = null;
		int committedObjects = 0;
		try
		{
		    // A failure to get a broker is caught below. The queue is left untouched and is tried
		    // again on the next cycle.
		    broker = broker();
		    ThreadLogger.getLogger(CommitterThread.class).info(
			    "Storing " + m_objectsToStore.size() + " objects");
		    broker.beginTransaction();
		    for (Iterator<Pair<Object, ObjectModification>> itr = m_objectsToStore.iterator(); itr
			    .hasNext();)
		    {
			try
			{
			    Pair<Object, ObjectModification> object = itr.next();
			    if (object.getValue() == null)
			    {
				// A null type selects the single-argument store, the same as the direct path of
				// store().
				broker.store(object.getKey());
			    } else
			    {
				broker.store(object.getKey(), object.getValue());
			    }
			} catch (PersistenceBrokerException e)
			{
			    ThreadLogger.getLogger(CommitterThread.class).error(e.getMessage(), e);
			    // Ends the loop and drops the failing entry, so one bad object cannot block every
			    // later flush. The commit below is skipped and closing the broker rolls back the
			    // entries before it, so they stay queued with the later ones for the next flush.
			    itr.remove();
			    throw new PersistenceException("Failed to store object", e);
			} 
			committedObjects++;
		    }
		    broker.commitTransaction();
		    // Only a committed flush empties the queue.
		    m_objectsToStore.clear();
		} catch (PersistenceException | PersistenceBrokerException e)
		{
		    ThreadLogger.getLogger(CommitterThread.class).error(
			    "Rolling back transaction: " + e.getMessage(), e);
		} finally    
		{
		    if (broker != null)
		    {
			broker.close();
		    }
		}   
		// Counts entries handed to the broker before any failure, even when the commit was
		// skipped.
		return committedObjects;
	    } else
	    {
		return 0;
	    }
	}
    }

    private static class CommitterShutdownHook extends Thread
    {
	public CommitterShutdownHook()
	{
	    super();
	}

	public void run()
	{
	    // Uses the same lock as the committer thread, so a flush already in progress finishes
	    // before this one starts.
	    commitObjects();
	}
    }

    private static class CommitterThread extends Thread
    {
	public CommitterThread()
	{
	    super();
	}

	public void run()
	{
	    // Loops for the life of the JVM; there is no stop condition.
	    while (true)
	    {
		int committedObjects = commitObjects();
		// Logs only when something was stored, so idle cycles stay quiet.
		if (committedObjects > 0)
		{
		    ThreadLogger.getLogger(CommitterThread.class).info(
			    "Done, sleeping for " + m_committerThreadInterval + "ms");
		}
		try
		{
		    sleep(m_committerThreadInterval);
		} catch (InterruptedException e)
		{
		    // An interrupt only shortens the current sleep; the loop keeps running.
		    ThreadLogger.getLogger(CommitterThread.class).warn(
			    "Caught InterruptedException in " + CommitterThread.class.getName(), e);
		}
	    }
	}
    }

    /**
     * Default PBKey to use.
     */
    static private PBKey DEFAULT_KEY = new PBKey("cydavik", "cydavik", "DB_PASSWORD_PLACEHOLDER");

    /**
     * Whether or not to use DISTINCT in queries.
     */
    static private DistinctFlag m_distinctFlag = new DistinctFlag();

    /**
     * Whether or not to use the committer thread.
     */
    static private CommitterThreadFlag m_committerThreadFlag = new CommitterThreadFlag();

    /**
     * ThreadLocal extension which is initialized to a
     * non-<code>null</code> value.
     */
    private static class DistinctFlag extends InheritableThreadLocal<Boolean>
    {
        public DistinctFlag()
        {
            super();
        }

        /**
         * Threads created later copy their creator's value at creation. Any other thread starts
         * with DISTINCT on.
         */
        protected Boolean initialValue()
        {
            return Boolean.TRUE;
        }
    }

    /**
     * Returns the DISTINCT utility.
     * 
     * @return DISTINCT utility.
     */
    public static boolean usingDistinct()
    {
        // Reads the flag for the calling thread only.
        return m_distinctFlag.get().booleanValue();
    }

    /**
     * Sets the DISTINCT utility.
     * 
     * @param useMe
     *            The object to set.
     */
    public static void useDistinct(boolean useMe)
    {
        // Affects only the calling thread and threads it creates afterwards. Logs under the
        // OjbUtils category because OjbUtils delegates here.
        if (useMe)
        {
            if (usingDistinct())
            {
                ThreadLogger.getLogger(OjbUtils.class).warn("DISTINCT queries already enabled");
            }
            else
            {
                ThreadLogger.getLogger(OjbUtils.class).info("Enabling DISTINCT queries");
                m_distinctFlag.set(Boolean.TRUE);
            }
        }
        else
        {
            if (usingDistinct())
            {
                ThreadLogger.getLogger(OjbUtils.class).info("Disabling DISTINCT queries");
                m_distinctFlag.set(Boolean.FALSE);
            }
            else
            {
                ThreadLogger.getLogger(OjbUtils.class).warn("DISTINCT queries already disabled");
            }
        }
    }

    /**
     * ThreadLocal extension which is initialized to a
     * non-<code>null</code> value.
     */
    private static class CommitterThreadFlag extends InheritableThreadLocal<Boolean>
    {
        public CommitterThreadFlag()
        {
            super();
        }

        protected Boolean initialValue()
        {
            // Queueing is off by default, so stores go straight to the broker unless a thread opts
            // in.
            return Boolean.FALSE;
        }
    }

    /**
     * Returns the committer thread status.
     * 
     * @return committer thread status;
     */
    public static boolean usingCommitterThread()
    {
        return m_committerThreadFlag.get().booleanValue();
    }

    /**
     * Sets the committer thread status.
     * 
     * @param useMe
     *            Committer thread status.
     */
    public static void useCommitterThread(boolean useMe)
    {
        // Only decides whether this thread's stores are queued. The committer thread runs
        // regardless.
        if (useMe)
        {
            if (usingCommitterThread())
            {
                ThreadLogger.getLogger(OjbUtils.class).warn("Committer thread already enabled");
            }
            else
            {
                ThreadLogger.getLogger(OjbUtils.class).info(
                        "Enabling committer thread with " + m_committerThreadInterval + "ms interval");
                m_committerThreadFlag.set(Boolean.TRUE);
            }
        }
        else
        {
            if (usingCommitterThread())
            {
                ThreadLogger.getLogger(OjbUtils.class).info("Disabling committer thread");
                m_committerThreadFlag.set(Boolean.FALSE);
            }
            else
            {
                ThreadLogger.getLogger(OjbUtils.class).warn("Committer thread already disabled");
            }
        }
    }

    /**
     * Get a broker.
     * 
     * @return <code>PersistenceBroker</code>.
     * 
     * @throws com.cydavik.ccnoc.common.java.PersistenceException
     */
    public static PersistenceBroker broker() throws PersistenceException
    {
        return broker(DEFAULT_KEY);
    }

    /**
     * Get a broker.
     * 
     * @param key
     *            OJB broker key.
     * 
     * @return <code>PersistenceBroker</code>.
     * 
     * @throws com.cydavik.ccnoc.common.java.PersistenceException
     */
    public static PersistenceBroker broker(PBKey key) throws PersistenceException
    {
        // The caller owns the returned broker and must close it.
        try
        {
            return createBroker(key);
        }
        catch (PBFactoryException e)
        {
            throw new PersistenceException("Error while getting the PersistenceBroker.", e);
        }
    }

    private static PersistenceBroker createBroker(PBKey pbkey) throws PBFactoryException
    {
        return PersistenceBrokerFactory.createPersistenceBroker(pbkey);
    }

    /**
     * Get the object.
     * 
     * @param broker
     *            broker object
     * @param entityClass
     *            entity to retrieve.
     * @param id
     *            Id of object.
     * 
     * @return Object or <code>null</code>.
     * 
     * @throws com.cydavik.ccnoc.common.java.PersistenceException
     */
     public static <T>  Persistent get(PersistenceBroker broker, 
                                    Class<T> entityClass, 
                                    Integer id) 
             throws PersistenceException
    {
        Criteria crit = new Criteria();
        // Matches on the "id" attribute, which must be mapped for entityClass.
        crit.addEqualTo("id", id);
        QueryByCriteria query = new QueryByCriteria(entityClass, crit, usingDistinct());
        
        debugQuery(query);

        Object obj = null;
        try 
        {
            obj = broker.getObjectByQuery(query);
        } 
        catch (PersistenceBrokerException e) 
        {
            ThreadLogger.getLogger(ByobOjbUtils.class).error(e.getMessage(), e);
            throw new PersistenceException("Failed to retrieve object", e);
        }

        // Fails with ClassCastException unless the found object implements Persistent. Returns
        // null when nothing matches.
        return (Persistent)obj;
    }

    /**
     * Get the object.
     * 
     * @param broker
     *            broker object
     * @param entityClass
     *            Persistent class used for getting the object.
     * @param crit
     *            Criteria object class used to retrieve the object.
     * 
     * @return Object or <code>null</code>.
     * 
     * @throws com.cydavik.ccnoc.common.java.PersistenceException
     */
    public static <T> T get(PersistenceBroker broker, 
                            Class<T> entityClass, 
                            Criteria crit) 
            throws PersistenceException
    {
        QueryByCriteria query = new QueryByCriteria(entityClass, crit, usingDistinct());
        
        debugQuery(query);

        T obj = null;
        try
        {
            // Unchecked cast. Returns null when nothing matches.
            obj = (T)broker.getObjectByQuery(query);
        }
        catch (PersistenceBrokerException e)
        {
            ThreadLogger.getLogger(ByobOjbUtils.class).error(e.getMessage(), e);
            throw new PersistenceException("Failed to retrieve object", e);
        }

        return obj;
    }

	/**
	 * Get an array of the objects.
	 * 
	 * @param broker
	 *            broker object
	 * @param entityClass
	 *            entity to retrieve.
	 * @param crit
	 *            Criteria object class used to retrieve the object.
	 * @param joinPaths
	 *            Fields to join on for retrieval.
	 * @param limit
	 *            Limit results.
	 * @param offset
	 *            Offset limit results.
	 * 
	 * @return Array of objects.
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
     public static <T> T[] getArray(PersistenceBroker broker, 
                                Class<T> entityClass, 
                                Criteria crit, 
                                String[] joinPaths, 
                                int limit, 
                                int offset) 
             throws PersistenceException
	 {
        QueryByCriteria query = new QueryByCriteria(entityClass, crit, usingDistinct());

        // Start the query using a default offset of 1.
        if (offset > 0)
        {
            // OJB indices are 1-based and inclusive: offset 20 and limit 10 give rows 21 to 30. An
            // offset of zero or less starts at the first row, and a limit of zero or less leaves
            // the end open.
            query.setStartAtIndex(offset + 1);

            if (limit > 0)
            {
                query.setEndAtIndex(offset + limit);
            }
        }
        else if (limit > 0)
        {
            // With no offset, limit 10 gives rows 1 to 10.
            query.setEndAtIndex(limit);
        }

        // joinPaths must not be null; pass an empty array for no joins.
        for (String joinPath : joinPaths)
        {
            query.setPathOuterJoin(joinPath);
        }

        Collection coll = null;
        try
        {
            coll = broker.getCollectionByQuery(query);
        }
        catch (PersistenceBrokerException e)
        {
            ThreadLogger.getLogger(ByobOjbUtils.class).error(e.getMessage(), e);
            throw new PersistenceException("Failed to retrieve object array", e);
        }
        
        // Logged after the fetch, so the indices shown are the ones the query ran with.
        debugQuery(query);

        Collection<T> retCol = new ArrayList<T>();
        Iterator iter = coll.iterator();
        while (iter.hasNext())
        {
            retCol.add((T)iter.next());
        }

        // Array.newInstance gives the result the runtime type entityClass[], so callers can hold
        // it as their own array type. No match yields a zero-length array.
        return retCol.toArray((T[])Array.newInstance(entityClass, retCol.size()));
    }

	/**
	 * Get the number of entities.
	 * 
	 * @param broker
	 *            broker object
	 * @param entityClass
	 *            entity class to count.
	 * @param crit
	 *            Criteria object class used to retrieve the object.
	 * @param joinPaths
	 *            Fields to join on for retrieval.
	 * 
	 * @return count
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
     public static <T> int getCount(PersistenceBroker broker, 
                                Class<T> entityClass, 
                                Criteria crit, 
                                String[] joinPaths) 
             throws PersistenceException
    {
        // No paging here. Joins are applied so the count covers the same rows as getArray without
        // paging.
        QueryByCriteria query = new QueryByCriteria(entityClass, crit, usingDistinct());

        for (String joinPath : joinPaths)
        {
            query.setPathOuterJoin(joinPath);
        }

        int count = 0;
        try
        {
            count = broker.getCount(query);
        }
        catch (PersistenceBrokerException e)
        {
            ThreadLogger.getLogger(ByobOjbUtils.class).error(e.getMessage(), e);
            throw new PersistenceException("Failed to retrieve count", e);
        }

        return count;
    }

	/**
	 * Save the interface to the database.
	 * 
	 * @param broker
	 *            broker object
	 * @param objectToStore
	 *            Interface object to save.
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
    public static <T> void store(PersistenceBroker broker, T objectToStore)
            throws PersistenceException
    {
        if (objectToStore == null)
        {
            throw new IllegalArgumentException("Cannot take null parameters.");
        }

        // Routes through the array overload so queueing and the queue check apply.
        store(broker, new Object[] { objectToStore }, null);
    }

	/**
	 * Save the interface to the database.
	 * 
	 * @param broker
	 *            broker object
	 * @param objectToStore
	 *            Interface object to save.
	 * @param type
	 *            Type of modification to perform on the object.
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
    public static <T> void store(PersistenceBroker broker, T objectToStore, ObjectModification type)
            throws PersistenceException
    {
        if (objectToStore == null)
        {
            throw new IllegalArgumentException("Cannot take null parameters.");
        }

        store(broker, new Object[] { objectToStore }, type);
    }

	/**
	 * Save the objects to the database.
	 * 
	 * @param broker
	 *            broker object
	 * @param objectsToStore
	 *            Interface objects to save.
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
    public static <T> void store(PersistenceBroker broker, T[] objectsToStore)
            throws PersistenceException
    {
        store(broker, objectsToStore, null);
    }

	/**
	 * Save the objects to the database.
	 * 
	 * @param broker
	 *            broker object
	 * @param objectsToStore
	 *            Interface objects to save.
	 * @param type
	 *            Type of modification to perform on the objects.
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
    public static <T> void store(PersistenceBroker broker, T[] objectsToStore, ObjectModification type) 
            throws PersistenceException
    {
        if (objectsToStore == null)
        {
            throw new IllegalArgumentException("Cannot take null parameters.");
        }

        // Queued objects are not written through the given broker. They reach the database only at
        // the next committer flush, where failures are logged and never reported to this caller.
        // Null elements are queued as they are.
        if (usingCommitterThread())
        {
            synchronized (m_objectsToStore)
            {
                for (T object : objectsToStore)
                {
                    m_objectsToStore.add(new Pair(object, type));
                }
            }
        } else
        {
            // Read without the lock. Refuses to write directly while any thread still has objects
            // queued, so direct writes cannot overtake them.
            if (m_objectsToStore.size() > 0)
            {
                throw new PersistenceException(
                        "Objects are present in the store queue during non-threaded operation, aborting");
            }

            try
            {
                // An empty array writes nothing. The first failure stops the loop, and objects
                // already stored stay with the broker's current transaction.
                if (type == null)
                {
                    for (T object : objectsToStore)
                    {
                        broker.store(object);
                    }
                } else
                {
                    for (T object : objectsToStore)
                    {
                        broker.store(object, type);
                    }
                }
            } 
            catch (PersistenceBrokerException e)
            {
                ThreadLogger.getLogger(ByobOjbUtils.class).error(e.getMessage(), e);
                throw new PersistenceException("Failed to store object array", e);
            }
        }
    }

	/**
	 * Delete the object.
	 * 
	 * @param broker
	 *            broker object
	 * @param objectToDelete
	 *            Interface object to delete.
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
    public static void delete(PersistenceBroker broker, Object objectToDelete)
            throws PersistenceException
    {
        delete(broker, new Object[] { objectToDelete });
    }

	/**
	 * Delete the objects.
	 * 
	 * @param broker
	 *            broker object
	 * @param objectsToDelete
	 *            Interface objects to delete.
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
    public static void delete(PersistenceBroker broker, Object[] objectsToDelete)
            throws PersistenceException
    {
        try
        {
            for (Object object : objectsToDelete)
            {
                // objectsToDelete must not be null. Stops at the first failure; earlier deletes
                // stay with the broker's transaction.
                broker.delete(object);
            }            
        }
        catch (PersistenceBrokerException e)
        {
            ThreadLogger.getLogger(ByobOjbUtils.class).error(e.getMessage(), e);
            throw new PersistenceException("Error deleting object array", e);
        }
    }

	/**
	 * Delete the object.
	 * 
	 * @param broker
	 *            broker object
	 * @param entityClass
	 *            Interface object to delete.
	 * @param criteria
	 *            Criteria object used to retrieve the object.
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
    public static void delete(PersistenceBroker broker, Class entityClass, Criteria criteria)
            throws PersistenceException
    {
        try
        {
            QueryByCriteria query = new QueryByCriteria(entityClass, criteria, usingDistinct());
            
            debugQuery(query);
            
            // Catches every Exception, including runtime ones, and wraps it with the class name.
            broker.deleteByQuery(query);
        }
        catch (Exception e)
        {
            ThreadLogger.getLogger(ByobOjbUtils.class).error(
                    "Error deleting instances of: " + entityClass.getName(), e);
            throw new PersistenceException("Error deleting instances of: " + entityClass.getName(), e);
        }
    }

	/**
	 * Delete all objects of the entity class.
	 * 
	 * @param broker
	 *            broker object
	 * @param entityClass
	 *            Entity class object.
	 * 
	 * @throws com.cydavik.ccnoc.common.java.PersistenceException
	 */
    public static void deleteAll(PersistenceBroker broker, Class entityClass)
            throws PersistenceException
    {
        if (entityClass == null)
        {
            throw new IllegalArgumentException("Cannot take null parameters.");
        }

        try
        {
            // No criteria, so every stored instance of entityClass matches.
            QueryByCriteria query = new QueryByCriteria(entityClass);
            
            debugQuery(query);
            
            broker.deleteByQuery(query);
        }
        catch (Exception e)
        {
            ThreadLogger.getLogger(ByobOjbUtils.class).error(
                    "Error deleting all instances of: " + entityClass.getName(), e);
            throw new PersistenceException("Error deleting all instances of: " + entityClass.getName(), e);
        }
    }

	//
	// PROTECTED
	//

	/**
	 * Print the query info.
	 * 
	 * @param query
	 *            query object.
	 */
    protected static void debugQuery(Query query)
    {
        if (query == null)
        {
            throw new IllegalArgumentException("Cannot take null parameters.");
        }

        ThreadLogger log = ThreadLogger.getLogger(ByobOjbUtils.class);
        // Formats the query only when debug output is on.
        if (log.isDebugEnabled())
        {
            log.debug(query.toString());
            log.debug("Start index: " + query.getStartAtIndex() + "; end index: " + query.getEndAtIndex());
        }
    }
}
