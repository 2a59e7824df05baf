/*
 * Type annotation recording a ThreadSafetyLevel, which is UNSAFE when unset; it is kept in class
 * files but not visible through reflection at run time.
 */
package threadsafety;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ThreadSafety {
    ThreadSafetyLevel threading() default ThreadSafetyLevel.UNSAFE;
}
