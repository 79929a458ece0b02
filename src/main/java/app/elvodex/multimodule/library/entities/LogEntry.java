/*
 * JPA entity recording one change to a Model: the action, the acting username, whether the model
 * itself changed, and before/after formula and value with a period and variable id.
 * LogEntryNotifier is registered as its lifecycle listener. asData copies all fields except the
 * attached model into a LogEntryData.
 */
package app.elvodex.multimodule.library.entities;

import app.elvodex.multimodule.library.helpers.DataTransformer;
import app.elvodex.multimodule.library.helpers.LogEntryNotifier;
import app.elvodex.multimodule.library.records.LogEntryData;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok's builder needs the all-args constructor, while JPA needs the no-args one.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
@EntityListeners(LogEntryNotifier.class)
@Builder
@AllArgsConstructor
public class LogEntry implements DataTransformer<LogEntryData> {
    
    
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    
    @ManyToOne
    private Model attachedModel;
    
    private String action;
    
    private String username;
    
    private Boolean isModelChange;

    /**
     * Formulas longer than 500 characters do not fit this column, and the same limit holds for
     * toFormula.
     */
    @Column(length = 500)
    private String fromFormula;
    
    @Column(length = 500)
    private String toFormula;
    
    private Float fromValue;
    
    private Float toValue;
    
    private LocalDateTime changeDate;
    
    private Integer period;
    
    /**
     * Stored as a plain number with no mapped relation, so nothing ties it to a row at database
     * level.
     */
    private Long variableId;

    @Override
    public LogEntryData asData() {
        // Arguments follow the LogEntryData component order; moving one field would put values
        // into the wrong components.
        return new LogEntryData(
            this.id,
            this.action,
            this.username,
            this.isModelChange,
            this.fromFormula,
            this.toFormula,
            this.fromValue,
            this.toValue,
            this.changeDate,
            this.period,
            this.variableId
        );
    }
    
}
