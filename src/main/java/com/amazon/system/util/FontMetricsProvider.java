package com.amazon.system.util;

import java.awt.FontMetrics;

/**
 * This interface specifies a way to easily retrieve font metrics.
 * 
 */
public interface FontMetricsProvider
{
    /**
     * This method returns a {@link FontMetrics} object.
     * @return the {@link FontMetrics} object.
     */
    FontMetrics getFontMetrics();
}
