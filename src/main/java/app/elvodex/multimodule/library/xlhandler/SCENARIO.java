/*
 * Lists the scenarios whose ordinals name the document's sheets, with BASE at ordinal 0.
 */
package app.elvodex.multimodule.library.xlhandler;

public enum SCENARIO {


    /**
     * Base scenario
     */
    BASE,
    SCENARIO_1,
    SCENARIO_2,
    SCENARIO_3,
    SCENARIO_4,
    SENSITIVITY;


    public static SCENARIO from(int number)
    {

        // Numbers up to 5 map to values in declaration order, e.g. 1 gives SCENARIO_1; 6 or more
        // is rejected.
        if (number>= SCENARIO.values().length)
        {
            throw new IllegalArgumentException("SCENARIO number is too large: " + number);
        }

        return SCENARIO.values()[number];
    }

    /**
     * @return the number of SCENARIO values minus one
     */
    public static int expectedNumberOfScenarios()
    {
        return SCENARIO.values().length-1;
    }
}
