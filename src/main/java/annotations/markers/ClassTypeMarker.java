package annotations.markers;

import org.checkerframework.framework.qual.InvisibleQualifier;

import org.checkerframework.framework.qual.DefaultQualifierInHierarchy;
import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Top qualifier of its hierarchy for types and type parameters.
 * <p>
 * This annotation is retained at runtime.
 * <p>
 * {@link DefaultQualifierInHierarchy} makes it the default qualifier of the
 * hierarchy, and it is also marked with {@link InvisibleQualifier}.<br>
 * {@link SubtypeOf} with an empty array gives it no supertypes.
 */
@Target({ ElementType.TYPE_USE, ElementType.TYPE_PARAMETER })
@SubtypeOf({})
@DefaultQualifierInHierarchy
@InvisibleQualifier
@Documented
@Retention( RetentionPolicy.RUNTIME )
public @interface ClassTypeMarker
{
}
