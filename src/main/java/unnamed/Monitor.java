/*
 * A base monitor holding counters and flags; its hooks do nothing and its factories return fresh
 * empty objects. Its only logic is isTenthStep, which reports a multiple of ten once per change of
 * count.
 */
package unnamed;

public class Monitor extends EventConstants {
   public boolean active;
   public int lastCount;
   public int count;
   public WidgetList buffer;
   public boolean paused;
   public boolean dirty;
   public boolean enabled;
   public int level;

   public Monitor() {
      this.active = false;
      this.lastCount = this.count = 0;
      this.paused = false;
      this.enabled = false;
      this.level = 0;
   }

   public void update() {
   }

   public void log( Object namePath, String appName, int source, int message, int extra ) {
   }

   public static WidgetList createBuffer() {
      return new WidgetList();
   }

   public void stop() {
   }

   public SerializableMap createPanel() {
      return new SerializableMap();
   }

   public String describeError( Throwable e, int code ) {
      return "";
   }

   public void onMessage( String message ) {
   }

   public final boolean isTenthStep() {
      boolean output = false;
      // With count 20 and lastCount 17 this returns true and records 20, so another call before
      // count changes returns false.
      if ( this.count % 10 == 0 && this.count != this.lastCount ) {
         output = true;
      }

      this.lastCount = this.count;
      return output;
   }
}
