package ips.media.jnm.impl.directshow;

import java.awt.Component;

import javax.swing.SwingUtilities;

import com.sun.jna.Native;

import unnamed.NativeWindowHandleLong;

/**
 * Native windows of AWT components. Each method throws IllegalStateException for a component
 * that is not displayable.
 */
public class AwtUtil
{
	/**
	 * Set to true to hand the native side the containing window instead of the component.
	 */
	static final String USE_CONTAINING_WINDOW_HANDLE_KEY = "ips.jnm.directshow.useContainingWindowHandle";

	public static boolean getUseContainingWindowHandle()
	{
		return Boolean.getBoolean(USE_CONTAINING_WINDOW_HANDLE_KEY);
	}

	public static long getNativeContainingWindowHandle(Component component)
	{
		return Native.getWindowID(SwingUtilities.getWindowAncestor(component));
	}

	public static NativeWindowHandleLong getNativeWindow(Component component)
	{
		return new NativeWindowHandleLong(Native.getComponentID(component));
	}
}
