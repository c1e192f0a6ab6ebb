package acme.shapes;

import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.xdcl.ConfigurationNode;
import org.gradle.api.xdcl.Facade;

/// A point on the drawing.
public final class Point implements Facade, Shape {
    private final Provider<Integer> x$;
    private final Provider<Integer> y$;

    private Point(Provider<Integer> x$Value, Provider<Integer> y$Value) {
        this.x$ = x$Value;
        this.y$ = y$Value;
    }

    public Provider<Integer> x() {
        return x$;
    }

    public Provider<Integer> y() {
        return y$;
    }

    public static Point from(ConfigurationNode node$, ProviderFactory providers$) {
        return new Point(
            providers$.<Integer>provider(() -> node$.field("x").asInt()),
            providers$.<Integer>provider(() -> node$.field("y").asInt()));
    }
}
