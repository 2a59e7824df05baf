package annotations.markers;

import org.checkerframework.framework.qual.PolymorphicQualifier;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Type-use marker for type position and parameter.<br>
 * The {@link PolymorphicQualifier} meta-annotation names
 * {@link ClassTypeMarker} as the top of its hierarchy.
 */
@Target({ ElementType.TYPE_USE, ElementType.TYPE_PARAMETER })
@PolymorphicQualifier(ClassTypeMarker.class)
@Documented
@Retention( RetentionPolicy.RUNTIME )
public @interface HandlerTypeMarker
{
}
