package app.elvodex.multimodule.library.xlhandler;

import app.elvodex.multimodule.library.entities.Sensitivity;
import app.elvodex.multimodule.library.entities.SensitivityResult;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.entities.VariableValue;
import app.elvodex.multimodule.library.records.CalculationData;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

/**
 * This interface is for data providers that provide access to scenario data and other functions needed to serve the
 * client.
 */
public interface ScenarioDataProvider {
    /**
     * Runs sensitivities.
     *
     * @param sensitivities Sensitivities to run.
     * @param scenario      Scenario to run for.
     */
    void runSensitivities(List<Sensitivity> sensitivities, SCENARIO scenario);

    /**
     * Returns the calculation data such as variable values.
     *
     * @param scenario Scenario to get the data for.
     * @return the data.
     */
    CalculationData getContent(SCENARIO scenario);

    /**
     * Checks if the data provider is unused for a duration.
     * @param duration duration to check for.
     * @return true if it has been unused for that duration.
     */
    boolean isUnusedFor(Duration duration);

    /**
     * Sleeps the data provider
     */
    void sleep();

    /**
     * Gets the file
     *
     * @return Input stream for the file.
     */
    InputStream saveAs();

    /**
     * Clear all caches and reloads data and updates clients.
     */
    void clearCacheAndReloadAndUpdateClients();

    /**
     * Reloads data and updates clients.
     */
    void reloadAndUpdateClients();

    /**
     * Refresh variable value and update cache.
     *
     * @param variable Variable to update.
     * @param variableValue New value of the variable.
     */
    void refreshValue(Variable variable, VariableValue variableValue);

    /**
     * Updates cache.
     *
     * @param variable Variable to update.
     */
    void reloadVariableAndUpdateCache(Variable variable);

    /**
     * Returns sensitivity results.
     * @return Results.
     */
    List<SensitivityResult> getSensitivityResults();
}
