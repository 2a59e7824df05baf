/*
 * Declares a Checker Framework precondition: before calling the annotated method or constructor,
 * every expression named in value must have the Holder qualifier, and calls are checked against
 * that.
 */
package app.annotations2;

import org.checkerframework.framework.qual.PreconditionAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@PreconditionAnnotation(qualifier = Holder.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Labeled {
    String[] value();

    // Container that holds several Labeled entries on one element, and is itself marked with the
    // same Holder precondition.
    @PreconditionAnnotation(qualifier = Holder.class)
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @interface LabeledList {
        Labeled[] value();
    }
}
