/*
 * Declares a runtime class annotation with a string array defaulting to empty; @Inherited lets
 * subclasses report it through reflection.
 */
package app.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface Tags {
    String[] value() default {};
}
