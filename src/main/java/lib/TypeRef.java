/*
 * Defines a runtime-retained annotation for fields and parameters, so reflection can read its
 * class value.
 */
package lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents a reference to a class type.
 **/
@Documented
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeRef {
  // Has no default, so every use must name a class, such as @TypeRef(type = String.class).
  Class type ();
}
