/*
 * Static helpers that turn one entity, or each entity of a list in order, into its record via
 * asData; the list comes back unmodifiable.
 */
package app.elvodex.multimodule.library.helpers;

import java.util.List;

public class EntityDTOConverter {

    private EntityDTOConverter() {
    }

    public static <T> T asData(DataTransformer<T> entity) {
        return entity.asData();
    }

    public static <T> List<T> asData(List<? extends DataTransformer<T>> entities) {
        return entities.stream().map(DataTransformer::asData).toList();
    }
}
