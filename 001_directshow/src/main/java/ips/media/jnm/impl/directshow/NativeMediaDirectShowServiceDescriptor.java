package ips.media.jnm.impl.directshow;

import java.net.URL;

import unnamed.LocalizableMessage;
import unnamed.Version;

/**
 * Service descriptor for the DirectShow native media implementation.
 * Its dependencies could not be resolved at build time, so every member
 * throws an {@link Error} describing the unresolved compilation problems.
 */
public class NativeMediaDirectShowServiceDescriptor
    {

    private URL packageURL;

    /**
     * Always throws, so construction never completes. A subclass constructor must call this one
     * too, so no instance of this class or any subclass is ever created. The methods below throw
     * as well.
     */
    public NativeMediaDirectShowServiceDescriptor()
        {
        // Error is not an Exception subclass. A caller's catch (Exception e) does not stop it;
        // only catch (Error) or catch (Throwable) does.
        throw new Error("Unresolved compilation problems: \n\tThe import ipsk cannot be resolved\n\tThe import ipsk cannot be resolved\n\tThe import ipsk cannot be resolved\n\tServiceDescriptor cannot be resolved to a type\n\tLocalizableMessage cannot be resolved to a type\n\tLocalizableMessage cannot be resolved to a type\n\tLocalizableMessage cannot be resolved to a type\n\tLocalizableMessage cannot be resolved to a type\n\tVersion cannot be resolved to a type\n\tVersion cannot be resolved to a type\n\tVersion cannot be resolved to a type\n\tVersion cannot be resolved to a type\n\tips.media.spi cannot be resolved to a type\n");
        }

    public LocalizableMessage getTitle()
        {
        throw new Error("Unresolved compilation problems: \n\tLocalizableMessage cannot be resolved to a type\n\tLocalizableMessage cannot be resolved to a type\n");
        }

    public LocalizableMessage getDescription()
        {
        throw new Error("Unresolved compilation problems: \n\tLocalizableMessage cannot be resolved to a type\n\tLocalizableMessage cannot be resolved to a type\n");
        }

    public String getVendor()
        {
        throw new Error("Unresolved compilation problem: \n");
        }

    public Version getSpecificationVersion()
        {
        throw new Error("Unresolved compilation problems: \n\tVersion cannot be resolved to a type\n\tVersion cannot be resolved to a type\n");
        }

    public Version getImplementationVersion()
        {
        throw new Error("Unresolved compilation problems: \n\tVersion cannot be resolved to a type\n\tVersion cannot be resolved to a type\n");
        }

    public Class<?> getServiceClass()
        {
        throw new Error("Unresolved compilation problem: \n\tips.media.spi cannot be resolved to a type\n");
        }

    public String getServiceImplementationClassname()
        {
        throw new Error("Unresolved compilation problem: \n");
        }

    public URL getPackageURL()
        {
        throw new Error("Unresolved compilation problem: \n");
        }

    /**
     * Throws before any assignment, so packageURL is never set by this method.
     */
    public void setPackageURL(URL packageURL)
        {
        throw new Error("Unresolved compilation problem: \n");
        }
    }
