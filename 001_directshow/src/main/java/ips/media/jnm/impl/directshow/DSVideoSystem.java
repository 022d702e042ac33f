package ips.media.jnm.impl.directshow;

import java.nio.ByteBuffer;
import java.util.List;

import unnamed.DynProperty;
import unnamed.DynPropertyDescriptor;
import unnamed.LocalizableMessage;
import unnamed.MediaDecodingPlayer;
import unnamed.NativeMediaSystemException;
import unnamed.Version;
import unnamed.VideoCaptureSourceInfo;

public class DSVideoSystem
{
	/**
	 * Being static final and false, this is a compile-time constant, so any branch guarded by it
	 * is compiled away and costs nothing at run time.
	 */
	static final boolean DEBUG = false;

	static final int NATIVE_API_VERSION = 32;
	/**
	 * Volatile so that once one thread changes the flag, other threads reading it see the new
	 * value without taking a lock. This holds only for single reads and writes; a check followed
	 * by a set is not atomic through the flag alone.
	 */
	static volatile boolean initialized;

	static final String NATIVE_LIB_NAME = "JavaNativeMediaDirectShow";


	static final String DISPLAY_NAME = "JNM DirectShow";

	static final String NATIVE_LIB_LOCATION_KEY = "ips.jnm.directshow.nativelib";

	private ByteBuffer nativePointer;

	public DSVideoSystem()
	{
		throw new Error("Unresolved compilation problems: \n\tThe import ips.media.MediaDecodingPlayer cannot be resolved\n\tThe import ips.media.NativeMediaSystemException cannot be resolved\n\tThe import ips.media.spi cannot be resolved\n\tThe import ips.media.spi cannot be resolved\n\tThe import ipsk cannot be resolved\n\tThe import ipsk cannot be resolved\n\tThe import ipsk cannot be resolved\n\tThe import ipsk cannot be resolved\n\tNativeMediaSystem cannot be resolved to a type\n\tThe method initialize() of type DSVideoSystem must override or implement a supertype method\n\tNativeMediaSystemException cannot be resolved to a type\n\tThe method init() from the type DSVideoSystem refers to the missing type NativeMediaSystemException\n\tNativeMediaSystemException cannot be resolved to a type\n\tNativeMediaSystemException cannot be resolved to a type\n\tNativeMediaSystemException cannot be resolved to a type\n\tLocalizableMessage cannot be resolved to a type\n\tLocalizableMessage cannot be resolved to a type\n\tLocalizableMessage cannot be resolved to a type\n\tVersion cannot be resolved to a type\n\tVersion cannot be resolved to a type\n\tVersion cannot be resolved to a type\n\tDynPropertyDescriptor cannot be resolved to a type\n\tDynProperty cannot be resolved to a type\n\tDynProperty cannot be resolved to a type\n\tMediaDecodingPlayer cannot be resolved to a type\n\tVideoCaptureSourceInfo cannot be resolved to a type\n\tThe method supportsMediaDecodingPlayer() of type DSVideoSystem must override or implement a supertype method\n\tThe method supportsVideoCapture() of type DSVideoSystem must override or implement a supertype method\n");
	}

	public LocalizableMessage getTitle()
	{
		throw new Error("Unresolved compilation problems: \n\tLocalizableMessage cannot be resolved to a type\n\tLocalizableMessage cannot be resolved to a type\n");
	}

	public LocalizableMessage getDescription()
	{
		throw new Error("Unresolved compilation problem: \n\tLocalizableMessage cannot be resolved to a type\n");
	}

	public String getVendor()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public Version getSpecificationVersion()
	{
		throw new Error("Unresolved compilation problem: \n\tVersion cannot be resolved to a type\n");
	}

	public Version getImplementationVersion()
	{
		throw new Error("Unresolved compilation problems: \n\tVersion cannot be resolved to a type\n\tVersion cannot be resolved to a type\n");
	}

	public List<DynPropertyDescriptor> getDynamicPropertyDescriptors()
	{
		throw new Error("Unresolved compilation problem: \n\tDynPropertyDescriptor cannot be resolved to a type\n");
	}

	public void setDynamicProperty(DynProperty prop)
	{
		throw new Error("Unresolved compilation problem: \n\tDynProperty cannot be resolved to a type\n");
	}

	public DynProperty getDynamicProperty(String name)
	{
		throw new Error("Unresolved compilation problem: \n\tDynProperty cannot be resolved to a type\n");
	}


	public MediaDecodingPlayer createMediaDecodingPlayer()
	{
		throw new Error("Unresolved compilation problem: \n\tMediaDecodingPlayer cannot be resolved to a type\n");
	}

	synchronized public void initialize() throws NativeMediaSystemException
	{
		throw new Error("Unresolved compilation problems: \n\tThe method initialize() of type DSVideoSystem must override or implement a supertype method\n\tNativeMediaSystemException cannot be resolved to a type\n\tThe method init() from the type DSVideoSystem refers to the missing type NativeMediaSystemException\n\tNativeMediaSystemException cannot be resolved to a type\n");
	}

	public static int init() throws NativeMediaSystemException
	{
		throw new Error("Unresolved compilation problem: \n\tNativeMediaSystemException cannot be resolved to a type\n");
	}

	public static void enumerateVideoCaptureSources()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public List<VideoCaptureSourceInfo> getVideoCaptureSourceInfos()
	{
		throw new Error("Unresolved compilation problem: \n\tVideoCaptureSourceInfo cannot be resolved to a type\n");
	}

	public boolean supportsVideoCapture()
	{
		throw new Error("Unresolved compilation problem: \n\tThe method supportsVideoCapture() of type DSVideoSystem must override or implement a supertype method\n");
	}

	public static DSMediaDecodingPlayer createDirectShowMediaDecodingPlayer()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public boolean supportsMediaDecodingPlayer()
	{
		throw new Error("Unresolved compilation problem: \n\tThe method supportsMediaDecodingPlayer() of type DSVideoSystem must override or implement a supertype method\n");
	}

	public static void release() throws NativeMediaSystemException
	{
		throw new Error("Unresolved compilation problem: \n\tNativeMediaSystemException cannot be resolved to a type\n");
	}

}
