package annotations.markers;

import org.checkerframework.framework.qual.InheritedAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation for methods.
 * <p>
 * Usable on {@link ElementType#METHOD} elements only,
 * retained at runtime via {@link RetentionPolicy#RUNTIME},
 * and indicated for documentation via {@link Documented}.
 */
@InheritedAnnotation
@Target(ElementType.METHOD)
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodMarkerD {
}
