package com.garletia.dias.common.metric;

/**
 * Defines the behavior of events that are counted in a rolling number.
 */
public interface RollingNumberEventType {

    /**
     * Return true if the event represents an occurrence of a single event that is counted.
     * 
     * @return boolean
     */
    boolean isCounter();

    /**
     * Return true if the event represents a maximum of all values during the window instead of a sum.
     * 
     * @return boolean
     */
    boolean isMaximum();

}
