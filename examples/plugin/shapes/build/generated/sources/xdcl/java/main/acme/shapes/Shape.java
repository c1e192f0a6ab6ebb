package acme.shapes;

import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.xdcl.ConfigurationNode;
import org.gradle.api.xdcl.Facade;

/// Anything a drawing holds.
public sealed interface Shape extends Facade permits Circle, Point {
    static Shape from(ConfigurationNode node$, ProviderFactory providers$) {
        return switch (node$.branch()) {
            case "Circle" -> Circle.from(node$, providers$);
            case "Point" -> Point.from(node$, providers$);
            default -> throw new java.lang.IllegalArgumentException(
                "'" + node$.branch() + "' is no branch of the union 'acme.shapes.Shape'");
        };
    }
}
