package lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Text ids of a parameter or choice: its name (id, or label) and its tooltip (the first of tip, hint, altId, labelId that is set); order sorts the property rows.
 **/
@Documented
@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamId {
  int id () default 0;
  int label () default 0;
  int tip () default 0;
  int hint () default 0;
  int altId () default 0;
  int labelId () default 0;
  int order () default 0;
}
