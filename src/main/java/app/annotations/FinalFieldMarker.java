package app.annotations;

import app.metadata.FieldFlags;
import app.metadata.FieldModifier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets reflection read this marker from fields while the app runs.
 */
@FieldFlags(modifier = FieldModifier.FINAL)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FinalFieldMarker {

}
