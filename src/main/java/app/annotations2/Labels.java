/*
 * Declares an inherited Checker Framework postcondition: once the annotated method or constructor
 * returns, each expression in value has the Holder qualifier, and overriding methods carry the
 * same guarantee.
 */
package app.annotations2;

import org.checkerframework.framework.qual.InheritedAnnotation;
import org.checkerframework.framework.qual.PostconditionAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@InheritedAnnotation
@PostconditionAnnotation(qualifier = Holder.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Labels {
    String[] value();
}
