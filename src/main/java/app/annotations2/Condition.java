package app.annotations2;

import meta.Marker;
import meta.QualifiedBy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Neither member has a default, so every use must give both expression and result. Retained at run
 * time.
 */
@QualifiedBy(qualifier = Holder.class)
@Marker
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Condition {
    String[] expression();
    boolean result();

    // Condition is not declared @Repeatable, so several Condition entries on one element have to
    // be wrapped in this container by hand.
    @QualifiedBy(qualifier = Holder.class)
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @interface Conditions {
        Condition[] value();
    }
}
