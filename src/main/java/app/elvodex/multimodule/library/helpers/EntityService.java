/*
 * Generic persistence over Spring Data repositories, looked up by entity class from the web
 * application context. create, update and delete resolve the repository for the class, cast it to
 * a Long-keyed JpaRepository and apply save or delete. A class without a repository causes an
 * IllegalArgumentException. The safe variants first require ModelChecker.inSameModel on the given
 * providers and return an empty Optional when it fails; otherwise they return the wrapped result.
 */
package app.elvodex.multimodule.library.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.support.Repositories;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component
public class EntityService {

    /**
     * Built once from the context; repository lookups happen on each call.
     */
    private final Repositories repositories;

    public EntityService(final WebApplicationContext webApplicationContext) {
        repositories = new Repositories(webApplicationContext);
    }

    public <T> Optional<T> safeCreate(Class<T> tClass, T entity, ModelProvider... modelProviders) {
        if (!ModelChecker.inSameModel(modelProviders)) {
            return Optional.empty();
        }

        return Optional.of(this.create(tClass, entity));
    }


    /**
     * oldEntity is not used; only entity is saved.
     */
    public <T> Optional<T> safeUpdate(Class<T> tClass, T entity, T oldEntity, ModelProvider... modelProviders) {
        if (!ModelChecker.inSameModel(modelProviders)) {
            return Optional.empty();
        }

        return Optional.of(this.update(tClass, entity));
    }

    public <T> Optional<T> safeDelete(Class<T> tClass, T entity, ModelProvider... modelProviders) {
        return safeDelete(tClass, entity, null, modelProviders);
    }


    /**
     * sideEffect runs only after the model check passed and delete returned without throwing; null
     * skips it.
     */
    public <T> Optional<T> safeDelete(Class<T> tClass, T entity, Runnable sideEffect, ModelProvider... modelProviders) {
        if (!ModelChecker.inSameModel(modelProviders)) {
            return Optional.empty();
        }

        T delete = this.delete(tClass, entity);
        if (sideEffect != null) {
            sideEffect.run();
        }

        return Optional.of(delete);
    }

    public <T> T create(Class<T> tClass, T entity) {
        return handleEntity(tClass, repository -> repository.save(entity));
    }

    /**
     * Makes the same save call as create.
     */
    public <T> T update(Class<T> tClass, T updatedEntity) {
        return handleEntity(tClass, repository -> repository.save(updatedEntity));
    }

    /**
     * Only the second element of each pair is saved; the first is ignored. Results come back in
     * input order, and an empty input gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public <T> Iterable<T> updateAll(Class<T> tClass, Iterable<Pair<T, T>> updatedEntities) {
        return repositories.getRepositoryFor(tClass).map(repository -> {
            CrudRepository<T, Long> rep = (CrudRepository<T, Long>) repository;
            List<T> updatedEntitiesReturn = new ArrayList<>();
            updatedEntities.forEach(ttPair -> {
                updatedEntitiesReturn.add(rep.save(ttPair.getSecond()));
            });

            return updatedEntitiesReturn;
        }).orElseThrow(() -> new IllegalArgumentException("Could not get repository for class: " + tClass));
    }

    /**
     * Returns the passed entity itself, not anything produced by the repository.
     */
    public <T> T delete(Class<T> tClass, T entity) {
        handleEntity(tClass, repository -> {
            repository.delete(entity);
            return entity;
        });

        return entity;
    }

    @SuppressWarnings("unchecked")
    private <T> T handleEntity(Class<T> tClass, Function<JpaRepository<T, Long>, T> consumer) {
        return repositories.getRepositoryFor(tClass).map(repository -> consumer.apply((JpaRepository<T, Long>) repository)).orElseThrow(() -> new IllegalArgumentException("Could not get repository for class: " + tClass));
    }
}
