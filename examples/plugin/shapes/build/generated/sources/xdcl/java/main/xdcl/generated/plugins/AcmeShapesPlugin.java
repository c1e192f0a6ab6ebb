package xdcl.generated.plugins;

@org.gradle.api.xdcl.PluginDefaults(
    pluginId = "acme.shapes",
    defaults = "defaults [\n    Point { y 1 }\n  ]",
    prefabs = "prefabs [\n    unitCircle: Circle { radius 1 }\n  ]"
)
@org.gradle.api.xdcl.BindReaction(acme.shapes.OnDrawing.class)
public class AcmeShapesPlugin implements org.gradle.api.Plugin<org.gradle.api.initialization.Settings> {
    @Override
    public void apply(org.gradle.api.initialization.Settings settings) {}
}
