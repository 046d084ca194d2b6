/*
 * Declares three int constants, 0 to 2, each tagged with two parameter ids.
 */
package lib;

@ParamGroup(value = 0)
public interface PatternStyle {

  @ParamId(id = 10001064, altId = 10001065)
  int FIRST = 0x0;

  @ParamId(id = 10001066, altId = 10001067)
  int SECOND = 0x1;

  @ParamId(id = 10001068, altId = 10001069)
  int THIRD = 0x2;
}
