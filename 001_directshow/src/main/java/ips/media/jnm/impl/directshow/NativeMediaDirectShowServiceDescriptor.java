/*
 * Supplies fixed metadata for the DirectShow implementation: title, description, version 0.0.1 for
 * both specification and implementation, the NativeMediaSystem service type and the implementing
 * class as a plain string. The package URL is its only mutable state.
 */
package ips.media.jnm.impl.directshow;

import java.net.URL;

import ips.media.spi.NativeMediaSystem;
import ipsk.text.Version;
import ipsk.util.LocalizableMessage;
import ipsk.util.ServiceDescriptor;

/**
 * Service descriptor for the DirectShow native media implementation.
 * The host finds it through java.util.ServiceLoader and creates the media system
 * from the implementation class name.
 */
public class NativeMediaDirectShowServiceDescriptor implements ServiceDescriptor
    {

    /**
     * Null until setPackageURL is called; getPackageURL returns the last value set.
     */
    private URL packageURL;

    public NativeMediaDirectShowServiceDescriptor()
        {
        super();
        }

    public LocalizableMessage getTitle()
        {
        return new LocalizableMessage("DirectShow");
        }

    public LocalizableMessage getDescription()
        {
        return new LocalizableMessage("JNM DirectShow: media player over a native DirectShow graph");
        }

    public String getVendor()
        {
        // No vendor is declared, so callers must accept null.
        return null;
        }

    public Version getSpecificationVersion()
        {
        return new Version(new int[] {0, 0, 1});
        }

    public Version getImplementationVersion()
        {
        return new Version(new int[] {0, 0, 1});
        }

    public Class<?> getServiceClass()
        {
        return NativeMediaSystem.class;
        }

    public String getServiceImplementationClassname()
        {
        // Given as a string rather than a class literal, so a wrong name is not caught at compile
        // time.
        return "ips.media.jnm.impl.directshow.DSVideoSystem";
        }

    public URL getPackageURL()
        {
        return packageURL;
        }

    public void setPackageURL(URL packageURL)
        {
        this.packageURL = packageURL;
        }
    }
