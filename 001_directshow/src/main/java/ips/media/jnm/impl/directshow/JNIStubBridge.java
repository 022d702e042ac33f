package ips.media.jnm.impl.directshow;

import com.sun.jna.NativeLibrary;

/**
 * Asks the loaded native library which of NativeMethods' entry points it exports.
 */
public class JNIStubBridge
{
	/**
	 * @param name a native method's name without its "msdshow_" prefix
	 */
	public static boolean isImplemented(String name)
	{
		// the JNI name of NativeMethods.msdshow_<name>: "_" in a method name is written "_1"
		String symbol = "Java_" + NativeMethods.class.getName().replace('.', '_') + "_msdshow_1" + name;
		try
		{
			NativeLibrary.getInstance(NativeMethods.NATIVE_LIB_NAME).getFunction(symbol);
			return true;
		}
		catch(UnsatisfiedLinkError e)
		{
			return false;
		}
	}
}
