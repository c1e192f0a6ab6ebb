// Stand-in for the host build tool's API (package org.gradle.api.xdcl), which no registry serves.
// It holds only the members generated facades and plugin carriers use.
package org.gradle.api.xdcl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A reaction class a plugin carrier binds; repeated once per reaction. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(BindReaction.All.class)
public @interface BindReaction {
    Class<?> value();

    /** The container of repeated {@link BindReaction}s. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface All {
        BindReaction[] value();
    }
}
