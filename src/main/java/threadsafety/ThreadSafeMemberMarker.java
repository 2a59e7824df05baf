/*
 * Marker annotation for fields, methods and types, recorded in class files but not visible through
 * reflection at run time.
 */
package threadsafety;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
public @interface ThreadSafeMemberMarker {
}
