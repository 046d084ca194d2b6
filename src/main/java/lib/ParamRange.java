package lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the range and step of a numeric parameter; type 2 asks for a slider.
 **/
@Documented
@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamRange {
  int min () default Integer.MIN_VALUE;
  int max () default Integer.MAX_VALUE;
  int step () default 1;
  int type () default 0;
}
