/*
 * Maps a model period to a spreadsheet-like column. Constants sit at the model's constant column
 * plus a segment block offset. Period values follow the historical periods, and each segment
 * shifts the column by one block of getNumberOfPeriodsAndValue columns. A null periodOffset counts
 * as 0 throughout, but segmentOffsetFactor must be non-null.
 */
package app.elvodex.multimodule.library.helpers;

import app.elvodex.multimodule.library.entities.Model;

import java.util.Objects;

public record DataPeriod(Model myModel,Integer periodOffset,Integer segmentOffsetFactor, boolean isConstant,Integer... triangleOffset) {

  public Integer getTotalOffsetAsInteger(){
    // Example: with periodOffset 3, segmentOffsetFactor 2 and 10 periods-and-value columns, this
    // gives 3 + 20 = 23.
    return Objects.requireNonNullElse(periodOffset, 0) +segmentOffsetFactor*myModel.getNumberOfPeriodsAndValue();
  }

  public Integer getColumn(){
    if (isConstant){
      return myModel.getConstantColumn() + getSegmentOffsetAsInteger();
    }
    // Example: constant column 2, 3 historical periods and a total offset of 23 gives 2 + 3 + 1 +
    // 23 = 29. Offset -3 lands right after the constant column.
    return myModel.getConstantColumn()  + myModel.getNbHistoricalPeriod() + 1 + getTotalOffsetAsInteger();
  }

  public Integer getSegmentOffsetAsInteger(){
    return segmentOffsetFactor*myModel.getNumberOfPeriodsAndValue();
  }

  public Integer lowBound(){
    return -myModel.getNbHistoricalPeriod();
  }

  public Integer highBound(){
    return myModel.getNbProjectionPeriod()-1;
  }

  /**
   * Valid periods run from minus the historical count up to projection count minus one, both
   * inclusive.
   */
  public boolean isWithinBound(Integer periodToCheck){
    return periodToCheck >= lowBound()
      && periodToCheck <= highBound();
  }

  public DataPeriod previousPeriod(){
    // A null offset becomes -1, meaning the period just before period 0.
    return new DataPeriod(myModel, Objects.requireNonNullElse(periodOffset, 0) -1,segmentOffsetFactor, isConstant, triangleOffset);
  }
}
