package com.daldatix.collector.commands

/**
  * A condition on a device's tags, built from the `requires` key of a command's metadata.
  */
sealed trait TagsRequirement {
  def matches(tags: Map[String, String]): Boolean

  /**
    * The (tag, value) pairs that the requirement asks for, e.g. ("vendor", "cisco") for `vendor: cisco`.
    */
  def keyValuesReferenced: Set[(String, String)]
}

/** No condition: any tags match. */
case object EmptyRequirement extends TagsRequirement {
  override def matches(tags: Map[String, String]): Boolean = true

  override def keyValuesReferenced: Set[(String, String)] = Set.empty
}

/** The tag is present and has this value. */
case class EqualsRequirement(key: String, value: String) extends TagsRequirement {
  override def matches(tags: Map[String, String]): Boolean = tags.get(key).contains(value)

  override def keyValuesReferenced: Set[(String, String)] = Set(key -> value)
}

/** The tag is absent or has another value. */
case class NotEqualsRequirement(key: String, value: String) extends TagsRequirement {
  override def matches(tags: Map[String, String]): Boolean = !tags.get(key).contains(value)

  override def keyValuesReferenced: Set[(String, String)] = Set.empty
}

/** The tag is present (exists = true) or absent (exists = false), whatever its value. */
case class ExistsRequirement(key: String, exists: Boolean) extends TagsRequirement {
  override def matches(tags: Map[String, String]): Boolean = tags.contains(key) == exists

  override def keyValuesReferenced: Set[(String, String)] = Set.empty
}

/** Every requirement matches; an empty list matches anything. */
case class AndRequirement(requirements: Seq[TagsRequirement]) extends TagsRequirement {
  override def matches(tags: Map[String, String]): Boolean = requirements.forall(_.matches(tags))

  override def keyValuesReferenced: Set[(String, String)] = requirements.flatMap(_.keyValuesReferenced).toSet
}

/** At least one requirement matches; an empty list matches nothing. */
case class OrRequirement(requirements: Seq[TagsRequirement]) extends TagsRequirement {
  override def matches(tags: Map[String, String]): Boolean = requirements.exists(_.matches(tags))

  override def keyValuesReferenced: Set[(String, String)] = requirements.flatMap(_.keyValuesReferenced).toSet
}
