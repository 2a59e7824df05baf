package annotations.markers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for type-level inheritance marking.
 * <p>
 * Applied to classes, interfaces, or enums.<br>
 * It is inherited by subclasses, documented by {@link Documented}, and retained at runtime
 * via {@link RetentionPolicy#RUNTIME}.
 */
@Target(ElementType.TYPE)
@Inherited
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface InheritedTypeMarker {
}
