package acme.shapes;

import java.util.List;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.xdcl.ConfigurationNode;
import org.gradle.api.xdcl.TemplateFacade;

/// A build's drawing: its shapes and a title.
public final class Drawing implements TemplateFacade {
    private final Provider<List<Shape>> shapes$;
    private final Provider<String> title$;

    private Drawing(Provider<List<Shape>> shapes$Value, Provider<String> title$Value) {
        this.shapes$ = shapes$Value;
        this.title$ = title$Value;
    }

    public Provider<List<Shape>> shapes() {
        return shapes$;
    }

    public Provider<String> title() {
        return title$;
    }

    public static Drawing from(ConfigurationNode node$, ProviderFactory providers$) {
        return new Drawing(
            providers$.<List<Shape>>provider(() -> node$.field("shapes").asList(n$ -> Shape.from(n$, providers$))),
            providers$.<String>provider(() -> node$.field("title").asString()));
    }
}
