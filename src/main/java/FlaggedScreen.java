import javax.microedition.midlet.MIDlet;

// Base screen holding two flag bitmasks.
abstract class FlaggedScreen extends BaseMidlet implements LookupTables {
   int flags;
   int pendingFlags;

   FlaggedScreen(MIDlet midlet) {
      super(midlet);
   }

   // Clears the given bits of flags.
   void clearFlag(int mask) {
      if ((flags & mask) != 0) {
         flags &= ~mask;
      }
   }
}
