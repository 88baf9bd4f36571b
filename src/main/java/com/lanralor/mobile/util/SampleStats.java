/*
 * Computes the sum, minimum, maximum, mean and population standard deviation of a list of numbers,
 * each calculated on first request and then cached. computeSum fills sum, min and max in one pass,
 * and getAverage and getStdDev build on it. Changes made to the list after the first call are
 * therefore not reflected.
 */
package com.lanralor.mobile.util;

import java.util.List;

public class SampleStats {
    private List<? extends Number> samples;

    private Double average, min, max, stdDev, sum;

    public SampleStats(List<? extends Number> samples) {
        this.samples = samples;
    }

    public double getMax() {
        if (max == null) {
            computeSum();
        }
        return max;
    }

    public double getAverage() {
        if (average == null) {
            if (samples.size() == 0) {
                average = 0.0;
            }
            else {
                average = computeSum() / samples.size();
            }
        }
        return average;
    }

    public double getMin() {
        if (min == null) {
            computeSum();
        }
        return min;
    }

    /**
     * Divides by the sample count, not by count minus one. For 2, 4, 4, 4, 5, 5, 7, 9 the mean is
     * 5, the squared deviations total 32, and the result is sqrt(32 / 8) = 2. An empty list gives
     * 0.
     */
    public double getStdDev() {
        if (stdDev == null) {
            if (average == null) {
                getAverage();
            }
            double variance = 0.0;
            if (samples.size() > 0) {
                for (Number n : samples) {
                    variance += Math.pow((n.doubleValue() - average), 2);
                }
                stdDev = Math.sqrt(variance / samples.size());
            }
            else {
                stdDev = 0.0;
            }
        }
        return stdDev;
    }

    /**
     * Seeds min and max from the first sample so they are not pinned to 0; for 3 and 5 the min is
     * 3. An empty list leaves sum, min and max at 0, and getAverage then returns 0.
     */
    public double computeSum() {
        if (sum == null) {
            sum = max = min = 0.0;
            int sampleNum = 0;
            for (Number n : samples) {
                if (sampleNum == 0) {
                    max = min = n.doubleValue();
                    sampleNum++;
                }
                sum += n.doubleValue();
                min = Math.min(min, n.doubleValue());
                max = Math.max(max, n.doubleValue());
            }
        }

        return sum;
    }

    @Override
    public String toString() {
        return "Sample: " + samples.size() + ", Avg: " + getAverage() + ", min: " + getMin()
                + ", max: " + getMax() + ", stdDev: " + getStdDev();
    }
}
