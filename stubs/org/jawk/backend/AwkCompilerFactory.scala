// Stand-in for org.jawk.backend.AwkCompilerFactory of the Jawk fork that no registry serves.
package org.jawk.backend

import org.jawk.ext.JawkExtension

/**
  * Creates compilers that know the given extensions, besides those handed to each compile.
  */
class AwkCompilerFactory {
  def create(extensions: java.util.List[JawkExtension]): AwkCompilerImpl = new AwkCompilerImpl(extensions)
}
