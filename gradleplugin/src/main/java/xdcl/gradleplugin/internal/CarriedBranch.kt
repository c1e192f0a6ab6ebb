package xdcl.gradleplugin.internal

import xdcl.eval.QName

/**
 * How a union branch is carried in the generated code.
 *
 * [Permitted] The branch is carried as the generated type of the declaration [decl].
 *
 * [Wrapped] The branch is carried as the union's nested wrapper named [wrapperName].
 */
sealed interface CarriedBranch {

  /**
   * The link then targets the declaration's own generated type, not the union.
   */
  data class Permitted(val decl: QName) : CarriedBranch

  /**
   * A simple name, qualified with the union's generated type when rendered.
   */
  data class Wrapped(val wrapperName: String) : CarriedBranch
}
