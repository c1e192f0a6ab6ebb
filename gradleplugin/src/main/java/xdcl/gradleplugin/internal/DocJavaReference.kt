package xdcl.gradleplugin.internal

import xdcl.conventions.JavaNames
import xdcl.eval.DocDeclKind
import xdcl.eval.DocTarget
import xdcl.eval.QName
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedRefinement
import xdcl.eval.XdslDocResolver

/**
 * Renders a resolved [DocTarget] to the Java type or member it documents, as a `{@link}` target, or `null` when no
 * such target exists.
 */
internal object DocJavaReference {

  /**
   * @param enclosingDecl the declaration whose docstring a [DocTarget.Property] belongs to; a property it owns is a
   *   field *of* the current type, so the reference is shortened to a same-type `#member` anchor.
   */
  fun of(target: DocTarget, filePackage: String, enclosingDecl: QName?, branches: NamedBranchCarrier): String? =
    when (target) {
      is DocTarget.Decl -> generatedTypeOf(target.qname, target.kind, filePackage)
      is DocTarget.Property -> {
        // An empty owner makes the result a same-type anchor of the form `#name()`.
        val owner = if (target.ownerQName == enclosingDecl) "" else
          generatedTypeOf(target.ownerQName, target.ownerKind, filePackage)
        // A null owner (transparent alias or unspellable package) makes the whole link null. The
        // trailing `()` points the link at the accessor method.
        owner?.let { it + "#" + JavaNames.javaName(target.name) + "()" }
      }

      // Primitive, list and map branches are wrapper types nested in the union's generated type;
      // record and refinement branches resolve through [named].

      is DocTarget.Branch -> when (val ty = target.branchType) {
        is ResolvedPrimitive -> wrapper(target.unionQName, filePackage, JavaGenerator.primitiveWrapperName(ty.kind.name))
        is ResolvedList -> wrapper(target.unionQName, filePackage, JavaGenerator.Shape.List.wrapperName)
        is ResolvedMap -> wrapper(target.unionQName, filePackage, JavaGenerator.Shape.Map.wrapperName)
        is ResolvedRecord -> named(target, ty.qname, DocDeclKind.Record, filePackage, branches)
        is ResolvedRefinement -> named(target, ty.aliasName, DocDeclKind.Refinement, filePackage, branches)
        else -> null
      }
    }

  /**
   * A named branch, surfaced as whatever generated structure [branches] carries for it: the declaration's own
   * generated type, or a wrapper nested in the union.
   */
  private fun named(
    target: DocTarget.Branch,
    qname: QName,
    kind: DocDeclKind,
    filePackage: String,
    branches: NamedBranchCarrier,
  ): String? {
    // A branch type with no branch name has no link target.
    val branch = XdslDocResolver.branchName(target.branchType) ?: return null
    // Exhaustive over the sealed CarriedBranch, so a new variant must be handled here.
    return when (val carried = branches.carry(branch, qname, target.unionQName)) {
      is CarriedBranch.Permitted -> generatedTypeOf(carried.decl, kind, filePackage)
      is CarriedBranch.Wrapped -> wrapper(target.unionQName, filePackage, carried.wrapperName)
    }
  }

  /** A wrapper nested one level under the union's generated type. */
  private fun wrapper(union: QName, filePackage: String, name: String): String? =
    generatedTypeOf(union, DocDeclKind.Union, filePackage)?.let { "$it.$name" }

  /**
   * The name of a declaration's generated type, package-qualified unless it lies in [filePackage]; `null` for a
   * transparent alias (not emitted) or a package that cannot be spelled in Java.
   */
  private fun generatedTypeOf(qname: QName, kind: DocDeclKind, filePackage: String): String? {
    // Transparent aliases have no generated type to link to.
    if (kind == DocDeclKind.TransparentAlias) return null
    val simpleName = JavaNames.javaName(qname.last)
    // All qname parts but the last form the package.
    val pkg = qname.parts.dropLast(1).joinToString(".")
    // Top-level and same-package declarations use the bare name, and the segment check below
    // applies only to qualified names.
    return if (pkg.isEmpty() || pkg == filePackage) simpleName else {
      // A link whose package segment is not a legal Java identifier has no
      // expressible `{@link}` target.
      if (pkg.split('.').any { !JavaNames.isLegalPackageSegment(it) }) return null
      "$pkg.$simpleName"
    }
  }
}
