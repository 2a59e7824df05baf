/*
 * Declares a runtime-retained field annotation; Error Prone's RequiredModifiers makes it an error
 * to place it on a field not declared final.
 */
package app.annotations;

import com.google.errorprone.annotations.RequiredModifiers;
import com.google.errorprone.annotations.Modifier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@RequiredModifiers(modifier = Modifier.FINAL)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FinalFieldMarker {

}
