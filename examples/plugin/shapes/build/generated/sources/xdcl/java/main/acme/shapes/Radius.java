package acme.shapes;

import org.gradle.api.xdcl.ConfigurationNode;
import org.gradle.api.xdcl.Facade;

/// A strictly positive length.
public record Radius(int value) implements Facade {
    public static Radius from(ConfigurationNode node$) {
        return new Radius(node$.asInt());
    }
}
