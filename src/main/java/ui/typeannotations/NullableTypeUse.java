package ui.typeannotations;

import org.checkerframework.framework.qual.LiteralKind;
import org.checkerframework.framework.qual.QualifierForLiterals;
import org.checkerframework.framework.qual.SubtypeOf;
import org.checkerframework.framework.qual.TargetLocations;
import org.checkerframework.framework.qual.TypeUseLocation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation using three meta-annotations: {@link QualifierForLiterals},
 * {@link TargetLocations}, and {@link SubtypeOf}.
 * <p>
 * - {@link QualifierForLiterals} with {@link LiteralKind#NULL} applies it
 * to the {@code null} literal.<br>
 * - {@link TargetLocations} with
 * {@link TypeUseLocation#EXPLICIT_LOWER_BOUND} and
 * {@link TypeUseLocation#EXPLICIT_UPPER_BOUND} restricts where it may be
 * written to explicit bounds.<br>
 * - {@link SubtypeOf} makes it a subtype of both {@link TypeClassMarker}
 * and {@link ImplicitTypeBounds}.
 *
 * <p>
 * It can be attached to type uses and type parameters, since those are
 * the allowed {@link Target} element types. This annotation is retained
 * at runtime.
 */
@QualifierForLiterals(LiteralKind.NULL)
@TargetLocations({
		// Allowed only on explicit bounds. Because null gets this qualifier and it sits below both
		// TypeClassMarker and ImplicitTypeBounds, a null literal is accepted wherever either of
		// those qualifiers is required.
		TypeUseLocation.EXPLICIT_LOWER_BOUND,
		TypeUseLocation.EXPLICIT_UPPER_BOUND
})
@SubtypeOf({ TypeClassMarker.class, ImplicitTypeBounds.class })
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface NullableTypeUse {
}
