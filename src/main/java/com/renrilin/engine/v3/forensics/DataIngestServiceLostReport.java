/*
 * Pairs a LostDeviceEventReport with a sequence number and gives the pair value equality on both
 * fields. The nested subclass is a fixed end marker built with sequence -1 and a null report.
 */
package com.renrilin.engine.v3.forensics;

import com.renrilin.securitycenter.stream.LostDeviceEventReport;

public class DataIngestServiceLostReport {

    private final long sequenceNum;
    private final LostDeviceEventReport lostDeviceEventReport;

    public DataIngestServiceLostReport(long sequenceNum, LostDeviceEventReport lostDeviceEventReport) {
        this.sequenceNum = sequenceNum;
        this.lostDeviceEventReport = lostDeviceEventReport;
    }

    public long getSequenceNum() {
        return sequenceNum;
    }

    public LostDeviceEventReport getLostDeviceEventReport() {
        return lostDeviceEventReport;
    }

    /**
     * equals compares getClass, so a marker never equals a plain instance that also holds -1 and
     * null. Any two markers are equal to each other.
     */
    public static class FinishedDataIngestServiceLostReport extends DataIngestServiceLostReport {

        public FinishedDataIngestServiceLostReport() {
            super(-1, null);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lostDeviceEventReport == null) ? 0 : lostDeviceEventReport.hashCode());
        // Folds the high and low 32 bits of the long into one int, so sequence numbers that differ
        // only in their upper bits still hash differently.
        result = prime * result + (int) (sequenceNum ^ (sequenceNum >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DataIngestServiceLostReport other = (DataIngestServiceLostReport) obj;
        if (lostDeviceEventReport == null) {
            if (other.lostDeviceEventReport != null) {
                return false;
            }
        } else if (!lostDeviceEventReport.equals(other.lostDeviceEventReport)) {
            return false;
        }
        if (sequenceNum != other.sequenceNum) {
            return false;
        }
        return true;
    }

}
