/*
 * Asks the MIDlet to open MainCanvas.catalogUrl through platformRequest; a
 * ConnectionNotFoundException is only printed, so run returns normally either way.
 */
import javax.microedition.io.ConnectionNotFoundException;

// Opens the catalog URL through the platform.
class PlatformUrlLauncher implements Runnable {
   final MenuScreen owner;
   PlatformUrlLauncher(MenuScreen owner) { this.owner = owner; }
   public void run() {
      try {
         owner.game.midlet.platformRequest(MainCanvas.catalogUrl);
      } catch (ConnectionNotFoundException e) {
         e.printStackTrace();
      }
   }
}
