// Stand-in for achartengine's PointStyle (not served): the point shapes the app picks.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
