/*
 * Declares a method annotation holding a string array, kept in class files by CLASS retention but
 * not visible to runtime reflection.
 */
package app.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Deprecated
@Retention(RetentionPolicy.CLASS)
@Target(value = {ElementType.METHOD})
public @interface MethodAliases {

    String[] value();

}
