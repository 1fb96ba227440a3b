import javax.microedition.midlet.MIDlet;

// Base screen holding the key bitmasks: the keys held, and the key pressed since the last frame.
abstract class FlaggedScreen extends BaseMidlet implements LookupTables {
   int heldKeys;
   int pressedKeys;

   FlaggedScreen(MIDlet midlet) {
      super(midlet);
   }

   // Clears the given bits of heldKeys.
   void clearFlag(int mask) {
      // The test only skips a no-op write. pressedKeys is never touched.
      if ((heldKeys & mask) != 0) {
         heldKeys &= ~mask;
      }
   }
}
