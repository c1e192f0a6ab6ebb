package xdcl.gradleplugin

import org.gradle.api.Action
import org.gradle.api.tasks.javadoc.Javadoc

/** Default the Javadoc encoding to `UTF-8` when none is set. */
internal object JavadocEncodingAction : Action<Javadoc> {
  override fun execute(javadoc: Javadoc) {
    // An encoding the build already set is left unchanged.
    if (javadoc.options.encoding == null) javadoc.options.encoding = "UTF-8"
  }
}
