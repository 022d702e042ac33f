package ips.media.jnm.impl.directshow;

import java.io.File;

public class GuiUtil
{
	/**
	 * Returns the file's absolute path, <code>null</code> for no file.
	 */
	public static String getPath(File file)
	{
		return file == null ? null : file.getAbsolutePath();
	}
}
