package ui.typeannotations;

import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used as an identifier-like marker.
 * <p>
 * It can be applied to type uses and type parameters,
 * has {@link RetentionPolicy#RUNTIME} retention,
 * and may carry a {@link #value()} identifying a type
 * {@link Class}
 * defaulting to {@link Object}.<br>
 * The {@link SubtypeOf} meta-annotation makes it a subtype of
 * {@link LocalTypeMarker}.
 */
@SubtypeOf(LocalTypeMarker.class)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeClassMarker
{
	// Left unset, value reads Object.class. With runtime retention the class can also be read by
	// reflection.
	Class<?> value() default Object.class;
}
