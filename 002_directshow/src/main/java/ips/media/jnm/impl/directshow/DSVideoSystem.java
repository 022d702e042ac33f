/*
 * Loads the DirectShow native libraries once, when the class is first initialized, and checks that
 * the native API version matches the one this Java code expects. It also acts as a factory for
 * DSMediaDecodingPlayer instances. Library load failures are printed rather than thrown, so class
 * loading still succeeds and a missing library only shows up later as an UnsatisfiedLinkError from
 * a native call. Video capture is not offered, and most descriptive getters return null.
 */
package ips.media.jnm.impl.directshow;

import ips.media.MediaDecodingPlayer;
import ips.media.NativeMediaSystemException;
import ips.media.spi.NativeMediaSystem;
import ips.media.spi.VideoCaptureSourceInfo;

import ipsk.beans.dyn.DynProperty;
import ipsk.beans.dyn.DynPropertyDescriptor;
import ipsk.text.Version;
import ipsk.util.LocalizableMessage;

import java.io.File;
import java.util.List;

public class DSVideoSystem implements NativeMediaSystem {

    static final boolean DEBUG = true;

    /**
     * Must equal the value the native init() returns, or initialize() throws.
     */
    static final int NATIVE_API_VERSION = 12;

    /**
     * Shared by all instances and set only after a matching version check, so a failed
     * initialize() can be retried.
     */
    static volatile boolean initialized = false;

    static final String NATIVE_LIB_NAME = "JavaNativeMediaDirectShow";

    static final String DISPLAY_NAME = "JNM DirectShow";

    static final String NATIVE_LIB_LOCATION_KEY = "ips.jnm.directshow.nativelib";

    static {
        Throwable loadError = null;
        String nativeLibLocation = null;
        // Without permission to read the property, the lookup falls back to searching
        // java.library.path.
        try {
            // may fail without permissions
            nativeLibLocation = System.getProperty(NATIVE_LIB_LOCATION_KEY);
        } catch (SecurityException se) {
        }
        if (nativeLibLocation != null) {
            System.out.println("JNM DirectShow library loading ... ");
            // An explicit location must be an absolute path for System.load; a missing file is
            // only reported, and the load is still attempted.
            File dsLib = new File(nativeLibLocation);
            if( ! dsLib.exists() ) {
                System.err.println("JNM DirectShow library not found!");
            }
            try {
                System.load(nativeLibLocation);
            } catch (UnsatisfiedLinkError ule) {
                System.err.println(ule);
            }
        } else {
            System.out.println("Loading native lib " + NATIVE_LIB_NAME + " from: "
                    + System.getProperty("java.library.path"));
            // Each library is tried under its plain name, then with an _amd64 suffix, then with
            // _x86. If all three fail, only the first error is printed.
            try {
                System.loadLibrary("mfc120u");
                System.out.println("Loaded library mfc120u (default amd64)");
            } catch (UnsatisfiedLinkError ule) {
                try {
                    System.loadLibrary("mfc120u_amd64");
                    System.out.println("Loaded library mfc120u_amd64");
                } catch (Error e) {
                    try {
                        System.loadLibrary("mfc120u_x86");
                        System.out.println("Loaded library mfc120u_x86");
                    } catch (Error e2) {
                        System.err.println(ule);
                    }
                }
            }
            // Loaded after the mfc120u attempts, whatever their outcome.
            try {
                System.loadLibrary(NATIVE_LIB_NAME);
                System.out.println("Loaded library " + NATIVE_LIB_NAME + " (default amd64)");
            } catch (UnsatisfiedLinkError ule) {
                try {
                    System.loadLibrary(NATIVE_LIB_NAME + "_amd64");
                    System.out.println("Loaded library " + NATIVE_LIB_NAME + "_amd64)");
                } catch (Error e) {
                    try {
                        System.loadLibrary(NATIVE_LIB_NAME + "_x86");
                        System.out.println("Loaded library " + NATIVE_LIB_NAME + "_x86");
                    } catch (Error e2) {
                        System.err.println(ule);
                    }
                }
            }
        }
        if (DEBUG) {
            if (loadError == null) {
                System.out.println(DISPLAY_NAME + " driver loaded");
            }
        }
    }

    /**
     * Synchronized and idempotent: after one successful call, later calls return at once without
     * calling native init() again.
     */
    public synchronized void initialize() throws NativeMediaSystemException {
        if (initialized)
            return;
        int nativeApiVers = init();
        // For example, a native result of 11 against the expected 12 prints the message and
        // throws.
        if (nativeApiVers != NATIVE_API_VERSION) {
            String eMsg = "Cannot initiliaze " + DISPLAY_NAME + ": Native API version " + nativeApiVers
                    + " differs from Java API version " + NATIVE_API_VERSION;
            System.err.println(eMsg);
            throw new NativeMediaSystemException(eMsg);
        }
        initialized = true;
    }

    /**
     * Initialize the underlying native subsystem.
     *
     * @return the native API version
     */
    public static native int init() throws NativeMediaSystemException;

    public static native void enumerateVideoCaptureSources();

    /**
     * Each call builds a new player, whose constructor calls native code. Calling this static
     * method first initializes the class, which loads the libraries before that constructor runs.
     */
    public static DSMediaDecodingPlayer createDirectShowMediaDecodingPlayer() {
        return new DSMediaDecodingPlayer();
    }

    public static native void release() throws NativeMediaSystemException;

    public LocalizableMessage getTitle()
    {
        return new LocalizableMessage("DirectShow");
    }

    public LocalizableMessage getDescription() {
        return null;
    }

    public String getVendor() {
        return null;
    }

    public Version getSpecificationVersion() {
        return null;
    }

    public Version getImplementationVersion() {
        return new Version(new int[] {0, 0, 1});
    }

    public List<DynPropertyDescriptor> getDynamicPropertyDescriptors() {
        return null;
    }

    public void setDynamicProperty(DynProperty dynProperty) {

    }

    public DynProperty getDynamicProperty(String name) {
        return null;
    }

    public MediaDecodingPlayer createMediaDecodingPlayer() {
        return (new DSMediaDecodingPlayer());
    }

    /**
     * Returns null rather than an empty list, matching supportsVideoCapture() returning false.
     */
    public List<VideoCaptureSourceInfo> getVideoCaptureSourceInfos() {
        return null;
    }

    public boolean supportsVideoCapture() {
        return false;
    }

    public boolean supportsMediaDecodingPlayer() {
        return true;
    }

}
