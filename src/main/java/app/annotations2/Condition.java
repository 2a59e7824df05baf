/*
 * Declares a Checker Framework conditional postcondition: when the annotated method or constructor
 * returns the value given in result, each expression listed in expression has the Holder
 * qualifier.
 */
package app.annotations2;

import org.checkerframework.framework.qual.InheritedAnnotation;
import org.checkerframework.framework.qual.ConditionalPostconditionAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ConditionalPostconditionAnnotation(qualifier = Holder.class)
@InheritedAnnotation
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Condition {
    String[] expression();
    boolean result();

    // Container that holds several Condition entries on one element, and is itself marked with the
    // same Holder conditional postcondition.
    @ConditionalPostconditionAnnotation(qualifier = Holder.class)
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @interface Conditions {
        Condition[] value();
    }
}
