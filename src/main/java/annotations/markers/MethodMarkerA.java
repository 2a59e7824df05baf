package annotations.markers;

import org.checkerframework.framework.qual.InheritedAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that restricts its target to methods only.
 * <p>
 * Applicable to {@link ElementType#METHOD}.
 * <p>
 * This annotation is retained at runtime and is marked as {@link Documented}
 */
@InheritedAnnotation
@Target(ElementType.METHOD)
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodMarkerA {
}
