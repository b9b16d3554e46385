package com.garletia.analytics.limiter;

public interface UserEvent {

    
    /**
     * Returns the value of a given dimension in this UserEvent.
     *
     * @param name the name of the dimensional value
     * @return the value of the dimension
     */
    Object getDimensionValue(NamePath name);

    /**
     * Returns the values of the given dimensions.
     *
     * @param paths the names of the dimensions
     * @return the dimension values
     */
    Object[] getDimensionValues(NamePath[] paths);
    
    long[] getLongMetrics(NamePath[] paths);
    
    double[] getDoubleMetrics(NamePath[] paths);
}
