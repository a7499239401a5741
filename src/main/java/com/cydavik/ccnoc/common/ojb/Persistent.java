package com.cydavik.ccnoc.common.ojb;

/**
 * Interface to be implemented by all persistence objects.
 */
public interface Persistent {

    /**
     * Returns the id of the persistence object.
     *
     * @return ID of persistent object.
     */
    public Integer getId();

}
