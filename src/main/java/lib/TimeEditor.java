/*
 * Edits a duration as hours, minutes, seconds and milliseconds in four text fields separated by
 * colon and dot labels. Fields sit at children fieldOffset, +2, +4 and +6, with separators between
 * them. setTime splits milliseconds into the fields, while parseTime and formatTime read them
 * back. Only type 10 events from the fields are passed on to the optional listener.
 */
package lib;

public final class TimeEditor extends FocusContainer implements EventListener {
   private final EventListener listener;
   private int fieldOffset = 0;

   public TimeEditor() {
      this((EventListener)null, (Object)null);
   }

   public TimeEditor(EventListener listener, Object tag) {
      this.listener = listener;
      TimeEditor editor = this;
      // Each field registers this editor as its listener with the caller's tag, so field events
      // reach onEvent.
      this.layout = new FlexLayout((byte)1);
      TextField hoursField;
      (hoursField = new TextField((byte)1, (byte)1)).setListener(editor, tag);
      editor.add(hoursField, -1);
      TextLabel firstColon = new TextLabel();
      BaseWidget separator = firstColon;
      firstColon.setTextAndRefresh(":", true, true);
      separator.style.setMargin(0, 0, 0, 0, true).setPadding(0, 0, 0, 0, true);
      editor.add(separator, -1);
      TextField minutesField;
      (minutesField = new TextField((byte)1, (byte)1)).setListener(editor, tag);
      editor.add(minutesField, -1);
      TextLabel secondColon = new TextLabel();
      separator = secondColon;
      secondColon.setTextAndRefresh(":", true, true);
      separator.style.setMargin(0, 0, 0, 0, true).setPadding(0, 0, 0, 0, true);
      editor.add(separator, -1);
      TextField secondsField;
      (secondsField = new TextField((byte)1, (byte)1)).setListener(editor, tag);
      editor.add(secondsField, -1);
      TextLabel dot = new TextLabel();
      separator = dot;
      dot.setTextAndRefresh(".", true, true);
      separator.style.setMargin(0, 0, 0, 0, true).setPadding(0, 0, 0, 0, true);
      editor.add(separator, -1);
      TextField millisField;
      (millisField = new TextField((byte)1, (byte)1)).setListener(editor, tag);
      editor.add(millisField, -1);
      // Starts every field at zero; only the milliseconds field is set with notify true.
      editor.setTime(0L, true);
   }

   /**
    * Uses fixed child indexes 0, 2, 4 and 6, not fieldOffset.
    */
   public final TimeEditor setAllText(String text) {
      ((Button)this.getChild(0)).setToolTip(text);
      ((Button)this.getChild(2)).setToolTip(text);
      ((Button)this.getChild(4)).setToolTip(text);
      ((Button)this.getChild(6)).setToolTip(text);
      return this;
   }

   @Override
   public final Panel setVisibleAndRefresh(boolean visible, boolean refresh, boolean propagate) {
      // The refresh and propagate arguments are ignored; children get the visibility flags first,
      // then the panel is always refreshed and propagated.
      ViewHelper.setAllFlags(this, visible, true);
      return super.setVisibleAndRefresh(visible, true, true);
   }

   @Override
   public final Container add(BaseWidget child, int index) {
      if (index == 0) {
         // Inserting at the front shifts the fields one place right, so fieldOffset follows them.
         ++this.fieldOffset;
      }

      return super.add(child, index);
   }

   public final String formatTime() {
      return ((TextField)this.getChild(this.fieldOffset)).describe() + ":" + ((TextField)this.getChild(this.fieldOffset + 2)).describe() + ":" + ((TextField)this.getChild(this.fieldOffset + 4)).describe() + "." + ((TextField)this.getChild(this.fieldOffset + 6)).describe();
   }

   public final long parseTime() {
      // Sums in int before widening to long; non-numeric field text makes Integer.parseInt throw
      // NumberFormatException. With fields 01, 02, 03 and 456 the result is 3600000 + 120000 +
      // 3000 + 456 = 3723456.
      return (long)(Integer.parseInt(((TextField)this.getChild(this.fieldOffset)).describe()) * 3600000 + Integer.parseInt(((TextField)this.getChild(this.fieldOffset + 2)).describe()) * 60000 + Integer.parseInt(((TextField)this.getChild(this.fieldOffset + 4)).describe()) * 1000 + Integer.parseInt(((TextField)this.getChild(this.fieldOffset + 6)).describe()));
   }

   public final TimeEditor setTime(long millis, boolean notify) {
      int milliseconds = (int)(millis % 1000L);
      int totalSeconds;
      // The cast to int applies to millis before the division. For 3723456, totalSeconds is 3723
      // and totalMinutes is 62.
      int totalMinutes = (totalSeconds = (int)millis / 1000) / 60;
      // Hours are not wrapped, so 25 hours shows as 25. In the example, hours is 1, minutes 2,
      // seconds 3 and milliseconds 456.
      int hours = totalMinutes / 60;
      int seconds = totalSeconds % 60;
      int minutes = totalMinutes % 60;
      ((TextField)this.getChild(this.fieldOffset)).setTextIfChanged(StringUtils.padLeft(String.valueOf(hours), 2), false);
      ((TextField)this.getChild(this.fieldOffset + 2)).setTextIfChanged(StringUtils.padLeft(String.valueOf(minutes), 2), false);
      ((TextField)this.getChild(this.fieldOffset + 4)).setTextIfChanged(StringUtils.padLeft(String.valueOf(seconds), 2), false);
      ((TextField)this.getChild(this.fieldOffset + 6)).setTextIfChanged(StringUtils.padLeft(String.valueOf(milliseconds), 3), notify);
      return this;
   }

   @Override
   public final void onEvent(int type, Object source, Object data) {
      Object payload = (Object)data;
      // Forwarded events name this editor as the source instead of the field that raised them; the
      // listener is null when the no-argument constructor is used.
      source = this;
      if (type == 10 && this.listener != null) {
         this.listener.onEvent(type, source, payload);
      }

   }
}
