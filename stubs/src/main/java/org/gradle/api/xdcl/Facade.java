// Stand-in for the host build tool's API (package org.gradle.api.xdcl), which no registry serves.
// It holds only the members generated facades and plugin carriers use.
package org.gradle.api.xdcl;

/** Marker of every generated facade. */
public interface Facade {}
