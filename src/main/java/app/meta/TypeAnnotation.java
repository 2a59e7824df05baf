/*
 * Declares the polymorphic qualifier of the Checker Framework hierarchy topped by TypeUseMarker,
 * letting a method's qualifier follow its arguments' qualifiers.
 */
package app.meta;

import org.checkerframework.framework.qual.PolymorphicQualifier;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@PolymorphicQualifier(value = TypeUseMarker.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface TypeAnnotation {
}
