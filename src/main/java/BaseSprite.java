// The base of FrameSprite, the frames of a bitmap font.
abstract class BaseSprite {
}
