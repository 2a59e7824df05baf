/*
 * Declares a repeatable runtime method annotation whose string is a Java expression for the
 * Checker Framework, defaulting to this. Repeated uses are gathered into RepeatContainer, and
 * InheritedAnnotation lets overriding methods carry it.
 */
package app.meta;

import org.checkerframework.framework.qual.JavaExpression;
import org.checkerframework.framework.qual.InheritedAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@InheritedAnnotation
@Repeatable(SelfReference.RepeatContainer.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface SelfReference {
    @InheritedAnnotation
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @interface RepeatContainer {
        SelfReference[] value();
    }

    @JavaExpression
    String value() default "this";
}
