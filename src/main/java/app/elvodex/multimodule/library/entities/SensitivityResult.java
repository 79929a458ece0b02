/*
 * Holds one sensitivity run's output in memory: the tested values of two variables and, for each
 * segment, a grid of results indexed by the first and second variable's step. Every stored number
 * passes through convertToBigDecimal.
 */
package app.elvodex.multimodule.library.entities;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.Getter;
import lombok.Setter;

@Getter
public class SensitivityResult {
    private Long id = null;

    @Setter
    boolean isValid = false;

    private BigDecimal[] variable1Values;
    private BigDecimal[] variable2Values;
    private BigDecimal[][][] myResultArray;
    private Integer scenarioNumber;


    public SensitivityResult(){
        //empty constructor
    }

    /**
     * Only this constructor sets isValid to true; the no-argument one leaves every array null.
     * Null step or segment counts fail on unboxing, and negative ones throw
     * NegativeArraySizeException.
     */
    public SensitivityResult(final Long id, final Integer scenarioNumber, final Integer variable1Steps, final Integer variable2Steps, final Integer numberOfSegments){
        this.id = id;
        this.scenarioNumber = scenarioNumber;
        this.variable1Values = new BigDecimal[variable1Steps];
        this.variable2Values = new BigDecimal[variable2Steps];
        this.myResultArray = new BigDecimal[numberOfSegments] [variable1Steps] [variable2Steps];
        this.isValid = true;
    }

    /**
     * For example, 1.23456 becomes 1.235; a null value fails on unboxing.
     */
    public BigDecimal convertToBigDecimal(final Double value){
        // Values are kept with 3 digits after the decimal point, rounded half up
        BigDecimal temp = BigDecimal.valueOf(value);
        temp = temp.setScale(3, RoundingMode.HALF_UP);
        return temp;
    }

    public void setVariable1Values (final int i, final Double insertValue) {
        variable1Values[i] = convertToBigDecimal(insertValue);
    }

    public void setVariable2Values (final int i, final Double insertValue) {
        variable2Values[i] = convertToBigDecimal(insertValue);
    }

    /**
     * Indices must stay below the segment count and the two step counts given to the constructor,
     * or an ArrayIndexOutOfBoundsException is thrown.
     */
    public void setMyResultArray (final int segmentIndex, final int i, final int j, final double value){
        myResultArray[segmentIndex] [i] [j] = convertToBigDecimal(value);
    }

}
