/*
 * Persists an application user, kept unique by email, together with the role they hold on each
 * Model, and decides whether a requested action is allowed. Roles are stored per model as enum
 * name strings. validateRole looks up the user's role and the model's lock state by model id, then
 * applies the lock rules before the role ranks. asData exposes the access list sorted by model
 * name.
 */
package app.elvodex.multimodule.library.entities;

import app.elvodex.multimodule.library.helpers.DataTransformer;
import app.elvodex.multimodule.library.records.ModelData;
import app.elvodex.multimodule.library.records.SingleModelAccessData;
import app.elvodex.multimodule.library.records.UserData;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.security.access.AccessDeniedException;

@Entity
@Table(name = "\"User\"", uniqueConstraints = {
        @UniqueConstraint(columnNames = {"user_email"})
})
// Table name must be in escaped double quotes due to it being an RDBMS reserved keyword
public class User implements DataTransformer<UserData> {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Getter
    private long id;
    @Column(name = "user_email")
    @Getter
    @Setter
    private String email;
    @Column(name = "user_sub")
    @Getter
    private String sub;
    // Values are MODEL_ROLE names, as written by addModel, because validateRole parses them back
    // with valueOf.
    @ElementCollection
    @Getter
    private final Map<Model, String> modelRoles = new HashMap<>(); // There has to be a link between the model and their users too.

    public String getModelRoleWithModelId(long modelId) {
        return this.modelRoles
                .entrySet()
                .stream()
                .filter(entry -> entry.getKey().getId() == modelId)
                .findFirst()
                .map(Map.Entry::getValue)
                .orElse(null);
    }

    // Returns false both when the model is unlocked and when the user has no entry for it.
    public boolean getModelIsLocked(long modelId){
        return this.modelRoles
                .entrySet()
                .stream()
                .anyMatch(entry -> entry.getKey().getId() == modelId && entry.getKey().isLocked());
    }

    // Checks run in order. No role throws. An unlock request succeeds when the two roles match
    // exactly. A locked model allows READER requests and throws for EDITOR or ADMIN. After that,
    // ADMIN passes anything, EDITOR passes EDITOR or READER, and READER passes only READER. A
    // lower role returns false rather than throwing: an EDITOR asking for ADMIN on an unlocked
    // model gets false. A null modelId fails on unboxing, and an unknown role name throws
    // IllegalArgumentException.
    public boolean validateRole(String requiredRole, Long modelId, boolean isAnUnlockRequest) throws AccessDeniedException {
        String userRole = getModelRoleWithModelId(modelId);
        boolean isLocked = getModelIsLocked(modelId);
        if (userRole == null) {
            throw new AccessDeniedException("User does not have access to this model");
        }
        MODEL_ROLE userModelRole = MODEL_ROLE.valueOf(userRole);
        MODEL_ROLE requiredModelRole = MODEL_ROLE.valueOf(requiredRole);
        if (isAnUnlockRequest && userModelRole.equals(requiredModelRole)) {
            return true;
        }
        if (isLocked && MODEL_ROLE.READER.equals(requiredModelRole)) {
            return true;
        }
        if (isLocked && (MODEL_ROLE.EDITOR.equals(requiredModelRole) || MODEL_ROLE.ADMIN.equals(requiredModelRole))) {
            throw new AccessDeniedException("Model is locked for changes. Ask an administrator to unlock the model.");
        }
        if (userModelRole.equals(MODEL_ROLE.ADMIN)) {
            return true;
        }
        if (MODEL_ROLE.EDITOR.equals(userModelRole) && (MODEL_ROLE.EDITOR.equals(requiredModelRole) || MODEL_ROLE.READER.equals(requiredModelRole))) {
            return true;
        }
        return MODEL_ROLE.READER.equals(userModelRole) && MODEL_ROLE.READER.equals(requiredModelRole);
    }

    // Map.put replaces any role already held for an equal model key.
    public void addModel(final Model model, final MODEL_ROLE role){
        this.getModelRoles().put(model, role.name());
    }

    @Override
    public UserData asData() {
        List<SingleModelAccessData> asData = new ArrayList<>();
        modelRoles.forEach((model, access) -> {
            SingleModelAccessData accessData = new SingleModelAccessData(MODEL_ROLE.valueOf(access), model.asData());
            asData.add(accessData);
        });
        // Sorting by model name keeps the list order independent of HashMap iteration.
        asData.sort(Comparator.comparing(SingleModelAccessData::modelData, Comparator.comparing(ModelData::name)));
        return new UserData(this.getId(), this.getEmail(), this.getSub(), asData);
    }

    // Ranks are enforced by the explicit comparisons in validateRole, not by declaration order.
    public enum MODEL_ROLE{
        ADMIN,
        EDITOR,
        READER
    }

}
