/*
 * Adds nothing to TagRegistry and inherits its tag map and every method.
 */
package app.iptv.model;

public class TagRegistryImpl extends TagRegistry
{
}
