/*
 * Shows a "Connecting to" label for one server while a background thread opens the session.
 * start() installs this screen and then spawns a thread whose run() calls connect(); onShow keeps
 * redrawing the label meanwhile. Only a successful connect replaces the screen.
 */
package unnamed;

public final class ConnectingScreen extends BaseScreen implements Runnable {
   private int serverIndex;

   /**
    * serverIndex must be a valid index into ServerConnection.session.servers; onShow reads that entry on
    * every draw.
    */
   public ConnectingScreen(int serverIndex, BaseScreen parent) {
      super(40958, -1, parent);
      this.textLines = new String[0];
      this.serverIndex = serverIndex;
   }

   /**
    * The screen is set before the thread starts so the label is already showing while the blocking
    * connect runs.
    */
   public final void start() {
      MainCanvas.instance.setScreen(this);
      (new Thread(this)).start();
   }

   public final void onShow() {
      MainCanvas.instance.graphics.setColor(16777181);
      MainCanvas.instance.graphics.drawString("Connecting to " + ((NumberedEntry)ServerConnection.session.servers.elementAt(this.serverIndex)).name, MainCanvas.instance.centerX, MainCanvas.instance.centerY, 33);
   }

   public final void onResourceLoaded(byte type, byte index, int id, byte[] data) {
   }

   public final boolean onPointer(int x, int y) {
      return true;
   }

   public final void onCommand(int command) {
   }

   public final boolean showsHelp() {
      return false;
   }

   public final boolean isComplete() {
      return true;
   }

   public final void run() {
      this.connect();
   }

   private void connect() {
      // On a false result this code leaves the connecting screen in place.
      if(ServerConnection.session.connect(this.serverIndex)) {
         MainCanvas.instance.setScreen(new MainScreen(true));
      }
   }
}
