package app.elvodex.multimodule.library.helpers;

import java.util.Arrays;

public class ModelChecker {

    private ModelChecker() {
    }

    /**
     * @return true when every provider given belongs to the same model
     */
    public static boolean inSameModel(ModelProvider... modelProviders) {
        return Arrays.stream(modelProviders).map(ModelProvider::getModelId).distinct().count() <= 1;
    }
}
