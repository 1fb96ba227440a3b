// The shared sheet of one player body, with the head and shadow drawn over
// and under it; each Worker plays its own Animation copy of it.
class PlayerSprite extends Animation {

    PlayerSprite(String name) {
        super(name);
    }

    PlayerSprite(String name, int[] palette) {
        super(name, palette);
    }
}
