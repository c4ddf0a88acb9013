/*
 * Empty class; GifEncoder.writeFrame writes nothing without an instance.
 */
package image.gif.encoder;

public final class Placeholder {
}
