package app.elvodex.multimodule.library.xlhandler;

import app.elvodex.multimodule.library.entities.Model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

/**
 * Keeps one calculation instance per model.
 */
@Component
@Log4j2
public class XLHandleManager {

    private final CalcDocumentFactory calcDocumentFactory;
    private final Map<Long, XLInstance> instancesByModelId = new ConcurrentHashMap<>();

    public XLHandleManager(CalcDocumentFactory calcDocumentFactory) {
        this.calcDocumentFactory = calcDocumentFactory;
    }

    /**
     * Returns the instance of the model, made and preloaded on the first request; later requests hand it the model given
     * so that reloads read the fresh entity. A model without id gets an instance of its own that is not kept.
     */
    public ScenarioDataProvider getXLInstanceForModel(Model model) {
        if (model.getId() == null) {
            return new XLInstance(model, calcDocumentFactory.getDocument(), true);
        }
        XLInstance instance = instancesByModelId.computeIfAbsent(model.getId(), modelId -> {
            log.debug("Creating calculation instance for model {}", modelId);
            return new XLInstance(model, calcDocumentFactory.getDocument(), true);
        });
        instance.setAttachedModel(model);
        return instance;
    }
}
