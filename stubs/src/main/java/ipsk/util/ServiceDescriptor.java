/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ipsk.util;

import ipsk.text.Version;

/**
 * Describes a service implementation to the host, which finds it with java.util.ServiceLoader.
 */
public interface ServiceDescriptor {

	LocalizableMessage getTitle();

	LocalizableMessage getDescription();

	Version getImplementationVersion();

	Class<?> getServiceClass();

	String getServiceImplementationClassname();
}
