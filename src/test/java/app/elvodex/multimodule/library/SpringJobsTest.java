/*
 * Runs the library inside a Spring Boot context backed by an in-memory H2 database and uses it the
 * way a calling application would. Before each test, saveModel saves the profit model from the
 * test resources, evaluates its formulas with the saved ids, and attaches key parameters, a graph
 * and a sensitivity. The tests then reload that model inside transactions and check several
 * things: the persisted entities, the guarded create, update and delete calls, and how the
 * calculation reloads after published events. They also check formula upkeep after renames and
 * creations, and the roles of a persisted user. Each test works on the model whose id saveModel
 * stored in modelId.
 */
package app.elvodex.multimodule.library;

import app.elvodex.multimodule.library.entities.Area;
import app.elvodex.multimodule.library.entities.Event;
import app.elvodex.multimodule.library.entities.Events;
import app.elvodex.multimodule.library.entities.KeyParam;
import app.elvodex.multimodule.library.entities.LogEntry;
import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.ModelGraph;
import app.elvodex.multimodule.library.entities.ModelScenarioDetails;
import app.elvodex.multimodule.library.entities.Segment;
import app.elvodex.multimodule.library.entities.Sensitivity;
import app.elvodex.multimodule.library.entities.SubArea;
import app.elvodex.multimodule.library.entities.User;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.entities.VariableValue;
import app.elvodex.multimodule.library.helpers.EntityService;
import app.elvodex.multimodule.library.helpers.FormulaEvaluator;
import app.elvodex.multimodule.library.records.ModelData;
import app.elvodex.multimodule.library.records.ModelGraphData;
import app.elvodex.multimodule.library.records.SegmentData;
import app.elvodex.multimodule.library.records.SensitivityData;
import app.elvodex.multimodule.library.records.SingleModelAccessData;
import app.elvodex.multimodule.library.records.jsonRecords.JSONModelRecord;
import app.elvodex.multimodule.library.records.jsonRecords.JSONStaticLoader;
import app.elvodex.multimodule.library.xlhandler.SCENARIO;
import app.elvodex.multimodule.library.xlhandler.XLHandleManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.security.Principal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.support.TransactionTemplate;

import static app.elvodex.multimodule.library.xlhandler.CalculationTest.variable;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * DB_CLOSE_DELAY=-1 keeps the in-memory database open until the JVM ends, so rows saved by one
 * test are still there for the next. NON_KEYWORDS=VALUE lets H2 accept VALUE as an ordinary
 * identifier. The output capture extension supplies the CapturedOutput from which the first test
 * reads the log.
 */
@SpringBootTest(classes = SpringJobsTest.CallerApplication.class, properties = {
        "spring.datasource.url=jdbc:h2:mem:library;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1",
        "spring.ai.openai.base-url=http://127.0.0.1:9",
        "spring.ai.openai.api-key=unused"})
@ExtendWith(OutputCaptureExtension.class)
class SpringJobsTest {

    /**
     * Plays the caller: scans the library's components and entities and declares the repositories it saves through.
     */
    @SpringBootApplication
    @EntityScan(basePackageClasses = Model.class)
    @EnableJpaRepositories(considerNestedRepositories = true, basePackageClasses = SpringJobsTest.class)
    static class CallerApplication {
    }

    // These nested interfaces are found only because CallerApplication sets
    // considerNestedRepositories. Each one gives the context a JPA repository for one entity type,
    // and three of them are injected below.
    interface ModelRepository extends JpaRepository<Model, Long> {
    }

    interface VariableRepository extends JpaRepository<Variable, Long> {
    }

    interface VariableValueRepository extends JpaRepository<VariableValue, Long> {
    }

    interface SegmentRepository extends JpaRepository<Segment, Long> {
    }

    interface SensitivityRepository extends JpaRepository<Sensitivity, Long> {
    }

    interface SubAreaRepository extends JpaRepository<SubArea, Long> {
    }

    interface LogEntryRepository extends JpaRepository<LogEntry, Long> {
    }

    interface UserRepository extends JpaRepository<User, Long> {
    }

    // EntityService, Events and XLHandleManager are the library beans under test, and
    // TransactionTemplate opens the transactions in which the tests read and change entities.
    @Autowired
    private EntityService entityService;
    @Autowired
    private Events events;
    @Autowired
    private XLHandleManager xlHandleManager;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private ModelRepository modelRepository;
    @Autowired
    private SegmentRepository segmentRepository;
    @Autowired
    private UserRepository userRepository;

    // Principal has getName as its only abstract method, so a lambda that returns the name is
    // enough to stand for the user whose events are processed.
    private final Principal alice = () -> "alice";
    // Id of the model saved by saveModel; it is set again before each test, since every test gets
    // a freshly saved model.
    private Long modelId;

    /**
     * Saves the profit test model as a caller does: built without ids, saved, then its formulas evaluated with the saved ids.
     */
    @BeforeEach
    void saveModel() throws Exception {
        // Jackson reads the JSON record from the classpath, and the try block closes the stream;
        // the record is then turned into an unsaved Model graph.
        JSONModelRecord record;
        try (InputStream inputStream = getClass().getResourceAsStream("/models/profit.json")) {
            record = new ObjectMapper().readValue(inputStream, JSONModelRecord.class);
        }
        Model model = JSONStaticLoader.getModel(record, false);
        // nanoTime makes the segment name differ from the names of segments saved by earlier tests
        // in the same database.
        model.getSegments().add(new Segment(new SegmentData(null, "Nordics " + System.nanoTime(), "NOK"), model));
        ModelScenarioDetails details = new ModelScenarioDetails();
        details.setScenario1Name("Upside");
        model.setModelScenarioDetails(details);
        // Saving this entry makes the log entry listener print "Log entry ...: Model imported by
        // alice on model <id>", which the first test looks for in the captured output.
        model.getLogEntries().add(LogEntry.builder().attachedModel(model).action("Model imported").username("alice").changeDate(LocalDateTime.now()).build());
        // Only the id of the returned model is kept, because every later step reloads the model by
        // that id.
        Model saved = entityService.create(Model.class, model);
        modelId = saved.getId();

        // Formulas are evaluated only now because evaluateVariableFormula writes each name as "{"
        // + id + "}", and an unsaved variable with a null id would give "{null}". The model is
        // loaded, changed and updated within one transaction.
        transactionTemplate.executeWithoutResult(status -> {
            Model loaded = modelRepository.findById(modelId).orElseThrow();
            loaded.getVariables().forEach(v -> v.setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(v)));
            KeyParam keyParam = new KeyParam();
            // Key output 1 points to "Total profit" at period 0; the first test reads this id
            // back.
            keyParam.setKeyOutput1Id(variable(loaded, "Total profit").getId());
            keyParam.setKeyOutput1Period(0);
            loaded.setKeyParam(keyParam);
            // Graph whose first variable is Revenue; the first test checks that this id survives
            // the reload.
            loaded.getGraphs().add(new ModelGraph(new ModelGraphData(null, "Revenue", "", variable(loaded, "Revenue").getId(), -1L, -1L,
                    "line", "line", "line", "primary", "primary", "primary", false), loaded));
            // Sensitivity on Growth rate and Cost ratio with Total profit as output. The reload
            // test runs it, expects one result carrying this sensitivity's id, and then deletes
            // it.
            loaded.getSensitivities().add(new Sensitivity(new SensitivityData(null, "Growth", "", variable(loaded, "Growth rate").getId(),
                    variable(loaded, "Cost ratio").getId(), variable(loaded, "Total profit").getId(), 2025, 2025, 2025, 3, 3, 0.05f, 0.1f, null), loaded));
            // One update writes the evaluated formulas, the key parameters, the graph and the
            // sensitivity.
            entityService.update(Model.class, loaded);
        });
    }

    // Checks that the model saved in setup loads back with its content and computes the expected
    // result. Also checks that the safe calls refuse entities that come from another model.
    @Test
    void persistsAModelThatLoadsBackEqual(CapturedOutput output) {
        // The entry was saved during setup, so this only passes if its log line is in the captured
        // output.
        assertThat(output).contains("Log entry").contains("Model imported by alice on model " + modelId);
        transactionTemplate.executeWithoutResult(status -> {
            Model loaded = modelRepository.findById(modelId).orElseThrow();
            // Areas are checked in order, variables in any order.
            assertThat(loaded.getAreas()).extracting(Area::getAreaName).containsExactly("Income statement", "Assumptions");
            assertThat(loaded.getVariables()).extracting(Variable::getVariableName)
                    .containsExactlyInAnyOrder("Revenue", "Costs", "Profit", "Total profit", "Growth rate", "Cost ratio");
            Variable revenue = variable(loaded, "Revenue");
            // Revenue's own name in "Revenue[t-1]" is replaced too, so the formula reads {revenue
            // id}[t-1]*(1+{growth rate id}) and Revenue counts as one of its own dependencies.
            assertThat(revenue.getEvaluatedVariableFormula()).isEqualTo("{%d}[t-1]*(1+{%d})".formatted(revenue.getId(), variable(loaded, "Growth rate").getId()));
            assertThat(revenue.getVariableDependencies()).extracting(Variable::getVariableName).containsExactlyInAnyOrder("Revenue", "Growth rate");
            assertThat(revenue.getVariableValues()).extracting(VariableValue::getValue).containsExactlyInAnyOrder(90f, 100f);
            assertThat(loaded.getSegments()).hasSize(1);
            assertThat(loaded.getGraphs().getFirst().getGraphVariable1Id()).isEqualTo(revenue.getId());
            assertThat(loaded.getSensitivities().getFirst().getSensitivityVariable1Period()).isZero();
            assertThat(loaded.getKeyParam().getKeyOutput1Id()).isEqualTo(variable(loaded, "Total profit").getId());
            assertThat(loaded.getModelScenarioDetails().getScenario1Name()).isEqualTo("Upside");
            assertThat(loaded.getLogEntries()).extracting(LogEntry::getAction).containsExactly("Model imported");
            // Asks the manager for the model's calculation instance and expects the fourth
            // variable of the base scenario to give 145.64 for period 0, segment 0, to within
            // 1e-9.
            assertThat(xlHandleManager.getXLInstanceForModel(loaded).getContent(SCENARIO.BASE).getVariables().get(3).getValueInPeriod(0, 0)).isEqualTo(145.64, org.assertj.core.api.Assertions.within(1e-9));

            // A second model, so that the next calls can be given entities from two different
            // models.
            Model other = entityService.create(Model.class, new Model("Other", 0, 1));
            Segment segment = new Segment(new SegmentData(null, "Baltics", "EUR"), loaded);
            // With providers from two models, safeCreate gives an empty result and leaves the
            // segment unsaved, with its id still 0.
            assertThat(entityService.safeCreate(Segment.class, segment, loaded, other)).isEmpty();
            assertThat(segment.getId()).isZero();
            // The same segment passes once every provider belongs to the loaded model, and the
            // result holds the saved segment.
            Segment created = entityService.safeCreate(Segment.class, segment, loaded, segment).orElseThrow();
            created.setSegmentCurrency("SEK");
            // A currency change is refused while another model is among the providers and accepted
            // when only the loaded model is given.
            assertThat(entityService.safeUpdate(Segment.class, created, null, other, created)).isEmpty();
            assertThat(entityService.safeUpdate(Segment.class, created, null, loaded)).isPresent();

            AtomicBoolean deletedFirst = new AtomicBoolean();
            // Refused because the providers span two models, and the callback must not run.
            assertThat(entityService.safeDelete(Segment.class, created, () -> deletedFirst.set(true), other, loaded)).isEmpty();
            assertThat(deletedFirst).isFalse();
            // This callback sets the flag only if the repository no longer finds the segment, so a
            // true flag shows that the callback ran after the row was deleted.
            assertThat(entityService.safeDelete(Segment.class, created, () -> deletedFirst.set(segmentRepository.findById(created.getId()).isEmpty()), loaded)).isPresent();
            assertThat(deletedFirst).isTrue();
        });
    }

    // Takes one calculation instance through a series of change events and checks, after each,
    // whether it reloaded and what it reads.
    @Test
    void reloadsTheCalculationAfterEvents() {
        transactionTemplate.executeWithoutResult(status -> {
            Model model = modelRepository.findById(modelId).orElseThrow();
            // The same instance object is read after every batch of processed events.
            var instance = xlHandleManager.getXLInstanceForModel(model);
            // Running the sensitivities here gives the instance one result, which the deletion
            // event at the end must remove.
            instance.runSensitivities(model.getSensitivities(), SCENARIO.BASE);
            Variable revenue = variable(model, "Revenue");

            // Period -1 is the value that Revenue[t-1] reads for the first projected period.
            VariableValue lastYear = revenue.getVariableValues().stream().filter(v -> v.getPeriod() == -1).findFirst().orElseThrow();
            // The old state is copied before the value changes, since the event needs both the
            // state before and the state after.
            VariableValue oldLastYear = new VariableValue(lastYear.asData(), revenue);
            lastYear.setValue(200f);
            // The event carries its own principal named alice, matching the principal later given
            // to processEvents.
            events.publishCustomEvent(Event.updated(this, oldLastYear, lastYear, () -> "alice", VariableValue.class, model));
            events.processEvents(alice);
            // With last year's revenue at 200, the first projected revenue must be 220, which
            // shows the new value reached the instance.
            assertThat(revenue(instance)).isEqualTo(220, org.assertj.core.api.Assertions.within(1e-9));

            // Only the formula is changed and evaluated; no Variable event is published for it
            // yet.
            Variable costs = variable(model, "Costs");
            costs.setVariableFormula("Revenue*0.5");
            costs.setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(costs));
            SubArea result = costs.getVariableSubArea();
            // A copy of the sub-area with modelledAtSegment set to true.
            SubArea segmented = new SubArea(result);
            segmented.setModelledAtSegment(true);
            // Old and new are equal copies. Costs still read 132 afterwards rather than 220 × 0.5
            // = 110, so this event leaves the new formula unused.
            events.publishCustomEvent(Event.updated(this, result, new SubArea(result), alice, SubArea.class, model));
            events.processEvents(alice);
            assertThat(costs(instance)).isEqualTo(132, org.assertj.core.api.Assertions.within(1e-9));
            // Here the old state has modelledAtSegment set to true. Afterwards costs read 110,
            // which is 220 × 0.5, so the instance now uses the changed formula.
            events.publishCustomEvent(Event.updated(this, segmented, result, alice, SubArea.class, model));
            events.processEvents(alice);
            assertThat(costs(instance)).isEqualTo(110, org.assertj.core.api.Assertions.within(1e-9));

            costs.setVariableFormula("Revenue*0.4");
            costs.setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(costs));
            // Bob's event is queued first, but processEvents(alice) leaves it in the queue, as the
            // check on the remaining event shows.
            events.publishCustomEvent(Event.updated(this, oldLastYear, lastYear, () -> "bob", VariableValue.class, model));
            // One event has the same object as both old and new, and the next has a copy as old.
            // After both are processed, costs read 88, which is 220 × 0.4.
            events.publishCustomEvent(Event.updated(this, costs, costs, alice, Variable.class, model));
            events.publishCustomEvent(Event.updated(this, new Variable(costs), costs, alice, Variable.class, model));
            events.processEvents(alice);
            assertThat(costs(instance)).isEqualTo(88, org.assertj.core.api.Assertions.within(1e-9));
            assertThat(events.getEventsToTreat()).singleElement().matches(e -> e.getPrincipal().getName().equals("bob"));
            // Cleared so the leftover event from bob is not treated by a later call.
            events.getEventsToTreat().clear();

            Sensitivity sensitivity = model.getSensitivities().getFirst();
            // The results are matched to the sensitivity run above by their id field.
            assertThat(instance.getSensitivityResults()).extracting("id").containsExactly(sensitivity.getId());
            events.publishCustomEvent(Event.deleted(this, sensitivity, alice, Sensitivity.class, model));
            events.processEvents(alice);
            assertThat(instance.getSensitivityResults()).isEmpty();
        });
    }

    // Reads the first projected period of the first segment of the first base-scenario variable.
    // Projection values hold one array per segment, and each element is a Double.
    private static double revenue(app.elvodex.multimodule.library.xlhandler.ScenarioDataProvider instance) {
        return (Double) instance.getContent(SCENARIO.BASE).getVariables().getFirst().projectionValues().getFirst()[0];
    }

    // Same read for the second variable, which is where the reload test reads the costs.
    private static double costs(app.elvodex.multimodule.library.xlhandler.ScenarioDataProvider instance) {
        return (Double) instance.getContent(SCENARIO.BASE).getVariables().get(1).projectionValues().getFirst()[0];
    }

    // Checks that a rename is carried into the formula texts of other variables. Also checks that
    // a variable created later is picked up by a formula that already names it.
    @Test
    void keepsFormulasRightWhenVariablesAreRenamedOrCreated() {
        transactionTemplate.executeWithoutResult(status -> {
            Model model = modelRepository.findById(modelId).orElseThrow();
            Variable revenue = variable(model, "Revenue");
            // Copy taken before the rename, to serve as the event's old state.
            Variable oldRevenue = new Variable(revenue);
            // The new name holds "$", which has a meaning in regex replacement texts; the formulas
            // checked later must contain it literally.
            revenue.setVariableName("Sales in $");
            entityService.update(Variable.class, revenue);
            // Neither this event nor the creation event below is passed to processEvents, and the
            // queue is cleared at the end. The checks in the next transaction therefore rest on
            // what publishing and saving already did.
            events.publishCustomEvent(Event.updated(this, oldRevenue, revenue, alice, Variable.class, model));

            Variable netProfit = new Variable(variable(model, "Profit"), variable(model, "Profit").getVariableSubArea());
            netProfit.setVariableName("Net profit");
            // The formula names "Tax rate (%)", which no variable has yet.
            netProfit.setVariableFormula("Profit*(1-Tax rate (%))");
            netProfit.setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(netProfit));
            model.getVariables().add(entityService.create(Variable.class, netProfit));
            // Only Profit is replaced. "tax rate (%)" stays as lower-cased text because no such
            // variable exists yet, and %% in the format string gives a single %.
            assertThat(netProfit.getEvaluatedVariableFormula()).isEqualTo("{%d}*(1-tax rate (%%))".formatted(variable(model, "Profit").getId()));

            // The new variable copies Cost ratio and its sub-area and takes the name that the net
            // profit formula already uses.
            Variable taxRate = new Variable(variable(model, "Cost ratio"), variable(model, "Cost ratio").getVariableSubArea());
            taxRate.setVariableName("Tax rate (%)");
            taxRate.setVariableFormula("0.22");
            entityService.create(Variable.class, taxRate);
            events.publishCustomEvent(Event.created(this, taxRate, alice, Variable.class, model));
            events.getEventsToTreat().clear();
        });
        // A new transaction reloads from the database, so the checks see what was written rather
        // than the objects changed above.
        transactionTemplate.executeWithoutResult(status -> {
            Model model = modelRepository.findById(modelId).orElseThrow();
            // The rename reached both formulas that named Revenue, and [t-1] is kept after the new
            // name.
            assertThat(variable(model, "Sales in $").getVariableFormula()).isEqualTo("Sales in $[t-1]*(1+Growth rate)");
            assertThat(variable(model, "Costs").getVariableFormula()).isEqualTo("Sales in $*Cost ratio");
            Variable netProfit = variable(model, "Net profit");
            // The evaluated formula of net profit now holds the tax rate id in place of its name,
            // and its dependencies include the new variable.
            assertThat(netProfit.getEvaluatedVariableFormula()).isEqualTo("{%d}*(1-{%d})".formatted(variable(model, "Profit").getId(), variable(model, "Tax rate (%)").getId()));
            assertThat(netProfit.getVariableDependencies()).extracting(Variable::getVariableName).containsExactlyInAnyOrder("Profit", "Tax rate (%)");
        });
    }

    // Checks the roles read back from a user saved with access to two models, one of which is
    // locked.
    @Test
    void checksTheAccessOfAPersistedUser() {
        Model lockedAlpha = new Model(new ModelData(null, "Alpha", 2025, 0, 1, "Example", null, "NOK", "", false, false, null, null));
        lockedAlpha.setLocked(true);
        Model alpha = entityService.create(Model.class, lockedAlpha);
        User user = new User();
        // nanoTime gives an address that differs from those of users saved by earlier tests in the
        // same database.
        user.setEmail("alice" + System.nanoTime() + "@example.com");
        // The models are loaded in the same transaction in which the user is saved, so the user's
        // links point to managed entities.
        transactionTemplate.executeWithoutResult(status -> {
            user.addModel(modelRepository.findById(modelId).orElseThrow(), User.MODEL_ROLE.EDITOR);
            user.addModel(modelRepository.findById(alpha.getId()).orElseThrow(), User.MODEL_ROLE.ADMIN);
            entityService.create(User.class, user);
        });
        transactionTemplate.executeWithoutResult(status -> {
            User loaded = userRepository.findById(user.getId()).orElseThrow();
            // On the open profit model, EDITOR passes, while ADMIN gives false without an
            // exception.
            assertThat(loaded.validateRole("EDITOR", modelId, false)).isTrue();
            assertThat(loaded.validateRole("ADMIN", modelId, false)).isFalse();
            // On the locked model, READER passes, while ADMIN with the last argument false throws
            // AccessDeniedException even though the user is admin there.
            assertThat(loaded.validateRole("READER", alpha.getId(), false)).isTrue();
            assertThatThrownBy(() -> loaded.validateRole("ADMIN", alpha.getId(), false)).isInstanceOf(AccessDeniedException.class);
            // The access data lists both models by name, with Alpha first.
            assertThat(loaded.asData().models()).extracting(SingleModelAccessData::modelData).extracting(ModelData::name).containsExactly("Alpha", "Profit model");
        });
    }
}
