/*
 * JPA entity storing one numeric value of a variable for a given period, scenario and optional
 * segment, together with who last edited it, the source file it came from and a free comment. It
 * is built from a VariableValueData record plus the owning Variable, and asData turns it back into
 * that record shape. The table constraint allows only one row for each combination of variable,
 * period, segment and scenario number. The model id is not stored here; it is read through the
 * attached variable.
 */
package app.elvodex.multimodule.library.entities;

import app.elvodex.multimodule.library.helpers.DataTransformer;
import app.elvodex.multimodule.library.helpers.ModelProvider;
import app.elvodex.multimodule.library.records.VariableValueData;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@Entity
@Table(
  uniqueConstraints = @UniqueConstraint(columnNames = { "attached_variable_id", "period", "attached_segment_id", "scenarioNumber"}))
public class VariableValue implements DataTransformer<VariableValueData>, ModelProvider {
   @Id
   @GeneratedValue(strategy= GenerationType.IDENTITY)
   private long id;

   private Integer period;
   private Float value;
   private LocalDateTime lastChanged;
   private Integer scenarioNumber;
   private String editor;
   private String sourceFile;
   private String comment;

   @ManyToOne
   private Variable attachedVariable;

   @ManyToOne
   private Segment attachedSegment;

   public VariableValue(VariableValueData variableData,Variable variable){
     this.period=variableData.period();
     this.value=variableData.value();
     // The timestamp is taken at construction time, not from the incoming data, so every new value
     // records when it was created here.
     this.lastChanged=LocalDateTime.now();
     // A missing scenario number falls back to 0, which keeps the unique constraint column filled.
     this.scenarioNumber=variableData.scenarioNumber()!=null?variableData.scenarioNumber().intValue():0;
     this.attachedVariable=variable;
     this.editor=variableData.user();
     this.sourceFile=variableData.sourceFile();
     this.comment=variableData.comment();
   }

   // Returns null when the value is not tied to any segment, so asData can carry an absent segment
   // id.
   private Long getAttachedSegmentId(){return Objects.nonNull(attachedSegment)?attachedSegment.getId():null;}

  @Override
  public VariableValueData asData() {
    // The attached variable must be set before this is called, because its id is read without a
    // null check.
    return new VariableValueData(
      id
      ,period
      ,value
      ,lastChanged
      ,scenarioNumber
      ,getAttachedSegmentId()
      ,getAttachedVariable().getId()
      ,editor
      ,sourceFile
      ,comment
    );
  }

  @Override
  public Long getModelId() {
    // Delegates to the attached variable, so a value always reports the same model as its
    // variable.
    return getAttachedVariable().getModelId();
  }
}
