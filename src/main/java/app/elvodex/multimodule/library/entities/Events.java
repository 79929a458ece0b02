/*
 * Queues entity-change events and later applies them, per principal, to the scenario data instance
 * of the affected model. publishCustomEvent puts each event in a shared concurrent queue and then
 * hands it to Spring's publisher. processEvents pulls only the calling principal's events out of
 * that queue. A lone pending event is routed by metadata flag and parameter class to a targeted
 * refresh, a light reload or a full reload. Several pending events instead collapse to one full
 * reload per distinct model. Every instance is resolved through XLHandleManager via getInstance.
 */
package app.elvodex.multimodule.library.entities;

import app.elvodex.multimodule.library.xlhandler.ScenarioDataProvider;
import app.elvodex.multimodule.library.xlhandler.XLHandleManager;

import java.security.Principal;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class Events {
    private final static Logger log = LogManager.getLogger(Events.class);

    /**
     * Shared by all principals; entries leave only through processEvents, so events of a principal
     * who never calls it stay queued.
     */
    private final ConcurrentLinkedQueue<Event<?>> eventsToTreat;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final XLHandleManager xlHandleManager;

    @Autowired
    public Events(ApplicationEventPublisher applicationEventPublisher, XLHandleManager xlHandleManager) {
        this.applicationEventPublisher = applicationEventPublisher;
        this.xlHandleManager = xlHandleManager;
        eventsToTreat = new ConcurrentLinkedQueue<>();
    }

    public void publishCustomEvent(final Event<?> customEvent) {
        log.debug("Publishing custom event. " + customEvent.getParameterClass());
        // The event is queued before it is published, so it is already in the queue while Spring's
        // listeners handle it.
        eventsToTreat.add(customEvent);
        applicationEventPublisher.publishEvent(customEvent);
    }

    public void processEvents(Principal p) {
        log.debug("processing events ");
        // Matching is by principal name, so p and the principal of every queued event must be
        // non-null; other users' events are left in the queue.
        List<Event<?>> principalEvents = getEventsToTreat().stream()
                .filter(e -> e.getPrincipal().getName().equals(p.getName()))
                .toList();


        // Example: with two queued events for user A and one for user B, A's call gets a list of
        // size 2 and takes the multiple-event branch, while B's event stays queued.
        if (Objects.equals(principalEvents.size(), 1)) {
            log.debug("Start - Single events detected -> Remaining events" + getEventsToTreat().size());
            Event<?> e = principalEvents.get(0);

            // Removal relies on Event equality; the boolean result is only logged.
            log.debug("Event was removed" + getEventsToTreat().remove(e));
            if (e != null) {
                //Metadata  update -> light reload
                if (e.isMetadataUpdate()) {
                    lightReload(e.getModel());
                } else {
                    switch (e.getParameterClass()) {
                        case "VariableValue" -> onVariableValueEvent(e.getModel(), e);
                        case "SubArea" -> onSubAreaEvent(e.getModel(), e);
                        case "Sensitivity" -> onSensitivityEvent(e.getModel(), e);
                        case "Segment" -> onSegmentEvent(e.getModel(), e);
                        // A full reload is done for all other entity types
                        default -> fullReload(e.getModel());
                    }
                }
            }
            log.debug("Stop - Single event detected -> Remaining events" + getEventsToTreat().size());
        } else if (principalEvents.size() > 1) {
            log.debug("Multiple events detected -> Remaining events" + getEventsToTreat().size());

            // Each event is removed inside map before distinct, which relies on Model equality.
            // Three events on the same model therefore cause one full reload.
            principalEvents.stream()
                    .map(e -> {
                        getEventsToTreat().remove(e);
                        return e.getModel();
                    })
                    .distinct()
                    .forEach(m -> {
                        log.debug("Reloading model  " + m.getId());
                        getInstance(m).clearCacheAndReloadAndUpdateClients();
                    });
            log.debug("Multiple events detected -> Remaining events" + getEventsToTreat().size());
        }
    }


    /**
     * Every reload and refresh path in this class resolves its instance through this lookup.
     */
    public ScenarioDataProvider getInstance(Model model) {
        return xlHandleManager.getXLInstanceForModel(model);
    }

    /**
     * A light reload reloads and notifies clients without clearing the cache; fullReload clears
     * the cache first.
     */
    private void lightReload(Model model) {
        getInstance(model).reloadAndUpdateClients();
    }

    private void fullReload(Model model) {
        getInstance(model).clearCacheAndReloadAndUpdateClients();
    }

    /**
     * A create or update pushes the new value into the instance for its variable. A delete reloads
     * the variable taken from the old version. Both cases end with a light reload.
     */
    private void onVariableValueEvent(Model model, Event<?> event) {
        if (!event.isDelete()) {
            getInstance(model).refreshValue(((VariableValue) event.getNewVersion()).getAttachedVariable(), (VariableValue) event.getNewVersion());
        } else {
            getInstance(model).reloadVariableAndUpdateCache(((VariableValue) event.getOldVersion()).getAttachedVariable());
        }

        lightReload(model);
    }

    /**
     * A full reload happens only when an update flips modelledAtSegment; other updates, creates
     * and deletes get a light reload.
     */
    private void onSubAreaEvent(Model model, Event<?> event) {
        if (event.isUpdate()) {
            SubArea oldVersion = (SubArea) event.getOldVersion();
            SubArea newVersion = (SubArea) event.getNewVersion();
            if (oldVersion.isModelledAtSegment() != newVersion.isModelledAtSegment()) {
                fullReload(model);
            } else {
                lightReload(model);
            }
        } else {
            lightReload(model);
        }
    }

    /**
     * On delete, results whose id equals the affected sensitivity's id are removed in place from
     * the list the instance returns, before the light reload.
     */
    private void onSensitivityEvent(Model model, Event<?> sensitivityEvent) {
        if (sensitivityEvent.isDelete()) {
            getInstance(model).getSensitivityResults().removeIf(sensitivityResult -> ((Sensitivity) sensitivityEvent.effectedEntity()).getId().equals(sensitivityResult.getId()));
        }
        lightReload(model);
    }

    /**
     * Creating or deleting a segment needs a full reload; any other segment change gets a light
     * one.
     */
    private void onSegmentEvent(Model model, Event<?> segmentEvent) {
        if (segmentEvent.isDelete() || segmentEvent.isCreate()) {
            fullReload(model);
        } else {
            lightReload(model);
        }
    }

    /**
     * Returns the live queue, not a copy; processEvents reads it and removes from it through this
     * getter.
     */
    public ConcurrentLinkedQueue<Event<?>> getEventsToTreat() {
        return eventsToTreat;
    }
}
