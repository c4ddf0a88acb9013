/*
 * Contract for animated image writers: call start on a stream, then writeFrame per frame region,
 * then finish with the output file.
 */
package app.image.palette;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public interface PaletteWriter
{
	void writeFrame(Color[] texPixels, HashMap<Color, Integer> colorMap, int x, int y, int width, int height, int frameDelay, int colorLimit) throws IOException;
	void finish(File outputFile) throws IOException;
	void start(OutputStream out) throws IOException;
}
