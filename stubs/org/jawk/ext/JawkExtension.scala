// Stand-in for org.jawk.ext.JawkExtension of the Jawk fork that no registry serves. It hands the real
// work to org.sentrysoftware:jawk and only adds the compile-time hook that the collector's extensions use.
package org.jawk.ext

import org.sentrysoftware.jawk.ext.AbstractExtension

/**
  * An AWK extension: the functions named by `extensionKeywords` are answered by `invoke`.
  */
abstract class JawkExtension extends AbstractExtension {
  /**
    * Called by the compiler once for every call of one of this extension's keywords in a script, with the
    * call's first argument when that argument is a string literal. Throwing rejects the script.
    */
  def compiling(keyword: String, literalArgument: Option[String]): Unit = ()
}
