package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the jar and keeps each one by its path, so a second load of the same path
 * returns the same image without reading it again.
 */
public final class ImageLoader {

	private static Hashtable cache = new Hashtable();

	/**
	 * @return the image, or null when the resource cannot be read
	 */
	public static Image load(String path) {
		Image image = (Image) cache.get(path);
		if (image == null) {
			try {
				image = Image.createImage(path);
				cache.put(path, image);
			} catch (Exception e) {
				System.out.println("图片加载出错 " + path);
			}
		}
		return image;
	}
}
