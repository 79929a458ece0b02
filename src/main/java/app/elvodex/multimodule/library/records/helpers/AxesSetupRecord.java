/*
 * Groups two Apache POI category axes and two value axes of one chart into a single immutable
 * value, so they can be passed around together.
 */
package app.elvodex.multimodule.library.records.helpers;

import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;

public record AxesSetupRecord(XDDFCategoryAxis leftBottomAxis,
                              XDDFCategoryAxis rightBottomAxis,
                              XDDFValueAxis leftAxis,
                              XDDFValueAxis rightAxis){}
