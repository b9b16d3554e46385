package com.garletia.analytics.limiter;

public interface NamePath {

    /**
     * This is the more verbose variant that gives access to the underlying strings that compose the name path.
     * @return the name path as an array of name elements. For example, for "some.property" this array would contain (as Strings)
     * the elements "some" and "property". 
     */
    public String[] getStringPath();
    
}
