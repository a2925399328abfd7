package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads text resources from the jar (UTF-8) and splits strings on a separator.
 */
public final class ResourceReader {

	public static ResourceReader instance = new ResourceReader();

	/**
	 * @return the whole text, or null when the resource is missing
	 */
	public String readText(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			System.out.println("读取出错 " + path);
			return null;
		}
	}

	/**
	 * Every piece between separators in order, empty ones included, so "a#b#" gives "a", "b", "".
	 */
	public static String[] split(String s, String sep) {
		Vector pieces = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(sep, start)) >= 0) {
			pieces.addElement(s.substring(start, end));
			start = end + sep.length();
		}
		pieces.addElement(s.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}
}
