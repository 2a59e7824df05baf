package annotations.markers;

import org.checkerframework.framework.qual.DefaultFor;
import org.checkerframework.framework.qual.SubtypeOf;
import org.checkerframework.framework.qual.TypeUseLocation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Qualifier for type uses and type parameters.
 * <p>
 * It is a subtype of {@link PrimitiveOrStringType} and, through {@link DefaultFor},
 * the default for {@link TypeUseLocation#LOWER_BOUND}.
 */
@Target({ ElementType.TYPE_USE, ElementType.TYPE_PARAMETER })
@SubtypeOf(PrimitiveOrStringType.class)
@DefaultFor(TypeUseLocation.LOWER_BOUND)
@Documented
@Retention( RetentionPolicy.RUNTIME )
public @interface LowerBoundType
{
}
