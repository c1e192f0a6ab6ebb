// Stand-in for the host build tool's API (package org.gradle.api.xdcl), which no registry serves.
// It holds only the members generated facades and plugin carriers use.
package org.gradle.api.xdcl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** What a plugin carrier carries: its id, its defaults and prefabs text, and the plugins it depends on. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginDefaults {
    String pluginId();

    String defaults();

    String prefabs();

    String[] dependsOn() default {};
}
