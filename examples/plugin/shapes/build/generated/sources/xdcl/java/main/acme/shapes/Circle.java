package acme.shapes;

import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.xdcl.ConfigurationNode;
import org.gradle.api.xdcl.Facade;

/// A circle around its centre [Point][Point].
public final class Circle implements Facade, Shape {
    private final Point center$;
    private final Provider<Radius> radius$;

    private Circle(Point center$Value, Provider<Radius> radius$Value) {
        this.center$ = center$Value;
        this.radius$ = radius$Value;
    }

    public Point center() {
        return center$;
    }

    public Provider<Radius> radius() {
        return radius$;
    }

    public static Circle from(ConfigurationNode node$, ProviderFactory providers$) {
        return new Circle(
            Point.from(node$.field("center"), providers$),
            providers$.<Radius>provider(() -> Radius.from(node$.field("radius"))));
    }
}
