import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Loads the game's images from its resources and keeps each one once loaded.
public final class ImageCache {
	private static ImageCache instance;
	private final Hashtable images = new Hashtable();

	public static synchronized ImageCache getInstance() {
		if (instance == null)
			instance = new ImageCache();
		return instance;
	}

	// the image of that resource, or null when there is none
	public synchronized Image loadImage(String path) {
		Image image = (Image) images.get(path);
		if (image == null) {
			try {
				image = Image.createImage(path);
				images.put(path, image);
			} catch (IOException e) {
				// no such image
			}
		}
		return image;
	}
}
