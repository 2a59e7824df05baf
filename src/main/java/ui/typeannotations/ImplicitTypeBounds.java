package ui.typeannotations;

import org.checkerframework.framework.qual.DefaultFor;
import org.checkerframework.framework.qual.DefaultQualifierInHierarchy;
import org.checkerframework.framework.qual.SubtypeOf;
import org.checkerframework.framework.qual.TypeUseLocation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation usable on type uses or type parameters.
 * <p>
 * It is combined from these meta-annotations:
 * <ul>
 * <li>{@link DefaultFor} applied with
 * {@link TypeUseLocation#IMPLICIT_UPPER_BOUND},
 * {@link TypeUseLocation#IMPLICIT_LOWER_BOUND}, and
 * {@link TypeUseLocation#EXCEPTION_PARAMETER}.</li>
 * <li>{@link DefaultQualifierInHierarchy}.</li>
 * <li>{@link SubtypeOf} with {@link LocalTypeMarker} as its only
 * supertype.</li>
 * </ul>
 * <p>
 * This annotation is retained at runtime
 */
@DefaultFor({
		// These locations take this qualifier when unannotated. As the hierarchy default it also
		// covers other unannotated uses, except where a more specific DefaultFor applies, such as
		// LocalTypeMarker for locals.
		TypeUseLocation.IMPLICIT_UPPER_BOUND,
		TypeUseLocation.IMPLICIT_LOWER_BOUND,
		TypeUseLocation.EXCEPTION_PARAMETER
})
@DefaultQualifierInHierarchy
@SubtypeOf(LocalTypeMarker.class)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ImplicitTypeBounds {
}
