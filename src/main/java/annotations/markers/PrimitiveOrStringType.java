package annotations.markers;

import org.checkerframework.framework.qual.DefaultFor;
import org.checkerframework.framework.qual.LiteralKind;
import org.checkerframework.framework.qual.QualifierForLiterals;
import org.checkerframework.framework.qual.SubtypeOf;
import org.checkerframework.framework.qual.TypeKind;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Qualifier for primitive and string literals, and the default for the
 * primitive types {@code boolean}, {@code byte}, {@code char}, {@code double},
 * {@code float}, {@code int}, {@code long} and {@code short}.
 * Applicable to type uses and type parameters, this
 * annotation is retained at runtime and documented.
 * <p>
 * {@link SubtypeOf} places it directly below {@link ClassTypeMarker}.
 */
@SubtypeOf(ClassTypeMarker.class)
@QualifierForLiterals({ LiteralKind.PRIMITIVE, LiteralKind.STRING })
@DefaultFor(typeKinds={
		TypeKind.BOOLEAN,
		TypeKind.BYTE,
		TypeKind.CHAR,
		TypeKind.DOUBLE,
		TypeKind.FLOAT,
		TypeKind.INT,
		TypeKind.LONG,
		TypeKind.SHORT
})
@Target({ ElementType.TYPE_USE, ElementType.TYPE_PARAMETER })
@Documented
@Retention( RetentionPolicy.RUNTIME )
public @interface PrimitiveOrStringType
{
}
