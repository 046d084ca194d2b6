/*
 * Option constants whose values are the character codes of '!' and '#'.
 */
package lib;

@Slot(value=0)
public interface PrefixKeys
{


  @ParamId(id=10001075, tip=10001076)
  int exclamation = '!';

  @ParamId(id=10001077, tip=10001078)
  int hash         = '#';

}
