/*
 * Declares a callback that reports whether a location log backup succeeded.
 */
package com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData;

public interface LocationLogDataTransaction {

    public void onBackUpLocationLogCompleted(boolean successful);
}
