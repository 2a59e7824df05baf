package annotations.markers;

import org.checkerframework.framework.qual.InheritedAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to indicate a secondary method-level marker.
 * <p>
 * Only applicable to methods.
 * This annotation is retained at runtime.
 *
 * @see InheritedAnnotation
 * @see Documented
 */
@InheritedAnnotation
@Target(ElementType.METHOD)
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodMarkerB {
}
