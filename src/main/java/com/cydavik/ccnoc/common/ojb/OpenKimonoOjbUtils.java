package com.cydavik.ccnoc.common.ojb;

import com.cydavik.ccnoc.common.java.PersistenceException;

import org.apache.ojb.broker.PersistenceBroker;

/**
 * Exposes the thread-local broker of OjbUtils.
 */
public final class OpenKimonoOjbUtils 
    extends OjbUtils
{

    /**
     * Get a broker.
     * 
     * @return <code>PersistenceBroker</code>.
     * 
     * @throws com.cydavik.ccnoc.common.java.PersistenceException
     */
    public static PersistenceBroker broker() throws PersistenceException
    {
        // The broker stays owned by this thread's key. Closing it directly makes the next call
        // create a new one.
        return getThreadLocalTransaction().getBroker();
    }
}
