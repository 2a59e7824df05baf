package app.meta;

import app.typemeta.ApplicableTo;
import app.typemeta.Flag;
import app.typemeta.TypeTarget;
import app.typemeta.TypeTargets;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Type-use targets allow it on any use of a type, including type parameters.
 */
@Flag
@ApplicableTo(value = {TypeUseMarker.class})
@TypeTargets(value = {TypeTarget.EXCEPTION_PARAMETER, TypeTarget.UPPER_BOUND})
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface TypeTags {
    String[] value() default {};
}
