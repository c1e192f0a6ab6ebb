package xdcl.classpath

/**
 * A dependency plugin's `<plugin-id>.xdcl` descriptor as found on the runtime classpath: the
 * [pluginId] it configures (its file name without `.xdcl`), the [documentName] its diagnostics
 * name, and its [source] text.
 */
public data class PluginDescriptorDoc(
    public val pluginId: String,
    public val documentName: String,
    public val source: String,
)
