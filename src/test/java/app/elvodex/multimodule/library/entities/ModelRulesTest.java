/*
 * Checks rules of the model entities without a database. It covers reading a variable's computed
 * values by period and segment, the placeholder area for a variable that has none, user roles on
 * open, locked and read-only models, and keeping periods inside the model's range. Models are
 * built in memory with a forced id and start year 2025.
 */
package app.elvodex.multimodule.library.entities;

import app.elvodex.multimodule.library.records.VariableData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ModelRulesTest {

    /**
     * Builds an unsaved model with the given id forced on it, start year 2025 and the given lock
     * state; the period checks are computed against that start year.
     */
    private static Model model(long id, boolean locked) {
        Model model = new Model("Model " + id, 2, 3);
        model.forceModelId(id);
        model.setStartYear(2025);
        model.setLocked(locked);
        return model;
    }

    /**
     * Only type, single values, historical arrays and projection arrays vary; every other field of
     * the data is fixed.
     */
    private static VariableData values(String type, List<Object> single, List<Object[]> historical, List<Object[]> projection) {
        return new VariableData(1L, "Revenue", "", 1L, 1L, "", type, 0, 0, 0, false, "decimal", List.of(), List.of(), "", null, "",
                historical, projection, false, single, List.of(), List.of(), false);
    }

    @Test
    void readsComputedValuesByPeriodAndSegment() {
        // Two segments, one array per segment: the historical arrays hold periods -2 and -1, and
        // the projection arrays hold periods 0 to 2.
        VariableData revenue = values("calc", new ArrayList<>(),
                List.of(new Object[]{90.0, 100.0}, new Object[]{40.0, 45.0}),
                List.of(new Object[]{110.0, 121.0, ""}, new Object[]{50.0, 55.0, 60.0}));

        // The first argument is the period and the second the segment. Period -2, segment 0 is
        // index 0 of the first historical array, 90.0; period 1, segment 0 is index 1 of the first
        // projection array, 121.0.
        assertThat(revenue.getValueInPeriod(-2, 0)).isEqualTo(90.0);
        assertThat(revenue.getValueInPeriod(-1, 1)).isEqualTo(45.0);
        assertThat(revenue.getValueInPeriod(1, 0)).isEqualTo(121.0);
        assertThat(revenue.getValueInPeriod(2, 1)).isEqualTo(60.0);
        // An empty string in the projection reads as null, and so does a null period.
        assertThat(revenue.getValueInPeriod(2, 0)).isNull();
        assertThat(revenue.getValueInPeriod(null, 0)).isNull();

        // A single_result variable reads its value by segment only: period 3, segment 1 gives
        // 100.0, the second single value.
        VariableData valuation = values("single_result", List.of(145.64, 100.0), null, null);
        assertThat(valuation.isSingleEntry()).isTrue();
        assertThat(valuation.getValueInPeriod(3, 1)).isEqualTo(100.0);

        assertThat(revenue.hasSameValuesAs(values("calc", new ArrayList<>(),
                List.of(new Object[]{90.0, 100.0}, new Object[]{40.0, 45.0}),
                List.of(new Object[]{110.0, 121.0, ""}, new Object[]{50.0, 55.0, 60.0})))).isTrue();
        // Equal lists compare equal, while one changed projection value (121.0 to 122.0) or one
        // changed single value makes them differ.
        assertThat(revenue.hasSameValuesAs(values("calc", new ArrayList<>(),
                List.of(new Object[]{90.0, 100.0}, new Object[]{40.0, 45.0}),
                List.of(new Object[]{110.0, 122.0, ""}, new Object[]{50.0, 55.0, 60.0})))).isFalse();
        assertThat(valuation.hasSameValuesAs(values("single_result", List.of(145.0, 100.0), null, null))).isFalse();
    }

    @Test
    void givesTheDataOfAVariableWithoutAreaInAPlaceholderArea() {
        Model model = model(1, false);
        // The variable has a model and a type but no sub-area.
        Variable stranded = new Variable();
        stranded.setAttachedModel(model);
        stranded.setVariableType("calc");
        model.getVariables().add(stranded);
        model.setUseAreaAddress(true);

        // Its data comes out at row 3, and the model gains an area named "Stranded area" to hold
        // it.
        assertThat(stranded.asData().row()).isEqualTo(3);
        assertThat(model.getAreas()).extracting(Area::getAreaName).containsExactly("Stranded area");
    }

    @Test
    void validatesTheRoleOfAUserOnAModel() {
        Model open = model(1, false);
        Model locked = model(2, true);
        Model read = model(3, false);
        User user = new User();
        user.addModel(open, User.MODEL_ROLE.EDITOR);
        user.addModel(locked, User.MODEL_ROLE.ADMIN);
        user.addModel(read, User.MODEL_ROLE.READER);

        // An editor may also read, and a reader may not edit; asking for a role above the user's
        // on an open model gives false rather than an exception.
        assertThat(user.validateRole("READER", 1L, false)).isTrue();
        assertThat(user.validateRole("EDITOR", 1L, false)).isTrue();
        assertThat(user.validateRole("ADMIN", 1L, false)).isFalse();
        assertThat(user.validateRole("READER", 3L, false)).isTrue();
        assertThat(user.validateRole("EDITOR", 3L, false)).isFalse();
        // On the locked model, reading passes and ADMIN passes when the last argument is true, but
        // EDITOR with it false throws a message about the lock.
        assertThat(user.validateRole("READER", 2L, false)).isTrue();
        assertThat(user.validateRole("ADMIN", 2L, true)).isTrue();
        assertThatThrownBy(() -> user.validateRole("EDITOR", 2L, false)).isInstanceOf(AccessDeniedException.class).hasMessageContaining("locked");
        // Model 4 was never added, so the check throws with a message about access.
        assertThatThrownBy(() -> user.validateRole("READER", 4L, false)).isInstanceOf(AccessDeniedException.class).hasMessageContaining("access");
    }

    @Test
    void keepsPeriodsInsideTheModel() {
        Model model = model(1, false);
        // With start year 2025, the year 2023 is period -2. The years 2022 and 2029 fall outside
        // the model's periods and throw, and a null year stays null.
        assertThat(Sensitivity.fromYear(2023, model)).isEqualTo(-2);
        assertThat(Sensitivity.fromYear(null, model)).isNull();
        assertThatThrownBy(() -> Sensitivity.fromYear(2022, model)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> Sensitivity.fromYear(2029, model)).isInstanceOf(IllegalArgumentException.class);

        KeyParam source = new KeyParam();
        source.setKeyOutput1Id(10L);
        source.setKeyOutput1Period(1);
        source.setKeyParam1Id(11L);
        source.setKeyParam1Period(-5);
        source.setKeyParam2Id(12L);
        source.setKeyParam2Period(8);
        source.setKeyParam1StartValue(0.1f);
        KeyParam copy = new KeyParam();
        // Copying brings periods into range: 1 stays, -5 becomes -2 and 8 becomes 2. The start
        // value is copied unchanged.
        copy.copyFromExisting(source, model);
        assertThat(copy.getKeyOutput1Period()).isEqualTo(1);
        assertThat(copy.getKeyParam1Period()).isEqualTo(-2);
        assertThat(copy.getKeyParam2Period()).isEqualTo(2);
        assertThat(copy.getKeyParam1StartValue()).isEqualTo(0.1f);

        model.setKeyParam(copy);
        // The data view gives the period as a year, 2025 - 2 = 2023, while the entity keeps -2.
        assertThat(model.asData().keyParam().getKeyParam1Period()).isEqualTo(2023);
        assertThat(model.getKeyParam().getKeyParam1Period()).isEqualTo(-2);

        // Ids found in the map are swapped, 10 to 20 and 11 to 21. Key param 2's id 12 has no
        // entry and becomes null.
        copy.replaceIds(new HashMap<>(Map.of(10L, 20L, 11L, 21L)));
        assertThat(copy.getKeyOutput1Id()).isEqualTo(20L);
        assertThat(copy.getKeyParam1Id()).isEqualTo(21L);
        assertThat(copy.getKeyParam2Id()).isNull();

        // Removing variable 21 clears the id, period and start value of key param 1 only, and key
        // output 1 is untouched.
        copy.deleteVariableFromKeyParam(21L);
        assertThat(copy.getKeyParam1Id()).isNull();
        assertThat(copy.getKeyParam1Period()).isNull();
        assertThat(copy.getKeyParam1StartValue()).isNull();
        assertThat(copy.getKeyOutput1Id()).isEqualTo(20L);
    }
}
