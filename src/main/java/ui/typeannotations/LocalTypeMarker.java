package ui.typeannotations;

import org.checkerframework.framework.qual.DefaultFor;
import org.checkerframework.framework.qual.SubtypeOf;
import org.checkerframework.framework.qual.TypeUseLocation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Top annotation of its hierarchy that may carry a {@link Class}.
 * <p>
 * It can be applied to type uses and type parameters,
 * retained at runtime, and includes a {@link #value()} which defaults to
 * {@link Object}.<br>
 * Through {@link DefaultFor} it is the default for
 * {@link TypeUseLocation#LOCAL_VARIABLE} and {@link TypeUseLocation#RESOURCE_VARIABLE}.<br>
 * The empty {@link SubtypeOf} gives it no supertypes.
 */
@SubtypeOf({})
@DefaultFor({ TypeUseLocation.LOCAL_VARIABLE, TypeUseLocation.RESOURCE_VARIABLE })
@Target({ ElementType.TYPE_USE, ElementType.TYPE_PARAMETER })
@Documented
@Retention( RetentionPolicy.RUNTIME )
public @interface LocalTypeMarker
{
	// Left unset, value reads Object.class, as in TypeClassMarker. Locals and resource variables
	// start at this top qualifier and are then narrowed by flow analysis.
	Class<?> value() default Object.class;
}
