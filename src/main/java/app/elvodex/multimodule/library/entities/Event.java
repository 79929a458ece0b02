/*
 * Spring application event carrying the before and after versions of a changed entity, the acting
 * principal and the related Model. The kind of change comes from which versions are null: created
 * sets only the new version, deleted only the old, updated both, and lightUpdated uses one object
 * for both. getResolvableType gives the payload class as the generic argument, so Spring delivers
 * each Event only to listeners declared for that payload type.
 */
package app.elvodex.multimodule.library.entities;

import java.security.Principal;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.springframework.context.ApplicationEvent;
import org.springframework.core.ResolvableType;
import org.springframework.core.ResolvableTypeProvider;

@Log4j2
public class Event<T> extends ApplicationEvent implements ResolvableTypeProvider {
    private final T old;
    private final T updated;
    @Getter
    private final Principal principal;
    @Getter
    private final Model model;

    /**
     * Kept apart from T because generics are erased at runtime, and listener matching needs the
     * real class.
     */
    private final Class<?> parameterClass;

    public Event(Object source, T oldEntity, T newEntity, Principal principal, Class<?> parameterClass, Model model) {
        super(source);
        this.old = oldEntity;
        this.updated = newEntity;
        this.principal = principal;
        this.parameterClass = parameterClass;
        this.model = model;
    }

    public T getOldVersion() {
        return old;
    }

    public T getNewVersion() {
        return updated;
    }

    public ResolvableType getResolvableType() {
        return ResolvableType.forClassWithGenerics(this.getClass(), parameterClass);
    }

    /**
     * Gives only the simple name, so payload classes in different packages with the same name look
     * alike here.
     */
    public String getParameterClass() {
        return this.parameterClass.getSimpleName();
    }

    /**
     * Order matters: a metadata update also satisfies isUpdate, so it is checked before falling
     * back to UPDATED. When both versions are null no check matches and UPDATED is returned.
     */
    public EVENT_TYPE getType() {
        if(isCreate()) return EVENT_TYPE.CREATED;
        if(isDelete()) return EVENT_TYPE.DELETED;
        if(isMetadataUpdate()) return EVENT_TYPE.METADATA_UPDATE;
        return EVENT_TYPE.UPDATED;
    }

    /**
     * Returns the new version for creates and for every update, including metadata ones, and the
     * old version for deletes.
     */
    public T effectedEntity() {
        return isCreate() || isUpdate() ? getNewVersion() : getOldVersion();
    }

    public boolean isCreate() {
        return old == null && updated != null;
    }

    public boolean isUpdate() {
        return old != null && updated != null;
    }

    /**
     * Because this uses equals, an updated() event whose two versions compare equal is also
     * reported as a metadata update.
     */
    public boolean isMetadataUpdate() {
        return old != null && old.equals(updated); // lightUpdated passes the same instance as old and new version
    }

    public boolean isDelete() {
        return old != null && updated == null;
    }

    public static <M> Event<M> created(Object source, M createdVersion, Principal principal, Class<?> parameterClass, Model model) {
        return new Event<>(source, null, createdVersion, principal, parameterClass, model);
    }

    public static <M> Event<M> updated(Object source, M oldVersion, M newVersion, Principal principal, Class<?> parameterClass, Model model) {
        return new Event<>(source, oldVersion, newVersion, principal, parameterClass, model);
    }

    /**
     * A null argument makes both versions null, so every is-check is false and getType reports
     * UPDATED.
     */
    public static <M> Event<M> lightUpdated(Object source, M created, Principal principal, Class<?> parameterClass, Model model) {
        return new Event<>(source, created, created, principal, parameterClass, model);
    }

    public static <M> Event<M> deleted(Object source, M oldVersion, Principal principal, Class<?> parameterClass, Model model) {
        return new Event<>(source, oldVersion, null, principal, parameterClass, model);
    }

    public enum EVENT_TYPE {
        CREATED, DELETED, UPDATED, METADATA_UPDATE
    }
}
