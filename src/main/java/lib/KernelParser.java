/*
 * Turns the kernel, scale and offset texts into numbers when parameters are applied, and formats
 * the parsed kernel and scale back into text. applyValues rejects a blank kernel text and then
 * calls parseKernel, which fills the inherited kernel, scale and offset fields in place. The text
 * from appendField comes from the parsed values, not from the typed strings.
 */
package lib;

import java.lang.reflect.Field;

public class KernelParser extends KernelParams
{

  @Override
  public final void appendField(Field element, CharBuffer out, Object o, StringTable lab, ParamId id)
  {
    switch (id.id())
    {
      case 10001082:
      {
        // The kernel text starts with a newline; each row starts with a space, and its final ", "
        // becomes ",\n", after which the last newline is dropped. For [[4,3],[2,1]] the result is
        // "\n 4.0, 3.0,\n 2.0, 1.0,".
        out.appendRepeat('\n', 1);
        int len = kernel.length;
        for (int i = 0; i < len; ++i)
        {
          out.appendRepeat(' ', 1);
          int len2 = kernel[i].length;
          for (int j = 0; j < len2; ++j)
          {
            out.append(Float.valueOf(kernel[i][j]));
            out.append(", ");
          }
          out.chars[out.length - 1] = '\n';
        }
        out.setLength(out.length - 1);
        return;
      }

      case 10001084:
        // Writes the three parsed scales as "R,G,B", which may differ from scaleText after zero
        // scales were replaced.
        out.append(Float.valueOf(scaleR)).appendRepeat(',', 1);
        out.append(Float.valueOf(scaleG)).appendRepeat(',', 1);
        out.append(Float.valueOf(scaleB));
        return;
    }
    super.appendField(element, out, o, lab, id);
  }

  @Override
  public final Button createWidget(StringTable lab, ParamId id, Field element, Object o, Layer n, ActionDispatcher disp)
    throws IllegalAccessException
  {
    Button text = super.createWidget(lab, id, element, o, n, disp);
    if (id.id() == 10001084)
    {
      // A scale text without commas gets the extra withFamily setting.
      if (!scaleText.contains(","))
        ((FontBuilder)text).withFamily("0.0", false);
    }
    return text;
  }

  private static void parseKernel(KernelParams st, StringTable lab)
  {

    String contents;
    int pos = 0;
    float sum = 0;
    double s;
    int n;

    {
      String vals[] = st.kernelText.trim().split(",");

      // the kernel must be square
      n = (int)Math.ceil(s = Math.sqrt(vals.length));
      if (s != n)
        throw new IllegalArgumentException(lab.getString(10001082, null));

      float[] arow[] = 
        st.kernel = new float[n][n];


      // Filling runs backwards from the last cell, so the input "1,2,3,4" is stored as
      // [[4,3],[2,1]].
      for (int j = n; --j >= 0; )
        for (int k = n; --k >= 0;)
        {
          arow[j][k] = Float.parseFloat(vals[pos++].trim());
          sum += arow[j][k];
        }
    }

    String numeral = st.scaleText;
    // With a limit of 3, "2,3" sets R=2, G=3 and B=0; text without commas sets all three channels
    // to one value, and empty text sets them to 0.
    if (numeral.contains(","))
    {
      String args[] = numeral.split(",", 3);
      st.scaleR = Float.parseFloat(args[0]);
      if (args.length > 1)
        st.scaleG = Float.parseFloat(args[1]);
      else st.scaleG = 0;
      if (args.length > 2)
        st.scaleB = Float.parseFloat(args[2]);
      else st.scaleB = 0;
    }
    else if (numeral.length() == 0)
      st.scaleR = st.scaleG = st.scaleB = 0;
    else st.scaleB = st.scaleG = st.scaleR = Float.parseFloat(st.scaleText);

    // A zero scale channel becomes the reciprocal of the kernel sum, so nine 1s with scale "0"
    // give 1/9 each. A zero sum gives 1 instead, which avoids dividing by zero.
    if (sum == 0) sum = 1f;
    else sum = 1f / sum;
    if (st.scaleR == 0)
      st.scaleR = sum;
    if (st.scaleG == 0)
      st.scaleG = sum;
    if (st.scaleB == 0)
      st.scaleB = sum;

    // The offset text is trimmed and written back before parsing; an empty offset text makes
    // Float.parseFloat throw NumberFormatException.
    st.offsetText = contents = st.offsetText.trim();
    if (contents.indexOf(',') >= 0)
    {
      int i;
      String numeral2[];
      numeral2 = contents.split(",", 3);
      st.offsetR = Float.parseFloat(numeral2[0]);
      if ((i = numeral2.length) > 1)
        st.offsetG = Float.parseFloat(numeral2[1]);
      else st.offsetG = 0;
      if (i > 2)
        st.offsetB = Float.parseFloat(numeral2[2]);
      else st.offsetB = 0;
    }
    else
      st.offsetB = st.offsetG = st.offsetR = Float.parseFloat(contents);

  }

  @Override
  public final void applyValues(Container container, Layer p,
                                        ActionDispatcher disp, boolean ensureValues)
  {
    super.applyValues(container, p, disp, ensureValues);
    // Blank kernel text is rejected with a NullPointerException that carries the kernel label,
    // before any parsing starts.
    if (StringUtils.isBlank(kernelText))
      throw new NullPointerException(disp.resources
                                          .getString(10001082, null));
    parseKernel(this, disp.resources);
  }
}
