// Stand-in for the host build tool's API (package org.gradle.api.xdcl), which no registry serves.
// It holds only the members generated facades and plugin carriers use.
package org.gradle.api.xdcl;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** One value of an evaluated configuration, as a facade's {@code from} reads it. */
public interface ConfigurationNode {
    /** The value of the required property {@code name} of this block. */
    ConfigurationNode field(String name);

    /** The value of the property {@code name}, empty when it is absent. */
    Optional<ConfigurationNode> findField(String name);

    /** The label of the union branch this value matched: a primitive kind, {@code List}, {@code Map} or a type's simple name. */
    String branch();

    boolean asBool();

    int asInt();

    double asFloat();

    /** A String, or a Symbol without its colon. */
    String asString();

    <T> List<T> asList(Function<ConfigurationNode, T> element);

    <K, V> Map<K, V> asMap(Function<ConfigurationNode, K> key, Function<ConfigurationNode, V> value);
}
