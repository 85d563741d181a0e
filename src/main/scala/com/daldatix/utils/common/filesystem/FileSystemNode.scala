package com.daldatix.utils.common.filesystem

import java.io.File

/**
 * <p>
 * Node represent either a leaf i.e. a file or a branch i.e. directory
 * <p>
 * Any node can be represented by {{{path}}} suggesting the name '/' should not be part of the construction of nodes
 * <p>
 * Objects extending this trait should do so using either one of (Leaf, OuterBranch, InnerBranch, CustomNode) in order to
 * provide a consistent API for clients and for matching suggesting any extending of those traits would be
 * hidden in order to push clients to use the good old case objects
 */
sealed trait FileSystemNode {

  protected val anyFile = "*"
  protected val anyDirectory = "**"

  def path: String

  /**
   * toString is the path, so nodes can be interpolated straight into path strings.
   */
  override def toString: String = path

  protected def custom[A <: CustomNode](name: String = "")(create: String => A): A = {
    create(resolve0(name))
  }
  
  protected def inner[A <: FileSystemNode](name: String = "")(child: String => A): InnerBranch[A] =
    new InnerBranch(resolve0(name), child)

  protected def outer[A](name: String = "") = new OuterBranch(resolve0(name))

  protected def leaf(name: String = "") = new Leaf(resolve0(name))

  /**
   * An empty name gives back this node's own path. Otherwise the name is joined with the platform
   * separator, e.g. "/var" and "log" give "/var/log" on Unix.
   */
  protected[filesystem] def resolve0(name: String): String = {
    val separator = if (name.isEmpty) "" else File.separator
    s"$path$separator$name"
  }
}

/**
 * A node of the client's own kind, made from its path.
 */
abstract class CustomNode(override val path: String) extends FileSystemNode

/**
 * A directory whose children are all of one kind, made by child from their paths.
 */
final class InnerBranch[A <: FileSystemNode](override val path: String, child: String => A) extends FileSystemNode {
  def apply(name: String): A = child(resolve0(name))
}

/**
 * A directory of any content.
 */
final class OuterBranch(override val path: String) extends FileSystemNode

/**
 * A file.
 */
final class Leaf(override val path: String) extends FileSystemNode
