package lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares an integer range, with initial value and step, for a parameter or field.
 **/
@Documented
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface IntRange {
  int initial () default 0;
  int minimum () default Integer.MIN_VALUE;
  int maximum () default Integer.MAX_VALUE;
  int step () default 1;
}
