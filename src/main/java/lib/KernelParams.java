/*
 * Declares a convolution kernel's editable texts together with the parsed kernel and its
 * per-channel scales and offsets. The constructor sets only the texts and zero numbers, and kernel
 * stays null until KernelParser.applyValues parses kernelText.
 */
package lib;

public class KernelParams extends Effect
{

  public KernelParams()
  {
    offsetB = offsetG = offsetR = scaleB = scaleG = scaleR = 0;
    offsetText = "0";
    scaleText = "0";
    // "1" parses to a 1x1 kernel whose sum is 1, so a zero scale becomes 1 and the default leaves
    // pixels unchanged.
    kernelText = "1";
  }


  @ParamId(id=10001082, tip=10001083) 
  public  String kernelText;
  
  @ParamId(id=10001084, tip=10001085)
  public  String scaleText;

  @ParamId(id=10001086, tip=10001087)
  public  String offsetText;


  @Override
  public final int getEffectId() {
    return 10001080;
  }

  /**
   * Square array produced by parseKernel; rendering reads it directly.
   */
  @Slot(value=1) 
  public float[][] kernel;

  @Slot(value=11) 
  public float scaleR;
  
  @Slot(value=12) 
  public float scaleG;

  @Slot(value=13) 
  public float scaleB;

  @Slot(value=21) 
  public float offsetR;
  
  @Slot(value=22) 
  public float offsetG;

  @Slot(value=23) 
  public float offsetB;


  @Override
  public final boolean supports(int type, Layer layer) {
    switch (type) {
      case 118:
      case 105:
        return true;
    }
    return false;
  }

}
